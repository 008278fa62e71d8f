/*
 * Drives a Bluetooth SPP label printer from one worker thread. Public calls check their arguments,
 * wrap the work in ActionRequest objects and post it as messages. handleMessage drops cancelled
 * messages and feeds the rest to mainFsm, whose preDispatchMain hands bond and discovery ids to
 * bondFsm. A connection passes BondCheck, SocketConnect, an optional Handshake, QueryParam and
 * QueryExtParam before Ready, and each task then goes through CheckBuffer and DispatchTask. Reader
 * callbacks fill pendingParam, bufferCount and pendingCommand and post events to move the states;
 * messages a state cannot take yet wait in pendingMessages until drainPendingMessages re-posts
 * them.
 */
package com.syrovia.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.bluetooth.PackageReader;
import com.syrovia.common.AppManager;
import com.syrovia.common.HexUtils;
import com.syrovia.common.Logger;
import com.syrovia.common.MessageThread;
import com.syrovia.common.NumberStyle;
import com.syrovia.common.StateMachine;
import com.syrovia.common.SyncObject;
import com.syrovia.common.XmlEscaper;
import com.syrovia.data.CommandPackage;
import com.syrovia.data.PrinterParamFactory;
import com.syrovia.data.ResponsePackage;
import com.syrovia.printer.IDzPrinter.AddressType;
import com.syrovia.printer.IDzPrinter.GeneralProgress;
import com.syrovia.printer.IDzPrinter.IActionCallback;
import com.syrovia.printer.IDzPrinter.IActionWithResponseCallback;
import com.syrovia.printer.IDzPrinter.IDzPrinterCallback;
import com.syrovia.printer.IDzPrinter.PrintFailReason;
import com.syrovia.printer.IDzPrinter.PrintProgress;
import com.syrovia.printer.IDzPrinter.PrinterAddress;
import com.syrovia.printer.IDzPrinter.PrinterInfo;
import com.syrovia.printer.IDzPrinter.PrinterState;
import com.syrovia.printer.IDzPrinter.ProgressInfo;
import com.syrovia.printer.IDzPrinter2.IDzPrinterCallback2;
import com.syrovia.printer.IDzPrinter2.PrinterParam;
import com.syrovia.util.android.AndroidUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 蓝牙打印机服务（单例），内部通过主状态机和配对状态机处理所有请求。
 */
public class DzPrinter extends MessageThread implements IDzPrinter2, IDzPrinter2.IDzPrinterCallback2 {
    /**
     * Logger for the printer service; its tag is also the name given to the wake lock taken in
     * acquireWakeLock.
     */
    public static final Logger LOGGER = Logger.get("Bluetooth.Printer");

    // 消息
    private static final int OpenPort = 1;
    /**
     * Request ids are single bits arranged in groups: connection control sits in the low byte, the
     * four task ids in 0xFF00, and bond and discovery in 0xF0000. Event ids start at 0x100000 and
     * are plain numbers. The masks in preDispatchMain, handleMessage, quit and
     * drainPendingMessages rely on this layout, so no event id can ever match cancelMask, and a
     * new id must be placed in the right group.
     */
    private static final int Cancel = 2;
    private static final int StartConnect = 4;
    private static final int ClosePort = 8;
    private static final int Reconnect = 16;
    private static final int NfcDiscovery = 32;
    private static final int StartPrint = 256;
    private static final int RefreshParam = 512;
    private static final int SetParam = 1024;
    private static final int SendData = 2048;
    private static final int StartBond = 65536;
    private static final int ActiveDevice = 131072;
    private static final int AdapterEnabling = 1048576;
    private static final int AdapterEnabled = 2097152;
    private static final int AdapterDisabled = 3145728;
    private static final int DeviceBonding = 4194304;
    private static final int DeviceBonded = 5242880;
    private static final int DeviceUnbonded = 6291456;
    private static final int PairingRequest = 7340032;
    private static final int ConnectedThreadRun = 8388608;
    private static final int SocketClosed = 9437184;
    private static final int BufferSizeReceived = 268435456;
    private static final int WhatOnReadDataPackage = 536870912;
    private static final int AppVisible = 805306368;

    // 配对请求广播（不是系统的配对状态值）
    private static final int BondPairingRequest = 10000;

    // 状态机事件
    private static final int OnEnter = 2130706673;
    /**
     * Event codes the state handlers receive alongside ordinary messages. They sit far above every
     * message id, so a single switch in a handler can mix both kinds without collisions.
     */
    private static final int OnExit = 2130706674;
    private static final int OnTimeout = 2130706675;
    private static final int OnTimer = 2130706676;
    private static final int OnTimer2 = 2130706677;

    // 状态（两个状态机共用空闲状态）
    private static final int StateIdle = 16777216;
    /**
     * Main-machine state codes, compared only inside dispatchMain. They never reach
     * handleMessage's switch, so a state may share its value with a message id, as StateConnecting
     * does with BufferSizeReceived, without any conflict.
     */
    private static final int StateReconnectWait = 33554432;
    private static final int StateConnecting = 268435456;
    private static final int StateBondCheck = 268500992;
    private static final int StateSocketConnect = 268632064;
    private static final int StateHandshake = 268697600;
    private static final int StateQueryParam = 268763136;
    private static final int StateQueryExtParam = 268828672;
    private static final int StateConnected = 536870912;
    private static final int StateReady = 536936448;
    private static final int StateBackground = 537001984;
    private static final int StateCheckBuffer = 537919744;
    private static final int StateDispatchTask = 537920000;
    private static final int StatePrinting = 537985024;
    private static final int StatePrintStart = 537985280;
    private static final int StatePrintWrite = 537989376;
    private static final int StatePrintWaitBuffer = 537989632;
    private static final int StatePrintWaitResult = 537993472;
    private static final int StateSending = 538116096;
    private static final int StateSendWrite = 538120448;
    private static final int StateSendWaitBuffer = 538120704;
    private static final int StateSendWaitResponse = 538120960;
    private static final int StateRefreshingParam = 539033600;
    private static final int StateSettingParam = 539099136;

    /**
     * Bond-machine states. StateIdle is shared with the main machine and StateAdapterEnable reuses
     * StateReconnectWait's value. Neither clash matters, because each machine only switches on its
     * own states.
     */
    private static final int StateAdapterEnable = 33554432;
    private static final int StateBonding = 50331648;
    private static final int StateDiscovering = 134217728;

    // 打印机指令
    private static final byte CMD_PROTOCOL = -128;
    /**
     * Command bytes above 127 are written as negative Java bytes, so CMD_PROTOCOL is 0x80 on the
     * wire and CMD_HARDWARE_FLAGS is 0x84. onReaderPackage compares replies against these same
     * signed values.
     */
    private static final byte CMD_PERIPHERAL_FLAGS = -125;
    private static final byte CMD_HARDWARE_FLAGS = -124;
    private static final byte CMD_GAP_TYPE = 66;
    private static final byte CMD_PRINT_DENSITY = 67;
    private static final byte CMD_PRINT_SPEED = 68;
    private static final byte CMD_GAP_LENGTH = 69;
    private static final byte CMD_MOTOR_MODE = 71;
    private static final byte CMD_AUTO_POWEROFF = 72;
    private static final byte CMD_LANGUAGE = 73;
    private static final byte CMD_SUPPORTED_GAP_TYPES = 82;
    private static final byte CMD_SUPPORTED_MOTOR_MODES = 87;
    private static final byte CMD_SUPPORTED_LANGUAGES = 89;
    private static final byte CMD_PRINT_STATUS = 112;
    private static final byte CMD_DPI = 113;
    private static final byte CMD_WIDTH = 114;
    private static final byte CMD_BUFFER_SIZE = 119;
    private static final byte CMD_DEVICE_TYPE = 120;
    private static final byte CMD_DEVICE_NAME = 121;
    private static final byte CMD_DEVICE_VERSION = 122;
    private static final byte CMD_SOFTWARE_VERSION = 124;
    private static final byte CMD_DEVICE_ADDRESS = 125;

    // 打印机返回的错误状态
    private static final byte PrinterError_VolTooLow = 30;
    /**
     * Status bytes that a print-status reply can carry. reportPrinterError maps each one to a
     * PrintFailReason. The print states treat VolTooLow, TphTooHot and TphTooCold as transient:
     * they poll the printer again instead of failing at once.
     */
    private static final byte PrinterError_VolTooHigh = 31;
    private static final byte PrinterError_TphNotFound = 32;
    private static final byte PrinterError_TphTooHot = 33;
    private static final byte PrinterError_CoverOpened = 34;
    private static final byte PrinterError_No_Paper = 35;
    private static final byte PrinterError_TphOpened = 36;
    private static final byte PrinterError_No_Ribbon = 37;
    private static final byte PrinterError_Unmatched_Ribbon = 38;
    private static final byte PrinterError_TphTooCold = 39;
    private static final byte PrinterError_Usedup_Ribbon = 40;
    private static final byte PrinterError_Usedup_Ribbon2 = 41;

    /**
     * Read once when the class loads. When true, every new socket first goes through
     * StateHandshake. When false, the handshake is skipped and the extended protocol is switched
     * on before the parameter query.
     */
    private static boolean commandMode = AndroidUtils.getBoolean(PrinterSettings.KEY_PROTOCOL_HANDSHAKE, false);
    /**
     * Also read once at class load. When false, the Handler below is never created, nothing is
     * registered with AppManager, and handleReady never moves to StateBackground.
     */
    private static boolean useHandler = AndroidUtils.getBoolean(PrinterSettings.KEY_BACKGROUND_DISCONNECT, true);

    /**
     * Guarded by the DzPrinter.class monitor, both in getInstance and in quit.
     */
    private static DzPrinter instance;

    @SuppressLint("HandlerLeak")
    private Handler handler = !useHandler ? null : new Handler() {
        public final void handleMessage(Message msg) {
            // 应用回到前台
            if (msg.what == 2) {
                DzPrinter.this.sendEmptyMessage(AppVisible);
            }
        }
    };

    /**
     * Marks the live connect attempt. The connecting thread keeps trying only while this field
     * still refers to it, and handleConnect's OnExit clears it. A stale thread therefore closes
     * whatever socket it obtains instead of posting it.
     */
    protected Thread connectThread;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private PackageReader reader;
    /**
     * Free printer buffer in bytes: the last CMD_BUFFER_SIZE reply times 500, minus what
     * handlePrintWrite has written since. A chunk is written only while this value covers the
     * chunk's size.
     */
    private int bufferCount = 0;
    /**
     * Last status byte from CMD_PRINT_STATUS. sendPrintCommand presets it to 20, so finding 20
     * when BufferSizeReceived arrives means the batch brought no status reply.
     */
    private byte pendingCommand = 0;
    /**
     * Counts reconnect attempts made from StateReconnectWait. It is reset on entering Idle or
     * StateConnected, and reset again after the pending tasks are cancelled.
     */
    private int retryCount = 0;
    /**
     * Backoff in seconds used when no task is waiting: attempt n waits retryDelays[n]*1000 ms.
     * That gives 2 s, 5 s, 11 s, 23 s and 47 s. After the fifth attempt no timer is started any
     * more.
     */
    private static long[] retryDelays = {2L, 5L, 11L, 23L, 47L};
    /**
     * The Bitmap or PrintContent of the running print job. It is handed back in every print
     * callback and cleared in handlePrinting's OnExit.
     */
    private Object currentTarget;
    /**
     * Bundle of the running SetParam request. It is passed to notifyProgress and cleared when
     * handleSetParam's state is left.
     */
    private Bundle paramBundle;
    private CommandPackage.DataPackage currentPackage;
    private CommandPackage.Chunk currentChunk;
    private int copies;
    private int printedCount;
    /**
     * Selects the field the next CMD_DEVICE_NAME reply fills: 1 deviceName, 2 seriesName, 3
     * devIntName. Any other value drops the reply. sendInitPackages sets it to match the queries
     * it queued, and each matched reply advances it by one.
     */
    private byte infoStep = 0;
    private Context context;
    private IDzPrinterCallback callback;
    private StateMachine mainFsm;
    protected StateMachine bondFsm;
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver discoveryReceiver;
    private ResponsePackage readPackage;
    private PowerManager.WakeLock wakeLock = null;
    private Runnable wakeLockReleaser = null;
    /**
     * Bits of message ids to drop. cancel and quit set them from any thread. handleMessage checks
     * them for every non-Cancel message and clears them when it processes the Cancel message
     * itself.
     */
    private int cancelMask = 0;
    private IActionCallback actionCallback;
    /**
     * Read through getPrinterState and written only by setPrinterState and onStop, always under
     * lock.
     */
    private PrinterState printerState = PrinterState.Disconnected;
    /**
     * Notified by onStateChange, so that waitPrinterState re-checks the state at once instead of
     * finishing its sleep slice.
     */
    private SyncObject waiter = new SyncObject();
    /**
     * Last address passed to connect. reconnect, print, refreshPrinterParam and setPrinterParam
     * refuse to queue work while it is null.
     */
    private PrinterAddress targetAddress;
    protected BondRequest bondRequest;
    /**
     * Address of the connection being built or open. It is set when Idle or ReconnectWait accepts
     * a connect request, and cleared on entering Idle.
     */
    protected PrinterAddress connectedAddress = null;
    /**
     * Parameters published to callers. commitParamChange and connect replace the whole object; the
     * reader callbacks only edit pendingParam.
     */
    private PrinterParam printerParam = PrinterParamFactory.create(null);
    /**
     * Working copy that reader replies fill in. It is cloned from printerParam when a query
     * starts, and promoted by commitParamChange only when it differs.
     */
    private PrinterParam pendingParam = PrinterParamFactory.create(null);

    /**
     * 当前暂存的、等待以后处理的消息
     */
    private ArrayList<Message> pendingMessages;

    public static boolean isCommandMode() {
        return commandMode;
    }

    /**
     * Lazily creates the singleton under the class monitor. quit clears the field, so a later call
     * builds a fresh instance with its own worker thread.
     */
    public static IDzPrinter2 getInstance() {
        DzPrinter printer;
        synchronized (DzPrinter.class) {
            if (instance == null) {
                instance = new DzPrinter();
                LOGGER.info("DzPrinter.getInstance() created.");
            }
            printer = instance;
        }
        return printer;
    }

    private DzPrinter() {
    }

    /**
     * When no context is given, AppManager's context is used, and the application context is kept.
     * Passing this instance as its own callback is refused, because otherwise relays such as
     * onStateChange would call themselves without end. On an already running instance the call
     * only swaps context and callback. The first call starts the worker and posts OpenPort.
     */
    @Override
    public boolean init(Context context, IDzPrinterCallback callback) {
        if (context == null) {
            context = AppManager.getContext();
            if (context == null) return false;
        }

        synchronized (lock) {
            this.context = context.getApplicationContext();
            this.callback = (callback != this) ? callback : null;
        }

        if (isRunning()) return true;

        // If the worker fails to start, onStop clears context and callback, so isRunning reports
        // false and a later init can try again.
        if (!start(8)) {
            LOGGER.error("DzPrinter.init() start thread failed!");
            onStop();
            return false;
        }

        LOGGER.debug("DzPrinter.init() success.");
        return sendEmptyMessage(OpenPort);
    }

    /**
     * The callback is cleared first, so nothing is reported during shutdown. Every request bit
     * below 0x100000 except ClosePort is marked cancelled, the wake lock is released at once, and
     * ClosePort is queued so the current state can close the socket before the worker ends.
     */
    @Override
    public void quit() {
        // 先设置好，退出期间不会有回调
        synchronized (lock) {
            callback = null;
        }

        synchronized (DzPrinter.class) {
            if (this == instance)
                instance = null;
        }

        if (isRunning()) {
            beginQuit();
            // 取消除断开连接以外的所有请求
            synchronized (lock) {
                cancelMask |= 0xFFFFF;
                cancelMask &= ~ClosePort;
            }
            releaseWakeLock(true);

            // 关闭蓝牙连接
            sendEmptyMessage(ClosePort);
            LOGGER.debug("DzPrinter.quit() ...");
        }

        super.quit();
    }

