package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for android-serialport-api's SerialPort (not served by any registry): opens the
 * device file for reading and writing. Setting the line's speed and flags needs native code, so
 * the line keeps the settings it has.
 */
public class SerialPort {

    private FileInputStream in;
    private FileOutputStream out;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("无法读写串口设备: " + device);
        }
        in = new FileInputStream(device);
        try {
            out = new FileOutputStream(device);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    /** Reads what the device has sent; 0 when nothing is waiting. */
    public int read(byte[] buffer) throws IOException {
        if (in.available() > 0) {
            return in.read(buffer);
        }
        return 0;
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        out.flush();
    }

    public void destory() {
        try {
            in.close();
        } catch (IOException ignored) {
        }
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }
}
