/*
 * Shows one person's details, fetched from the server, and lets the user start an ID card scan for
 * that person. onCreate reads the FunctionPer parcelable from the intent extras, registers this
 * activity as the refresh listener and starts a refresh at once. commonLoadData hides the content,
 * posts the person's CardID and fills every field from the reply. The scan button first asks for
 * Bluetooth and location permissions through HiPermission, and only when all are granted opens
 * ScanIDCardActivity with the same CardID.
 */
package com.yd.anface.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.yd.anface.R;
import com.yd.anface.application.MyApplication;
import com.yd.anface.bean.FunctionPer;
import com.yd.anface.util.AppUtil;
import com.yd.anface.util.StringCallback;

import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 功能人员信息详情
 */
@ContentView(R.layout.activity_function_per_info)
public class FunctionPerInfoActivity extends BaseActivity {
    /**
     * Pull-to-refresh container; pulling it reloads the person's data, and load more is turned
     * off.
     */
    @ViewInject(R.id.srl)
    private SmartRefreshLayout srl;
    /**
     * Hidden while loading and shown only after a successful reply, so stale or partial data is
     * never visible.
     */
    @ViewInject(R.id.contentLl)
    private LinearLayout contentLl;//内容
    /**
     * Button bar, hidden and shown together with contentLl, so the scan button only appears once
     * data has loaded.
     */
    @ViewInject(R.id.bottomLl)
    private LinearLayout bottomLl;//按钮
    @ViewInject(R.id.userIconIv)
    private ImageView userIconIv;//头像
    @ViewInject(R.id.trueNameTv)
    private TextView trueNameTv;//真实姓名
    @ViewInject(R.id.workAddressTv)
    private TextView workAddressTv;//工作单位
    @ViewInject(R.id.telTv)
    private TextView telTv;//手机号码
    @ViewInject(R.id.cardCollectionTv)
    private TextView cardCollectionTv;//证件采集
    @ViewInject(R.id.sexTv)
    private TextView sexTv;//性別
    @ViewInject(R.id.nationTv)
    private TextView nationTv;//民族
    @ViewInject(R.id.birthDateTv)
    private TextView birthDateTv;//生日
    @ViewInject(R.id.addressTv)
    private TextView addressTv;//地址
    @ViewInject(R.id.idcardTv)
    private TextView idcardTv;//身份证号
    @ViewInject(R.id.cardValidityTv)
    private TextView cardValidityTv;//证件有效期
    /**
     * Set from the intent in onCreate; its CardID is sent both in the info request and to the scan
     * screen.
     */
    private FunctionPer fp;
    /**
     * Built once in onCreate and reused for every avatar load.
     */
    private ImageOptions imageOptions;
    /**
     * Colours are resolved once in onCreate; black is used for filled fields and gray for fields
     * that have no value.
     */
    private int text_red_1;
    private int text_green_2;
    private int text_black_1;
    private int text_gray_1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must put a FunctionPer under the key "FunctionPer"; if the intent has no
        // extras, getExtras() returns null and this line throws.
        fp = getIntent().getExtras().getParcelable("FunctionPer");
        // The result is set to OK up front, so the caller gets RESULT_OK however the screen is
        // closed, including by the back key.
        setResult(RESULT_OK);
        setTitle("人员信息");
        imageOptions = AppUtil.getImageOptions()
                .build();
        text_red_1 = ContextCompat.getColor(this, R.color.text_red_1);
        text_green_2 = ContextCompat.getColor(this, R.color.text_green_2);
        text_black_1 = ContextCompat.getColor(this, R.color.text_black_1);
        text_gray_1 = ContextCompat.getColor(this, R.color.text_gray_1);
        //初始化刷新控件
        AppUtil.initSmartRefreshLayoutNoLoadMore(srl);
        // Registers this activity as the refresh listener; the autoRefresh on the next line runs
        // the first load without the user pulling.
        srl.setOnRefreshListener(this);
        srl.autoRefresh();
    }

    /**
     * 扫描身份证
     */
    @Event(R.id.scanIDCardTv)
    private void scanIDCardTvOnClick(View view) {
        // Scanning is gated on permissions; the scan screen is opened from the permission
        // callback, not from here.
        initBluetoothPermission();
    }

    @Override
    public void commonLoadData() {
        // Content and buttons stay hidden on every failure path, because only the success branch
        // makes them visible again.
        contentLl.setVisibility(View.GONE);
        bottomLl.setVisibility(View.GONE);
        // Shows the refresh animation only, without firing the refresh listener again, so a manual
        // call does not trigger a second load.
        srl.autoRefreshAnimationOnly();
        RequestParams params = new RequestParams("https://face.example/API_2/User_Info.aspx?");
        // The token comes from the user object stored in the application at login.
        params.addBodyParameter("token", ((MyApplication) getApplication()).user.getToken());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CardID", fp.getCardID());
            jsonObject.put("Type", "2");
        } catch (JSONException e) {
            // On this early return finishRefresh is never called, so the refresh animation is not
            // closed.
            LogUtil.e("封装参数失败！", e);
            toast("数据错误，请重试！");
            return;
        }
        params.addBodyParameter("data", jsonObject.toString());
        x.http().post(params, new StringCallback(this) {
            @Override
            public void onResultSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only a success value of "1" counts; a missing key defaults to "" and goes to
                    // the else branch, which shows the server's msg.
                    if ("1".equals(jsonObject.optString("success", ""))) {
                        // getJSONObject throws if "data" is missing, which lands in the catch
                        // below with content still hidden.
                        JSONObject data = jsonObject.getJSONObject("data");
                        String photo = data.optString("Photo", "");
                        if (!TextUtils.isEmpty(photo)) {
                            // The current time in milliseconds is appended as a query string, so
                            // every load asks for a new URL and a recaptured photo is not served
                            // from the image cache.
                            x.image().bind(userIconIv, photo + "?" + System.currentTimeMillis(), imageOptions);
                        } else {
                            // CENTER keeps the default avatar drawable at its own size instead of
                            // scaling it.
                            userIconIv.setScaleType(ImageView.ScaleType.CENTER);
                            userIconIv.setImageResource(R.drawable.touxiang);
                        }
                        trueNameTv.setText(data.optString("TrueName", "--"));
                        workAddressTv.setText(data.optString("CompanyName", "--"));
                        telTv.setText(data.optString("Tel", "--"));
                        // A missing CardCollection defaults to "2", so only an explicit "1" shows
                        // as collected, in green.
                        if ("1".equals(data.optString("CardCollection", "2"))) {
                            cardCollectionTv.setTextColor(text_green_2);
                            cardCollectionTv.setText("身份证信息已采集");
                        } else {
                            cardCollectionTv.setTextColor(text_red_1);
                            cardCollectionTv.setText("身份证信息未采集");
                        }
                        // The next six fields share one rule: a non-empty value is shown in black,
                        // while an empty or missing one shows "信息未采集" in gray.
                        String sex = data.optString("Sex", "");
                        if (!TextUtils.isEmpty(sex)) {
                            sexTv.setTextColor(text_black_1);
                            // Only "2" maps to 女; any other non-empty value, such as "1", shows as
                            // 男.
                            sexTv.setText("2".equals(sex) ? "女" : "男");
                        } else {
                            sexTv.setTextColor(text_gray_1);
                            sexTv.setText("信息未采集");
                        }
                        String nation = data.optString("Nation", "");
                        if (!TextUtils.isEmpty(nation)) {
                            nationTv.setTextColor(text_black_1);
                            nationTv.setText(nation);
                        } else {
                            nationTv.setTextColor(text_gray_1);
                            nationTv.setText("信息未采集");
                        }
                        String birthDate = data.optString("BirthDate", "");
                        if (!TextUtils.isEmpty(birthDate)) {
                            birthDateTv.setTextColor(text_black_1);
                            birthDateTv.setText(birthDate);
                        } else {
                            birthDateTv.setTextColor(text_gray_1);
                            birthDateTv.setText("信息未采集");
                        }
                        String address = data.optString("Address", "");
                        if (!TextUtils.isEmpty(address)) {
                            addressTv.setTextColor(text_black_1);
                            addressTv.setText(address);
                        } else {
                            addressTv.setTextColor(text_gray_1);
                            addressTv.setText("信息未采集");
                        }
                        String cardID = data.optString("CardID", "");
                        if (!TextUtils.isEmpty(cardID)) {
                            idcardTv.setTextColor(text_black_1);
                            idcardTv.setText(cardID);
                        } else {
                            idcardTv.setTextColor(text_gray_1);
                            idcardTv.setText("信息未采集");
                        }
                        String cardValidity = data.optString("CardValidity", "");
                        if (!TextUtils.isEmpty(cardValidity)) {
                            cardValidityTv.setTextColor(text_black_1);
                            cardValidityTv.setText(cardValidity);
                        } else {
                            cardValidityTv.setTextColor(text_gray_1);
                            cardValidityTv.setText("信息未采集");
                        }
                        contentLl.setVisibility(View.VISIBLE);
                        bottomLl.setVisibility(View.VISIBLE);
                    } else {
                        // Uses the server's msg when present, otherwise a generic load-failure
                        // message.
                        toast(jsonObject.optString("msg", "数据加载失败,请重试！"));
                    }
                } catch (JSONException e) {
                    LogUtil.e("onSuccess", e);
                    toast("数据加载失败，请重试！");
                }
                // Runs after both the success and the parse-failure paths, so the spinner always
                // stops once a reply arrives.
                srl.finishRefresh();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                toast("数据加载失败，请检查您的网络连接是否正常！");
                srl.finishRefresh();
                LogUtil.e("onError", ex);
            }
        });
    }

    /**
     * 检查蓝牙权限
     */
    private void initBluetoothPermission() {
        // All four permissions are requested together; the two location entries are asked for next
        // to Bluetooth, in the same request.
        List<PermissionItem> permissonItems = new ArrayList<>();
        permissonItems.add(new PermissionItem(Manifest.permission.BLUETOOTH, "连接蓝牙", R.drawable.permission_ic_phone));
        permissonItems.add(new PermissionItem(Manifest.permission.BLUETOOTH_ADMIN, "连接蓝牙", R.drawable.permission_ic_phone));
        permissonItems.add(new PermissionItem(Manifest.permission.ACCESS_COARSE_LOCATION, "使用定位服务", R.drawable.permission_ic_phone));
        permissonItems.add(new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, "获取位置信息", R.drawable.permission_ic_phone));
        HiPermission.create(this)
                .permissions(permissonItems)
                .filterColor(ResourcesCompat.getColor(getResources(), R.color.bg_blue_1, getTheme()))
                .style(R.style.PermissionBlueStyle)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {
                        // Closing the permission dialog only shows a toast; no scan screen is
                        // opened.
                        LogUtil.i("用户关闭权限申请");
                        toast("获取权限失败，无法进行操作！");
                    }

                    @Override
                    public void onFinish() {
                        LogUtil.i("所有权限申请完成");
                        // Reached once every listed permission is granted; passes the same CardID
                        // and editType "2" to the scan screen.
                        Intent intent = new Intent(FunctionPerInfoActivity.this, ScanIDCardActivity.class);
                        intent.putExtra("IDCard", fp.getCardID());
                        intent.putExtra("editType", "2");
                        // Started for a result with the base activity's REQUEST_CODE_REFRESH_DATA
                        // code.
                        animStartActivityForResult(intent, REQUEST_CODE_REFRESH_DATA);
                    }

                    @Override
                    public void onDeny(String permission, int position) {
                        // Single denials and grants are only logged; the outcome is decided in
                        // onClose and onFinish.
                        LogUtil.i("onDeny");
                    }

                    @Override
                    public void onGuarantee(String permission, int position) {
                        LogUtil.i("onGuarantee");
                    }
                });
    }
}
