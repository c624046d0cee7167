/*
 * Base activity for the app's screens, giving them a shared look and shared navigation. On API 21
 * and up onCreate draws content behind a transparent status bar, then xUtils injects views.
 * setContentView looks for an optional toolbar layout, pads it down by the status bar height and
 * caches its return, title and tools views; each toolbar setter acts only when that view was
 * found. Back navigation from the return view or the back key goes through appCommonReturn, which
 * pops fragments until exitFragmentNum entries remain and then finishes with a slide animation.
 * Pull-to-refresh and a RESULT_OK reply for REQUEST_CODE_REFRESH_DATA both end in commonLoadData,
 * an empty hook for subclasses.
 */
package com.yd.anface.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.yd.anface.R;

import org.xutils.common.Callback;
import org.xutils.x;

public class BaseActivity extends  AppCompatActivity implements OnRefreshListener {
	
	public static final String ACTION_EXIT_SYSTEM_TAG = "exit_system";
    /**
     * Request code a caller can pass to animStartActivityForResult; when the started screen
     * replies RESULT_OK with it, onActivityResult calls onRefreshDataToUi.
     */
    public static final int REQUEST_CODE_REFRESH_DATA = 2018;

	/**
	 * Back-stack depth at which back stops popping fragments and finishes the activity instead:
	 * with the default 1, a stack of 2 pops once, while a stack of 1 or 0 finishes.
	 */
	public int exitFragmentNum = 1;     //退出fragment的条件

    /**进度对话框*/
    private ProgressDialog dialog;


    /**最顶层工具栏*/
    private RelativeLayout toolbarRl;
    /**返回图标*/
    private TextView returnIv;
    /**标题*/
    private TextView titleTv;
    /**工具区域*/
    private TextView toolsTv;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // LAYOUT_FULLSCREEN lets content run under the status bar; the translucent flag is cleared
        // and DRAWS_SYSTEM_BAR_BACKGROUNDS added so that the transparent status bar color set
        // below takes effect.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }


