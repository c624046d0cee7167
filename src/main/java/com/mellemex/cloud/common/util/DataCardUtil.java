/*
 * Holds fixed card command frames and a fixed sequence of select-file and read frames that callers
 * step through one frame at a time. The static block fills the list in send order. File 60 11 is
 * selected and read in two chunks, then file 60 12 in two. File 60 13 is read in eight 0x80-byte
 * chunks covering offsets 0x0000 to 0x03FF, and file 60 21 the same way. next, isNext and reset
 * share one static cursor, so the whole process has a single traversal.
 */
package com.mellemex.cloud.common.util;

import java.util.ArrayList;
import java.util.List;

public class DataCardUtil {
    public static final byte[] deviceId = new byte[] {
            74, 89, 33, 64, 35, 36, 37, 94, 21, 18, 32, 0, 19, 102
    };

    /**
     * 搜寻IC卡指令
     */
    public static final byte[] SeachCardCmd = new byte[] {
            0x05, 0x00, 0x00
    };

    /**
     * 选择IC卡指令
     */
    public static final byte[] ChooseCardCmd = new byte[] {
            0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01, 0x008
    };

    /**
     * 获取GUID指令
     */
    public static final byte[] RFGetGUIDFrame = new byte[] {
            (byte) 0x00, (byte) 0x36, (byte) 0x00, (byte) 0x00, (byte) 0x08
    };

