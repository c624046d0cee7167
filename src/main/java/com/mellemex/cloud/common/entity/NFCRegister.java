package com.mellemex.cloud.common.entity;

/**
 * 注册NFC激活码的结果: why the activation server refused a code.
 */
public class NFCRegister {
    public enum ErrorStatus {
        /** 激活码无效 */
        INVALID_CODE,
        /** 激活码已被使用 */
        CODE_USED,
        /** 其他错误 */
        UNKNOWN
    }
}
