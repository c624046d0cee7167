/*
 * Runs one ID card read on its own thread. It starts the reader over the injected link and waits
 * for the card's first frame. If that frame's guid is in a shared cache it answers from there;
 * otherwise it authenticates, connects to a decode server and relays frames both ways until the
 * server sends a success frame or the read fails. setLink must be called before start(), or run()
 * fails at once. Every outcome goes through readCardSuccess or readCardFailed, which report at
 * most once, on a new thread that first calls destory() to stop the worker and release the socket
 * and device.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.util.Log;

import com.mellemex.cipher.MelleMexCipher;
import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.common.entity.Server;
import com.mellemex.cloud.common.link.BluetoothLink;
import com.mellemex.cloud.common.link.ExNFCLink;
import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.link.OTGLink;
import com.mellemex.cloud.common.link.SerialPortLink;
import com.mellemex.cloud.common.util.AuthenticaitonUtil;
import com.mellemex.cloud.common.util.DeviceIdUtil;
import com.mellemex.cloud.common.util.DeviceUtil;
import com.mellemex.cloud.common.util.IDCardUtil;
import com.mellemex.cloud.protocol.IDCardCommProtocol;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.queue.CircularFifoQueue;

public class ReadIDCardThread extends Thread {
    public static final String tag = "ReadIDCardThread";

    // 创建一个大小为50的循环队列,用来缓存最近50个读取的 PersonInfo
    static CircularFifoQueue<PersonInfo> personInfoCacheQueue = new CircularFifoQueue<PersonInfo>(ReadIDCardThread.PERSON_INFO_CACHE_QUEUE_SIZE);
    // 从缓存的 PersonInfo 查找具有特定 guid 的实例
    private PersonInfo getPersonInfoFromCache(String guid) {
        // Matches on guid and returns a new PersonInfo built from the first match rather than the
        // cached instance itself; returns null when no entry matches.
        PersonInfo cachedPersonInfo =  null;
        for (PersonInfo cached : personInfoCacheQueue) {
            if (cached.getGuid().equals(guid)) {
                cachedPersonInfo = new PersonInfo(cached);
                break;
            }
        }
        return cachedPersonInfo;
    }
    // 将 PersonInfo 实例缓存到循环队列中
    private void addPersonInfoToCache(PersonInfo personInfo) {
        // Duplicates are judged by id number, not by guid, so a later read of the same card under
        // a new guid adds nothing and lookups still match only the guid stored with the first
        // entry.
        boolean beCached = false;
        for (PersonInfo cached : personInfoCacheQueue) {
            if (personInfo.getIdNumber().equals(cached.getIdNumber())) {
                beCached = true;
                break;
            }
        }
        if (!beCached) {
            // Stores a new instance built from the argument, not the argument itself.
            PersonInfo newPersonInfo = new PersonInfo(personInfo);
            personInfoCacheQueue.add(newPersonInfo);
        }
    }


    public interface ReadIDCardThreadListener {
        void onReadCardSuccess(PersonInfo personInfo);
        void onReadCardFailed(String errMsg);
    }

    public static final int PERSON_INFO_CACHE_QUEUE_SIZE = 50;// 缓存解析的数据队列的大小
    /**
     * Milliseconds allowed for the first complete frame to arrive from the device after detection
     * starts.
     */
    public static final long DETECT_IDCARD_TIMEOUT = 2000;
    /**
     * Longest gap in milliseconds between bytes from the decode server before the read fails.
     */
    public static final long SERVER_RECEIVE_TIMEOUT = 5000;
    /**
     * Fail frames from the server that are tolerated; the fourth one ends the read.
     */
    public static final int MAX_RETRY_COUNT = 3;
    public static final int MAX_CACHED_FIRST_DATA_TIME_LIFE_TIME = 600;// 缓存的第一包数据的最大生命周期(毫秒), 在这个时间范围内才会上传缓存的第一包数据

    List<Server> servers = new ArrayList<Server>();
    List<Server> specificServers = new ArrayList<Server>();
    /**
     * Read only once in run(), when the server list is built, so it must be set before that point.
     */
    volatile boolean useSpecificServer = false;
    ReadIDCardThreadListener listener = null;

    Link link = null;
    String client = "";
    String deviceId = "";
    String guid = "";
    /**
     * One receive buffer serves both device reads and server reads, and receiveSize holds
     * whichever read ran last.
     */
    byte[] receiveBuffer = null;
    int receiveSize = -1;
    /**
     * A frame length of -1 means that frame's header has not been parsed yet.
     */
    int linkDataFrameLength = -1;
    int netDataFrameLength = -1;
    int retryCount = 0;

    Socket socket = null;
    InputStream netIn = null;
    OutputStream netOut = null;
    volatile boolean stopWork = false;
    // Set by the first outcome, cancel's or the worker's; later ones are not reported.
    final AtomicBoolean reported = new AtomicBoolean(false);
    /**
     * Each direct buffer gathers up to 4096 bytes; a put beyond the space left throws, and that
     * fails the read.
     */
    ByteBuffer linkBuffer;
    ByteBuffer netBuffer;

    /**
     * Holds the encrypted copy of the first frame; its timestamp decides whether it is still fresh
     * enough to upload.
     */
    byte[] cachedFirstDataFrame = null;
    long cachedFirstDataFrameTimestamp = 0;


    Context context;// 用来为NFC链路生成DeviceId的
    public ReadIDCardThread(Context context) {
        this.context = context;
        this.linkBuffer = ByteBuffer.allocateDirect(4096);
        this.netBuffer = ByteBuffer.allocateDirect(4096);
        this.receiveBuffer = new byte[1024];
    }

    public void setUseSpecificServer(boolean useSpecificServer) {
        this.useSpecificServer = useSpecificServer;
    }

    public void addSpecificServer(String ip, int port) {
        this.specificServers.add(new Server(ip, port));
    }

    public void setLink(Link link) throws Exception {
        // A second call throws even when it passes the same link.
        if (this.link == null) {// 不能重复赋值
            this.link = link;
        } else {
            throw new Exception("已经存在一个通信链路，禁止重复赋值");
        }
        // The client string is sent with authentication; a Link of any other type leaves it empty.
        if (link instanceof BluetoothLink) {
            client = "new_android";
        } else if (link instanceof  ExNFCLink) {
            client = "new_nfc";
        } else if (link instanceof OTGLink) {
            client = "new_android";
        } else if (link instanceof SerialPortLink) {
            client = "new_android";
        }

    }

    public void setListener(final ReadIDCardThreadListener listener) {
        this.listener = listener;
    }

    private void readCardSuccess(final PersonInfo personInfo) {
        // getAndSet lets only the first outcome through, whether it comes from the worker or from
        // cancelReadCard.
        if (reported.getAndSet(true)) {
            return;
        }
        // Runs on a new thread because destory() joins the worker, and the worker reports from
        // inside run(); joining itself would wait forever.
        new Thread() {
            @Override
            public void run() {
                destory();
                if (listener != null) {
                    listener.onReadCardSuccess(personInfo);
                }
            }
        }.start();

    }

    private void readCardFailed(final String errMsg) {
        if (reported.getAndSet(true)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                destory();
                if (listener != null) {
                    listener.onReadCardFailed(errMsg);
                }
            }
        }.start();
    }

    /**
     * Only reports the failure, unless an outcome was already reported. The worker stops at its
     * next loop check because destory() sets stopWork, and reports nothing more.
     */
    public void cancelReadCard() {
        readCardFailed("读卡被取消");
    }

    public void destory() {
        // Setting stopWork ends either loop at its next check, and join waits for run() to return
        // before the streams are closed under it; on a thread that never started, join returns at
        // once.
        this.stopWork = true;
        try {
            this.join();
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }
        try {
            if (netIn != null) {
                netIn.close();
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }
        try {
            if (netOut != null) {
                netOut.close();
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }
        // The device is stopped only after the worker has exited and the network is closed.
        DeviceUtil.stopDevice(this.link);
    }

    @Override
    public void run() {
        // 确保设备与终端已经连接
        if (link == null) {
            readCardFailed("没有注入Link");
            return;
        }
        if (!link.isConnected()) {
            readCardFailed("没有与设备建立连接");
            return;
        }

        // NFC links are not started, and their device id comes from the Context instead of the
        // device.
        if (!(link instanceof ExNFCLink)) {// 非NFC的设备需要启动
            if (!DeviceUtil.startDevice(this.link)) {
                readCardFailed("启动读卡器失败");
                return;
            }
        }
        try {// 获取设备号
            if (link instanceof ExNFCLink) {
                deviceId = DeviceIdUtil.generateDeviceId(context);
            } else{
                Map<String, String> deviceInfo = DeviceUtil.getDeviceInfo(link);
                if (deviceInfo == null) {
                    readCardFailed("获取设备信息失败");
                    return;
                }
                // A map without this key leaves deviceId null.
                deviceId = deviceInfo.get("DEVICE_ID_KEY");
            }
        } catch (Exception e) {
            readCardFailed("获取设备信息失败");
            return;
        }

        // 检测身份证, 读取起始包
        boolean authenticationOk = false;
        long startTime = System.currentTimeMillis();
        while (!stopWork) {
            long nowTime = System.currentTimeMillis();
            // The timeout is checked only at the top of each pass, so a link.read that blocks can
            // stretch it.
            if (nowTime - startTime > DETECT_IDCARD_TIMEOUT) {
                readCardFailed("未检测到身份证");
                return;
            }

            try {
                receiveSize = link.read(receiveBuffer);
            } catch (Exception e) {
                readCardFailed("读卡出现异常:" + e.getMessage());
                return;
            }
            // A negative size means no data this pass, so the loop polls again.
            if (receiveSize < 0) {
                continue;
            }
            try {
                linkBuffer.put(receiveBuffer, 0, receiveSize);
            } catch (Exception e) {
                readCardFailed("设备链路缓冲区溢出");
                return;
            }

            // The total length is parsed once, as soon as a full header is buffered. For example,
            // if it comes out as 700 and reads bring 512 bytes and then 512 more, the frame is cut
            // after the second read.
            if (linkDataFrameLength < 0 && linkBuffer.position() >= IDCardCommProtocol.HEADER_LENGTH) {
                linkDataFrameLength = IDCardCommProtocol.calculateTotalLength(linkBuffer);
            }
            if (linkDataFrameLength <= 0 || linkBuffer.position() < linkDataFrameLength) {
                continue;
            }

            // flip switches the buffer to reading from its start, so exactly one frame is taken
            // off the front.
            linkBuffer.flip();
            final byte[] linkDataFrameData = new byte[linkDataFrameLength];
            linkBuffer.get(linkDataFrameData, 0, linkDataFrameLength);
            // The first complete frame must be a start frame, or the read fails.
            if (!IDCardCommProtocol.isFirstPackage(linkDataFrameData)) {
                readCardFailed("错误的数据包,不是起始包");
                return;
            }

            this.guid = IDCardUtil.getGuid(linkDataFrameData);
            // 判断缓存中是否存在解送结果, 如果有则直接返回
            PersonInfo cachedPersonInfo = getPersonInfoFromCache(this.guid);
            // A cache hit reports at once, with no authentication and no server traffic.
            if (cachedPersonInfo != null) {
                readCardSuccess(cachedPersonInfo);
                return;
            }

            // clear drops any bytes received after the first frame, and the length is reset for
            // the next frame.
            cacheFirstDataFrame(linkDataFrameData);
            linkDataFrameLength = -1;
            linkBuffer.clear();
            authenticationOk = true;
            break;
        }

        // Reached only when stopWork ended the loop, and the outcome that set it has already been
        // reported.
        if (!authenticationOk) {
            return;
        }

        // 授权并获取解码服务器列表
        try {
            // A thrown message becomes the failure text.
            AuthenticaitonUtil.authenticate(client, deviceId);
        } catch (Exception e) {
            readCardFailed(e.getMessage());
            return;
        }

        servers.clear();
        // The specific servers, when enabled, replace the allocated list instead of adding to it.
        if (useSpecificServer) {
            servers.addAll(specificServers);
        } else {
            servers.addAll(AuthenticaitonUtil.getAllocatedServer());
        }
        if (servers.isEmpty()) {
            readCardFailed("没有可用的解码服务器");
            return;
        }

        // 连接服务器
        boolean connectionOk =false;
        // Servers are tried in list order, with a 2-second connect timeout each; the first one
        // that connects is used.
        for (Server server : servers) {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(server.getIp(), server.getPort()), 2000);
                socket.setTcpNoDelay(true);
                netIn = socket.getInputStream();
                netOut = socket.getOutputStream();
                connectionOk = true;
                break;
            } catch (Exception e) {
                // A failed attempt closes whatever was opened and nulls the fields, so destory()
                // does not close them again.
                try {
                    netIn.close();
                } catch (Exception ex) {
                    Log.e(tag, Log.getStackTraceString(ex));
                } finally {
                    netIn = null;
                }
                try {
                    netOut.close();
                } catch (Exception ex) {
                    Log.e(tag, Log.getStackTraceString(ex));
                } finally {
                    netOut = null;
                }
                try {
                    socket.close();
                } catch (Exception ex) {
                    Log.e(tag, Log.getStackTraceString(ex));
                } finally {
                    socket = null;
                }
                continue;
            }
        }
        if (!connectionOk) {
            readCardFailed("连接解码服务器失败");
            return;
        }
		
        try {
            // 缓存的第一包数据未过期时先上传
            byte[] cachedFirstDataFrame = getCachedFirstDataFrame();
            // The cached start frame is uploaded only if it is under 600 ms old: if authentication
            // and connecting take 450 ms it is sent, and if they take 700 ms nothing is sent here.
            if (cachedFirstDataFrame != null) {
                netOut.write(cachedFirstDataFrame);
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
            readCardFailed("上传数据至解码服务器失败");
            return;
        }

        // The timer measures server silence only; traffic from the device never resets it.
        long lastCommunicationTime = System.currentTimeMillis();
        while (!stopWork) {
            try {
                receiveSize = link.read(receiveBuffer);
            } catch (Exception e) {
                readCardFailed("读卡出现异常:" + e.getMessage());
                return;
            }
            // Device side: each complete frame is forwarded to the server.
            if (receiveSize >= 0) {
                try {
                    linkBuffer.put(receiveBuffer, 0, receiveSize);
                } catch (Exception e) {
                    readCardFailed("设备链路缓冲区溢出");
                    return;
                }
                if (linkDataFrameLength < 0 && linkBuffer.position() >= IDCardCommProtocol.HEADER_LENGTH) {
                    linkDataFrameLength = IDCardCommProtocol.calculateTotalLength(linkBuffer);
                }
                if (linkDataFrameLength > 0 && linkBuffer.position() >= linkDataFrameLength) {
                    linkBuffer.flip();
                    byte[] linkDataFrameData = new byte[linkDataFrameLength];
                    linkBuffer.get(linkDataFrameData, 0, linkDataFrameLength);
                    // A new start frame replaces the guid and is encrypted in place before it is
                    // sent.
                    if (IDCardCommProtocol.isFirstPackage(linkDataFrameData)) {
                        guid = IDCardUtil.getGuid(linkDataFrameData);
                        MelleMexCipher.encryptFirstDataFrame(linkDataFrameData, linkDataFrameLength);
                    }
                    try {
                        netOut.write(linkDataFrameData);
                    } catch (Exception e) {
                        Log.e(tag, Log.getStackTraceString(e));
                        readCardFailed("上传数据至解码服务器失败");
                        return;
                    }
                    linkDataFrameLength = -1;
                    // compact keeps any bytes past the frame: with 900 buffered and a 700-byte
                    // frame, 200 bytes move to the front and writing resumes at position 200.
                    linkBuffer.compact();
                }
            }
            long nowTime = System.currentTimeMillis();
            if (nowTime - lastCommunicationTime > SERVER_RECEIVE_TIMEOUT) {
                readCardFailed("从服务器接收数据超时");
                break;
            }

            try {
                // available() keeps the server read from blocking, so device polling goes on; 0
                // means nothing arrived this pass.
                if (netIn.available() > 0) {
                    receiveSize = netIn.read(receiveBuffer);
                } else {
                    receiveSize = 0;
                }
                if (receiveSize > 0) {
                    lastCommunicationTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                readCardFailed("从解码服务器接收数据异常");
                return;
            }
            // A negative size only comes from end of stream, and the loop keeps polling until the
            // timeout ends it.
            if (receiveSize < 0) {
                continue;
            }
            try {
                netBuffer.put(receiveBuffer, 0, receiveSize);
            } catch (Exception e) {
                readCardFailed("网络缓冲区溢出");
                return;
            }

            if (netDataFrameLength < 0 && netBuffer.position() >= IDCardCommProtocol.HEADER_LENGTH) {
                netDataFrameLength = IDCardCommProtocol.calculateTotalLength(netBuffer);
            }
            if (netDataFrameLength <= 0 || netBuffer.position() < netDataFrameLength) {
                continue;
            }
            netBuffer.flip();
            final byte[] netDataFrameData = new byte[netDataFrameLength];
            netBuffer.get(netDataFrameData, 0, netDataFrameLength);

            // A success frame is decrypted and parsed, tagged with the latest start frame's guid,
            // then cached and reported; the loop ends either way.
            if (IDCardCommProtocol.isSuccessPackage(netDataFrameData)) {
                MelleMexCipher.decryptLastDataFrame(netDataFrameData, netDataFrameLength);
                PersonInfo personInfo = IDCardUtil.getPersonInfo(netDataFrameData);
                if (personInfo == null) {
                    readCardFailed("解析身份信息错误");
                } else {
                    personInfo.setGuid(guid);
                    addPersonInfoToCache(personInfo);
                    readCardSuccess(personInfo);
                }
                break;
            }

            // Up to three fail frames are still forwarded to the device below; the fourth ends the
            // read.
            if (IDCardCommProtocol.isFailPackage(netDataFrameData)) {
                retryCount++;
                if (retryCount > MAX_RETRY_COUNT) {
                    readCardFailed("读卡失败，达到最大重试次数");
                    return;
                }
            }

            // Every server frame that is not a success frame goes down to the device, counted fail
            // frames included.
            try {
                link.write(netDataFrameData, 0, netDataFrameLength);
            } catch (Exception e) {
                readCardFailed("下行数据至设备失败:" + e.getMessage());
                return;
            }
            netDataFrameLength = -1;
            netBuffer.compact();
        }
    }

    private void cacheFirstDataFrame(byte[] dataFrame) {
        // The copy is encrypted, so the array passed in keeps the bytes as read.
        cachedFirstDataFrame = new byte[dataFrame.length];
        System.arraycopy(dataFrame, 0, cachedFirstDataFrame, 0, cachedFirstDataFrame.length);
        MelleMexCipher.encryptFirstDataFrame(cachedFirstDataFrame, cachedFirstDataFrame.length);
        cachedFirstDataFrameTimestamp = System.currentTimeMillis();
    }

    private byte[] getCachedFirstDataFrame() {
        byte[] dataFrame = null;
        long timestamp = System.currentTimeMillis();
        // A frame cached at time t is returned up to t+599 ms and null from t+600 ms on.
        if (timestamp - cachedFirstDataFrameTimestamp < MAX_CACHED_FIRST_DATA_TIME_LIFE_TIME) {
            dataFrame = cachedFirstDataFrame;
        }
        return dataFrame;
    }
}
