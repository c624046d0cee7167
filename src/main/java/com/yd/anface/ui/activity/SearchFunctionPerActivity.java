/*
 * Searches people on the server by name or ID number and lists them with a status badge, opening
 * the detail screen for a chosen person. searchCommit clears the shared list, posts the query with
 * a cancellable progress dialog, and fills the list from the JSON data array parsed by Gson.
 * LvAdapter renders the same ArrayList that searchCommit changes, so every change is followed by
 * notifyDataSetChanged. When the detail screen returns RESULT_OK, the search is run again with the
 * current text.
 */
package com.yd.anface.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yd.anface.R;
import com.yd.anface.application.MyApplication;
import com.yd.anface.bean.FunctionPer;
import com.yd.anface.ui.adapter.BaseListViewAdapter;
import com.yd.anface.ui.adapter.BaseViewHolder;
import com.yd.anface.ui.adapter.ResId;
import com.yd.anface.util.AppUtil;
import com.yd.anface.util.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_search_function_per)
public class SearchFunctionPerActivity extends BaseActivity {

    @ViewInject(R.id.searchEt)
    private EditText searchEt;
    @ViewInject(R.id.lv)
    private ListView lv;

    /**
     * The adapter keeps this list, so it is changed in place and never replaced.
     */
    private ArrayList<FunctionPer> functionPers;
    private LvAdapter lvAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("查找人员");
        functionPers = new ArrayList<>();
        lvAdapter = new LvAdapter(this, functionPers);
        lv.setAdapter(lvAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A person with no card ID cannot be opened; a dialog is shown instead.
                if (TextUtils.isEmpty(functionPers.get(position).getCardID())) {
                    AppUtil.showUserDialog(SearchFunctionPerActivity.this, "提示", "该人员身份信息错误，无法进行信息采集！", null);
                } else {
                    Intent intent = new Intent(SearchFunctionPerActivity.this, FunctionPerInfoActivity.class);
                    intent.putExtra("FunctionPer", functionPers.get(position));
                    // The request code must match the case in onActivityResult, or the list is not
                    // refreshed when the activity returns.
                    animStartActivityForResult(intent, REQUEST_CODE_REFRESH_DATA);
                }
            }
        });
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; other actions return false and
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchCommit();
                    return true;
                }
                return false;
            }
        });
    }

    @Event(R.id.clearIv)
    private void clearIvOnClick(View v) {
        searchEt.setText("");
    }

    @Event(R.id.searchTv)
    private void searchTvOnClick(View v) {
        searchCommit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // searchCommit reads the box again, so if it has been emptied in the meantime the refresh
        // only shows the empty-input toast.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_REFRESH_DATA:
                    // 重新采集成功后刷新搜索结果
                    searchCommit();
                    break;
            }
        }
    }

    private void searchCommit() {
        String searchStr = searchEt.getText().toString();
        if (TextUtils.isEmpty(searchStr)) {
            toast("请输入搜索条件！");
            return;
        }
        // Old results are cleared before the request, so a failed search leaves an empty list
        // rather than stale rows.
        functionPers.clear();
        lvAdapter.notifyDataSetChanged();
        RequestParams requestParams = new RequestParams("https://service.example/API_2/ManagerUser_Search.aspx?");
        requestParams.addBodyParameter("token", ((MyApplication) getApplication()).user.getToken());
        requestParams.addBodyParameter("name_cardid", searchStr);
        Callback.Cancelable cancelable = x.http().post(requestParams, new StringCallback(this) {
            @Override
            public void onResultSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if ("1".equals(jsonObject.optString("success", ""))) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic element type, so Gson
                        // builds FunctionPer items and not plain maps.
                        Type type = new TypeToken<ArrayList<FunctionPer>>() {
                        }.getType();
                        // A missing data field throws JSONException, which ends in the failure
                        // toast below.
                        ArrayList<FunctionPer> foundPers = gson.fromJson(jsonObject.getString("data"), type);
                        // A null or empty array counts as no results and leaves the list empty.
                        if (foundPers != null && foundPers.size() > 0) {
                            functionPers.addAll(foundPers);
                            lvAdapter.notifyDataSetChanged();
                        } else {
                            toast("没有搜索到结果！");
                        }
                    } else {
                        toast(jsonObject.optString("msg", "搜索失败,请重试！"));
                    }
                } catch (JSONException e) {
                    LogUtil.e("onSuccess", e);
                    toast("搜索失败，请重试！");
                }
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                toast("搜索失败，请检查您的网络连接是否正常！");
                dismissProgressDialog();
                LogUtil.e("onError", ex);
            }
        });
        // The Cancelable is handed to the dialog, so cancelling it can stop the request.
        showProgressDialog("正在搜索中...", null, cancelable);
    }

    @ResId(R.layout.listview_function_per)
    private class LvAdapter extends BaseListViewAdapter<FunctionPer> {

        private Drawable ywc, wwc; // 已完成 未完成

        public LvAdapter(Context context, List<FunctionPer> dataList) {
            super(context, dataList);
            ywc = ContextCompat.getDrawable(context, R.drawable.ywc);
            wwc = ContextCompat.getDrawable(context, R.drawable.wwc);
            // setCompoundDrawables draws with the bounds already set, so without these the icons
            // would have zero size.
            ywc.setBounds(0, 0, ywc.getMinimumWidth(), ywc.getMinimumHeight());
            wwc.setBounds(0, 0, wwc.getMinimumWidth(), wwc.getMinimumHeight());
        }

        @Override
        public void convert(BaseViewHolder viewHolder, FunctionPer functionPer, int position) {
            TextView shortNameTv = viewHolder.getView(R.id.shortNameTv);
            TextView perNameTv = viewHolder.getView(R.id.perNameTv);
            TextView idcardStatusTv = viewHolder.getView(R.id.idcardStatusTv);
            shortNameTv.setText(functionPer.getShortName());
            perNameTv.setText(functionPer.getRealName());
            // Only an input type of exactly "0" gets the green badge and ywc icon; any other
            // value, including null, gets red and wwc.
            if ("0".equals(functionPer.getInputtype())) {
                idcardStatusTv.setBackgroundResource(R.drawable.bg_green_circular);
                idcardStatusTv.setCompoundDrawables(null, null, ywc, null);
            } else {
                idcardStatusTv.setBackgroundResource(R.drawable.bg_red_circular);
                idcardStatusTv.setCompoundDrawables(null, null, wwc, null);
            }
        }
    }
}
