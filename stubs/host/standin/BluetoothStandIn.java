package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the Android system's Bluetooth does for the app, which Robolectric's adapter leaves out:
 * turning the adapter on broadcasts its state changes, and discovery broadcasts ACTION_FOUND for
 * each reader in range (CardReaderDevice), and each link opened to a reader in range reaches it
 * (Device, Rfcomm). All registered for every run in robolectric.properties.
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

    /**
     * A reader takes a new connection for each link: a socket opened to a reader in range is a
     * new one with the reader at its far end; any other device gets Robolectric's shared socket,
     * where nothing answers.
     */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            for (CardReaderDevice reader : inRange) {
                if (reader.getAddress().equals(device.getAddress())) {
                    BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
                    reader.answer(socket, ((Rfcomm) Shadow.extract(socket)).carry());
                    return socket;
                }
            }
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * A link to a reader is carried over loopback TCP, whose streams any thread may read and
     * write, as a Bluetooth socket's; Robolectric's piped streams refuse a write once the last
     * thread that read them has ended, as the SDK's reading threads do after each reply.
     */
    @Implements(BluetoothSocket.class)
    public static class Rfcomm extends ShadowBluetoothSocket {

        private Socket near;
        private InputStream in;
        private OutputStream out;

        /** Carries this link; returns its far end, for the reader. */
        Socket carry() throws IOException {
            try (ServerSocket far = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                near = new Socket(far.getInetAddress(), far.getLocalPort());
                near.setTcpNoDelay(true);
                in = near.getInputStream();
                out = near.getOutputStream();
                Socket farEnd = far.accept();
                farEnd.setTcpNoDelay(true);
                return farEnd;
            }
        }

        @Implementation
        @Override
        protected InputStream getInputStream() {
            return near == null ? super.getInputStream() : in;
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return near == null ? super.getOutputStream() : out;
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            if (near != null) {
                near.close();
            }
        }
    }
}
