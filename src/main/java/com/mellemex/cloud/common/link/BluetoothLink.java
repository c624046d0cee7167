/*
 * Implements Link over a classic Bluetooth RFCOMM socket to one device given by MAC. connect opens
 * the socket and caches its two streams, which write and read then use directly. disconnect closes
 * and clears all three so that connect can run again. The volatile connected flag becomes true
 * only after both streams are obtained.
 */
package com.mellemex.cloud.common.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothLink implements Link {
    public static final String tag = BluetoothLink.class.getSimpleName();

    /**
     * Well-known Serial Port Profile service UUID, used to open an RFCOMM serial channel to the
     * device.
     */
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    BluetoothAdapter bluetoothAdapter = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    BluetoothSocket socket = null;
    String deviceMac = null;

    //蓝牙连接的状态
    private volatile boolean connected = false;

    /**
     * 构造法方法，需要传入蓝牙MAC，如果蓝牙MAC无效会无法连接
     *
     */
    public BluetoothLink(String deviceMac) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.deviceMac = deviceMac;
    }


    @Override
    public void connect() throws Exception {
        if (deviceMac == null) {
            throw new Exception("蓝牙设备MAC为NULL");
        }
        // A non-null socket means an earlier connect succeeded and disconnect hasn't cleared it; a
        // failed connect nulls it in its catch, so a retry is allowed.
        if (socket != null) {
            throw new Exception("已经存在一个连接，禁止再次建立连接");
        }
        if (!this.bluetoothAdapter.isEnabled()) {
            throw new Exception("手机的蓝牙没有打开");
        }
        // Discovery is cancelled first because an ongoing scan slows down a new connection.
        bluetoothAdapter.cancelDiscovery();
        try {
            socket = bluetoothAdapter.getRemoteDevice(deviceMac).createRfcommSocketToServiceRecord(MY_UUID);
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            this.connected = true;
        } catch (Exception e) {
            // Each resource is closed in its own try so one failing close doesn't stop the others,
            // and the finally blocks null the fields before the original exception is rethrown.
            try {
                inputStream.close();
            } catch (Exception e1) {
                Log.e(tag, Log.getStackTraceString(e1));
            } finally {
                inputStream = null;
            }
            try {
                outputStream.close();
            } catch (Exception e1) {
                Log.e(tag, Log.getStackTraceString(e1));
            } finally {
                outputStream = null;
            }
            try {
                socket.close();
            } catch (Exception e1) {
                Log.e(tag, Log.getStackTraceString(e1));
            } finally {
                socket = null;
            }
            throw e;
        }
    }

    @Override
    public void disconnect() {
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                Log.e(tag, Log.getStackTraceString(e));
            } finally {
                this.inputStream = null;
            }
        }
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
                Log.e(tag, Log.getStackTraceString(e));
            } finally {
                this.outputStream = null;
            }
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                Log.e(tag, Log.getStackTraceString(e));
            } finally {
                this.socket = null;
            }
        }
        // Each field is closed only if non-null, so a second call only clears the flag again.
        this.connected = false;
    }

    @Override
    public void write(byte[] buffer, int off, int len) throws Exception {
        // Requires a successful connect; after disconnect, outputStream is null.
        this.outputStream.write(buffer, off, len);
    }

    @Override
    public int read(byte[] buffer) throws Exception {
        // Never blocks: returns 0 when no bytes are buffered, otherwise at most buffer.length
        // bytes, so callers must poll.
        if (this.inputStream.available() > 0) {
            return this.inputStream.read(buffer);
        }
        return 0;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }
}
