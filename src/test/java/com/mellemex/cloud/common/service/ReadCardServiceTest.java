/*
 * Exercises ReadCardService, DeviceUtil and OTGLink through intents and simulated hardware. A
 * powered CardReaderDevice answers over Bluetooth at a fixed MAC, Screens starts the servers that
 * refuse the device, and Robolectric shadows supply the USB manager and the broadcasts. Each test
 * starts the service with an action and checks the finish broadcast's result flag and
 * ERROR_MESSAGE, covering configuration errors, cancelling and stopping, a frame split across
 * reads, OTG permission handling and SIM writes. setUp enables the Bluetooth adapter so that a
 * Bluetooth link can be attempted.
 */
package com.mellemex.cloud.common.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.link.OTGLink;
import com.mellemex.cloud.common.util.DeviceUtil;
import com.mellemex.cloud.protocol.SIMProtocol;
import com.yd.anface.Screens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.AndroidSystem;
import standin.CardReaderDevice;

/** The reader SDK's card reads and SIM writes, through its intents. */
@RunWith(RobolectricTestRunner.class)
public class ReadCardServiceTest {
    /**
     * Shared by the simulated reader and every Bluetooth intent, so the service connects to that
     * reader.
     */
    private static final String MAC = "00:15:83:0C:BF:EB";
    private Application app;

