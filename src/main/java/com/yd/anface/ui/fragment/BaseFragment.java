/*
 * A base fragment that inflates its layout once through xUtils view injection, wires up an
 * optional title bar, and gives subclasses lifecycle hooks plus shared helpers for toasts, a
 * progress dialog, animated navigation and going back. The root view is cached, so when the
 * fragment's view is recreated (for example after a back-stack pop) the same view is returned.
 * onViewCreated then runs a one-time setup hook, an every-time hook, and a refresh hook when an
 * earlier fragment was flagged. Swipe-to-refresh and an OK result for the refresh request code
 * both end in commonLoadData, which subclasses override.
 */
package com.yd.anface.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yd.anface.R;
import com.yd.anface.ui.activity.BaseActivity;

import org.xutils.common.Callback;
import org.xutils.x;

/**
 * Subclasses must be hosted by a BaseActivity, because appCommonReturn casts getActivity() to it
 * to read exitFragmentNum.
 */
public class BaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private View rootView;
    private RelativeLayout toolbarRl;
    private TextView returnIv;
    private TextView titleTv;
    private TextView toolsTv;
    /**
     * Holds at most one progress dialog at a time; showProgressDialog dismisses the old one before
     * creating a new one.
     */
    private ProgressDialog dialog;
    /**
     * Stays -1 until onCreate fills it, so title-bar setup must run after onCreate, which the
     * fragment lifecycle guarantees for onCreateView.
     */
    public int statusBarHeight = -1;
    /**
     * The fragment that opened this one; it is told through upFragmentIsRefresh whether to reload
     * when this one returns.
     */
    private BaseFragment upFragment;
    /**
     * Guards myOnViewCreated so one-time setup is skipped when the cached root view is shown
     * again.
     */
    private boolean isFirstOpen = true;
    /**
     * Set by onReturnRefreshData; while true, each onViewCreated also calls onViewRefreshData.
     */
    private boolean isRefreshData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the platform's status bar height dimension by name; getIdentifier returns 0 when
        // no such resource exists.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }else {
            // Fallback of 50 pixels when the platform dimension cannot be found.
            statusBarHeight = 50;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflation and title-bar lookup run only the first time; later calls return the same
        // view, so listeners and state set on it persist.
        if(rootView == null){
            rootView = x.view().inject(this, inflater, container);
            initTitlebarView();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs myOnViewCreated exactly once per fragment instance, while mySuperOnViewCreated
        // below runs on every view creation.
        if(isFirstOpen){
            isFirstOpen = false;
            myOnViewCreated(view,savedInstanceState);
        }
        mySuperOnViewCreated(view,savedInstanceState);
        if(isRefreshData){
            onViewRefreshData();
        }
    }

    /**
     * Override for setup that must happen only the first time the view is shown.
     */
    public void myOnViewCreated(View view,@Nullable Bundle savedInstanceState){

    }

    /**
     * Override for work that must repeat each time the view is attached again.
     */
    public void mySuperOnViewCreated(View view,@Nullable Bundle savedInstanceState){

    }

    /**
     * Override to reload data after a later fragment reported, through upFragmentIsRefresh(true),
     * that this one should refresh.
     */
    public void onViewRefreshData(){
    }

    /**
     * Does nothing unless the layout contains a view with id toolbarRl; if it does, returnIv must
     * also exist, because its click listener is set without a null check.
     */
    public void initTitlebarView(){
        toolbarRl = rootView.findViewById(R.id.toolbarRl);
        if(toolbarRl != null){
            // Below API 19 the bar is pulled up by the status bar height and padded down by the
            // same amount; with a height of 63 the top margin becomes -63 and the top padding 63.
            if (Build.VERSION.SDK_INT < 19) {
                if (toolbarRl.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbarRl.getLayoutParams();
                    params.setMargins(params.leftMargin, -statusBarHeight, params.rightMargin, params.bottomMargin);
                    toolbarRl.requestLayout();
                }
            }
            // Pads the bar's content below the status bar on every API level.
            toolbarRl.setPadding(0, statusBarHeight, 0, 0);

            returnIv = rootView.findViewById(R.id.returnIv);
            titleTv = rootView.findViewById(R.id.titleTv);
            toolsTv = rootView.findViewById(R.id.toolsTv);

            // By default the back button goes back through appCommonReturn; setReturnBtnOnClick
            // can replace this.
            returnIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appCommonReturn();
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh gestures go to the same loader that subclasses override.
        commonLoadData();
    }

    public void commonLoadData(){

    }

    public View getRootView() {
        return rootView;
    }

    public void animStartActivity(Intent intent){
        // The slide animation is applied to the host activity right after the start call, which is
        // when overridePendingTransition takes effect.
        super.startActivity(intent);
        //添加动画
        getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    public void animStartActivityForResult(Intent intent,int requestCode){
        super.startActivityForResult(intent, requestCode);
        //添加动画
        getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    public void setReturnBtnEnabled(boolean isEnabled) {
        if(returnIv != null){
            if(isEnabled){
                returnIv.setVisibility(View.VISIBLE);
            }else{
                returnIv.setVisibility(View.GONE);
            }

        }
    }

    public void setReturnBtnSrc(int resId) {
        if(returnIv != null){
            Drawable drawable= ContextCompat.getDrawable(getActivity(),resId);
            // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
            // drawable's minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            returnIv.setCompoundDrawables(drawable, null,null, null);
        }
    }

    public void setToolsTvEnabled(boolean isEnabled) {
        if(toolsTv != null){
            if(isEnabled){
                toolsTv.setVisibility(View.VISIBLE);
            }else{
                toolsTv.setVisibility(View.GONE);
            }
        }
    }

    public void setToolsTvText(int resId) {
        if(toolsTv != null){
            toolsTv.setText(resId);
        }
    }

    public void setToolsTvText(String text) {
        if(toolsTv != null){
            toolsTv.setText(text);
        }
    }

    public void setReturnBtnOnClick(View.OnClickListener onClickListener) {
        // A null listener is ignored here, so the default back handler stays in place.
        if(returnIv != null && onClickListener != null){
            returnIv.setOnClickListener(onClickListener);
        }
    }

    public void setToolsTvOnClick(View.OnClickListener onClickListener) {
        // Unlike the return button, a null listener is passed through here, which removes the
        // existing one.
        if(toolsTv != null){
            toolsTv.setOnClickListener(onClickListener);
        }
    }

    public void setToolsTvRightDrawable(int resId){
        if(toolsTv != null){
            // Any id of 0 or below clears the right-hand drawable instead of loading one.
            if(resId > 0){
                Drawable drawable= ContextCompat.getDrawable(getActivity(),resId);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                toolsTv.setCompoundDrawables(null, null,drawable, null);
            }else {
                toolsTv.setCompoundDrawables(null, null,null, null);
            }
        }
    }

    public void setTitleTvEnabled(boolean isEnabled) {
        if(titleTv != null){
            if(isEnabled){
                titleTv.setVisibility(View.VISIBLE);
            }else{
                titleTv.setVisibility(View.GONE);
            }
        }
    }

    public void setMytoolEnabled(boolean isEnabled) {
        if(toolbarRl != null){
            if(isEnabled){
                toolbarRl.setVisibility(View.VISIBLE);
            }else{
                toolbarRl.setVisibility(View.GONE);
            }
        }
    }

    public void setMytoolBackground(int resId) {
        if(toolbarRl != null){
            toolbarRl.setBackgroundResource(resId);
        }
    }

    public void setMytoolBackgroundAlaha(int alpha) {
        if(toolbarRl != null){
            // The alpha range is 0 to 255 as defined by Drawable.setAlpha; the bar must already
            // have a background.
            toolbarRl.getBackground().setAlpha(alpha);
        }
    }

    public void setTitle(String title){
        if(titleTv != null){
            titleTv.setText(title);
        }
    }

    public void setTitle(int resId){
        if(titleTv != null){
            titleTv.setText(resId);
        }
    }

    public void toast(String msg){
        // The toast is centred on screen instead of using the default position.
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void toastLong(String msg){
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showProgressDialog(String msg, DialogInterface.OnCancelListener onCancelListener, final Callback.Cancelable cancelable) {
        // Dismisses any earlier dialog so only one is shown and the field always points at the
        // visible one.
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The back key can cancel the dialog, but touching outside it cannot.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        if(msg != null){
            dialog.setMessage(msg);
        }else {
            dialog.setMessage("数据加载中，请稍后...");
        }
        // A caller's listener replaces the default handling; otherwise cancelling stops the given
        // request, if one was passed, and then goes back.
        if(onCancelListener != null){
            dialog.setOnCancelListener(onCancelListener);
        }else {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (cancelable != null){
                        cancelable.cancel();
                    }
                    appCommonReturn();
                }
            });
        }
        dialog.show();
    }

    public void dismissProgressDialog() {
        // Safe to call when no dialog was shown or it was already dismissed.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    public void setDialogMessage(String message) {
        if(dialog != null && message != null){
            dialog.setMessage(message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results that come back OK for the refresh request code trigger a reload; other
        // codes are left to subclasses.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case BaseActivity.REQUEST_CODE_REFRESH_DATA:
                    commonLoadData();
                    break;
            }
        }
    }

    public void appCommonReturn() {
        // With exitFragmentNum 1, a back stack of 2 entries is popped to 1, while a stack of 1 or
        // fewer finishes the activity.
        if(getFragmentManager().getBackStackEntryCount() > ((BaseActivity) getActivity()).exitFragmentNum){
            getFragmentManager().popBackStack();
        }else{
            getActivity().finish();
        }
    }

    /**
     * Call before leaving this fragment so the opener's flag is set by the time its view is
     * created again.
     */
    public void upFragmentIsRefresh(boolean isRefresh){
        if(upFragment != null){
            upFragment.onReturnRefreshData(isRefresh);
        }
    }

    public void setUpFragment(BaseFragment upFragment) {
        this.upFragment = upFragment;
    }

    public void onReturnRefreshData(boolean isRefresh){
        // The flag is only read in onViewCreated, so a change takes effect the next time the view
        // is created.
        this.isRefreshData = isRefresh;
    }
}
