package com.mellemex.cloud.common.entity;

/**
 * 查询NFC授权的结果: the licence type of this device, or why the activation server refused.
 */
public class NFCSearch {
    public enum UserType {
        FORMAL_USER, TRAIL_USER
    }

    public enum ErrorStatus {
        /** 设备未激活 */
        NOT_ACTIVATED,
        /** 授权已过期 */
        EXPIRED,
        /** 其他错误 */
        UNKNOWN
    }
}
