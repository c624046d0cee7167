/*
 * Shows a Bluetooth ID-card reading screen for one known person, checks that the card read matches
 * that person, and uploads the card details and photo to the server. The application-wide
 * BluetoothManager reports adapter, link and read events through the ReaderIDCardListener
 * callbacks. Read results are posted to MyHandler, which runs submit to validate the card, build
 * the JSON and multipart request, and post it. setIsConnect switches the screen between its
 * connected and disconnected layouts. A progress dialog opened when reading starts is dismissed on
 * every exit path of submit and its callbacks.
 */
package com.yd.anface.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellemex.cloud.common.entity.PersonInfo;
import com.yd.anface.R;
import com.yd.anface.application.MyApplication;
import com.yd.anface.ui.dialog.ConnectDeviceDialogFragment;
import com.yd.anface.util.AppUtil;
import com.yd.anface.util.BluetoothManager;
import com.yd.anface.util.GlobalPref;
import com.yd.anface.util.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_scan_idcard)
public class ScanIDCardActivity extends BaseActivity implements BluetoothManager.ReaderIDCardListener {

    @ViewInject(R.id.connectTv)
    private TextView connectTv;
    @ViewInject(R.id.startScanTv) // 开始读卡
    private TextView startScanTv;
    @ViewInject(R.id.noConnectTv)
    private TextView noConnectTv;
    @ViewInject(R.id.scanGifIv)
    private ImageView scanGifIv;

