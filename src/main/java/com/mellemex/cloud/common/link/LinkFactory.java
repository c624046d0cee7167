package com.mellemex.cloud.common.link;

import android.content.Context;
import android.nfc.Tag;

import java.io.File;

public class LinkFactory {

    /**
     * 创建串口连接口
     * @param path 串口设备文件
     * @param baudRate 波特率
     * @param stop 停止位
     * @return 返回串口连接
     */
    public static SerialPortLink createSerialPortLink(File path, int baudRate, int stop) {
        return new SerialPortLink(path, baudRate, stop);
    }

    /**
     * 创建OTG连接
     * @param context 上下文
     * @return 返回OTG连接
     */
    public static OTGLink createOTGLink(Context context) {
        return new OTGLink(context);
    }

    /**
     * 创建蓝牙连接
     * @param deviceMac 蓝牙设备MAC地址
     * @return 返回蓝牙连接
     */
    public static BluetoothLink createBluetoothLink(String deviceMac) {
        return new BluetoothLink(deviceMac);
    }

    public static ExNFCLink createExNFCLink(Tag tag) {
        return new ExNFCLink(tag);
    }
}
