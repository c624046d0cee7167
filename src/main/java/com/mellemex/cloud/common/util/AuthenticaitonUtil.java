/*
 * Asks QueryUtil.GetDecoderIP for the decoder servers allocated to an account id and device serial
 * number, and keeps them in one static list that getAllocatedServer hands out. authenticate
 * empties that list first, so after any failure it stays empty; it is refilled only when the
 * response status is 0.
 */
package com.mellemex.cloud.common.util;

import com.mellemex.cloud.common.entity.Response;
import com.mellemex.cloud.common.entity.Server;

import java.util.ArrayList;
import java.util.List;

public class AuthenticaitonUtil {

    /**
     * Shared by every caller and returned as the list itself, so each authenticate call changes
     * what earlier callers of getAllocatedServer hold.
     */
    private static List<Server> servers = new ArrayList();

    public static List<Server> getAllocatedServer() {
        return servers;
    }

    public static void authenticate(String accountid, String serialNumber) throws Exception{
        servers.clear();
        Response clearanceResponse = QueryUtil.GetDecoderIP(accountid, serialNumber);
        // A null response is reported as a connection failure. Status codes 1 through 6 map to
        // fixed messages, and any other non-zero code gets a generic one; every message ends with
        // the code.
        if (clearanceResponse == null) {
            throw new Exception("连接前置服务器失败");
        } else if (clearanceResponse.getStatus() != 0) {
            switch (clearanceResponse.getStatus()) {
                case 1: throw new Exception("设备没有权限" + "\n错误代码:" + clearanceResponse.getStatus());
                case 2: throw new Exception("解析json字符串失败" + "\n错误代码:" + clearanceResponse.getStatus());
                case 3: throw new Exception("md5校验失败" + "\n错误代码:" + clearanceResponse.getStatus());
                case 4: throw new Exception("accountid不存在" + "\n错误代码:" + clearanceResponse.getStatus());
                case 5: throw new Exception("错误的时间戳" + "\n错误代码:" + clearanceResponse.getStatus());
                case 6: throw new Exception("没有可用的解码服务器" + "\n错误代码:" + clearanceResponse.getStatus());
                default: throw new Exception("前置服务器未知错误" + "\n错误代码:" + clearanceResponse.getStatus());
            }
        } else {
            servers.addAll(clearanceResponse.getServers());
        }
    }
}
