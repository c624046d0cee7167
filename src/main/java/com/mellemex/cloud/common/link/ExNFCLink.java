/*
 * Makes an NFC-B ID card act as a framed reader device behind the Link interface. connect selects
 * the card and keeps its 8-byte GUID. A read whose buffer starts with 0x00 then returns a 34-byte
 * GUID frame and derives the frame key. After that, write decodes each request frame with the key,
 * sends it to the card and keeps the reply in tempByte. The next read, dispatched on header bytes
 * 1–3 of the caller's buffer, wraps that reply through ExNFCUtil.wrapperData, while
 * secStage/thrStage track the stage and a 500 ms timer makes read replay the GUID frame.
 */
package com.mellemex.cloud.common.link;

import android.annotation.SuppressLint;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.util.Log;

import com.mellemex.cloud.common.util.BufferUtil;
import com.mellemex.cloud.common.util.DataCardUtil;
import com.mellemex.cloud.common.util.ExNFCUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ExNFCLink implements Link {

    private static final String TAG = ExNFCLink.class.getSimpleName();

    private static final long TimeOutThreshold = 500L;

    //链路连接状态
    private boolean isConnected = false;
    private boolean secStage = false;
    private boolean thrStage = false;

    /**
     * Set from buffer[1] of the first-stage frame, which that branch requires to be 0x06, so it
     * holds 6 once set; it is passed to every wrapperData call.
     */
    private int bluebox = 0;
    //保存Tag
    private Tag nfcTag;
    //保存NFCB
    private NfcB nfcb;
    //保存第一阶段数据用于超时后重发
    private byte[] first;
    //保存NFC返回的数据
    private byte[] tempByte;
    //保存GUID内容
    private byte[] guid;
    /**
     * Static, so every instance shares the same key; updateFrameKey and getKey only XOR into it
     * and nothing resets it.
     */
    private static byte[] key = {0x00, 0x00, 0x00, 0x00};
    /**
     * Frame sequence for the third stage: initStage sets it to 3 and thrStage increments it first,
     * so the first data frame uses 4.
     */
    private int num;

    private volatile boolean isTimeout = false;
    //定时执行器，执行超时任务
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    //定时任务返回值
    private Future<?> timeOutFuture = null;
    //是否需要启动定时线程
    private boolean needTask = true;

    public ExNFCLink(Tag tag) {
        this.nfcTag = tag;
    }

    /**
     * 连接NFC标签
     */
    @Override
    public void connect() throws Exception {
        //标记还没有连接上
        this.isConnected = false;
        //断开时已关闭定时执行器，重新连接时再创建
        if (scheduledExecutorService.isShutdown()) {
            // disconnect calls shutdownNow, and a shut-down executor rejects new tasks.
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        //连接NFC卡片
        solveParcelable(nfcTag);
    }

    /**
     * 关闭链路
     */
    @Override
    public void disconnect() throws Exception {
        this.isConnected = false;
        //结束定时任务并关闭定时执行器
        cancleTask();
        scheduledExecutorService.shutdownNow();
        if (this.nfcb != null && this.nfcb.isConnected()) {
            try {
                this.nfcb.close();
            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * 数据写入
     *
     * @param buffer 数据
     * @param off    偏移量
     * @param len    长度
     * @throws Exception 异常
     */
    @Override
    public void write(byte[] buffer, int off, int len) throws Exception {
        // Cancelling also clears isTimeout, so a timer that fired before this request doesn't make
        // the next read replay the GUID frame.
        cancleTask();
        // Header 06 02 00 runs the two fixed stage-1 commands, and 06 01 02 forwards the decoded
        // payload and keeps the reply. 06 01 03 forwards the payload but drops the reply and
        // switches reads to streaming card data. Other headers are ignored.
        if (buffer[1] == 0x06 && buffer[2] == 0x02 && buffer[3] == 0x00) {
            this.bluebox = buffer[1];
            tempByte = firstStage(buffer);
        } else if (buffer[1] == 0x06 && buffer[2] == 0x01 && buffer[3] == 0x02) {
            tempByte = solveData(buffer);
        } else if (buffer[1] == 0x06 && buffer[2] == 0x01 && buffer[3] == 0x03) {
            solveData(buffer);
            thrStage = true;
        }
    }

    /**
     * 读取链路的数据
     *
     * @param buffer 数据缓存区
     * @return 返回数据长度
     * @throws Exception 异常状态
     */
    @Override
    public int read(byte[] buffer) throws Exception {
        // Before the third stage, at most one timeout is pending at a time; a read at or after the
        // third stage cancels it.
        if (needTask && !thrStage) {
            if (timeOutFuture == null) {
                timeOutFuture = scheduledExecutorService.schedule(new TimeOutTask(), TimeOutThreshold, TimeUnit.MILLISECONDS);
            }
        } else {
            needTask = false;
            cancleTask();
        }
        // The request comes from the caller's buffer contents: a leading 0x00 asks for the GUID
        // frame and restarts the stage sequence.
        if (buffer[0] == 0x00) {
            initStage();
            return getGuid(buffer);
        } else {
            if (buffer[1] == 0x06 && buffer[2] == 0x02 && buffer[3] == 0x00) {
                return ExNFCUtil.wrapperData(buffer, tempByte, 1, bluebox, key);
            } else if (buffer[1] == 0x06 && buffer[2] == 0x01 && buffer[3] == 0x02) {
                secStage = true;
                return ExNFCUtil.wrapperData(buffer, tempByte, 2, bluebox, key);
            } else if (secStage && buffer[1] == 0x06 && buffer[2] == 0x08) {
                secStage = false;
                tempByte = secondStage();
                return ExNFCUtil.wrapperData(buffer, tempByte, 3, bluebox, key);
            } else if (check0902(buffer) || isTimeout) {
                isTimeout = false;
                // first is only set by getGuid, so a GUID read must precede any 09 02 request or
                // timeout.
                System.arraycopy(first, 0, buffer, 0, 34);
                initStage();
                return 34;
            } else if (thrStage) {
                return thrStage(buffer);
            }
        }
        return 0;
    }

    private boolean check0902(byte[] buffer) {
        // The big-endian length in bytes 4–5 must be below 1000: 0x03 0xE7 gives 999 and matches,
        // 0x03 0xE8 gives 1000 and doesn't.
        return buffer[1] == 0x09 && buffer[2] == 0x02 && (((buffer[4] & 0xFF) * 256 + (buffer[5] & 0xFF)) < 1000);
    }

    /**
     * 初始化变量
     */
    private void initStage() {
        this.num = 3;
        this.secStage = false;
        this.thrStage = false;
        DataCardUtil.reset();
    }

    /**
     * 首次交换
     *
     * @param buffer 数据
     * @return 经过9000处理的NFC返回数据
     * @throws IOException
     */
    private byte[] firstStage(byte[] buffer) throws IOException {
        nfcb.transceive(DataCardUtil.STAGE1_1);
        return solve9000(nfcb.transceive(DataCardUtil.STAGE1_2));
    }

    /**
     * 第二阶段交换
     *
     * @return 经过9000处理的NFC返回数据
     * @throws IOException
     */
    private byte[] secondStage() throws IOException {

        return solve9000(nfcb.transceive(DataCardUtil.STAGE2_1));
    }

    private int thrStage(byte[] buffer) throws Exception {
        num++;
        if (!DataCardUtil.isNext()) {
            thrStage = false;
            DataCardUtil.reset();
            return 0;
        }
        byte[] nextCmd = DataCardUtil.next();
        byte[] response = nfcb.transceive(nextCmd);
        // A reply of three bytes or less skips to the following command. If that reply is at least
        // six bytes and starts with five zero bytes, the stream ends.
        if (response.length <= 3) {
            byte[] retryCmd = DataCardUtil.next();
            response = nfcb.transceive(retryCmd);
            if (response != null && response.length >= 6) {
                if (response[0] == 0x00 && response[1] == 0x00 && response[2] == 0x00 && response[3] == 0x00 && response[4] == 0x00) {
                    thrStage = false;
                    return 0;
                }
            }
        }
        byte[] responseData = solve9000(response);
        // Trims three bytes: a 10-byte reply ending 90 00 is padded by solve9000 to 11, leaving
        // its 8 payload bytes. An empty result is accepted only for selectFile33Frame.
        byte[] data = new byte[responseData.length - 3];
        if (data.length == 0) {
            if (Arrays.equals(DataCardUtil.selectFile33Frame, nextCmd)) {
                thrStage = false;
                return 0;
            } else {
                throw new Exception("解码失败");
            }
        }
        System.arraycopy(responseData, 0, data, 0, data.length);
        return ExNFCUtil.wrapperData(buffer, data, num, bluebox, key);
    }

    private byte[] solveData(byte[] buffer) throws Exception {
        byte[] data;
        // Bytes 4–5 of 0x00 0x05 give 6 bytes copied from buffer[6] and decoded with key; the last
        // decoded byte is dropped, so 5 bytes go to the card.
        int len = (buffer[4] & 0xFF) * 256 + (buffer[5] & 0xFF) + 1;
        byte[] encodedData = new byte[len];

        for (int i = 0; i < len; i++) {
            encodedData[i] = buffer[(i + 6)];
        }
        byte[] decodedData = new byte[len];
        ExNFCUtil.frameDecode(encodedData, decodedData, key);
        checkSum(decodedData, buffer);
        try {
            data = new byte[decodedData.length - 1];
            for (int i = 0; i < data.length; i++) {
                data[i] = decodedData[i];
            }
            return solve9000(nfcb.transceive(data));
        } catch (IOException e) {
            throw new Exception("与身份证连接断开");
        }
    }

    /**
     * Builds a 34-byte frame in buffer: header at 0–3 and length at 4–5. Then 26 payload bytes at
     * 6–31 (4 key, 8 GUID, 14 device-ID), CRC at 32 and 0xAA at 33. buffer needs at least 34
     * bytes.
     */
    private int getGuid(byte[] buffer) {

        buffer[0] = (byte) 0xFF; //SOH
        buffer[1] = 0x02; //DEST
        buffer[2] = 0x07; //CMD
        buffer[3] = (byte) 0xA0; //ATTR
        byte[] heightlow = ExNFCUtil.hexStringToBytes(ExNFCUtil.decToHex(26));
        if (heightlow.length == 2) {
            buffer[4] = heightlow[1];
        } else {
            buffer[4] = 0x00;
        }
        buffer[5] = heightlow[0];
        byte[] guidHeadDataBuffer = new byte[26];
        // The frame carries the key after the time is folded in but before makeFrameKey mixes in
        // the GUID.
        updateFrameKey();
        for (int i = 0; i < 4; i++) {
            guidHeadDataBuffer[i] = key[i];
        }
        for (int i = 0; i < 8; i++) {
            guidHeadDataBuffer[i + 4] = guid[i];
        }
        for (int i = 0; i < 14; i++) {
            guidHeadDataBuffer[i + 12] = DataCardUtil.deviceId[i];
        }
        for (int i = 0; i < guidHeadDataBuffer.length; i++) {
            buffer[i + 6] = guidHeadDataBuffer[i];
        }
        buffer[guidHeadDataBuffer.length + 6] = ExNFCUtil.getCRC(buffer);
        buffer[guidHeadDataBuffer.length + 7] = (byte) 0xAA;
        makeFrameKey();
        first = new byte[34];
        for (int i = 0; i < 34; i++) {
            first[i] = buffer[i];
        }
        return 34;
    }

    private void checkSum(byte[] buffer3, byte[] buffer1) {
        byte SOH = buffer1[0];
        byte DEST = buffer1[1];
        byte CMD = buffer1[2];
        byte ATTR = buffer1[3];
        byte lenH = buffer1[4];
        byte lenL = buffer1[5];
        for (int i = 0; i < buffer3.length - 1; i++) {
            byte TMP = buffer3[i];
        }
    }

    /**
     * 链接是否有效
     *
     * @return 链接有效返回true，反之false
     */
    @Override
    public boolean isConnected() {
        return this.isConnected;
    }

    /**
     * nfc卡片接入启动连接
     *
     * @param tag tag对象
     * @throws Exception 如果失败就会抛出异常
     */
    private void solveParcelable(Tag tag) throws Exception {
        //NfcB技术
        this.nfcb = NfcB.get(tag);
        if (null == this.nfcb) {//不支持当前卡片
            throw new Exception("无法识别该卡");
        }
        try {
            //开始连接
            nfcb.connect();
            //判断是否连接成功
            if (this.nfcb.isConnected()) {
                //获取身份证相关信息
                byte[] SeachCardCmd = nfcb.transceive(DataCardUtil.SeachCardCmd);
                BufferUtil.dump(SeachCardCmd, 0, SeachCardCmd.length, " ");

                byte[] ChooseCard = nfcb.transceive(DataCardUtil.ChooseCardCmd);
                BufferUtil.dump(ChooseCard, 0, ChooseCard.length, " ");
                this.guid = new byte[8];
                // The GUID is the first 8 reply bytes; a shorter reply fails the connect.
                byte[] RFGetGUIDFrameRS = nfcb.transceive(DataCardUtil.RFGetGUIDFrame);
                if (RFGetGUIDFrameRS.length < 8) {
                    throw new Exception("读取身份证信息失败");
                }
                for (int i = 0; i < 8; i++) {
                    this.guid[i] = RFGetGUIDFrameRS[i];
                }
                // If isConnected() reports false after connect, the method returns without an
                // exception and the link stays unconnected.
                this.isConnected = true;
            }
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            throw new Exception("与身份证连接断开");
        }
    }

    /**
     * NFC返回数据倒数第二字节为0x90时，在末尾补一个字节
     *
     * @param data NFC指令返回结果
     * @return 返回处理过的数据
     */
    private byte[] solve9000(byte[] data) throws IOException {
        if (data.length < 3) {
            throw new IOException("NFC返回数据异常");
        }
        // [A, B, 0x90, 0x00] becomes [A, B, 0x90, 0x00, 0x00], so trimming three bytes later
        // removes the status word and the pad.
        if (data[data.length - 2] == (byte) 0x90) {
            byte[] result = new byte[data.length + 1];
            System.arraycopy(data, 0, result, 0, data.length);
            return result;
        } else {
            return data;
        }
    }

    @SuppressLint("DefaultLocale")
    private void updateFrameKey() {
        long puuid = new Date().getTime();
        // Only the low 32 bits of the millisecond time are used, XORed into key bytes 0–3 from
        // least to most significant byte.
        puuid &= 0x00000000ffffffffL;
        key[0] ^= puuid & 0xff;
        key[1] ^= puuid >> 8 & 0xff;
        key[2] ^= puuid >> 16 & 0xff;
        key[3] ^= puuid >> 24 & 0xff;
    }


    private void makeFrameKey() {
        getKey(key, guid);
    }

    public void getKey(byte[] key, byte[] desKey) {
        int len = key.length;
        int desLen = desKey.length;
        for (int i = 0; i < len; i++) {
            for (int t = 0; t < desLen; t++) {
                // Every key byte gets the same mask: the XOR over desKey of ((d << 3) | (d >> 4)),
                // cut to a byte; for d = 0x12 that term is 0x91.
                key[i] = (byte) (key[i] ^ (((desKey[t] & 0xff) << 3) | ((desKey[t] & 0xff) >> 4))); // 异或
            }
        }
    }

    private class TimeOutTask implements Runnable {
        @Override
        public void run() {
            // Runs on the executor thread; isTimeout is volatile so read sees it, and clearing
            // timeOutFuture lets the next read schedule a new timer.
            ExNFCLink.this.isTimeout = true;
            ExNFCLink.this.timeOutFuture = null;
        }
    }

    private void cancleTask() {
        if (timeOutFuture != null) {//结束定时任务
            try {
                timeOutFuture.cancel(true);
            } catch (Exception ignored) {
            }
            timeOutFuture = null;
        }
        isTimeout = false;
    }

    private static void log(String message) {
    }
}