    /** 第一阶段命令第一帧获取*/
    public static byte[] STAGE1_1 = new byte[]{
            (byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x02
    };

    /** 第一阶段命令第二帧获取 */
    public static byte[] STAGE1_2 = new byte[]{
            (byte) 0x80, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x20
    };

    /** 第二阶段命令第一帧获取*/
    public static byte[] STAGE2_1 = new byte[]{
            (byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, (byte) 0x08
    };

    /**
     * Select frames share the header 00 A4 00 00 02. The last two bytes carry the file id named in
     * the trailing comment, here 60 11.
     */
    private static byte[] selectFile17Frame = new byte[]{// 选择文件 60 11
            (byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x11
    };

    /**
     * Read frames are 80 B0, then a two-byte offset (third and fourth bytes) and a one-byte
     * length. So 00 00 56 reads 0x56 bytes from offset 0, and the next frame continues at offset
     * 0x0056.
     */
    private static byte[] readBlock86Frame = new byte[] {// 读取 偏移0x0000 长度0x56
            (byte) 0x80, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x56
    };

    private static byte[] readBlock86AltFrame = new byte[] {// 读取 偏移0x0056 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x00, (byte) 0x56, (byte) 0x80
    };

    private static byte[] selectFile18Frame = new byte[] {// 选择文件 60 12
            (byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x12
    };

    private static byte[] readBlock128Frame = new byte[] {// 读取 偏移0x0000 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x80
    };

    private static byte[] readBlock128AltFrame = new byte[] {// 读取 偏移0x0080 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x00, (byte) 0x80, (byte) 0x80
    };

    private static byte[] selectFile19Frame = new byte[] {// 选择文件 60 13
            (byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x13
    };

    /**
     * These bytes equal readBlock128Frame. They are sent again after selecting file 60 13, and the
     * reads for that file then continue through offset 0x0380.
     */
    private static byte[] readBlock128FrameB = new byte[] {// 读取 偏移0x0000 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x80
    };

    private static byte[] readBlock128AltFrameB = new byte[] {// 读取 偏移0x0080 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x00, (byte) 0x80, (byte) 0x80
    };

    /**
     * The third byte, 0x01, is the high byte of the offset, giving 0x0100. The four pairs for file
     * 60 13 step by 0x80 and cover 0x0000 to 0x03FF, 1024 bytes in all.
     */
    private static byte[] readBlock256Frame = new byte[] {// 读取 偏移0x0100 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x01, (byte) 0x00, (byte) 0x80
    };

    private static byte[] readBlock256AltFrame = new byte[] {// 读取 偏移0x0180 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x01, (byte) 0x80, (byte) 0x80
    };

    private static byte[] readBlock512Frame = new byte[] {// 读取 偏移0x0200 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x02, (byte) 0x00, (byte) 0x80
    };

    private static byte[] readBlock512AltFrame = new byte[] {// 读取 偏移0x0280 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x02, (byte) 0x80, (byte) 0x80
    };

    private static byte[] readBlock768Frame = new byte[] {// 读取 偏移0x0300 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x03, (byte) 0x00, (byte) 0x80
    };

    private static byte[] readBlock768AltFrame = new byte[] {// 读取 偏移0x0380 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x03, (byte) 0x80, (byte) 0x80
    };

    public static byte[] selectFile33Frame = new byte[] {// 选择文件 60 21
            (byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x60, (byte) 0x21
    };

    /**
     * These C and B-suffixed frames repeat the eight reads used for file 60 13, this time after
     * file 60 21 has been selected.
     */
    private static byte[] readBlock128FrameC = new byte[] {// 读取 偏移0x0000 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x80
    };

    private static byte[] readBlock128AltFrameC = new byte[] {// 读取 偏移0x0080 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x00, (byte) 0x80, (byte) 0x80
    };

    private static byte[] readBlock256FrameB = new byte[] {// 读取 偏移0x0100 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x01, (byte) 0x00, (byte) 0x80
    };

    private static byte[] readBlock256AltFrameB = new byte[] {// 读取 偏移0x0180 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x01, (byte) 0x80, (byte) 0x80
    };

    private static byte[] readBlock512FrameB = new byte[] {// 读取 偏移0x0200 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x02, (byte) 0x00, (byte) 0x80
    };

    private static byte[] readBlock512AltFrameB = new byte[] {// 读取 偏移0x0280 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x02, (byte) 0x80, (byte) 0x80
    };

    private static byte[] readBlock768FrameB = new byte[] {// 读取 偏移0x0300 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x03, (byte) 0x00, (byte) 0x80
    };

    private static byte[] readBlock768AltFrameB = new byte[] {// 读取 偏移0x0380 长度0x80
            (byte) 0x80, (byte) 0xB0, (byte) 0x03, (byte) 0x80, (byte) 0x80
    };

    /** 按顺序发送的命令集合 */
    private static List<byte[]> list = new ArrayList<>(15);

    /** 记录当前位置 */
    private static int curPosition = 0;

    /** 遍历标志 */
    private static boolean isNext = true;


    static {
        // Order matters here. Each read frame applies to the file selected just before it, so when
        // editing, a select frame must stay ahead of its reads. The block adds 24 frames, more
        // than the initial capacity of 15, so the list grows.
        list.add(selectFile17Frame);
        list.add(readBlock86Frame);
        list.add(readBlock86AltFrame);

        list.add(selectFile18Frame);

        list.add(readBlock128Frame);
        list.add(readBlock128AltFrame);
        list.add(selectFile19Frame);

        list.add(readBlock128FrameB);
        list.add(readBlock128AltFrameB);

        list.add(readBlock256Frame);
        list.add(readBlock256AltFrame);
        list.add(readBlock512Frame);
        list.add(readBlock512AltFrame);
        list.add(readBlock768Frame);
        list.add(readBlock768AltFrame);

        list.add(selectFile33Frame);

        list.add(readBlock128FrameC);
        list.add(readBlock128AltFrameC);

        list.add(readBlock256FrameB);
        list.add(readBlock256AltFrameB);
        list.add(readBlock512FrameB);
        list.add(readBlock512AltFrameB);
        list.add(readBlock768FrameB);
        list.add(readBlock768AltFrameB);
    }

    /**
     * Returns the live list, not a copy. Adding or removing through it changes what next walks
     * over and when isNext turns false.
     */
    public static List<byte[]> getList() {
        return list;
    }

    /**
     * Returns frames in list order, advancing the shared cursor; once every frame has been handed
     * out it returns null until reset. With the 24 frames added here, the 24th call returns the
     * last frame and the 25th returns null.
     */
    public static byte[] next() {
        if (curPosition >= list.size()) {
            return null;
        }
        byte[] cmd = list.get(curPosition);
        curPosition++;

        // isNext turns false as soon as the last frame is handed out, not one call later. So a
        // loop guarded by isNext() that calls next() once per pass gets every frame exactly once.
        if (curPosition >= list.size()) {
            isNext = false;
        }
        return cmd;
    }

    public static boolean isNext() {
        return isNext;
    }

    /**
     * Rewinds the shared cursor and flag. This is required before a new pass, because next keeps
     * its position across calls.
     */
    public static void reset() {
        curPosition = 0;
        isNext = true;
    }
}