    @Before
    public void setUp() throws Exception {
        Screens.startServers();
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    private CardReaderDevice reader() throws Exception {
        // Each test that powers a reader on powers it off again once its reads have finished.
        return new CardReaderDevice(MAC, "MX-IDR 01", "MX2019A0001", new byte[]{8, 7, 6, 5, 4, 3, 2, 1}).powerOn();
    }

    private Intent action(String action) {
        return new Intent(app, ReadCardService.class).setAction(action);
    }

    /**
     * Starts the service and returns the error of the next finish broadcast; the default of true
     * makes the assertion fail when the result extra is missing, as well as when it is true.
     */
    private String readError(Intent start) throws Exception {
        app.startService(start);
        Intent finish = Screens.broadcast("com.mellemex.cloud.FINISH_READ_IDCARD");
        assertFalse(finish.getBooleanExtra("READ_IDCARD_RESULT", true));
        return finish.getStringExtra("ERROR_MESSAGE");
    }

    @Test
    public void aBluetoothReadReachesTheFrontServersRefusal() throws Exception {
        CardReaderDevice reader = reader();
        // With useSpecificServer false, the read goes through the front server, whose refusal with
        // status 1 comes back as the message below.
        String error = readError(ServiceUtil.buildBluetoothReadIDCardIntent(app, false, "", 0, MAC));
        reader.powerOff();
        assertEquals("设备没有权限\n错误代码:1", error);
    }

    @Test
    public void badConfigurationsAreBroadcast() throws Exception {
        String start = "com.mellemex.cloud.START_READ_IDCARD";
        // Each intent lacks or misstates one setting, and each must end with a finish broadcast
        // naming that setting rather than with no answer.
        assertEquals("没有指定连接模式", readError(action(start)));
        assertEquals("未知的连接模式:USB", readError(action(start).putExtra("LINK_TYPE", "USB")));
        assertEquals("BLUETOOTH_MAC错误", readError(action(start).putExtra("LINK_TYPE", "BLUETOOTH")));
        assertEquals("NFC_PARCELABLE错误", readError(action(start).putExtra("LINK_TYPE", "NFC")));
        assertEquals("SERIALPORT_DEV_PATH没有指定", readError(action(start).putExtra("LINK_TYPE", "SERIALPORT")));
        // A specific server with port 0 is rejected before any connection is made.
        assertEquals("指定使用特定的服务器时，服务器的地址或端口错误",
                readError(ServiceUtil.buildBluetoothReadIDCardIntent(app, true, "127.0.0.1", 0, MAC)));
        // These two reach the hardware layer, so only part of each message is checked: no USB
        // reader is attached, and the serial path doesn't exist.
        assertTrue(readError(action(start).putExtra("LINK_TYPE", "OTG")).contains("没有找到读卡设备"));
        assertTrue(readError(action(start).putExtra("LINK_TYPE", "SERIALPORT").putExtra("SERIALPORT_DEV_PATH", "/dev/no-such-port")
                .putExtra("SERIALPORT_BAUDRATE", 115200)).contains("无法读写串口设备"));
    }

    @Test
    public void cancelAndStopEndARead() throws Exception {
        CardReaderDevice reader = reader();
        app.startService(ServiceUtil.buildBluetoothReadIDCardIntent(app, false, "", 0, MAC));
        // Cancel is sent twice to show that a repeated tap ends the read only once.
        app.startService(action("com.mellemex.cloud.CANCEL_READ_IDCARD"));
        app.startService(action("com.mellemex.cloud.CANCEL_READ_IDCARD"));      // tapped twice
        // The condition never becomes true, so this waits the full 1500 ms for any late finish
        // broadcast.
        AndroidSystem.waitUntil(() -> false, 1500);
        int finishes = 0;
        for (Intent finish : shadowOf(app).getBroadcastIntents()) {
            if ("com.mellemex.cloud.FINISH_READ_IDCARD".equals(finish.getAction())) {
                finishes++;
                assertEquals("读卡被取消", finish.getStringExtra("ERROR_MESSAGE"));
            }
        }
        // Exactly one finish broadcast, carrying the cancel message, must have been sent.
        assertEquals(1, finishes);
        app.startService(action("com.mellemex.cloud.STOP_READ_IDCARD"));
        // Lets the stop intent be handled, so the service can stop itself.
        AndroidSystem.runStartedServices();
        assertTrue(shadowOf(AndroidSystem.service(ReadCardService.class)).isStoppedBySelf());
        reader.powerOff();
    }

    @Test
    public void theReaderStartsWhenItsAckComesInOneChunkBehindAnotherFrame() {
        Link reader = new Link() {
            boolean answered;

            public void connect() {
            }

            public void disconnect() {
            }

            public boolean isConnected() {
                return true;
            }

            public void write(byte[] data, int off, int len) {
            }

            public int read(byte[] data) {
                // The first read delivers everything; every later read returns 0 bytes.
                if (answered) {
                    return 0;
                }
                answered = true;
                // Two 7-byte frames arrive in one chunk, another frame first and the ack second,
                // so startDevice must look past the first frame to find the ack.
                byte[] infoThenAck = {0x0A, (byte) 0xC3, 0, 0, 0, 7, 0, 0x0A, (byte) 0xC1, 0, 0, 0, 7, 0};
                System.arraycopy(infoThenAck, 0, data, 0, infoThenAck.length);
                return infoThenAck.length;
            }
        };
        assertTrue(DeviceUtil.startDevice(reader));
    }

    @Test
    public void anOTGLinkAsksAgainAfterADenialSendsTheSliceAndMissesAnUnpluggedReader() throws Exception {
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 0xFF, 0, 0);
        // An IN endpoint (0x81) and an OUT endpoint (0x01), both bulk (type 2), with 64-byte
        // packets.
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x8888, 0x0001, 0, 0, 0, "MelleMex", "reader", "1.0",
                new UsbConfiguration[]{configuration}, "MX2019A0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "MX2019A0001";
                    }
                });
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Attached without permission granted.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        final List<String> outcomes = new ArrayList<>();
        OTGLink link = new OTGLink(app);
        link.setListener(new OTGLink.OTGLinkListener() {
            public void onConnectSuccess() {
                outcomes.add("connected");
            }

            public void onConnectFailed(String message) {
                outcomes.add(message);
            }
        });
        for (int i = 0; i < 2; i++) {               // the user refuses the permission, twice
            link.connect();
            // A permission broadcast without a grant counts as a denial; idling the main looper
            // delivers it, and the second round checks that connect asks again instead of giving
            // up.
            app.sendBroadcast(new Intent("com.mellemex.cloud.USB_PERMISSION"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only now is permission granted, so the third connect succeeds.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        link.connect();
        assertEquals(Arrays.asList("OTG连接权限请求被拒绝", "OTG连接权限请求被拒绝", "connected"), outcomes);

        // Offset 2 and length 2 must send only the bytes 3 and 4.
        link.write(new byte[]{1, 2, 3, 4}, 2, 2);
        byte[] sent = new byte[2];
        // Reads what the link wrote through its private connection field.
        shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(link, "usbDeviceConnection")).readOutgoingData(sent);
        assertArrayEquals(new byte[]{3, 4}, sent);

        link.disconnect();
        // Once the device is unplugged, connect throws instead of reporting through the listener.
        shadowOf(usb).removeUsbDevice(device);
        try {
            link.connect();
            fail("connected to a reader that was unplugged");
        } catch (Exception notFound) {
            assertEquals("没有找到读卡设备", notFound.getMessage());
        }
    }

    @Test
    public void simWritesInARowEachBroadcastTheReadersReply() throws Exception {
        CardReaderDevice reader = reader();
        byte[][] frames = {{0x00, (byte) 0xB0, 0x00, 0x00, 0x10}, {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00}};
        for (byte[] data : frames) {
            app.startService(action("com.mellemex.cloud.WRITE_TO_SIMCARD")
                    .putExtra("LINK_TYPE", "BLUETOOTH").putExtra("BLUETOOTH_MAC", MAC).putExtra("DATA", data));
            Intent finish = Screens.broadcast("com.mellemex.cloud.FINISH_READ_SIMCARD");
            assertTrue(finish.getStringExtra("ERROR_MESSAGE"), finish.getBooleanExtra("READ_SIMCARD_RESULT", false));
            // The reader answers with the payload it received, as SIMProtocol.modifySendPayload
            // shapes it, followed by 0x90 and a last byte that stays 0 from array creation.
            byte[] sent = SIMProtocol.modifySendPayload(data);
            byte[] expected = new byte[sent.length + 2];
            System.arraycopy(sent, 0, expected, 0, sent.length);
            expected[sent.length] = (byte) 0x90;
            assertArrayEquals(expected, finish.getByteArrayExtra("DATA"));
        }
        // An ID card read after the SIM writes still reaches the front server's refusal, so the
        // writes leave the service able to read.
        String error = readError(ServiceUtil.buildBluetoothReadIDCardIntent(app, false, "", 0, MAC));
        reader.powerOff();
        assertEquals("设备没有权限\n错误代码:1", error);
    }

    @Test
    public void simWritesWithoutDataOrAnAnswerFail() throws Exception {
        String write = "com.mellemex.cloud.WRITE_TO_SIMCARD";
        // Each case fails at a different stage: missing data, empty data, an unsupported link,
        // then a Bluetooth write that no powered reader answers.
        app.startService(action(write));
        assertEquals("DATA为NULL", Screens.broadcast("com.mellemex.cloud.FINISH_READ_SIMCARD").getStringExtra("ERROR_MESSAGE"));
        app.startService(action(write).putExtra("DATA", new byte[0]));
        assertEquals("DATA为空", Screens.broadcast("com.mellemex.cloud.FINISH_READ_SIMCARD").getStringExtra("ERROR_MESSAGE"));
        app.startService(action(write).putExtra("DATA", new byte[]{1}).putExtra("LINK_TYPE", "NFC"));
        assertEquals("未知的或不支持的连接模式:NFC", Screens.broadcast("com.mellemex.cloud.FINISH_READ_SIMCARD").getStringExtra("ERROR_MESSAGE"));
        app.startService(action(write).putExtra("DATA", new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02})
                .putExtra("LINK_TYPE", "BLUETOOTH").putExtra("BLUETOOTH_MAC", MAC));      // no reader answers
        assertEquals("SIM卡没有返回数据", Screens.broadcast("com.mellemex.cloud.FINISH_READ_SIMCARD").getStringExtra("ERROR_MESSAGE"));
    }
}
