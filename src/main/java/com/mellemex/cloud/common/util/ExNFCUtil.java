/*
 * Builds command frames for an external NFC reader. A frame is a 0xFF head, command code, 0x08,
 * timeout code, a two-byte data length, the data, a one-byte additive checksum and a 0xAA tail.
 * The data and checksum are then XORed with a repeating four-byte key, which frameDecode undoes.
 * decToHex and hexStringToBytes turn the header numbers into byte values.
 */
package com.mellemex.cloud.common.util;

public class ExNFCUtil {
    public static int wrapperData(byte[] result, byte[] data, int timeoutCode, int cmdCode, byte[] key) {
        // The frame is 6 header bytes plus the data, checksum and tail, so data.length + 8 bytes,
        // which is also the returned count. result must be at least that long.
        byte[] mIdReaderCmd = new byte[6 + data.length + 2];
        mIdReaderCmd[0] = (byte) 0xFF; //head
        // A code of 0 gives an empty hex string and an empty array, so indexing [0] throws. Codes
        // above 255 keep only their lowest byte, since decToHex lists the lowest byte first.
        mIdReaderCmd[1] = hexStringToBytes(decToHex(cmdCode))[0]; //cmd code
        mIdReaderCmd[2] = 0x08;
        mIdReaderCmd[3] = hexStringToBytes(decToHex(timeoutCode))[0];
        //data length
        byte[] byteDataLen = hexStringToBytes(decToHex(data.length));
        if (byteDataLen == null) {
            return 0;
        }
        // decToHex lists bytes lowest first. For 300 (0x012C) it gives "2c01", so byte 4 gets 0x01
        // and byte 5 gets 0x2C, big-endian in the frame. Lengths under 256 leave byte 4 at 0.
        // Empty data gives an empty array, and byteDataLen[0] throws.
        if (byteDataLen.length == 2) {
            mIdReaderCmd[4] = byteDataLen[1];
        } else {
            mIdReaderCmd[4] = 0x00;
        }
        mIdReaderCmd[5] = byteDataLen[0];
        //data

        for (int j = 0; j < data.length; j++) {
            mIdReaderCmd[6 + j] = data[j];
        }
        //CRC
        mIdReaderCmd[6 + data.length] = getCRC(mIdReaderCmd);
        mIdReaderCmd[6 + data.length + 1] = (byte) 0xAA; //frame tail

        //数据区加密
        byte[] access = new byte[mIdReaderCmd.length - 7];
        // The encrypted region is length - 7 = data.length + 1 bytes from index 6, covering the
        // data and checksum. The six header bytes and the 0xAA tail stay plain.
        byte[] encryAccess = new byte[mIdReaderCmd.length - 7];
        for (int i = 0; i < access.length; i++) {
            access[i] = mIdReaderCmd[6 + i];
        }
        frameEncode(access, encryAccess, key);
        for (int i = 0; i < encryAccess.length; i++) {
            mIdReaderCmd[i + 6] = encryAccess[i];
        }

        // result is zeroed in full before the frame is copied in, so any bytes past the frame read
        // as 0.
        for (int i = 0; i < result.length; i++) {
            result[i] = 0;
        }
        for (int i = 0; i < mIdReaderCmd.length; i++) {
            result[i] = mIdReaderCmd[i];
        }
        return data.length + 8;
    }

    public static byte getCRC(byte[] mCachBuffer) {
        byte crc = 0x00;
        // Sums with byte wraparound (modulo 256) from the timeout code at index 3 up to, but not
        // including, the checksum and tail slots. For example, timeout 05, length 00 02 and data
        // 10 20 sum to 0x37.
        for (int i = 3; i < mCachBuffer.length - 2; i++) {
            crc += mCachBuffer[i];
        }
        return crc;
    }

    public static void frameDecode(byte[] data, byte[] decode, byte[] key) {
        for (int i = 0; i < data.length; i++) {
            // Only the first four key bytes are used, repeating every four bytes. XOR with the
            // same key twice restores the input, so this inverts frameEncode.
            decode[i] = (byte) (data[i] ^ key[i % 4]);
        }
    }

    private static void frameEncode(byte[] data, byte[] encode, byte[] key) {
        for (int i = 0; i < data.length; i++) {
            encode[i] = (byte) (data[i] ^ key[i % 4]);
        }
    }

    /**
     * 10进制转换为16进制
     */
    public static String decToHex(int dec) {
        // Emits one two-digit lowercase pair per byte, lowest byte first. For example, 0x1A05
        // gives "051a", and 0 gives "".
        String hex = "";
        while (dec != 0) {
            String hexDigit = Integer.toString(dec & 0xff, 16);
            if ((hexDigit.length() & 1) == 1) {//奇数,前面补零
                hexDigit = "0" + hexDigit;
            }
            hex = hex + hexDigit;
            dec >>= 8;
        }
        return hex;
    }

    /**
     * 16进制转换为字节数组
     */
    public static byte[] hexStringToBytes(String key) {
        // Reads two characters per byte, so an odd-length string loses its last character.
        // byteValue keeps the low 8 bits, so "ff" becomes -1.
        byte[] resBytes = new byte[key.length() / 2];
        for (int i = 0; i < resBytes.length; i++) {
            resBytes[i] = Long.decode("0x" + key.substring(i * 2, i * 2 + 2)).byteValue();
        }
        return resBytes;
    }
}
