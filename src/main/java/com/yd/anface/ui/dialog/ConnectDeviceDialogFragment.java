/*
 * Shows a sized dialog that lists Bluetooth devices found by the application's shared
 * BluetoothManager and connects to the one tapped. The fragment registers as that manager's
 * listener in onCreate and removes itself in onDestroy. In between, onResume, the refresh button
 * and enable-status callbacks all go through setHintText, which either clears the list and
 * restarts discovery, or shows a prompt and clears the list. Discovered devices are appended to
 * btDevices, which the inner adapter reads directly.
 */
package com.yd.anface.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yd.anface.R;
import com.yd.anface.application.MyApplication;
import com.yd.anface.bean.BtDevice;
import com.yd.anface.util.BluetoothManager;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_connect_device_dialog)
public class ConnectDeviceDialogFragment extends DialogFragment implements BluetoothManager.BluetoothStatusEnableListener {

    @ViewInject(R.id.deviceLv)
    private ListView deviceLv;
    @ViewInject(R.id.hintTv)
    private TextView hintTv;

    private BluetoothManager bluetoothManager;
    private ArrayList<BtDevice> btDevices;
    private DeviceAdapter deviceAdapter;
    private int screenHeight;
    private int screenWidth;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btDevices = new ArrayList<>();
        deviceAdapter = new DeviceAdapter();
        // The cast requires the application class to be MyApplication.
        bluetoothManager = ((MyApplication) getActivity().getApplication()).getBluetoothManager();
        bluetoothManager.setBtStatusEnableListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer division happens before multiplying. A 1080 by 1920 display gives 1080/5*4 = 864
        // wide and 1920/3*2 = 1280 high, and a width of 1082 also gives 864.
        screenWidth = metrics.widthPixels / 5 * 4;
        screenHeight = metrics.heightPixels / 3 * 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the window's content is set. The xUtils
        // inject call inflates the @ContentView layout and binds the @ViewInject fields and @Event
        // handlers.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deviceLv.setAdapter(deviceAdapter);
        deviceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes btDevices directly, which works because the adapter shows
                // that same list in the same order.
                bluetoothManager.connect(btDevices.get(position).getAddress());
                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window is resized here on every start, using the pixel sizes computed in
        // onCreate.
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.width = screenWidth;
        lp.height = screenHeight;
        getDialog().getWindow().setAttributes(lp);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If Bluetooth is off, the list is emptied and enabling is requested. Discovery then
        // starts only when a later bluetoothStatusEnable(true) or a refresh reaches
        // setHintText(true).
        if (bluetoothManager.isEnabled()) {
            setHintText(true);
        } else {
            setHintText(false);
            bluetoothManager.enable();
        }
    }

    @Event(R.id.closeIv)
    private void closeIvOnClick(View view) {
        dismiss();
    }

    @Event(R.id.refreshBtn)
    private void refreshBtnOnClick(View view) {
        if (bluetoothManager.isEnabled()) {
            setHintText(true);
        } else {
            setHintText(false);
            bluetoothManager.enable();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super so the manager stops calling into this fragment once it is
        // destroyed.
        bluetoothManager.removeBtStatusEnableListener();
        super.onDestroy();
    }

    private void setHintText(boolean bluetoothEnabled) {
        if (bluetoothEnabled) {
            hintTv.setText("");
            clearList();
            // Any scan already running is cancelled first, so discovery restarts against the list
            // that was just cleared.
            bluetoothManager.cancelDiscovery();
            bluetoothManager.startDiscovery();
        } else {
            hintTv.setText("请打开蓝牙！");
            clearList();
        }
    }

    private void clearList() {
        btDevices.clear();
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void bluetoothStatusEnable(boolean enabled) {
        setHintText(enabled);
    }

    @Override
    public void bluetoothDeviceDiscovered(BtDevice btDevice) {
        // ArrayList.contains uses BtDevice.equals, so a device reported twice still gets only one
        // row.
        if(btDevices.contains(btDevice)){
            return;
        }
        btDevices.add(btDevice);
        deviceAdapter.notifyDataSetChanged();
    }


    private class DeviceAdapter extends BaseAdapter {
        /**
         * This field is initialised when the adapter is built in onCreate, when the fragment is
         * already attached and getActivity returns its activity.
         */
        private LayoutInflater inflater = LayoutInflater.from(getActivity());

        @Override
        public int getCount() {
            return btDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return btDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_devices_layout, parent, false);
                holder = new ViewHolder();
                holder.deviceNameTv = convertView.findViewById(R.id.deviceNameTv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.deviceNameTv.setText(btDevices.get(position).getName());
            return convertView;
        }
    }

    private class ViewHolder {
        public TextView deviceNameTv;
    }
}
