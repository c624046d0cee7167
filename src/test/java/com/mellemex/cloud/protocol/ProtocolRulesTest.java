/*
 * Feeds short hand-made frames to the static helpers of DeviceProtocol, IDCardCommProtocol and
 * SIMProtocol, and checks the lengths, data areas and frame kinds they work out. A device frame
 * holds its whole length in bytes 2 to 5. A card frame holds its data length in bytes 4 and 5,
 * with 8 more bytes of framing around the data. A SIM frame wraps its payload in four header bytes
 * and one tail byte, and no state is shared between tests.
 */
package com.mellemex.cloud.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The frame rules of the three protocols. */
public class ProtocolRulesTest {

    @Test
    public void deviceFramesCarryTheirWholeLengthInBytes2To5() {
        byte[] frame = {0x0A, (byte) 0xC1, 0x00, 0x00, 0x00, 0x0A, 7, 8, 9, 0x55};
        // 0x0000000A is the frame's own length, 10; the data area is that less 6 header bytes and
        // 1 tail byte, which leaves 3.
        assertEquals(10, DeviceProtocol.calculateTotalLength(frame));
        assertEquals(3, DeviceProtocol.calculateDataAreaLength(frame));
        assertArrayEquals(new byte[]{7, 8, 9}, DeviceProtocol.getDataArea(frame));
        ByteBuffer buffer = ByteBuffer.allocate(64).put(new byte[]{0x0A, (byte) 0xC3, 0x01, 0x02, 0x03, 0x04});
        // The buffer version reads the same four bytes, here 0x01020304, and leaves the position
        // where the puts left it, at 6.
        assertEquals(0x01020304, DeviceProtocol.calculateTotalLength(buffer));
        assertEquals(6, buffer.position());
        // A frame is valid only when its declared length matches the array: a declared 11 on 10
        // bytes fails, and so does a frame too short to hold the length.
        assertTrue(DeviceProtocol.isValidDataFrame(frame));
        assertFalse(DeviceProtocol.isValidDataFrame(new byte[]{0x0A, (byte) 0xC1, 0, 0, 0, 0x0B, 7, 8, 9, 0x55}));
        assertFalse(DeviceProtocol.isValidDataFrame(new byte[]{0x0A, (byte) 0xC1, 0, 0}));
    }

    @Test
    public void deviceAckAndInfoFramesAreToldByTheirFirstTwoBytes() {
        assertTrue(DeviceProtocol.isDeivceAckDataFrame(new byte[]{0x0A, (byte) 0xC1}));
        assertFalse(DeviceProtocol.isDeivceAckDataFrame(new byte[]{0x0A, (byte) 0xC3}));
        assertTrue(DeviceProtocol.isDeivceInfoDataFrame(new byte[]{0x0A, (byte) 0xC3, 0}));
        assertFalse(DeviceProtocol.isDeivceInfoDataFrame(new byte[]{0x0B, (byte) 0xC3}));
        // A one-byte array is answered false rather than read past its end.
        assertFalse(DeviceProtocol.isDeivceInfoDataFrame(new byte[]{0x0A}));
    }

    @Test
    public void cardFramesCountDataInBytes4And5PlusHeaderAndTail() {
        byte[] head = {(byte) 0xAA, 9, 2, 0, 0x05, 0x08};
        // 0x0508 is 1288; the total adds 8 bytes to make 1296, whether it is read from the array
        // or from the wrapped buffer.
        assertEquals(1288, IDCardCommProtocol.calculateDataAreaLength(head));
        assertEquals(1296, IDCardCommProtocol.calculateTotalLength(head));
        assertEquals(1296, IDCardCommProtocol.calculateTotalLength(ByteBuffer.wrap(head)));
        byte[] frame = {1, 2, 3, 4, 0, 2, 10, 11, 12, 13};
        assertArrayEquals(new byte[]{10, 11}, IDCardCommProtocol.getDataArea(frame));
        // A data length of 2 plus 8 matches the 10 bytes; a declared 3 would need 11.
        assertTrue(IDCardCommProtocol.isValidDataFrame(frame));
        assertFalse(IDCardCommProtocol.isValidDataFrame(new byte[]{1, 2, 3, 4, 0, 3, 10, 11, 12, 13}));
    }

