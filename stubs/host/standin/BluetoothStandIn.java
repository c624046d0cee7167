package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the Android system's Bluetooth does for the app, which Robolectric's adapter leaves out:
 * turning the adapter on broadcasts its state changes, and discovery broadcasts ACTION_FOUND for
 * each reader in range (CardReaderDevice). Registered for every run in robolectric.properties.
 */
@Implements(BluetoothAdapter.class)
public class BluetoothStandIn extends ShadowBluetoothAdapter {

    private static final List<CardReaderDevice> inRange = new CopyOnWriteArrayList<>();

    static void inRange(CardReaderDevice reader) {
        inRange.add(reader);
    }

    static void outOfRange(CardReaderDevice reader) {
        inRange.remove(reader);
    }

    @Implementation
    @Override
    protected boolean enable() {
        boolean wasEnabled = isEnabled();
        super.enable();
        if (!wasEnabled) {
            broadcastState(BluetoothAdapter.STATE_TURNING_ON);
            broadcastState(BluetoothAdapter.STATE_ON);
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!super.startDiscovery()) {
            return false;
        }
        for (CardReaderDevice reader : inRange) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.getAddress());
            ((ShadowBluetoothDevice) org.robolectric.shadow.api.Shadow.extract(device)).setName(reader.getName());
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            RuntimeEnvironment.getApplication().sendBroadcast(found);
        }
        return true;
    }

    private static void broadcastState(int state) {
        Intent changed = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        changed.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(changed);
    }
}
