/*
 * Reads identity cards and exchanges raw bytes with a SIM card over a selectable transport, driven
 * by intent actions and answered by broadcasts. onStartCommand parses each START_READ_IDCARD or
 * WRITE_TO_SIMCARD intent into a Config and compares it with the previous Config. From that
 * comparison it either hands the open Link to IDReader or SIMReader, or builds a new link through
 * LinkFactory. The link, config and readingIDCard fields are shared by onStartCommand, the OTG
 * connect callbacks, the IDReader listener methods and the SIM read threads. ID card results
 * arrive through onReadCardSuccess and onReadCardFailed; SIM replies come from a background read
 * after each write.
 */
package com.mellemex.cloud.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.Common;
import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.link.LinkFactory;
import com.mellemex.cloud.common.link.OTGLink;
import com.mellemex.cloud.common.reader.IDReader;
import com.mellemex.cloud.common.reader.SIMReader;

import java.io.File;
import java.util.Objects;

public class ReadCardService extends Service implements IDReader.IDReaderListener {
    public static final String tag = "ReadCardService";

    /**
     * Holds one request's transport and server settings. A fresh instance has an empty linkType,
     * so the first request can never match it and always builds a new link.
     */
    public static class Config {
        public boolean useSpecificServer = false;
        public String serverAddress = "";
        public int serverPort = 0;
        public String linkType = "";
        public String bluetoothMac = "";
        public Parcelable nfcParcelable = null;
        public String serialPortDevPath = null;
        public int serialPortBaudRate = -1;
        public int serialPortFlag = -1;

        /**
         * Validates the extras the action needs and throws an Exception whose message is sent back
         * verbatim in the failure broadcast. The SIM branch returns after checking only link type
         * and MAC, accepting OTG and BLUETOOTH, so the serial, NFC and server fields keep their
         * defaults. ID reading also accepts SERIALPORT and NFC. Example: LINK_TYPE "SERIALPORT"
         * with a device path but no SERIALPORT_BAUDRATE leaves the rate at -1 and throws.
         */
        public static Config parseFrom(Context context, Intent intent) throws Exception {
            Config config = new Config();
            String action = intent.getAction();
            if (null == action) {
                throw new Exception("ACTION为NULL");
            }
            if (action.equals("")) {
                throw new Exception("ACTION为空字符串");
            }

            if ("com.mellemex.cloud.WRITE_TO_SIMCARD".equals(action)) {
                config.linkType = intent.getStringExtra("LINK_TYPE");
                config.bluetoothMac = intent.getStringExtra("BLUETOOTH_MAC");

                if (null == config.linkType) {
                    throw new Exception("没有指定连接模式");
                }

                if (!"OTG".equals(config.linkType) && !"BLUETOOTH".equals(config.linkType)) {
                    throw new Exception("未知的或不支持的连接模式:" + config.linkType);
                }

                if ("BLUETOOTH".equals(config.linkType) && null == config.bluetoothMac) {
                    throw new Exception("BLUETOOTH_MAC错误");
                }

                return config;
            } else if ("com.mellemex.cloud.START_READ_IDCARD".equals(action)) {
                config.useSpecificServer = intent.getBooleanExtra("USE_SPECIFIC_SERVER", false);
                config.serverAddress = intent.getStringExtra("SERVER_ADDRESS");
                config.serverPort = intent.getIntExtra("SERVER_PORT", 0);
                config.linkType = intent.getStringExtra("LINK_TYPE");
                config.bluetoothMac = intent.getStringExtra("BLUETOOTH_MAC");
                config.nfcParcelable = intent.getParcelableExtra("NFC_PARCELABLE");
                config.serialPortDevPath = intent.getStringExtra("SERIALPORT_DEV_PATH");
                config.serialPortBaudRate = intent.getIntExtra("SERIALPORT_BAUDRATE", -1);
                config.serialPortFlag = intent.getIntExtra("SERIALPORT_FLAG", -1);

                // A missing address becomes "", so the equals check below and the later
                // addSpecificServer call never see null.
                if (null == config.serverAddress) {
                    config.serverAddress = "";
                }

                // Address and port are only checked when USE_SPECIFIC_SERVER is true; otherwise ""
                // and 0 pass through unchanged.
                if (config.useSpecificServer) {
                    if (config.serverAddress.equals("") || config.serverPort == 0) {
                        throw new Exception("指定使用特定的服务器时，服务器的地址或端口错误");
                    }
                }

                if (null == config.linkType) {
                    throw new Exception("没有指定连接模式");
                }

                if (!"SERIALPORT".equals(config.linkType) && !"OTG".equals(config.linkType) && !"NFC".equals(config.linkType) && !"BLUETOOTH".equals(config.linkType)) {
                    throw new Exception("未知的连接模式:" + config.linkType);
                }

                if ("BLUETOOTH".equals(config.linkType) && null == config.bluetoothMac) {
                    throw new Exception("BLUETOOTH_MAC错误");
                }
                if ("NFC".equals(config.linkType) && null == config.nfcParcelable) {
                    throw new Exception("NFC_PARCELABLE错误");
                }
                if ("SERIALPORT".equals(config.linkType)) {
                    if (null == config.serialPortDevPath || config.serialPortDevPath.equals("")) {
                        throw new Exception("SERIALPORT_DEV_PATH没有指定");
                    }
                    if (config.serialPortBaudRate == -1) {
                        throw new Exception("SERIALPORT_BAUDRATE没有指定");
                    }
                }
            } else {
                throw new Exception("错误的ACTION");
            }
            return config;
        }
    }
    /**
     * Set when a START_READ_IDCARD request is accepted and cleared by readIDCardSuccess or
     * readIDCardFailed. It is volatile because it is written from reader and connect callbacks as
     * well as from onStartCommand.
     */
    volatile boolean readingIDCard = false;
    IDReader idReader;
    SIMReader simReader;
    /**
     * The currently open transport, or null. It is normally released through destroyLink, but the
     * OTG connect-failure callbacks clear it directly.
     */
    Link link;
    /**
     * Config of the latest accepted request. The reuse check, both create methods and
     * onReadCardSuccess read the transport fields from here.
     */
    Config config;

