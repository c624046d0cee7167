/*
 * Drives a device over a Link with three fixed 15-byte command frames: start, stop and get-info.
 * Each exchange writes a frame and reads into a 2 KB ByteBuffer, cutting out whole frames by the
 * length DeviceProtocol derives from the header. Frames of the wrong kind are skipped until the
 * expected one arrives or DeviceProtocol.COMM_TIMEOUT_MS passes. startDevice and getDeviceInfo
 * retry up to COMM_RETRY_TIME times, while stopDevice sends once, or not at all for an ExNFCLink.
 */
package com.mellemex.cloud.common.util;

import android.util.Log;

import com.mellemex.cloud.common.link.ExNFCLink;
import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.protocol.DeviceProtocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DeviceUtil {
    public static final String tag = "DeviceUtil";

    /**
     * This frame differs from STOP_DEVICE_CMD only in its last two bytes: 01 DF here against 00 E0
     * there.
     */
    private static final byte[] START_DEVICE_CMD = new byte[] {
            0x0F, 0x02, 0x00, 0x00, 0x00, 0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, (byte) 0xDF
    };

    private static final byte[] GET_DEVICE_INFO_CMD = new byte[] {
            0x0F, (byte) 0xC2, 0x00, 0x00, 0x00, 0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x20
    };

    private static final byte[] STOP_DEVICE_CMD = new byte[] {
            0x0F, 0x02, 0x00, 0x00, 0x00, 0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xE0
    };

    /**
     * Tries the start command up to COMM_RETRY_TIME times and stops at the first ack. It returns
     * false only when every attempt failed, or when the retry count is zero.
     */
    public static boolean startDevice(Link connector) {
        boolean result = false;
        for (int i = 0; i < DeviceProtocol.COMM_RETRY_TIME; i++) {
            result = sendCmdAndConsumeAck(connector, START_DEVICE_CMD);
            if (result) {
                break;
            } else {
                Log.e(tag, "start device retry: " + (i + 1));
            }
        }
        return result;
    }

    /**
     * Writes the command, then reads until a device ack frame arrives. The 500 ms limit runs from
     * the write and restarts after each non-ack frame. Zero-length reads loop again without
     * waiting, once the buffer holds no whole frame. More than 2048 unconsumed bytes make put
     * throw BufferOverflowException.
     */
    private static boolean sendCmdAndConsumeAck(Link connector, byte[] cmd) {
        // A frame's total length can be computed only once HEADER_LENGTH bytes are buffered.
        final int minSize = DeviceProtocol.HEADER_LENGTH;

        try {
            connector.write(cmd, 0, cmd.length);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
            return false;
        }

        ByteBuffer buffer = ByteBuffer.allocate(2 * 1024);
        byte[] data = new byte[2048];
        int dataLen, length = -1;
        long send = System.currentTimeMillis();
        while(true) {
            if (System.currentTimeMillis() - send > DeviceProtocol.COMM_TIMEOUT_MS) {
                return false;
            }
            try {
                dataLen = connector.read(data);
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                return false;
            }
            // Bytes left behind a dropped frame are parsed even when nothing new arrives.
            if (dataLen == 0 && buffer.position() < minSize) {
                continue;
            }
            buffer.put(data, 0, dataLen);

            // A length of -1 means the current frame's size is not yet known. It is computed once
            // per frame and kept until that frame is cut out.
            if (length < 0 && buffer.position() >= minSize) {
                length = DeviceProtocol.calculateTotalLength(buffer);
            }
            // flip switches the buffer to reading, get copies out one frame, and compact moves any
            // later bytes to the front and switches back to writing, so the start of the next
            // frame is kept. For example, with 40 bytes buffered and a length of 15, the frame is
            // taken and 25 bytes remain at positions 0 to 24.
            if (length > 0 && buffer.position() >= length) {
                byte[] frame = new byte[length];
                ((Buffer) buffer).flip();
                buffer.get(frame, 0, length);
                buffer.compact();
                length = -1;
                // Because the clock restarts on each dropped frame, a device that keeps sending
                // other frames can keep this loop waiting indefinitely.
                if (!DeviceProtocol.isDeivceAckDataFrame(frame)) {
                    send = System.currentTimeMillis();
                    continue;
                }
                return true;
            }
        }
    }

    /**
     * An ExNFCLink counts as stopped without sending anything. For other links the stop command is
     * sent once, with no retry loop.
     */
    public static boolean stopDevice(Link connector) {
        if (connector instanceof ExNFCLink) {
            return true;
        }

        return sendCmdAndConsumeAck(connector, STOP_DEVICE_CMD);
    }

    /**
     * Uses the same framing loop as sendCmdAndConsumeAck, but reads in 1 KB chunks and waits for a
     * device-info frame. It returns null on a write failure, a read failure or a timeout.
     */
    private static Map<String, String> sendCmdAndExtractDeviceInfo(Link connector) {
        final int minSize = DeviceProtocol.HEADER_LENGTH;

        try {
            connector.write(GET_DEVICE_INFO_CMD, 0, GET_DEVICE_INFO_CMD.length);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
            return null;
        }

        ByteBuffer buffer = ByteBuffer.allocate(2 * 1024);
        byte[] data = new byte[1024];
        int dataLen, length = -1;
        long send = System.currentTimeMillis();
        Map<String, String> deviceIdAndVersionMap = new HashMap<>();
        while(true) {
            if (System.currentTimeMillis() - send > DeviceProtocol.COMM_TIMEOUT_MS) {
                return null;
            }
            try {
                dataLen = connector.read(data);
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                return null;
            }
            // Bytes left behind a dropped frame are parsed even when nothing new arrives.
            if (dataLen == 0 && buffer.position() < minSize) {
                continue;
            }
            buffer.put(data, 0, dataLen);

            if (length < 0 && buffer.position() >= minSize) {
                length = DeviceProtocol.calculateTotalLength(buffer);
            }
            if (length > 0 && buffer.position() >= length) {
                byte[] frame = new byte[length];
                ((Buffer) buffer).flip();
                buffer.get(frame, 0, length);
                buffer.compact();
                length = -1;
                if (!DeviceProtocol.isDeivceInfoDataFrame(frame)) {
                    send = System.currentTimeMillis();
                    continue;
                }
                // From the frame's data area, 26 bytes at offset 78 become the id and 14 bytes at
                // offset 9 the version, as 52 and 28 hex characters. If the data area is too
                // short, arraycopy throws before copying anything; the error is logged and the
                // all-zero array is dumped instead.
                byte[] dataarea = DeviceProtocol.getDataArea(frame);
                byte[] temp = new byte[26];
                try {
                    System.arraycopy(dataarea, 78, temp, 0, temp.length);
                } catch (Exception e) {
                    Log.e(tag, Log.getStackTraceString(e));
                }

                byte[] temp2 = new byte[14];
                try {
                    System.arraycopy(dataarea, 9, temp2, 0, temp2.length);
                } catch (Exception e) {
                    Log.e(tag, Log.getStackTraceString(e));
                }
                String deviceId = BufferUtil.dump(temp, "");
                String deviceVersion = BufferUtil.dump(temp2, "");
                deviceIdAndVersionMap.put(DEVICE_ID_KEY, deviceId);
                deviceIdAndVersionMap.put(DEVICE_VERSION_KEY, deviceVersion);
                return deviceIdAndVersionMap;
            }
        }
    }

    /**
     * Retries up to COMM_RETRY_TIME times. It returns null only when every attempt returned null.
     */
    public static Map<String, String> getDeviceInfo(Link connector) {
        Map<String, String> deviceIdAndVersionMap = null;
        for (int i = 0; i < DeviceProtocol.COMM_RETRY_TIME; i++) {
            deviceIdAndVersionMap = sendCmdAndExtractDeviceInfo(connector);
            if (deviceIdAndVersionMap != null) {
                break;
            } else {
                Log.e(tag, "get device info retry: " + (i + 1));
            }
        }

        return deviceIdAndVersionMap;
    }

    /** {@code Map<String, String>} 的key为设备ID */
    public static final String DEVICE_ID_KEY = "DEVICE_ID_KEY";
    /** {@code Map<String, String>} 的key为设备版本号 */
    public static final String DEVICE_VERSION_KEY = "DEVICE_VERSION_KEY";
}
