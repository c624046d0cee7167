package com.yd.anface;

import java.nio.charset.StandardCharsets;

/** Test data: a card reader's success frame for a person, as the decode server relays it. */
public class Frames {

    /** fields: name, sex code, nation code, birth date, address, ID number, authority, term begin, term end */
    public static byte[] successFrame(String... fields) {
        int[] lengths = {30, 2, 4, 16, 70, 36, 30, 16, 16};
        byte[] text = new byte[256];
        int pos = 0;
        for (int i = 0; i < lengths.length; i++) {
            StringBuilder padded = new StringBuilder(fields[i]);
            while (padded.length() < lengths[i] / 2) {
                padded.append(' ');
            }
            byte[] bytes = padded.toString().getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(bytes, 0, text, pos, lengths[i]);
            pos += lengths[i];
        }
        int dataLength = 3 + 4 + text.length + 1024;
        byte[] frame = new byte[6 + dataLength + 2];
        frame[0] = (byte) 0xAA;
        frame[1] = 9;
        frame[2] = 2;
        frame[4] = (byte) (dataLength >> 8);
        frame[5] = (byte) dataLength;
        frame[8] = (byte) 0x90;                  // status 00 00 90
        frame[9] = 1;                            // text 0x0100 bytes
        frame[11] = 4;                           // photo 0x0400 bytes
        System.arraycopy(text, 0, frame, 13, text.length);
        return frame;
    }

    public static byte[] zhangWei(String idNumber) {
        return successFrame("张伟", "1", "01", "19900101", "北京市东城区和平里街道1号", idNumber,
                "北京市公安局东城分局", "20150301", "20350301");
    }
}
