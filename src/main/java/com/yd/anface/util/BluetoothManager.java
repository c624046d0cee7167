/*
 * Wraps the default Bluetooth adapter for an ID-card reader. It keeps the selected reader address,
 * passes adapter, link and discovery broadcasts to two optional listeners, and starts card reads
 * through a service whose result comes back as a broadcast. The constructor registers both
 * receivers at once, and destroy unregisters them. The usual order is connect(mac), then
 * startReadCard, then onReadCardSuccess or onReadCardFailed. Turning the adapter on or off, any
 * link loss, or a failed read clears the stored address, so connect must be called again before
 * the next read.
 */
package com.yd.anface.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.common.service.ServiceUtil;
import com.yd.anface.bean.BtDevice;

import org.xutils.common.util.LogUtil;

public class BluetoothManager {
    private Context context;
    private BluetoothReceiver btReceiver;
    private ReaderIDCardListener readerIDCardListener;
    private BluetoothStatusEnableListener btStatusEnableListener;
    private IntentFilter intentFilter;
    /**
     * Address of the selected reader. While it is null or empty, startReadCard does nothing and
     * returns false.
     */
    private String bluetoothMac = null;
    private BluetoothAdapter mBluetoothAdapter;
    private BroadcastReceiver broadcastReceiver;

