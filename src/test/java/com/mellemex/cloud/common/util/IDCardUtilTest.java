/*
 * Checks IDCardUtil against hand-built reader frames, and checks ReadCardService.Config.parseFrom
 * against intents, under Robolectric so that Intent and the application context work. Person
 * frames come from Frames.successFrame: a six-byte header, a status in bytes 6 to 8, big-endian
 * text and photo lengths in bytes 9 to 12, then 256 bytes of UTF-16LE text and a 1024-byte photo.
 * The fingerprint test rebuilds that frame with one more length field and a fingerprint block.
 * Configuration cases go through refusal, which reduces each outcome to one comparable value.
 */
package com.mellemex.cloud.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.Common;
import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.common.service.ReadCardService;
import com.yd.anface.Frames;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IDCardUtil's parsing of first and success frames, and the read configurations that are refused. */
@RunWith(RobolectricTestRunner.class)
public class IDCardUtilTest {

    @Test
    public void theGuidIsReadAfterTheHeaderAndKey() {
        // Only bytes 10 to 17 are set, so the expected string shows that the GUID is those eight
        // bytes as upper-case hex with no separator, and the zeros around them are ignored.
        byte[] first = new byte[34];
        for (int i = 0; i < 8; i++) {
            first[10 + i] = (byte) (0xA0 + i);
        }
        assertEquals("A0A1A2A3A4A5A6A7", IDCardUtil.getGuid(first));
    }

    @Test
    public void aSuccessFrameGivesThePersonAndAShortOneNothing() {
        Common.init(RuntimeEnvironment.getApplication());
        byte[] frame = Frames.successFrame("李娜", "2", "03", "19920202", "北京市东城区安定门大街1号",
                "110101199202022341", "北京市公安局东城分局", "20150301", "长期");
        PersonInfo person = IDCardUtil.getPersonInfo(frame);
        assertEquals("李娜", person.getName());
        // Sex code "2" and nation code "03" come back as their names, not as the codes the frame
        // carries.
        assertEquals("女", person.getSex());
        assertEquals("回", person.getNation());
        assertEquals("19920202", person.getBirthday());
        assertEquals("110101199202022341", person.getIdNumber());
        assertEquals("北京市公安局东城分局", person.getIssueAuthority());
        assertEquals("长期", person.getTermEnd());
        assertNotNull(person.getPhoto());
        assertNull(person.getFingerPrint());
        // The copy keeps the AA 09 02 header but is cut from 1295 bytes to 900, and a frame that
        // short gives null rather than a partial person.
        assertNull(IDCardUtil.getPersonInfo(Arrays.copyOf(frame, 900)));
    }

    @Test
    public void aFrameWithAFingerprintCarriesIt() {
        byte[] plain = Frames.successFrame("张伟", "1", "01", "19900101", "地址", "110101199001011237", "机关", "20150301", "20350301");
        // 1295 - 8 + 2 + 1024 = 2313: the old data length grows by the two-byte fingerprint length
        // field and the 1024 fingerprint bytes, and the frame is that plus 8, 2321 bytes.
        int dataLength = plain.length - 8 + 2 + 1024;
        byte[] frame = new byte[dataLength + 8];
        System.arraycopy(plain, 0, frame, 0, 13);                     // header, status, two lengths
        // 2313 is 0x0909, written big-endian into bytes 4 and 5 over the length copied from the
        // plain frame.
        frame[4] = (byte) (dataLength >> 8);
        frame[5] = (byte) dataLength;
        frame[13] = 4;                                                // fingerprint 0x0400 bytes
        // Text and photo shift two bytes right to make room for the new field at bytes 13 and 14,
        // so the fingerprint starts at 15 + 1280 = 1295.
        System.arraycopy(plain, 13, frame, 15, 256 + 1024);
        frame[15 + 256 + 1024] = 0x43;
        PersonInfo person = IDCardUtil.getPersonInfo(frame);
        assertEquals("男", person.getSex());
        assertEquals(1024, person.getFingerPrint().length);
        assertEquals(0x43, person.getFingerPrint()[0]);
    }

    /**
     * Returns null when parseFrom accepts the intent and the exception's message when it refuses,
     * so each case below compares a single value.
     */
    private static String refusal(Intent intent) {
        try {
            ReadCardService.Config.parseFrom(RuntimeEnvironment.getApplication(), intent);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void readConfigurationsAreRefusedByRule() {
        Context app = RuntimeEnvironment.getApplication();
        // The messages name the rule broken: no action, an empty action, an action parseFrom does
        // not take (the cancel action among them), a serial link without a baud rate, a Bluetooth
        // link without a MAC, and no link type at all.
        assertEquals("ACTION为NULL", refusal(new Intent()));
        assertEquals("ACTION为空字符串", refusal(new Intent("")));
        assertEquals("错误的ACTION", refusal(new Intent("com.mellemex.cloud.CANCEL_READ_IDCARD")));
        assertEquals("SERIALPORT_BAUDRATE没有指定", refusal(new Intent("com.mellemex.cloud.START_READ_IDCARD")
                .putExtra("LINK_TYPE", "SERIALPORT").putExtra("SERIALPORT_DEV_PATH", "/dev/ttyS1")));
        assertEquals("BLUETOOTH_MAC错误", refusal(new Intent("com.mellemex.cloud.WRITE_TO_SIMCARD").putExtra("LINK_TYPE", "BLUETOOTH")));
        assertEquals("没有指定连接模式", refusal(new Intent("com.mellemex.cloud.WRITE_TO_SIMCARD")));
        // The one accepted case names ReadCardService as its component and supplies the action,
        // link type, device path and an int baud rate.
        assertNull(refusal(new Intent(app, ReadCardService.class).setAction("com.mellemex.cloud.START_READ_IDCARD")
                .putExtra("LINK_TYPE", "SERIALPORT").putExtra("SERIALPORT_DEV_PATH", "/dev/ttyS1").putExtra("SERIALPORT_BAUDRATE", 115200)));
    }
}