		   x.view().inject(this); //注入view和事件
	}

    /**
     * Toolbar setup runs only for layouts that contain R.id.toolbarRl; otherwise the toolbar
     * fields stay null and every toolbar setter below does nothing.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbarRl = findViewById(R.id.toolbarRl);

        if(toolbarRl!=null) {//说明包含导航栏的布局

            //计算状态栏高度
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // Fallback of 50 pixels, used when getIdentifier returns 0 because the platform dimen
            // is not found.
            int statusBarHeight =   50;
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            // Below API 19 a negative top margin equal to the status bar height offsets the top
            // padding added below; for example, with a 50 px bar, a margin of -50 and a padding of
            // 50 cancel out.
            if(Build.VERSION.SDK_INT<19){
                if(toolbarRl.getLayoutParams() instanceof  ViewGroup.MarginLayoutParams){
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)toolbarRl.getLayoutParams();
                    // leftMargin, topMargin, rightMargin, bottomMargin
                    params.setMargins(params.leftMargin, -statusBarHeight, params.rightMargin, params.bottomMargin );
                    toolbarRl.requestLayout();
                }
            }

            // Pushes the toolbar's children below the status bar, because onCreate lets content
            // draw under it on API 21 and up.
            toolbarRl.setPadding(0,statusBarHeight,0,0);

            returnIv = toolbarRl.findViewById(R.id.returnIv);
            titleTv = toolbarRl.findViewById(R.id.titleTv);
            toolsTv = toolbarRl.findViewById(R.id.toolsTv);
            // Default back behaviour for the return view; setReturnBtnOnClick can replace this
            // listener.
            returnIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appCommonReturn();
                }
            });
        }
    }

    /**
     * Makes the refresh spinner cycle through four platform holo colors.
     */
    public void setSwipeRefreshLayoutColorScheme(SwipeRefreshLayout swipeRefreshLayout){
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * GONE takes the view out of layout rather than only hiding it.
     */
    public void setReturnBtnEnabled(boolean isEnableReture){
        if(returnIv!=null){
            if(isEnableReture){
                returnIv.setVisibility(View.VISIBLE);
            }else{
                returnIv.setVisibility(View.GONE);
            }
        }
    }

    public void setReturnBtnSrc(int src){
        if(returnIv!=null){
            // Bounds are set to the drawable's minimum size because setCompoundDrawables, unlike
            // its WithIntrinsicBounds variant, uses whatever bounds the drawable already has.
            Drawable drawable = ContextCompat.getDrawable(this, src);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            returnIv.setCompoundDrawables(drawable,null,null,null);
        }
    }

    public void setReturnBtnText(String text){
        if(returnIv!=null){
            returnIv.setText(text);
        }
    }

    public void setReturnBtnTextColor(int colorId){
        if(returnIv!=null){
            returnIv.setTextColor(ContextCompat.getColor(this,colorId));
        }
    }


    public void setToolsTvEnabled(boolean enabled){
        if(toolsTv!=null){
            if(enabled){
                toolsTv.setVisibility(View.VISIBLE);
            }else{
                toolsTv.setVisibility(View.GONE);
            }
        }
    }

    public void setToolsTvText(int text){
        if(toolsTv!=null){
            toolsTv.setText(text);
        }
    }

    public void setToolsTvText(String text){
        if(toolsTv!=null){
            toolsTv.setText(text);
        }
    }

    public void setReturnBtnOnClick(View.OnClickListener listener){
        // A null listener is ignored, so the default appCommonReturn handler stays in place.
        if(returnIv!=null && listener!=null){
            returnIv.setOnClickListener(listener);
        }
    }

    public void setToolsTvOnClick(View.OnClickListener listener){
        // Unlike setReturnBtnOnClick, a null listener is passed through here and replaces any
        // earlier one.
        if(toolsTv!=null ){
            toolsTv.setOnClickListener(listener);
        }
    }

    public void setToolsTvRightDrawable(int res){
        if(toolsTv!=null ){
            // Zero or a negative id clears all compound drawables; a positive id puts the drawable
            // on the right side only.
            if(res<=0){
                //取消图片
                toolsTv.setCompoundDrawables(null,null,null,null);
            }else{
                Drawable drawable = ContextCompat.getDrawable(this, res);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                toolsTv.setCompoundDrawables(null,null, drawable,null);
            }

        }
    }

    public void setTitleTvEnabled(boolean enabled){
        if(titleTv!=null){
            if(enabled){
                titleTv.setVisibility(View.VISIBLE);
            }else{
                titleTv.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Shows or removes the whole toolbar, status bar padding included.
     */
    public void setMytoolEnabled(boolean isShowToolBar) {
		if(toolbarRl!=null){
            if(isShowToolBar){
                toolbarRl.setVisibility(View.VISIBLE);
            }else{
                toolbarRl.setVisibility(View.GONE);
            }
        }
	}

    /**
     * 设置最顶层工具栏的背景
     * @param colorId
     */
    public void setMytoolBackground(int colorId) {
        if(toolbarRl!=null){
            toolbarRl.setBackgroundResource(colorId);
        }
    }

    /**
     * 设置最顶层工具栏的Alpha
     * @param pro 透明度值(0-255)
     */
    public void setMytoolBackgroundAlaha(int pro){
        if(toolbarRl!=null){
            // The toolbar must already have a background. pro 0 is fully transparent and 255 is
            // opaque. mutate() keeps the change off other screens sharing the same resource.
            toolbarRl.getBackground().mutate().setAlpha(pro);
        }
    }


    /**
     * Overloads rather than overrides Activity.setTitle(CharSequence), so a String argument binds
     * here; neither this nor setTitle(int) calls super, so only the toolbar text changes.
     */
    public void  setTitle(String title){
        if(titleTv!=null){
            titleTv.setText(title);
        }
    }

    @Override
    public void  setTitle(int title){
        if(titleTv!=null){
            titleTv.setText(title);
        }
    }


	/**
	 * 此方法为通用返回方法，如果子类要处理自定义返回，需要重写onKeyDowm(int ketCode,KeyEvent event)
	 */
	public void appCommonReturn() {
        // Compares the back-stack count with exitFragmentNum: a count of 3 with exitFragmentNum 1
        // pops one entry, and a count of 1 finishes the activity. Each startFragment call adds one
        // entry.
        if(getSupportFragmentManager().getBackStackEntryCount()>exitFragmentNum){
            getSupportFragmentManager().popBackStack();
        }else {
            animFinish();
        }
	}
	
    public void animFinish(){
        // 带动画的Activity退出
        super.finish();
        // overridePendingTransition must directly follow finish for the slide to apply: the
        // previous screen enters from the left and this one leaves to the right.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }
    public void animStartActivity(Intent intent){
		// 带动画的Activity跳转
        super.startActivity(intent);
        // Forward transition, the mirror of animFinish: the new screen enters from the right.
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }
	
    public void animStartActivityForResult(Intent intent,int requestCode){
    	// 带动画的Activity回调
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
	} 
    

    public void toast(String msg){
        // Uses the application context and centers the short toast on screen.
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void toastLong(String msg){
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * 显示进度对话框
     * @param message 进度信息
     * @param onCancelListener 点击返回键后的事件响应
     * @param cancelable 取消网络连接的对象
     */
    public void showProgressDialog(
            String message, final DialogInterface.OnCancelListener onCancelListener, final Callback.Cancelable cancelable){
        // The previous dialog is dismissed first, so this class keeps at most one progress dialog.
        if(dialog!=null) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new ProgressDialog(this);  //创建进度对话框
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //设置进度条风格为圆圈效果
        // The back key cancels the dialog but touching outside it does not; a cancel fires the
        // listener chosen below.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        if(message!=null){
            //设置进度条信息
            dialog.setMessage(message);
        }else {
            // Default loading text, used when message is null.
            dialog.setMessage("数据加载中，请稍后...");
        }
        // A caller's listener replaces the default one entirely, so then neither cancelable.cancel
        // nor appCommonReturn runs on cancel.
        if(onCancelListener!=null){
            dialog.setOnCancelListener(onCancelListener);
        }else{
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){  //取消事件监听,需要在显示之前，写在show()之前
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Default cancel: aborts the xUtils request when one is given, then leaves
                    // through appCommonReturn, which pops a fragment or finishes.
                    if(cancelable!=null){
                        cancelable.cancel();  //取消xUtil的网络请求
                    }
                    appCommonReturn();
                }
            });
        }
        dialog.show();
    }


    public void dismissProgressDialog(){
        // The field stays set after dismissal; the next showProgressDialog dismisses it again and
        // replaces it.
        if(dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak its window and hold this activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * 设置progressDialog的消息
     * @param message 对话框上显示的消息内容
     */
    public void setDialogMessage(String message){
    	// A null message keeps the current text, and with no dialog created yet the call does
    	// nothing.
    	if(dialog!=null && message!=null) {
    		dialog.setMessage(message);
    	}
    }


    /**
     * 把fragment放到当前activity的指定容器里
     * @param fragment Fragment对象
     * @param mainContentId 把fragment信息展示到activity的哪个区域
     */
    public void startFragment(Fragment fragment, int mainContentId){
        FragmentTransaction fragmentTransaction;
        fragmentTransaction=getSupportFragmentManager().beginTransaction();
        // Enter and exit animations for this replace, then popEnter and popExit used when back
        // pops it.
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(mainContentId,fragment);
        // The back-stack entry lets appCommonReturn pop this fragment, and it raises the count
        // that is compared with exitFragmentNum.
        fragmentTransaction.addToBackStack(null);
        // Must run before the activity's state is saved, or commit throws IllegalStateException.
        fragmentTransaction.commit();
    }




    /**用于数据刷新时给UI基类发布通知时调用*/
    public void onRefreshDataToUi(){
        // Shares the subclass loading hook with pull-to-refresh.
        commonLoadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK together with REQUEST_CODE_REFRESH_DATA triggers a reload here.
        if(resultCode==Activity.RESULT_OK){
            switch (requestCode){
                case REQUEST_CODE_REFRESH_DATA:
                    onRefreshDataToUi();
                    break;
            }
        }
    }

	/**
	 * 返回键执行通用返回appCommonReturn()，自定义返回逻辑可在子类重写此方法
	 * @return 始终返回false
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through appCommonReturn; other keys get no handling here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			appCommonReturn(); //通用返回
			break;
		}
		return false;
	}

    /**下拉刷新*/
    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // Pull-to-refresh from the SmartRefresh layout runs the same loading hook as a refresh
        // result.
        commonLoadData();
    }

    /**下拉刷新回调函数*/
    public void commonLoadData(){

    }
}
