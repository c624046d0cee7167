/*
 * Runs NFC licence lookups and activations on request and reports each outcome as a broadcast.
 * onStartCommand dispatches on the intent action: the search action calls NFCHttpUtil.search, and
 * the register action reads the ACTIVE_CODE extra and calls NFCHttpUtil.register. Each callback
 * becomes an NFC_SEARCH_FINISH or NFC_REGISTER_FINISH broadcast through one of the four private
 * helpers. NFCHttpUtil is initialised in onCreate, which Android runs before the first
 * onStartCommand, so the helper is ready before any request. Results arrive asynchronously through
 * the callbacks, and the service keeps no per-request state.
 */
package com.mellemex.cloud.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mellemex.cloud.common.entity.NFCRegister;
import com.mellemex.cloud.common.entity.NFCSearch;
import com.mellemex.cloud.common.util.NFCHttpUtil;

import java.io.IOException;

public class NFCActiveService extends Service {

    public static final String tag = "NFCActiveService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialising here rather than per request works because onCreate always precedes
        // onStartCommand on the same instance.
        NFCHttpUtil.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        try {
            action = intent.getAction();
        } catch (Exception e) {
            // a sticky restart delivers a null intent
            return START_STICKY;
        }
        // Null or empty actions are ignored rather than reported: no broadcast is sent and the
        // service stays sticky.
        if (null == action) {
            return START_STICKY;
        }
        if (action.equals("")) {
            return START_STICKY;
        }

        // An action matching neither branch does nothing and only returns START_STICKY.
        if ("com.mellemex.cloud.NFC_SEARCH".equals(action)) {
            NFCHttpUtil.search(new NFCHttpUtil.SearchCallback() {
                @Override
                public void onSearchSuccess(NFCSearch.UserType userType, String activeCode, String controlCode, long starttime, long endtime) {
                    // Any user type other than the two listed leaves the string empty, so
                    // receivers get an empty USER_TYPE.
                    String userTypeStr = "";
                    switch (userType) {
                        case FORMAL_USER:
                            userTypeStr = "FORMAL_USER";
                            break;
                        case TRAIL_USER:
                            userTypeStr = "TRAIL_USER";
                            break;
                    }
                    // The controlCode argument, not activeCode, is passed on here, so it is what
                    // receivers get as the ACTIVE_CODE extra.
                    nfcSearchSuccess(userTypeStr, controlCode, starttime, endtime);
                }

                @Override
                public void onSearchError(NFCSearch.ErrorStatus errorStatus, String errorMessage) {
                    nfcSearchFailed(errorMessage);
                }

                @Override
                public void onNetworkError(IOException e) {
                    // The IOException detail is dropped, and receivers only see a fixed message.
                    nfcSearchFailed("验证失败,请确认网络连接是否正常");
                }
            });
        } else if ("com.mellemex.cloud.NFC_REGISTER".equals(action)) {
            String registerCode = intent.getStringExtra("ACTIVE_CODE");
            // A missing or empty code is reported as a register failure without contacting the
            // server.
            if (null == registerCode) {
                nfcRegisterFailed("缺少ACTIVE_CODE");
                return START_STICKY;
            }
            if (registerCode.equals("")) {
                nfcRegisterFailed("缺少ACTIVE_CODE");
                return START_STICKY;
            }

            NFCHttpUtil.register(registerCode, new NFCHttpUtil.RegisterCallback() {
                @Override
                public void onActiveSuccess(String activeCode, long realstarttime, long realendtime) {
                    // Activation always reports FORMAL_USER, because the register success callback
                    // carries no user type.
                    nfcRegisterSuccess("FORMAL_USER", activeCode, realstarttime, realendtime);
                }

                @Override
                public void onActiveError(NFCRegister.ErrorStatus errorStatus, String errorMessage) {
                    nfcRegisterFailed(errorMessage);
                }

                @Override
                public void onNetworkError(IOException e) {
                    nfcRegisterFailed("注册失败,请确认网络连接是否正常");
                }
            });
        }
        return START_STICKY;
    }

    /**
     * Failure broadcasts carry NFC_SEARCH_RESULT false plus ERROR_MESSAGE. Success broadcasts
     * carry true plus user type, code and the two long times. Receivers should therefore check the
     * result flag before reading other extras.
     */
    private void nfcSearchFailed(String errorMessage) {
        Intent finishIntent = new Intent("com.mellemex.cloud.NFC_SEARCH_FINISH");
        finishIntent.putExtra("NFC_SEARCH_RESULT", false);
        finishIntent.putExtra("ERROR_MESSAGE", errorMessage);
        sendBroadcast(finishIntent);
    }

    private void nfcSearchSuccess(String userType, String activeCode, long starttime, long endtime) {
        Intent finishIntent = new Intent("com.mellemex.cloud.NFC_SEARCH_FINISH");
        finishIntent.putExtra("NFC_SEARCH_RESULT", true);
        finishIntent.putExtra("USER_TYPE", userType);
        finishIntent.putExtra("ACTIVE_CODE", activeCode);
        finishIntent.putExtra("START_TIME", starttime);
        finishIntent.putExtra("END_TIME", endtime);
        sendBroadcast(finishIntent);
    }

    /**
     * Mirrors the search helpers on the NFC_REGISTER_FINISH action with the NFC_REGISTER_RESULT
     * flag, so both flows share the ERROR_MESSAGE key.
     */
    private void nfcRegisterFailed(String errorMessage) {
        Intent finishIntent = new Intent("com.mellemex.cloud.NFC_REGISTER_FINISH");
        finishIntent.putExtra("NFC_REGISTER_RESULT", false);
        finishIntent.putExtra("ERROR_MESSAGE", errorMessage);
        sendBroadcast(finishIntent);
    }

    private void nfcRegisterSuccess(String userType, String activeCode, long realstarttime, long realendtime) {
        Intent finishIntent = new Intent("com.mellemex.cloud.NFC_REGISTER_FINISH");
        finishIntent.putExtra("NFC_REGISTER_RESULT", true);
        finishIntent.putExtra("USER_TYPE", userType);
        finishIntent.putExtra("ACTIVE_CODE", activeCode);
        finishIntent.putExtra("START_TIME", realstarttime);
        finishIntent.putExtra("END_TIME", realendtime);
        sendBroadcast(finishIntent);
    }
}