    @Override
    public boolean connect(PrinterAddress address) {
        return connect(address, null);
    }

    /**
     * The address is cloned, so later changes by the caller cannot alter the queued request.
     * printerParam is rebuilt when nothing was targeted yet or the address differs from the one it
     * describes, so getPrinterInfo does not report the previous printer's data.
     */
    @Override
    public boolean connect(PrinterAddress address, IActionCallback callback) {
        if (address == null || !address.isValid()) return false;
        if (!isRunning()) return false;

        address = address.clone();
        synchronized (lock) {
            if (targetAddress == null || !address.equals(printerParam.deviceAddress)) // 如果连接的参数，不是这个地址的，则重新生成
                printerParam = PrinterParamFactory.create(address);
            targetAddress = address;
        }
        LOGGER.debug("DzPrinter.connect(" + address + ")");
        return sendMessage(StartConnect, new ConnectRequest(address, callback));
    }

    @Override
    public boolean connect(String address) {
        return connect(address, null);
    }

    @Override
    public boolean connect(String address, IActionCallback callback) {
        return connect(BluetoothUtils.parseAddress(address), callback);
    }

    /**
     * The state is read right after queuing the request, so it often still shows Disconnected.
     * That case falls through to a wait of up to 4.5 s for Connected only when a device address is
     * already known or IDzPrinter.Factory has a printer; otherwise it returns false. Any other
     * state, such as Connected, returns true at once.
     */
    @Override
    public boolean connectSync(PrinterAddress address) {
        if (!connect(address)) return false;

        switch (getPrinterState()) {
            case Disconnected:
                if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && IDzPrinter.Factory.getFirstPrinter() == null) {
                    return false;
                }
            case Connecting:
                if (!waitPrinterState(PrinterState.Connected, 4500L)) return false;
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public boolean connectSync(String address) {
        return connectSync(BluetoothUtils.parseAddress(address));
    }

    /**
     * The mask 0xFF14 covers StartConnect, Reconnect and all four task ids. Queued work is
     * therefore dropped before ClosePort, which is outside the mask, reaches the state machine.
     */
    @Override
    public void disconnect() {
        if (!isRunning()) return;

        LOGGER.debug("DzPrinter.disconnect()");
        cancel(0xFF14);
        sendEmptyMessage(ClosePort);
    }

    @Override
    public boolean reconnect() {
        return reconnectAsync(false, null);
    }

    @Override
    public boolean reconnect(IActionCallback callback) {
        return reconnectAsync(false, callback);
    }

    /**
     * 重新连接最近一次请求连接的打印机
     *
     * @param isCaused 是否非用户主动操作触发
     * @param callback 回调
     * @return
     */
    private boolean reconnectAsync(boolean isCaused, IActionCallback callback) {
        // isCaused travels as arg1 and becomes the argument of StateBondCheck.
        // handleConnectRequest reads 1 as a background retry and then leaves the printer state and
        // the Start notification unchanged. User calls pass 0.
        if (!isRunning()) return false;

        PrinterAddress address;
        synchronized (lock) {
            if (targetAddress == null) return false;
            address = targetAddress;
        }

        LOGGER.debug("DzPrinter.reconnect(" + address + ", " + isCaused + ")");
        return sendMessage(Reconnect, isCaused ? 1 : 0, new ConnectRequest(address, callback));
    }

    /**
     * Waits by the same rules as connectSync, applied to the last target address.
     */
    @Override
    public boolean reconnectSync() {
        if (!reconnect()) return false;

        switch (getPrinterState()) {
            case Disconnected:
                if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && IDzPrinter.Factory.getFirstPrinter() == null) {
                    return false;
                }
            case Connecting:
                if (!waitPrinterState(PrinterState.Connected, 4500L)) return false;
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public PrinterState getPrinterState() {
        synchronized (lock) {
            return printerState;
        }
    }

    @Override
    public boolean print(Bitmap bitmap, Bundle param) {
        return print(bitmap, param, null);
    }

    /**
     * Only the reference is queued. Encoding happens later on the worker thread in
     * handlePrintStart, using printerParam as it stands at that moment.
     */
    @Override
    public boolean print(Bitmap bitmap, Bundle param, IActionCallback callback) {
        if (bitmap == null) return false;
        synchronized (lock) {
            if (!isRunning() || targetAddress == null) return false;
        }
        return sendMessage(StartPrint, new PrintRequest(bitmap, param, callback));
    }

    @Override
    public boolean print(IPrinterDrawing printerDrawing, Bundle param) {
        return print(printerDrawing, param, null);
    }

    /**
     * Each bitmap becomes a separate request and a separate print job. A failure to queue one
     * stops the loop but leaves the earlier ones queued. A null or empty list returns false.
     */
    @Override
    public boolean print(IPrinterDrawing printerDrawing, Bundle param, IActionCallback callback) {
        if (printerDrawing == null) return false;
        synchronized (lock) {
            if (!isRunning() || targetAddress == null) return false;
        }

        List<Bitmap> bitmaps = printerDrawing.getBitmaps();
        if (bitmaps != null && bitmaps.size() > 0)
            for (Bitmap bitmap : bitmaps) {
                if (!print(bitmap, param, callback)) return false;
            }
        else
            return false;

        return true;
    }

    @Override
    public boolean print(PrintContent drawing, Bundle param) {
        return print(drawing, param, null);
    }

    @Override
    public boolean print(PrintContent drawing, Bundle param, IActionCallback callback) {
        if (drawing == null) return false;

        synchronized (lock) {
            if (!isRunning() || targetAddress == null) return false;
        }

        return sendMessage(StartPrint, new PrintRequest(drawing, param, callback));
    }

    @Override
    public boolean command(byte[] cmds) {
        return command(cmds, null);
    }

    /**
     * The raw bytes are wrapped in a DataPackage. When set rejects them, nothing is queued and
     * false is returned.
     */
    @Override
    public boolean command(byte[] cmds, IActionCallback callback) {
        if (cmds == null || cmds.length <= 0) return false;

        CommandPackage.DataPackage aPack = new CommandPackage.DataPackage();
        if (!aPack.set(cmds)) return false;

        return sendDataPackage(aPack, callback);
    }

    /**
     * Without an argument only print jobs are cancelled, both queued and running.
     */
    @Override
    public void cancel() {
        cancel(StartPrint);
    }

    /**
     * The bits go into cancelMask at once, so handleMessage drops matching messages that were
     * queued ahead of the Cancel message. The Cancel message then carries the same bits to the
     * current states and clears the mask.
     */
    @Override
    public void cancel(int id) {
        synchronized (lock) {
            if (!isRunning()) return;

            cancelMask |= id;
            sendMessage(Cancel, id);
        }
    }

    @Override
    public boolean bond(String macAddress) {
        return bond(macAddress, null);
    }

    /**
     * A null or empty pin is replaced by BondRequest's default. The request is routed to bondFsm
     * by preDispatchMain.
     */
    @Override
    public boolean bond(String macAddress, String pinCode) {
        if (TextUtils.isEmpty(macAddress)) return false;
        if (!isRunning()) return false;
        return sendMessage(StartBond, new BondRequest(macAddress, pinCode));
    }

    /**
     * Handled directly in handleMessage; neither state machine sees it.
     */
    @Override
    public boolean onNfcDiscovery(Intent data) {
        if (data == null) return false;
        if (!isRunning()) return false;
        return sendMessage(NfcDiscovery, data);
    }

    //// ============================================================================================

    @Override
    public PrinterParam getPrinterParam() {
        synchronized (lock) {
            return printerParam;
        }
    }

    /**
     * Built fresh from printerParam on each call, so it reflects the last committed parameters.
     */
    @Override
    public PrinterInfo getPrinterInfo() {
        PrinterParam pInfo = getPrinterParam();
        return new PrinterInfo(pInfo.deviceType, pInfo.deviceName, pInfo.deviceAddress, pInfo.deviceAddrType, pInfo.printerDPI, pInfo.printerWidth);
    }

    /**
     * A negative timeout waits without limit. Otherwise the loop polls in slices of at most 100 ms
     * until the deadline; 4500 ms gives about 45 slices, each cut short when onStateChange
     * notifies the waiter. It returns false only once the deadline has passed.
     */
    @Override
    public boolean waitPrinterState(PrinterState state, long timeout) {
        if (timeout >= 0)
            timeout += SystemClock.uptimeMillis();

        for (; state != getPrinterState(); ) {
            long delay = 100; // 缺省等待100ms

            if (timeout >= 0) {
                // 需要检查超时
                delay = timeout - SystemClock.uptimeMillis();
                if (delay < 0)
                    return false; // 已超时，等待失败
                else if (delay == 0)
                    delay = 1; // 等待至少1ms
                else if (delay > 100)
                    delay = 100; // 不超过100ms
            }

            waiter.waitFor(delay);
        }

        return true;
    }

    /**
     * 从打印机获取最新的参数
     * <p/>
     * 参数刷新成功后，会回调{@link IDzPrinterCallback2#onPrinterParamChanged}接口
     *
     * @return
     */
    @Override
    public boolean refreshPrinterParam() {
        // The refresh runs as a task: Ready or StateCheckBuffer stashes it until the buffer reply,
        // and StateDispatchTask then enters StateRefreshingParam.
        synchronized (lock) {
            if (!isRunning() || targetAddress == null) return false;
        }
        return sendEmptyMessage(RefreshParam);
    }

    @Override
    public boolean setPrinterParam(Bundle param) {
        return setPrinterParam(param, null);
    }

    /**
     * Empty bundles are rejected here. sendParamPackages reads each known key with -1 as the
     * default, so keys it does not read are ignored.
     */
    @Override
    public boolean setPrinterParam(Bundle param, IActionCallback callback) {
        if (param == null || param.size() <= 0) return false;
        synchronized (lock) {
            if (!isRunning() || targetAddress == null) return false;
        }
        return sendMessage(SetParam, new SetParamRequest(param, callback));
    }

    @Override
    public boolean sendDataPackage(CommandPackage.DataPackage dPackage) {
        return sendDataPackage(dPackage, null);
    }

    /**
     * Sent chunk by chunk in StateSendWrite. An IActionWithResponseCallback makes the machine wait
     * in StateSendWaitResponse for the printer's reply and pass it to onResponse.
     */
    @Override
    public boolean sendDataPackage(CommandPackage.DataPackage dPackage, IActionCallback callback) {
        if (dPackage == null || dPackage.getCount() <= 0) return false;
        return sendMessage(SendData, new SendDataRequest(dPackage, callback));
    }

    /**
     * Only SPP discovery exists. ActiveDevice lies in the 0xF0000 group, so preDispatchMain hands
     * it to bondFsm.
     */
    @Override
    public boolean startDeviceDiscovery(AddressType type) {
        synchronized (lock) {
            if (!isRunning()) return false;
        }
        switch (type) {
            case SPP:
                return sendEmptyMessage(ActiveDevice);
            default:
                return false;
        }
    }

    //// ============================================================================================

    @Override
    public void onProgressInfo(ProgressInfo info, Object param) {
        // The on* methods from here on form this instance's own callback interface. Each one logs
        // and forwards to the user callback. The IDzPrinterCallback2-only events are dropped when
        // the user's callback implements just IDzPrinterCallback.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("onProgressInfo(%s, %s)", info, param);
        }

        IDzPrinterCallback cb = getCallback();

        if (cb != null) {
            cb.onProgressInfo(info, param);
        }
    }

    /**
     * The waiter is notified even when no user callback is set, so a blocked waitPrinterState
     * always re-checks.
     */
    @Override
    public void onStateChange(PrinterAddress address, PrinterState state) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("onStateChange(%s, %s)", address, state);
        }

        // 唤醒在waitPrinterState中等待的线程
        waiter.notifyWaiters();

        IDzPrinterCallback cb = getCallback();

