/*
 * Manages one label printer: it opens the printer over Bluetooth or Wi-Fi, identifies the device
 * and picks a driver, runs a heartbeat, exposes setting and query calls, and feeds print jobs page
 * by page. openPrinterByAddress2 picks a transport from the Bluetooth name. For socket printers,
 * checkPrinterConnect runs the handshake, the model query and the status read, builds the driver
 * through createDriver or BasePrinterImpl, and then starts a HeartbeatThread. Most setters and
 * getters return -3 for the three non-socket printer types and -1 without a ready connection, and
 * they switch PrintStateHolder off around their exchange. A job runs startJob2 (label type, mode,
 * density, then a PrintQueue worker), then commitData2 or commitData3 to queue pages, then
 * endPrint or cancelPrint; printerType, printerInfo, statusTask and connectMode are static, so
 * every instance shares them.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.BasePrintTask;
import com.melbebex.www.jcprintersdk.BasePrinterImpl;
import com.melbebex.www.jcprintersdk.BluetoothConnection;
import com.melbebex.www.jcprintersdk.BluetoothPrintConnector;
import com.melbebex.www.jcprintersdk.BluetoothPrinterAdapter;
import com.melbebex.www.jcprintersdk.DetongPrinterFactory;
import com.melbebex.www.jcprintersdk.HeartbeatThread;
import com.melbebex.www.jcprintersdk.LpapiPrintTask;
import com.melbebex.www.jcprintersdk.PageBitmapPrintTask;
import com.melbebex.www.jcprintersdk.PageQuantity;
import com.melbebex.www.jcprintersdk.PrintCommands;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrintStateHolder;
import com.melbebex.www.jcprintersdk.PrinterComponentFactory;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.ProtocolV3PrinterTask;
import com.melbebex.www.jcprintersdk.ProtocolV4PrinterTask;
import com.melbebex.www.jcprintersdk.ProtocolV4PrinterTask2;
import com.melbebex.www.jcprintersdk.PrinterModelC;
import com.melbebex.www.jcprintersdk.PrinterFactory2;
import com.melbebex.www.jcprintersdk.PrinterModel;
import com.melbebex.www.jcprintersdk.PrinterVersionFactoryV2;
import com.melbebex.www.jcprintersdk.TypedPrinterProvider;
import com.melbebex.www.jcprintersdk.PrinterVersionFactory;
import com.melbebex.www.jcprintersdk.PrinterComponentFactory3;
import com.melbebex.www.jcprintersdk.PrinterComponentFactory4;
import com.melbebex.www.jcprintersdk.PrinterModelFactory;
import com.melbebex.www.jcprintersdk.PrinterFamilyFactory;
import com.melbebex.www.jcprintersdk.PrinterFactory3;
import com.melbebex.www.jcprintersdk.NewPrinterFamilyFactory;
import com.melbebex.www.jcprintersdk.LegacyPrinterFactory2;
import com.melbebex.www.jcprintersdk.PrinterModelA;
import com.melbebex.www.jcprintersdk.RfidPrinterFactory;
import com.melbebex.www.jcprintersdk.PrinterFactoryByModel;
import com.melbebex.www.jcprintersdk.PrinterDriver;
import com.melbebex.www.jcprintersdk.LegacyPrinterFactory;
import com.melbebex.www.jcprintersdk.PrinterFactory;
import com.melbebex.www.jcprintersdk.VersionedPrinter;
import com.melbebex.www.jcprintersdk.SocketPrinterConnection;
import com.melbebex.www.jcprintersdk.ZpPrintTask;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteResolveUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;
import com.melbebex.www.jcprintersdk.util.FileUtil;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.WifiSupport;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印机操作类
 */

public class JCPrinter {


    private static final String TAG = JCPrinter.class.getSimpleName();
    /**
     * 提前终止的异常
     */
    public static class PrinterException extends RuntimeException {
        /**
         * Code carried out of page generation; commitData4 catches this exception and passes
         * errorCode to the queue's internal onError, which cancels the job and reports errorCode
         * shifted right by 8.
         */
        public int errorCode;

