/*
 * Formats bytes as upper-case hex text, two characters per byte, with a delimiter after each byte
 * and the final delimiter removed. The variants take a list of ints, a whole array or a
 * start/length window of an array; the reverseByteDump forms write the low nibble before the high
 * one, so 0x3C becomes "C3" instead of "3C".
 */
package com.mellemex.cloud.common.util;

import java.util.ArrayList;

public class BufferUtil {

    public static final char HEX_CHARS[] = {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'
    };

    public static String dump(ArrayList<Integer> bytes, String delimiter) {
        StringBuilder sb = new StringBuilder();
        // Values are used as table indexes directly, with no masking, so each entry must lie in
        // 0..255. For example, 171 (0xAB) gives 'A' then 'B'.
        for (int b : bytes) {
            sb.append(HEX_CHARS[(b >> 4)]);
            sb.append(HEX_CHARS[(b & 0x0F)]);
            sb.append(delimiter);
        }
        // Removes the final delimiter. With empty input and a non-empty delimiter, the start index
        // is negative and StringBuilder.delete throws; with an empty delimiter the result is "".
        sb.delete(sb.length() - delimiter.length(), sb.length());
        return sb.toString();
    }

    public static String dump(byte[] bytes, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0..255 before the shift, so 0xF0
            // (stored as -16) yields 'F' rather than a negative index. The low nibble only needs &
            // 0x0F.
            sb.append(HEX_CHARS[(b & 0xFF) >> 4]);
            sb.append(HEX_CHARS[b & 0x0F]);
            sb.append(delimiter);
        }
        sb.delete(sb.length() - delimiter.length(), sb.length());
        return sb.toString();
    }

    public static String dump(byte[] bytes, int start, int length, String delimiter) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        // The end is clamped to the array length, so an overlong length stops at the last byte.
        // For example, start 4 and length 10 on an 8-byte array dumps indexes 4 to 7.
        int end = length + start;
        if (end > bytes.length) {
            end = bytes.length;
        }
        for (int i = start; i < end; i++) {
            byte b = bytes[i];
            sb.append(HEX_CHARS[(b & 0xFF) >> 4]);
            sb.append(HEX_CHARS[b & 0x0F]);
            sb.append(delimiter);
        }
        sb.delete(sb.length() - delimiter.length(), sb.length());
        return sb.toString();
    }

    public static String reverseByteDump(byte[] bytes, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The low nibble is written first, the reverse of dump. For example, byte 0x5A becomes
            // "A5".
            sb.append(HEX_CHARS[b & 0x0F]);
            sb.append(HEX_CHARS[(b & 0xFF) >> 4]);
            sb.append(delimiter);
        }
        sb.delete(sb.length() - delimiter.length(), sb.length());
        return sb.toString();
    }

    public static String reverseByteDump(byte[] bytes, int start, int length, String delimiter) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        int end = length + start;
        if (end > bytes.length) {
            end = bytes.length;
        }
        for (int i = start; i < end; i++) {
            byte b = bytes[i];
            sb.append(HEX_CHARS[b & 0x0F]);
            sb.append(HEX_CHARS[(b & 0xFF) >> 4]);
            sb.append(delimiter);
        }
        sb.delete(sb.length() - delimiter.length(), sb.length());
        return sb.toString();
    }

}