    @Override
    public void onCreate() {
        super.onCreate();
        Common.init(this);
        // The service registers itself as listener, so every finished ID card read lands in
        // onReadCardSuccess or onReadCardFailed.
        idReader = new IDReader(this);
        idReader.setListener(this);
        simReader = new SIMReader();
        config = new Config();
        link = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Always drops any old link first, then builds one for config.linkType. Bluetooth, NFC and
     * serial connect synchronously and start reading at once. OTG connects asynchronously and
     * starts reading only in onConnectSuccess. Any connect or start exception tears the link down
     * and reports the stack trace as the error, which also clears readingIDCard.
     */
    private void createLinkAndStartReadIDCard() {
        destroyLink();
        if (config.linkType.equals("BLUETOOTH")) {
            link = LinkFactory.createBluetoothLink(config.bluetoothMac);
            try {
                link.connect();
                idReader.setLink(link);
                idReader.startReadCard();
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                destroyLink();
                readIDCardFailed(Log.getStackTraceString(e));
            }

        } else if (config.linkType.equals("OTG")) {
            link = LinkFactory.createOTGLink(this);
            OTGLink otgLink = (OTGLink) link;
            otgLink.setListener(new OTGLink.OTGLinkListener() {
                @Override
                public void onConnectSuccess() {
                    idReader.setLink(link);
                    idReader.startReadCard();
                }

                @Override
                public void onConnectFailed(String errMsg) {
                    // Only the reference is cleared here, without calling disconnect. The failure
                    // report clears readingIDCard so a new start is accepted.
                    link = null;
                    readIDCardFailed(errMsg);
                }
            });
            try {
                otgLink.connect();
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                destroyLink();
                readIDCardFailed(Log.getStackTraceString(e));
            }
        } else if (config.linkType.equals("NFC")) {
            // NFC_PARCELABLE is expected to be the android.nfc.Tag of the card; parseFrom only
            // checked it for null.
            link = LinkFactory.createExNFCLink((Tag) config.nfcParcelable);
            try {
                link.connect();
                idReader.setLink(link);
                idReader.startReadCard();
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                destroyLink();
                readIDCardFailed(Log.getStackTraceString(e));
            }
        } else if (config.linkType.equals("SERIALPORT")) {
            link = LinkFactory.createSerialPortLink(new File(config.serialPortDevPath), config.serialPortBaudRate, config.serialPortFlag);
            try {
                link.connect();
                idReader.setLink(link);
                idReader.startReadCard();
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                destroyLink();
                readIDCardFailed(Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Uses the same link handling as ID reading, but serves only Bluetooth and OTG, and any other
     * type fails without opening a link. After each write the reply is read on a new thread, so
     * onStartCommand, which Android calls on the main thread, does not wait for it. A null reply
     * tears down the link and reports failure. A non-null reply is broadcast and the link is kept
     * for reuse.
     */
    private void createLinkAndWriteToSIMCard(byte[] data) {
        destroyLink();
        if (config.linkType.equals("BLUETOOTH")) {
            link = LinkFactory.createBluetoothLink(config.bluetoothMac);
            try {
                link.connect();
                simReader.setLink(link);
                simReader.write(data, 0, data.length);
                new Thread() {
                    @Override
                    public void run() {
                        byte[] result = simReader.read();
                        if (null == result) {
                            destroyLink();
                            simCardFailed("SIM卡没有返回数据");
                        } else {
                            simCardSuccess(result);
                        }
                    }
                }.start();
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                destroyLink();
                simCardFailed(Log.getStackTraceString(e));
            }

        } else if (config.linkType.equals("OTG")) {
            link = LinkFactory.createOTGLink(this);
            OTGLink otgLink = (OTGLink) link;
            otgLink.setListener(new OTGLink.OTGLinkListener() {
                @Override
                public void onConnectSuccess() {
                    try {
                        simReader.setLink(link);
                        simReader.write(data, 0, data.length);
                        new Thread() {
                            @Override
                            public void run() {
                                byte[] result = simReader.read();
                                if (null == result) {
                                    destroyLink();
                                    simCardFailed("SIM卡没有返回数据");
                                } else {
                                    simCardSuccess(result);
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        Log.e(tag, Log.getStackTraceString(e));
                        destroyLink();
                        simCardFailed(Log.getStackTraceString(e));
                    }
                }

                @Override
                public void onConnectFailed(String errMsg) {
                    link = null;
                    simCardFailed(errMsg);
                }
            });
            try {
                otgLink.connect();
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                destroyLink();
                simCardFailed(Log.getStackTraceString(e));
            }
        } else {
            simCardFailed("SIM卡不支持NFC读写");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        try {
            // A null intent, as after a sticky restart, makes getAction throw. Like a null or
            // empty action, it is ignored and START_NOT_STICKY is returned.
            action = intent.getAction();
        } catch (Exception e) {
            return START_NOT_STICKY;
        }
        if (null == action) {
            return START_NOT_STICKY;
        }
        if (action.equals("")) {
            return START_NOT_STICKY;
        }

        // Cancel asks the reader to stop but leaves the link and the service running; any
        // exception is ignored.
        if ("com.mellemex.cloud.CANCEL_READ_IDCARD".equals(action)) {
            try {
                idReader.cancelReadCard();
            } catch (Exception e) {
            }
            return START_STICKY;
        }
        
        // Stop is the only action that tears down both reader and link and ends the service, and
        // START_NOT_STICKY keeps it from being restarted.
        if ("com.mellemex.cloud.STOP_READ_IDCARD".equals(action)) {
            try {
                idReader.destroy();
            } catch (Exception e) {
            }
            destroyLink();
            this.stopSelf();
            return START_NOT_STICKY;
        }

        if ("com.mellemex.cloud.WRITE_TO_SIMCARD".equals(action)) {
            // A missing or empty payload is rejected before parsing, so the current config and
            // link stay untouched.
            byte[] data = intent.getByteArrayExtra("DATA");
            if (null == data) {
                simCardFailed("DATA为NULL");
                return START_STICKY;
            }
            if (data.length == 0) {
                simCardFailed("DATA为空");
                return START_STICKY;
            }

            Config oldConfig = config;
            Config newConfig = null;
            try {
                newConfig = Config.parseFrom(this, intent);
            } catch (Exception e) {
                simCardFailed(e.getMessage());
                return START_STICKY;
            }

            // reuse the current link only if the link type and device are unchanged and it is still
            // connected
            boolean needReconnect;

            // Example: an OTG write followed by another OTG write without BLUETOOTH_MAC compares
            // null with null. If the link is still connected, it is written again without
            // reconnecting. Switching to BLUETOOTH, or to another MAC, forces a new link.
            if (oldConfig.linkType.equals(newConfig.linkType) && Objects.equals(oldConfig.bluetoothMac, newConfig.bluetoothMac)) {
                if (link != null) {
                    if (link.isConnected()) {
                        needReconnect = false;
                    } else {
                        needReconnect = true;
                    }
                } else {
                    needReconnect = true;
                }
            } else {
                needReconnect = true;
            }

            // Stored before the create method runs, because createLinkAndWriteToSIMCard reads
            // linkType and bluetoothMac from this field.
            config = newConfig;

            if (needReconnect) {
                createLinkAndWriteToSIMCard(data);
            } else {
                try {
                    simReader.setLink(link);
                    simReader.write(data, 0, data.length);

                    new Thread() {
                        @Override
                        public void run() {
                            byte[] result = simReader.read();
                            if (null == result) {
                                destroyLink();
                                simCardFailed("SIM卡没有返回数据");
                            } else {
                                simCardSuccess(result);
                            }
                        }
                    }.start();
                } catch (Exception e) {
                    Log.e(tag, Log.getStackTraceString(e));
                    destroyLink();
                    simCardFailed(Log.getStackTraceString(e));
                }
            }
        }

        if ("com.mellemex.cloud.START_READ_IDCARD".equals(action)) {
            // A start that arrives while a read is running is ignored without any broadcast. The
            // flag is set before parsing, and a parse failure clears it again through
            // readIDCardFailed.
            if (!readingIDCard) {
                readingIDCard = true;

                Config oldConfig = config;
                Config newConfig = null;
                try {
                    newConfig = Config.parseFrom(this, intent);
                } catch (Exception e) {
                    readIDCardFailed(e.getMessage());
                    return START_STICKY;
                }

                // Server settings are applied on every accepted start, whether the link is reused
                // or rebuilt.
                idReader.setUseSpecificServer(newConfig.useSpecificServer);
                idReader.addSpecificServer(newConfig.serverAddress, newConfig.serverPort);

                boolean needReconnect;
                // For ID reads, the NFC tag and the serial device path also take part in the
                // comparison; baud rate and flag do not.
                if (oldConfig.linkType.equals(newConfig.linkType) && Objects.equals(oldConfig.bluetoothMac, newConfig.bluetoothMac)
                        && Objects.equals(oldConfig.nfcParcelable, newConfig.nfcParcelable)
                        && Objects.equals(oldConfig.serialPortDevPath, newConfig.serialPortDevPath)) {
                    if (link != null) {
                        if (link.isConnected()) {
                            needReconnect = false;
                        } else {
                            needReconnect = true;
                        }
                    } else {
                        needReconnect = true;
                    }
                } else {
                    needReconnect = true;
                }

                // Stored before createLinkAndStartReadIDCard, which takes the transport fields
                // from config.
                config = newConfig;

                if (needReconnect) {
                    createLinkAndStartReadIDCard();
                } else {
                    idReader.setLink(link);
                    idReader.startReadCard();
                }
            }
        }


        // WRITE_TO_SIMCARD and unmatched actions also end here, keeping the service sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases reader and link even when the system stops the service without a STOP action;
        // reader errors are ignored so the link is still closed.
        try {
            idReader.destroy();
        } catch (Exception e) {
        }
        destroyLink();
        super.onDestroy();
    }

    /**
     * With a null link, the NullPointerException from disconnect is swallowed like any disconnect
     * error, so this can be called in any state. The reference is always cleared in finally.
     */
    private void destroyLink() {
        try {
            link.disconnect();
        } catch (Exception e) {
        } finally {
            link = null;
        }
    }

    /**
     * SIM results share the FINISH_READ_SIMCARD action and are told apart by READ_SIMCARD_RESULT.
     * Failure carries ERROR_MESSAGE, and success carries the raw reply bytes in DATA.
     */
    private void simCardFailed(String errorMessage) {
        Intent finishIntent = new Intent("com.mellemex.cloud.FINISH_READ_SIMCARD");
        finishIntent.putExtra("READ_SIMCARD_RESULT", false);
        finishIntent.putExtra("ERROR_MESSAGE", errorMessage);
        sendBroadcast(finishIntent);
    }

    private void simCardSuccess(byte[] data) {
        Intent result = new Intent("com.mellemex.cloud.FINISH_READ_SIMCARD");
        result.putExtra("READ_SIMCARD_RESULT", true);
        result.putExtra("DATA", data);
        sendBroadcast(result);
    }

    /**
     * readingIDCard is cleared after sending, so the next START_READ_IDCARD is accepted.
     */
    private void readIDCardFailed(String errorMessage) {
        Intent finishIntent = new Intent("com.mellemex.cloud.FINISH_READ_IDCARD");
        finishIntent.putExtra("READ_IDCARD_RESULT", false);
        finishIntent.putExtra("ERROR_MESSAGE", errorMessage);
        sendBroadcast(finishIntent);
        readingIDCard = false;
    }

    private void readIDCardSuccess(PersonInfo personinfo) {
        Intent result = new Intent("com.mellemex.cloud.FINISH_READ_IDCARD");
        result.putExtra("READ_IDCARD_RESULT", true);
        result.putExtra("NAME", personinfo.getName());
        result.putExtra("SEX", personinfo.getSex());
        result.putExtra("NATION", personinfo.getNation());
        result.putExtra("BIRTHDAY", personinfo.getBirthday());
        result.putExtra("IDNUMBER", personinfo.getIdNumber());
        result.putExtra("ADDRESS", personinfo.getAddress());
        result.putExtra("TERM_BEGIN", personinfo.getTermBegin());
        result.putExtra("TERM_END", personinfo.getTermEnd());
        result.putExtra("ISSUE_AUTHORITY", personinfo.getIssueAuthority());
        result.putExtra("GUID", personinfo.getGuid());
        result.putExtra("PHOTO", personinfo.getPhoto());
        result.putExtra("FINGER_PRINT", personinfo.getFingerPrint());
        // Only this success broadcast is limited to the app's own package; the failure broadcast
        // has no package set.
        result.setPackage(getPackageName());
        sendBroadcast(result);
        readingIDCard = false;
    }

    @Override
    public void onReadCardSuccess(PersonInfo personInfo) {
        // An NFC tag link is closed after each successful read, while other transports stay open
        // for reuse by the next start request.
        if (config.linkType.equals("NFC")) {
            destroyLink();
        }
        readIDCardSuccess(personInfo);
    }

    @Override
    public void onReadCardFailed(String errorMessage) {
        // Every failed read closes the link, so the next start request always reconnects.
        destroyLink();
        readIDCardFailed(errorMessage);
    }
}
