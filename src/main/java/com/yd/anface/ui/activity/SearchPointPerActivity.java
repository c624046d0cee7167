/*
 * Searches for people by the typed text and shows them grouped under their point in an expandable
 * list, with an ID-card and a face collection status for each person. searchCommit empties the
 * shared pointGroups list, posts the text with the logged-in user's token, and on a success flag
 * of "1" parses the "data" array with Gson into that same list, which ElvAdapter reads for its
 * groups and children. Tapping a person who has a card ID opens PointPerInfoActivity for a result,
 * and a RESULT_OK return reruns the search with the current text. When launched with the FLAG_EXIT
 * extra, both the title return button and the back key ask for confirmation, then disconnect
 * Bluetooth through the application and finish.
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
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yd.anface.R;
import com.yd.anface.application.MyApplication;
import com.yd.anface.bean.PointGroup;
import com.yd.anface.bean.PointPerInfo;
import com.yd.anface.ui.adapter.BaseChildViewHolder;
import com.yd.anface.ui.adapter.BaseExpandableListViewAdapter;
import com.yd.anface.ui.adapter.BaseViewHolder;
import com.yd.anface.ui.adapter.ChildResId;
import com.yd.anface.ui.adapter.GroupResId;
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

@ContentView(R.layout.activity_search_point_per)
public class SearchPointPerActivity extends BaseActivity {
    /**
     * Used both as the extra's key and as the value that turns on exit mode: onCreate reads the
     * extra under this key and compares it with this same string.
     */
    public static String FLAG_EXIT = "FLAG_EXIT";//退出程序的标志

    @ViewInject(R.id.searchEt)
    private EditText searchEt;
    @ViewInject(R.id.elv)
    private ExpandableListView elv;
    private ElvAdapter elvAdapter;
    private ArrayList<PointGroup> pointGroups;
    /**
     * Stays null when the activity starts without extras, which keeps normal return and back
     * behavior.
     */
    private String flagExit;//退出程序的标志

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both null checks guard getExtras(), so a launch with no extras leaves flagExit null
        // instead of throwing.
        if (null != getIntent() && null != getIntent().getExtras()) {
            flagExit = getIntent().getExtras().getString(FLAG_EXIT);
        }
        setTitle("查找人员");
        //处理退出操作
        if (FLAG_EXIT.equals(flagExit)) {
            // Replaces the default return-button handler, so in exit mode the button asks before
            // leaving instead of simply going back.
            setReturnBtnOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtil.showUserDialog(SearchPointPerActivity.this, "提示", "确认退出应用吗？", true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MyApplication) getApplication()).disBluetoothManager();
                            finish();
                        }
                    });
                }
            });
        }
        // Created before the adapter, because the adapter's group and child lookups read this
        // field.
        pointGroups = new ArrayList<>();
        elvAdapter = new ElvAdapter(this);
        elv.setAdapter(elvAdapter);
        // Returning true consumes group clicks, so tapping a group header does not toggle its
        // expanded state.
        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Both positions index straight into pointGroups, the same data the adapter is
                // showing.
                PointPerInfo pointPerInfo = pointGroups.get(groupPosition).getUserList().get(childPosition);
                // A person without a card ID only gets an error dialog; returning true still marks
                // the click as handled.
                if (TextUtils.isEmpty(pointPerInfo.getCardID())) {
                    AppUtil.showUserDialog(SearchPointPerActivity.this, "提示", "该人员身份信息错误，无法进行信息采集！", null);
                    return true;
                }
                Intent intent = new Intent(SearchPointPerActivity.this, PointPerInfoActivity.class);
                intent.putExtra("PointPerInfo", pointPerInfo);
                // REQUEST_CODE_REFRESH_DATA is matched in onActivityResult, where RESULT_OK reruns the
                // search to refresh the collection statuses.
                animStartActivityForResult(intent, REQUEST_CODE_REFRESH_DATA);
                return true;
            }
        });
        // The keyboard's search action runs the same search as the search button; other actions
        // return false so the default handling continues.
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchCommit();
                    return true;
                }
                return false;
            }
        });
    }

    @Event(R.id.clearIv)
    private void clearIvOnClick(View view) {
        // Clears only the input; results already in the list stay.
        searchEt.setText("");
    }

    @Event(R.id.searchTv)
    private void searchTvOnClick(View view) {
        searchCommit();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed return from the person screen refreshes; other results and request
        // codes are ignored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_REFRESH_DATA) {
            searchCommit();
        }
    }

    private void searchCommit() {
        // Only empty text is rejected, so text made only of spaces is still sent.
        String searchStr = searchEt.getText().toString();
        if (TextUtils.isEmpty(searchStr)) {
            toast("请输入搜索条件！");
            return;
        }
        // Emptying the list before the request means a failed or empty search leaves no rows from
        // the previous search.
        pointGroups.clear();
        elvAdapter.notifyDataSetChanged();
        RequestParams requestParams = new RequestParams("https://face.example/API_2/ERPUser_Search.aspx?");
        // The token comes from the user held by the application; the text goes in the single
        // name_cardid field exactly as typed.
        requestParams.addBodyParameter("token", ((MyApplication) getApplication()).user.getToken());
        requestParams.addBodyParameter("name_cardid", searchStr);
        // The Cancelable returned here is handed to the progress dialog once the request is
        // posted.
        Callback.Cancelable cancelable = x.http().post(requestParams, new StringCallback(this) {
            @Override
            public void onResultSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The flag is compared as a string; a missing field becomes "" and falls
                    // through to the message branch.
                    String success = jsonObject.optString("success", "");
                    if ("1".equals(success)) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<ArrayList<PointGroup>>() {
                        }.getType();
                        // This local list shadows the field, which is why the next lines use
                        // SearchPointPerActivity.this. A missing "data" key throws JSONException
                        // and ends in the catch below.
                        ArrayList<PointGroup> pointGroups = gson.fromJson(jsonObject.getString("data"), type);
                        if (pointGroups != null && pointGroups.size() > 0) {
                            SearchPointPerActivity.this.pointGroups.addAll(pointGroups);
                            elvAdapter.notifyDataSetChanged();
                            // Expansion runs only after the new rows have been handed to the
                            // adapter.
                            AppUtil.expandTheElv(elv);
                        } else {
                            toast("没有搜索到结果！");
                        }
                    } else {
                        // Shows the server's msg when present, otherwise a generic failure text.
                        toast(jsonObject.optString("msg", "搜索失败,请重试！"));
                    }
                } catch (JSONException e) {
                    LogUtil.e("onSuccess", e);
                    toast("搜索失败，请重试！");
                }
                // Reached after every branch, including a caught JSONException, so the dialog
                // closes on any parsed or unparsed reply.
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                toast("搜索失败，请检查您的网络连接是否正常！");
                dismissProgressDialog();
                LogUtil.e("onError", ex);
            }
        });
        showProgressDialog("正在搜索中...", null, cancelable);
    }

    @GroupResId(R.layout.listview_point_per_group)
    @ChildResId(R.layout.listview_point_per_child)
    private class ElvAdapter extends BaseExpandableListViewAdapter<PointGroup, PointPerInfo> {
        /**
         * ywc is the icon shown when a status equals "1", wwc the one shown otherwise; both are
         * loaded once per adapter.
         */
        private Drawable ywc;
        private Drawable wwc;

        public ElvAdapter(Context context) {
            super(context);
            ywc = ContextCompat.getDrawable(context, R.drawable.ywc);
            wwc = ContextCompat.getDrawable(context, R.drawable.wwc);
            // setCompoundDrawables draws a drawable only with bounds set, so each icon gets its
            // own minimum size here.
            ywc.setBounds(0, 0, ywc.getMinimumWidth(), ywc.getMinimumHeight());
            wwc.setBounds(0, 0, wwc.getMinimumWidth(), wwc.getMinimumHeight());
        }

        @Override
        public List<PointGroup> getGroupSource() {
            return pointGroups;
        }

        @Override
        public List<PointPerInfo> getChildSourceForGroup(int groupPosition) {
            // Children of a group are that group's user list in the current search results.
            return pointGroups.get(groupPosition).getUserList();
        }

        @Override
        public void convertGroup(BaseViewHolder viewHolder, PointGroup o, boolean isExpanded, int groupPosition) {
            ((TextView) viewHolder.getView(R.id.pointNameTv)).setText(o.getPointName());
        }

        @Override
        public void convertChild(BaseChildViewHolder viewHolder, PointPerInfo o, boolean isLastChild, int childPosition) {
            TextView perNameTv = viewHolder.getView(R.id.perNameTv);
            TextView idcardStatusTv = viewHolder.getView(R.id.idcardStatusTv);
            TextView faceStatusTv = viewHolder.getView(R.id.faceStatusTv);
            perNameTv.setText(o.getTrueName());
            // With a card ID the row reads name-cardID; without one it shows the name alone.
            if (!TextUtils.isEmpty(o.getCardID())) {
                perNameTv.append("-");
                perNameTv.append(o.getCardID());
            }
            // Only the exact string "1" counts as collected; null or any other value shows the red
            // background.
            if ("1".equals(o.getCardCollection())) {
                idcardStatusTv.setBackgroundResource(R.drawable.bg_green_circular);
                idcardStatusTv.setCompoundDrawables(null, null, ywc, null);
            } else {
                idcardStatusTv.setBackgroundResource(R.drawable.bg_red_circular);
                idcardStatusTv.setCompoundDrawables(null, null, wwc, null);
            }
            if ("1".equals(o.getPhotoCollection())) {
                faceStatusTv.setBackgroundResource(R.drawable.bg_green_circular);
                faceStatusTv.setCompoundDrawables(null, null, ywc, null);
            } else {
                // An uncollected face uses a yellow background, unlike the red one used for the ID
                // card.
                faceStatusTv.setBackgroundResource(R.drawable.bg_yellow_circular);
                faceStatusTv.setCompoundDrawables(null, null, wwc, null);
            }
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for taps to reach the child click listener set in
            // onCreate.
            return true;
        }
    }

    /**
     * 监听返回--是否退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In exit mode back opens the exit dialog and is consumed; other keys, such as volume, are
        // left to the system.
        if (FLAG_EXIT.equals(flagExit)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppUtil.showUserDialog(this, "提示", "确认退出应用吗？", true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MyApplication) getApplication()).disBluetoothManager();
                        finish();
                    }
                });
            }
            // Only the back key is consumed in exit mode; every other key returns false to the
            // system.
            return keyCode == KeyEvent.KEYCODE_BACK;
        } else {
            // Outside exit mode, all keys keep the base class behavior.
            return super.onKeyDown(keyCode, event);
        }
    }
}
