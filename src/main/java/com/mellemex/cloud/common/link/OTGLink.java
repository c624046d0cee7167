/*
 * Implements Link over USB host bulk transfers to a device picked out by a fixed vendor and
 * product ID. connect() looks for an attached matching device and, if permission is missing, asks
 * the system and returns at once; the result then comes back as a broadcast to the receiver, which
 * calls the private connect(UsbDevice). That step opens the device, claims its first interface and
 * takes two endpoints, then reports through OTGLinkListener. Every failure goes through
 * connectFailed, which runs disconnect() before notifying. read and write need a completed
 * connection, and the connected flag is shared by all these paths.
 */
package com.mellemex.cloud.common.link;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OTGLink implements Link {

    public static final String tag = OTGLink.class.getSimpleName();
    /**
     * Both IDs must match for connect(), the private connect and detach handling to act on a
     * device.
     */
    private static final int USB_DEVICE_VID = 0x8888;
    private static final int USB_DEVICE_PID = 0x0001;
    /**
     * Used both by the permission PendingIntent and by the filter, so the permission result is
     * delivered to this object's own receiver.
     */
    private static final String ACTION_REQUEST_USB_PERMISSION = "com.mellemex.cloud.USB_PERMISSION";

    private Context context;
    private UsbManager usbManager;
    private UsbDevice usbDevice = null;
    private UsbInterface usbInterface = null;
    private UsbDeviceConnection usbDeviceConnection = null;
    private UsbEndpoint usbReadEndpoint = null;
    private UsbEndpoint usbWriteEndpoint = null;
    private OTGLinkListener listener = null;
    private PendingIntent usbPermissionPi;
    private IntentFilter usbIntentFilter;
    private BroadcastReceiver usbBroadcastReceiver;
    private boolean connected = false;


    public OTGLink(final Context context) {

        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for the same Intent and replaces
        // it with this one.
        usbPermissionPi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_REQUEST_USB_PERMISSION), PendingIntent.FLAG_CANCEL_CURRENT);
        usbIntentFilter = new IntentFilter();
        usbIntentFilter.addAction(ACTION_REQUEST_USB_PERMISSION);
        usbIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                switch (action) {
                    case ACTION_REQUEST_USB_PERMISSION:
                        // A missing extra defaults to false, so it counts as a denial.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            try {
                                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                // Exceptions here, such as from a missing device extra, are caught
                                // below and reported as a failure.
                                connect(usbDevice);
                            }
                            catch (Exception e) {
                                Log.e(tag, Log.getStackTraceString(e));
                                connected = false;
                                connectFailed(e.getMessage());
                            }
                        } else {
                            connected = false;
                            connectFailed("OTG连接权限请求被拒绝");
                        }
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Detach events for other devices are ignored.
                        if (usbDevice.getProductId() == USB_DEVICE_PID && usbDevice.getVendorId() == USB_DEVICE_VID) {
                            try{
                                // disconnect() also unregisters this receiver, so no permission or
                                // detach events arrive until connect() runs again.
                                disconnect();
                            }
                            catch (Exception e) {
                                Log.e(tag, Log.getStackTraceString(e));
                            }
                        }
                        break;
                }
            }
        };

        // The receiver stays registered from construction until disconnect(), and connect()
        // registers it again.
        context.registerReceiver(usbBroadcastReceiver, usbIntentFilter);
    }

    public void setListener(OTGLinkListener listener) {
        this.listener = listener;
    }

    @Override
    public void write(byte[] buf, int offset, int length) throws Exception {
        // A timeout of 0 makes bulkTransfer wait with no limit, and a negative result means
        // failure. Only valid after a successful connect, because until then the connection field
        // is null.
        int i = usbDeviceConnection.bulkTransfer(usbWriteEndpoint, buf, offset, length, 0);
        if (i < 0) {
            throw new Exception("OTG写数据失败");
        }

    }

    @Override
    public int read(byte[] buf) throws Exception {

        // Waits at most 100 ms and returns the number of bytes received, which can be fewer than
        // buf.length. A negative result becomes an exception.
        int i = usbDeviceConnection.bulkTransfer(usbReadEndpoint, buf, buf.length, 100);
        if (i < 0) {
            throw new Exception("OTG读数据失败");
        }
        return i;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * If the IDs do not match, this returns without setting any state or calling the listener.
     */
    private void connect(UsbDevice usbDevice) {

        if (usbDevice.getProductId() == USB_DEVICE_PID && usbDevice.getVendorId() == USB_DEVICE_VID) {
            usbDeviceConnection = usbManager.openDevice(usbDevice);
            if (usbDeviceConnection == null) {
                connected = false;
                connectFailed("openDevice失败");
                return;
            }
            // Only the first interface is used.
            usbInterface = usbDevice.getInterface(0);
            if (usbInterface == null) {
                connected = false;
                connectFailed("getInterface失败");
                return;
            }
            // force=true makes Android detach any kernel driver that holds the interface, so it
            // can be claimed.
            if (!usbDeviceConnection.claimInterface(usbInterface, true)) {
                connected = false;
                connectFailed("clamInterface失败");
                return;
            }
            // Endpoints are taken by position, not by direction, so the device must expose its IN
            // endpoint at index 0 and its OUT endpoint at index 1.
            usbReadEndpoint = usbInterface.getEndpoint(0);
            usbWriteEndpoint = usbInterface.getEndpoint(1);
            if (usbReadEndpoint == null || usbWriteEndpoint == null) {
                connected = false;
                connectFailed("getEndpoint失败");
                return;
            }
            // This is the only place where connected becomes true.
            connected = true;
            connectSuccess();
        }
    }

    @Override
    public void connect() throws Exception {
        // Registered once, whether or not an earlier disconnect() unregistered it.
        try {
            context.unregisterReceiver(usbBroadcastReceiver);
        } catch (Exception e) {
        }
        context.registerReceiver(usbBroadcastReceiver, usbIntentFilter);

        // The first device matching both IDs is used; one found by an earlier call may be gone.
        usbDevice = null;
        // The map is a HashMap keyed by device name, so if several matching devices are attached,
        // which one is chosen is not predictable.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            if (entry.getValue().getProductId() == USB_DEVICE_PID && entry.getValue().getVendorId() == USB_DEVICE_VID) {
                usbDevice = entry.getValue();
                break;
            }
        }

        if (usbDevice != null) {
            if (!usbManager.hasPermission(usbDevice)) {
                // Asynchronous: connect() returns before the outcome is known, and success or
                // denial reaches the listener later through the receiver.
                usbManager.requestPermission(usbDevice, usbPermissionPi);
            } else {
                connect(usbDevice);
            }
        } else {
            try{
                // Tears down any earlier state, including the receiver registered just above. The
                // listener is not called on this path; the caller gets the exception instead.
                disconnect();
            }
            catch (Exception e) {
            }
            throw new Exception("没有找到读卡设备");
        }
    }

    @Override
    public void disconnect() throws Exception {
        // Every step swallows its own exception, so this can run in any state: before a connection
        // exists, twice in a row, or with the receiver already unregistered.
        connected = false;
        try {
            usbDeviceConnection.releaseInterface(usbInterface);
        }
        catch (Exception e) {
        }
        try {
            usbDeviceConnection.close();
        }
        catch (Exception e) {
        }
        // After this, read and write throw instead of using the closed connection.
        usbDeviceConnection = null;
        try {
            context.unregisterReceiver(usbBroadcastReceiver);
        }
        catch (Exception e) {
        }
    }

    private void connectSuccess() {
        if (listener != null) {
            listener.onConnectSuccess();
        }
    }

    /**
     * Tears down before notifying, so the listener sees a link that is already disconnected and
     * has its receiver unregistered.
     */
    private void connectFailed(String message) {
        try {
            disconnect();
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }
        if (listener != null) {
            listener.onConnectFailed(message);
        }
    }

    /**
     * Callbacks run on the thread that called connect() when permission was already held.
     * Otherwise they run on the main thread, where the receiver is called.
     */
    public interface OTGLinkListener {
        void onConnectSuccess();

        void onConnectFailed(String message);
    }
}
