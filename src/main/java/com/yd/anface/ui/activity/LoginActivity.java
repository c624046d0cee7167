/*
 * Signs a user in. It prefills the last successful account and role from the user config file,
 * checks that the name, password and role are all present, and sends a GET whose data parameter
 * holds a JSON object with the MD5 of the password and device details. On success it keeps the
 * returned token in the application and the config file, opens MainActivity and finishes. A
 * progress dialog covers the request and is dismissed on every reply or error.
 */
package com.yd.anface.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.yd.anface.R;
import com.yd.anface.application.MyApplication;
import com.yd.anface.bean.User;
import com.yd.anface.util.AppConFileUtil;
import com.yd.anface.util.AppUtil;
import com.yd.anface.util.SimpleCommonCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 登录
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    @ViewInject(R.id.userNameEt)
    private EditText userNameEt;
    @ViewInject(R.id.userPwdEt)
    private EditText userPwdEt;
    @ViewInject(R.id.rg)
    private RadioGroup rg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetPwd();
    }

    /**
     * Despite its name, restores only the saved account and role; the password field is left
     * empty.
     */
    private void resetPwd() {
        String acc = AppConFileUtil.getValue(this, AppConFileUtil.FILE_NAME_USER, AppConFileUtil.USER_ACC, "");
        userNameEt.setText(acc);
        // Moves the cursor to the end of the prefilled account so typing appends to it.
        userNameEt.setSelection(userNameEt.length());
        String userType = AppConFileUtil.getValue(this, AppConFileUtil.FILE_NAME_USER, AppConFileUtil.USER_TYPE, "");
        if (!TextUtils.isEmpty(userType)) {
            // A saved "2" selects rb2 and any other non-empty value selects rb1; with nothing
            // saved, the layout's default check stays.
            rg.check("2".equals(userType) ? R.id.rb2 : R.id.rb1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Event(R.id.loginBtn)
    private void loginBtnOnClick(View view) {
        String userAcc = userNameEt.getText().toString().trim();
        if (TextUtils.isEmpty(userAcc)) {
            toast("请输入用户名！");
            return;
        }
        String userPwd = userPwdEt.getText().toString().trim();
        if (TextUtils.isEmpty(userPwd)) {
            toast("请输入密码！");
            return;
        }
        // getCheckedRadioButtonId returns -1 when nothing is checked, which this test catches.
        if (rg.getCheckedRadioButtonId() <= 0) {
            toast("请选择登录身份！");
            return;
        }
        sendReq(userAcc, userPwd);
    }

    private void sendReq(final String userAcc, String userPwd) {
        RequestParams requestParams = new RequestParams("https://face.example/API_2/Login.aspx?");
        JSONObject json = new JSONObject();
        try {
            json.put("UserNO", userAcc);
            // Only the MD5 of the trimmed password is sent.
            json.put("Password", AppUtil.MD5(userPwd));
            String imei = AppUtil.getIMEI(this);
            // Falls back to "无" when no IMEI can be read, so EquipNO is never null.
            json.put("EquipNO", imei == null ? "无" : imei);
            json.put("EquipType", "1");
            json.put("PhoneModel", AppUtil.getSystemModel());
            // Role mapping: rb2 sends "2" and every other checked button sends "1", the same
            // mapping that is saved after login.
            json.put("UserType", rg.getCheckedRadioButtonId() == R.id.rb2 ? "2" : "1");
        } catch (JSONException e) {
            LogUtil.e("封装数据失败！", e);
            toast("登录失败，请重试！");
            return;
        }
        requestParams.addBodyParameter("data", json.toString());
        // The Cancelable returned here is passed to showProgressDialog below, tying the dialog to
        // this request.
        Callback.Cancelable loginCc = x.http().get(requestParams, new SimpleCommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if ("1".equals(jsonObject.optString("success", ""))) {
                        User user = new User();
                        // The whole data field is the token string; a missing data field throws
                        // and goes to the catch below.
                        user.setToken(jsonObject.getString("data"));
                        //保存数据
                        ((MyApplication) getApplication()).user = user;
                        AppConFileUtil fileUtil = new AppConFileUtil(LoginActivity.this);
                        fileUtil.setUserInfo(user);
                        //跳转界面
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // Passes SearchPointPerActivity.FLAG_EXIT as both key and value.
                        intent.putExtra(SearchPointPerActivity.FLAG_EXIT, SearchPointPerActivity.FLAG_EXIT);
                        animStartActivity(intent);
                        finish();
                        //保存账号信息
                        AppConFileUtil.setValue(LoginActivity.this, AppConFileUtil.FILE_NAME_USER, AppConFileUtil.USER_ACC, userAcc);
                        AppConFileUtil.setValue(LoginActivity.this, AppConFileUtil.FILE_NAME_USER, AppConFileUtil.USER_TYPE, rg.getCheckedRadioButtonId() == R.id.rb2 ? "2" : "1");
                    } else {
                        toast(jsonObject.optString("msg", "登录失败,请检查用户名和密码是否正确！"));
                    }
                } catch (JSONException e) {
                    LogUtil.e("onSuccess", e);
                    toast("登录失败，请重试！");
                }
                // Dismissed on the success path, the server-rejection path and the parse-failure
                // path alike.
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                toast("登录失败，请检查您的网络连接是否正常！");
                dismissProgressDialog();
                LogUtil.e("onError", ex);
            }
        });
        showProgressDialog("正在登录...", null, loginCc);
    }
}
