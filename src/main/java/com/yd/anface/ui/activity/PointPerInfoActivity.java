/*
 * Shows one person's details loaded from a server, and lets the user go on to scan an ID card or
 * capture a face for that person. onCreate reads the PointPerInfo extra into pri and starts an
 * automatic refresh on srl, with the activity itself as the refresh listener. commonLoadData hides
 * the content, posts the card ID with the user's token, and on a success reply fills the fields
 * and shows them again. The two buttons each request permissions through HiPermission, and only in
 * onFinish open the next screen with the same card ID under REQUEST_CODE_REFRESH_DATA. pri is the
 * shared state: it is set in onCreate and read by the load and by both launches.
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
import com.yd.anface.bean.PointPerInfo;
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

@ContentView(R.layout.activity_point_per_info)
public class PointPerInfoActivity extends BaseActivity {

    /**
     * Pull-to-refresh container with load-more turned off; its indicator is ended by both network
     * callbacks through finishRefresh.
     */
    @ViewInject(R.id.srl)
    private SmartRefreshLayout srl;
    @ViewInject(R.id.userIconIv)
    private ImageView userIconIv;
    @ViewInject(R.id.trueNameTv)
    private TextView trueNameTv;
    @ViewInject(R.id.workAddressTv)
    private TextView workAddressTv;
    @ViewInject(R.id.pointNameTv)
    private TextView pointNameTv;
    @ViewInject(R.id.telTv)
    private TextView telTv;

    /**
     * Set green with a "collected" text when the server flag is "1", otherwise red with a "not
     * collected" text; faceCollectionTv follows the same rule.
     */
    @ViewInject(R.id.cardCollectionTv)
    private TextView cardCollectionTv;
    @ViewInject(R.id.faceCollectionTv)
    private TextView faceCollectionTv;

    /**
     * Hidden at the start of each load and made visible only after a success reply, so a failed
     * load leaves it hidden.
     */
    @ViewInject(R.id.contentLl)
    private LinearLayout contentLl;

    /**
     * These identity fields show the server value in black, or a gray "not collected" text when
     * the value is empty or absent.
     */
    @ViewInject(R.id.sexTv)
    private TextView sexTv;
    @ViewInject(R.id.nationTv)
    private TextView nationTv;
    @ViewInject(R.id.birthDateTv)
    private TextView birthDateTv;
    @ViewInject(R.id.addressTv)
    private TextView addressTv;
    @ViewInject(R.id.idcardTv)
    private TextView idcardTv;
    @ViewInject(R.id.cardValidityTv)
    private TextView cardValidityTv;
    @ViewInject(R.id.bottomLl)
    private LinearLayout bottomLl;


    /**
     * Built once in onCreate and reused for each photo bind.
     */
    private ImageOptions imageOptions;

    /**
     * Colour ints resolved once in onCreate so the load callbacks can set text colours without
     * looking them up again.
     */
    private int text_red_1;
    private int text_green_2;
    private int text_black_1;
    private int text_gray_1;

    /**
     * Person passed in by the caller; its card ID is the key for the load and is forwarded to both
     * follow-up screens.
     */
    private PointPerInfo pri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Precondition: the starting intent must carry extras with a parcelable under
        // "PointPerInfo", since pri is dereferenced with no null check in the load and both
        // launches.
        pri = getIntent().getExtras().getParcelable("PointPerInfo");
        // Set before any interaction, so the caller gets RESULT_OK however this screen is left.
        setResult(RESULT_OK);
        setTitle("人员信息");

        imageOptions = AppUtil.getImageOptions().build();

        text_red_1 = ContextCompat.getColor(this, R.color.text_red_1);
        text_green_2 = ContextCompat.getColor(this, R.color.text_green_2);
        text_black_1 = ContextCompat.getColor(this, R.color.text_black_1);
        text_gray_1 = ContextCompat.getColor(this, R.color.text_gray_1);

        AppUtil.initSmartRefreshLayoutNoLoadMore(srl);
        srl.setOnRefreshListener(this);
        // Starts a refresh at once, which calls back into this activity as the listener registered
        // on the line above.
        srl.autoRefresh();
    }

    @Event(R.id.scanIDCardTv)
    private void scanIDCardTvOnClick(View view) {
        initBluetoothPermission();
    }

    @Event(R.id.facePoseTv)
    private void facePoseTvOnClick(View view) {
        initCameraPermission();
    }

    @Override
    public void commonLoadData() {
        // Hiding both panels first keeps the previous load's values from showing while a new
        // request is in flight.
        contentLl.setVisibility(View.GONE);
        bottomLl.setVisibility(View.GONE);

        // Shows the refresh animation without calling the listener again.
        srl.autoRefreshAnimationOnly();

        RequestParams params = new RequestParams("https://face.example/API_2/User_Info.aspx?");
        // The token comes from the application's current user, so a user must already be set on
        // MyApplication.
        params.addBodyParameter("token", ((MyApplication) getApplication()).user.getToken());

        // The "data" body field is a JSON string, e.g. {"CardID":"<card id>","Type":"1"}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CardID", pri.getCardID());
            jsonObject.put("Type", "1");
        } catch (JSONException e) {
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
                    // The flag is compared as the string "1"; a missing flag defaults to "" and
                    // takes the failure branch.
                    if ("1".equals(jsonObject.optString("success", ""))) {
                        JSONObject data = jsonObject.getJSONObject("data");

                        String photo = data.optString("Photo", "");
                        if (!TextUtils.isEmpty(photo)) {
                            // A timestamp query is appended so each load uses a different URL,
                            // e.g. photo + "?" + current millis, which keeps a freshly captured
                            // photo from being served from the image cache.
                            x.image().bind(userIconIv, photo + "?" + System.currentTimeMillis(), imageOptions);
                        } else {
                            // CENTER keeps the placeholder drawable at its own size instead of
                            // scaling it to the view.
                            userIconIv.setScaleType(ImageView.ScaleType.CENTER);
                            userIconIv.setImageResource(R.drawable.touxiang);
                        }
                        // The "--" fallback applies only when the key is missing; a key present
                        // with an empty string shows as empty.
                        trueNameTv.setText(data.optString("TrueName", "--"));
                        workAddressTv.setText(data.optString("CompanyName", "--"));
                        pointNameTv.setText(data.optString("PointName", "--"));
                        telTv.setText(data.optString("Tel", "--"));

                        // Defaults to "2" so a missing flag is shown as not collected; only "1"
                        // counts as collected.
                        if ("1".equals(data.optString("CardCollection", "2"))) {
                            cardCollectionTv.setTextColor(text_green_2);
                            cardCollectionTv.setText("身份证信息已采集");
                        } else {
                            cardCollectionTv.setTextColor(text_red_1);
                            cardCollectionTv.setText("身份证信息未采集");
                        }
                        if ("1".equals(data.optString("PhotoCollection", "2"))) {
                            faceCollectionTv.setTextColor(text_green_2);
                            faceCollectionTv.setText("人脸信息已采集");
                        } else {
                            faceCollectionTv.setTextColor(text_red_1);
                            faceCollectionTv.setText("人脸信息未采集");
                        }

                        // Only "2" maps to female; any other non-empty value, such as "1" or "0",
                        // shows male.
                        String sex = data.optString("Sex", "");
                        if (!TextUtils.isEmpty(sex)) {
                            sexTv.setTextColor(text_black_1);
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


                        // Reached only when every field above was set without a JSONException.
                        contentLl.setVisibility(View.VISIBLE);
                        bottomLl.setVisibility(View.VISIBLE);
                    } else {
                        // Shows the server's msg when present, otherwise a generic load-failed
                        // text.
                        toast(jsonObject.optString("msg", "数据加载失败,请重试！"));
                    }
                } catch (JSONException e) {
                    LogUtil.e("onSuccess", e);
                    toast("数据加载失败，请重试！");
                }
                // Runs after both the success and failure branches and after a parse error, so the
                // indicator always stops once a reply arrives.
                srl.finishRefresh();
            }

            // Called for network or server errors; the panels stay hidden because they were hidden
            // before the request.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                toast("数据加载失败，请检查您的网络连接是否正常！");
                srl.finishRefresh();

                LogUtil.e("onError", ex);
            }
        });
    }

    /**
     * Requests Bluetooth and location permissions together in one dialog before the ID card
     * scanner may be opened.
     */
    private void initBluetoothPermission() {
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        permissionItems.add(new PermissionItem(Manifest.permission.BLUETOOTH, "连接蓝牙", R.drawable.permission_ic_phone));
        permissionItems.add(new PermissionItem(Manifest.permission.BLUETOOTH_ADMIN, "连接蓝牙", R.drawable.permission_ic_phone));
        permissionItems.add(new PermissionItem(Manifest.permission.ACCESS_COARSE_LOCATION, "使用定位服务", R.drawable.permission_ic_phone));
        permissionItems.add(new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, "获取位置信息", R.drawable.permission_ic_phone));
        // onClose handles the user dismissing the request and only toasts; onFinish is the single
        // place that launches the scanner.
        HiPermission.create(this)
                .permissions(permissionItems)
                .filterColor(ResourcesCompat.getColor(getResources(), R.color.bg_blue_1, getTheme()))
                .style(R.style.PermissionBlueStyle)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {
                        LogUtil.i("用户关闭权限申请");
                        toast("获取权限失败，无法进行操作！");
                    }

                    @Override
                    public void onFinish() {
                        LogUtil.i("所有权限申请完成");
                        // The scanner receives the card ID as "IDCard" and editType "1".
                        Intent intent = new Intent(PointPerInfoActivity.this, ScanIDCardActivity.class);
                        intent.putExtra("IDCard", pri.getCardID());
                        intent.putExtra("editType", "1");
                        // Both launches use REQUEST_CODE_REFRESH_DATA, so a result handler cannot
                        // tell the scanner apart from face input by the code alone.
                        animStartActivityForResult(intent, REQUEST_CODE_REFRESH_DATA);
                    }

                    // Per-permission callbacks only log; the flow is decided in onClose and
                    // onFinish.
                    @Override
                    public void onDeny(String permission, int position) {
                        LogUtil.i("onDeny");
                    }

                    @Override
                    public void onGuarantee(String permission, int position) {
                        LogUtil.i("onGuarantee");
                    }
                });
    }

    /**
     * Same flow as the Bluetooth request, but asks only for the camera before face input is
     * opened.
     */
    private void initCameraPermission() {
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        permissionItems.add(new PermissionItem(Manifest.permission.CAMERA, "使用相机", R.drawable.permission_ic_phone));
        HiPermission.create(this)
                .permissions(permissionItems)
                .filterColor(ResourcesCompat.getColor(getResources(), R.color.bg_blue_1, getTheme()))
                .style(R.style.PermissionBlueStyle)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {
                        LogUtil.i("用户关闭权限申请");
                        toast("获取权限失败，无法进行操作！");
                    }

                    @Override
                    public void onFinish() {
                        LogUtil.i("所有权限申请完成");
                        // Unlike the scanner launch, no editType extra is sent here, only the card
                        // ID.
                        Intent intent = new Intent(PointPerInfoActivity.this, FaceInputActivity.class);
                        intent.putExtra("IDCard", pri.getCardID());
                        animStartActivityForResult(intent, REQUEST_CODE_REFRESH_DATA);
                    }

                    @Override
                    public void onDeny(String permission, int position) {
                        LogUtil.i("onDeny");
                    }

                    @Override
                    public void onGuarantee(String permission, int position) {
                        LogUtil.i("onGuarantee");
                    }
                });
    }
}