    public BluetoothManager(Context context) {
        this.context = context;
        btReceiver = new BluetoothReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReceiverBluetooth();
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The null check on action comes before the comparison, so an intent without an
                // action is ignored.
                if (action != null && action.equals("com.mellemex.cloud.FINISH_READ_IDCARD")) {
                    // A missing result extra defaults to false, so it counts as a failed read.
                    boolean readCardResult = intent.getBooleanExtra("READ_IDCARD_RESULT", false);
                    if (readCardResult) {
                        //读卡成功
                        if (readerIDCardListener != null) {
                            readerIDCardListener.onReadCardSuccess(ServiceUtil.generatePersonInfoFromIntent(intent));
                        }
                    } else {
                        // A failed read drops the selected reader, so the caller has to connect
                        // again before retrying.
                        bluetoothMac = null;
                        if (readerIDCardListener != null) {
                            readerIDCardListener.onReadCardFailed(intent.getStringExtra("ERROR_MESSAGE"));
                        }
                    }
                }
            }
        };
        IntentFilter readCardFilter = new IntentFilter("com.mellemex.cloud.FINISH_READ_IDCARD");
        // From API 33 an export flag is passed. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app or the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(broadcastReceiver, readCardFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, readCardFilter);
        }
    }

    /**
     * 动作开始搜索.
     *
     * @return true : 搜索启动成功 false : 搜索启动失败
     */
    public boolean startDiscovery() {
        // Discovery is tried only while the adapter is on; otherwise false is returned without
        // calling it. Each device found arrives as ACTION_FOUND in BluetoothReceiver.
        if (isEnabled()) {
            return mBluetoothAdapter.startDiscovery();
        }
        return false;
    }

    /**
     * 动作取消.
     *
     * @return true : 开始取消动作 false : 取消开始失败
     */
    public boolean cancelDiscovery() {
        // Like startDiscovery, this returns false without touching the adapter while Bluetooth is
        // off.
        if (isEnabled()) {
            return mBluetoothAdapter.cancelDiscovery();
        }
        return false;
    }

    public void destroy() {
        // Both receivers are unregistered while context is still set. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so destroy is meant to
        // be called once.
        unregisterReceiverBluetooth();
        context.unregisterReceiver(broadcastReceiver);
        context = null;
        readerIDCardListener = null;
        btStatusEnableListener = null;
        mBluetoothAdapter = null;
        bluetoothMac = null;
    }

    public boolean isEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    // 2:a2dp  1:headset 3:health
    public boolean getBluetoothConnState() {
        int a2dp = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int health = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
        // Takes the first of A2DP, headset and health whose state is STATE_CONNECTED, else -1.
        // Example: A2DP disconnected and headset connected gives STATE_CONNECTED, so the method
        // returns true; only all three not connected gives -1 and false.
        int state = BluetoothProfile.STATE_CONNECTED == a2dp ? a2dp
                : (BluetoothProfile.STATE_CONNECTED == headset ? headset
                : (BluetoothProfile.STATE_CONNECTED == health ? health : -1));
        return state != -1;
    }

    public boolean enable() {
        // A true result only means turning on has started. The finished state arrives later as
        // STATE_ON, which calls bluetoothStatusEnable(true).
        return mBluetoothAdapter.enable();
    }

    /**
     * 读卡
     */
    public boolean startReadCard() {
        // Needs an address from an earlier connect. The true result means only that the service
        // start was requested; the card data or error comes through the read-card broadcast in the
        // constructor.
        if (!TextUtils.isEmpty(bluetoothMac)) {
            Intent intent = ServiceUtil.buildBluetoothReadIDCardIntent(context, !GlobalPref.getUseAuto(), GlobalPref.getAddress(), GlobalPref.getPort(),
                    bluetoothMac);
            context.startService(intent);
            return true;
        }
        return false;
    }

    public void connect(final String bluetoothMac) {
        // Only records the address; no Bluetooth connection is made here. isConnectLink gets false
        // for null or an empty string, which also clears the selection.
        this.bluetoothMac = bluetoothMac;
        if (readerIDCardListener != null) readerIDCardListener.isConnectLink(!TextUtils.isEmpty(bluetoothMac));
    }

    public void registerReceiverBluetooth() {
        // The constructor already calls this. It pairs with unregisterReceiverBluetooth, which
        // destroy calls.
        context.registerReceiver(btReceiver, intentFilter);
    }

    public void unregisterReceiverBluetooth() {
        context.unregisterReceiver(btReceiver);
    }

    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // If the state extra is missing, it defaults to STATE_OFF and is handled as
                    // the adapter being off.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LogUtil.i("正在关闭蓝牙...");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            LogUtil.i("蓝牙已关闭...");
                            if (btStatusEnableListener != null) {
                                btStatusEnableListener.bluetoothStatusEnable(false);
                            }
                            bluetoothMac = null;
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LogUtil.i("正在打开蓝牙...");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LogUtil.i("蓝牙已打开...");
                            if (btStatusEnableListener != null) {
                                btStatusEnableListener.bluetoothStatusEnable(true);
                            }
                            // The address is cleared when the adapter comes on too, so a reader
                            // chosen before a restart is not reused.
                            bluetoothMac = null;
                            break;
                    }
                    // The reader listener gets every state, including the two transitional ones
                    // that only log above.
                    if (readerIDCardListener != null) {
                        readerIDCardListener.bluetoothStatusChanged(intent.getAction(), blueState);
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    LogUtil.i("蓝牙已连接...");
                    if (readerIDCardListener != null) {
                        // Link events carry no adapter state, so -1 is passed in its place.
                        readerIDCardListener.bluetoothStatusChanged(intent.getAction(), -1);
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    LogUtil.i("蓝牙已断开...");
                    if (readerIDCardListener != null) {
                        readerIDCardListener.bluetoothStatusChanged(intent.getAction(), -1);
                    }
                    // The device in the intent is not checked, so losing a link to any device
                    // clears the selected reader.
                    bluetoothMac = null;
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    if (btStatusEnableListener != null) {
                        // The device is read only when a listener is set. getName can return null,
                        // so BtDevice may get a null name.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        btStatusEnableListener.bluetoothDeviceDiscovered(new BtDevice(device.getAddress(), device.getName()));
                    }
                    break;
            }
        }
    }

    public void setReaderIDCardListener(ReaderIDCardListener listener) {
        readerIDCardListener = listener;
    }

    public void removeReaderIDCardListener() {
        this.readerIDCardListener = null;
    }

    public void setBtStatusEnableListener(BluetoothStatusEnableListener btStatusEnableListener) {
        this.btStatusEnableListener = btStatusEnableListener;
    }

    public void removeBtStatusEnableListener() {
        btStatusEnableListener = null;
    }

    /**
     * Callbacks for the reader flow: isConnectLink comes from connect, bluetoothStatusChanged from
     * adapter and link broadcasts, and the two read results from the read-card broadcast.
     */
    public interface ReaderIDCardListener {
        void isConnectLink(boolean isConnectLink);

        void bluetoothStatusChanged(String action, int state);

        void onReadCardSuccess(PersonInfo personInfo);

        void onReadCardFailed(String errorMessage);
    }

    /**
     * Callbacks used while selecting a reader: each device found during discovery, and the adapter
     * reaching on or off.
     */
    public interface BluetoothStatusEnableListener {
        void bluetoothDeviceDiscovered(BtDevice btDevice); // 发现新设备

        void bluetoothStatusEnable(boolean isBluetoothStatusEnable);
    }
}
