/*
 * Sends form-encoded POST requests through one shared OkHttpClient with 4-second connect, read and
 * write timeouts. asynPostRequest queues the call and passes the outcome to the caller's Callback.
 * syncPostRequest blocks until the request finishes and returns the body text, or null.
 */
package com.mellemex.cloud.common.util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtil {

    /**
     * Both methods use this one client, so their requests share its connection pool and
     * dispatcher.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(4, TimeUnit.SECONDS)
                                        .readTimeout(4, TimeUnit.SECONDS)
                                        .writeTimeout(4, TimeUnit.SECONDS).build();

    public static void asynPostRequest(String url, Map<String, String> params, Callback responseCallback) {
        FormBody.Builder builder = new FormBody.Builder();
        // Each map entry becomes one form field, in the map's iteration order.
        for (Map.Entry<String, String> param: params.entrySet()) {
            builder.add(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        client.newCall(request).enqueue(responseCallback);
    }

    public static String syncPostRequest(String url, Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> param: params.entrySet()) {
            builder.add(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        Response response = null;
        String responseStr = null;
        try {
            response = client.newCall(request).execute();
            // Returns null both after an IOException and for a status outside 200 to 299. The body
            // is read only on success.
            if (response.isSuccessful()) {
                responseStr = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                // Closes the body whenever a response arrived, including non-2xx responses whose
                // body was never read, so the connection is released.
                response.body().close();
            }
        }
        return responseStr;
    }
}