    /**
     * IDCard is the ID number the scanned card must match; editType is sent unchanged as the Type
     * field of the upload.
     */
    private String editType, IDCard;
    private AnimationDrawable anim; // 扫描动画
    private BluetoothManager bm; // 蓝牙管理类
    private MyHandler myHandler;
    /**
     * Message codes that MyHandler uses to tell read results apart.
     */
    private final int READ_CARD_SUCCESS = 1000, READ_CARD_FAILED = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalPref.init(this);
        // Extras are read without a null check, so this activity must be started with an Intent
        // that carries extras.
        IDCard = getIntent().getExtras().getString("IDCard");
        editType = getIntent().getExtras().getString("editType");
        // The result is set up front, so the caller gets RESULT_OK however the activity ends,
        // including after a failed or cancelled read.
        setResult(RESULT_OK);
        setTitle("人员信息");
        // The cast requires the layout to give scanGifIv an AnimationDrawable; onResume and
        // onPause start and stop it.
        anim = (AnimationDrawable) scanGifIv.getDrawable();
        bm = ((MyApplication) getApplication()).getBluetoothManager();
        bm.setReaderIDCardListener(this);
        // Created in onCreate, so the handler is bound to the main thread's looper and submit and
        // the dialogs run there whatever thread the reader calls back on.
        myHandler = new MyHandler();
        // Only an enabled adapter with a live reader link shows the scan button; otherwise the
        // connect dialog opens straight away.
        if (bm.isEnabled() && bm.getBluetoothConnState()) {
            setIsConnect(true);
        } else {
            ConnectDeviceDialogFragment connectDeviceDialog = new
                    ConnectDeviceDialogFragment();
            connectDeviceDialog.show(getSupportFragmentManager(),
                    connectDeviceDialog.getClass().getSimpleName());
            setIsConnect(false);
        }
    }

    @Event(R.id.connectTv)
    private void connectTvOnClick(View v) {
        ConnectDeviceDialogFragment connectDeviceDialog = new ConnectDeviceDialogFragment();
        connectDeviceDialog.show(getSupportFragmentManager(),
                connectDeviceDialog.getClass().getSimpleName());
    }

    @Event(R.id.startScanTv)
    private void startScanTvOnClick(View v) {
        // When the read cannot start, no progress dialog is shown and the screen falls back to the
        // disconnected state.
        if (bm.startReadCard()) {
            showProgressDialog("正在读取身份证信息...", null, null);
        } else {
            setIsConnect(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        anim.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        anim.stop();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the shared manager stops calling back into this activity
        // once it is gone.
        bm.removeReaderIDCardListener();
        super.onDestroy();
    }

    /**
     * Each view is shown in exactly one of the two states, so the connect prompts and the scan
     * controls never appear together.
     */
    public void setIsConnect(boolean isConnect) {
        if (isConnect) {
            noConnectTv.setVisibility(View.INVISIBLE);
            connectTv.setVisibility(View.INVISIBLE);
            startScanTv.setVisibility(View.VISIBLE);
            scanGifIv.setVisibility(View.VISIBLE);
        } else {
            noConnectTv.setVisibility(View.VISIBLE);
            connectTv.setVisibility(View.VISIBLE);
            startScanTv.setVisibility(View.INVISIBLE);
            scanGifIv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void bluetoothStatusChanged(String action, int state) {
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // Both adapter on and off show the disconnected view; only isConnectLink(true) or
                // the check in onCreate switch to the connected view.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        setIsConnect(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        setIsConnect(false);
                        break;
                }
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                setIsConnect(false);
                break;
        }
    }

    @Override
    public void isConnectLink(boolean isConnectLink) {
        if (!isConnectLink) {
            AppUtil.showUserDialog(this, "", "连接设备失败！", null);
        }
        setIsConnect(isConnectLink);
    }

    @Override
    public void onReadCardSuccess(PersonInfo personInfo) {
        // The PersonInfo travels in msg.obj and is cast back in handleMessage.
        myHandler.sendMessage(myHandler.obtainMessage(READ_CARD_SUCCESS, personInfo));
    }

    @Override
    public void onReadCardFailed(String error) {
        myHandler.sendEmptyMessage(READ_CARD_FAILED);
    }

    private void submit(PersonInfo personInfo) {
        if (personInfo == null) {
            toast("无效的证件信息, 请重新采集！");
            dismissProgressDialog();
            return;
        }
        // The expected ID is the receiver of equals, so a null number from the card counts as a
        // mismatch instead of throwing.
        if (!IDCard.equals(personInfo.getIdNumber())) {
            AppUtil.showUserDialog(ScanIDCardActivity.this, "", "证件信息与该人员不匹配，请重新采集！", null);
            dismissProgressDialog();
            return;
        }
        RequestParams requestParams = new RequestParams("https://service.example/API_2/User_InfoEdit.aspx?");
        requestParams.addBodyParameter("token", ((MyApplication) getApplication()).user.getToken());
        JSONObject jsonObject = new JSONObject();
        StringBuilder sb = new StringBuilder();
        try {
            jsonObject.put("TrueName", personInfo.getName().trim());
            // Only the one compared sex value maps to "2"; every other value, including null, maps
            // to "1".
            jsonObject.put("Sex", "女".equals(personInfo.getSex()) ? "2" : "1");
            jsonObject.put("Nation", personInfo.getNation());
            // Card dates are split as year, month and rest, so "19900115" becomes "1990/01/15".
            sb.append(personInfo.getBirthday().substring(0, 4)).append("/")
                    .append(personInfo.getBirthday().substring(4, 6)).append("/")
                    .append(personInfo.getBirthday().substring(6, personInfo.getBirthday().length()));
            jsonObject.put("BirthDate", sb.toString());
            jsonObject.put("Address", personInfo.getAddress().trim());
            jsonObject.put("CardID", personInfo.getIdNumber().trim());
            // The builder is emptied before each reuse, otherwise the next date would be appended
            // to the previous one.
            sb.delete(0, sb.length());
            sb.append(personInfo.getTermBegin().substring(0, 4)).append("/")
                    .append(personInfo.getTermBegin().substring(4, 6)).append("/")
                    .append(personInfo.getTermBegin().substring(6, personInfo.getTermBegin().length()));
            jsonObject.put("CardValidityStart", sb.toString());
            sb.delete(0, sb.length());
            sb.append(personInfo.getTermEnd().substring(0, 4)).append("/")
                    .append(personInfo.getTermEnd().substring(4, 6)).append("/")
                    .append(personInfo.getTermEnd().substring(6, personInfo.getTermEnd().length()));
            jsonObject.put("CardValidity", sb.toString());
            jsonObject.put("Type", editType);
        } catch (JSONException e) {
            LogUtil.e("参数错误！", e);
            toast("无效的证件信息, 请重新采集！");
            dismissProgressDialog();
            return;
        }
        requestParams.addBodyParameter("data", jsonObject.toString());
        final File tempFace;
        try {
            // The photo bytes are written to a temp JPEG because the multipart body takes the
            // image as a File; the stream is closed before the request is built.
            tempFace = File.createTempFile("tempFace", ".jpg");
            try (FileOutputStream fos = new FileOutputStream(tempFace)) {
                fos.write(personInfo.getPhoto());
                fos.flush();
            }
            requestParams.addBodyParameter("user_icon", tempFace);
            requestParams.setMultipart(true);
        } catch (IOException e) {
            LogUtil.e("身份信息不正确！", e);
            toast("无效的证件信息, 请重新采集！");
            dismissProgressDialog();
            return;
        }
        // onResultSuccess and onError both close the progress dialog; only a server success of "1"
        // shows the dialog whose click calls animFinish, so failures leave the screen open for
        // another read.
        x.http().post(requestParams, new StringCallback(this) {
            @Override
            public void onResultSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if ("1".equals(jsonObject.optString("success", ""))) {
                        AppUtil.showUserDialog(ScanIDCardActivity.this, "", "身份信息采集成功！", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                animFinish();
                            }
                        });
                    } else {
                        toast(jsonObject.optString("msg", "身份信息采集失败,请重试！"));
                    }
                } catch (JSONException e) {
                    LogUtil.e("onSuccess", e);
                    toast("身份信息采集失败，请重试！");
                }
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                toast("身份信息采集失败，请检查您的网络连接是否正常！");
                dismissProgressDialog();
                LogUtil.e("onError", ex);
            }

            @Override
            public void onFinished() {
                // The photo stays on disk only while it is uploaded.
                tempFace.delete();
            }
        });
        // Runs after the request is posted and only swaps the text of the dialog that is already
        // showing.
        setDialogMessage("正在采集证件信息...");
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages with any other code are ignored.
            switch (msg.what) {
                case READ_CARD_SUCCESS:
                    PersonInfo personInfo = (PersonInfo) msg.obj;
                    LogUtil.i(String.valueOf(personInfo));
                    submit(personInfo);
                    break;
                case READ_CARD_FAILED:
                    dismissProgressDialog();
                    AppUtil.showUserDialog(ScanIDCardActivity.this, "", "身份信息采集失败！", null);
                    break;

            }
        }
    }
}