        public PrinterException(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * MAC address or IP of the current printer. It is emptied by resetConnection, clearState and
     * closePrinter2, and openPrinterByAddress2 compares it with the requested address to spot a
     * repeat connect to the same device.
     */
    public String address = "";
    // 连接方式 0:蓝牙  1:wifi
    public static int connectMode = 0;
    /**
     * 当前打印机的连接接口
     */
    public volatile PrinterConnection connection;

    /**
     * 相关接口
     */
    public Callback callback;
    /**
     * Callback of the current job, stored by startJob2; PrintQueue.callback forwards buffer,
     * progress and cancel events to it without a null check, so the queue's forwarding relies on
     * startJob2 having run first.
     */
    public PrintCallback printCallback;
    /**
     * Posts job errors to the main thread from reportError, startJob2 and the queue's onError; it
     * uses the same looper as uiHandler.
     */
    public final Handler mainHandler;

    /**
     * 当前打印机的实现代理类
     */
    public volatile PrinterComponentFactory printerDriver;
    //打印机名字
    public volatile String printerName = "";
    //打印机类型
    public static volatile int printerType = -1;
    //是否支持双色
    public volatile int supportColor = 0;
    //打印机信息
    public static PrinterInfo printerInfo = new PrinterInfo();
    /**
     * 打印机的配置信息
     */
    public ConfigBean configBean;

    //心跳包发送任务(定时任务)
    public static HeartbeatThread statusTask;

    /**
     * 打印状态: 空闲
     */
    private static final int STATE_IDLE = 0;
    /**
     * 打印状态: 准备打印
     */
    private static final int STATE_START = 1;
    /**
     * 打印状态: 暂停打印
     */
    private static final int STATE_PAUSE = 2;
    /**
     * 打印状态: 结束打印
     */
    private static final int STATE_DONE = 3;
    /**
     * 打印状态: 打印失败
     */
    private static final int STATE_FAIL = 4;

    /**
     * Job state, one of the STATE_ constants. startJob2 proceeds only from STATE_IDLE and sets
     * STATE_START; commitData2 accepts pages in START or PAUSE; the polling loop exits on IDLE or
     * DONE; cancelPrint, endPrint, reportError and resetPrintState bring it back to IDLE.
     */
    public volatile int printState = STATE_IDLE;

    /**
     * Used only by removeDetongLifecycleCallbacks to run its reflection step 1000 ms later on the
     * main thread.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Time of the last successful socket connect in openPrinterByAddress2; a repeat request for
     * the same address within 3000 ms of it may keep the existing link instead of reconnecting.
     */
    public long lastConnectTime = 0;

    /**
     * Executor of the current print loop. waitDataCommit and waitDataCommitNew replace it at each
     * job start, endPrint and cancelPrint shut it down and set it to null, and the queue's onError
     * shuts down any that remains.
     */
    public ExecutorService executor = null;

    /**
     * 标签类型
     */
    public int labelType;

    /**
     * One queue per printer object, reused by every job; its deque and page counter are reset each
     * time a wait method starts a new loop.
     */
    public final PrintQueue printQueue = new PrintQueue();

    /**
     * Set by initFonts before the directory is created, so it keeps its value even when copying
     * the font assets fails; initImageProcessing falls back to it when no path is given.
     */
    public String fontDir = "";

    /**
     * app上下文对象
     */
    public Application application;

    /**
     * Keeps the connection-level callback only; the application, font directory, connection and
     * driver are set later by initFonts and the open methods.
     */
    public JCPrinter(Callback callback) {
        this.callback = callback;
        mainHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * 蓝牙状态的监听广播
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        // The receiver is registered for three actions, but only ACTION_STATE_CHANGED with
        // STATE_OFF is acted on; discovery start and ACL disconnect broadcasts arrive here and
        // fall through.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    //蓝牙状态改变
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (blueState == BluetoothAdapter.STATE_OFF) {
                        // The receiver unregisters itself on Bluetooth off, so it fires once per
                        // registration; openPrinterByAddress2 registers it again after its next
                        // socket connect.
                        context.unregisterReceiver(bluetoothReceiver);
                        //蓝牙关闭,并且不是Wifi连接,关闭连接
                        if (connection != null && connectMode == 0) {
                            // Only a Bluetooth socket (connectMode 0) is dropped; a Wi-Fi
                            // connection stays open when Bluetooth is switched off.
                            connection.disconnect();
                        }
                        PrintLog.logError(TAG, "onReceive", "收到关闭蓝牙广播");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 检查常规打印机是否连接网络
     *
     * @param targetPrinterVersion 指定判断打印机版本
     * @return  结果值
     */
    public final int checkPrinterConnect(int targetPrinterVersion) {
        // Handshake verdict: 0 for a reply matching one of the three version patterns, -4 for the
        // firmware-error reply (connect goes on), -3 for a busy reply, and -1 when nothing
        // matched.
        int checkResult = -1;

        byte[] result;
        // Protocol version from the handshake (0, 1 or 2), later replaced by the status reply's
        // version when that is positive; it chooses the driver kind, the heartbeat kind and
        // whether the config block is read.
        int printerVer = 0;
        // Offset of the status-reply header inside result; stays -1 when the header is not found
        // and for handshake versions below 2.
        int resultPosition = -1;
        //初始化连接是否成功
        try {
            //判断socket是否准备好
            if (!isConnectionReady()) {
                // With no usable socket the model code goes back to -1, so later type checks treat
                // the printer as unrecognised.
                callback.onDisConnect();
                printerType = -1;
                return -1;
            }
            // The reply is tested against the known patterns in order, so the first pattern
            // contained in it decides the version; a busy reply is recognised only by its head
            // within the first 8 bytes as passed here.
            result = DataSend.getConnectData(connection.getOutputStream(),
                    connection.getInputStream());

            if (DataCheck.isContainData(result, PrintCommands.CONNECT_RESPONSE_V0)) {
                //连接正常
                checkResult = 0;
                printerVer = 0;
            } else if (DataCheck.isContainData(result, PrintCommands.CONNECT_RESPONSE_V1)) {
                //连接正常
                checkResult = 0;
                printerVer = 1;
            } else if (DataCheck.isContainData(result, PrintCommands.CONNECT_RESPONSE_V2)) {
                //连接正常
                checkResult = 0;
                printerVer = 2;
            } else if (DataCheck.isContainData(result, PrintCommands.CONNECT_RESPONSE_FIRM_ERROR)) {
                //固件异常, 连接继续
                checkResult = -4;
            } else if (DataCheck.isContainDataHead(result, PrintCommands.BUSY_RESPONSE_HEAD, 8)) {
                //打印机忙碌
                checkResult = -3;
            }
            // Busy (-3) and unmatched (-1) both close the socket and return; -4 continues to the
            // model query exactly like a normal reply.
            if (checkResult != 0 && checkResult != -4) {
                if (checkResult == -1) {
                    //连接异常
                    disconnectSocket();
                    return -1;
                }
                PrintLog.logInfo(TAG, "checkPrinterConnect", "打印机忙碌-退出连接");
                disconnectSocket();
                return -3;
            }
            //获取打印机型号
            printerType = queryPrinterType(targetPrinterVersion);

            // queryPrinterType gives -1 when the reply carries no query header or cannot be
            // classified, and the socket is then closed.
            if (printerType == -1) {//无法识别打印机型号
                disconnectSocket();
                return -1;
            }
            // Placeholder so result is not null for handshake versions below 2; its contents are
            // only read inside the later printerVer >= 2 block.
            result = new byte[80];
            //获取颜色信息
            if (printerVer >= 2) {
                // Status query; the fields below are read at fixed offsets from the located
                // header, and the byte three past the header gates which fields are read: 13 or
                // more for color and protocol, 10 or more for chunk parameters.
                result = DataSend.getPrinterStatusData(getOutputStream(), getInputStream());
                //获取结果角标
                resultPosition = DataResolveUtil.getByteIndexOf(result, new byte[]{85, 85, -75});

                // Color support and protocol version are read only when that gate byte is at least
                // 13; a resolved version of 0 or less leaves the handshake version in place.
                if (resultPosition != -1 && result[resultPosition + 3] >= 13) {
                    supportColor = ByteResolveUtil.resolveSupportColor(result, resultPosition);
                    int version = ByteResolveUtil.resolveProtocolVersion(result, resultPosition);
                    if (version > 0) {
                        printerVer = version;
                    }
                }
            }
            //根据连接的打印机版本,重新构建打印任务
            if (printerVer >= 4) {
                // Protocol 4 and above use one generic driver for every model; lower versions go
                // through the model switch in createDriver.
                printerDriver = new BasePrinterImpl(printerVer);
            } else {
                // createDriver may also rewrite printerType to a family code when the exact model
                // is not listed.
                printerDriver = createDriver(targetPrinterVersion, printerVer, callback);
            }
            // Only createDriver can yield null here, for a model whose high byte matches no known
            // family; the connection is then reset and a disconnect reported.
            if (printerDriver == null) {
                resetConnection();
                callback.onDisConnect();
                return -1;
            }
        } catch (PrinterException e) {
            callback.onDisConnect();
            return -1;
        }

        //设置颜色
        if (printerVer >= 2) {
            // Exceptions while reading packet and config parameters are logged and swallowed, so
            // the connection still completes with the driver's defaults; the explicit -1 returns
            // inside, for a missing or unparsable config, still abort it.
            try {
                // Model 775 on a VersionedPrinter driver is handed the software version string
                // read from the printer before any packet parameters are set.
                if (printerType == 775 && this.printerDriver instanceof VersionedPrinter) {
                    //获取打印机软件版本
                    String numStr = getSoftwareVersion();
                    ((VersionedPrinter) this.printerDriver).setSoftwareVersion(numStr);
                }
                //设置缓存和颜色
                ProtocolV3PrinterTask printerTask = ((ProtocolV3PrinterTask) printerDriver.getPrintTask());
                // Gate byte saved for the Wi-Fi packet-size parse below, which runs only when it
                // is above 0x0f (15).
                int dataSize = result[resultPosition + 3];
                if (resultPosition != -1) {
                    // Cache and packet sizes from the status reply configure the task; the cast
                    // above assumes a ProtocolV3PrinterTask, and any ClassCastException ends in
                    // the catch with defaults kept.
                    printerTask.setPacketSize(ByteResolveUtil.resolveSingleColorMaxCacheSize(result, resultPosition),
                            ByteResolveUtil.resolvePacketSize(result, resultPosition));
                    printerTask.onPrintProgress(supportColor);

                    // Chunk length and interval come from the status reply only when the gate byte
                    // is at least 10; the Wi-Fi parse below can overwrite both values.
                    if (result[resultPosition + 3] >= 10) {
                        printerTask.setChunkParams(ByteResolveUtil.resolveSendPacketLength(result, resultPosition),
                                ByteResolveUtil.resolvePacketInterval(result, resultPosition));
                    }

                    // The double-color cache size is applied as a page width limit, and only on a
                    // ProtocolV4PrinterTask.
                    if (supportColor > 0) {
                        int doubleSize = ByteResolveUtil.resolveDoubleColorMaxCacheSize(result, resultPosition);
                        if (printerDriver.getPrintTask() instanceof ProtocolV4PrinterTask) {
                            ((ProtocolV4PrinterTask) printerDriver.getPrintTask()).setPageWidthLimit(doubleSize);
                        }
                    }
                }

                //获取包大小
                if (targetPrinterVersion == 1 && dataSize > 0x0f) {
                    // Variable-length walk for the Wi-Fi path (targetPrinterVersion 1): the byte
                    // at header+20 is one length L1, the byte at header+20+L1+1 a second length
                    // L2, and the packet fields start at header+19+L1+1+L2.
                    int loopIndex = resultPosition + 20;
                    //Mac地址长度
                    int macadrLength = ByteUtil.byte2int(result[loopIndex]);
                    //硬件信息长度
                    int hardWareInfoLength = ByteUtil.byte2int(result[loopIndex + macadrLength + 1]);
                    // Example: header at 0, L1 6 and L2 4 give 30; chunk length is then bytes 32
                    // and 33 read high byte first (0x01, 0x00 gives 256) and the interval is byte
                    // 34.
                    int packageInfoIndex = resultPosition + 19 + macadrLength + 1 + hardWareInfoLength;
                    //获取分包大小
                    int sendPackageLength = (ByteUtil.byte2int(result[packageInfoIndex + 2]) << 8) + ByteUtil.byte2int(result[packageInfoIndex + 3]);
                    //获取分包延时
                    int sendPackageIntervalTime = ByteUtil.byte2int(result[packageInfoIndex + 4]);
                    //设置分包大小
                    printerTask.setChunkParams(sendPackageLength, sendPackageIntervalTime);
                }


                // Protocol 4 printers also send a config block; a reply without the config header
                // drops the whole connection instead of keeping defaults.
                if (printerVer >= 4) {
                    //获取打印机配置
                    byte[] configData = DataSend.getPrinterConfigData(getOutputStream(), getInputStream());
                    int configIndex = DataResolveUtil.getByteIndexOf(configData, PrintCommands.PRINTER_CONFIG_HEAD);
                    if (configIndex == -1) {
                        resetConnection();
                        callback.onDisConnect();
                        return -1;
                    }
                    // The config is parsed and applied only for BasePrinterImpl, which is the
                    // driver built above for protocol 4 and higher.
                    if (printerDriver instanceof BasePrinterImpl) {
                        configBean = ByteResolveUtil.resolvePrinterConfig(configData, configIndex);
                        if (configBean == null) {
                            resetConnection();
                            callback.onDisConnect();
                            return -1;
                        }
                        ((BasePrinterImpl) printerDriver).applyConfig(configBean);
                    }
                }
            } catch (Exception e) {
                PrintLog.logInfo("JCPrinter", "checkPrinterConnect", "set packet param error");
            }
        }
        // Reaching here means a driver exists; onConnectSuccess is reported before the heartbeat
        // starts and before any firmware-error notice.
        try {
            //更新打印机信息
            printerInfo.refreshData();
            //连接成功
            callback.onConnectSuccess(address, connectMode);

            //开启状态心跳
            if (printerVer >= 3) {
                // Protocol 3 and higher use the status heartbeat with printerVer as its command
                // type; older ones get the idle heartbeat with type 0, and only for the models
                // listed in startHeartbeat.
                startStatusTask(connection,
                        callback, PrintCommands.STATUS_HEARTBEAT, printerType, targetPrinterVersion, printerVer);
            } else {
                //开始空闲心跳
                startHeartbeat(targetPrinterVersion, callback);
            }

            // The -4 case still returns 0: the printer is usable and the firmware problem is
            // reported through its own callback.
            if (checkResult == -4) {
                callback.onFirmErrors();
            }
            return 0;
        } catch (PrinterException e) {
            callback.onDisConnect();
            return -1;
        }
    }

    /**
     * 异常发生,断开连接
     */
    public final void disconnectSocket() {
        //判断socket是否准备好
        if (!connection.isReady()) {
            // When the socket is already not ready nothing is disconnected, printerInfo is left as
            // is and no onDisConnect is sent.
            return;
        }
        connection.disconnect();
        printerInfo.refreshData();
        callback.onDisConnect();
    }

    /**
     * 获取德通的状态
     *
     * @return returnValue
     */
    public final boolean isDetongConnected() {
        if (printerDriver == null) {
            return false;
        }
        // The cast requires a DetongPrinterFactory driver, so callers use this only for type 99; a
        // null state, Disconnected and Connecting all count as not connected.
        IDzPrinter.PrinterState e = ((DetongPrinterFactory) printerDriver).getLpapiInstance().getPrinterState();
        if (e == null) {
            return false;
        } else {
            return !e.equals(IDzPrinter.PrinterState.Disconnected)
                    && !e.equals(IDzPrinter.PrinterState.Connecting);
        }
    }

    public final boolean isBluetoothPrinterReady() {
        try {
            // Only adapter state 3 counts as ready; any exception, including a ClassCastException
            // from a driver of another class, gives false.
            return ((BluetoothPrinterAdapter) printerDriver).getPrintersState() == 3;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否已经连接socket 并且是否准备好
     *
     * @return 1/true 0/false
     */
    public final boolean isConnectionReady() {
        if (connection == null) {
            return false;
        }
        // A null stream or a socket that is not ready fails at once; only after that does the
        // method ask the connection or heartbeat about the link.
        if (!connection.isReady() || connection.getOutputStream() == null ||
                connection.getInputStream() == null) {
            PrintLog.logInfo(TAG, "isInitForConnectSuccess",
                    "socket连接状态为未连接");
            return false;
        } else {
            // With an application set, every readiness check calls connect(application) and
            // returns its result, so each setter and getter in this class passes through that
            // call.
            if (application != null) {
                return connection.connect(application);
            } else {
                if (statusTask != null) {
                    return statusTask.getConnected();
                }
                // Last fallback when no application and no heartbeat exist: the default adapter
                // being enabled stands in for the link state.
                return BluetoothAdapter.getDefaultAdapter().isEnabled();
            }
        }
    }

    /**
     * 常规打印机的创建
     *
     * @param targetPrinterVersion 预定的打印机接口类型
     * @param printerVersion       实际的打印机接口类型
     * @param callback             相关回调接口
     * @return 相关的接口对象
     */
    public final PrinterComponentFactory createDriver(int targetPrinterVersion, int printerVersion,
                                                      Callback callback) {

        // Exact model codes map to a driver class, several sharing one (4096 and 4864 both give
        // PrinterFactory3); printerType is left unchanged on this path.
        switch (printerType) {
            case 256:
            case 257:
            case 258:
                return new TypedPrinterProvider(printerVersion);
            case 260:
            case 262:
                return new PrinterComponentFactory3(printerVersion);
            case 512:
            case 514:
            case 1536:
                return new PrinterFactoryByModel(printerVersion);
            case 513:
                return new PrinterDriver(printerVersion);
            case 768:
            case 769:
            case 770:
                return new LegacyPrinterFactory(printerVersion);
            case 771:
            case 772:
            case 776:
                return new PrinterFactory(printerVersion);
            case 775:
                return new VersionedPrinter(printerVersion);
            case 1025:
                return new PrinterModelC(printerVersion);
            case 1792:
                return new PrinterFactory2(printerVersion);
            case 2049:
            case 2050:
            case 2051:
            case 2052:
                return new PrinterModel(printerVersion);
            case 2304:
                return new PrinterVersionFactoryV2(printerVersion);
            case 2560:
                return new PrinterVersionFactory(printerVersion);
            case 2816:
                return new PrinterComponentFactory4(printerVersion);
            case 3584:
                return new PrinterModelFactory(printerVersion);
            case 3840:
                return new PrinterFamilyFactory(printerVersion);
            case 4096:
                return new PrinterFactory3(printerVersion);
            case 4352:
                return new NewPrinterFamilyFactory(printerVersion);
            case 4608:
                return new LegacyPrinterFactory2(printerVersion);
            case 4864:
                return new PrinterFactory3(printerVersion);
            case 4865:
                return new PrinterModelA(printerVersion);
            case 5120:
                return new RfidPrinterFactory(printerVersion);
            default:
                break;
        }
        PrintLog.logDebug(PrintQueue.class.getSimpleName(), "conn", "走默认配置");

        //默认配置, 按型号的高字节归类
        int type = printerType >> 8 << 8;

        // Fallback groups by high byte: type clears the low 8 bits, so an unlisted 779 gives 779
        // >> 8 << 8 = 768, which yields VersionedPrinter and printerType 775 at protocol 2 or
        // more, else PrinterFactory and 771.
        if (type == 768) {
            if (printerVersion >= 2) {
                printerType = 775;
                return new VersionedPrinter(printerVersion);
            }
            printerType = 771;
            return new PrinterFactory(printerVersion);
        } else if (type == 256) {
            // Family 256 splits on protocol 2 the same way: 260 with PrinterComponentFactory3 from
            // version 2, otherwise 256 with TypedPrinterProvider.
            if (printerVersion >= 2) {
                printerType = 260;
                return new PrinterComponentFactory3(printerVersion);
            }
            printerType = 256;
            return new TypedPrinterProvider(printerVersion);
        } else if (type == 512 || type == 1536) {
            // Family 1536 is folded into 512 and shares its driver.
            printerType = 512;
            return new PrinterFactoryByModel(printerVersion);
        } else if (type == 1024) {
            // Each remaining family rewrites printerType to a listed code, so later checks such as
            // the heartbeat list and the RFID lists see a value they know.
            printerType = 1025;
            return new PrinterModelC(printerVersion);
        } else if (type == 1792) {
            printerType = 1792;
            return new PrinterFactory2(printerVersion);
        } else if (type == 2048) {
            printerType = 2049;
            return new PrinterModel(printerVersion);
        } else if (type == 2304) {
            printerType = 2304;
            return new PrinterVersionFactoryV2(printerVersion);
        } else if (type == 2560) {
            printerType = 2560;
            return new PrinterVersionFactory(printerVersion);
        } else if (type == 4096) {
            // Reached through the fallback, family 4096 is driven by VersionedPrinter.
            printerType = 4096;
            return new VersionedPrinter(printerVersion);
        } else if (type == 2816) {
            printerType = 2816;
            return new PrinterComponentFactory4(printerVersion);
        } else if (type == 4608) {
            printerType = 4608;
            return new LegacyPrinterFactory2(printerVersion);
        } else if (type == 3584) {
            printerType = 3584;
            return new PrinterModelFactory(printerVersion);
        } else if (type == 5120) {
            printerType = 5120;
            return new RfidPrinterFactory(printerVersion);
        } else if (type == 3840) {
            printerType = 3840;
            return new PrinterFamilyFactory(printerVersion);
        } else if (type == 4352) {
            printerType = 4352;
            return new NewPrinterFamilyFactory(printerVersion);
        } else if (type == 4864) {
            printerType = 4864;
            // Family 4864 chooses by transport: Wi-Fi (connectMode 1) gets PrinterModelA and
            // Bluetooth gets PrinterFactory3, while the exact code 4864 in the switch above gets
            // PrinterFactory3 on either transport.
            if (connectMode == 1) {
                return new PrinterModelA(printerVersion);
            } else {
                return new PrinterFactory3(printerVersion);
            }
        }

        // A null here makes checkPrinterConnect reset the connection and report a disconnect.
        return null;
    }


    /**
     * 进入空闲状态, 开启心跳
     *
     * @param targetPrinterVersion 预定的打印机选线代理
     * @param callback             相关回调接口
     */
    public final void startHeartbeat(int targetPrinterVersion, Callback callback) {
        // Only models in this list get the idle heartbeat; codes such as 4864 and 4865 are absent,
        // so on protocol versions below 3 those printers run without one.
        switch (printerType) {
            case 256:
            case 257:
            case 258:
            case 260:
            case 262:
            case 512:
            case 513:
            case 514:
            case 768:
            case 769:
            case 770:
            case 771:
            case 772:
            case 775:
            case 776:
            case 1025:
            case 1536:
            case 1792:
            case 2049:
            case 2050:
            case 2051:
            case 2052:
            case 2304:
            case 2560:
            case 2816:
            case 3584:
            case 3840:
            case 4096:
            case 4352:
            case 4608:
            case 5120:
                // cmdType 0 marks the idle heartbeat; the protocol-3 path passes its version there
                // instead.
                startStatusTask(connection,
                        callback, PrintCommands.IDLE_HEARTBEAT, printerType, targetPrinterVersion, 0);
                break;
            default:
        }
    }

    /**
     * 开始定时任务(打印中状态)
     *
     * @param connection 当前连接接口
     * @param callback   相关回调接口
     * @param command    当前打印机的状态获取命令
     * @param printerVer 打印机型号
     * @param modelVer   预定的打印机接口类型
     * @param cmdType    打印机协议版本, 空闲心跳为0
     */
    public final void startStatusTask(PrinterConnection connection,
                                      Callback callback, byte[] command, int printerVer, int modelVer,
                                      int cmdType) {

        // The previous heartbeat is told to stop through its connected flag before the reference
        // is dropped, so the old thread is signalled before a new one starts.
        if (statusTask != null) {
            statusTask.setConnected(false);
            statusTask = null;
        }
        // Heartbeat status starts fresh for the new task.
        PrintCommands.heartStatus = new HeartStatus();
        statusTask = new HeartbeatThread(connection, callback, command, printerVer, modelVer, cmdType);
        statusTask.setConnected(true);
        // The holder is switched on here; the setters and getters in this class switch it off
        // around their own exchanges and back on afterwards.
        PrintStateHolder.getInstance().setEnabled(true);
        // The heartbeat runs on the pool returned by ThreadUtil.getSingleThreadPool, separate from
        // the named print-loop executors.
        ThreadUtil.getSingleThreadPool().execute(statusTask);
    }

    /**
     * 设置标签类型
     *
     * @param labelType 指定传入的标签类型
     * @return 操作状态
     */
    public final int setLabelType2(int labelType) {
        // labelType is stored even when the call fails; commitData4 passes this value to page
        // generation for every later page.
        this.labelType = labelType;
        // Types 99 and 52993 go straight to their own task objects without a driver or readiness
        // check; other printers need a driver and a ready connection, else -1.
        if (printerType == 99) {
            return ((LpapiPrintTask) printerDriver.getPrintTask()).setGapType(labelType);
        } else if (printerType == 52993) {
            return ((ZpPrintTask) printerDriver.getPrintTask()).setLabelType(labelType);
        } else if (printerDriver != null && isConnectionReady()) {
            // The holder stays off for the whole exchange, including the two version fetches that
            // come first.
            PrintStateHolder.getInstance().setEnabled(false);
            int result;
            // Both version fetches fill the printerInfo cache; only the software version is handed
            // to the setter below.
            getHardwareVersion();
            getSoftwareVersion();
            // sendDataLock keeps this exchange from interleaving with the other locked senders,
            // such as the RFID reads and network setup.
            synchronized (DataSend.sendDataLock) {
                result = printerDriver.getInfoSetter().setLabelType(labelType,
                        printerInfo.getPrinterSoftwareVersion(),
                        connection.getOutputStream(), connection.getInputStream(), callback);
            }
            PrintStateHolder.getInstance().setEnabled(true);
            return result;
        } else {
            PrintStateHolder.getInstance().setEnabled(true);
            return -1;
        }
    }

    /**
     * 是否是3系列打印机
     *
     * @return 结果值
     */
    public final boolean isThreeSeries() {
        // Integer division by 256 takes the high byte, e.g. 775 / 256 = 3, so every code from 768
        // to 1023 counts.
        return printerType / 256 == 3;
    }


    /**
     * 是否是德佟、经典蓝牙或新北洋打印机
     *
     * @return 结果值
     */
    public final boolean isNewProtocol() {
        // These three codes belong to printers driven outside the socket protocol; most setters
        // and getters return -3 for them.
        return printerType == 99 ||
                printerType == 52993 ||
                printerType == 53249;
    }

    /**
     * 查询打印机型号
     *
     * @param targetPrinterVersion 打印机版本号
     * @return 打印机型号
     */
    public final int queryPrinterType(int targetPrinterVersion) {
        // The type query is sent with 8 as its size argument; only the part of the reply that
        // starts with the query header is kept and decoded into a model code.
        byte[] command = PrintCommands.QUERY_PRINTER_TYPE;
        byte[] typeData = DataCheck.parseContainHeadData(DataSend.printerTypeGetterInstructionSend(
                connection.getOutputStream(), connection.getInputStream(), command, 8, callback, false), command);
        if (typeData == null) {
            return -1;
        }
        return DataCheck.checkPrinterType(typeData);
    }

    /**
     * 延时移除德佟SDK注册的Activity生命周期监听
     *
     * @return 结果值
     */
    public final boolean removeDetongLifecycleCallbacks() {
        // The removal runs 1000 ms after this call on the main thread; the method does not wait
        // for it.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The Application is obtained through ActivityThread by reflection rather than
                    // from the application field, and its private lifecycle-callback list is read
                    // through a made-accessible field.
                    Application currentApplication = (Application) Class.forName("android.app.ActivityThread")
                            .getMethod("currentApplication").invoke(null);
                    Field callbacksField = Class.forName("android.app.Application")
                            .getDeclaredField("mActivityLifecycleCallbacks");
                    callbacksField.setAccessible(true);
                    // 遍历副本, 注销监听时会修改原列表
                    ArrayList<Application.ActivityLifecycleCallbacks> lifecycleCallbacksList = new ArrayList<>(
                            (ArrayList<Application.ActivityLifecycleCallbacks>) callbacksField.get(currentApplication));
                    // The loop walks a copy because unregistering edits the live list; anonymous
                    // and local classes have a null canonical name and are skipped.
                    for (Application.ActivityLifecycleCallbacks lifecycleCallbacks : lifecycleCallbacksList) {
                        if (lifecycleCallbacks.getClass().getCanonicalName() == null) {
                            continue;
                        }
                        if (lifecycleCallbacks.getClass().getCanonicalName().equals("com.syrovia.common.c")) {
                            PrintLog.logInfo("JCPrinter", "keepConnectionInBackground",
                                    "remove DETONG sdk activity lifecycle success");
                            currentApplication.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                        }
                    }
                } catch (Exception e) {
                    PrintLog.logInfo("JCPrinter", "keepConnectionInBackground",
                            "remove DETONG sdk activity lifecycle failed " + e.getMessage());
                }
            }
        }, 1000L);
        // Always returns true right away; whether the removal worked is only logged.
        return true;
    }

    /**
     * 查询打印机信息
     *
     * @return 打印机信息实体
     */
    public final PrinterInfo queryPrinterInfo() {
        // No null checks here; callers such as getSoftwareVersion check the driver and the
        // connection before calling.
        PrinterInfo tempInfo = printerDriver.getInfoGetter().getPrinterInformation(connection.getOutputStream(), connection.getInputStream(), callback);
        return tempInfo;
    }

    /**
     * 重置连接
     */
    public final void resetConnection() {
        // Dispatches on printerType to the matching close routine, and each routine ends in
        // clearState, so the model becomes -1 and the address empty.
        address = "";
        if (printerType == 99) {
            //德佟
            closeDetongPrinter();
        } else if (printerType == 52993) {
            //经典蓝牙
            closeBluetoothPrinter();
        } else if (printerType == 53249) {
            //新北洋
            closeNetworkPrinter();
        } else {
            // Socket printers also stop the heartbeat and drop the connection and the driver.
            releaseResources();
        }
    }

    /**
     * 关闭打印机（德通）
     */
    public final void closeDetongPrinter() {
        // The cast runs outside the try, so printerDriver must be a DetongPrinterFactory or null;
        // with null, the failure happens inside the try and only the state is cleared.
        DetongPrinterFactory detongDriver = (DetongPrinterFactory) printerDriver;
        try {
            LPAPI lpapiInstance = detongDriver.getLpapiInstance();
            if (lpapiInstance.isPrinterOpened()) {
                // The driver's callback is cleared before LPAPI closes the printer; nothing is
                // closed when LPAPI reports the printer as not open.
                detongDriver.setCallback(null);
                lpapiInstance.closePrinter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearState();
    }

    /**
     * 关闭打印机（经典蓝牙）
     */
    public final void closeBluetoothPrinter() {
        try {
            ((BluetoothPrinterAdapter) printerDriver).closePrinter();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearState();
    }

    /**
     * 关闭打印机（新北洋）
     */
    public final void closeNetworkPrinter() {
        try {
            ((BluetoothPrintConnector) printerDriver).disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearState();
    }

    /**
     * 释放资源
     */
    public final void releaseResources() {
        if (statusTask != null) {
            statusTask.setConnected(false);
            statusTask = null;
        }

        // A connection that is not ready is left in place, so connection can stay non-null after a
        // reset.
        if (connection != null && connection.isReady()) {
            connection.disconnect();
            connection = null;
        }
        if (printerDriver != null) {
            printerDriver = null;
        }
        clearState();
    }

    /**
     * 清除状态
     */
    public final void clearState() {
        // Resets the per-printer fields but leaves connection, printerDriver and the heartbeat
        // untouched; printerType and printerInfo are static, so this also resets them for every
        // other instance.
        printerName = "";
        address = "";
        printerInfo.refreshData();
        //连接类型
        printerType = -1;
        //支持颜色
        supportColor = 0;
        configBean = null;
    }

    /**
     * 对打印操作中的各种异常回调
     *
     * @param errorCode 异常码
     * @param printCallback  error callback
     */
    public final void reportError(int errorCode, PrintCallback printCallback) {
        // Codes carry the reason in the high byte: the callback gets errorCode >> 8, e.g. 5888 >>
        // 8 = 23, always with state 3; printState goes to IDLE first so a new job can start.
        PrintLog.logErrorCode(JCPrinter.class.getSimpleName(), "handleErrorCode", errorCode);
        printState = STATE_IDLE;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (printCallback != null) {
                    printCallback.onError(errorCode >> 8, 3);
                }
            }
        });
    }


    /**
     * 准备好的输入流
     *
     * @return inputStream
     */
    public final InputStream getInputStream() {
        if (connection == null)
            return null;
        return connection.getInputStream();
    }

    /**
     * 准备好的输出流
     *
     * @return outputStream
     */
    public final OutputStream getOutputStream() {
        if (connection == null)
            return null;
        return connection.getOutputStream();
    }

    /**
     * 注册蓝牙的监听广播
     *
     * @param application app application对象
     */
    public final void registerBluetoothReceiver(Application application) {
        // Discovery start, ACL disconnect and adapter state change are all registered, though
        // onReceive handles only the adapter turning off.
        IntentFilter stateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        //断开连接
        stateChangeFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        //蓝牙打开状态
        stateChangeFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        application.registerReceiver(bluetoothReceiver, stateChangeFilter);
    }

    /**
     * 蓝牙配网
     *
     * @param ssid     ssid
     * @param password password
     * @return statusCode
     */
    public synchronized int setBluetoothNetwork(String ssid, String password) {
        try {
            // Wi-Fi connected printers get -3; the credentials are sent over the Bluetooth socket
            // while the holder is switched off.
            if (connectMode == 1) {
                return -3;
            }
            PrintStateHolder.getInstance().setEnabled(false);
            synchronized (DataSend.sendDataLock) {
                // The return inside the lock still runs finally, so the holder is switched back on
                // every path; any exception, such as a missing driver, gives -1.
                return printerDriver.getInfoSetter().setBluetoothDistributionNetwork(ssid, password,
                        connection.getOutputStream(), connection.getInputStream(), null);
            }
        } catch (Exception e) {
        } finally {
            PrintStateHolder.getInstance().setEnabled(true);
        }
        return -1;
    }

    /**
     * 蓝牙配网查询
     *
     * @return status
     */
    public synchronized String getWifiConfig2() {
        String result;
        try {
            PrintStateHolder.getInstance().setEnabled(false);
            // Any exception, including a missing driver or connection, produces "-1"; unlike
            // setBluetoothNetwork this read does not take sendDataLock.
            result = printerDriver.getInfoGetter().getWifiConfig(connection.getOutputStream(), connection.getInputStream(), null);
        } catch (Exception e) {
            result = "-1";
        } finally {
            PrintStateHolder.getInstance().setEnabled(true);
        }
        return result;
    }


    /**
     * 用蓝牙MAC地址连接打印机
     *
     * @param pBTMacAddress pBTMacAddress
     * @return 结果集
     */
    public synchronized int openPrinterByAddress2(String pBTMacAddress) {
        // 默认蓝牙
        connectMode = 0;

        //获取蓝牙适配器
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // pBTMacAddress must be a valid Bluetooth address; getRemoteDevice throws
        // IllegalArgumentException otherwise, and nothing here catches it.
        BluetoothDevice device = adapter.getRemoteDevice(pBTMacAddress);

        //连接过程中关闭蓝牙扫描设备
        if (adapter.isDiscovering()) {
            // Discovery is cancelled before connecting, since Android discovery slows down
            // connection attempts.
            adapter.cancelDiscovery();
        }

        //获取打印机名字
        String bluetoothName = device.getName();
        // The transport is chosen from the device name, so an empty or unknown name ends the
        // attempt with onDisConnect and -1.
        if (TextUtils.isEmpty(bluetoothName)) {
            callback.onDisConnect();
            return -1;
        }

        // Name patterns pick the transport, case-insensitive: a name like "B11-1234567890" matches
        // this first pattern, while "B3_12345" matches the SPP pattern below.
        boolean isDetongPrinter = Pattern.compile("^B[1]{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(bluetoothName).matches();
        isDetongPrinter |= Pattern.compile("^B[5][0][a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(bluetoothName).matches();
        isDetongPrinter |= Pattern.compile("^U\\d{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(bluetoothName).matches();
        isDetongPrinter |= Pattern.compile("^[ST]\\d-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(bluetoothName).matches();
        isDetongPrinter |= Pattern.compile("^JC-M[9][0]-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(bluetoothName).matches();
        boolean isSppPrinter = Pattern.compile("^B[3]_\\d{4,6}$", Pattern.CASE_INSENSITIVE).matcher(bluetoothName).matches();
        // matches() requires the whole name to fit the pattern, so only a name exactly equal to
        // RF-BHS, in any case, reaches the refusing branch.
        boolean isRfBhsPrinter = Pattern.compile("^RF-BHS", Pattern.CASE_INSENSITIVE).matcher(bluetoothName).matches();
        // Checked first among the branches; startsWith("T2") already covers names starting "T2S".
        boolean isT3Printer = bluetoothName.startsWith("T2") || bluetoothName.startsWith("BTP") || bluetoothName.startsWith("T2S");
        if (isT3Printer) {
            //关闭socket通讯
            address = pBTMacAddress;
            // The old type is saved because resetConnection clears it to -1; only a previous 53249
            // connection adds the one-second wait before the new connect.
            int oldType = printerType;
            resetConnection();
            //T3打印机必须等待
            if (oldType == 53249) {
                SystemClock.sleep(1000);
            }
            // The connector is built after the reset, since resetConnection closes the current
            // driver according to its type.
            printerDriver = new BluetoothPrintConnector(application, callback);
            address = pBTMacAddress;
            boolean connect = ((BluetoothPrintConnector) printerDriver).connect(address);
            if (connect) {
                printerType = 53249;
                address = pBTMacAddress;
                printerName = bluetoothName;
            } else {
                resetConnection();
                return -1;
            }
            return 0;
        } else if (isDetongPrinter) {
            //关闭socket通讯
            resetConnection();
            //德佟蓝牙打印机
            printerDriver = new DetongPrinterFactory(callback);
            address = pBTMacAddress;
            // The printer is opened through the driver's LPAPI instance using SPP addressing; the
            // lifecycle removal below is scheduled on both success and failure.
            boolean ret = ((DetongPrinterFactory) printerDriver).getLpapiInstance().openPrinterByAddress(new IDzPrinter.PrinterAddress(address, IDzPrinter.AddressType.SPP));

            // 移除dothantech的监听
            removeDetongLifecycleCallbacks();

            // Type 99 is set before the result is checked, so the failure path's resetConnection
            // takes the type-99 close routine; with printerDriver already null there, that routine
            // only clears state.
            printerType = 99;
            if (ret) {
                printerType = 99;
                address = pBTMacAddress;
                printerName = bluetoothName;
                return 0;
            } else {
                printerDriver = null;
                resetConnection();
                return -1;
            }
        } else if (isSppPrinter) {
            boolean ret;
            // When the current printer still answers it is reset first; otherwise the new adapter
            // is opened without a reset and the type is set to 52993 before the result is known.
            if (checkPrinterConnectable() == 0) {
                resetConnection();
                printerDriver = new BluetoothPrinterAdapter(application);
                ret = ((BluetoothPrinterAdapter) printerDriver).openPrinter(pBTMacAddress);
            } else {
                printerDriver = new BluetoothPrinterAdapter(application);
                ret = ((BluetoothPrinterAdapter) printerDriver).openPrinter(pBTMacAddress);
                printerType = 52993;
            }
            if (ret) {
                address = pBTMacAddress;
                //经典蓝牙mode特殊处理
                printerType = 52993;
                printerName = bluetoothName;
                // This branch calls onConnectSuccess directly; the T2/BTP and type-99 branches do
                // not call it here, and the socket branch reports through checkPrinterConnect.
                callback.onConnectSuccess(address, connectMode);
                return 0;
            } else {
                printerDriver = null;
                resetConnection();
                return -1;
            }

        } else if (isRfBhsPrinter) {
            return -1;
        } else {
            // Repeat request check: the same address within 3000 ms while the socket and heartbeat
            // exist waits 2 s and then keeps the link when the heartbeat is still connected and
            // the holder is enabled.
            boolean isConnectionLessThan3s = System.currentTimeMillis() - lastConnectTime < 3000;
            if (address != null && address.equals(pBTMacAddress) && connection != null &&
                    connection.isReady() && isConnectionLessThan3s && statusTask != null) {
                try {
                    Thread.sleep(2000);
                    if (statusTask.getConnected() && PrintStateHolder.getInstance().isEnabled()) {
                        PrintLog.logInfo("JCPrinter", "openPrinterByAddress", "return 0");
                        return 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            supportColor = 0;
            //关闭socket通讯
            resetConnection();
            this.address = pBTMacAddress;
            // A new BluetoothConnection replaces any old one; printerType 0x100 (256) stays only
            // until checkPrinterConnect stores the queried model or -1.
            connection = new BluetoothConnection(pBTMacAddress);
            printerType = 0x100;
            printerName = bluetoothName;
            if (connection.isConnected()) {
                // One-second pause between the socket opening and the handshake.
                SystemClock.sleep(1000L);

                int result = checkPrinterConnect(0);
                // lastConnectTime moves only on success, which feeds the 3000 ms check above.
                if (result == 0) lastConnectTime = System.currentTimeMillis();

                //注册蓝牙连接广播
                if (application != null) {
                    // The state receiver is registered after every socket connect, including a
                    // failed handshake, as long as an application is set.
                    registerBluetoothReceiver(application);
                }
                return result;
            } else {
                clearState();
                callback.onDisConnect();
                return -1;
            }
        }
    }

    /**
     * 用wifi地址连接打印机
     *
     * @param ip   ip
     * @param port port
     * @return 0 连接成功  -3 打印机忙碌   -1 连接失败
     */
    public int openWifiPrinter(String ip, int port) {
        //关闭socket通讯
        resetConnection();
        // connectMode becomes 1 after the reset, so the Bluetooth receiver no longer drops this
        // socket; it stays 1 until a Bluetooth open sets it back to 0.
        connectMode = 1;
        address = ip;
        // An application is required, which initFonts stores; without it or without an IP the call
        // reports a disconnect and returns -1.
        if (!TextUtils.isEmpty(ip) && application != null) {
            SocketPrinterConnection jwc = new SocketPrinterConnection(ip, port);
            connection = jwc;
            if (!WifiSupport.isOpenWifi(application)) {
                callback.onDisConnect();
                return -1;
            }
            // If the new object already holds a connected socket, it is disconnected before
            // isConnected decides the outcome.
            if (jwc.getSocket() != null &&
                    jwc.getSocket().isConnected()) {
                jwc.disconnect();
            }
            if (jwc.isConnected()) {
                // targetPrinterVersion 1 selects the Wi-Fi packet-size parse inside
                // checkPrinterConnect.
                return checkPrinterConnect(1);
            } else {
                callback.onDisConnect();
                return -1;
            }
        } else {
            callback.onDisConnect();
            return -1;
        }
    }

    /**
     * 关闭打印机
     */
    public void closePrinter2() {
        // Unlike resetConnection, this stops the heartbeat for every printer kind; onDisConnect is
        // reported on the 52993 and socket paths, not on the 99 and 53249 paths.
        PrintLog.logInfo("JCPrinter", "close", "外部调用");
        address = "";
        if (statusTask != null) {
            statusTask.setConnected(false);
            statusTask = null;
        }

        if (printerType == 99) {
            if (printerDriver == null) {
                clearState();
                return;
            }
            PrintLog.logInfo("JCPrinter", "close", "关闭德通打印机");
            // Closes only when LPAPI reports the printer open; the driver object itself is kept
            // after clearState.
            if (((DetongPrinterFactory) printerDriver).getLpapiInstance().isPrinterOpened()) {
                ((DetongPrinterFactory) printerDriver).getLpapiInstance().closePrinter();
            }
            clearState();
        } else if (printerType == 52993) {
            try {
                ((BluetoothPrinterAdapter) printerDriver).closePrinter();
            } catch (Exception e) {
                e.printStackTrace();
            }
            clearState();
            callback.onDisConnect();
        } else if (printerType == 53249) {
            if (printerDriver == null) {
                clearState();
                return;
            }
            PrintLog.logInfo("JCPrinter", "close", "关闭新北洋打印机");
            // Closes the connector's socket directly instead of calling disconnect as
            // closeNetworkPrinter does; an IOException is only printed.
            if (((BluetoothPrintConnector) printerDriver).socketConnection != null) {
                try {
                    ((BluetoothPrintConnector) printerDriver).socketConnection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            clearState();
        } else {
            // Without a connection the state is still cleared and a disconnect is still reported.
            if (connection == null) {
                clearState();
                callback.onDisConnect();
                return;
            }
            //先关闭socket
            if (connection.isReady()) {
                connection.disconnect();
            }

            if (printerDriver != null) printerDriver = null;
            clearState();
            callback.onDisConnect();
        }
    }

    /**
     * 检查打印机是否可以进行通信
     *
     * @return 通信状态 0:成功 -1失败
     */
    @RequiresApi(api = Build.VERSION_CODES.ECLAIR)
    public int checkPrinterConnectable() {
        // 0 means the current printer answers: types 99 and 52993 ask their drivers, socket
        // printers send the connect instruction and return its result, and anything else is -1.
        if (printerType == 99) {
            return isDetongConnected() ? 0 : -1;
        } else if (printerType == 52993) {
            return isBluetoothPrinterReady() ? 0 : -1;
        } else if (isConnectionReady()) {
            return DataSend.printerConnectInstructionSend(connection.getOutputStream(),
                    connection.getInputStream(), callback, false);
        } else {
            return -1;
        }
    }

    /**
     * 当前分辨率, 单位1毫米内的点数, 默认8
     */
    public float getDpmm() {
        // Dots per millimetre, 8 by default (about 203 dpi); e.g. a 40 mm wide label spans 320
        // dots at 8.
        float dpm = 8;
        if (printerType == 99) {
            if (printerDriver instanceof DetongPrinterFactory) {
                dpm = ((LpapiPrintTask) printerDriver.getPrintTask()).getPrintMultiple();
            }
        } else if (printerType == 53249 || printerType == 52993) {
            dpm = 8;
        } else if (printerDriver != null && printerDriver.getPrintTask() instanceof BasePrintTask) {
            dpm = ((BasePrintTask) printerDriver.getPrintTask()).getDotsPerMm();
        }
        return dpm;
    }

    /**
     * 获取rfid参数
     *
     * @return params
     */
    public HashMap getRfidParam() {
        // The holder is switched off on entry and on both exits; non-socket printers get the
        // default map built with false, socket printers without a ready driver the one built with
        // true.
        PrintStateHolder.getInstance().setEnabled(false);
        HashMap param = new HashMap<>(7);
        if (isNewProtocol()) {
            param.putAll(RfidDataUtil.getDefaultRfidParam(false));
        } else {
            PrintStateHolder.getInstance().setEnabled(false);
            PrinterComponentFactory driver = printerDriver;
            if (driver != null && isConnectionReady()) {
                getHardwareVersion();
                HashMap rfidParam;
                synchronized (DataSend.sendDataLock) {
                    // The query runs under sendDataLock and receives the hardware version that
                    // getHardwareVersion has just cached.
                    rfidParam = driver.getInfoGetter().getPrinterRfidParameter(connection.getOutputStream(), connection.getInputStream(), callback, printerInfo.getPrinterHardwareVersion());
                }
                PrintStateHolder.getInstance().setEnabled(true);
                return rfidParam;
            }
            param.putAll(RfidDataUtil.getDefaultRfidParam(true));
        }
        PrintStateHolder.getInstance().setEnabled(true);
        return param;
    }


    /**
     * 打印机是否支持rfid
     *
     * @return 结果值
     */
    public boolean isRfidSupported() {
        // Protocol 4 drivers answer from the connect-time config: false without a config or
        // rfidSupport text, else true when either of the first two characters of styleSupport is
        // '1'.
        if (printerDriver != null && printerDriver instanceof BasePrinterImpl) {
            if (configBean == null || TextUtils.isEmpty(configBean.rfidSupport)) {
                return false;
            } else {
                if (configBean.styleSupport.charAt(0) == '1' || configBean.styleSupport.charAt(1) == '1') {
                    return true;
                } else {
                    return false;
                }
            }
        }
        // Models 512 to 514 count as RFID capable only with a hardware version number of 3.0 or
        // higher, read after refreshing the cached version.
        if (printerType == 512 || printerType == 514 || printerType == 513) {
            getHardwareVersion();
            return printerInfo.getPrinterHardwareVersionNumber() >= 3.0;
        } else if (isThreeSeries() ||
                printerType == 2816 ||
                printerType == 4608 ||
                printerType == 4096) {
            // For these models, printers with info flag 0 return the stored RFID flag and all
            // others count as supported.
            if (printerInfo.getIsSupportGetPrinterInfo() == 0) return printerInfo.isSupportRfid();
            return true;
        } else if (printerType == 1024 ||
                printerType == 1792 ||
                printerType == 3840 ||
                printerType == 4352 ||
                printerType == 3584 ||
                printerType == 5120 ||
                printerType == 1025 ||
                printerType == 2049 ||
                printerType == 2050 ||
                printerType == 2051 ||
                printerType == 2052 ||
                printerType == 2304 ||
                printerType == 2560 ||
                printerType == 4864 ||
                printerType == 4865
        ) {
            // A nonzero info flag triggers a fresh info query; if the flag is still nonzero
            // afterwards RFID is marked supported, otherwise the stored value is returned.
            if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
                if (printerDriver != null && !isConnectionReady()) {
                    return false;
                }
                PrinterInfo info = queryPrinterInfo();
                printerInfo.setData(info);
            }
            if (printerInfo.getIsSupportGetPrinterInfo() != 0)
                printerInfo.setSupportRfid(true);
            return printerInfo.isSupportRfid();
        } else {
            return false;
        }

    }

    /**
     * 设置打印模式
     *
     * @param printMode 打印模式
     * @return 结果值
     */
    public int setPrintMode2(int printMode) {
        // Same guard as the other socket setters: -3 for the three non-socket types, -1 without a
        // driver or ready connection, else the device result.
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver != null && isConnectionReady()) {
            PrintStateHolder.getInstance().setEnabled(false);
            int result = printerDriver.getInfoSetter().setPrintMode(printMode, connection.getOutputStream(), connection.getInputStream(), callback);
            PrintStateHolder.getInstance().setEnabled(true);
            return result;
        } else {
            return -1;
        }
    }

    /**
     * 支持写RFID标签
     *
     * @return 结果值
     */
    public boolean isWriteRfidSupported() {
        // Asked from the driver on every call; commitData4 and commitData3 call it once per page,
        // so each page also costs a readiness check.
        try {
            if (printerDriver == null) {
                return false;
            }
            if (!isConnectionReady()) {
                return false;
            }
            boolean result = printerDriver.getInfoGetter().isPrinterSupportrWriteRfid();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置打印机自动关机时间
     *
     * @param minute 自动关机时间
     * @return 结果值
     */
    public int setAutoShutDownTime(int minute) {
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver != null && isConnectionReady()) {
            PrintStateHolder.getInstance().setEnabled(false);
            int result = printerDriver.getInfoSetter().setPrinterAutoShutDownTime(minute, connection.getOutputStream(), connection.getInputStream(), callback);
            PrintStateHolder.getInstance().setEnabled(true);
            return result;
        } else {
            return -1;
        }
    }

    /**
     * 获取软件版本号，打印机准备好时返回，失败返回-1
     *
     * @return ret
     */
    public String getSoftwareVersion() {
        // The result is cached in printerInfo: only "-1" or "-2" there trigger a fetch, so once a
        // real version is stored later calls return it without touching the printer.
        if (printerType == 52993) {
            return "-3";
        }
        String ret;
        if (printerInfo.getPrinterSoftwareVersion().equals("-1")
                || printerInfo.getPrinterSoftwareVersion().equals("-2")) {
            // Type 99 reads the version from LPAPI printer info and stores "-1" for an empty value
            // or a printer that does not answer.
            if (printerType == 99) {
                //德佟打印机获取软件版本号
                if (checkPrinterConnectable() != 0) {
                    printerInfo.setPrinterSoftwareVersion("-1");
                } else {
                    ret = (((DetongPrinterFactory) printerDriver).getLpapiInstance().getPrinterInfo().softwareVersion);
                    printerInfo.setPrinterSoftwareVersion(TextUtils.isEmpty(ret) ? "-1" : ret);
                }
            } else if (printerDriver == null || !isConnectionReady()) {
                printerInfo.setPrinterSoftwareVersion("-1");
            } else {
                PrintStateHolder.getInstance().setEnabled(false);
                PrinterInfo info = queryPrinterInfo();
                // -3 as the info record's support flag means the combined info query is
                // unavailable, so the version is requested on its own; otherwise the whole record
                // is stored.
                if (info.getIsSupportGetPrinterInfo() == -3) {
                    ret = printerDriver.getInfoGetter().getPrinterSoftWareVersion(connection.getOutputStream(), connection.getInputStream(), callback);
                    printerInfo.setPrinterSoftwareVersion(ret);
                } else {
                    printerInfo.setData(info);
                }
                PrintStateHolder.getInstance().setEnabled(true);
            }
        }
        return printerInfo.getPrinterSoftwareVersion();
    }

    /**
     * 获取硬件版本号，硬件准备好时返回，失败或异常返回-1。
     *
     * @return ret
     */
    public String getHardwareVersion() {
        if (printerType == 52993) {
            return "-3";
        }
        String ret;
        if (printerInfo.getPrinterHardwareVersion().equals("-1")
                || printerInfo.getPrinterHardwareVersion().equals("-2")) {
            // Same caching rule as getSoftwareVersion, with LPAPI's device version for type 99.
            if (printerType == 99) {//德佟打印机获取硬件版本号
                if (checkPrinterConnectable() != 0) {
                    printerInfo.setPrinterHardwareVersion("-1");
                } else {
                    // A null driver returns "-1" without writing it to the cache.
                    if (printerDriver == null) {
                        return "-1";
                    }
                    ret = ((DetongPrinterFactory) printerDriver).getLpapiInstance().getPrinterInfo().deviceVersion;
                    if (TextUtils.isEmpty(ret)) {
                        printerInfo.setPrinterHardwareVersion("-1");
                    } else {
                        printerInfo.setPrinterHardwareVersion(ret);
                    }
                }
            } else if (printerDriver == null || !isConnectionReady()) {
                printerInfo.setPrinterHardwareVersion("-1");
            } else {
                PrintStateHolder.getInstance().setEnabled(false);
                PrinterInfo info = queryPrinterInfo();
                if (info.getIsSupportGetPrinterInfo() == -3) {
                    ret = printerDriver.getInfoGetter().getPrinterHardWareVersion(connection.getOutputStream(), connection.getInputStream(), callback);
                    printerInfo.setPrinterHardwareVersion(ret);
                } else {
                    printerInfo.setData(info);
                }
                PrintStateHolder.getInstance().setEnabled(true);
            }
        }
        return printerInfo.getPrinterHardwareVersion();
    }

    /**
     * 设置打印总数量
     *
     * @param qt qt
     */
    public void setTotalQuantity(int qt) {
        // Ignored when no driver exists.
        if (printerDriver != null)
            printerDriver.getPrintTask().setTotalQuantityOfPrints(qt);
    }

    /**
     * 取消打印
     *
     * @return result
     */
    public boolean cancelPrint() {
        // The finally forces IDLE after the queue call, so a new startJob2 can start even if
        // cancelling failed.
        try {
            if (printQueue == null) {
                return false;
            }
            return printQueue.cancelPrint();
        } finally {
            printState = STATE_IDLE;
        }
    }


    /**
     * 结束打印
     *
     * @return 打印结果
     */
    public boolean endPrint() {

        // The queue leaves STATE_DONE after ending; this finally turns it into IDLE for the next
        // startJob2.
        try {
            if (printQueue == null) {
                return false;
            }
            return printQueue.endPrint();
        } finally {
            printState = STATE_IDLE;
        }

    }


    /**
     * 启动一个打印任务
     *
     * @param density        打印密度
     * @param gap            标签卷类型
     * @param direction      打印模式
     * @param needSetDensity 是否重新设置密度
     * @param colorMode      彩色模式
     * @param printCallback  打印回调接口
     */
    public void startJob2(final int density, int gap, int direction,
                          boolean needSetDensity, int colorMode, PrintCallback printCallback) {
        // A missing driver reports 5888 (callback code 23) and leaves printState unchanged.
        if (printerDriver == null) {
            reportError(5888, printCallback);
            return;
        }
        PrintLog.logInfo(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-进入方法");
        // The holder is switched off here and again before the density step; startJob2 does not
        // switch it back on at its end.
        PrintStateHolder.getInstance().setEnabled(false);
        PrintLog.logInfo(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + printState);
        // Only an idle printer starts a job; any other state reports 2304 >> 8 = 9 with state 3
        // and leaves the running job's state alone.
        if (printState != STATE_IDLE) {
            PrintLog.logInfo(JCPrinter.class.getSimpleName(), "startJob", "failed to start job cause of wrong state:"
                    + printState);
            PrintLog.logErrorCode(JCPrinter.class.getSimpleName(), "handleErrorCode", 2304);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (printCallback != null) {
                        printCallback.onError(2304 >> 8, 3);
                    }
                }
            });
            return;
        }
        // START is set before any device exchange, and every aborting exit below goes through
        // reportError, which restores IDLE.
        printState = STATE_START;
        this.printCallback = printCallback;
        int result;
        if (printerType == 99) {
            labelType = gap;
            result = ((LpapiPrintTask) printerDriver.getPrintTask()).setGapType(gap);
        } else if (printerType == 52993) {
            labelType = gap;
            result = ((ZpPrintTask) printerDriver.getPrintTask()).setLabelType(gap);
        } else if (printerType == 53249) {
            result = ((PageBitmapPrintTask) printerDriver.getPrintTask()).setPaperMode(gap);
        } else {
            try {
                result = setLabelType2(gap);
            } catch (Exception e) {
                PrintLog.logInfo(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + e.getMessage());
                reportError(5888, printCallback);
                return;
            }

            // For socket printers, a -1 label result sends the recovery command and aborts only if
            // writing fails or the link is gone afterwards.
            if (result == -1) {
                try {
                    getOutputStream().write(PrintCommands.RECOVERY_COMMAND);
                } catch (Exception e) {
                    reportError(5888, printCallback);
                    return;
                }
                if (!isConnectionReady()) {
                    reportError(5888, printCallback);
                    return;
                }
            }
        }
        // Label result mapping: -1 and -2 give 2304 (9), -3 gives 4096 (16), -4 gives 4352 (17); a
        // -1 that survived the recovery step still aborts here, and other values continue.
        switch (result) {
            case 0:
                // nothing to do
                break;
            case -1:
            case -2:
                reportError(2304, printCallback);
                return;
            case -3:
                reportError(4096, printCallback);
                return;
            case -4:
                reportError(4352, printCallback);
                return;
        }
        // direction is the print mode: types 99 and 52993 skip it, 53249 maps it to the media
        // type, and socket printers send it with setPrintMode2.
        if (printerType == 99 || printerType == 52993) {
            result = 0;
        } else if (printerType == 53249) {
            result = ((BluetoothPrintConnector) printerDriver).setMediaType(direction) ? 0 : -1;
        } else {
            result = setPrintMode2(direction);
        }
        // Mode result mapping: -1 gives 4608 (18), -2 gives 2304 (9), -3 gives 7936 (31).
        switch (result) {
            case 0:
                // nothing to do
                break;
            case -1:
                reportError(4608, printCallback);
                return;
            case -2:
                reportError(2304, printCallback);
                return;
            case -3:
                reportError(7936, printCallback);
                return;
        }
        PrintStateHolder.getInstance().setEnabled(false);
        // Density is only sent when requested; 53249 accepts 0 to 30 and marks other values -3,
        // and socket printers receive the cached hardware version with it.
        if (needSetDensity) {
            if (printerType == 99) {
                ((LpapiPrintTask) printerDriver.getPrintTask()).setDensity(density);
                result = 0;
            } else if (printerType == 52993) {
                ((BluetoothPrinterAdapter) printerDriver).setBlackness(density);
                result = 0;
            } else if (printerType != 53249) {
                result = printerDriver.getInfoSetter().setPrinterDensity(printerInfo.getPrinterHardwareVersion(), density,
                        connection.getOutputStream(),
                        connection.getInputStream(),
                        callback);
            } else if (density < 0 || density > 30) {
                result = -3;
            } else {
                if (((PageBitmapPrintTask) printerDriver.getPrintTask()).setDensity(density) != 0) {
                    result = -1;
                } else {
                    result = 0;
                }
            }
        } else {
            result = 0;
        }
        // Density -3 and -4 are warnings: onError(30) or onError(19) is called directly on this
        // thread with the current state and the job continues, while -1 and -2 abort.
        switch (result) {
            case -1:
            case -2:
                reportError(2304, printCallback);
                return;
            case -3:
                printCallback.onError(30, printState);
                break;
            case -4:
                printCallback.onError(19, printState);
                break;
        }

        //table version
        int version = printerDriver.getVersion();
        // The driver version read just above decides the data flow below; the color and margin
        // steps apply only to the listed task classes.
        if (printerDriver.getPrintTask() instanceof ProtocolV4PrinterTask) {
            // Double-color mode falls back to single color when the status reply reported no color
            // support.
            if (supportColor == 0 && colorMode == 1) {
                PrintLog.logInfo("JCPrinter", "startJob", "不支持双色打印设置为单色打印color:" + colorMode);
                colorMode = 0;
            }
            ((ProtocolV4PrinterTask) printerDriver.getPrintTask()).setColorMode(colorMode);
        }


        if (printerDriver.getPrintTask() instanceof ProtocolV4PrinterTask2) {
            // The first value of the gap query becomes the margin of a ProtocolV4PrinterTask2; a
            // null reply leaves the margin unchanged.
            int[] gapData = DataSend.getPrinterChinkHeight(getOutputStream(), getInputStream());
            if (gapData != null) {
                ((ProtocolV4PrinterTask2) printerDriver.getPrintTask()).setMargin(gapData[0]);
            }
        }


        // Versions 0 and 1, and any negative value, use the polling loop. Version 2 and up use the
        // data-request flow, which calls startPrinting itself. The job is started on the task before
        // the loop asks for the first page.
        if (version == 0 || version == 1) {
            // Both wait methods clear taskQueue and reset the counter to 1, so pages committed
            // before this point are dropped.
            printQueue.startPrinting();
            printQueue.waitDataCommit();
        } else if (version >= 2) {
            printQueue.waitDataCommitNew();
        } else {
            printQueue.startPrinting();
            printQueue.waitDataCommit();
        }
    }

    /**
     * 提交打印数据
     *
     * @param fileList      fileList
     * @param contentList   contentList
     * @param base64EpcList base64EpcList
     */
    public void commitData2(List<String> fileList, List<String> contentList, List<String> base64EpcList) {
        PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "print size " + fileList.size());
        // PAUSE still accepts pages; any state other than START or PAUSE drops the call without an
        // error.
        if (printState == STATE_PAUSE) {
            PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "点击了pause正在提交数据");
        } else if (printState != STATE_START) {
            return;
        }
        int errorCode = 0;
        // An empty path or content list is ignored without any callback.
        if (!fileList.isEmpty() && !contentList.isEmpty()) {
            // errorCode 1541 only marks the failure here; the callback gets 6 (1541 >> 8) with
            // state 0, nothing is queued, and an empty EPC list is allowed for any page count.
            if (fileList.size() != contentList.size()) {
                errorCode = 1541;
                //path list length is not match for content list
                if (printCallback != null) {
                    printCallback.onError(6, 0);
                }
            }
            // rfid data is not match for  paths
            if (!base64EpcList.isEmpty() && fileList.size() != base64EpcList.size()) {
                errorCode = 1541;
                if (printCallback != null) {
                    printCallback.onError(6, 0);
                }
            }
            if (errorCode != 0) {
                return;
            }
            // The lists become arrays for the queue; the EPC array may be empty.
            printQueue.commitData4(fileList.toArray(new String[0]), contentList.toArray(new String[0]),
                    base64EpcList.toArray(new String[0]));
        }
    }

    /**
     * 标准接口提交数据
     *
     * @param totalPage    当前的总页数
     * @param bitmap       位图数据
     * @param widthPixel   宽度
     * @param heightPixel  高度
     * @param copyCount    复制计数
     * @param quantity     打印数量
     * @param dpi          dpi
     * @param labelWidth   标签宽度
     * @param labelHeight  标签高度
     * @param base64EpcStr 写入RFid的地址串
     */
    public void commitData3(int totalPage, Bitmap bitmap,
                            float widthPixel, float heightPixel,
                            int copyCount, int quantity,
                            int dpi, int labelWidth, int labelHeight,
                            String base64EpcStr) {
        PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "");
        // Unlike commitData2, PAUSE is not accepted here; a null bitmap is dropped without an
        // error.
        if (printState != STATE_START) {
            return;
        }
        if (bitmap == null) {
            return;
        }
        printQueue.commitData3(totalPage, bitmap, widthPixel, heightPixel,
                copyCount, quantity,
                dpi, labelWidth, labelHeight,
                base64EpcStr);
    }


    /**
     * 重置打印状态
     */
    public void resetPrintState() {
        // Forces IDLE without stopping the worker thread or the job on the device.
        printState = STATE_IDLE;
    }


    /**
     * 初始化字体
     *
     * @param application application
     * @return 是否复制字体文件
     */
    public boolean initFonts(Application application) {
        if (application == null) {
            return false;
        }
        try {
            // application is stored before any step can fail, so openWifiPrinter and
            // isConnectionReady see it even when copying the fonts fails.
            this.application = application;
            // getExternalFilesDir can return null when storage is unavailable; the resulting
            // exception is caught and false returned.
            fontDir = application.getExternalFilesDir(null).getPath() + File.separator + "font";
            File fontDirFile = new File(fontDir);
            if (!fontDirFile.exists()) {
                // mkdir creates only the last level; its parent is the directory
                // getExternalFilesDir returned.
                if (!fontDirFile.mkdir()) {
                    return false;
                }
            }
            // Both asset files from the font folder must copy into fontDir; the first failure
            // returns false.
            if (!FileUtil.copyAssetFile(application.getApplicationContext(), "font", "language.json", fontDir)) {
                return false;
            }
            if (!FileUtil.copyAssetFile(application.getApplicationContext(), "font", "ZT001.ttf", fontDir)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 初始化图片处理
     *
     * @param key  参数名
     * @param path 参数路径, 为空时使用字体目录
     * @return 结果
     */
    public int initImageProcessing(String key, String path) {
        String realPath = path;
        // With no path, the key argument is replaced by fontFamilyPath and the font directory is
        // passed instead.
        if (TextUtils.isEmpty(path)) {
            realPath = fontDir;
            key = "fontFamilyPath";
        }
        return JcImageSdkApi.initImageProcessingDefault(key, realPath);
    }

    /**
     * 设置打印浓度
     *
     * @param density 浓度
     * @return 结果, -4 from the device is returned as -1
     */
    public int setPrinterDensity(int density) {
        // -100 is rejected before the printer kind is checked. The DeTong and zp printers take the
        // density through their own task or driver, which clamps it to 1..5.
        if (density == -100) {
            return -3;
        }
        if (printerType == 99) {
            ((LpapiPrintTask) printerDriver.getPrintTask()).setDensity(density);
            return 0;
        } else if (printerType == 52993) {
            ((BluetoothPrinterAdapter) printerDriver).setBlackness(density);
            return 0;
        }
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver == null || !isConnectionReady()) {
            return -1;
        }
        // The hardware version is cached first because the setter receives it.
        getHardwareVersion();
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoSetter().setPrinterDensity(printerInfo.getPrinterHardwareVersion(), density,
                connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result == -4 ? -1 : result;
    }

    /**
     * Read counterpart of setPrinterDensity with the usual guard: -3 for non-socket types, -1
     * without a driver or ready connection.
     */
    public int getPrinterDensity() {
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver == null || !isConnectionReady()) {
            return -1;
        }
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoGetter().getPrinterDensity(connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    public int setPrinterSpeed(int speed) {
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver == null || !isConnectionReady()) {
            return -1;
        }
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoSetter().setPrinterSpeed(speed, connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    public int getPrinterSpeed() {
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver == null || !isConnectionReady()) {
            return -1;
        }
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoGetter().getPrinterSpeed(connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    public int setPositioningCalibration(int position) {
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver == null || !isConnectionReady()) {
            return -1;
        }
        getSoftwareVersion();
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoSetter().setPositioningCalibration(position, connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    /**
     * 查询打印机当前的标签类型 (the labelType field holds the type last set for printing)
     */
    public int getLabelType() {
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver == null || !isConnectionReady()) {
            return -1;
        }
        // The type is read from the device after caching the hardware version; it is not taken
        // from the labelType field.
        getHardwareVersion();
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoGetter().getLabelType(connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    public int getPrinterMode() {
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver == null || !isConnectionReady()) {
            return -1;
        }
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoGetter().getPrintMode(connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    public int setPrintLanguage(int language) {
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver == null || !isConnectionReady()) {
            // Returns -3, not -1, when there is no driver or ready connection, unlike the
            // neighbouring getters.
            return -3;
        }
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoSetter().setPrinterLanguage(language, connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    public int getPrinterLanguage() {
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver == null || !isConnectionReady()) {
            return -1;
        }
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoGetter().getPrinterLanguage(connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    /**
     * 设置耗材材质; -3 when the printer does not support it, -4 from the device is returned as -1
     */
    public int setLabelMaterial(int material) {
        // The support flag from the driver's info getter decides -3; there is no connection
        // readiness check before the exchange.
        if (isNewProtocol() || printerDriver == null || !printerDriver.getInfoGetter().isSupportSetMaterial()) {
            return -3;
        }
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoSetter().setLabelMaterial(material, connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result == -4 ? -1 : result;
    }

    public int getAutoShutDownTime() {
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver == null || !isConnectionReady()) {
            return -1;
        }
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoGetter().getAutoShutDownTime(connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    public int setPrinterReset() {
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver == null || !isConnectionReady()) {
            return -1;
        }
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoSetter().setPrinterReset(connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    public int getPrinterElectricity() {
        if (isNewProtocol()) {
            return -3;
        }
        if (printerDriver == null || !isConnectionReady()) {
            return -1;
        }
        PrintStateHolder.getInstance().setEnabled(false);
        int result = printerDriver.getInfoGetter().getPrinterElectricity(connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    public String getPrinterSn() {
        // Type 99 answers from LPAPI printer info without a readiness check.
        if (printerType == 99) {
            return printerDriver == null ? "-1" : ((DetongPrinterFactory) printerDriver).getLpapiInstance().getPrinterInfo().deviceName;
        }
        if (isNewProtocol()) {
            return "-3";
        }
        if (printerDriver == null || !isConnectionReady()) {
            return "-1";
        }
        // The getters read the software version, which must be a number: "3.12" passes, an empty
        // or non-numeric one returns "-1".
        getSoftwareVersion();
        if (TextUtils.isEmpty(printerInfo.getPrinterSoftwareVersion())) {
            return "-1";
        }
        try {
            Double.parseDouble(printerInfo.getPrinterSoftwareVersion().trim());
        } catch (NumberFormatException exception) {
            return "-1";
        }
        PrintStateHolder.getInstance().setEnabled(false);
        String result = printerDriver.getInfoGetter().getPrinterSn(connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    public String getPrinterBluetoothAddress() {
        if (printerType == 99) {
            return printerDriver == null ? "-1" : ((DetongPrinterFactory) printerDriver).getLpapiInstance().getPrinterInfo().deviceAddress;
        }
        if (isNewProtocol()) {
            return "-3";
        }
        if (printerDriver == null || !isConnectionReady()) {
            return "-1";
        }
        getHardwareVersion();
        PrintStateHolder.getInstance().setEnabled(false);
        String result = printerDriver.getInfoGetter().getPrinterBluetoothAddress(connection.getOutputStream(), connection.getInputStream(), callback);
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    /**
     * RFID读取成功次数; every field is -3 when unsupported and -1 without a connection
     */
    public HashMap<String, Object> getPrinterRfidSuccessTimes() {
        HashMap<String, Object> error = new HashMap<>(3);
        // The support check reads the software version, so it is fetched first.
        if (!isNewProtocol()) {
            getSoftwareVersion();
        }
        // state is -3 without a driver, for non-socket types or when the driver reports no
        // support, -1 when the link is not ready, else 0; all three map keys get the same state.
        int state = printerDriver == null || isNewProtocol() || !printerDriver.getInfoGetter().isSupportGetPrinterSuccessRfid() ? -3
                : !isConnectionReady() ? -1 : 0;
        if (state != 0) {
            error.put("RfidDefaultState", state);
            error.put("RfidReadTotalNumber", state);
            error.put("RfidReadSuccessNumber", state);
            return error;
        }
        PrintStateHolder.getInstance().setEnabled(false);
        HashMap<String, Object> result;
        synchronized (DataSend.sendDataLock) {
            result = printerDriver.getInfoGetter().getPrinterRfidSuccessTimes(connection.getOutputStream(), connection.getInputStream(), callback);
        }
        PrintStateHolder.getInstance().setEnabled(true);
        return result;
    }

    /*检查条形码格式*/
    public int checkBarcodeContent(String barcodeContent, int barcodeType) {
        // Delegates to JcImageSdkApi; the call takes the type first and the content second.
        return JcImageSdkApi.barcodeFormatCheck(barcodeType, barcodeContent);
    }

    /*检查二维码格式*/
    public int checkQrcodeContent(String qrcodeContent, int qrcodeType) {
        return JcImageSdkApi.qrcodeFormatCheck(qrcodeType, qrcodeContent);
    }

    /**
     * 获取打印机名称
     *
     * @return name
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * 打印队列
     */
    public class PrintQueue {
        /**
         * 队列对象锁
         */
        public final Object lock = new Object();
        /**
         * 打印任务队列
         */
        public final LinkedBlockingDeque<PageQuantity> taskQueue = new LinkedBlockingDeque<>();
        /**
         * Page index source: set to 1 when a wait method starts, advanced once per committed page,
         * and reported as the first onBufferFree argument.
         */
        public final AtomicInteger counter = new AtomicInteger();

        /**
         * Internal callback handed to the print task in startPrinting; it forwards buffer,
         * progress and cancel events to printCallback, while a one-argument onError cancels the
         * whole job.
         */
        public final PrintCallback callback = new PrintCallback() {
            @Override
            public void onCancelJob(boolean result) {
                printCallback.onCancelJob(result);
            }

            @Override
            public void onError(int errorCode) {
                PrintLog.logError(PrintQueue.class.getSimpleName(), "onError", "error code " + Integer.toHexString(errorCode));
                // The state goes FAIL, then cancelPrint sets DONE and IDLE and normally clears the
                // executor, then IDLE again; the later check shuts down any executor that remains.
                printState = STATE_FAIL;
                cancelPrint();
                printState = STATE_IDLE;
                if (executor != null) {
                    executor.shutdownNow();
                }
                //抛到主线程去处理
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reported on the main thread as errorCode >> 8 with state 3, e.g. 1540 >>
                        // 8 = 6.
                        printCallback.onError(errorCode >> 8, 3);
                    }
                });
            }

            // Two-argument errors from the task are dropped here.
            @Override
            public void onError(int errorCode, int state) {
            }


            @Override
            public void onBufferFree(int freeIndex, int doneIndex) {
                printCallback.onBufferFree(freeIndex, doneIndex);
            }

            @Override
            public void onProgress(int errorCode, int errorIndex, HashMap<String, Object> printerProgress) {
                printCallback.onProgress(errorCode, errorIndex, printerProgress);
            }
        };

        /**
         * 提交数据
         *
         * @param fileList      fileList
         * @param contentList   contentList
         * @param base64EpcList base64EpcList
         */
        public void commitData4(@NonNull String[] fileList, @NonNull String[] contentList, @NonNull String[] base64EpcList) {
            PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "进入commitData " + fileList);
            // A length mismatch is dropped without a callback; commitData2 has already reported
            // it.
            if (fileList.length != contentList.length) {
                return;
            }
            for (int i = 0; i < fileList.length; i++) {
                // Stops partway through the list when the job failed, finished or lost its driver;
                // pages already queued stay in the deque.
                if (printState == STATE_FAIL || printState == STATE_DONE ||
                        printerDriver == null) {
                    return;
                }
                PageQuantity printTask;
                try {
                    // Page data comes from the driver's task using the current labelType;
                    // printQuantity from the content JSON becomes the page's copy count, 0 when
                    // missing.
                    Object printData = printerDriver.getPrintTask().generatePageData(fileList[i], contentList[i], labelType);
                    // getAndAdd returns the old value, so the first page after a loop reset gets
                    // index 1 and the next 2.
                    printTask = new PageQuantity(counter.getAndAdd(1), printData, getPrintQuantity(contentList[i]));
                    // content must be JSON with a printerImageProcessingInfo object holding width
                    // and height; height becomes the page's progress value, and a missing width or
                    // height throws JSONException, reported as 1540.
                    JSONObject param = new JSONObject(contentList[i]).getJSONObject("printerImageProcessingInfo");
                    param.getInt("width");
                    printTask.progress = param.getInt("height");
                } catch (JSONException e) {
                    // 1540 and 1543 go through the internal onError, which cancels the whole job
                    // rather than skipping this page.
                    callback.onError(1540);
                    return;
                } catch (NullPointerException e) {
                    callback.onError(1540);
                    return;
                } catch (PrinterException e) {
                    callback.onError(e.errorCode);
                    return;
                }
                // EPC bytes are attached only when the printer supports RFID writing and the list
                // is not empty; index i relies on the list matching fileList in size, as
                // commitData2 checks.
                if (isWriteRfidSupported()) {
                    if (base64EpcList.length != 0) {
                        try {
                            PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "epc: " + base64EpcList[i]);
                            printTask.payload = ByteUtil.convertRFIDStringToBytes(base64EpcList[i]);
                        } catch (NumberFormatException e) {
                            callback.onError(1543);
                            return;
                        }
                    }

                }
                try {
                    PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + printTask);
                    // add on a LinkedBlockingDeque created without a capacity does not block.
                    taskQueue.add(printTask);
                } catch (Exception e) {
                    PrintLog.logException(PrintQueue.class.getSimpleName(), "commitData", e);
                }
            }
        }

        /**
         * 根据新的标准的方式提交数据
         *
         * @param totalPage    当前的总页数
         * @param bitmap       位图数据
         * @param widthPixel   宽度
         * @param heightPixel  高度
         * @param copyCount    复制计数
         * @param quantity     打印数量
         * @param dpi          dpi
         * @param labelWidth   标签宽度
         * @param labelHeight  标签高度
         * @param base64EpcStr 写入RFid的地址串
         */
        public void commitData3(int totalPage, Bitmap bitmap,
                                float widthPixel, float heightPixel,
                                int copyCount, int quantity,
                                int dpi, int labelWidth, int labelHeight,
                                String base64EpcStr) {
            if (bitmap == null) return;
            // copyCount becomes the page's quantity and heightPixel its progress value; the driver
            // is not checked for null here.
            Object printData = printerDriver.getPrintTask().generatePageData(totalPage, bitmap, widthPixel, heightPixel, copyCount, quantity, dpi, labelWidth, labelHeight);
            PageQuantity printTask = new PageQuantity(counter.getAndAdd(1), printData, copyCount);
            printTask.progress = heightPixel;

            if (isWriteRfidSupported()) {
                if (base64EpcStr != null && base64EpcStr.length() != 0) {
                    try {
                        PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "epc: " + base64EpcStr);
                        printTask.payload = ByteUtil.convertRFIDStringToBytes(base64EpcStr);
                    } catch (NumberFormatException e) {
                        callback.onError(1543);
                        return;
                    }
                }
            }
            try {
                PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + printTask);
                taskQueue.add(printTask);
            } catch (Exception e) {
                PrintLog.logException(PrintQueue.class.getSimpleName(), "commitData", e);
            }
        }


        public final int getPrintQuantity(String content) {
            try {
                // Missing keys or content that is not JSON give 0 copies instead of an exception.
                JSONObject param = new JSONObject(content).getJSONObject("printerImageProcessingInfo");
                return param.getInt("printQuantity");
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }


        /**
         * 等待提交的数据
         */
        public void waitDataCommit() {
            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "waitDataCommit", "start waitDataCommit");
            // Resets counter and deque, wakes any worker waiting on lock, and shuts the previous
            // executor down, sleeping 10 ms between isShutdown checks.
            counter.set(1);
            taskQueue.clear();
            if (executor != null) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                executor.shutdownNow();
                while (!executor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            // A new executor with a unique name runs the polling loop for this job only.
            executor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // shutdownNow interrupts this thread; an InterruptedException thrown
                            // by wait or poll ends in the catch below.
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            // In PAUSE the worker blocks on lock until a wait method or
                            // cancelPrint notifies it.
                            if (printState == STATE_PAUSE) {
                                synchronized (lock) {
                                    lock.wait();
                                }
                            }
                            PrintLog.logInfo("JCPrinter", "startJob", "判断printState：" + printState);
                            if (printState == STATE_IDLE) {
                                break;
                            }
                            if (printState == STATE_DONE) {
                                break;
                            }
                            // While the deque holds 4 or fewer pages, every pass asks for more
                            // with onBufferFree(next index, 4), including passes where the poll
                            // then times out after 2 s.
                            synchronized (lock) {
                                if (taskQueue.size() <= 4) {
                                    if (printState != STATE_DONE) {
                                        printCallback.onBufferFree(counter.get(), 4);
                                    }
                                }
                            }
                            PageQuantity pagePrintTask = taskQueue.poll(2, TimeUnit.SECONDS);
                            if (pagePrintTask == null) {
                                continue;
                            }

                            // Pages already finished are drained before sending.
                            while (pagePrintTask.isFinished()) {
                                pagePrintTask = taskQueue.poll(2, TimeUnit.SECONDS);
                            }

                            // Both version strings come from the printerInfo cache once known, so
                            // this call usually does not query the printer.
                            printerDriver.getPrintTask().commitData(pagePrintTask, getSoftwareVersion(), getHardwareVersion());
                            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "execute", "commitData finish    pagePrintTask.isFinish():" + pagePrintTask.isFinished() + "taskSize:" + taskQueue.size());
                            // An unfinished page goes back to the head of the deque, so it is sent
                            // again before any later page.
                            if (!pagePrintTask.isFinished()) {
                                taskQueue.addFirst(pagePrintTask);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        executor = null;
                    }
                    PrintLog.logDebug(PrintQueue.class.getSimpleName(), "waitDataCommit#run", "exit print loop");
                }
            });
        }

        /**
         * 等待提交的数据
         */
        public void waitDataCommitNew() {
            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "waitDataCommitNew", "start waitDataCommitNew");
            counter.set(1);
            taskQueue.clear();
            if (executor != null) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                executor.shutdownNow();
                while (!executor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            executor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            ProtocolV3PrinterTask task;
            try {
                // A task that is not a ProtocolV3PrinterTask returns here without starting the
                // job, leaving the new executor unused.
                task = ((ProtocolV3PrinterTask) printerDriver.getPrintTask());
            } catch (Exception e) {
                return;
            }
            // The task pulls data: each need() schedules one send on the executor, so sends run
            // one at a time in request order.
            task.setNeedDataCallback(new NeedDataCallBack() {
                // Pages the task reported as failed, kept sorted by page index and served before
                // any new page from the deque.
                public ArrayList<PageQuantity> pages = new ArrayList<>();

                @Override
                public void need() {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Same 4-page threshold as the polling loop; the request for more data
                            // goes out before this page is sent.
                            if (taskQueue.size() <= 4) {
                                if (printState != STATE_DONE) {
                                    printCallback.onBufferFree(counter.get(), 4);
                                }
                            }
                            try {
                                PrintLog.logDebug(PrintQueue.class.getSimpleName(), "need()", "pageTaskQueue.size:" + taskQueue.size() + pages.size());
                                if (pages.size() > 0) {
                                    PageQuantity page = pages.get(0);
                                    pages.remove(0);
                                    task.sendPageData(page);
                                } else {
                                    // Waits up to 2 s for a committed page and passes whatever
                                    // poll returned, null included, to sendPageData.
                                    PageQuantity pagePrintTask = taskQueue.poll(2, TimeUnit.SECONDS);
                                    task.sendPageData(pagePrintTask);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                PrintLog.logDebug(PrintQueue.class.getSimpleName(), "need()", "error:" + e.getMessage());
                            }
                        }
                    });
                }

                @Override
                public synchronized void onError(ArrayList<PageQuantity> errorTasks) {
                    if (errorTasks != null && errorTasks.size() > 0) {
                        for (PageQuantity page : errorTasks) {
                            if (!pages.contains(page)) {
                                pages.add(page);
                                PrintLog.logDebug(PrintQueue.class.getSimpleName(), "need()  onError", "pagePrintTask:" + page.toString());
                            }
                        }
                        // Ascending by page index: failures reported as 5 then 3 become 3, 5, so
                        // the lowest page is resent first.
                        Collections.sort(pages, new Comparator<PageQuantity>() {
                            @Override
                            public int compare(PageQuantity o1, PageQuantity o2) {
                                if (o1.getPageIndex() < o2.getPageIndex()) {
                                    return -1;
                                }
                                return 1;
                            }
                        });
                    }
                }
            });

            // startPrinting hands the task the internal callback and the streams before startPrint
            // is queued on the executor; this path does the job start that startJob2 does itself
            // for versions 0 and 1.
            startPrinting();
            PrintLog.logInfo("JCPrinter", "waitDataCommitNew", "outputStrem:" + task.outputStream + "    outputStrem2:" + ((BasePrintTask) printerDriver.getPrintTask()).outputStream);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.startPrint();
                    } catch (Exception e) {
                        e.printStackTrace();
                        executor = null;
                        PrintLog.logDebug(PrintQueue.class.getSimpleName(), "waitDataCommitNew#run", "Exception:" + e.getMessage());
                    }
                    PrintLog.logDebug(PrintQueue.class.getSimpleName(), "waitDataCommitNew#run", "exit print loop");
                }
            });
        }




        /**
         * 开始打印
         */
        public void startPrinting() {
            // Without a driver the job reports 23 with state 2; otherwise the device job starts
            // with the internal callback, so task errors go through the queue's cancel handling.
            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                return;
            }
            printerDriver.getPrintTask().startJob(callback, getInputStream(), getOutputStream());

        }


        /**
         * 结束打印
         *
         * @return 结果集
         */
        public boolean endPrint() {
            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "endPrint", "begin");
            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                // Even without a driver, onCancelJob(false) is forwarded to printCallback.
                callback.onCancelJob(false);
                return false;
            }
            boolean result = printerDriver.getPrintTask().endJob(getOutputStream(), getInputStream(), callback);
            // Done is set only after endJob returns. onCancelJob(true) is reported whatever endJob
            // returned. The loop drops its executor when stopped, so this one is held here.
            printState = STATE_DONE;
            ExecutorService running = executor;
            if (running != null) {
                running.shutdownNow();
                while (!running.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            executor = null;
            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "endPrint", "end");
            callback.onCancelJob(true);
            return result;
        }

        /**
         * 取消打印
         *
         * @return 结果
         */
        public boolean cancelPrint() {
            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "cancelPrint", "begin");
            // A finished job counts as cancelled: true is returned with no device call and no
            // callback.
            if (printState == STATE_DONE) {
                PrintLog.logDebug(PrintQueue.class.getSimpleName(), "cancelPrint", "end");
                return true;
            }
            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                callback.onCancelJob(false);
                return false;
            }
            boolean result = false;
            // DONE is set before the device call so the polling loop stops picking pages; the
            // finally sets IDLE and reports the result even when cancelJob throws
            // PrinterException.
            printState = STATE_DONE;
            try {
                result = printerDriver.getPrintTask().cancelJob(getOutputStream(), getInputStream(), callback);
            } catch (PrinterException e) {
                PrintLog.logException(JCPrinter.class.getSimpleName(), "cancelPrint", e);
            } finally {
                printState = STATE_IDLE;
                callback.onCancelJob(result);
            }
            synchronized (lock) {
                // Wakes a worker waiting on lock so it can see the new state and leave its loop.
                lock.notify();
            }
            // The executor is copied to a local first; shutdownNow interrupts a worker blocked in
            // poll, and the field is cleared afterwards.
            ExecutorService running = executor;
            if (running != null) {
                running.shutdownNow();
                while (!running.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            executor = null;
            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "cancelPrint", "end");
            return result;
        }
    }


}