        if (cb != null) {
            cb.onStateChange(address, state);
        }
    }

    @Override
    public void onPrintProgress(PrinterAddress address, Object target, PrintProgress progress, Object param) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("onPrintProgress(%s, %s, %s, %s)", address, target, progress, param);
        }

        IDzPrinterCallback cb = getCallback();

        if (cb != null) {
            cb.onPrintProgress(address, target, progress, param);
        }
    }

    @Override
    public void onPrinterDiscovery(PrinterAddress address, PrinterInfo info) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("onPrinterDiscovery(%s, %s)", address, info);
        }

        IDzPrinterCallback cb = getCallback();

        if (cb != null) {
            cb.onPrinterDiscovery(address, info);
        }
    }

    @Override
    public void onBondProgress(PrinterAddress address, GeneralProgress type) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("onBondProgress(%s, %s)", address, type);
        }

        IDzPrinterCallback cb = getCallback();

        if (cb != null && cb instanceof IDzPrinterCallback2) {
            ((IDzPrinterCallback2) cb).onBondProgress(address, type);
        }
    }

    @Override
    public void onSetParamProgress(PrinterAddress address, GeneralProgress type) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("onSetParamProgress(%s, %s)", address, type);
        }

        IDzPrinterCallback cb = getCallback();

        if (cb != null && cb instanceof IDzPrinterCallback2) {
            ((IDzPrinterCallback2) cb).onSetParamProgress(address, type);
        }
    }

    @Override
    public void onSendDataProgress(CommandPackage.DataPackage dPackage, GeneralProgress type) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("onSendDataProgress(%d, %s)", dPackage.getCount(), type);
        }

        IDzPrinterCallback cb = getCallback();

        if (cb != null && cb instanceof IDzPrinterCallback2) {
            ((IDzPrinterCallback2) cb).onSendDataProgress(dPackage, type);
        }
    }

    @Override
    public void onPrinterParamChanged(PrinterAddress address, PrinterParam oldParam, PrinterParam newParam) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("onPrinterParamChanged(%s, %s, %s)", address, oldParam, newParam);
        }

        IDzPrinterCallback cb = getCallback();

        if (cb != null && cb instanceof IDzPrinterCallback2) {
            ((IDzPrinterCallback2) cb).onPrinterParamChanged(address, oldParam, newParam);
        }
    }

    @Override
    public void onDeviceDiscovery(GeneralProgress type, Object param) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("onDeviceDiscovery(%s, %s)", type, param);
        }

        IDzPrinterCallback cb = getCallback();

        if (cb != null && cb instanceof IDzPrinterCallback2) {
            ((IDzPrinterCallback2) cb).onDeviceDiscovery(type, param);
        }
    }

    /**
     * Once quit or onStop has run, isRunning returns false and no callbacks reach the user.
     */
    private IDzPrinterCallback getCallback() {
        synchronized (lock) {
            return isRunning() ? callback : null;
        }
    }

    /**
     * Runs when the worker starts, with context already set by init. Both machines route their
     * states back to dispatchMain and dispatchBond, and mainFsm offers every message to
     * preDispatchMain first. The receiver feeds adapter power, bond-state changes and pairing
     * requests into the machines.
     */
    @Override
    protected final void onStart() {
        super.onStart();
        mainFsm = new StateMachine("DzPrinter.MainFsm") {
            @Override
            public final int dispatch(int msgWhat, int msgArg1, Object msgObj) {
                // 预处理一些特殊消息，最高优先级
                int result = DzPrinter.this.preDispatchMain(msgWhat, msgArg1, msgObj);
                // A nonzero result means bondFsm consumed a bond or discovery message, so the main
                // machine's current state never sees it.
                if (result != 0) return result;
                return super.dispatch(msgWhat, msgArg1, msgObj);
            }

            @Override
            public final int onState(int state, int msgWhat, int msgArg1, Object msgObj) {
                return DzPrinter.this.dispatchMain(state, msgWhat, msgArg1, msgObj);
            }
        };

        bondFsm = new StateMachine("DzPrinter.BondFsm") {
            @Override
            public final int dispatch(int msgWhat, int msgArg1, Object msgObj) {
                DzPrinter.preDispatchBond();
                return super.dispatch(msgWhat, msgArg1, msgObj);
            }

            @Override
            public final int onState(int state, int msgWhat, int msgArg1, Object msgObj) {
                return DzPrinter.this.dispatchBond(state, msgWhat, msgArg1, msgObj);
            }
        };

        mainFsm.setState(StateIdle);
        bondFsm.setState(StateIdle);

        stateReceiver = new BroadcastReceiver() {
            public final void onReceive(Context context, Intent intent) {
                // STATE_OFF is only logged; STATE_TURNING_OFF is the event that reports
                // AdapterDisabled to the machines.
                if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            LOGGER.info("BluetoothAdapter.STATE_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LOGGER.info("BluetoothAdapter.STATE_TURNING_OFF");
                            onAdapterState(state);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LOGGER.info("BluetoothAdapter.STATE_ON");
                            onAdapterState(state);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LOGGER.info("BluetoothAdapter.STATE_TURNING_ON");
                            onAdapterState(state);
                            break;
                    }
                } else if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    switch (state) {
                        case BluetoothDevice.BOND_NONE:
                            LOGGER.info("BluetoothDevice.BOND_NONE " + device.toString());
                            onBondStateChanged(device, state);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            LOGGER.info("BluetoothDevice.BOND_BONDED " + device.toString());
                            onBondStateChanged(device, state);
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            LOGGER.info("BluetoothDevice.BOND_BONDING " + device.toString());
                            onBondStateChanged(device, state);
                            break;
                    }
                } else if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    LOGGER.info("BluetoothDevice.ACTION_PAIRING_REQUEST " + device.toString());
                    onBondStateChanged(device, BondPairingRequest);
                }
            }
        };

        IntentFilter filterState = new IntentFilter();
        filterState.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filterState.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filterState.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

        context.registerReceiver(stateReceiver, filterState);
    }

    /**
     * Both machines are set to state 0, the system receiver is unregistered and the handler is
     * taken off AppManager. The shared fields are then reset under lock, so isRunning turns false
     * before the base class stops.
     */
    @Override
    protected final void onStop() {
        // 停止状态机
        if (bondFsm != null) {
            bondFsm.setState(0);
            bondFsm = null;
        }

        if (mainFsm != null) {
            mainFsm.setState(0);
            mainFsm = null;
        }

        // 注销系统广播
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (handler != null) {
            AppManager.handlers.remove(handler);
        }

        synchronized (lock) {
            printerState = PrinterState.Disconnected;
            context = null;
            callback = null;
        }

        super.onStop();
    }

    /**
     * Cancel merges the stored mask into arg1, so the states see every bit cancelled since the
     * last Cancel. NfcDiscovery is answered here without the machines. Reader packages are stored
     * in readPackage for the handlers. Any other message whose id shares a bit with cancelMask is
     * dropped through onCancelMessage.
     */
    @Override
    protected final boolean handleMessage(Message msg) {
        if (LOGGER.isVerboseEnabled())
            LOGGER.verbose("handleMessage(0x%08X, %s)", msg.what, msg.toString());

        switch (msg.what) {
            case Cancel:
                synchronized (lock) {
                    msg.arg1 |= cancelMask;
                    cancelMask = 0;
                }
                break;

            case NfcDiscovery:
                if (msg.obj instanceof Intent) {
                    final PrinterInfo pInfo = PrinterInfo.valueOf((Intent) msg.obj);
                    // Only device types 1 to 0x3F count as printers, and the discovery callback is
                    // posted 600 ms later rather than sent at once.
                    if (pInfo != null && pInfo.deviceType > 0 && pInfo.deviceType <= 0x3F) {
                        postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                onPrinterDiscovery(makeAddressOf(pInfo.getPrinterAddress()), pInfo);
                            }
                        }, 600L);
                    }
                }
                return true;

            case WhatOnReadDataPackage:
                if (msg.obj instanceof ResponsePackage) {
                    readPackage = (ResponsePackage) msg.obj;
                } else {
                    LOGGER.error("Invalid WhatOnReadDataPackage message!");
                }
                break;

            default: {
                boolean cancelled;
                synchronized (lock) {
                    cancelled = (cancelMask & msg.what) != 0;
                }
                if (cancelled) {
                    onCancelMessage(msg);
                    return true;
                }
                break;
            }
        }

        // 0：未处理；2：暂存，稍后再处理
        switch (mainFsm.dispatch(msg.what, msg.arg1, msg.obj)) {
            // Result 2 means the state wants the message later. A copy is kept because the looper
            // reuses the original after this method returns; drainPendingMessages or
            // cancelPendingMessages later takes it out.
            case 2: {
                Message copy = AndroidUtils.MessageUtils.copy(msg);
                if (copy != null) {
                    if (pendingMessages == null) {
                        pendingMessages = new ArrayList<>();
                    }
                    pendingMessages.add(copy);
                }
                break;
            }
            // A connect-thread socket that no state accepted would otherwise stay open, so it is
            // closed here.
            case 0:
                if (msg.what == ConnectedThreadRun && msg.obj instanceof BluetoothSocket) {
                    BluetoothUtils.closeSocket((BluetoothSocket) msg.obj);
                }
                break;
        }

        return true;
    }

    /**
     * 处理被取消的消息
     *
     * @param msg
     */
    private void onCancelMessage(Message msg) {
        // Cancellation is reported twice where possible: first to the request's own callback, then
        // to the global callback for that request kind. A cancelled connect also reports
        // Disconnected for its address.
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("DzPrinter.onCancelMessage(%s)", msg.toString());
        }

        ActionRequest request = (msg.obj instanceof ActionRequest) ? (ActionRequest) msg.obj : null;
        if (request != null && request.callback != null) {
            request.callback.onProgress(GeneralProgress.Cancelled, request.target);
        }

        switch (msg.what) {
            case StartConnect:
            case Reconnect:
                if (msg.obj instanceof ConnectRequest) {
                    ConnectRequest obj = (ConnectRequest) msg.obj;
                    onStateChange(makeAddressOf((PrinterAddress) obj.target), PrinterState.Disconnected);
                }
                break;

            case StartPrint:
                if (connectedAddress != null && msg.obj instanceof PrintRequest) {
                    PrintRequest obj = (PrintRequest) msg.obj;
                    onPrintProgress(connectedAddress, obj.target, PrintProgress.Failed, PrintFailReason.Cancelled);
                }
                break;

            case SetParam:
                if (connectedAddress != null) {
                    onSetParamProgress(connectedAddress, GeneralProgress.Cancelled);
                }
                break;

            case SendData:
                if (msg.obj instanceof SendDataRequest) {
                    SendDataRequest obj = (SendDataRequest) msg.obj;
                    onSendDataProgress((CommandPackage.DataPackage) obj.target, GeneralProgress.Cancelled);
                }
                break;

            case StartBond:
                if (msg.obj instanceof BondRequest) {
                    onBondProgress(((BondRequest) msg.obj).address, GeneralProgress.Cancelled);
                }
                break;

            case ActiveDevice:
                onDeviceDiscovery(GeneralProgress.Cancelled, null);
                break;
        }
    }

    /**
     * 蓝牙系统服务状态变化
     *
     * @param state
     */
    protected final void onAdapterState(int state) {
        // Both machines receive the event. handled tells the user callback whether either machine
        // acted on it.
        boolean handled;
        switch (state) {
            case BluetoothAdapter.STATE_TURNING_ON:
                handled = mainFsm.dispatch(AdapterEnabling) != 0;
                handled |= bondFsm.dispatch(AdapterEnabling) != 0;
                onProgressInfo(ProgressInfo.AdapterEnabling, handled);
                break;
            case BluetoothAdapter.STATE_ON:
                handled = mainFsm.dispatch(AdapterEnabled) != 0;
                handled |= bondFsm.dispatch(AdapterEnabled) != 0;
                onProgressInfo(ProgressInfo.AdapterEnabled, handled);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                handled = mainFsm.dispatch(AdapterDisabled) != 0;
                handled |= bondFsm.dispatch(AdapterDisabled) != 0;
                onProgressInfo(ProgressInfo.AdapterDisabled, handled);
                break;
        }
    }

    /**
     * 配对状态发生变化
     *
     * @param device
     * @param bondState
     */
    protected final void onBondStateChanged(BluetoothDevice device, int bondState) {
        // Only unbonding reaches the main machine. Bonding progress and pairing requests go to
        // bondFsm alone. Progress info is sent only when some machine handled the event, and
        // pairing requests produce none.
        boolean handled;
        switch (bondState) {
            case BluetoothDevice.BOND_NONE: // 取消配对
                handled = mainFsm.dispatch(DeviceUnbonded, 0, device) != 0;
                handled |= bondFsm.dispatch(DeviceUnbonded, 0, device) != 0;
                if (handled)
                    onProgressInfo(ProgressInfo.DeviceUnbonded, makeAddress(device.getName(), device.getAddress()));
                break;

            case BluetoothDevice.BOND_BONDING: // 配对中
                handled = bondFsm.dispatch(DeviceBonding, 0, device) != 0;
                if (handled)
                    onProgressInfo(ProgressInfo.DeviceBonding, makeAddress(device.getName(), device.getAddress()));
                break;

            case BluetoothDevice.BOND_BONDED: // 配对完成
                handled = bondFsm.dispatch(DeviceBonded, 0, device) != 0;
                if (handled)
                    onProgressInfo(ProgressInfo.DeviceBonded, makeAddress(device.getName(), device.getAddress()));
                break;

            case BondPairingRequest: // 配对请求
                bondFsm.dispatch(PairingRequest, 0, device);
                break;
        }
    }

    /**
     * 主状态机的预处理函数，配对相关的消息交给配对状态机处理
     *
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    protected final int preDispatchMain(int msgWhat, int msgArg1, Object msgObj) {
        // A Cancel first drops matching stashed messages, reaches bondFsm when it carries bond
        // bits, and still returns 0, so the current main state also handles it. Any id inside
        // 0xF0000, meaning StartBond or ActiveDevice, goes to bondFsm, and its result decides
        // whether the main machine sees it.
        switch (msgWhat) {
            case Cancel:
                cancelPendingMessages(msgArg1);
                if ((msgArg1 & 0xF0000) != 0)
                    bondFsm.dispatch(msgWhat, msgArg1, msgObj);
                break;
            default:
                if ((msgWhat & 0xF0000) == msgWhat)
                    return bondFsm.dispatch(msgWhat, msgArg1, msgObj);
                break;
        }

        return 0;
    }

    /**
     * 主状态机的状态处理
     *
     * @param state
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    protected final int dispatchMain(int state, int msgWhat, int msgArg1, Object msgObj) {
        // Picks the handler for the current main state. StateHandshake answers only in command
        // mode; otherwise it returns 0, as unknown states do.
        switch (state) {
            case StateIdle:
                return handleConnectState(msgWhat, msgArg1, msgObj);
            case StateReconnectWait:
                return handleReconnect(msgWhat, msgArg1, msgObj);
            case StateConnecting:
                return handleConnectRequest(msgWhat, msgArg1, msgObj);
            case StateBondCheck:
                return handleBondCheck(msgWhat, msgArg1);
            case StateSocketConnect:
                return handleConnect(msgWhat, msgObj);
            case StateHandshake:
                if (commandMode) {
                    return handleHandshake(msgWhat);
                }
                break;
            case StateQueryParam:
                return handleQueryState(msgWhat);
            case StateQueryExtParam:
                return handleQueryExtState(msgWhat);
            case StateConnected:
                return handleConnected(msgWhat, msgObj);
            case StateReady:
                return handleReady(msgWhat, msgObj);
            case StateBackground:
                return handleBackground(msgWhat);
            case StateCheckBuffer:
                return handleCheckBuffer(msgWhat, msgArg1);
            case StateDispatchTask:
                return handleDispatchTask(msgWhat, msgArg1, msgObj);
            case StatePrinting:
                return handlePrinting(msgWhat, msgArg1, msgObj);
            case StatePrintStart:
                return handlePrintStart(msgWhat, msgObj);
            case StatePrintWrite:
                return handlePrintWrite(msgWhat);
            case StatePrintWaitBuffer:
                return handlePrintWaitBuffer(msgWhat);
            case StatePrintWaitResult:
                return handlePrintResult(msgWhat);
            case StateSending:
                return handleSending(msgWhat, msgArg1, msgObj);
            case StateSendWrite:
                return handleWriteCommands(msgWhat, msgObj);
            case StateSendWaitBuffer:
                return handleAwaitFree(msgWhat);
            case StateSendWaitResponse:
                return handleSendDataResult(msgWhat);
            case StateRefreshingParam:
                return handleParamSetState(msgWhat, msgArg1);
            case StateSettingParam:
                return handleSetParam(msgWhat, msgArg1, msgObj);
            default:
                break;
        }

        return 0;
    }

    /**
     * 空闲状态（未连接）
     *
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    private int handleConnectState(int msgWhat, int msgArg1, Object msgObj) {
        // In Idle only connect requests make progress. Any other request's own callback hears
        // Failed at once, and a task also reports Failed to the global callback. OnEnter resets
        // the connection fields and starts a 10 ms timer. OnTimer then re-posts every stashed
        // message below 0x10000, such as a Reconnect stashed by handleConnected.
        ActionRequest request = (msgObj instanceof ActionRequest) ? (ActionRequest) msgObj : null;
        if (request != null && request.callback != null && msgWhat != StartConnect && msgWhat != Reconnect) {
            request.callback.onProgress(GeneralProgress.Failed, request.target);
        }

        switch (msgWhat) {
            case StartConnect:
            case Reconnect:
                if (msgObj instanceof ConnectRequest) {
                    ConnectRequest obj = (ConnectRequest) msgObj;
                    synchronized (lock) {
                        actionCallback = obj.callback; // 保存回调接口
                        connectedAddress = makeAddressOf((PrinterAddress) obj.target);
                        printerParam = PrinterParamFactory.create(connectedAddress); // 更新打印机参数数据结构
                    }

                    // arg 1 marks a background reconnect; StartConnect and user reconnects pass 0.
                    mainFsm.setState(StateBondCheck, msgWhat == Reconnect && msgArg1 != 0 ? 1 : 0);
                    return 3;
                }
                return 4;

            case StartPrint:
                if (connectedAddress != null && msgObj instanceof PrintRequest) {
                    PrintRequest obj = (PrintRequest) msgObj;
                    onPrintProgress(connectedAddress, obj.target, PrintProgress.Failed, PrintFailReason.Other);
                }
                return 4;

            case SetParam:
                if (connectedAddress != null) {
                    onSetParamProgress(connectedAddress, GeneralProgress.Failed);
                }
                return 4;

            case SendData:
                if (msgObj instanceof SendDataRequest) {
                    SendDataRequest obj = (SendDataRequest) msgObj;
                    onSendDataProgress((CommandPackage.DataPackage) obj.target, GeneralProgress.Failed);
                }
                return 4;

            case OnEnter:
                AppManager.handlers.remove(handler);
                setPrinterState(PrinterState.Disconnected); // 回到断开连接的状态
                actionCallback = null;
                connectedAddress = null;
                retryCount = 0;
                mainFsm.startTimer(10L);
                break;

            case OnExit:
                mainFsm.stopTimer();
                break;

            case OnTimer:
                drainPendingMessages(0xFFFF);
                return 1;
        }

        return 0;
    }

    /**
     * 连接断开后等待重连
     *
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    private int handleReconnect(int msgWhat, int msgArg1, Object msgObj) {
        // Waiting point between connection attempts. A connect request or the retry timer leaves
        // it for StateBondCheck. ClosePort, adapter loss or a cancelled connect go back to Idle.
        switch (msgWhat) {
            case Cancel:
                if ((msgArg1 & (StartConnect | Reconnect)) != 0) {
                    mainFsm.setState(StateIdle);
                    return 3;
                }
                break;

            case StartConnect:
            case Reconnect:
                if (msgObj instanceof ConnectRequest) {
                    ConnectRequest obj = (ConnectRequest) msgObj;
                    synchronized (lock) {
                        actionCallback = obj.callback; // 保存回调接口
                        connectedAddress = makeAddressOf((PrinterAddress) obj.target);
                        printerParam = PrinterParamFactory.create(connectedAddress); // 更新打印机参数数据结构
                    }

                    mainFsm.setState(StateBondCheck, msgWhat == Reconnect && msgArg1 != 0 ? 1 : 0);
                    return 3;
                }
                return 4;

            case ClosePort:
            case AdapterDisabled:
                mainFsm.setState(StateIdle);
                return 3;

            case OnEnter: {
                AppManager.update();
                setPrinterState(PrinterState.Disconnected); // 回到断开连接的状态

                // Looks for stashed task ids in 0xFF00. While tasks wait, retries run every
                // second. On the fourth entry the tasks are cancelled through onCancelMessage,
                // another attempt is still scheduled and the count restarts at 0.
                boolean hasOtherWhat = false;
                if (pendingMessages != null)
                    for (int i = pendingMessages.size() - 1; i >= 0; i--) {
                        if ((pendingMessages.get(i).what & 0xFF00) != 0) {
                            hasOtherWhat = true;
                            break;
                        }
                    }

                if (hasOtherWhat) {
                    // 有等待中的任务，每秒重连一次，3次不上就取消这些任务
                    if (retryCount < 3) {
                        mainFsm.startTimer(1000L);
                        retryCount++;
                    } else {
                        cancelPendingMessages(0xFF00);
                        mainFsm.startTimer(1000L);
                        retryCount = 0;
                    }
                } else if (retryCount < retryDelays.length) {
                    // 没有等待中的任务，递增重连间隔
                    mainFsm.startTimer(retryDelays[retryCount] * 1000L);
                    retryCount++;
                }
                break;
            }

            case OnExit:
                mainFsm.stopTimer();
                break;

            case OnTimer:
                // Retries only while the app is visible and no discovery is running; otherwise it
                // checks again each second.
                if (!BluetoothAdapter.getDefaultAdapter().isDiscovering() && AppManager.getVisibility() == AppManager.Visibility.Visible) {
                    reconnectAsync(true, null);
                } else {
                    mainFsm.startTimer(1000L);
                }
                return 1;

            default:
                // A task arriving while disconnected queues a reconnect and is stashed, to be
                // replayed after Ready. When there is no target or the reconnect cannot be queued,
                // the task fails at once through its own callback and the global one.
                if ((msgWhat & 0xFF00) == msgWhat) {
                    synchronized (lock) {
                        if (targetAddress != null && reconnect()) {
                            return 2;
                        }
                    }

                    PrinterAddress address = getConnectedAddress();
                    if (address != null) {
                        ActionRequest request = (msgObj instanceof ActionRequest) ? (ActionRequest) msgObj : null;
                        if (request != null && request.callback != null) {
                            request.callback.onProgress(GeneralProgress.Failed, request.target);
                        }

                        switch (msgWhat) {
                            case StartPrint:
                                if (msgObj instanceof PrintRequest) {
                                    onPrintProgress(address, ((PrintRequest) msgObj).target, PrintProgress.Failed, PrintFailReason.Other);
                                }
                                break;

                            case SetParam:
                                onSetParamProgress(address, GeneralProgress.Failed);
                                break;

                            case SendData:
                                if (msgObj instanceof SendDataRequest) {
                                    onSendDataProgress((CommandPackage.DataPackage) ((SendDataRequest) msgObj).target, GeneralProgress.Failed);
                                }
                                break;
                        }
                    }

                    return 4;
                }
                break;
        }

        return 0;
    }

    /**
     * 连接过程的父状态
     *
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    private int handleConnectRequest(int msgWhat, int msgArg1, Object msgObj) {
        // Parent of the connecting states. Cancelling a connect returns to Idle. For StartConnect
        // to the same address, the old callback gets Success2, which also clears it, and the new
        // callback is adopted and told Start. A different address goes to ReconnectWait and
        // stashes the request.
        switch (msgWhat) {
            case Cancel:
                if ((msgArg1 & (StartConnect | Reconnect)) != 0) {
                    mainFsm.setState(StateIdle);
                    notifyProgress(GeneralProgress.Cancelled, connectedAddress);
                }
                return 1;

            case StartConnect:
                if (msgObj instanceof ConnectRequest) { // 检查一下是否为同一个连接地址请求
                    ConnectRequest obj = (ConnectRequest) msgObj;
                    synchronized (lock) {
                        if (connectedAddress.equals((PrinterAddress) obj.target)) {
                            notifyProgress(GeneralProgress.Success2, connectedAddress);
                            actionCallback = obj.callback; // 保存回调接口
                            setPrinterState(PrinterState.Connecting);
                            notifyProgress(GeneralProgress.Start, connectedAddress);
                            return 3;
                        }
                    }

                    mainFsm.setState(StateReconnectWait);
                    return 2;
                }
                return 4;

            case ClosePort:
            case AdapterDisabled:
                mainFsm.setState(StateIdle);
                return 1;

            case SocketClosed:
                if (isCurrentAddress(msgObj)) {
                    mainFsm.setState(StateReconnectWait);
                    return 1;
                }
                break;

            // printerParam is rebuilt only when it describes another device, so values already
            // read from this printer are kept.
            case OnEnter:
                synchronized (lock) {
                    if (!connectedAddress.equals(printerParam.deviceAddress)) {
                        printerParam = PrinterParamFactory.create(connectedAddress);
                    }
                }

                // 参数为1时是后台自动重连，不改变打印机状态
                if (msgArg1 != 1) {
                    setPrinterState(PrinterState.Connecting);
                    notifyProgress(GeneralProgress.Start, connectedAddress);
                }
                break;

            // Leaving the connecting states closes any half-open socket and reports Failed. After
            // a successful query, notifyProgress(Success) has already cleared actionCallback, so
            // this Failed reaches no one in that case.
            case OnExit: // 断开连接
                closeSocket();
                notifyProgress(GeneralProgress.Failed, connectedAddress);
                break;

            // Tasks arriving during the connection wait in the stash until Ready drains it.
            default:
                if ((msgWhat & 0xFF00) == msgWhat) {
                    return 2;
                }
                break;
        }

        return 0;
    }

    /**
     * 连接前检查配对
     *
     * @param msgWhat
     * @param msgArg1
     * @return
     */
    private int handleBondCheck(int msgWhat, int msgArg1) {
        // bond() posts StartBond, which preDispatchMain routes to bondFsm. The result returns as
        // DeviceBonded with arg1 1 for Success or Success2 and 0 otherwise, and that decides
        // between the socket connect and a retry. The 65 s timeout outlasts the bond machine's 60
        // s one.
        switch (msgWhat) {
            case DeviceBonded:
                if (msgArg1 != 0) {
                    mainFsm.setState(StateSocketConnect);
                } else {
                    mainFsm.setState(StateReconnectWait);
                }
                return 1;

            case OnEnter:
                bond(connectedAddress.macAddress);
                mainFsm.startTimeout(65000L);
                break;

            // If the connection is abandoned while its own device is being bonded, the bond
            // machine is sent back to Idle too.
            case OnExit:
                mainFsm.stopTimeout();
                if (isBondingTarget()) {
                    bondFsm.setState(StateIdle);
                }
                break;

            case OnTimeout:
                notifyProgress(GeneralProgress.Timeout, connectedAddress);
                mainFsm.setState(StateReconnectWait);
                return 1;
        }

        return 0;
    }

    /**
     * 起线程连接蓝牙
     *
     * @param msgWhat
     * @param msgObj
     * @return
     */
    private int handleConnect(int msgWhat, Object msgObj) {
        // OnEnter's 10 ms timer starts a connect thread and a 10 s timeout. The thread posts
        // ConnectedThreadRun with a socket, or null when every try failed. A socket whose streams
        // can be opened becomes the current connection with a new PackageReader; anything else
        // leads to StateReconnectWait.
        switch (msgWhat) {
            case ConnectedThreadRun: // 接受连接成功的消息
                if (msgObj instanceof BluetoothSocket) {
                    final BluetoothSocket sock = (BluetoothSocket) msgObj;
                    InputStream input = null;
                    OutputStream output = null;

                    try {
                        input = sock.getInputStream();
                        output = sock.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Both streams are required. The reader's callbacks go through
                    // isCurrentReader, so a reader left over from an earlier socket cannot affect
                    // this connection.
                    if (input != null && output != null) {
                        socket = sock;
                        inputStream = input;
                        outputStream = output;
                        bufferCount = 0;

                        synchronized (lock) {
                            reader = new PackageReader(inputStream) {
                                @Override
                                protected final void onDisconnected() {
                                    DzPrinter.this.onReaderDisconnected(this);
                                }

                                @Override
                                protected final void onPackage(ResponsePackage readPackage) {
                                    DzPrinter.this.onReaderPackage(this, readPackage);
                                }

                                @Override
                                protected final void onText(String text) {
                                    DzPrinter.this.onReaderText(this, text);
                                }
                            };
                        }

                        // Without the handshake, the extended protocol is switched on before
                        // querying.
                        if (commandMode) {
                            mainFsm.setState(StateHandshake);
                        } else {
                            ResponsePackage.enableExtendedProtocol();
                            mainFsm.setState(StateQueryParam);
                        }
                    } else {
                        mainFsm.setState(StateReconnectWait);
                    }
                } else {
                    mainFsm.setState(StateReconnectWait);
                }
                return 1;

            case OnEnter:
                mainFsm.startTimer(10L);
                break;

            case OnExit:
                mainFsm.stopTimeout();
                mainFsm.stopTimer();

                synchronized (lock) {
                    connectThread = null;
                }
                break;

            case OnTimeout:
                notifyProgress(GeneralProgress.Timeout, connectedAddress);
                mainFsm.setState(StateReconnectWait);
                return 1;

            case OnTimer: { // 起连接线程
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        String macAddress = null;
                        BluetoothDevice device = null;
                        BluetoothSocket sock = null;
                        synchronized (lock) {
                            if (connectedAddress != null) {
                                macAddress = connectedAddress.macAddress;
                            }
                        }

                        if (macAddress != null) {
                            device = BluetoothUtils.getRemoteDevice(macAddress);
                        }

                        if (device != null) {
                            // 最多尝试10次
                            for (int i = 0; i < 10; i++) {
                                try {
                                    Thread.sleep(i == 0 ? 10 : 200);
                                } catch (InterruptedException e) {
                                }

                                synchronized (lock) {
                                    if (connectThread != Thread.currentThread())
                                        break;
                                }

                                try {
                                    sock = device.createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID);
                                    sock.connect();
                                    break;
                                } catch (IOException e) {
                                    if (sock != null) {
                                        BluetoothUtils.closeSocket(sock);
                                        sock = null;
                                    }
                                }
                            }
                        }

                        // The result is posted only while this thread is still the current
                        // attempt; otherwise nobody will take the socket, so it is closed here.
                        synchronized (lock) {
                            if (connectThread == Thread.currentThread())
                                sendMessage(ConnectedThreadRun, sock);
                            else if (sock != null)
                                BluetoothUtils.closeSocket(sock);
                        }
                    }
                });

                synchronized (lock) {
                    connectThread = thread;
                }
                thread.start();
                mainFsm.startTimeout(10000L);
                return 1;
            }
        }

        return 0;
    }

    /**
     * 协议握手
     *
     * @param msgWhat
     * @return
     */
    private int handleHandshake(int msgWhat) {
        // Switches the extended protocol off, then sends CMD_PROTOCOL. onReaderPackage turns the
        // extended protocol back on if the reply byte is -127. Any CMD_PROTOCOL reply within 3 s
        // moves on to the parameter query; a write failure or the timeout returns to Idle.
        switch (msgWhat) {
            case WhatOnReadDataPackage:
                if (readPackage.command == CMD_PROTOCOL) {
                    mainFsm.setState(StateQueryParam);
                    return 1;
                }
                break;

            case OnEnter:
                mainFsm.startTimeout(3000L);
                mainFsm.startTimer(10L);
                break;

            case OnExit:
                mainFsm.stopTimeout();
                mainFsm.stopTimer();
                break;

            case OnTimeout:
                mainFsm.setState(StateIdle);
                return 1;

            case OnTimer: {
                ResponsePackage.disableExtendedProtocol();
                CommandPackage writePackage = new CommandPackage();
                if (!(writePackage.add(CMD_PROTOCOL) && writePackage(writePackage))) {
                    mainFsm.setState(StateIdle);
                }
                return 1;
            }
        }

        return 0;
    }

    /**
     * 进入就绪状态，切换期间不关闭当前连接
     *
     * @param msgWhat
     */
    private void detachSocket(int msgWhat) {
        // Moving to Ready leaves the connecting parent state, whose OnExit calls closeSocket.
        // Hiding the socket during the switch keeps that call from closing the live connection.
        BluetoothSocket sock = socket;
        socket = null;
        mainFsm.setState(StateReady);
        socket = sock;
    }

    /**
     * 连接后查询打印机参数
     *
     * @param msgWhat
     * @return
     */
    private int handleQueryState(int msgWhat) {
        // OnEnter copies printerParam into pendingParam, then the timer sends the basic queries,
        // which end with CMD_BUFFER_SIZE. Its BufferSizeReceived means the earlier replies are in.
        // Without the extended protocol that reply commits the parameters and reaches Ready. A
        // write failure or 5 s without the reply returns to Idle.
        switch (msgWhat) {
            case BufferSizeReceived:
                if (ResponsePackage.isExtendedProtocol()) {
                    mainFsm.setState(StateQueryExtParam);
                } else {
                    commitParamChange();
                    notifyProgress(GeneralProgress.Success, connectedAddress);
                    detachSocket(StateReady);
                }
                return 1;

            case OnEnter:
                synchronized (lock) {
                    pendingParam = printerParam.clone();
                }
                mainFsm.startTimeout(5000L);
                mainFsm.startTimer(10L);
                break;

            case OnExit:
                mainFsm.stopTimeout();
                mainFsm.stopTimer();
                break;

            case OnTimeout:
                mainFsm.setState(StateIdle);
                return 1;

            case OnTimer:
                if (!sendInitPackages(1)) {
                    mainFsm.setState(StateIdle);
                }
                return 1;
        }

        return 0;
    }

    /**
     * 查询打印机的扩展参数
     *
     * @param msgWhat
     * @return
     */
    private int handleQueryExtState(int msgWhat) {
        // The extended query is optional. A write failure or 5 s without the buffer reply still
        // commits what the basic query read, and reports success.
        switch (msgWhat) {
            case BufferSizeReceived:
                commitParamChange();
                notifyProgress(GeneralProgress.Success, connectedAddress);
                detachSocket(StateReady);
                return 1;

            case OnEnter:
                mainFsm.startTimeout(5000L);
                mainFsm.startTimer(10L);
                break;

            case OnExit:
                mainFsm.stopTimeout();
                mainFsm.stopTimer();
                break;

            case OnTimeout:
                commitParamChange();
                notifyProgress(GeneralProgress.Success, connectedAddress);
                detachSocket(StateReady);
                return 1;

            case OnTimer:
                if (!sendInitPackages(2)) {
                    commitParamChange();
                    notifyProgress(GeneralProgress.Success, connectedAddress);
                    detachSocket(StateReady);
                }
                return 1;
        }

        return 0;
    }

    /**
     * 已连接状态的父状态
     *
     * @param msgWhat
     * @param msgObj
     * @return
     */
    private int handleConnected(int msgWhat, Object msgObj) {
        // Parent of Ready and the task states. A bare StartConnect is swallowed here. Reconnect
        // drops to Idle and stashes itself, so Idle's timer replays it as a fresh connect. On exit
        // the socket is closed, which posts SocketClosed.
        switch (msgWhat) {
            case StartConnect:
                return 1;

            case ClosePort:
            case AdapterDisabled:
                mainFsm.setState(StateIdle);
                return 1;

            case Reconnect:
                mainFsm.setState(StateIdle);
                return 2;

            case SocketClosed:
                // Only close reports for the current address count; a SocketClosed left from an
                // earlier connection falls through.
                if (isCurrentAddress(msgObj)) {
                    mainFsm.setState(StateReconnectWait);
                    return 1;
                }
                break;

            case OnEnter:
                setPrinterState(PrinterState.Connected);
                retryCount = 0;
                if (useHandler) {
                    AppManager.addHandler(handler);
                }
                break;

            case OnExit:
                closeSocket();
                break;

            default:
                if ((msgWhat & 0xFF00) == msgWhat) {
                    return 2;
                }
                break;
        }

        return 0;
    }

    /**
     * 就绪状态，等待新的任务
     *
     * @param msgWhat
     * @param msgObj
     * @return
     */
    private int handleReady(int msgWhat, Object msgObj) {
        // A StartConnect for the connected address runs a buffer check with argument StartConnect,
        // which ends in a Connected2 notification. Another address goes to Idle and is stashed. A
        // task id enters StateCheckBuffer carrying its id and is stashed. The 1 s timer re-posts
        // stashed messages.
        switch (msgWhat) {
            case StartConnect:
                if (msgObj instanceof ConnectRequest) {
                    ConnectRequest obj = (ConnectRequest) msgObj;
                    PrinterAddress address = getConnectedAddress();
                    if (address != null) {
                        if (address.equals((PrinterAddress) obj.target)) {
                            mainFsm.setState(StateCheckBuffer, msgWhat);
                            return 3;
                        }
                        mainFsm.setState(StateIdle);
                        return 2;
                    }
                }
                return 4;

            // AppVisible, like a timer tick with nothing to replay, falls to the visibility check
            // after the switch. When useHandler is on and the app is not visible, the connection
            // is dropped through StateBackground.
            case AppVisible:
                break;

            case OnEnter:
                setPrinterState(PrinterState.Connected);
                mainFsm.startTimer(10L);
                return 0;

            case OnExit:
                mainFsm.stopTimer();
                return 0;

            case OnTimer:
                mainFsm.startTimer(1000L);
                if (drainPendingMessages(0xFFFF) > 0) {
                    return 1;
                }
                break;

            default:
                if ((msgWhat & 0xFF00) == msgWhat) {
                    mainFsm.setState(StateCheckBuffer, msgWhat);
                    return 2;
                }
                return 0;
        }

        // 应用不在前台时断开连接
        if (useHandler && AppManager.getVisibility() != AppManager.Visibility.Visible) {
            mainFsm.setState(StateBackground);
        }
        return 1;
    }

    /**
     * 应用在后台，连接已关闭
     *
     * @param msgWhat
     * @return
     */
    private int handleBackground(int msgWhat) {
        // OnEnter closes the socket, so the resulting SocketClosed is swallowed. A connect
        // request, a return to the foreground or a new task goes through Idle and a reconnect;
        // tasks are stashed until the connection is ready.
        switch (msgWhat) {
            case StartConnect:
            case Reconnect:
                mainFsm.setState(StateIdle);
                return 2;

            case SocketClosed:
                return 1;

            case AppVisible:
                if (AppManager.getVisibility() == AppManager.Visibility.Visible) {
                    mainFsm.setState(StateIdle);
                    reconnect();
                }
                return 1;

            case OnEnter:
                closeSocket();
                setPrinterState(PrinterState.Disconnected);
                break;

            default:
                if ((msgWhat & 0xFF00) == msgWhat) {
                    mainFsm.setState(StateIdle);
                    reconnect();
                    return 2;
                }
                break;
        }

        return 0;
    }

    /**
     * 执行任务前先查询打印机缓冲区
     *
     * @param msgWhat
     * @param msgArg1
     * @return
     */
    private int handleCheckBuffer(int msgWhat, int msgArg1) {
        // The argument records what started the check. A failed query or 3 s without a reply is
        // treated as a lost connection. Tasks arriving meanwhile are stashed.
        switch (msgWhat) {
            case BufferSizeReceived:
                // When the check came from StartConnect, only the Connected2 notification is sent.
                // Otherwise any re-posted stashed message sends the machine to StateDispatchTask,
                // and with none it returns to Ready.
                if (mainFsm.argument == StartConnect) {
                    setPrinterState(PrinterState.Connected2);
                } else if (drainPendingMessages(0xFFFF) > 0) {
                    mainFsm.setState(StateDispatchTask);
                    return 1;
                }
                mainFsm.setState(StateReady);
                return 1;

            case OnEnter:
                mainFsm.argument = msgArg1;
                if (!sendBufferQuery()) {
                    mainFsm.setState(StateReconnectWait);
                    break;
                }
                mainFsm.startTimeout(3000L);
                break;

            case OnExit:
                mainFsm.stopTimeout();
                break;

            case OnTimeout:
                mainFsm.setState(StateReconnectWait);
                return 1;

            default:
                if ((msgWhat & 0xFF00) == msgWhat) {
                    return 2;
                }
                break;
        }

        return 0;
    }

    /**
     * 分派任务
     *
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    private int handleDispatchTask(int msgWhat, int msgArg1, Object msgObj) {
        // Takes the first re-posted task. Its arg1 and object go with setState, and the target
        // state's OnEnter reads them as the request. If no task arrives within 100 ms, the machine
        // returns to Ready.
        switch (msgWhat) {
            case StartPrint:
                mainFsm.setState(StatePrintStart, msgArg1, msgObj);
                return 1;

            case RefreshParam:
                mainFsm.setState(StateRefreshingParam, msgArg1, msgObj);
                return 1;

            case SetParam:
                mainFsm.setState(StateSettingParam, msgArg1, msgObj);
                return 1;

            case SendData:
                mainFsm.setState(StateSendWrite, msgArg1, msgObj);
                return 1;

            case OnEnter:
                mainFsm.startTimeout(100L);
                break;

            case OnExit:
                mainFsm.stopTimeout();
                break;

            case OnTimeout:
                mainFsm.setState(StateReady);
                return 1;
        }

        return 0;
    }

    /**
     * 打印过程的父状态
     *
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    private int handlePrinting(int msgWhat, int msgArg1, Object msgObj) {
        // Parent of the print states. Cancelling a print, ClosePort or adapter loss fails the job
        // as Cancelled. A close of this connection fails it as Other and leads to ReconnectWait.
        // OnExit reports Failed to a callback that is still set, schedules the wake-lock release
        // and clears the job fields.
        switch (msgWhat) {
            case Cancel:
                if ((msgArg1 & StartPrint) != 0) {
                    failPrint(PrintFailReason.Cancelled, msgWhat);
                    return 1;
                }
                break;

            case ClosePort:
            case AdapterDisabled:
                failPrint(PrintFailReason.Cancelled, msgWhat);
                return 1;

            case SocketClosed:
                if (isCurrentAddress(msgObj)) {
                    failPrint(PrintFailReason.Other, msgWhat);
                }
                return 1;

            case OnEnter:
                setPrinterState(PrinterState.Printing);
                acquireWakeLock();
                break;

            case OnExit:
                notifyProgress(GeneralProgress.Failed, currentTarget);
                releaseWakeLock(false);
                currentTarget = null;
                currentPackage = null;
                currentChunk = null;
                copies = 0;
                break;
        }

        return 0;
    }

    /**
     * 开始打印：生成打印数据并发送打印指令
     *
     * @param msgWhat
     * @param msgObj
     * @return
     */
    private int handlePrintStart(int msgWhat, Object msgObj) {
        // OnEnter encodes the request into chunks and asks for status plus buffer room. At
        // BufferSizeReceived, status 20 or a transient status resends the query and starts a 5 s
        // timer once. Any other error fails the job. Any other non-error status moves to
        // StatePrintWaitBuffer to start writing.
        switch (msgWhat) {
            case BufferSizeReceived:
                switch (pendingCommand) {
                    case 20:
                    case PrinterError_VolTooLow:
                    case PrinterError_TphTooHot:
                    case PrinterError_TphTooCold:
                        if (!sendPrintCommand(false)) {
                            failPrint(PrintFailReason.Other, 0);
                            break;
                        }
                        mainFsm.startTimeout(3000L);
                        if (!mainFsm.isTimerRunning()) {
                            mainFsm.startTimer(5000L);
                        }
                        break;
                    default:
                        // reportPrinterError returns false for statuses of 20 and below, which
                        // here means the printer can take data.
                        if (!reportPrinterError(pendingCommand)) {
                            mainFsm.setState(StatePrintWaitBuffer);
                        }
                        break;
                }
                return 1;

            case OnEnter:
                if (msgObj instanceof PrintRequest) {
                    PrintRequest obj = (PrintRequest) msgObj;
                    actionCallback = obj.callback;
                    currentTarget = obj.target;
                    Bundle params = obj.params;
                    notifyProgress(GeneralProgress.Start, currentTarget);
                    onPrintProgress(connectedAddress, currentTarget, PrintProgress.Connected, connectedAddress);

                    if (currentTarget instanceof Bitmap) {
                        BitmapEncoder encoder = new BitmapEncoder(printerParam);
                        encoder.encode((Bitmap) currentTarget, params);
                        currentPackage = encoder.getPackage();
                    } else if (currentTarget instanceof PrintContent) {
                        currentPackage = new DrawingEncoder((PrintContent) currentTarget, params).getPackage();
                    } else {
                        currentPackage = null;
                    }

                    if (currentPackage != null && !currentPackage.isEmpty()) {
                        currentChunk = currentPackage.first();
                        if (currentChunk == null) {
                            failPrint(PrintFailReason.Other, 0);
                            break;
                        }

                        // PRINT_COPIES defaults to 1, and zero or negative values are raised to 1.
                        copies = params == null ? 1 : params.getInt("PRINT_COPIES", 1);
                        if (copies <= 0) {
                            copies = 1;
                        }
                        // A negative count marks a copy that has not started. handlePrintWrite
                        // flips -1 to 1 and reports StartCopy(1) as it writes the first chunk.
                        printedCount = -1;

                        if (!sendPrintCommand(false)) {
                            failPrint(PrintFailReason.Other, 0);
                            break;
                        }
                        mainFsm.startTimeout(3000L);
                        break;
                    }

                    failPrint(PrintFailReason.Other, 0);
                    break;
                }
                failPrint(PrintFailReason.Other, 0);
                break;

            case OnExit:
                mainFsm.stopTimeout();
                mainFsm.stopTimer();
                break;

            case OnTimeout:
                failPrint(PrintFailReason.Timeout, 0);
                return 1;

            // After 5 s of transient or missing status, the current status ends the job. A value
            // below 21 has no reason of its own, so the job fails as Other.
            case OnTimer:
                if (!reportPrinterError(pendingCommand)) {
                    failPrint(PrintFailReason.Other, 0);
                }
                return 1;
        }

        return 0;
    }

    /**
     * 写打印数据
     *
     * @param msgWhat
     * @return
     */
    private int handlePrintWrite(int msgWhat) {
        // Writes chunks back to back while the buffer room covers each one, re-arming a 0 ms timer
        // between chunks so other messages get handled. When the room runs short it waits in
        // StatePrintWaitBuffer. After the last chunk it waits for the print result.
        switch (msgWhat) {
            case OnEnter:
            case OnTimer:
                if (currentChunk == null) {
                    mainFsm.setState(StatePrintWaitResult);
                    break;
                }

                if (bufferCount >= currentChunk.size()) {
                    // 负数表示该份尚未开始
                    if (printedCount < 0) {
                        printedCount = -printedCount;
                        onPrintProgress(connectedAddress, currentTarget, PrintProgress.StartCopy, printedCount);
                    }

                    if (!writePackage(currentChunk)) {
                        failPrint(PrintFailReason.Other, 0);
                        break;
                    }

                    // For example, 2000 bytes of room and a 1500-byte chunk leave 500. A second
                    // 1500-byte chunk no longer fits, so the buffer is queried again.
                    bufferCount -= currentChunk.size();
                    currentChunk = currentChunk.next();
                    mainFsm.startTimer(0L);
                    break;
                }

                mainFsm.setState(StatePrintWaitBuffer);
                break;

            case OnExit:
                mainFsm.stopTimer();
                break;
        }

        return 0;
    }

    /**
     * 等待打印机缓冲区空闲
     *
     * @param msgWhat
     * @return
     */
    private int handlePrintWaitBuffer(int msgWhat) {
        // On entry, and again on each buffer reply, the next chunk is written once it fits.
        // Otherwise a 10 ms timer sends another query, and 3 s without a reply fails the job as
        // Timeout.
        switch (msgWhat) {
            case BufferSizeReceived:
            case OnEnter:
                if (bufferCount >= currentChunk.size()) {
                    mainFsm.setState(StatePrintWrite);
                    break;
                }
                mainFsm.startTimer(10L);
                break;

            case OnExit:
                mainFsm.stopTimeout();
                mainFsm.stopTimer();
                break;

            case OnTimeout:
                failPrint(PrintFailReason.Timeout, 0);
                return 1;

            case OnTimer:
                if (!sendBufferQuery()) {
                    failPrint(PrintFailReason.Other, 0);
                } else {
                    mainFsm.startTimeout(3000L);
                }
                return 1;
        }

        return 0;
    }

    /**
     * 等待打印结果
     *
     * @param msgWhat
     * @return
     */
    private int handlePrintResult(int msgWhat) {
        // Polls the status after all data is written. Status 1 or 2 polls again in 200 ms and
        // stops the second timer. Status 20 or a transient status polls again and starts a 10 s
        // second timer once. Any other status is either an error that fails the job or a finished
        // copy.
        switch (msgWhat) {
            case BufferSizeReceived:
                switch (pendingCommand) {
                    case 1:
                    case 2:
                        mainFsm.stopTimeout();
                        mainFsm.startTimer(200L);
                        mainFsm.stopSecondTimer();
                        break;
                    case 20:
                    case PrinterError_VolTooLow:
                    case PrinterError_TphTooHot:
                    case PrinterError_TphTooCold:
                        mainFsm.stopTimeout();
                        mainFsm.startTimer(200L);
                        if (!mainFsm.isSecondTimerRunning()) {
                            mainFsm.startSecondTimer(10000L);
                        }
                        break;
                    default:
                        if (!reportPrinterError(pendingCommand)) {
                            notifyProgress(GeneralProgress.Success, currentTarget);
                            onPrintProgress(connectedAddress, currentTarget, PrintProgress.Success, printedCount);

                            if (printedCount >= copies) {
                                mainFsm.setState(StateReady);
                                break;
                            }

                            // 下一份
                            currentChunk = currentPackage.first();
                            if (currentChunk == null) {
                                failPrint(PrintFailReason.Other, 0);
                                break;
                            }
                            // For example, with three copies the first success turns 1 into -2.
                            // handlePrintWrite makes it 2 when the second copy starts, and after
                            // the third success 3 >= 3 ends in Ready.
                            printedCount = -(printedCount + 1);
                            mainFsm.setState(StatePrintWaitBuffer);
                        }
                        break;
                }
                return 1;

            case OnEnter:
                mainFsm.startTimer(10L);
                break;

            case OnExit:
                mainFsm.stopTimeout();
                mainFsm.stopTimer();
                mainFsm.stopSecondTimer();
                break;

            case OnTimeout:
                failPrint(PrintFailReason.Timeout, 0);
                return 1;

            case OnTimer:
                if (!sendPrintCommand(false)) {
                    failPrint(PrintFailReason.Other, 0);
                } else {
                    mainFsm.startTimeout(3000L);
                }
                return 1;

            case OnTimer2:
                // When the 10 s second timer expires, the job counts as done if every copy was
                // already counted. Otherwise the current status decides the failure reason, with
                // Other for non-error values.
                if (printedCount >= copies) {
                    notifyProgress(GeneralProgress.Success, currentTarget);
                    onPrintProgress(connectedAddress, currentTarget, PrintProgress.Success, printedCount);
                    mainFsm.setState(StateReady);
                } else if (!reportPrinterError(pendingCommand)) {
                    failPrint(PrintFailReason.Other, 0);
                }
                return 1;
        }

        return 0;
    }

    /**
     * 发送数据过程的父状态
     *
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    private int handleSending(int msgWhat, int msgArg1, Object msgObj) {
        // Parent of the send states. Cancelling a send or ClosePort reports Cancelled.
        // SocketClosed always leads to ReconnectWait, but reports Failed only for the current
        // address. OnExit reports Failed to a callback still set and schedules the wake-lock
        // release.
        switch (msgWhat) {
            case Cancel:
                if ((msgArg1 & SendData) != 0) {
                    notifyProgress(GeneralProgress.Cancelled, currentPackage);
                    onSendDataProgress(currentPackage, GeneralProgress.Cancelled);
                    mainFsm.setState(StateReady);
                    return 1;
                }
                break;

            case ClosePort:
            case AdapterDisabled:
                notifyProgress(GeneralProgress.Cancelled, currentPackage);
                onSendDataProgress(currentPackage, GeneralProgress.Cancelled);
                mainFsm.setState(StateIdle);
                return 1;

            case SocketClosed:
                if (isCurrentAddress(msgObj)) {
                    notifyProgress(GeneralProgress.Failed, currentPackage);
                    onSendDataProgress(currentPackage, GeneralProgress.Failed);
                }
                mainFsm.setState(StateReconnectWait);
                return 1;

            case OnEnter:
                setPrinterState(PrinterState.Working);
                acquireWakeLock();
                break;

            case OnExit:
                notifyProgress(GeneralProgress.Failed, currentPackage);
                releaseWakeLock(false);
                currentPackage = null;
                currentChunk = null;
                break;
        }

        return 0;
    }

    /**
     * 分包写入数据
     *
     * @param msgWhat
     * @param msgObj
     * @return
     */
    private int handleWriteCommands(int msgWhat, Object msgObj) {
        // On entry from StateDispatchTask, the request object supplies the package. When entered
        // with no object, the package and chunk in progress are kept, which is how writing resumes
        // after handleAwaitFree switches back. Start is reported just before the first chunk is
        // written, and Info once the last one is out.
        switch (msgWhat) {
            case OnEnter:
                if (msgObj instanceof SendDataRequest) {
                    SendDataRequest obj = (SendDataRequest) msgObj;
                    actionCallback = obj.callback;
                    currentPackage = (CommandPackage.DataPackage) obj.target;
                    currentChunk = currentPackage.first();
                } else if (msgObj != null) {
                    currentPackage = null;
                    currentChunk = null;
                }

                if (currentChunk == null) {
                    mainFsm.setState(StateReady);
                    break;
                }
                mainFsm.startTimer(0L);
                break;

            case OnExit:
                mainFsm.stopTimer();
                break;

            case OnTimer:
                if (currentChunk == null) {
                    // 全部写完
                    notifyProgress(GeneralProgress.Info, currentPackage);
                    if (actionCallback instanceof IActionWithResponseCallback) {
                        mainFsm.setState(StateSendWaitResponse);
                    } else {
                        notifyProgress(GeneralProgress.Success, currentPackage);
                        onSendDataProgress(currentPackage, GeneralProgress.Success);
                        mainFsm.setState(StateReady);
                    }
                } else if (bufferCount >= currentChunk.size()) {
                    if (currentChunk == currentPackage.first()) {
                        notifyProgress(GeneralProgress.Start, currentPackage);
                        onSendDataProgress(currentPackage, GeneralProgress.Start);
                    }

                    if (!writePackage(currentChunk)) {
                        notifyProgress(GeneralProgress.Failed, currentPackage);
                        onSendDataProgress(currentPackage, GeneralProgress.Failed);
                        mainFsm.setState(StateReady);
                    } else {
                        currentChunk = currentChunk.next();
                        mainFsm.startTimer(0L);
                    }
                } else {
                    mainFsm.setState(StateSendWaitBuffer);
                }
                return 1;
        }

        return 0;
    }

    /**
     * 发送数据时等待打印机缓冲区空闲
     *
     * @param msgWhat
     * @return
     */
    private int handleAwaitFree(int msgWhat) {
        // Works like the print buffer wait, but allows 60 s for a buffer reply, and a failure ends
        // in Ready instead of failing a print job.
        switch (msgWhat) {
            case BufferSizeReceived:
            case OnEnter:
                if (bufferCount >= currentChunk.size()) {
                    mainFsm.setState(StateSendWrite);
                } else {
                    mainFsm.startTimer(10L);
                }
                return 1;

            case OnExit:
                mainFsm.stopTimeout();
                mainFsm.stopTimer();
                break;

            case OnTimeout:
                notifyProgress(GeneralProgress.Timeout, currentPackage);
                onSendDataProgress(currentPackage, GeneralProgress.Timeout);
                mainFsm.setState(StateReady);
                return 1;

            case OnTimer:
                if (!sendBufferQuery()) {
                    notifyProgress(GeneralProgress.Failed, currentPackage);
                    onSendDataProgress(currentPackage, GeneralProgress.Failed);
                    mainFsm.setState(StateReady);
                } else {
                    mainFsm.startTimeout(60000L);
                }
                return 1;
        }

        return 0;
    }

    /**
     * 等待打印机对发送数据的回复
     *
     * @param msgWhat
     * @return
     */
    private int handleSendDataResult(int msgWhat) {
        // CMD_PROTOCOL packages are ignored. The first other reply goes to onResponse, then
        // success is reported. 3 s without a reply report Timeout.
        switch (msgWhat) {
            case WhatOnReadDataPackage:
                if (readPackage.command != CMD_PROTOCOL) {
                    if (actionCallback instanceof IActionWithResponseCallback) {
                        ((IActionWithResponseCallback) actionCallback).onResponse(readPackage.getResponse());
                    }

                    notifyProgress(GeneralProgress.Success, currentPackage);
                    onSendDataProgress(currentPackage, GeneralProgress.Success);
                    mainFsm.setState(StateReady);
                }
                return 1;

            case OnEnter:
                mainFsm.startTimeout(3000L);
                break;

            case OnExit:
                mainFsm.stopTimeout();
                break;

            case OnTimeout:
                notifyProgress(GeneralProgress.Timeout, currentPackage);
                onSendDataProgress(currentPackage, GeneralProgress.Timeout);
                mainFsm.setState(StateReady);
                return 1;
        }

        return 0;
    }

    /**
     * 刷新打印机参数
     *
     * @param msgWhat
     * @param msgArg1
     * @return
     */
    private int handleParamSetState(int msgWhat, int msgArg1) {
        // Queries the basic parameters, plus the extended ones when the extended protocol is on
        // (0xFF sets both bits). The buffer reply commits the result, and commitParamChange calls
        // onPrinterParamChanged only when something changed. A timeout or cancel returns to Ready
        // without committing.
        switch (msgWhat) {
            case Cancel:
                if ((msgArg1 & RefreshParam) != 0) {
                    mainFsm.setState(StateReady);
                    return 1;
                }
                break;

            case BufferSizeReceived:
                commitParamChange();
                mainFsm.setState(StateReady);
                return 1;

            case OnEnter:
                synchronized (lock) {
                    pendingParam = printerParam.clone();
                }

                if (!sendInitPackages(ResponsePackage.isExtendedProtocol() ? 0xFF : 1)) {
                    mainFsm.setState(StateReady); // 发送失败，退出
                    break;
                }
                setPrinterState(PrinterState.Working);
                acquireWakeLock();
                mainFsm.startTimeout(3000L);
                break;

            case OnExit:
                releaseWakeLock(false);
                mainFsm.stopTimeout();
                break;

            case OnTimeout:
                mainFsm.setState(StateReady);
                return 1;
        }

        return 0;
    }

    /**
     * 设置打印机参数
     *
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    private int handleSetParam(int msgWhat, int msgArg1, Object msgObj) {
        // Writes the settings from the request bundle. The buffer reply that follows them is taken
        // as success, and the machine moves to StateRefreshingParam to read the values back. A
        // write failure, timeout, cancel or lost socket ends the request with the matching result.
        switch (msgWhat) {
            case Cancel: {
                ActionRequest request = (msgObj instanceof ActionRequest) ? (ActionRequest) msgObj : null;
                if (request != null && request.callback != null) {
                    request.callback.onProgress(GeneralProgress.Cancelled, request.target);
                }

                if ((msgArg1 & SetParam) != 0) {
                    notifyProgress(GeneralProgress.Cancelled, paramBundle);
                    onSetParamProgress(connectedAddress, GeneralProgress.Cancelled);
                    return 1;
                }

                // While parameters are being set, a cancel aimed at a send reports Cancelled for
                // the package in the Cancel message's object.
                if ((msgArg1 & SendData) != 0 && msgObj instanceof SendDataRequest) {
                    onSendDataProgress((CommandPackage.DataPackage) ((SendDataRequest) msgObj).target, GeneralProgress.Cancelled);
                    return 1;
                }
                break;
            }

            case ClosePort:
            case AdapterDisabled:
                notifyProgress(GeneralProgress.Cancelled, paramBundle);
                onSetParamProgress(connectedAddress, GeneralProgress.Cancelled);
                mainFsm.setState(StateIdle);
                return 1;

            case SocketClosed:
                if (isCurrentAddress(msgObj)) {
                    notifyProgress(GeneralProgress.Failed, paramBundle);
                    onSetParamProgress(connectedAddress, GeneralProgress.Failed);
                }
                mainFsm.setState(StateReconnectWait);
                return 1;

            case BufferSizeReceived:
                notifyProgress(GeneralProgress.Success, paramBundle);
                onSetParamProgress(connectedAddress, GeneralProgress.Success);
                mainFsm.setState(StateRefreshingParam);
                return 1;

            case OnEnter:
                if (msgObj instanceof SetParamRequest) {
                    SetParamRequest obj = (SetParamRequest) msgObj;
                    actionCallback = obj.callback;
                    paramBundle = (Bundle) obj.target;

                    if (!sendParamPackages(paramBundle)) {
                        notifyProgress(GeneralProgress.Failed, paramBundle);
                        onSetParamProgress(connectedAddress, GeneralProgress.Failed);
                        mainFsm.setState(StateReady);
                        break;
                    }

                    setPrinterState(PrinterState.Working);
                    acquireWakeLock();
                    notifyProgress(GeneralProgress.Start, paramBundle);
                    onSetParamProgress(connectedAddress, GeneralProgress.Start);
                    mainFsm.startTimeout(3000L);
                    break;
                }
                mainFsm.setState(StateReady);
                break;

            case OnExit:
                notifyProgress(GeneralProgress.Failed, paramBundle);
                releaseWakeLock(false);
                mainFsm.stopTimeout();
                paramBundle = null;
                break;

            case OnTimeout:
                notifyProgress(GeneralProgress.Timeout, paramBundle);
                onSetParamProgress(connectedAddress, GeneralProgress.Timeout);
                mainFsm.setState(StateReady);
                return 1;
        }

        return 0;
    }

    /**
     * 根据参数生成设置指令并发送
     *
     * @param params
     * @return
     */
    private boolean sendParamPackages(Bundle params) {
        // Each optional key is read with default -1 and skipped when negative. Byte casts keep
        // only the low 8 bits, so 300 would send 44. The batch ends with command 79 and a buffer
        // query, whose reply handleSetParam takes as success.
        CommandPackage writePackage = new CommandPackage();
        int value;

        if ((value = params.getInt("PRINT_DENSITY", -1)) >= 0 && !writePackage.add(CMD_PRINT_DENSITY, (byte) value))
            return false;

        if ((value = params.getInt("PRINT_SPEED", -1)) >= 0 && !writePackage.add(CMD_PRINT_SPEED, (byte) value))
            return false;

        if ((value = params.getInt("GAP_TYPE", -1)) >= 0 && !writePackage.add(CMD_GAP_TYPE, (byte) value))
            return false;

        // 间隙长度，单位0.1mm；也可以用像素指定
        int gapLength = params.getInt("GAP_LENGTH_01MM", -1);
        // GAP_LENGTH_01MM wins when present. A pixel value is scaled by the printer DPI with
        // integer division: 40 px at 203 dpi gives 40*2540/203 = 500.
        if (gapLength < 0 && (gapLength = params.getInt("GAP_LENGTH_PX", -1)) >= 0) {
            gapLength = gapLength * 2540 / printerParam.printerDPI;
        }
        if (gapLength >= 0) {
            // Values up to 16383 (0x3FFF) go as two bytes. Larger ones use three bytes with the
            // top two bits of the first byte set, capped at 4194303 (0x3FFFFF). For example, 20000
            // = 0x4E20 sends 0xC0 0x4E 0x20.
            if (gapLength > 16383) {
                // 超过两字节的长度用三字节表示，高两位置1
                int length = Math.min(gapLength, 4194303);
                if (!writePackage.add(CMD_GAP_LENGTH, new byte[]{(byte) (length >>> 16 | 0xC0), (byte) (length >>> 8), (byte) length}))
                    return false;
            } else if (!writePackage.add(CMD_GAP_LENGTH, (short) gapLength, true)) {
                return false;
            }
        }

        if ((value = params.getInt("MOTOR_MODE", -1)) >= 0 && !writePackage.add(CMD_MOTOR_MODE, (byte) value))
            return false;

        if ((value = params.getInt("AUTO_POWEROFF", -1)) >= 0 && !writePackage.add(CMD_AUTO_POWEROFF, (short) value, true))
            return false;

        if ((value = params.getInt("LANGUAGE", -1)) >= 0 && !writePackage.add(CMD_LANGUAGE, (byte) value))
            return false;

        if (!writePackage.add((byte) 79))
            return false;

        if (!writePackage.add(CMD_BUFFER_SIZE))
            return false;

        return writePackage(writePackage);
    }

    /**
     * argument is the message that caused the failure. ClosePort and AdapterDisabled lead to Idle,
     * SocketClosed to ReconnectWait, and 0 or anything else, such as Cancel, to Ready. Leaving the
     * print states then runs handlePrinting's OnExit.
     */
    private void failPrint(PrintFailReason reason, int argument) {
        // 打印失败
        notifyProgress(GeneralProgress.Failed, currentTarget);
        onPrintProgress(connectedAddress, currentTarget, PrintProgress.Failed, reason);

        switch (argument) {
            case ClosePort:
            case AdapterDisabled:
                mainFsm.setState(StateIdle);
                return;
            case SocketClosed:
                mainFsm.setState(StateReconnectWait);
                return;
            default:
                mainFsm.setState(StateReady);
                return;
        }
    }

    /**
     * 报告打印机的错误状态，以打印失败结束
     *
     * @param error
     */
    private boolean reportPrinterError(byte error) {
        // Statuses of 20 and below, including negative bytes, are not errors and return false. 30
        // to 41 map to their own reasons, while 21 to 29 and values above 41 become Other. A true
        // result means failPrint has already changed state, so callers must not act further.
        if (error <= 20) return false;

        PrintFailReason reason;

        switch (error) {
            case PrinterError_VolTooLow:
                reason = PrintFailReason.VolTooLow;
                break;

            case PrinterError_VolTooHigh:
                reason = PrintFailReason.VolTooHigh;
                break;

            case PrinterError_TphNotFound:
                reason = PrintFailReason.TphNotFound;
                break;

            case PrinterError_TphTooHot:
                reason = PrintFailReason.TphTooHot;
                break;

            case PrinterError_CoverOpened:
                reason = PrintFailReason.CoverOpened;
                break;

            case PrinterError_No_Paper:
                reason = PrintFailReason.No_Paper;
                break;

            case PrinterError_TphOpened:
                reason = PrintFailReason.TphOpened;
                break;

            case PrinterError_No_Ribbon:
                reason = PrintFailReason.No_Ribbon;
                break;

            case PrinterError_Unmatched_Ribbon:
                reason = PrintFailReason.Unmatched_Ribbon;
                break;

            case PrinterError_TphTooCold:
                reason = PrintFailReason.TphTooCold;
                break;

            case PrinterError_Usedup_Ribbon:
                reason = PrintFailReason.Usedup_Ribbon;
                break;

            case PrinterError_Usedup_Ribbon2:
                reason = PrintFailReason.Usedup_Ribbon2;
                break;

            default:
                reason = PrintFailReason.Other;
                break;
        }

        if (reason == null)
            return false;

        failPrint(reason, 0);
        return true;
    }

    /**
     * SocketClosed carries the remote address, so each parent state can check it against the
     * current connection. The reader is dropped at the same time, so late callbacks from it fail
     * isCurrentReader.
     */
    private void closeSocket() {
        synchronized (lock) {
            if (socket != null) {
                String macAddress = socket.getRemoteDevice().getAddress();
                PrinterAddress address = makeAddress((String) null, macAddress);

                BluetoothUtils.closeSocket(socket);
                socket = null;
                inputStream = null;
                outputStream = null;
                reader = null;

                sendMessage(SocketClosed, address);
            }
        }
    }

    private boolean isCurrentAddress(Object msgObj) {
        if (!(msgObj instanceof PrinterAddress)) return false;
        return ((PrinterAddress) msgObj).equals(getConnectedAddress());
    }

    private PrinterAddress getConnectedAddress() {
        synchronized (lock) {
            return connectedAddress;
        }
    }

    protected final PrinterAddress makeAddress(String shownName, String macAddress) {
        return makeAddressOfType(shownName, macAddress, AddressType.SPP);
    }

    /**
     * When the MAC matches the connected or target address by PrinterAddress.equals, that existing
     * object is returned, so callbacks see the same address object. Otherwise a new address is
     * built and its name looked up.
     */
    private PrinterAddress makeAddressOfType(String shownName, String macAddress, AddressType addressType) {
        synchronized (lock) {
            if (connectedAddress != null && connectedAddress.equals(macAddress))
                return connectedAddress;
            if (targetAddress != null && targetAddress.equals(macAddress))
                return targetAddress;
        }

        return makeAddressOf(new PrinterAddress(shownName, macAddress, addressType));
    }

    /**
     * 地址没有名称时，根据MAC地址补上设备名称
     *
     * @param address
     * @return
     */
    protected static PrinterAddress makeAddressOf(PrinterAddress address) {
        // Returns a new object instead of editing the given one, looking up the name by MAC
        // through BluetoothUtils.
        if (address != null && address.shownName == null) {
            return new PrinterAddress(BluetoothUtils.getDeviceName(address.macAddress),
                    address.macAddress, address.addressType);
        }
        return address;
    }

    /**
     * Returns false with no connection, with no pending copy, or when nothing changed. Otherwise
     * pendingParam is published and replaced by a clone, so later replies do not edit the
     * published object. The callback runs outside the lock.
     */
    private boolean commitParamChange() {
        PrinterParam oldParam;
        PrinterParam newParam;
        synchronized (lock) {
            if (connectedAddress == null)
                return false;
            if (pendingParam == null)
                return false;
            if (printerParam.equals(pendingParam))
                return false;

            oldParam = printerParam;
            newParam = pendingParam;

            printerParam = newParam;
            pendingParam = newParam.clone();
        }

        onPrinterParamChanged(connectedAddress, oldParam, newParam);

        return true;
    }

    /**
     * 解析设备地址：每7个字节一组，第一个字节是地址类型，后6个字节是地址
     *
     * @param rPackage
     */
    private void parseDeviceInfo(ResponsePackage rPackage) {
        // The first group with a nonzero type and at least one nonzero address byte wins. With 14
        // data bytes, a first group of type 0 is skipped and the second is used. Bytes beyond a
        // multiple of 7 are ignored. When no group qualifies, deviceAddrType stays 0 and
        // deviceAddress is unchanged.
        if (rPackage == null || rPackage.data.length <= 1)
            return;

        pendingParam.deviceAddrType = 0;

        for (int j = 0, n = rPackage.data.length / 7; j < n; j++) {
            int type = rPackage.data[j * 7] & 0xFF;

            int k = 1;
            for (; k < 7; k++) {
                if (rPackage.data[j * 7 + k] != 0)
                    break;
            }

            if (type != 0 && k < 7) {
                pendingParam.deviceAddrType = type;

                String mac = "";
                // Each of the six bytes is prefixed with a colon, and substring(1) then drops the
                // leading one.
                for (k = 1; k < 7; k++) {
                    mac += ":" + HexUtils.toHex(rPackage.data[j * 7 + k], true);
                }

                pendingParam.deviceAddress = mac.substring(1);
                return;
            }
        }
    }

    /**
     * Only the current reader's loss closes the socket, which then posts SocketClosed.
     */
    protected final void onReaderDisconnected(PackageReader reader) {
        if (isCurrentReader(reader))
            closeSocket();
    }

    /**
     * Packages from a replaced reader are dropped. Replies fill pendingParam field by field, and
     * nothing is published until commitParamChange runs at the end of a query.
     */
    protected final void onReaderPackage(PackageReader reader, ResponsePackage rPackage) {
        if (!isCurrentReader(reader))
            return;

        switch (rPackage.command) {
            case CMD_PROTOCOL:
                // A reply byte of -127 switches ResponsePackage to the extended protocol for later
                // replies; any other value leaves it unchanged.
                if (rPackage.getByte() == -127) {
                    ResponsePackage.enableExtendedProtocol();
                    if (LOGGER.isVerboseEnabled()) {
                        LOGGER.debug("This printer supported command package start char is " + HexUtils.toHex(ResponsePackage.startChar, true, NumberStyle.Prefix.WithOx));
                    }
                }
                break;

            case CMD_PERIPHERAL_FLAGS:
                pendingParam.peripheralFlags = rPackage.getByte() & 0xFF;
                break;

            case CMD_HARDWARE_FLAGS:
                pendingParam.hardwareFlags = rPackage.getInt();
                // Replies shorter than 8 bytes derive softwareFlags from bit 0 plus the hardware
                // bits 0x30, so hardwareFlags 0x35 gives 0x31.
                if (rPackage.length() >= 8)
                    pendingParam.softwareFlags = rPackage.getValue(4, 0);
                else
                    pendingParam.softwareFlags = 1 | pendingParam.hardwareFlags & 0x30;
                break;

            case CMD_GAP_TYPE:
                pendingParam.gapType = rPackage.getByte() & 0xFF;
                break;

            case CMD_PRINT_DENSITY:
                pendingParam.printDensity = rPackage.getByte() & 0xFF;
                break;

            case CMD_PRINT_SPEED:
                pendingParam.printSpeed = rPackage.getByte() & 0xFF;
                break;

            case CMD_GAP_LENGTH:
                pendingParam.gapLength = rPackage.getNumber();
                break;

            case CMD_MOTOR_MODE:
                pendingParam.motorMode = rPackage.getByte() & 0xFF;
                break;

            case CMD_AUTO_POWEROFF:
                pendingParam.autoPowerOffMins = rPackage.getNumber();
                break;

            case CMD_LANGUAGE:
                pendingParam.language = rPackage.getByte() & 0xFF;
                break;

            case CMD_SUPPORTED_GAP_TYPES:
                pendingParam.setSupportedGapTypes(rPackage.getArray());
                break;

            case CMD_SUPPORTED_MOTOR_MODES:
                pendingParam.setSupportedMotorModes(rPackage.getArray());
                break;

            case CMD_SUPPORTED_LANGUAGES:
                pendingParam.setSupportedLanguages(rPackage.getArray());
                break;

            case CMD_PRINT_STATUS:
                pendingCommand = rPackage.getByte();
                break;

            case CMD_DPI:
                pendingParam.printerDPI = rPackage.getUnsignedShort();
                break;

            case CMD_WIDTH:
                pendingParam.printerWidth = rPackage.getUnsignedShort();
                break;

            case CMD_BUFFER_SIZE:
                // A reply of 4 means 2000 bytes of room. This reply posts BufferSizeReceived and
                // returns, so handlers never see it as WhatOnReadDataPackage.
                bufferCount = rPackage.getNumber() * 500;

                // Bytes 1 and 2 of a buffer reply are expected to be zero. A nonzero one is only
                // logged, and the count is still used.
                if (LOGGER.isErrorEnabled() && ((rPackage.length() >= 2 && rPackage.data[1] != 0) || (rPackage.length() >= 3 && rPackage.data[2] != 0))) {
                    LOGGER.error("CMD_BUFFER_SIZE with ERROR: " + Arrays.toString(rPackage.data));
                }

                sendEmptyMessage(BufferSizeReceived);
                return;

            case CMD_DEVICE_TYPE:
                pendingParam.deviceType = rPackage.getByte() & 0xFF;
                break;

            case CMD_DEVICE_NAME:
                // This relies on name replies arriving in the order sendInitPackages queued them;
                // unmatched extra replies are ignored.
                switch (infoStep) {
                    case 1:
                        pendingParam.deviceName = rPackage.getString();
                        infoStep++;
                        break;
                    case 2:
                        pendingParam.seriesName = rPackage.getString();
                        pendingParam.seriesName = XmlEscaper.escape(pendingParam.seriesName);
                        infoStep++;
                        break;
                    case 3:
                        pendingParam.devIntName = rPackage.getString();
                        pendingParam.devIntName = XmlEscaper.escape(pendingParam.devIntName);
                        infoStep++;
                        break;
                }
                break;

            case CMD_DEVICE_VERSION: {
                String version = HexUtils.toHex(rPackage.getByte(), true);
                // A two-digit hex string such as "23" becomes "2.3".
                pendingParam.deviceVersion = version.substring(0, 1) + "." + version.substring(1);
                break;
            }

            case CMD_SOFTWARE_VERSION:
                pendingParam.softwareVersion = rPackage.getString();
                break;

            case CMD_DEVICE_ADDRESS:
                parseDeviceInfo(rPackage);
                break;
        }

        // Every reply except the buffer size, including CMD_PROTOCOL replies, is posted so that
        // handleHandshake and handleSendDataResult can inspect readPackage.
        sendMessage(WhatOnReadDataPackage, rPackage);
    }

    protected final void onReaderText(PackageReader reader, String response) {
        isCurrentReader(reader);
    }

    /**
     * Blocking write and flush on the calling thread. An IOException is printed and reported as
     * false, which the callers turn into a failed task or state.
     */
    private boolean writePackage(CommandPackage writePackage) {
        try {
            if (LOGGER.isVerboseEnabled()) {
                LOGGER.debug("writePackage start writeSize:" + writePackage.size());
            }

            outputStream.write(writePackage.buffer, 0, writePackage.size());
            outputStream.flush();

            if (LOGGER.isVerboseEnabled()) {
                LOGGER.debug("writePackage end");
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 发送查询打印机参数的指令
     *
     * @param commands 1：基本参数；2：扩展参数
     * @return
     */
    private boolean sendInitPackages(int commands) {
        // Every batch ends with CMD_BUFFER_SIZE, so its reply marks the end of the batch. Bit 1
        // adds the basic queries, including one device-name query, and bit 2 adds the extended
        // ones. infoStep is set to the slot of the first name reply: 1 when bit 1 is set, 2 when
        // only bit 2 is.
        CommandPackage writePackage = new CommandPackage();

        if ((commands & 1) != 0) {
            if (!writePackage.add(CMD_DEVICE_TYPE))
                return false;

            if (!writePackage.add(CMD_DEVICE_NAME))
                return false;

            if (!writePackage.add(CMD_DEVICE_VERSION))
                return false;

            if (!writePackage.add(CMD_SOFTWARE_VERSION))
                return false;

            if (!writePackage.add(CMD_DEVICE_ADDRESS))
                return false;

            if (!writePackage.add(CMD_DPI))
                return false;

            if (!writePackage.add(CMD_WIDTH))
                return false;

            if (!writePackage.add(CMD_PRINT_DENSITY))
                return false;

            if (!writePackage.add(CMD_PRINT_SPEED))
                return false;

            if (!writePackage.add(CMD_GAP_TYPE))
                return false;

            if (!writePackage.add(CMD_GAP_LENGTH))
                return false;

            if (!writePackage.add(CMD_MOTOR_MODE))
                return false;

            if (!writePackage.add(CMD_AUTO_POWEROFF))
                return false;

            if (!writePackage.add(CMD_LANGUAGE))
                return false;

            if (!writePackage.add(CMD_SUPPORTED_GAP_TYPES))
                return false;

            if (!writePackage.add(CMD_SUPPORTED_MOTOR_MODES))
                return false;

            if (!writePackage.add(CMD_SUPPORTED_LANGUAGES))
                return false;
        }

        if ((commands & 2) != 0) {
            // Two more name queries, with arguments 83 and 68, fill seriesName and devIntName in
            // that order through infoStep.
            if (!writePackage.add(CMD_DEVICE_NAME, (byte) 83))
                return false;

            if (!writePackage.add(CMD_DEVICE_NAME, (byte) 68))
                return false;

            if (!writePackage.add(CMD_PROTOCOL, (byte) 0x7F))
                return false;

            if (!writePackage.add(CMD_PERIPHERAL_FLAGS))
                return false;

            if (!writePackage.add(CMD_HARDWARE_FLAGS, (byte) 0x00))
                return false;

            if (!writePackage.add(CMD_PROTOCOL, (byte) 0x00))
                return false;
        }

        if (!writePackage.add(CMD_BUFFER_SIZE))
            return false;

        // 记录设备名称指令的回复顺序
        if ((commands & 1) != 0)
            infoStep = 1;
        else if ((commands & 2) != 0)
            infoStep = 2;
        else
            infoStep = 0;

        return writePackage(writePackage);
    }

    /**
     * Its reply posts BufferSizeReceived, which all the wait states use as their signal.
     */
    private boolean sendBufferQuery() {
        CommandPackage writePackage = new CommandPackage();

        if (!writePackage.add(CMD_BUFFER_SIZE))
            return false;

        return writePackage(writePackage);
    }

    /**
     * 20 is preset before sending, so handlers can tell whether a status reply arrived ahead of
     * the buffer reply.
     */
    private boolean sendPrintCommand(boolean full) {
        pendingCommand = 20;

        CommandPackage writePackage = new CommandPackage();

        if (!writePackage.add(CMD_PRINT_STATUS, (byte) 0x00))
            return false;

        if (!writePackage.add(CMD_BUFFER_SIZE))
            return false;

        return writePackage(writePackage);
    }

    private boolean isCurrentReader(PackageReader reader) {
        synchronized (lock) {
            return reader == this.reader;
        }
    }

    protected static int preDispatchBond() {
        return 0;
    }

    /**
     * 配对状态机的状态处理
     *
     * @param state
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    protected final int dispatchBond(int state, int msgWhat, int msgArg1, Object msgObj) {
        // Maps each bond-machine state to its handler. Unknown states, including the state 0 set
        // in onStop, return 0.
        switch (state) {
            case StateIdle:
                return handleBondIdle(msgWhat, msgObj);
            case StateAdapterEnable:
                return handleAdapterEnable(msgWhat, msgArg1, msgObj);
            case StateBonding:
                return handleBonding(msgWhat, msgArg1, msgObj);
            case StateDiscovering:
                return handleDiscovering(msgWhat, msgArg1, msgObj);
            default:
                return 0;
        }
    }

    /**
     * StartBond and ActiveDevice both go through StateAdapterEnable, with the target state as its
     * argument. On entry the request is forgotten, and after 10 ms the stashed bond-group messages
     * are re-posted.
     */
    private int handleBondIdle(int msgWhat, Object msgObj) {
        switch (msgWhat) {
            case StartBond:
                if (msgObj instanceof BondRequest) {
                    bondRequest = (BondRequest) msgObj; // 保存配对信息
                    bondFsm.setState(StateAdapterEnable, StateBonding);
                    return 1;
                }
                return 4;

            case ActiveDevice:
                bondFsm.setState(StateAdapterEnable, StateDiscovering);
                return 1;

            case OnEnter:
                bondRequest = null;
                bondFsm.startTimer(10L);
                break;

            case OnExit:
                bondFsm.stopTimer();
                break;

            case OnTimer:
                drainPendingMessages(0xF0000);
                return 1;
        }

        return 0;
    }

    /**
     * 打开蓝牙，成功后进入参数指定的状态
     *
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    private int handleAdapterEnable(int msgWhat, int msgArg1, Object msgObj) {
        // Makes sure the adapter is on. Discovery is cancelled, an enabled adapter goes straight
        // to the target state, and otherwise enable() is called and AdapterEnabled is awaited for
        // up to 15 s. Cancel and bond-group messages are answered by the target state's handler.
        switch (msgWhat) {
            case Cancel:
                return dispatchBond(bondFsm.argument, msgWhat, msgArg1, msgObj);

            case AdapterEnabled:
                bondFsm.setState(bondFsm.argument);
                return 1;

            case OnEnter:
                bondFsm.argument = msgArg1;
                bondFsm.startTimer(10L);
                break;

            case OnExit:
                bondFsm.stopTimeout();
                bondFsm.stopTimer();
                // An exit carrying a result, such as Failed or Timeout from here, is replayed into
                // the target state's OnExit. The result then reaches onBondProgress and mainFsm,
                // or onDeviceDiscovery.
                if (msgObj instanceof GeneralProgress) {
                    dispatchBond(bondFsm.argument, OnExit, msgArg1, msgObj);
                }
                break;

            case OnTimeout:
                bondFsm.setState(StateIdle, 0, GeneralProgress.Timeout);
                return 1;

            case OnTimer: {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    bondFsm.setState(StateIdle, 0, GeneralProgress.Failed);
                } else {
                    BluetoothUtils.cancelDiscovery();
                    if (adapter.isEnabled()) {
                        bondFsm.setState(bondFsm.argument);
                    } else if (!adapter.enable()) {
                        bondFsm.setState(StateIdle, 0, GeneralProgress.Failed);
                    } else {
                        bondFsm.startTimeout(15000L);
                    }
                }
                return 1;
            }

            default:
                if ((msgWhat & 0xF0000) == msgWhat) {
                    return dispatchBond(bondFsm.argument, msgWhat, msgArg1, msgObj);
                }
                break;
        }

        return 0;
    }

    /**
     * 配对过程
     *
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    private int handleBonding(int msgWhat, int msgArg1, Object msgObj) {
        // Cancel with the StartBond bit and adapter loss both fall to the bottom and end in
        // Cancelled. Bond events for other devices return 0. The 60 s timeout covers the whole
        // pairing.
        switch (msgWhat) {
            case Cancel:
                if ((msgArg1 & StartBond) != 0) {
                    break;
                }
                return 0;

            case StartBond:
                if (msgObj instanceof BondRequest) {
                    // The same address counts as a duplicate. A different address cancels the
                    // current bond and stashes the new request, which Idle re-posts.
                    if (((BondRequest) msgObj).address.equals(bondRequest.address)) {
                        return 1; // 重复的请求
                    }
                    bondFsm.setState(StateIdle, 0, GeneralProgress.Cancelled);
                    return 2;
                }
                return 4;

            case AdapterEnabling:
                return 1;

            case AdapterDisabled:
                break;

            case DeviceBonding:
                if (msgObj instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) msgObj;
                    if (bondRequest.address.equals(device.getAddress())) {
                        return 1;
                    }
                }
                return 0;

            case DeviceBonded:
                if (msgObj instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) msgObj;
                    if (bondRequest.address.equals(device.getAddress())) {
                        // Success is applied 100 ms later rather than at once. arg1 1 tells the
                        // main machine that bonding succeeded.
                        postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                bondFsm.setState(StateIdle, 1, GeneralProgress.Success);
                            }
                        }, 100L);
                        return 1;
                    }
                }
                return 0;

            case DeviceUnbonded:
                if (msgObj instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) msgObj;
                    if (bondRequest.address.equals(device.getAddress())) {
                        bondFsm.setState(StateIdle, 0, GeneralProgress.Failed);
                        return 1;
                    }
                }
                return 0;

            case PairingRequest:
                // Only a pairing request for the device being bonded gets the request's pin.
                if (msgObj instanceof BluetoothDevice) {
                    final BluetoothDevice device = (BluetoothDevice) msgObj;
                    if (bondRequest.address.equals(device.getAddress())) {
                        // 延迟100ms后设置配对码
                        postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                BluetoothUtils.setPin(device, bondRequest.pinCode);
                            }
                        }, 100L);
                        return 1;
                    }
                }
                return 0;

            case OnEnter:
                bondFsm.startTimer(10L);
                return 0;

            // The result passed with setState arrives here as msgObj. It goes to the user and is
            // posted to mainFsm as DeviceBonded with arg1 1 only for Success and Success2.
            // handleBondCheck uses that to choose between socket connect and retry.
            case OnExit:
                bondFsm.stopTimeout();
                bondFsm.stopTimer();
                if (msgObj instanceof GeneralProgress) {
                    onBondProgress(bondRequest.address, (GeneralProgress) msgObj);
                    // 通知主状态机配对结果
                    mainFsm.post(DeviceBonded, msgArg1, msgObj);
                }
                return 0;

            case OnTimeout:
                bondFsm.setState(StateIdle, 0, GeneralProgress.Timeout);
                return 1;

            case OnTimer: {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    bondFsm.setState(StateIdle, 0, GeneralProgress.Failed);
                } else {
                    BluetoothDevice device = BluetoothUtils.getRemoteDevice(adapter, bondRequest.address.macAddress);
                    if (device == null) {
                        bondFsm.setState(StateIdle, 0, GeneralProgress.Failed);
                    } else {
                        // An already bonded device ends with Success2 at once. A bond in progress
                        // is simply awaited, and otherwise createBond starts one and reports
                        // Start. Both waits are limited to 60 s.
                        switch (device.getBondState()) {
                            case BluetoothDevice.BOND_BONDING:
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                bondFsm.setState(StateIdle, 1, GeneralProgress.Success2);
                                return 1;
                            default:
                                if (!BluetoothUtils.createBond(device)) {
                                    bondFsm.setState(StateIdle, 0, GeneralProgress.Failed);
                                    return 1;
                                }
                                onBondProgress(bondRequest.address, GeneralProgress.Start);
                                break;
                        }
                        bondFsm.startTimeout(60000L);
                    }
                }
                return 1;
            }

            // Any other bond-group message, such as ActiveDevice, cancels bonding and is stashed
            // so it runs from Idle.
            default:
                if ((msgWhat & 0xF0000) == msgWhat) {
                    bondFsm.setState(StateIdle, 0, GeneralProgress.Cancelled);
                    return 2;
                }
                return 0;
        }

        bondFsm.setState(StateIdle, 0, GeneralProgress.Cancelled);
        return 1;
    }

    /**
     * 搜索蓝牙设备
     *
     * @param msgWhat
     * @param msgArg1
     * @param msgObj
     * @return
     */
    private int handleDiscovering(int msgWhat, int msgArg1, Object msgObj) {
        // The timer registers a receiver and starts discovery with a 30 s limit. Found devices
        // that pass isPrinter are reported as Info, and discovery finishing ends in Success. Every
        // exit unregisters the receiver and cancels discovery.
        switch (msgWhat) {
            case Cancel:
                if ((msgArg1 & ActiveDevice) != 0) {
                    break;
                }
                return 0;

            case ActiveDevice:
                return 1;

            case AdapterDisabled:
                break;

            case OnEnter:
                bondFsm.startTimer(10L);
                return 0;

            case OnExit:
                bondFsm.stopTimeout();
                bondFsm.stopTimer();
                if (discoveryReceiver != null) {
                    context.unregisterReceiver(discoveryReceiver);
                    discoveryReceiver = null;
                }
                BluetoothUtils.cancelDiscovery();
                if (msgObj instanceof GeneralProgress) {
                    onDeviceDiscovery((GeneralProgress) msgObj, null);
                }
                return 0;

            case OnTimeout:
                bondFsm.setState(StateIdle, 0, GeneralProgress.Timeout);
                return 1;

            case OnTimer: {
                discoveryReceiver = new BroadcastReceiver() {
                    public final void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_FOUND)) {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (device != null && BluetoothUtils.isPrinter(device)) {
                                onDeviceDiscovery(GeneralProgress.Info, makeAddress(device.getName(), device.getAddress()));
                                return;
                            }
                        } else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                            bondFsm.setState(StateIdle, 0, GeneralProgress.Success);
                        }
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                context.registerReceiver(discoveryReceiver, filter);

                if (BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
                    onDeviceDiscovery(GeneralProgress.Start, null);
                    bondFsm.startTimeout(30000L);
                } else {
                    bondFsm.setState(StateIdle, 0, GeneralProgress.Failed);
                }
                return 1;
            }

            default:
                if ((msgWhat & 0xF0000) == msgWhat) {
                    bondFsm.setState(StateIdle, 0, GeneralProgress.Cancelled);
                    return 2;
                }
                return 0;
        }

        bondFsm.setState(StateIdle, 0, GeneralProgress.Cancelled);
        return 1;
    }

    /**
     * 当前连接的打印机是否正是配对的目标
     *
     * @return
     */
    private boolean isBondingTarget() {
        synchronized (lock) {
            if (connectedAddress == null) return false;

            if (bondRequest == null)
                return false;

            return connectedAddress.equals(bondRequest.address);
        }
    }

    /**
     * Both must be set: context by init, cleared in onStop, and the worker's handler from the
     * running thread.
     */
    @Override
    public final boolean isRunning() {
        synchronized (lock) {
            return context != null && workerHandler != null;
        }
    }

    /**
     * A second call while the lock is held acquires nothing new; it cancels a pending delayed
     * release, so back-to-back tasks keep one lock. A failure to get the lock is only printed, and
     * the task continues.
     */
    private void acquireWakeLock() {
        synchronized (lock) {
            if (wakeLock == null) {
                try {
                    wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, LOGGER.tag);
                    wakeLock.acquire();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (wakeLockReleaser != null) {
                removeCallbacks(wakeLockReleaser);
                wakeLockReleaser = null;
            }
        }
    }

    /**
     * 释放唤醒锁
     *
     * @param force true：立即释放；false：15秒后释放
     */
    protected final void releaseWakeLock(boolean force) {
        // A non-forced call restarts the 15 s countdown each time, so short gaps between tasks do
        // not release the lock. A forced call releases it now and clears the pending releaser.
        synchronized (lock) {
            if (wakeLock != null) {
                if (wakeLockReleaser != null) removeCallbacks(wakeLockReleaser);

                if (force) {
                    wakeLock.release();
                    wakeLock = null;
                    wakeLockReleaser = null;
                } else {
                    if (wakeLockReleaser == null) {
                        wakeLockReleaser = new Runnable() {
                            @Override
                            public final void run() {
                                DzPrinter.this.releaseWakeLock(true);
                            }
                        };
                    }

                    postDelayed(wakeLockReleaser, 15000L);
                }
            }
        }
    }

    /**
     * One-shot per request: Start and Info keep the callback, and any other result clears it.
     * Later Failed reports from OnExit handlers therefore do not reach a callback that has already
     * been told.
     */
    private void notifyProgress(GeneralProgress type, Object msgObj) {
        if (actionCallback != null) {
            actionCallback.onProgress(type, msgObj);
            switch (type) {
                case Start:
                case Info:
                    return;
                default:
                    actionCallback = null;
                    break;
            }
        }
    }

    /**
     * Connected2 is stored as Connected but always announced, even when already connected, with
     * Connected2 itself passed on. Other states are announced only on change. Nothing is announced
     * while there is no connectedAddress.
     */
    private void setPrinterState(PrinterState state) {
        PrinterAddress address = null;
        synchronized (lock) {
            if (state == PrinterState.Connected2) {
                printerState = PrinterState.Connected;
                address = connectedAddress;
            } else if (printerState != state) {
                printerState = state;
                address = connectedAddress;
            }
        }

        if (address != null) {
            onStateChange(address, state);
        }
    }

    /**
     * 重新发送暂存的消息
     *
     * @param id 需要重新发送的消息的掩码
     * @return 重新发送的消息个数
     */
    private int drainPendingMessages(int id) {
        // Only messages sharing a bit with id are re-posted. The walk starts at the end, so newer
        // stashed messages are posted before older ones. An emptied list is set back to null.
        if (pendingMessages == null) return 0;

        int count = 0;
        for (int i = pendingMessages.size() - 1; i >= 0; i--) {
            Message msg = pendingMessages.get(i);
            if ((msg.what & id) != 0) {
                pendingMessages.remove(i);
                sendMessage(msg);
                count++;
            }
        }

        if (pendingMessages.size() <= 0) {
            pendingMessages = null;
        }

        return count;
    }

    /**
     * 取消暂存的消息
     *
     * @param id 需要取消的消息的掩码
     */
    private void cancelPendingMessages(int id) {
        // Each removed message goes through onCancelMessage, so its callbacks hear Cancelled.
        if (pendingMessages == null) return;

        for (int i = pendingMessages.size() - 1; i >= 0; i--) {
            Message msg = pendingMessages.get(i);
            if ((msg.what & id) != 0) {
                pendingMessages.remove(i);
                onCancelMessage(msg);
            }
        }

        if (pendingMessages.size() <= 0) {
            pendingMessages = null;
        }
    }

    /**
     * 连接请求参数
     */
    public static final class ConnectRequest extends ActionRequest {
        protected ConnectRequest(PrinterAddress address, IActionCallback callback) {
            super(address, callback);
        }
    }

    /**
     * 请求参数的基类
     */
    public static class ActionRequest {
        /**
         * target is the object reported back in progress callbacks: an address, a bitmap or
         * drawing, a bundle or a data package. callback belongs to this request only.
         */
        public final Object target;
        public final IActionCallback callback;

        protected ActionRequest(Object target, IActionCallback callback) {
            this.target = target;
            this.callback = callback;
        }
    }

    /**
     * 打印请求参数
     */
    public static final class PrintRequest extends ActionRequest {
        public final Bundle params;

        public PrintRequest(Bitmap bitmap, Bundle param, IActionCallback callback) {
            super(bitmap, callback);
            params = param;
        }

        public PrintRequest(PrintContent drawing, Bundle param, IActionCallback callback) {
            super(drawing, callback);
            params = param;
        }
    }

    /**
     * 发送数据包请求参数
     */
    public static final class SendDataRequest extends ActionRequest {
        public SendDataRequest(CommandPackage.DataPackage dPackage, IActionCallback callback) {
            super(dPackage, callback);
        }
    }

    /**
     * 打印机参数设置请求参数
     */
    public static final class SetParamRequest extends ActionRequest {
        protected SetParamRequest(Bundle param, IActionCallback callback) {
            super(param, callback);
        }
    }

    /**
     * 配对请求参数
     */
    public final class BondRequest {
        /**
         * This is an inner class and not an ActionRequest, so onCancelMessage skips the
         * per-request callback step and reports only through onBondProgress.
         */
        public final PrinterAddress address;
        public final String pinCode;

        public BondRequest(String macAddress, String pinCode) {
            this(new PrinterAddress(macAddress, AddressType.SPP), pinCode);
        }

        private BondRequest(PrinterAddress address, String pinCode) {
            // A null or empty pin is replaced by a fixed default, which handleBonding applies when
            // the pairing request arrives.
            if (pinCode == null || pinCode.isEmpty())
                pinCode = "0000";
            this.address = address;
            this.pinCode = pinCode;
        }
    }
}
