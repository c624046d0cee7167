package standin;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Bluetooth ID-card reader, a device that can't be had. It plays the reader at
 * the far end of each Bluetooth socket that BluetoothLink opens to it under Robolectric (each link
 * gets its own, from BluetoothStandIn.Device, and is served until the app closes it): it answers the
 * start and stop commands with an ack frame and GET_DEVICE_INFO with an info frame (its device id
 * and version), sends the first frame of the card lying on it once it has been started and
 * asked for its info, and answers a SIM frame with a reply made from what it received (the
 * payload back, then the status word 90 00). Discovery finds it while it is in range
 * (BluetoothStandIn).
 */
public class CardReaderDevice {

    public static final byte[] ACK_FRAME = frame((byte) 0xC1, new byte[0]);

    private final String address;
    private final String name;
    private final String serial;
    private final byte[] cardGuid;
    private volatile boolean running;

    /**
     * @param cardGuid the 8-byte GUID of the card lying on the reader
     */
    public CardReaderDevice(String address, String name, String serial, byte[] cardGuid) {
        this.address = address;
        this.name = name;
        this.serial = serial;
        this.cardGuid = cardGuid;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    /** Puts the reader in range of discovery and of the app's links. */
    public CardReaderDevice powerOn() {
        running = true;
        BluetoothStandIn.inRange(this);
        return this;
    }

    public void powerOff() {
        running = false;
        BluetoothStandIn.outOfRange(this);
    }

    /**
     * Takes a link that the app opens to this reader: the reader answers at its far end until the
     * app closes the link.
     */
    void answer(final BluetoothSocket link, final Socket farEnd) {
        Thread thread = new Thread("card reader " + address) {
            @Override
            public void run() {
                try (Socket end = farEnd) {
                    serve(link, end.getInputStream(), end.getOutputStream());
                } catch (IOException e) {
                    // the link broke as it opened
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(BluetoothSocket link, InputStream fromApp, OutputStream toApp) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        boolean started = false;
        boolean linked = false;
        long cardAt = 0;
        while (running) {
            if (link.isConnected()) {
                linked = true;
            } else if (linked) {
                return;                             // the app closed this link
            }
            try {
                int available = fromApp.available();
                if (available > 0) {
                    pending.write(buffer, 0, fromApp.read(buffer, 0, Math.min(available, buffer.length)));
                }
                byte[] in = pending.toByteArray();
                int used = 0;
                while (used < in.length) {
                    int length = frameLength(in, used);
                    if (length < 0) {
                        used++;                     // not a frame's start: dropped
                        continue;
                    }
                    if (length == 0 || in.length - used < length) {
                        break;                      // the rest has not arrived yet
                    }
                    byte[] command = new byte[length];
                    System.arraycopy(in, used, command, 0, length);
                    used += length;
                    if (command[0] == 0x1D) {
                        send(toApp, simReply(command));
                    } else if (command[1] == 0x02) {
                        started = command[length - 2] == 0x01;
                        send(toApp, ACK_FRAME);
                    } else if (command[1] == (byte) 0xC2) {
                        send(toApp, infoFrame());
                        cardAt = started ? System.currentTimeMillis() + 100 : 0;
                    }
                }
                pending.reset();
                pending.write(in, used, in.length - used);
                if (cardAt != 0 && System.currentTimeMillis() >= cardAt) {
                    cardAt = 0;
                    send(toApp, firstFrame(cardGuid, serial));
                }
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                pending.reset();                    // the app is closing the link
            }
        }
    }

    /** Total length of the frame at offset: -1 when none starts there, 0 when not yet known. */
    private static int frameLength(byte[] in, int offset) {
        int left = in.length - offset;
        if (in[offset] == 0x0F) {                   // DeviceProtocol command: length in bytes 2 to 5
            return left < 6 ? 0 : ((in[offset + 2] & 0xFF) << 24) | ((in[offset + 3] & 0xFF) << 16)
                    | ((in[offset + 4] & 0xFF) << 8) | (in[offset + 5] & 0xFF);
        }
        if (in[offset] == 0x1D) {                   // SIMProtocol send frame: byte 2 plus one
            return left < 3 ? 0 : (in[offset + 2] & 0xFF) + 1;
        }
        return -1;
    }

    private static void send(OutputStream toApp, byte[] frame) throws IOException {
        toApp.write(frame);
        toApp.flush();
    }

    /** A DeviceProtocol frame: 0A, type, total length (4 bytes), data, check byte. */
    static byte[] frame(byte type, byte[] data) {
        byte[] frame = new byte[data.length + 7];
        frame[0] = 0x0A;
        frame[1] = type;
        frame[2] = (byte) (frame.length >> 24);
        frame[3] = (byte) (frame.length >> 16);
        frame[4] = (byte) (frame.length >> 8);
        frame[5] = (byte) frame.length;
        System.arraycopy(data, 0, frame, 6, data.length);
        frame[frame.length - 1] = checkByte(frame, 0, frame.length - 1);
        return frame;
    }

    /** Device info: version at data bytes 9 to 22, device id at 78 to 103. */
    private byte[] infoFrame() {
        byte[] data = new byte[104];
        byte[] version = "V2.1.0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, data, 9, version.length);
        byte[] id = serial.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, data, 78, Math.min(id.length, 26));
        return frame((byte) 0xC3, data);
    }

    /**
     * The card's first frame in IDCardCommProtocol's shape: FF 02 07 A0, data length 26 (key 4,
     * GUID 8, reader id 14), check byte, AA.
     */
    public static byte[] firstFrame(byte[] guid, String serial) {
        byte[] frame = new byte[34];
        frame[0] = (byte) 0xFF;
        frame[1] = 0x02;
        frame[2] = 0x07;
        frame[3] = (byte) 0xA0;
        frame[5] = 26;
        System.arraycopy(guid, 0, frame, 10, 8);
        byte[] id = serial.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, frame, 18, Math.min(id.length, 14));
        frame[32] = checkByte(frame, 3, 32);
        frame[33] = (byte) 0xAA;
        return frame;
    }

    /** The SIM's reply in SIMProtocol's receive shape: 1D 12, total length less one, 01, 90 00, payload, 00. */
    private static byte[] simReply(byte[] command) {
        int payloadLength = command.length - 5;
        byte[] reply = new byte[payloadLength + 7];
        reply[0] = 0x1D;
        reply[1] = 0x12;
        reply[2] = (byte) (reply.length - 1);
        reply[3] = 0x01;
        reply[4] = (byte) 0x90;
        reply[5] = 0x00;
        System.arraycopy(command, 4, reply, 6, payloadLength);
        return reply;
    }

    private static byte checkByte(byte[] frame, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++) {
            sum += frame[i];
        }
        return sum;
    }
}
