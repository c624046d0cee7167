/*
 * Handles string responses from xUtils requests. The body is parsed as JSON, and a "success" value
 * of "2" is treated as an expired login that sends the user to LoginActivity. Any other body,
 * including text that is not JSON, is passed unchanged to onResultSuccess, which subclasses
 * override. Each instance is tied to the activity or fragment given to its constructor.
 */
package com.yd.anface.util;

import android.content.Intent;

import com.yd.anface.ui.activity.BaseActivity;
import com.yd.anface.ui.activity.LoginActivity;
import com.yd.anface.ui.fragment.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class StringCallback extends SimpleCommonCallback<String> {
    private BaseActivity baseActivity;
    private BaseFragment baseFragment;

    public StringCallback(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    public StringCallback(BaseFragment baseFragment) {
        this.baseFragment = baseFragment;
    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // optString turns a number into text, so both {"success":2} and {"success":"2"} take
            // the login branch; a missing field gives "" and goes to onResultSuccess.
            String success = json.optString("success", "");
            if ("2".equals(success)) {
                onLoginInvalid();
            } else {
                onResultSuccess(result);
            }
        } catch (JSONException e) {
            LogUtil.e("onSuccess", e);
            // A body that is not JSON still reaches onResultSuccess, so overrides must cope with
            // plain text.
            onResultSuccess(result);
        }
    }

    /**
     * Uses the activity when one was given, otherwise the fragment. The caller's result handling
     * must use REQUEST_CODE_REFRESH_DATA.
     */
    public void onLoginInvalid() {
        if(baseActivity!=null){
            baseActivity.toast("登录已失效，请重新登录！");
            Intent intent = new Intent(baseActivity, LoginActivity.class);
            baseActivity.animStartActivityForResult(intent, BaseActivity.REQUEST_CODE_REFRESH_DATA);
            baseActivity.dismissProgressDialog();
        }else{
            // This branch runs only when the fragment constructor was used, because that
            // constructor leaves baseActivity null.
            baseFragment.toast("登录已失效，请重新登录！");
            Intent intent = new Intent(baseFragment.getActivity(), LoginActivity.class);
            baseFragment.animStartActivityForResult(intent, BaseActivity.REQUEST_CODE_REFRESH_DATA);
            baseFragment.dismissProgressDialog();
        }
    }

    /**
     * Does nothing by default. It is reached on every response except an expired login.
     */
    public void onResultSuccess(String result) {}

}