    @Test
    public void successFailAndFirstPackagesAreToldApart() {
        byte[] success = new byte[1000];
        // Bytes 1 and 2, set to 9 and 2, mark both arrays; the lengths of 1000 and 2000 bytes are
        // what separate a frame with a fingerprint from one without.
        success[1] = 9;
        success[2] = 2;
        assertTrue(IDCardCommProtocol.isSuccessPackage(success));
        assertFalse(IDCardCommProtocol.isFailPackage(success));
        assertFalse(IDCardCommProtocol.withFingerPrint(success));
        byte[] withPrint = new byte[2000];
        withPrint[1] = 9;
        withPrint[2] = 2;
        assertTrue(IDCardCommProtocol.withFingerPrint(withPrint));
        // An all-zero array lacks the 9, 2 marker and is not a success.
        assertFalse(IDCardCommProtocol.isSuccessPackage(new byte[999]));
        assertTrue(IDCardCommProtocol.isFailPackage(IDCardCommProtocol.FAIL_PACKAGE));
        assertFalse(IDCardCommProtocol.isSuccessPackage(IDCardCommProtocol.FAIL_PACKAGE));
        // A first package needs FF 02 07 and at least six bytes; three are not enough.
        assertTrue(IDCardCommProtocol.isFirstPackage(new byte[]{(byte) 0xFF, 2, 7, 0, 0, 0}));
        assertFalse(IDCardCommProtocol.isFirstPackage(new byte[]{(byte) 0xFF, 2, 7}));
        assertFalse(IDCardCommProtocol.isFirstPackage(success));
    }

    @Test
    public void simSendFramesInsertAZeroAfterTheFourthOrFifthByte() {
        // The B0 read command gets 0x00 after its fourth byte, then 1D 12 0A 01 in front and 00
        // behind, 11 bytes in all; here and in the reply below, byte 2 is one less than the frame
        // length.
        byte[] read = SIMProtocol.getSendDataFrame(new byte[]{0x00, (byte) 0xB0, 0x01, 0x02, 0x10});
        assertArrayEquals(new byte[]{0x1D, 0x12, 10, 0x01, 0x00, (byte) 0xB0, 0x01, 0x02, 0x00, 0x10, 0x00}, read);
        // The A4 command gets its 0x00 after the fifth byte instead.
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, 1, 2, 3, 0x00, 4},
                SIMProtocol.modifySendPayload(new byte[]{0x00, (byte) 0xA4, 1, 2, 3, 4}));
        byte[] tooShort = {0x00, (byte) 0xA4, 1};
        // A three-byte payload comes back as the same array, untouched, and its frame length is
        // just the payload plus the five framing bytes.
        assertSame(tooShort, SIMProtocol.modifySendPayload(tooShort));
        assertEquals(tooShort.length + 5, SIMProtocol.getSendDataFrameLength(tooShort));
    }

    @Test
    public void simRepliesMoveTheirFirstTwoPayloadBytesToTheEnd() {
        byte[] reply = {0x1D, 0x12, 8, 0x01, (byte) 0x90, 0x00, 0x11, 0x22, 0x00};
        // Byte 2 holds 8, so the whole reply is 9 bytes and its payload is 9 - 5 = 4.
        assertEquals(9, SIMProtocol.getReceiveDataFrameLength(ByteBuffer.wrap(reply)));
        assertEquals(4, SIMProtocol.getReceiveDataFramePayloadLength(reply));
        // Payload 90 00 11 22 comes back as 11 22 90 00, its first two bytes moved behind the
        // rest.
        assertArrayEquals(new byte[]{0x11, 0x22, (byte) 0x90, 0x00}, SIMProtocol.getReceiveDataFramePayload(reply));
        // A one-byte payload has nothing to move and comes back as it was.
        assertArrayEquals(new byte[]{7}, SIMProtocol.modifyReceivePayload(new byte[]{7}));
    }
}
