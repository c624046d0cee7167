/*
 * Builds a 32-character hex id from three values: the telephony device id, the SIM serial and
 * ANDROID_ID. Their hashes are packed into a UUID, and the dashes are stripped from its string
 * form.
 */
package com.mellemex.cloud.common.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class DeviceIdUtil {
    /**
     * 根据硬件属性获取设备唯一ID
     */
    public static String generateDeviceId(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null result into the text "null", so hashCode is never
        // called on null.
        tmDevice = "" + tm.getDeviceId();                  //手机IMEI号或设备序列号
        tmSerial = "" + tm.getSimSerialNumber();           //SIM卡序列号

        //结果ANDROID_ID不是常量，在设备恢复出厂设置或者刷机会改变
        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);//安卓ID

        // The most significant 64 bits are the ANDROID_ID hash. The least significant are the
        // device-id hash shifted into the upper half, OR'd with the SIM serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        Log.e(">>>", "设备序列号：" + tmDevice + " SIM卡序列号：" + tmSerial + " android_id:" + androidId);
        // UUID.toString gives 36 characters; removing its four dashes leaves 32 hex digits.
        String uniqueId = deviceUuid.toString().replace("-", "");

        return uniqueId;
    }
}
