/*
 * Sends form posts to the NFC activation server through HttpUtil, keyed by the device id that init
 * derives, so init should run before search or register. Each call wraps its callback in a
 * JsonCallback, which turns the HTTP answer into a JSON object and its status field. Status 0 is
 * success; any other status maps through errorStatus to an error enum value, with the server's
 * message or a fixed fallback. Failed calls, non-2xx replies and unreadable bodies all reach
 * onNetworkError.
 */
package com.mellemex.cloud.common.util;

import android.content.Context;

import com.mellemex.cloud.common.entity.NFCRegister;
import com.mellemex.cloud.common.entity.NFCSearch;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * NFC激活服务器: asks about this device's NFC licence, or registers an activation code. Answers
 * arrive on OkHttp's thread.
 */
public class NFCHttpUtil {

    public static final String NFC_SEARCH_URL = "http://activate.reader.example/nfc/search";
    public static final String NFC_REGISTER_URL = "http://activate.reader.example/nfc/register";

    private static String deviceId = "";

    public static void init(Context context) {
        deviceId = DeviceIdUtil.generateDeviceId(context);
    }

    public static void search(final SearchCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", deviceId);
        HttpUtil.asynPostRequest(NFC_SEARCH_URL, params, new JsonCallback() {
            @Override
            void onAnswer(JSONObject answer, int status) {
                if (status == 0) {
                    // The usertype string must match an enum constant name exactly, because
                    // valueOf parses it; missing times read as 0 through optLong.
                    callback.onSearchSuccess(NFCSearch.UserType.valueOf(answer.optString("usertype")),
                            answer.optString("activecode"), answer.optString("controlcode"),
                            answer.optLong("starttime"), answer.optLong("endtime"));
                } else {
                    // For search, status 1 gives NOT_ACTIVATED, 2 EXPIRED and 3 UNKNOWN; anything
                    // else, including the -1 used for a missing status, falls back to UNKNOWN.
                    callback.onSearchError(errorStatus(NFCSearch.ErrorStatus.values(), status, NFCSearch.ErrorStatus.UNKNOWN),
                            answer.optString("message", "查询授权失败"));
                }
            }

            @Override
            void onNetworkError(IOException e) {
                callback.onNetworkError(e);
            }
        });
    }

    public static void register(String code, final RegisterCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", deviceId);
        params.put("activecode", code);
        HttpUtil.asynPostRequest(NFC_REGISTER_URL, params, new JsonCallback() {
            @Override
            void onAnswer(JSONObject answer, int status) {
                if (status == 0) {
                    callback.onActiveSuccess(answer.optString("activecode"),
                            answer.optLong("starttime"), answer.optLong("endtime"));
                } else {
                    // For register, status 2 gives CODE_USED, while 4 exceeds the three constants
                    // and yields the passed default, UNKNOWN.
                    callback.onActiveError(errorStatus(NFCRegister.ErrorStatus.values(), status, NFCRegister.ErrorStatus.UNKNOWN),
                            answer.optString("message", "注册失败"));
                }
            }

            @Override
            void onNetworkError(IOException e) {
                callback.onNetworkError(e);
            }
        });
    }

    /** A refusal's status: 1 is the first error of the enum, 2 the second, ...; others are unknown. */
    private static <E extends Enum<E>> E errorStatus(E[] all, int status, E unknown) {
        return status > 0 && status <= all.length ? all[status - 1] : unknown;
    }

    /** Reads the server's JSON answer; a failed call or an answer that can't be read is a network error. */
    private abstract static class JsonCallback implements Callback {
        abstract void onAnswer(JSONObject answer, int status);

        abstract void onNetworkError(IOException e);

        @Override
        public void onFailure(Call call, IOException e) {
            onNetworkError(e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            JSONObject answer;
            try {
                // A non-2xx code is raised as an IOException, so it takes the same path as a
                // failed call.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                answer = new JSONObject(response.body().string());
            } catch (Exception e) {
                // JSON parse errors are wrapped, so callers only ever see an IOException.
                onNetworkError(e instanceof IOException ? (IOException) e : new IOException(e));
                return;
            } finally {
                // The response is closed on every path, after the body has been read into a
                // string.
                response.close();
            }
            // This runs after the try, so an exception thrown by the caller's callback isn't
            // reported as a network error; a missing status reads as -1.
            onAnswer(answer, answer.optInt("status", -1));
        }
    }

    public interface SearchCallback {
        void onSearchSuccess(NFCSearch.UserType userType, String activeCode, String controlCode, long starttime, long endtime);

        void onSearchError(NFCSearch.ErrorStatus errorStatus, String errorMessage);

        void onNetworkError(IOException e);
    }

    public interface RegisterCallback {
        void onActiveSuccess(String activeCode, long realstarttime, long realendtime);

        void onActiveError(NFCRegister.ErrorStatus errorStatus, String errorMessage);

        void onNetworkError(IOException e);
    }
}
