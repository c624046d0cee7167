package com.mellemex.cloud.common.util;

import com.google.gson.Gson;
import com.mellemex.cloud.common.entity.Response;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * 前置服务器: authorises a device and allocates the decode servers that relay a card read.
 */
public class QueryUtil {

    public static final String FRONT_SERVER_URL = "http://auth.reader.example/clearance";

    /**
     * Blocks while it asks the front server, so it runs on the reading thread.
     *
     * @param accountid    客户端类型
     * @param serialNumber 设备号
     * @return the server's answer, or null when it can't be reached or its answer can't be read
     */
    public static Response GetDecoderIP(String accountid, String serialNumber) {
        Map<String, String> params = new HashMap<>();
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        params.put("accountid", String.valueOf(accountid));
        params.put("serialnumber", String.valueOf(serialNumber));
        params.put("timestamp", timestamp);
        params.put("sign", md5(accountid + serialNumber + timestamp));
        String answer = HttpUtil.syncPostRequest(FRONT_SERVER_URL, params);
        if (answer == null) {
            return null;
        }
        try {
            return new Gson().fromJson(answer, Response.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return BufferUtil.dump(digest, "").toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }
}
