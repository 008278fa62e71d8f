/*
 * Runs a Bluetooth label printer session on one worker thread. Public calls check their input and
 * post numbered messages. handleMessage drops any message hit by pending cancel bits and feeds the
 * rest to two state machines. The main machine, whose states handleActionState serves, takes a
 * link through pairing, SPP or BLE opening, protocol probing and parameter queries, then runs
 * print, send-data, refresh and set-param jobs. The bond machine, served by handleBondState, turns
 * the adapter on, pairs and scans. Printer replies enter through onReadPackage, which fills
 * mPendingParam, mRemains and mQueryResult and posts follow-up messages; fields that caller
 * threads read are accessed under the inherited queue lock.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.bluetooth.BluetoothBlePrinter;
import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.bluetooth.PackageReader;
import com.syrovia.bluetooth.StreamReaderThread;
import com.syrovia.printer.PrinterStreamReader;
import com.syrovia.common.AppUtils;
import com.syrovia.common.MessageQueue;
import com.syrovia.common.PermissionCallback;
import com.syrovia.common.Settings;
import com.syrovia.common.IntHolder;
import com.syrovia.common.StateMachine;
import com.syrovia.common.WorkThread;
import com.syrovia.barcode.writer.AbstractBarcodeWriter;
import com.syrovia.common.IntValue;
import com.syrovia.common.Logger;
import com.syrovia.data.DzPackage;
import com.syrovia.data.PackageBuffer;
import com.syrovia.data.PrinterParams;
import com.syrovia.data.UpgradeFile;
import com.syrovia.view.DzActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 打印机对象
 * @see IDzPrinter
 */
public class DzPrinter extends WorkThread implements IDzPrinter2, IDzPrinter2.IDzPrinterCallback2 {
    public static final Logger logger = Logger.getLogger("Bluetooth.Printer");

    /**
     * 调试模式
     */
    private static boolean debugFlag = AbstractBarcodeWriter.resolveBoolean(PrinterStrings.debugMode, false);

    /**
     * 消息队列处理标记
     */
    private static boolean handlerEnabled = AbstractBarcodeWriter.resolveBoolean(PrinterStrings.autoReconnect, true);

    /**
     * BLE蓝牙设备MAC地址前缀，用于识别是否BLE蓝牙设备
     */
    private static String blePrefix = IntHolder.toUpperCase(AbstractBarcodeWriter.resolveString(PrinterStrings.blePrefix, "00:13:04"));

    /**
     * When true, a DUAL discovery request on a device that has BLE available but fails
     * isBleSupported scans with classic discovery only (flags 1) instead of both kinds (flags 3);
     * see startDeviceDiscovery.
     */
    public static boolean legacyDiscovery = false;

    /**
     * Process-wide printer, created lazily under the DzPrinter.class lock in getInstance. quit
     * clears it only while it still points at this object, so a later getInstance builds a new
     * printer.
     */
    private static DzPrinter instance;

    /**
     * Lets init ask for storage and location permissions at most once per process, and only when
     * it is handed a DzActivity. The flag is cleared before the request, so a re-entrant init does
     * not ask again.
     */
    private static boolean needsPermission = true;

    /**
     * 断开后自动重连的等待秒数
     */
    private static long[] reconnectDelays = {2L, 5L, 11L, 23L, 47L};

    // 状态机的通用事件
    private static final int EVENT_ENTER = 2130706673;
    private static final int EVENT_EXIT = 2130706674;
    private static final int EVENT_TIMEOUT = 2130706675;
    private static final int EVENT_TIMER = 2130706676;
    /**
     * Only the page-done state 537993472 handles this code. It does so alongside the
     * enterThirdStateDelayed calls that state makes while a printer keeps answering 30, 33 or 39.
     */
    private static final int EVENT_DELAY_TIMER = 2130706677;

    /**
     * 工作线程消息句柄，主要接收系统级广播消息
     */
    @SuppressLint("HandlerLeak")
    private Handler handler;
    /**
     * Thread running RfcommConnectRunnable while state 268566528 opens the SPP socket. It is
     * written under queue and set back to null when that state is left, whether the open worked or
     * timed out.
     */
    public Thread mConnectThread;
    /**
     * SPP socket; mInput and mOutput are its streams. All three, plus mReader, are set together
     * when state 268566528 accepts an opened socket and cleared together in disconnectSocket.
     * writePackage uses mOutput only when mBleLink is null.
     */
    private BluetoothSocket mSocket;
    private InputStream mInput;
    private OutputStream mOutput;
    /**
     * Reader bound to the current SPP input. Reader callbacks are checked against this field
     * through isCurrentReader, so a reader left over from a closed socket can neither disconnect
     * nor feed packages into a newer link.
     */
    private PrinterStreamReader mReader;
    /**
     * BLE link when the connection is over BLE. writePackage prefers it to mOutput. While it is
     * set, the sending states wait for a 10485760 write-result event before the next package
     * instead of rescheduling themselves at once.
     */
    public BluetoothBlePrinter mBleLink;
    /**
     * Bytes the printer reports it can still buffer. A 119 reply sets it to the reported count
     * times 500, and the print sender subtracts each package it writes. A package goes out only
     * when mRemains is at least its size; the wait states raise it to 50000 for printers flagged
     * by hasUnlimitedBuffer.
     */
    private int mRemains;
    /**
     * Status byte of the last 112 reply. doQueryStatus sets it to -1 first, so an unanswered query
     * reads as -1, which checkPrinterStatus treats as no failure. Values above 11 are failures;
     * the printing states retry on 30, 33 and 39 and keep waiting on 1 and 2.
     */
    public byte mQueryResult;
    /**
     * Index into reconnectDelays while the disconnected state retries, or a one-step marker when
     * deferred operations are waiting there. Reset to 0 on entering idle and on reaching the
     * connected state.
     */
    private int mRetryCount;
    /**
     * Payload of the running print job (a Bitmap or PrintSourceList), handed back in every print
     * progress report and cleared when the printing states are left.
     */
    private Object mActionUserData;
    /**
     * Settings Bundle of the running set-param job, passed as user data in its progress reports
     * and cleared on leaving that state.
     */
    private Bundle mSetter;
    /**
     * Package chain of the running print or send-data job. mCurPkg walks it one package per write
     * and is set back to the head for each further copy; null in mCurPkg means the chain is used
     * up.
     */
    private PackageBuffer.PackageChain mPrintBuffer;
    private PackageBuffer.ChainBlock mCurPkg;
    /**
     * Copies asked for with PRINT_COPIES, forced to 1 when the option is missing, zero or
     * negative.
     */
    private int mPageCount;
    /**
     * Copy number, 1-based, negative while that copy has not written its first package. It starts
     * at -1; the first write flips it to 1 and reports StartCopy 1; after copy n finishes it
     * becomes -(n+1). With 2 copies it runs -1, 1, -2, 2.
     */
    private int mCopyIndex;
    /**
     * Tells onReadPackage which text a 121 reply carries, since one query can hold several 121
     * tags. 1 is the device name, 2 the series name and 3 the internal name, and each reply moves
     * it on by one.
     */
    private byte mNameQueryStep;
    private Context mContext;
    /**
     * Application callback from init; never this object, since the forwarding methods would then
     * call themselves. getCallback hands it out only while isReady holds, so reports stop after
     * thread exit.
     */
    private IDzPrinter.IDzPrinterCallback mCallback;
    /**
     * Main state machine, created on the worker thread in onThreadInit; its state numbers are the
     * ones handleActionState switches on. mHardware is the bond and discovery machine whose states
     * handleBondState handles.
     */
    public StateMachine mAction;
    public StateMachine mHardware;
    /**
     * arg of the 131072 discovery message: 1 asks for classic discovery, 2 for BLE, 3 for both.
     * The discovery state starts with a BLE scan unless the low two bits equal 1.
     */
    public int mDiscoveryFlags;
    /**
     * Callback of a queued discovery request, held only until the discovery state is entered and
     * moves it into mActionCallback.
     */
    private IDzPrinter.IActionCallback mDiscoveryCallback;
    private BroadcastReceiver mSystemReceiver;
    public BroadcastReceiver mDiscoveryReceiver;
    /**
     * BLE scan listener, kept so stopDiscovery can pass the same object to stopLeScan.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Last package read from the printer, stored by handleMessage when its 536870912 message
     * arrives. States test its type: -128 answers the packet-format probe, and the response-wait
     * state hands any other type to the caller.
     */
    private DzPackage mLastPackage;
    /**
     * Wake lock held while a job runs. mWakeLockReleaser is the runnable that releaseWakeLock
     * posts 15 s after a job ends. acquireWakeLock removes it if another job starts first, so
     * back-to-back jobs keep one lock.
     */
    private PowerManager.WakeLock mWakeLock;
    private Runnable mWakeLockReleaser;
    /**
     * Bit set of message codes to drop. cancel and quit OR bits in, and handleMessage drops each
     * queued message whose code shares a bit. The set is folded into the arg1 of the next cancel
     * message (code 2) and cleared there. Example: cancel(256) drops print messages queued ahead
     * of its cancel message.
     */
    private int mCancelCommands;
    /**
     * Callback of the action in progress. notifyActionProgress clears it after any report other
     * than Start or Info. Once Success or Cancelled has been sent, a later Failed from an exit
     * branch reaches nobody.
     */
    private IDzPrinter.IActionCallback mActionCallback;
    private IDzPrinter.PrinterState mPrinterState;
    /**
     * Released in onStateChange so waitPrinterState wakes early; waitPrinterState also wakes on
     * its own every 100 ms at most.
     */
    private MessageQueue mStateWaiter;
    /**
     * Address of the last connect request. reconnect reuses it, and print, refresh and set-param
     * calls are refused while it is null; disconnect does not clear it.
     */
    private IDzPrinter.PrinterAddress mTargetAddress;
    /**
     * Pairing job run by the bond machine. It is set when that machine's idle state takes a 65536
     * message and cleared on re-entering idle.
     */
    public BondRequest mBondRequest;
    /**
     * Link type createRequest chose for the current connection. BLE skips pairing and opens
     * through state 269484032; SPP pairs and opens through state 268566528.
     */
    private IDzPrinter.AddressType mConnectedType;
    /**
     * Address of the link being opened or open, with its shown name filled in. Set by
     * applyConnectedMessage and cleared when the main machine enters idle.
     */
    public IDzPrinter.PrinterAddress mCurrentAddress;
    /**
     * Protocol options of the current printer, rebuilt from the device name when pairing finishes
     * and updated by 120 replies. reserved picks the path: 16 skips CRC and goes to the capability
     * query, 0 needs the full info query, 513 adds a PrinterByteParser filter. magic is zeroed
     * when a reply is unusable.
     */
    public BluetoothUtils.DeviceOptions mCapability;
    /**
     * Parameters published to callers. They change only in applyReportedInfo, or are reset to the
     * defaults for an address when a connection starts.
     */
    private IDzPrinter2.PrinterParam mPrinterParam;
    /**
     * Working copy that printer replies fill in. Query states clone it from mPrinterParam on
     * entry, and applyReportedInfo publishes it when it differs.
     */
    public IDzPrinter2.PrinterParam mPendingParam;
    /**
     * Copies of messages a state deferred by returning 2. removeMessages reposts them at the front
     * of the queue and cancelMessages reports them as dropped. The list is set to null whenever it
     * empties.
     */
    private ArrayList<Message> mCancelMessages;

    /**
     * 返回是否调试模式
     */
    public static boolean isDebugMode() {
        // Read once from PrinterStrings.debugMode at class load. When true, state 270532608 probes
        // the packet markers with a -128 tag instead of taking the defaults.
        return debugFlag;
    }

    /**
     * 是否支持低功耗蓝牙
     */
    private static boolean isBleSupported() {
        // BLE scanning here needs both BLE availability and API level 21 or later. createRequest
        // uses it to turn an unbonded DUAL address into BLE, and startDeviceDiscovery uses it to
        // choose the BLE scan.
        if (AppUtils.isBleAvailable() && Build.VERSION.SDK_INT >= 21) {
            return true;
        }
        return false;
    }

    /**
     * 获取打印机对象实例，注意在清理资源时调用 `quit()` 。
     */
    public static IDzPrinter2 getInstance() {
        DzPrinter printer;
        // Creation and read share one lock, so concurrent first calls get the same object. The
        // worker thread is not started here but by init.
        synchronized (DzPrinter.class) {
            if (instance == null) {
                instance = new DzPrinter();
                logger.info("DzPrinter.getInstance() created.");
            }
            printer = instance;
        }
        return printer;
    }

    /**
     * 构造函数，禁止直接创建，必须通过 `getInstance()` 获取单件对象实例
     */
    private DzPrinter() {
        // The handler exists only when handlerEnabled is true. It is added to AppUtils.handlers
        // only while connected.
        handler = handlerEnabled ? new PrinterMessageQueueHandler(this) : null;
        // mPrinterParam and mPendingParam start as the defaults for a null address, so
        // getPrinterInfo and getPrinterParam have a value before any connection.
        mRemains = 0;
        mQueryResult = 0;
        mRetryCount = 0;
        mNameQueryStep = 0;
        mWakeLock = null;
        mWakeLockReleaser = null;
        mCancelCommands = 0;
        mPrinterState = IDzPrinter.PrinterState.Disconnected;
        mStateWaiter = new MessageQueue();
        mConnectedType = IDzPrinter.AddressType.SPP;
        mCurrentAddress = null;
        mCapability = new BluetoothUtils.DeviceOptions();
        mPrinterParam = PrinterParams.paramForAddress(null);
        mPendingParam = PrinterParams.paramForAddress(null);
    }

    private static ConnectRequest createRequest(IDzPrinter.PrinterAddress address, IDzPrinter.IActionCallback callback) {
        // Builds the connect request and fixes the link type. SPP passes as given, BLE needs BLE
        // availability, and DUAL is resolved below. Any other type or an invalid address gives
        // null, which connect and reconnect turn into false.
        if (address == null || !address.isValid()) {
            return null;
        }
        IDzPrinter.AddressType addressType = address.addressType;
        String macAddress = IntHolder.toUpperCase(address.macAddress);
        switch (address.addressType) {
            case SPP:
                break;
            case BLE:
                if (!AppUtils.isBleAvailable()) {
                    return null;
                }
                break;
            case DUAL:
                // Bond state 12 is BluetoothDevice.BOND_BONDED: an already-paired DUAL printer is
                // reached over SPP with its address unchanged.
                if (BluetoothUtils.getBondState(macAddress) == 12) {
                    addressType = IDzPrinter.AddressType.SPP;
                } else if (macAddress.startsWith(blePrefix)) {
                    if (!AppUtils.isBleAvailable()) {
                        return null;
                    }
                    addressType = IDzPrinter.AddressType.BLE;
                } else if (isBleSupported()) {
                    addressType = IDzPrinter.AddressType.BLE;
                    // Keeps the MAC past the prefix length and puts blePrefix in front. With the
                    // default 00:13:04, 11:22:33:44:55:66 becomes 00:13:04:44:55:66.
                    macAddress = blePrefix + macAddress.substring(blePrefix.length());
                } else {
                    addressType = IDzPrinter.AddressType.SPP;
                }
                break;
            default:
                return null;
        }
        IDzPrinter.PrinterAddress target = new IDzPrinter.PrinterAddress(address, macAddress);
        return new ConnectRequest(addressType, target, callback);
    }

    private boolean reconnect(boolean rfcomm, IDzPrinter.IActionCallback callback) {
        // Unlike connect, this leaves mTargetAddress and mPrinterParam alone and posts message 16
        // instead of 4. rfcomm goes out as arg 1 or 0, which the idle and disconnected states pass
        // on as the flag of applyConnectedMessage. The retry timer of the disconnected state calls
        // this with rfcomm true.
        if (!isReady()) {
            return false;
        }
        IDzPrinter.PrinterAddress address;
        // Read under queue because connect writes mTargetAddress from caller threads.
        synchronized (queue) {
            address = mTargetAddress;
            if (address == null) {
                return false;
            }
        }
        ActionRequest request = createRequest(address, callback);
        if (request == null) {
            return false;
        }
        IDzPrinter.PrinterAddress target = (IDzPrinter.PrinterAddress) request.payload;
        if (logger.isVerbose()) {
            logger.debug("DzPrinter.reconnect(" + target + ", " + rfcomm + ")");
        }
        return sendFullMessage(16, rfcomm ? 1 : 0, request);
    }

    /**
     * 转发操作回调接口类型的辅助方法，如果打印对象未就绪时返回 NULL
     */
    private IDzPrinter.IDzPrinterCallback getCallback() {
        synchronized (queue) {
            if (!isReady()) {
                return null;
            }
            return mCallback;
        }
    }

    /**
     * 取消一个消息
     */
    private void onCancelMessage(Message message, IDzPrinter.GeneralProgress progress) {
        // Reports a dropped message twice: to the request's own callback with the given progress,
        // then through the printer callback in the form that message type uses. Connect and
        // reconnect report Disconnected. Print reports Failed with reason Cancelled whatever
        // progress was given. Set-param and send-data report that progress, bond goes to
        // onBondProgress and discovery to onDeviceDiscovery.
        if (logger.isVerbose()) {
            logger.verbosef("DzPrinter.onCancelMessage(%s)", message.toString());
        }
        if (message.obj instanceof ActionRequest) {
            ActionRequest request = (ActionRequest) message.obj;
            if (request.callback != null) {
                request.callback.onProgress(progress, request.payload);
            }
        }
        switch (message.what) {
            case 4:
            case 16:
                if (message.obj instanceof ConnectRequest) {
                    onStateChange(resolveShownName((IDzPrinter.PrinterAddress) ((ConnectRequest) message.obj).payload, false),
                            IDzPrinter.PrinterState.Disconnected);
                    return;
                }
                break;
            case 256: {
                // Print and set-param reports need the current address. With no link they reach
                // only the request callback above.
                IDzPrinter.PrinterAddress address = mCurrentAddress;
                if (address != null && message.obj instanceof PrintRequest) {
                    onPrintProgress(address, ((PrintRequest) message.obj).payload, IDzPrinter.PrintProgress.Failed,
                            IDzPrinter.PrintFailReason.Cancelled);
                    return;
                }
                break;
            }
            case 1024: {
                IDzPrinter.PrinterAddress address = mCurrentAddress;
                if (address != null) {
                    onSetParamProgress(address, progress);
                    return;
                }
                break;
            }
            case 2048:
                if (message.obj instanceof SendDataRequest) {
                    onSendDataProgress((PackageBuffer.PackageChain) ((SendDataRequest) message.obj).payload, progress);
                    return;
                }
                break;
            case 65536:
                if (message.obj instanceof BondRequest) {
                    onBondProgress(((BondRequest) message.obj).address, progress);
                    return;
                }
                break;
            case 131072:
            case 262144:
                onDeviceDiscovery(progress, null);
                break;
            default:
                break;
        }
    }

    private void applyConnectedMessage(ConnectRequest request, int flag) {
        // Adopts the request under queue: its callback becomes the action callback, its address
        // the current one, and mPrinterParam is reset to the defaults for that address. SPP and
        // BLE then enter state 268500992 with the flag; other types leave the state unchanged.
        IDzPrinter.AddressType type;
        synchronized (queue) {
            mActionCallback = request.callback;
            mConnectedType = type = request.addressType;
            IDzPrinter.PrinterAddress address;
            mCurrentAddress = address = resolveShownName((IDzPrinter.PrinterAddress) request.payload, false);
            mPrinterParam = PrinterParams.paramForAddress(address);
        }
        switch (type) {
            case SPP:
            case BLE:
                mAction.setState(268500992, flag);
                break;
            default:
                break;
        }
    }

    /**
     * 主状态机：连接断开，等待重连
     */
    private int handleConnectMessage(int event, int arg, Object obj) {
        // Handles state 33554432, reached after a link fails or is lost. Connect and reconnect
        // requests restart through applyConnectedMessage. Cancel of connect or reconnect,
        // disconnect and adapter shutdown go to idle. Queued operations trigger a reconnect and
        // are deferred until it runs; they fail when no reconnect can be posted.
        switch (event) {
            case 2:
                // 0x14 covers codes 4 and 16, the connect and reconnect bits set by cancel; any
                // other cancel leaves the retry cycle running.
                if ((arg & 0x14) != 0) {
                    mAction.dispatchEvent(16777216);
                    return 3;
                }
                break;
            case 4:
            case 16:
                if (obj instanceof ConnectRequest) {
                    ConnectRequest request = (ConnectRequest) obj;
                    int flag;
                    if (event == 16 && arg != 0) {
                        flag = 1;
                    } else {
                        flag = 0;
                    }
                    applyConnectedMessage(request, flag);
                    return 3;
                }
                return 4;
            case 8:
            case 3145728:
                mAction.dispatchEvent(16777216);
                return 3;
            // Entry either waits on deferred operations or schedules the next retry. With
            // operations (codes in 0xff00) waiting, an entry with mRetryCount at 0 retries after
            // 500 ms and sets it to 1; the next such entry cancels them as Timeout, retries after
            // 500 ms and resets it. Otherwise delays follow reconnectDelays: 2, 5, 11, 23 and 47 s
            // for the first five entries, then no further retry.
            case EVENT_ENTER: {
                AppUtils.prepare();
                setPrinterState(IDzPrinter.PrinterState.Disconnected);
                boolean pending = false;
                if (mCancelMessages != null) {
                    for (int index = mCancelMessages.size() - 1; index >= 0; index--) {
                        if ((mCancelMessages.get(index).what & 0xff00) != 0) {
                            pending = true;
                            break;
                        }
                    }
                }
                if (pending) {
                    if (mRetryCount <= 0) {
                        mAction.enterSecondStateDelayed(500L);
                        mRetryCount++;
                        break;
                    }
                    cancelMessages(65280, IDzPrinter.GeneralProgress.Timeout);
                    mAction.enterSecondStateDelayed(500L);
                    mRetryCount = 0;
                    break;
                }
                if (mRetryCount < reconnectDelays.length) {
                    mAction.enterSecondStateDelayed(reconnectDelays[mRetryCount] * 1000L);
                    mRetryCount++;
                }
                break;
            }
            case EVENT_EXIT:
                mAction.enterSecondState();
                break;
            // The scheduled retry fires only when the bond machine is not scanning (state
            // 134217728), the adapter is not discovering and the app is visible; otherwise it
            // looks again every 500 ms. The retry goes through reconnect(true, null) and does
            // nothing when mTargetAddress is null.
            case EVENT_TIMER:
                if (!mHardware.isStateSet(134217728) && !BluetoothAdapter.getDefaultAdapter().isDiscovering()
                        && AppUtils.getVisibility() == AppUtils.Visibility.Visible) {
                    reconnect(true, null);
                } else {
                    mAction.enterSecondStateDelayed(500L);
                }
                return 1;
            default:
                // Operation messages (codes within 0xff00) are deferred when a reconnect can be
                // posted. Otherwise the request callback and the matching printer callback get
                // Failed, and the message is not kept.
                if ((event & 0xff00) == event) {
                    synchronized (queue) {
                        if (mTargetAddress != null && reconnect()) {
                            return 2;
                        }
                    }
                    IDzPrinter.PrinterAddress address = getCurrentAddress();
                    if (address != null) {
                        if (obj instanceof ActionRequest) {
                            ActionRequest request = (ActionRequest) obj;
                            if (request.callback != null) {
                                request.callback.onProgress(IDzPrinter.GeneralProgress.Failed, request.payload);
                            }
                        }
                        if (event == 256) {
                            if (obj instanceof PrintRequest) {
                                onPrintProgress(address, ((PrintRequest) obj).payload, IDzPrinter.PrintProgress.Failed,
                                        IDzPrinter.PrintFailReason.Other);
                            }
                        } else if (event == 1024) {
                            onSetParamProgress(address, IDzPrinter.GeneralProgress.Failed);
                        } else if (event == 2048 && obj instanceof SendDataRequest) {
                            onSendDataProgress((PackageBuffer.PackageChain) ((SendDataRequest) obj).payload,
                                    IDzPrinter.GeneralProgress.Failed);
                        }
                    }
                    return 4;
                }
                break;
        }
        return 0;
    }

    /**
     * 主状态机：正在连接
     */
    private int handleConnectedMessage(int event, int arg, Object obj) {
        // Handles state 268435456, which spans the connection attempt from pairing to the
        // parameter queries. Cancel of connect or reconnect goes to idle and tells the caller
        // Cancelled; disconnect or adapter shutdown go to idle; loss of the current socket goes to
        // the retry state. Operations are deferred until the attempt ends.
        switch (event) {
            case 2:
                if ((arg & 0x14) != 0) {
                    mAction.dispatchEvent(16777216);
                    notifyActionProgress(IDzPrinter.GeneralProgress.Cancelled, mCurrentAddress);
                }
                return 1;
            case 4:
                // A repeated connect to the printer already being opened is merged: the old caller
                // gets Success2, and the new caller's callback takes over and hears Start. A
                // connect to another address drops back to state 33554432 and is deferred.
                if (obj instanceof ConnectRequest) {
                    ActionRequest request = (ConnectRequest) obj;
                    synchronized (queue) {
                        if (mCurrentAddress.equals((IDzPrinter.PrinterAddress) request.payload)) {
                            notifyActionProgress(IDzPrinter.GeneralProgress.Success2, mCurrentAddress);
                            mActionCallback = request.callback;
                            setPrinterState(IDzPrinter.PrinterState.Connecting);
                            notifyActionProgress(IDzPrinter.GeneralProgress.Start, mCurrentAddress);
                            return 3;
                        }
                    }
                    mAction.dispatchEvent(33554432);
                    return 2;
                }
                return 4;
            case 8:
            case 3145728:
                mAction.dispatchEvent(16777216);
                return 1;
            case 9437184:
                if (isCurrentAddress(obj)) {
                    mAction.dispatchEvent(33554432);
                    return 1;
                }
                break;
            case EVENT_ENTER:
                // Reloads the defaults when the current address differs from the device the held
                // parameters describe. An entry arg of 1 skips the Connecting report and the Start
                // notice.
                synchronized (queue) {
                    if (!mCurrentAddress.equals(mPrinterParam.deviceAddress)) {
                        mPrinterParam = PrinterParams.paramForAddress(mCurrentAddress);
                    }
                }
                if (arg != 1) {
                    setPrinterState(IDzPrinter.PrinterState.Connecting);
                    notifyActionProgress(IDzPrinter.GeneralProgress.Start, mCurrentAddress);
                }
                break;
            case EVENT_EXIT:
                // Leaving the attempt closes any half-open socket or BLE link. After a successful
                // attempt the Success report has already cleared mActionCallback, so this Failed
                // only reaches a caller that is still waiting.
                disconnectSocket();
                notifyActionProgress(IDzPrinter.GeneralProgress.Failed, mCurrentAddress);
                break;
            default:
                if ((event & 0xff00) == event) {
                    return 2;
                }
                // Any other event whose arg carries a bit of 0xf0000 abandons the attempt for
                // state 33554432.
                if ((arg & 0xf0000) != 0) {
                    mAction.dispatchEvent(33554432);
                    return 1;
                }
                break;
        }
        return 0;
    }

    /**
     * 主状态机：打开SPP连接
     */
    private int handleOpeningMessage(int event, Object obj) {
        // Handles state 268566528, which opens the SPP socket. On EVENT_TIMER, after the 10 ms
        // delay armed at entry, a RfcommConnectRunnable thread does the blocking open and a 10 s
        // timeout is armed. The outcome is handled below as an 8388608 event; a BluetoothSocket
        // object means the open succeeded.
        if (event != 8388608) {
            switch (event) {
                case EVENT_ENTER:
                    mAction.enterSecondStateDelayed(10L);
                    break;
                case EVENT_EXIT:
                    mAction.enterFirstState();
                    mAction.enterSecondState();
                    synchronized (queue) {
                        mConnectThread = null;
                    }
                    break;
                case EVENT_TIMEOUT:
                    notifyActionProgress(IDzPrinter.GeneralProgress.Timeout, mCurrentAddress);
                    mAction.dispatchEvent(33554432);
                    return 1;
                case EVENT_TIMER: {
                    Thread thread = new Thread(new RfcommConnectRunnable(this));
                    synchronized (queue) {
                        mConnectThread = thread;
                    }
                    thread.start();
                    mAction.enterStateDelayed(10000L);
                    return 1;
                }
                default:
                    break;
            }
            return 0;
        }
        // With both streams available the socket becomes the current link. mRemains is zeroed, and
        // a PrinterStreamReader on a StreamReaderThread starts under queue, so isCurrentReader
        // matches it from its first callback. Then the packet-format state 270532608 follows; a
        // missing stream or a non-socket object returns to state 33554432.
        if (obj instanceof BluetoothSocket) {
            BluetoothSocket socket = (BluetoothSocket) obj;
            InputStream input = null;
            OutputStream output = null;
            try {
                input = socket.getInputStream();
                output = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (input != null && output != null) {
                mSocket = socket;
                mInput = input;
                mOutput = output;
                mRemains = 0;
                synchronized (queue) {
                    PrinterStreamReader reader = new PrinterStreamReader(this, mInput);
                    mReader = reader;
                    reader.setFilter(createWriteListener());
                    new StreamReaderThread(reader).start();
                }
                mAction.dispatchEvent(270532608);
            } else {
                mAction.dispatchEvent(33554432);
            }
        } else {
            mAction.dispatchEvent(33554432);
        }
        return 1;
    }

    /**
     * 主状态机：打开BLE连接
     */
    private int handleBleOpeningMessage(int event, Object obj) {
        // Handles state 269484032, the BLE counterpart of the SPP opener. On EVENT_TIMER a
        // PrinterConnectionListener connects to the current MAC with a 10 s timeout. An 8388608
        // event naming the current address moves on to state 270532608, and a refused connect call
        // reports Failed at once.
        if (event != 8388608) {
            switch (event) {
                case EVENT_ENTER:
                    mAction.enterSecondStateDelayed(10L);
                    break;
                case EVENT_EXIT:
                    mAction.enterFirstState();
                    mAction.enterSecondState();
                    break;
                case EVENT_TIMEOUT:
                    notifyActionProgress(IDzPrinter.GeneralProgress.Timeout, mCurrentAddress);
                    mAction.dispatchEvent(33554432);
                    return 1;
                case EVENT_TIMER: {
                    String macAddress = null;
                    synchronized (queue) {
                        IDzPrinter.PrinterAddress address = mCurrentAddress;
                        if (address != null) {
                            macAddress = address.macAddress;
                        }
                    }
                    BluetoothBlePrinter link = new PrinterConnectionListener(this, mContext);
                    mBleLink = link;
                    link.setWriteListener(createWriteListener());
                    if (mBleLink.connect(macAddress)) {
                        mAction.enterStateDelayed(10000L);
                    } else {
                        notifyActionProgress(IDzPrinter.GeneralProgress.Failed, mCurrentAddress);
                        mAction.dispatchEvent(33554432);
                    }
                    return 1;
                }
                default:
                    break;
            }
            return 0;
        }
        if (isCurrentAddress(obj)) {
            mAction.dispatchEvent(270532608);
        }
        return 1;
    }

    /**
     * 切换状态时暂时隐藏连接，避免离开的状态关闭连接
     */
    private void changeStateKeepingLinks(int state) {
        // The exit handler of state 268435456 calls disconnectSocket, so moving to 536936448 with
        // the links in place would close the connection just set up. Clearing the fields around
        // the dispatch makes that exit find nothing to close. They are restored afterwards, and
        // the target is always 536936448.
        BluetoothSocket socket = mSocket;
        mSocket = null;
        BluetoothBlePrinter link = mBleLink;
        mBleLink = null;
        mAction.dispatchEvent(536936448);
        mSocket = socket;
        mBleLink = link;
    }

    /**
     * 主状态机：查询打印机的协议能力
     */
    private int handleQueryCapabilityMessage(int event) {
        // Handles state 271581184, used when mCapability.reserved is 16. It sends the type-only
        // query (flags 0), whose long 120 reply posts 268435456. An invalid capability goes to
        // idle, reserved 0 continues with the full info query in state 272629760, and any other
        // value applies the parameters and finishes the connection.
        if (event != 268435456) {
            switch (event) {
                case EVENT_ENTER:
                    synchronized (queue) {
                        mPendingParam = mPrinterParam.clone();
                    }
                    mAction.enterStateDelayed(6000L);
                    mAction.enterSecondStateDelayed(10L);
                    break;
                case EVENT_EXIT:
                    mAction.enterFirstState();
                    mAction.enterSecondState();
                    break;
                case EVENT_TIMEOUT:
                    mAction.dispatchEvent(16777216);
                    return 1;
                case EVENT_TIMER:
                    if (!queryPrinterInfo(0)) {
                        mAction.dispatchEvent(16777216);
                    }
                    return 1;
                default:
                    break;
            }
            return 0;
        }
        if (!mCapability.isValid()) {
            mAction.dispatchEvent(16777216);
        } else if (mCapability.reserved == 0) {
            mAction.dispatchEvent(272629760);
        } else {
            applyReportedInfo();
            notifyActionProgress(IDzPrinter.GeneralProgress.Success, mCurrentAddress);
            changeStateKeepingLinks(536936448);
        }
        return 1;
    }

    /**
     * 主状态机：查询打印机参数
     */
    private int handleQueryInfoMessage(int event) {
        // Handles state 272629760. CRC skipping is turned off, then the full info query (flags 1)
        // goes out; its trailing 119 tag posts 268435456 when answered. With the default packet
        // markers, the extended query in state 273678336 follows; otherwise the parameters are
        // applied and the connection finishes.
        if (event != 268435456) {
            switch (event) {
                case EVENT_ENTER:
                    DzPackage.skipCrc = false;
                    synchronized (queue) {
                        mPendingParam = mPrinterParam.clone();
                    }
                    mAction.enterStateDelayed(6000L);
                    mAction.enterSecondStateDelayed(10L);
                    break;
                case EVENT_EXIT:
                    mAction.enterFirstState();
                    mAction.enterSecondState();
                    break;
                case EVENT_TIMEOUT:
                    mAction.dispatchEvent(16777216);
                    return 1;
                case EVENT_TIMER:
                    if (!queryPrinterInfo(1)) {
                        mAction.dispatchEvent(16777216);
                    }
                    return 1;
                default:
                    break;
            }
            return 0;
        }
        if (DzPackage.isDefaultMarker()) {
            mAction.dispatchEvent(273678336);
        } else {
            applyReportedInfo();
            notifyActionProgress(IDzPrinter.GeneralProgress.Success, mCurrentAddress);
            changeStateKeepingLinks(536936448);
        }
        return 1;
    }

    /**
     * 主状态机：刷新打印机参数
     */
    private int handleWorkingMessage(int event, int arg) {
        // Handles state 539033600, reached by refreshPrinterParam or after a successful set-param.
        // Entry sends a query, holds the wake lock and waits up to 5 s, and the reply publishes
        // any change and returns to connected idle. The query uses flags 0 if reserved is
        // non-zero; otherwise 255 with default markers, or 1 without. Flags 255 has bits 1 and 2,
        // so it asks for info and extended data together.
        if (event != 2) {
            if (event == 268435456) {
                applyReportedInfo();
                mAction.dispatchEvent(536936448);
                return 1;
            }
            switch (event) {
                case EVENT_ENTER:
                    synchronized (queue) {
                        mPendingParam = mPrinterParam.clone();
                    }
                    if (mCapability.reserved != 0) {
                        if (!queryPrinterInfo(0)) {
                            mAction.dispatchEvent(536936448);
                            return 1;
                        }
                    } else {
                        int flags;
                        if (DzPackage.isDefaultMarker()) {
                            flags = 255;
                        } else {
                            flags = 1;
                        }
                        if (!queryPrinterInfo(flags)) {
                            mAction.dispatchEvent(536936448);
                            return 1;
                        }
                    }
                    setPrinterState(IDzPrinter.PrinterState.Working);
                    acquireWakeLock();
                    mAction.enterStateDelayed(5000L);
                    break;
                case EVENT_EXIT:
                    releaseWakeLock(false);
                    mAction.enterFirstState();
                    break;
                case EVENT_TIMEOUT:
                    mAction.dispatchEvent(536936448);
                    return 1;
                default:
                    break;
            }
        } else if ((arg & 0x200) != 0) {
            mAction.dispatchEvent(536936448);
            return 1;
        }
        return 0;
    }

    /**
     * Ends the print job as failed and picks the next state from the event that caused it.
     * Disconnect (8) or adapter shutdown (3145728) go to idle, socket loss (9437184) goes to the
     * retry state 33554432, and anything else, including 0, goes to connected idle. Example: a
     * paper-out status passes 0, so the link stays up.
     */
    private void onPrintFailed(IDzPrinter.PrintFailReason failReason, int event) {
        notifyActionProgress(IDzPrinter.GeneralProgress.Failed, mActionUserData);
        onPrintProgress(mCurrentAddress, mActionUserData, IDzPrinter.PrintProgress.Failed, failReason);
        if (event != 8 && event != 3145728) {
            if (event != 9437184) {
                mAction.dispatchEvent(536936448);
                return;
            }
            mAction.dispatchEvent(33554432);
            return;
        }
        mAction.dispatchEvent(16777216);
    }

    /**
     * 根据打印机状态码判断是否打印失败，失败时上报失败原因
     */
    private boolean checkPrinterStatus(byte status) {
        // Status bytes of 11 or less are not failures; this includes the -1 doQueryStatus stores
        // and any byte above 127, which reads as negative. 12 is reported as Cancelled, 30 to 41
        // map to their named reasons, and other values above 11 to Other. Example: 35 gives
        // No_Paper, the job fails and the link stays open.
        if (status <= 11) {
            return false;
        }
        IDzPrinter.PrintFailReason reason;
        if (status != 12) {
            switch (status) {
                case 30:
                    reason = IDzPrinter.PrintFailReason.VolTooLow;
                    break;
                case 31:
                    reason = IDzPrinter.PrintFailReason.VolTooHigh;
                    break;
                case 32:
                    reason = IDzPrinter.PrintFailReason.TphNotFound;
                    break;
                case 33:
                    reason = IDzPrinter.PrintFailReason.TphTooHot;
                    break;
                case 34:
                    reason = IDzPrinter.PrintFailReason.CoverOpened;
                    break;
                case 35:
                    reason = IDzPrinter.PrintFailReason.No_Paper;
                    break;
                case 36:
                    reason = IDzPrinter.PrintFailReason.TphOpened;
                    break;
                case 37:
                    reason = IDzPrinter.PrintFailReason.No_Ribbon;
                    break;
                case 38:
                    reason = IDzPrinter.PrintFailReason.Unmatched_Ribbon;
                    break;
                case 39:
                    reason = IDzPrinter.PrintFailReason.TphTooCold;
                    break;
                case 40:
                    reason = IDzPrinter.PrintFailReason.Usedup_Ribbon;
                    break;
                case 41:
                    reason = IDzPrinter.PrintFailReason.Usedup_Ribbon2;
                    break;
                default:
                    reason = IDzPrinter.PrintFailReason.Other;
                    break;
            }
        } else {
            reason = IDzPrinter.PrintFailReason.Cancelled;
        }
        if (reason == null) {
            return false;
        }
        onPrintFailed(reason, 0);
        return true;
    }

    /**
     * 断开与打印机的链接
     */
    private void disconnectSocket() {
        // Everything runs under queue, so isCurrentReader sees the reader cleared together
        // with the socket.
        synchronized (queue) {
            // Closing the SPP socket also posts 9437184 with its address, so states treat a local
            // close like a lost link and use isCurrentAddress to decide whether it concerns them.
            // A BLE link is only disconnected; no message is posted for it here.
            BluetoothSocket socket = mSocket;
            if (socket != null) {
                IDzPrinter.PrinterAddress address = createAddress((String) null,
                        BluetoothUtils.formatAddress(socket.getRemoteDevice()));
                BluetoothUtils.closeSocket(mSocket);
                mSocket = null;
                mInput = null;
                mOutput = null;
                mReader = null;
                sendObjectMessage(9437184, address);
            }
            BluetoothBlePrinter link = mBleLink;
            if (link != null) {
                link.disconnect();
                mBleLink = null;
            }
        }
    }

    private boolean isCurrentAddress(Object obj) {
        // Only a PrinterAddress can match, compared through equals against a locked read of
        // mCurrentAddress; null or any other object gives false.
        if (!(obj instanceof IDzPrinter.PrinterAddress)) {
            return false;
        }
        return ((IDzPrinter.PrinterAddress) obj).equals(getCurrentAddress());
    }

    private IDzPrinter.PrinterAddress getCurrentAddress() {
        IDzPrinter.PrinterAddress address;
        synchronized (queue) {
            address = mCurrentAddress;
        }
        return address;
    }

    public static IDzPrinter2.DiscoveriedPrinter toDiscoveriedPrinter(BluetoothDevice device, Integer rssi) {
        // Turns a found device into a list entry. It gives null when the device is not a printer,
        // its type is unknown, it is BLE without BLE support, or no address results. The shown
        // name falls back to the system name for the MAC.
        if (!BluetoothUtils.isPrinterDevice(device)) {
            return null;
        }
        IDzPrinter.AddressType type;
        if ((type = BluetoothUtils.getAddressType(device)) == null) {
            return null;
        }
        if (type == IDzPrinter.AddressType.BLE && !AppUtils.isBleAvailable()) {
            return null;
        }
        IDzPrinter.PrinterAddress address;
        if ((address = resolveShownName(new IDzPrinter.PrinterAddress(device.getName(),
                BluetoothUtils.formatAddress(device), type), false)) == null) {
            return null;
        }
        return new IDzPrinter2.DiscoveriedPrinter(address, type, rssi);
    }

    IDzPrinter.PrinterAddress createAddress(String name, String macAddress) {
        return createAddress(name, macAddress, IDzPrinter.AddressType.SPP);
    }

    private IDzPrinter.PrinterAddress createAddress(String name, String macAddress, IDzPrinter.AddressType type) {
        // Reuses the current or target address object when the MAC matches, so names and link
        // types already known survive. Otherwise a new address of the given type gets its shown
        // name filled in.
        synchronized (queue) {
            IDzPrinter.PrinterAddress current = mCurrentAddress;
            if (current != null && current.equals(macAddress)) {
                return mCurrentAddress;
            }
            IDzPrinter.PrinterAddress target = mTargetAddress;
            if (target != null && target.equals(macAddress)) {
                return mTargetAddress;
            }
        }
        return resolveShownName(new IDzPrinter.PrinterAddress(name, macAddress, type), false);
    }

    /**
     * 补全打印机地址的显示名称
     */
    public static IDzPrinter.PrinterAddress resolveShownName(IDzPrinter.PrinterAddress address, boolean force) {
        // With force false, an address that already has a shown name comes back unchanged.
        // Otherwise the system device name for its MAC is tried, and the address is still returned
        // unchanged when that name is empty. A new address object is built only when a name is
        // found.
        if (address == null) {
            return null;
        }
        String name;
        if (!force && !TextUtils.isEmpty(address.shownName)
                || TextUtils.isEmpty(name = BluetoothUtils.getDeviceName(address.macAddress))) {
            return address;
        }
        return new IDzPrinter.PrinterAddress(name, address.macAddress, address.addressType);
    }

    /**
     * 应用查询到的打印机参数，参数有变化时上报
     */
    private boolean applyReportedInfo() {
        // Publishes mPendingParam when it differs from mPrinterParam, and gives the working side a
        // fresh clone so later replies do not alter the object callers now hold. The swap happens
        // under queue and the report afterwards. false means no link, nothing pending or no
        // change.
        IDzPrinter2.PrinterParam oldParam;
        IDzPrinter2.PrinterParam newParam;
        synchronized (queue) {
            if (mCurrentAddress == null) {
                return false;
            }
            IDzPrinter2.PrinterParam pending = mPendingParam;
            if (pending == null) {
                return false;
            }
            if (mPrinterParam.equals(pending)) {
                return false;
            }
            oldParam = mPrinterParam;
            mPrinterParam = newParam = mPendingParam;
            mPendingParam = newParam.clone();
        }
        onPrinterParamChanged(mCurrentAddress, oldParam, newParam);
        return true;
    }

    /**
     * 解析打印机上报的设备地址列表，每项7个字节
     */
    private void parseDeviceAddress(DzPackage response) {
        // Records are 7 bytes: a type byte, then a 6-byte MAC. 14 bytes give records at offsets 0
        // and 7, and bytes past the last whole record are ignored. The first record with a
        // non-zero type and a valid MAC wins. Its type is then overridden to match the link kind
        // parsed from the device name, which the query asks for with tag 121 before 125.
        byte[] data;
        if (response != null && (data = response.data).length > 1) {
            mPendingParam.deviceAddrType = 0;
            int count = data.length / 7;
            for (int index = 0; index < count; index++) {
                byte[] bytes = response.data;
                int offset = index * 7;
                int addrType = bytes[offset] & 0xff;
                int original = addrType;
                String macAddress = IntHolder.macFromBytesAt(bytes, offset + 1);
                if (original != 0 && IntHolder.isValidMac(macAddress)) {
                    BluetoothUtils.AddressKind linkType = BluetoothUtils.parseNameType(mPendingParam.deviceName);
                    if (linkType != BluetoothUtils.AddressKind.None) {
                        IDzPrinter.AddressType type = IDzPrinter2.DeviceAddrTypeConverter.type(addrType);
                        switch (linkType) {
                            case LSPP:
                            case SPP:
                                if (type != IDzPrinter.AddressType.SPP) {
                                    addrType = IDzPrinter2.DeviceAddrTypeConverter.type(IDzPrinter.AddressType.SPP);
                                }
                                break;
                            case BLE:
                                if (type != IDzPrinter.AddressType.BLE) {
                                    addrType = IDzPrinter2.DeviceAddrTypeConverter.type(IDzPrinter.AddressType.BLE);
                                }
                                break;
                            case Dual:
                                if (type != IDzPrinter.AddressType.DUAL) {
                                    addrType = IDzPrinter2.DeviceAddrTypeConverter.type(IDzPrinter.AddressType.DUAL);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    IDzPrinter2.PrinterParam param = mPendingParam;
                    param.deviceAddrType = addrType;
                    // For a Dual name over a BLE link, the stored address takes the blePrefix form
                    // that createRequest builds; otherwise the MAC is kept as read.
                    if (linkType == BluetoothUtils.AddressKind.Dual && mBleLink != null) {
                        param.deviceAddress = blePrefix + macAddress.substring(blePrefix.length());
                        return;
                    }
                    param.deviceAddress = macAddress;
                    return;
                }
            }
        }
    }

    private PackageReader.PackageFilter createWriteListener() {
        // Only protocol variant 513 gets a PrinterByteParser as the filter for the reader and BLE
        // link; every other variant runs without one.
        if (mCapability.reserved != 513) {
            return null;
        }
        return new PrinterByteParser(this);
    }

    public static void prepare() {
    }

    private boolean writePackage(PackageBuffer pkg) {
        // Sends one package over BLE when a link exists, else over the SPP stream with a flush.
        // false means BLE refused the write or the stream threw. After a BLE write the sending
        // states wait for a 10485760 event before the next package.
        try {
            if (logger.isVerbose()) {
                logger.debug("DzPrinter.writePackage start writeSize:" + pkg.getSize());
            }
            BluetoothBlePrinter link = mBleLink;
            if (link != null) {
                if (!link.writeData(pkg.buffer, 0, pkg.getSize())) {
                    return false;
                }
            } else {
                mOutput.write(pkg.buffer, 0, pkg.getSize());
                mOutput.flush();
            }
            if (logger.isVerbose()) {
                logger.debug("DzPrinter.writePackage end");
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 发送打印机信息查询指令，flags 为 0 时只查询设备类型
     */
    private boolean queryPrinterInfo(int flags) {
        // Builds one package of query tags and sends it. Flags 0 asks for the type record (120)
        // alone. Bit 1 adds the info tags and bit 2 the extended tags, and both end with a 119
        // buffer-size tag whose reply posts 268435456, marking the end of the batch.
        // mNameQueryStep becomes 1 with bit 1 and 2 with bit 2 alone, so the 121 replies fill
        // device, series and internal names in order. A tag that does not fit fails the call.
        PackageBuffer pkg = new PackageBuffer();
        if (flags == 0) {
            if (!pkg.writeTag((byte) 120)) {
                return false;
            }
            return writePackage(pkg);
        }
        int infoFlag = flags & 1;
        if (infoFlag != 0) {
            if (!pkg.writeTag((byte) 120)) return false;
            if (!pkg.writeTag((byte) 121)) return false;
            if (!pkg.writeTag((byte) 122)) return false;
            if (!pkg.writeTag((byte) 124)) return false;
            if (!pkg.writeTag((byte) 125)) return false;
            if (!pkg.writeTag((byte) 113)) return false;
            if (!pkg.writeTag((byte) 114)) return false;
            if (!pkg.writeTag((byte) 117)) return false;
            if (!pkg.writeTag((byte) 67)) return false;
            if (!pkg.writeTag((byte) 68)) return false;
            if (!pkg.writeTag((byte) 66)) return false;
            if (!pkg.writeTag((byte) 69)) return false;
            if (!pkg.writeTag((byte) 71)) return false;
            if (!pkg.writeTag((byte) 72)) return false;
            if (!pkg.writeTag((byte) 73)) return false;
            if (!pkg.writeTag((byte) 82)) return false;
            if (!pkg.writeTag((byte) 87)) return false;
            if (!pkg.writeTag((byte) 89)) return false;
        }
        int extendedFlag = flags & 2;
        if (extendedFlag != 0) {
            if (!pkg.writeTagByte((byte) 121, (byte) 83)) return false;
            if (!pkg.writeTagByte((byte) 121, (byte) 68)) return false;
            if (!pkg.writeTagByte((byte) -128, (byte) 127)) return false;
            if (!pkg.writeTag((byte) -125)) return false;
            if (!pkg.writeTagByte((byte) -124, (byte) 0)) return false;
            if (!pkg.writeTagByte((byte) -128, (byte) 0)) return false;
        }
        if (!pkg.writeTag((byte) 119)) {
            return false;
        }
        if (infoFlag != 0) {
            mNameQueryStep = 1;
        } else if (extendedFlag != 0) {
            mNameQueryStep = 2;
        } else {
            mNameQueryStep = 0;
        }
        return writePackage(pkg);
    }

    /**
     * 发送打印机状态查询指令
     */
    private boolean doQueryStatus(boolean full) {
        // Sends the status tag 112. For reserved 16 the 112 reply itself posts 268435456. Every
        // other variant appends the extended tags and 119, and the 119 reply posts it.
        // mQueryResult is set to -1 first, so a reply can be told apart from a stale value.
        mQueryResult = -1;
        PackageBuffer pkg = new PackageBuffer();
        if (!pkg.writeTag((byte) 112)) {
            return false;
        }
        if (mCapability.reserved != 16) {
            if (!pkg.writeTagByte((byte) -128, (byte) 127)) return false;
            if (!pkg.writeTag((byte) -125)) return false;
            if (!pkg.writeTagByte((byte) -124, (byte) 0)) return false;
            if (!pkg.writeTagByte((byte) -128, (byte) 0)) return false;
            if (!pkg.writeTag((byte) 119)) return false;
        }
        return writePackage(pkg);
    }

    private boolean isCurrentReader(PrinterStreamReader reader) {
        // Compared under queue because disconnectSocket clears mReader under the same lock.
        boolean current;
        synchronized (queue) {
            current = reader == mReader;
        }
        return current;
    }

    public static int getDefaultFlags() {
        return 0;
    }

    /**
     * 获取搜索对象的Rssi值，要是没有查询到RSSI值则返回 `null` 表示不知道
     */
    public static Integer getRssiFromIntent(Intent intent) {
        // A missing RSSI extra reads as 0, and missing extras throw; both give null. Any
        // non-negative reading also gives null, so only negative dBm values come back.
        try {
            short rssi = intent.getExtras().getShort("android.bluetooth.device.extra.RSSI");
            if (rssi >= 0) {
                return null;
            }
            return (int) rssi;
        } catch (Throwable e) {
            return null;
        }
    }

    boolean startDiscovery(boolean ble) {
        // BLE scanning registers a LeScanListener and, when a BLE link exists, sets its ready
        // state to true; stopDiscovery sets it back. Classic discovery registers a
        // DeviceFoundReceiver for found and name-changed broadcasts before starting. The receiver
        // stays registered even if startDiscovery returns false, and stopDiscovery removes it.
        if (ble) {
            try {
                mLeScanCallback = new LeScanListener(this);
                if (!BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback)) {
                    return false;
                }
                BluetoothBlePrinter link = mBleLink;
                if (link != null) {
                    link.setReadyState(true);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        boolean started;
        try {
            mDiscoveryReceiver = new DeviceFoundReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.device.action.FOUND");
            filter.addAction("android.bluetooth.device.action.NAME_CHANGED");
            AbstractBarcodeWriter.registerReceiver(mContext, mDiscoveryReceiver, filter);
            started = BluetoothAdapter.getDefaultAdapter().startDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return started;
    }

    private void stopDiscovery(boolean ble) {
        // A side that was never started has nothing to undo: a null scan callback or receiver is
        // skipped. The classic side cancels discovery only when its receiver was registered.
        if (ble) {
            BluetoothBlePrinter link = mBleLink;
            if (link != null) {
                link.setReadyState(false);
            }
            try {
                if (mLeScanCallback != null) {
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            mLeScanCallback = null;
            return;
        }
        BroadcastReceiver receiver = mDiscoveryReceiver;
        if (receiver != null) {
            AbstractBarcodeWriter.unregisterReceiver(mContext, receiver);
            mDiscoveryReceiver = null;
            BluetoothUtils.cancelDiscovery();
        }
    }

    private boolean isBondingCurrentAddress() {
        // True when the bond machine is pairing the device the main machine is connecting to. The
        // pairing state 268500992 checks this on exit and stops that pairing when the attempt is
        // abandoned.
        synchronized (queue) {
            IDzPrinter.PrinterAddress address = mCurrentAddress;
            if (address == null) {
                return false;
            }
            BondRequest request = mBondRequest;
            if (request == null) {
                return false;
            }
            return address.equals(request.address);
        }
    }

    /**
     * 蓝牙打印机是否不需要按缓存大小分段发送
     */
    private boolean hasUnlimitedBuffer() {
        // Bit 1 of attributeFlags, taken from a 120 reply, marks a Bluetooth printer that need not
        // be fed by buffer size. The wait states then set mRemains to 50000, so every package up
        // to that size goes out at once.
        IDzPrinter.PrinterAddress address = mCurrentAddress;
        if (address != null && IDzPrinter.AddressType.isBluetooth(address.addressType)) {
            if ((mPrinterParam.attributeFlags & 1) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void acquireWakeLock() {
        // Creates and acquires the lock only once. While it is held, a new job instead cancels the
        // delayed release left by the previous one, so the lock spans back-to-back jobs.
        synchronized (queue) {
            if (mWakeLock == null) {
                try {
                    mWakeLock = ((PowerManager) mContext.getSystemService("power")).newWakeLock(536870922, logger.tag);
                    mWakeLock.acquire();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                Runnable releaser = mWakeLockReleaser;
                if (releaser != null) {
                    removeRunnable(releaser);
                    mWakeLockReleaser = null;
                }
            }
        }
    }

    /**
     * 改变打印机状态
     */
    private void setPrinterState(IDzPrinter.PrinterState printerState) {
        // Connected2 is stored as Connected but always reported, even when already connected; a
        // repeated connect to the same printer gets its notice this way. Other states are reported
        // only on a change. Callbacks that are not IDzPrinterCallback2 skip changes within the
        // same group(). Nothing is reported while mCurrentAddress is null.
        IDzPrinter.PrinterAddress address = null;
        synchronized (queue) {
            IDzPrinter.PrinterState oldState = mPrinterState;
            if (printerState == IDzPrinter.PrinterState.Connected2) {
                mPrinterState = IDzPrinter.PrinterState.Connected;
                address = mCurrentAddress;
            } else if (oldState != printerState) {
                mPrinterState = printerState;
                address = mCurrentAddress;
            }
            if (!(mCallback instanceof IDzPrinter2.IDzPrinterCallback2) && oldState.group() == printerState.group()) {
                return;
            }
        }
        if (address != null) {
            onStateChange(address, printerState);
        }
    }

    /**
     * 从暂存队列中取出消息重新发送
     */
    private int removeMessages(int what, boolean all) {
        // Reposts deferred messages whose code shares a bit with what. With all false, only the
        // first match in list order, the oldest, goes back. With all true, the list is walked from
        // the end and each match posted at the front, so the messages keep their order: deferred
        // A, B, C are posted C, B, A and end up queued A, B, C. Returns the number reposted.
        if (mCancelMessages == null) {
            return 0;
        }
        int count = 0;
        if (!all) {
            Iterator<Message> iterator = mCancelMessages.iterator();
            while (iterator.hasNext()) {
                Message message = iterator.next();
                if ((message.what & what) != 0) {
                    mCancelMessages.remove(message);
                    postMessageAtFront(message);
                    count = 1;
                    break;
                }
            }
        } else {
            for (int index = mCancelMessages.size() - 1; index >= 0; index--) {
                Message message = mCancelMessages.get(index);
                if ((message.what & what) != 0) {
                    mCancelMessages.remove(index);
                    postMessageAtFront(message);
                    count++;
                }
            }
        }
        if (mCancelMessages.size() <= 0) {
            mCancelMessages = null;
        }
        return count;
    }

    /**
     * 取消暂存队列中的消息
     */
    private void cancelMessages(int what, IDzPrinter.GeneralProgress progress) {
        // Drops deferred messages whose code shares a bit with what, reporting each through
        // onCancelMessage with the given progress. Walking from the end lets remove(index) leave
        // the earlier indexes intact.
        if (mCancelMessages == null) {
            return;
        }
        for (int index = mCancelMessages.size() - 1; index >= 0; index--) {
            Message message = mCancelMessages.get(index);
            if ((message.what & what) != 0) {
                mCancelMessages.remove(index);
                onCancelMessage(message, progress);
            }
        }
        if (mCancelMessages.size() <= 0) {
            mCancelMessages = null;
        }
    }

    public static MessageQueue lockOf(DzPrinter printer) {
        // lockOf, stateLockOf and syncLockOf all return the same queue object, the lock that
        // guards the shared fields here.
        return printer.queue;
    }

    public static MessageQueue stateLockOf(DzPrinter printer) {
        return printer.queue;
    }

    public static MessageQueue syncLockOf(DzPrinter printer) {
        return printer.queue;
    }

    @Override
    public boolean init(Context context, IDzPrinter.IDzPrinterCallback callback) {
        // A null context falls back to the application context from AppUtils; without either, init
        // fails.
        if (context == null && (context = AppUtils.getContext()) == null) {
            return false;
        }
        if (needsPermission && context instanceof DzActivity) {
            needsPermission = false;
            String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION"};
            int[] tips = {PrinterStrings.storagePermissionTip, PrinterStrings.locationPermissionTip};
            PermissionCallback.requestPermissions((DzActivity) context, permissions, tips, null);
        }
        synchronized (queue) {
            mContext = context.getApplicationContext();
            // Passing this printer as its own callback would make each forwarding method call
            // itself, so it is stored as null instead.
            if (callback == this) {
                callback = null;
            }
            mCallback = callback;
        }
        // A second init on a running printer only swaps the context and callback. A failed thread
        // start runs onThreadExit to undo partial setup, and a good start posts message 1.
        if (isReady()) {
            return true;
        }
        if (!start(8)) {
            logger.warn("DzPrinter.init() start thread failed!");
            onThreadExit();
            return false;
        }
        logger.debug("DzPrinter.init() success.");
        return sendEmptyMessage(1);
    }

    @Override
    public void quit() {
        // The callback is cleared first so nothing from the shutdown reaches the app.
        synchronized (queue) {
            mCallback = null;
        }
        synchronized (DzPrinter.class) {
            if (this == instance) {
                instance = null;
            }
        }
        if (isReady()) {
            removeAllMessages();
            synchronized (queue) {
                // Sets every code bit from 1 to 0x80000 except 8, so all queued work is dropped
                // while the disconnect message posted below still runs.
                mCancelCommands = (mCancelCommands | 0xfffff) & ~8;
            }
            // Releases the wake lock at once instead of after the usual 15 s.
            releaseWakeLock(true);
            sendEmptyMessage(8);
            logger.debug("DzPrinter.quit() ...");
        }
        super.quit();
    }

    @Override
    public boolean connect(IDzPrinter.PrinterAddress printerAddress) {
        return connect(printerAddress, null);
    }

    @Override
    public boolean connect(IDzPrinter.PrinterAddress printerAddress, IDzPrinter.IActionCallback callback) {
        // The parameters are reset to the defaults for the new address on the first connect and
        // whenever the address differs from the device they describe. A repeated connect to the
        // same printer keeps what was read from it.
        if (!isReady()) {
            return false;
        }
        ActionRequest request = createRequest(printerAddress, callback);
        if (request == null) {
            return false;
        }
        IDzPrinter.PrinterAddress address = (IDzPrinter.PrinterAddress) request.payload;
        synchronized (queue) {
            if (mTargetAddress == null || !address.equals(mPrinterParam.deviceAddress)) {
                mPrinterParam = PrinterParams.paramForAddress(address);
            }
            mTargetAddress = address;
        }
        if (logger.isVerbose()) {
            logger.debug("DzPrinter.connect(" + address + ")");
        }
        return sendObjectMessage(4, request);
    }

    @Override
    public boolean connect(BluetoothDevice device) {
        return connect(device, null);
    }

    @Override
    public boolean connect(BluetoothDevice device, IDzPrinter.IActionCallback callback) {
        IDzPrinter.PrinterAddress address;
        if ((address = BluetoothUtils.toPrinterAddress(device)) == null) {
            return false;
        }
        return connect(address, callback);
    }

    @Override
    public boolean connect(String addressOrName) {
        return connect(addressOrName, null);
    }

    @Override
    public boolean connect(String addressOrName, IDzPrinter.IActionCallback callback) {
        return connect(BluetoothUtils.findPrinter(addressOrName), callback);
    }

    @Override
    public boolean connectSync(IDzPrinter.PrinterAddress printerAddress) {
        // Waits up to 4.5 s for Connected, but returns true at once when the state is already
        // neither Disconnected nor Connecting. From Disconnected, with no known device address and
        // no first printer from IDzPrinter.Factory, it gives up without waiting.
        if (!connect(printerAddress)) {
            return false;
        }
        switch (getPrinterState()) {
            case Disconnected:
                if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && IDzPrinter.Factory.getFirstPrinter() == null) {
                    return false;
                }
                break;
            case Connecting:
                break;
            default:
                return true;
        }
        if (!waitPrinterState(IDzPrinter.PrinterState.Connected, 4500L)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean connectSync(String addressOrName) {
        return connectSync(BluetoothUtils.findPrinter(addressOrName));
    }

    @Override
    public void disconnect() {
        // 65300 is 0xff14: the connect (4) and reconnect (16) bits plus every operation code from
        // 256 to 32768. Pending connects and jobs are dropped before message 8 closes the link.
        if (!isReady()) {
            return;
        }
        logger.debug("DzPrinter.disconnect()");
        cancel(65300);
        sendEmptyMessage(8);
    }

    @Override
    public boolean reconnect() {
        return reconnect(false, null);
    }

    @Override
    public boolean reconnect(IDzPrinter.IActionCallback callback) {
        return reconnect(false, callback);
    }

    @Override
    public boolean reconnectSync() {
        if (!reconnect()) {
            return false;
        }
        switch (getPrinterState()) {
            case Disconnected:
                if (TextUtils.isEmpty(getPrinterInfo().deviceAddress) && IDzPrinter.Factory.getFirstPrinter() == null) {
                    return false;
                }
                break;
            case Connecting:
                break;
            default:
                return true;
        }
        if (!waitPrinterState(IDzPrinter.PrinterState.Connected, 4500L)) {
            return false;
        }
        return true;
    }

    @Override
    public IDzPrinter.PrinterState getPrinterState() {
        IDzPrinter.PrinterState state;
        synchronized (queue) {
            state = mPrinterState;
        }
        return state;
    }

    @Override
    public boolean print(Bitmap bitmap, Bundle options) {
        return print(bitmap, options, null);
    }

    @Override
    public boolean print(Bitmap bitmap, Bundle options, IDzPrinter.IActionCallback callback) {
        // Checks only that a job can be queued. The printer's state and status are checked later
        // on the worker thread, and the outcome arrives through callbacks.
        if (bitmap == null) {
            return false;
        }
        synchronized (queue) {
            if (!isReady()) {
                return false;
            }
            if (mTargetAddress == null) {
                return false;
            }
        }
        return sendObjectMessage(256, new PrintRequest(bitmap, options, callback));
    }

    @Override
    public boolean print(IPrinterDrawing group, Bundle options) {
        return print(group, options, null);
    }

    @Override
    public boolean print(IPrinterDrawing group, Bundle options, IDzPrinter.IActionCallback callback) {
        // Each bitmap becomes its own print job sharing the options and callback. The first
        // refusal returns false but leaves the earlier jobs queued; an empty or missing list also
        // returns false.
        if (group == null) {
            return false;
        }
        synchronized (queue) {
            if (!isReady()) {
                return false;
            }
            if (mTargetAddress == null) {
                return false;
            }
        }
        List<Bitmap> bitmaps = group.getBitmaps();
        if (bitmaps != null && bitmaps.size() > 0) {
            for (Bitmap bitmap : bitmaps) {
                if (!print(bitmap, options, callback)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean print(PrintSourceList page, Bundle options) {
        return print(page, options, null);
    }

    @Override
    public boolean print(PrintSourceList page, Bundle options, IDzPrinter.IActionCallback callback) {
        if (page == null) {
            return false;
        }
        synchronized (queue) {
            if (!isReady()) {
                return false;
            }
            if (mTargetAddress == null) {
                return false;
            }
        }
        return sendObjectMessage(256, new PrintRequest(page, options, callback));
    }

    @Override
    public boolean command(byte[] command) {
        return command(command, null);
    }

    @Override
    public boolean command(byte[] command, IDzPrinter.IActionCallback callback) {
        // The raw bytes become a one-package chain sent through the send-data path. An empty
        // array, or a chain that refuses the bytes, gives false.
        if (command != null && command.length > 0) {
            if (!isReady()) {
                return false;
            }
            PackageBuffer.PackageChain chain = new PackageBuffer.PackageChain();
            if (!chain.append(command)) {
                return false;
            }
            return sendDataPackage(chain, callback);
        }
        return false;
    }

    @Override
    public boolean upgrade(String path) {
        return upgrade(path, null);
    }

    @Override
    public boolean upgrade(String path, IDzPrinter.IActionCallback callback) {
        // The file must load and its hardwareFlags must equal the connected printer's. Only the
        // first package chain of the file is then sent.
        if (!isReady()) {
            return false;
        }
        UpgradeFile file = new UpgradeFile();
        if (file.load(null, path) != UpgradeFile.LoadResult.Success) {
            return false;
        }
        if (getPrinterInfo().hardwareFlags != file.hardwareFlags) {
            return false;
        }
        return sendDataPackage(file.packages.get(0), callback);
    }

    @Override
    public void cancel() {
        cancel(256);
    }

    @Override
    public void cancel(int commands) {
        // Bits are OR-ed in at once, so matching messages already queued are dropped as
        // handleMessage reaches them, and message 2 carries the bits to the running state.
        // Example: cancel() uses 256 and stops a print that is running or queued.
        synchronized (queue) {
            if (isReady()) {
                synchronized (queue) {
                    mCancelCommands |= commands;
                }
                sendFullMessage(2, commands, null);
            }
        }
    }

    @Override
    public boolean bond(String name) {
        return bond(name, null);
    }

    @Override
    public boolean bond(String name, String code) {
        // Pairing runs on the bond machine. BondRequest parses a PIN from the name when code is
        // empty.
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if (!isReady()) {
            return false;
        }
        return sendObjectMessage(65536, new BondRequest(name, code));
    }

    @Override
    public boolean onNfcDiscovery(Intent intent) {
        // The intent is parsed on the worker thread. A printer type from 1 to 63 raises a
        // discovery report 600 ms later.
        if (intent == null) {
            return false;
        }
        if (!isReady()) {
            return false;
        }
        return sendObjectMessage(32, intent);
    }

    @Override
    public BluetoothUtils.DeviceOptions getPrinterCapability() {
        BluetoothUtils.DeviceOptions capability;
        synchronized (queue) {
            capability = mCapability;
        }
        return capability;
    }

    @Override
    public IDzPrinter2.PrinterParam getPrinterParam() {
        IDzPrinter2.PrinterParam param;
        synchronized (queue) {
            param = mPrinterParam;
        }
        return param;
    }

    @Override
    public IDzPrinter.PrinterInfo getPrinterInfo() {
        // Copies the published parameters field by field into the older PrinterInfo form.
        IDzPrinter2.PrinterParam param = getPrinterParam();
        return new IDzPrinter.PrinterInfo(param.deviceType, param.deviceName, param.deviceVersion,
                param.softwareVersion, param.deviceAddress, param.deviceAddrType,
                param.printerDPI, param.printerWidth, param.manufacturer, param.seriesName,
                param.devIntName, param.peripheralFlags, param.hardwareFlags,
                param.softwareFlags);
    }

    @Override
    public boolean waitPrinterState(IDzPrinter.PrinterState state, long timeout) {
        // A negative timeout waits with no deadline. Otherwise each round sleeps until
        // mStateWaiter is released or at most 100 ms, and a remainder of exactly 0 is rounded up
        // to 1 ms. Example: 4500 sets a deadline 4500 ms ahead and checks the state at least every
        // 100 ms until then.
        if (timeout >= 0L) {
            timeout += SystemClock.uptimeMillis();
        }
        while (state != getPrinterState()) {
            long wait = 100L;
            if (timeout >= 0L) {
                wait = timeout - SystemClock.uptimeMillis();
                if (wait < 0L) {
                    return false;
                }
                if (wait == 0L) {
                    wait = 1L;
                } else if (wait > 100L) {
                    wait = 100L;
                }
            }
            mStateWaiter.acquireTimed(wait);
        }
        return true;
    }

    @Override
    public boolean refreshPrinterParam() {
        synchronized (queue) {
            if (!isReady()) {
                return false;
            }
            if (mTargetAddress == null) {
                return false;
            }
        }
        return sendEmptyMessage(512);
    }

    @Override
    public boolean setPrinterParam(Bundle settings) {
        return setPrinterParam(settings, null);
    }

    @Override
    public boolean setPrinterParam(Bundle settings, IDzPrinter.IActionCallback callback) {
        if (settings != null && settings.size() > 0) {
            synchronized (queue) {
                if (!isReady()) {
                    return false;
                }
                if (mTargetAddress == null) {
                    return false;
                }
            }
            return sendObjectMessage(1024, new SetParamRequest(settings, callback));
        }
        return false;
    }

    @Override
    public boolean sendDataPackage(PackageBuffer.PackageChain chain) {
        return sendDataPackage(chain, null);
    }

    @Override
    public boolean sendDataPackage(PackageBuffer.PackageChain chain, IDzPrinter.IActionCallback callback) {
        // Chains holding no bytes are refused before anything is queued.
        if (chain != null && chain.countBytes() > 0) {
            return sendObjectMessage(2048, new SendDataRequest(chain, callback));
        }
        return false;
    }

    @Override
    public boolean startDeviceDiscovery(IDzPrinter.AddressType type) {
        return startDeviceDiscovery(type, null);
    }

    @Override
    public boolean startDeviceDiscovery(IDzPrinter.AddressType type, IDzPrinter.IActionCallback callback) {
        // Maps the address type to discovery flags. SPP gives 1. BLE gives 2, or 1 without BLE.
        // DUAL gives 2 when isBleSupported, else 3 when BLE is available (1 with legacyDiscovery),
        // else 1.
        synchronized (queue) {
            if (!isReady()) {
                return false;
            }
        }
        switch (type) {
            case SPP:
                return sendFullMessage(131072, 1, callback);
            case BLE:
                if (AppUtils.isBleAvailable()) {
                    return sendFullMessage(131072, 2, callback);
                }
                return sendFullMessage(131072, 1, callback);
            case DUAL:
                if (isBleSupported()) {
                    return sendFullMessage(131072, 2, callback);
                }
                if (AppUtils.isBleAvailable()) {
                    if (legacyDiscovery) {
                        return sendFullMessage(131072, 1, callback);
                    }
                    return sendFullMessage(131072, 3, callback);
                }
                return sendFullMessage(131072, 1, callback);
            default:
                return false;
        }
    }

    @Override
    public void onProgressInfo(IDzPrinter.ProgressInfo info, Object param) {
        // Each forwarding method here logs, then passes the report on through getCallback, which
        // returns null once thread exit has run. The IDzPrinter2 reports go only to callbacks of
        // that interface.
        if (logger.isInfo()) {
            logger.debug(String.format("onProgressInfo(%s, %s)", info, param));
        }
        IDzPrinter.IDzPrinterCallback callback;
        if ((callback = getCallback()) != null) {
            callback.onProgressInfo(info, param);
        }
    }

    @Override
    public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
        if (logger.isInfo()) {
            logger.debug(String.format("onStateChange(%s, %s)", address, state));
        }
        // The waiter is released before the callback runs, so a thread blocked in waitPrinterState
        // rechecks the state even when no callback is set.
        mStateWaiter.release();
        IDzPrinter.IDzPrinterCallback callback;
        if ((callback = getCallback()) != null) {
            callback.onStateChange(address, state);
        }
    }

    @Override
    public void onPrintProgress(IDzPrinter.PrinterAddress address, Object bitmapData, IDzPrinter.PrintProgress progress,
            Object addiInfo) {
        if (logger.isInfo()) {
            if (progress == IDzPrinter.PrintProgress.Failed) {
                logger.infof("onPrintProgress(%s, %s, %s, %s)", address, bitmapData, progress, addiInfo);
            } else {
                logger.debug(String.format("onPrintProgress(%s, %s, %s, %s)", address, bitmapData, progress, addiInfo));
            }
        }
        IDzPrinter.IDzPrinterCallback callback;
        if ((callback = getCallback()) != null) {
            callback.onPrintProgress(address, bitmapData, progress, addiInfo);
        }
    }

    @Override
    public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info) {
        if (logger.isInfo()) {
            logger.debug(String.format("onPrinterDiscovery(%s, %s)", address, info));
        }
        IDzPrinter.IDzPrinterCallback callback;
        if ((callback = getCallback()) != null) {
            callback.onPrinterDiscovery(address, info);
        }
    }

    @Override
    public void onBondProgress(IDzPrinter.PrinterAddress address, IDzPrinter.GeneralProgress progress) {
        if (logger.isInfo()) {
            if (progress != IDzPrinter.GeneralProgress.Failed && progress != IDzPrinter.GeneralProgress.Timeout) {
                logger.debug(String.format("onBondProgress(%s, %s)", address, progress));
            } else {
                logger.infof("onBondProgress(%s, %s)", address, progress);
            }
        }
        IDzPrinter.IDzPrinterCallback callback;
        if ((callback = getCallback()) != null && callback instanceof IDzPrinter2.IDzPrinterCallback2) {
            ((IDzPrinter2.IDzPrinterCallback2) callback).onBondProgress(address, progress);
        }
    }

    @Override
    public void onSetParamProgress(IDzPrinter.PrinterAddress address, IDzPrinter.GeneralProgress progress) {
        if (logger.isInfo()) {
            if (progress != IDzPrinter.GeneralProgress.Failed && progress != IDzPrinter.GeneralProgress.Timeout) {
                logger.debug(String.format("onSetParamProgress(%s, %s)", address, progress));
            } else {
                logger.infof("onSetParamProgress(%s, %s)", address, progress);
            }
        }
        IDzPrinter.IDzPrinterCallback callback;
        if ((callback = getCallback()) != null && callback instanceof IDzPrinter2.IDzPrinterCallback2) {
            ((IDzPrinter2.IDzPrinterCallback2) callback).onSetParamProgress(address, progress);
        }
    }

    @Override
    public void onSendDataProgress(PackageBuffer.PackageChain chain, IDzPrinter.GeneralProgress progress) {
        if (logger.isInfo()) {
            if (progress != IDzPrinter.GeneralProgress.Failed && progress != IDzPrinter.GeneralProgress.Timeout) {
                logger.debug(String.format("onSendDataProgress(%d, %s)", chain.countBytes(), progress));
            } else {
                logger.infof("onSendDataProgress(%d, %s)", chain.countBytes(), progress);
            }
        }
        IDzPrinter.IDzPrinterCallback callback;
        if ((callback = getCallback()) != null && callback instanceof IDzPrinter2.IDzPrinterCallback2) {
            ((IDzPrinter2.IDzPrinterCallback2) callback).onSendDataProgress(chain, progress);
        }
    }

    @Override
    public void onPrinterParamChanged(IDzPrinter.PrinterAddress address, IDzPrinter2.PrinterParam oldParam,
            IDzPrinter2.PrinterParam newParam) {
        if (logger.isInfo()) {
            logger.debug(String.format("onPrinterParamChanged(%s, %s, %s)", address, oldParam, newParam));
        }
        IDzPrinter.IDzPrinterCallback callback;
        if ((callback = getCallback()) != null && callback instanceof IDzPrinter2.IDzPrinterCallback2) {
            ((IDzPrinter2.IDzPrinterCallback2) callback).onPrinterParamChanged(address, oldParam, newParam);
        }
    }

    @Override
    public void onDeviceDiscovery(IDzPrinter.GeneralProgress progress, Object param) {
        if (logger.isInfo()) {
            logger.debug(String.format("onDeviceDiscovery(%s, %s)", progress, param));
        }
        IDzPrinter.IDzPrinterCallback callback;
        if ((callback = getCallback()) != null && callback instanceof IDzPrinter2.IDzPrinterCallback2) {
            ((IDzPrinter2.IDzPrinterCallback2) callback).onDeviceDiscovery(progress, param);
        }
    }

    @Override
    public final void onThreadInit() {
        // Both machines are built on the worker thread and sent to 16777216, the idle state,
        // before any message is handled. The receiver then covers adapter state, bond state and
        // pairing requests.
        super.onThreadInit();
        mAction = new PrinterHandler(this, "DzPrinter.MainFsm");
        mHardware = new BondMessageHandler(this, "DzPrinter.BondFsm");
        mAction.dispatchEvent(16777216);
        mHardware.dispatchEvent(16777216);
        mSystemReceiver = new BluetoothStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        AbstractBarcodeWriter.registerReceiver(mContext, mSystemReceiver, filter);
    }

    @Override
    public final void onThreadExit() {
        // The bond machine is sent to state 0 before the main one. Clearing mContext makes isReady
        // false, so later public calls are refused and callbacks stop.
        StateMachine bondFsm;
        if ((bondFsm = mHardware) != null) {
            bondFsm.dispatchEvent(0);
            mHardware = null;
        }
        StateMachine mainFsm;
        if ((mainFsm = mAction) != null) {
            mainFsm.dispatchEvent(0);
            mAction = null;
        }
        BroadcastReceiver receiver;
        if ((receiver = mSystemReceiver) != null) {
            AbstractBarcodeWriter.unregisterReceiver(mContext, receiver);
            mSystemReceiver = null;
        }
        Handler messageHandler;
        // The printer's own handler is removed from AppUtils here as well, in case the thread ends
        // while connected.
        if ((messageHandler = handler) != null) {
            AppUtils.handlers.removeHandler(messageHandler);
        }
        synchronized (queue) {
            mPrinterState = IDzPrinter.PrinterState.Disconnected;
            mContext = null;
            mCallback = null;
        }
        super.onThreadExit();
    }

    @Override
    public final boolean handleMessage(Message message) {
        if (logger.isVerbose()) {
            logger.verbosef("handleMessage(0x%08X, %s)", message.what, message.toString());
        }
        int what = message.what;
        // A cancel message picks up every bit OR-ed in since the last one and clears the set, so
        // codes queued after this point run normally.
        if (what == 2) {
            synchronized (queue) {
                message.arg1 |= mCancelCommands;
                mCancelCommands = 0;
            }
        } else if (what == 32) {
            IDzPrinter.PrinterInfo info;
            int deviceType;
            if (message.obj instanceof Intent
                    && (info = IDzPrinter.PrinterInfo.valueOf((Intent) message.obj)) != null
                    && (deviceType = info.deviceType) > 0 && deviceType <= 63) {
                postRunnableDelayed(new PrinterDiscoveryRunnable(this, info), 600L);
            }
            return true;
        } else if (what == 536870912) {
            if (message.obj instanceof PackageBuffer) {
                mLastPackage = (DzPackage) message.obj;
            } else {
                logger.warn("Invalid WhatOnReadDataPackage message!");
            }
        } else {
            boolean cancelled;
            synchronized (queue) {
                // Any other message whose code shares a bit with the pending cancel set is
                // reported as Cancelled and not dispatched.
                cancelled = (mCancelCommands & message.what) != 0;
            }
            if (cancelled) {
                onCancelMessage(message, IDzPrinter.GeneralProgress.Cancelled);
                return true;
            }
        }
        int result = mAction.dispatchEventWithArg(message.what, message.arg1, message.obj);
        // A result of 2 means the state deferred the message. A copy is kept so removeMessages can
        // repost it or cancelMessages report it later.
        if (result == 2) {
            // 消息被暂存，复制一份放入队列，以便稍后重发或取消
            Message copy = Settings.copyMessage(message);
            if (copy != null) {
                if (mCancelMessages == null) {
                    mCancelMessages = new ArrayList<>();
                }
                mCancelMessages.add(copy);
            }
        } else if (result == 0 && message.what == 8388608 && message.obj instanceof BluetoothSocket) {
            BluetoothUtils.closeSocket((BluetoothSocket) message.obj);
        }
        return true;
    }

    public final void onAdapterStateChanged(int state) {
        // Adapter states 11, 12 and 13 are BluetoothAdapter STATE_TURNING_ON, STATE_ON and
        // STATE_TURNING_OFF. Each goes to both machines as 1048576, 2097152 or 3145728, and the
        // report says whether either handled it.
        switch (state) {
            case 11: {
                boolean handled;
                if (mAction.dispatchEventResult(1048576) != 0) {
                    handled = true;
                } else {
                    handled = false;
                }
                if (mHardware.dispatchEventResult(1048576) != 0) {
                    handled = true;
                }
                onProgressInfo(IDzPrinter.ProgressInfo.AdapterEnabling, handled);
                return;
            }
            case 12: {
                boolean handled;
                if (mAction.dispatchEventResult(2097152) != 0) {
                    handled = true;
                } else {
                    handled = false;
                }
                if (mHardware.dispatchEventResult(2097152) != 0) {
                    handled = true;
                }
                onProgressInfo(IDzPrinter.ProgressInfo.AdapterEnabled, handled);
                return;
            }
            case 13: {
                boolean handled;
                if (mAction.dispatchEventResult(3145728) != 0) {
                    handled = true;
                } else {
                    handled = false;
                }
                if (mHardware.dispatchEventResult(3145728) != 0) {
                    handled = true;
                }
                onProgressInfo(IDzPrinter.ProgressInfo.AdapterDisabled, handled);
                break;
            }
            default:
                break;
        }
    }

    public final void onBondStateChanged(BluetoothDevice device, int state) {
        // Bond states 10, 11 and 12 are BOND_NONE, BOND_BONDING and BOND_BONDED. Unbonding goes to
        // both machines as 6291456, and bonding and bonded go only to the bond machine; each is
        // reported only when handled. The value 10000 is passed to the bond machine as 7340032.
        if (state != 10000) {
            switch (state) {
                case 10: {
                    boolean handled;
                    if (mAction.dispatchEventWithArg(6291456, 0, device) != 0) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                    if (mHardware.dispatchEventWithArg(6291456, 0, device) != 0) {
                        handled = true;
                    }
                    if (handled) {
                        onProgressInfo(IDzPrinter.ProgressInfo.DeviceUnbonded,
                                createAddress(device.getName(), BluetoothUtils.formatAddress(device)));
                        return;
                    }
                    break;
                }
                case 11:
                    if (mHardware.dispatchEventWithArg(4194304, 0, device) != 0) {
                        onProgressInfo(IDzPrinter.ProgressInfo.DeviceBonding,
                                createAddress(device.getName(), BluetoothUtils.formatAddress(device)));
                        return;
                    }
                    break;
                case 12:
                    if (mHardware.dispatchEventWithArg(5242880, 0, device) != 0) {
                        onProgressInfo(IDzPrinter.ProgressInfo.DeviceBonded,
                                createAddress(device.getName(), BluetoothUtils.formatAddress(device)));
                        return;
                    }
                    break;
                default:
                    break;
            }
        } else {
            mHardware.dispatchEventWithArg(7340032, 0, device);
        }
    }

    /**
     * 主状态机的公共事件处理，绑定和搜索相关的事件转给绑定状态机
     */
    public final int handleGlobalEvent(int event, int arg, Object obj) {
        // Events that lie entirely within 0xf0000 (bond and discovery requests) are passed to the
        // bond machine. A cancel drops matching deferred messages and, when it has bits in
        // 0xf0000, is passed on too. The result is always 0.
        if (event != 2) {
            if ((event & 0xf0000) == event) {
                mHardware.dispatchEventWithArg(event, arg, obj);
            }
        } else {
            cancelMessages(arg, IDzPrinter.GeneralProgress.Cancelled);
            if ((arg & 0xf0000) != 0) {
                mHardware.dispatchEventWithArg(event, arg, obj);
            }
        }
        return 0;
    }

    /**
     * 主状态机的各状态事件处理
     */
    public final int handleActionState(int state, int event, int arg, Object obj) {
        switch (state) {
            // In idle every request except a connect fails at once: its own callback gets Failed
            // first, then the matching printer callback below. Connect and reconnect start a new
            // attempt, with arg 1 on a reconnect becoming flag 1.
            case 16777216: {
                // 空闲，未连接
                if (obj instanceof ActionRequest && event != 4 && event != 16) {
                    // Action requests other than connects that reach idle report Failed to their
                    // own callback here.
                    ActionRequest request = (ActionRequest) obj;
                    if (request.callback != null) {
                        request.callback.onProgress(IDzPrinter.GeneralProgress.Failed, request.payload);
                    }
                }
                switch (event) {
                    case 4:
                    case 16:
                        if (obj instanceof ConnectRequest) {
                            ConnectRequest request = (ConnectRequest) obj;
                            int flag;
                            if (event == 16 && arg != 0) {
                                flag = 1;
                            } else {
                                flag = 0;
                            }
                            applyConnectedMessage(request, flag);
                            return 3;
                        }
                        return 4;
                    case 256: {
                        IDzPrinter.PrinterAddress address;
                        if ((address = mCurrentAddress) != null && obj instanceof PrintRequest) {
                            onPrintProgress(address, ((PrintRequest) obj).payload, IDzPrinter.PrintProgress.Failed,
                                    IDzPrinter.PrintFailReason.Other);
                        }
                        return 4;
                    }
                    case 1024: {
                        IDzPrinter.PrinterAddress address;
                        if ((address = mCurrentAddress) != null) {
                            onSetParamProgress(address, IDzPrinter.GeneralProgress.Failed);
                        }
                        return 4;
                    }
                    case 2048:
                        if (obj instanceof SendDataRequest) {
                            onSendDataProgress((PackageBuffer.PackageChain) ((SendDataRequest) obj).payload,
                                    IDzPrinter.GeneralProgress.Failed);
                        }
                        return 4;
                    case EVENT_ENTER:
                        // Idle entry unregisters the handler and reports Disconnected while
                        // mCurrentAddress still names the printer, since setPrinterState skips the
                        // report without an address. Only then are the address and callbacks
                        // cleared.
                        AppUtils.handlers.removeHandler(handler);
                        setPrinterState(IDzPrinter.PrinterState.Disconnected);
                        mActionCallback = null;
                        mDiscoveryCallback = null;
                        mCurrentAddress = null;
                        mRetryCount = 0;
                        mAction.enterSecondStateDelayed(10L);
                        break;
                    case EVENT_EXIT:
                        mAction.enterSecondState();
                        break;
                    case EVENT_TIMER:
                        // Reposts every deferred message with a code below 65536, so a connect
                        // deferred by another state is handled from idle.
                        removeMessages(65535, true);
                        return 1;
                    default:
                        break;
                }
                return 0;
            }
            case 33554432:
                return handleConnectMessage(event, arg, obj);
            case 268435456:
                return handleConnectedMessage(event, arg, obj);
            // State 268500992 waits up to 65 s for a 5242880 result from the bond machine. A BLE
            // link skips pairing and only has the bond machine make sure the adapter is on. SPP
            // calls bond with the MAC, which posts a 65536 message for the bond machine.
            case 268500992:
                // 连接前的蓝牙绑定
                if (event != 5242880) {
                    switch (event) {
                        case EVENT_ENTER:
                            if (mConnectedType == IDzPrinter.AddressType.BLE) {
                                mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                                mHardware.setState(33554432, 33554432);
                            } else {
                                bond(mCurrentAddress.macAddress);
                            }
                            mAction.enterStateDelayed(65000L);
                            break;
                        case EVENT_EXIT:
                            mAction.enterFirstState();
                            // Abandoning the attempt also stops a pairing of this same device.
                            if (isBondingCurrentAddress()) {
                                mHardware.dispatchEvent(16777216);
                            }
                            break;
                        case EVENT_TIMEOUT:
                            notifyActionProgress(IDzPrinter.GeneralProgress.Timeout, mCurrentAddress);
                            mAction.dispatchEvent(33554432);
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                // A non-zero arg means pairing or the adapter check worked. Capability options are
                // rebuilt from the shown name before opening, since the protocol choices depend on
                // them until the printer answers.
                if (arg != 0) {
                    BluetoothUtils.DeviceOptions capability;
                    mCapability = capability = new BluetoothUtils.DeviceOptions();
                    BluetoothUtils.parseNameWithOptions(mCurrentAddress.shownName, capability);
                    if (mConnectedType == IDzPrinter.AddressType.BLE) {
                        mAction.dispatchEvent(269484032);
                    } else {
                        mAction.dispatchEvent(268566528);
                    }
                } else {
                    mAction.dispatchEvent(33554432);
                }
                return 1;
            case 268566528:
                return handleOpeningMessage(event, obj);
            case 269484032:
                return handleBleOpeningMessage(event, obj);
            // State 270532608 chooses the packet markers. Reserved 16 uses the defaults without
            // CRC and goes to the capability query. In debug mode the alternate markers are tried
            // with a -128 probe, and a -128 reply moves on to the info query. Otherwise the
            // defaults with CRC go straight to the info query. The state times out to idle after 6
            // s.
            case 270532608:
                // 确认数据包格式
                if (event != 536870912) {
                    switch (event) {
                        case EVENT_ENTER:
                            mAction.enterStateDelayed(6000L);
                            mAction.enterSecondStateDelayed(10L);
                            mRemains = 0;
                            break;
                        case EVENT_EXIT:
                            mAction.enterFirstState();
                            mAction.enterSecondState();
                            break;
                        case EVENT_TIMEOUT:
                            mAction.dispatchEvent(16777216);
                            return 1;
                        case EVENT_TIMER:
                            if (mCapability.reserved == 16) {
                                DzPackage.useDefaultMarkers();
                                DzPackage.skipCrc = true;
                                mAction.dispatchEvent(271581184);
                            } else if (debugFlag) {
                                DzPackage.useAltMarkers();
                                DzPackage.skipCrc = false;
                                PackageBuffer pkg = new PackageBuffer();
                                if (!(pkg.writeTag((byte) -128) && writePackage(pkg))) {
                                    mAction.dispatchEvent(16777216);
                                }
                            } else {
                                DzPackage.useDefaultMarkers();
                                DzPackage.skipCrc = false;
                                mAction.dispatchEvent(272629760);
                            }
                            return 1;
                        default:
                            break;
                    }
                } else if (mLastPackage.type == -128) {
                    mAction.dispatchEvent(272629760);
                    return 1;
                }
                return 0;
            case 271581184:
                return handleQueryCapabilityMessage(event);
            case 272629760:
                return handleQueryInfoMessage(event);
            // State 273678336 sends the extended query (flags 2). A timeout here still publishes
            // what arrived and dispatches 536936448, without the Success report or
            // changeStateKeepingLinks.
            case 273678336: {
                // 查询扩展信息
                if (event != 268435456) {
                    switch (event) {
                        case EVENT_ENTER:
                            mAction.enterStateDelayed(6000L);
                            mAction.enterSecondStateDelayed(10L);
                            break;
                        case EVENT_EXIT:
                            mAction.enterFirstState();
                            mAction.enterSecondState();
                            break;
                        case EVENT_TIMEOUT:
                            applyReportedInfo();
                            mAction.dispatchEvent(536936448);
                            return 1;
                        case EVENT_TIMER:
                            if (!queryPrinterInfo(2)) {
                                mAction.dispatchEvent(536936448);
                            }
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                // The full reply is published, the caller hears Success, and the move to connected
                // idle keeps the open link.
                applyReportedInfo();
                notifyActionProgress(IDzPrinter.GeneralProgress.Success, mCurrentAddress);
                changeStateKeepingLinks(536936448);
                return 1;
            }
            // State 536870912 covers the connected states. A reconnect request goes to idle and is
            // deferred, so idle replays it as a fresh attempt. Disconnect or adapter shutdown go
            // to idle, and loss of this socket goes to the retry state.
            case 536870912:
                // 已连接状态的公共处理
                switch (event) {
                    case 4:
                        return 1;
                    case 8:
                    case 3145728:
                        mAction.dispatchEvent(16777216);
                        return 1;
                    case 16:
                        mAction.dispatchEvent(16777216);
                        return 2;
                    case 9437184:
                        if (isCurrentAddress(obj)) {
                            mAction.dispatchEvent(33554432);
                            return 1;
                        }
                        break;
                    case EVENT_ENTER:
                        // Reaching the connected state resets the retry index. When the message
                        // handler is enabled, it is registered with AppUtils until idle is entered
                        // again.
                        setPrinterState(IDzPrinter.PrinterState.Connected);
                        mRetryCount = 0;
                        if (handlerEnabled) {
                            // The handler is registered with AppUtils only while connected. It is
                            // removed on entering idle and in onCleanup.
                            AppUtils.handlers.addHandler(handler);
                        }
                        break;
                    case EVENT_EXIT:
                        // Leaving the connected states closes the link.
                        disconnectSocket();
                        break;
                    default:
                        if ((event & 0xff00) == event) {
                            return 2;
                        }
                        break;
                }
                return 0;
            // In connected idle, a connect to the same printer runs a status query with 4 as its
            // marker and then reports Connected again. A connect elsewhere drops the link and is
            // deferred so idle handles it.
            case 536936448:
                // 已连接，空闲
                switch (event) {
                    case 4:
                        if (obj instanceof ConnectRequest) {
                            ActionRequest request = (ConnectRequest) obj;
                            IDzPrinter.PrinterAddress address;
                            if ((address = getCurrentAddress()) != null) {
                                if (address.equals((IDzPrinter.PrinterAddress) request.payload)) {
                                    mAction.setState(537919744, event);
                                    return 3;
                                }
                                mAction.dispatchEvent(16777216);
                                return 2;
                            }
                        }
                        return 4;
                    case EVENT_TIMER:
                        // Every second the idle state replays deferred messages. With none
                        // waiting, it checks visibility as event 805306368 does and drops the link
                        // while the app is not visible.
                        mAction.enterSecondStateDelayed(1000L);
                        if (removeMessages(65535, true) > 0) {
                            return 1;
                        }
                        // fall through
                    case 805306368:
                        if (handlerEnabled && AppUtils.getVisibility() != AppUtils.Visibility.Visible) {
                            mAction.dispatchEvent(537001984);
                        }
                        return 1;
                    case EVENT_ENTER:
                        setPrinterState(IDzPrinter.PrinterState.Connected);
                        mAction.enterSecondStateDelayed(10L);
                        return 0;
                    case EVENT_EXIT:
                        mAction.enterSecondState();
                        return 0;
                    default:
                        // Any operation first goes through the status query in state 537919744
                        // with its code as arg, and is deferred until that query answers.
                        if ((event & 0xff00) == event) {
                            mAction.setState(537919744, event);
                            return 2;
                        }
                        return 0;
                }
            // State 537001984 holds a dropped link while the app is not visible. A connect goes to
            // idle and is deferred. Visibility returning, or an operation arriving, goes to idle
            // and reconnects to mTargetAddress, with the operation waiting in the deferred list.
            case 537001984:
                // 应用转入后台，断开连接
                switch (event) {
                    case 4:
                    case 16:
                        mAction.dispatchEvent(16777216);
                        return 2;
                    case 9437184:
                        return 1;
                    case 805306368:
                        if (AppUtils.getVisibility() == AppUtils.Visibility.Visible) {
                            mAction.dispatchEvent(16777216);
                            reconnect();
                        }
                        return 1;
                    case EVENT_ENTER:
                        // Entry closes the link and reports Disconnected. mTargetAddress is kept
                        // for the later reconnect.
                        disconnectSocket();
                        setPrinterState(IDzPrinter.PrinterState.Disconnected);
                        return 0;
                    default:
                        if ((event & 0xff00) == event) {
                            mAction.dispatchEvent(16777216);
                            reconnect();
                            return 2;
                        }
                        return 0;
                }
            // State 537919744 asks the printer for its status before any operation or repeated
            // connect, giving up to the retry state if the write fails or 6 s pass without a
            // reply.
            case 537919744:
                // 操作前先查询打印机状态
                if (event != 268435456) {
                    switch (event) {
                        case EVENT_ENTER:
                            // stateMask keeps the event that started the query. 4 means a connect
                            // to the same printer; anything else is an operation.
                            mAction.stateMask = arg;
                            // A failed status write treats the link as lost and goes to the retry
                            // state 33554432.
                            if (!doQueryStatus(false)) {
                                mAction.dispatchEvent(33554432);
                                break;
                            }
                            mAction.enterStateDelayed(6000L);
                            break;
                        case EVENT_EXIT:
                            mAction.enterFirstState();
                            break;
                        case EVENT_TIMEOUT:
                            mAction.dispatchEvent(33554432);
                            return 1;
                        default:
                            if ((event & 0xff00) == event) {
                                return 2;
                            }
                            break;
                    }
                    return 0;
                }
                // With marker 4 the state reports Connected2 and returns to connected idle.
                // Otherwise the oldest deferred message is reposted and state 537920000 waits for
                // it; when none was waiting, connected idle resumes.
                if (mAction.stateMask == 4) {
                    setPrinterState(IDzPrinter.PrinterState.Connected2);
                } else if (removeMessages(65535, false) > 0) {
                    mAction.dispatchEvent(537920000);
                    return 1;
                }
                mAction.dispatchEvent(536936448);
                return 1;
            // State 537920000 routes the reposted message to its job state with its arg and
            // request object. If nothing arrives within 100 ms, connected idle resumes.
            case 537920000:
                // 分派操作请求
                switch (event) {
                    case 256:
                        mAction.setState(537985280, arg, obj);
                        return 1;
                    case 512:
                        mAction.setState(539033600, arg, obj);
                        return 1;
                    case 1024:
                        mAction.setState(539099136, arg, obj);
                        return 1;
                    case 2048:
                        mAction.setState(538120448, arg, obj);
                        return 1;
                    case EVENT_ENTER:
                        mAction.enterStateDelayed(100L);
                        break;
                    case EVENT_EXIT:
                        mAction.enterFirstState();
                        break;
                    case EVENT_TIMEOUT:
                        mAction.dispatchEvent(536936448);
                        return 1;
                    default:
                        break;
                }
                return 0;
            // Shared by the printing states. A cancel with the print bit, disconnect or adapter
            // shutdown fail the job as Cancelled; loss of this socket fails it as Other.
            // onPrintFailed then picks the next state.
            case 537985024:
                // 打印状态的公共处理
                switch (event) {
                    case 2:
                        if ((arg & 0x100) != 0) {
                            onPrintFailed(IDzPrinter.PrintFailReason.Cancelled, event);
                            return 1;
                        }
                        break;
                    case 8:
                    case 3145728:
                        onPrintFailed(IDzPrinter.PrintFailReason.Cancelled, event);
                        return 1;
                    case 9437184:
                        if (isCurrentAddress(obj)) {
                            onPrintFailed(IDzPrinter.PrintFailReason.Other, event);
                        }
                        return 1;
                    case EVENT_ENTER:
                        setPrinterState(IDzPrinter.PrinterState.Printing);
                        acquireWakeLock();
                        // Some printers are failed as Cancelled on entry, with event 8 so the main
                        // machine goes to idle. These report device version 2.4 or 2.5, have a
                        // name starting with MP58L-, or have -2018 in their name after its first
                        // character.
                        if (!mPrinterParam.deviceVersion.equals("2.4") && !mPrinterParam.deviceVersion.equals("2.5")
                                && !IntHolder.toUpperCase(mPrinterParam.deviceName).startsWith("MP58L-")
                                && mPrinterParam.deviceName.indexOf("-2018") <= 0) {
                            break;
                        }
                        onPrintFailed(IDzPrinter.PrintFailReason.Cancelled, 8);
                        break;
                    case EVENT_EXIT:
                        // Leaving printing sends Failed only if no final report was made, and
                        // schedules the wake lock release 15 s ahead.
                        notifyActionProgress(IDzPrinter.GeneralProgress.Failed, mActionUserData);
                        releaseWakeLock(false);
                        mActionUserData = null;
                        mPrintBuffer = null;
                        mCurPkg = null;
                        mPageCount = 0;
                        break;
                    default:
                        break;
                }
                return 0;
            // State 537985280 starts a job and checks the printer's status before any data is
            // sent.
            case 537985280: {
                // 开始打印
                if (event != 268435456) {
                    switch (event) {
                        case EVENT_ENTER:
                            // Reports Start and Connected, then encodes a Bitmap through
                            // BitmapPackage or a PrintSourceList through TextPageEncoder. It sets
                            // the copies and mCopyIndex -1, then asks for status. An unknown
                            // payload, an empty chain or a failed status write fails the job as
                            // Other.
                            if (obj instanceof PrintRequest) {
                                PrintRequest request = (PrintRequest) obj;
                                mActionCallback = request.callback;
                                Object data;
                                mActionUserData = data = request.payload;
                                Bundle options = request.options;
                                notifyActionProgress(IDzPrinter.GeneralProgress.Start, data);
                                IDzPrinter.PrinterAddress address = mCurrentAddress;
                                onPrintProgress(address, mActionUserData, IDzPrinter.PrintProgress.Connected, address);
                                Object userData;
                                if ((userData = mActionUserData) instanceof Bitmap) {
                                    BitmapPackage encoder = new BitmapPackage(mCapability, mPrinterParam);
                                    encoder.print((Bitmap) mActionUserData, options);
                                    mPrintBuffer = encoder.getBuffer();
                                } else if (userData instanceof PrintSourceList) {
                                    mPrintBuffer = new TextPageEncoder((PrintSourceList) userData, options).getPackages();
                                } else {
                                    mPrintBuffer = null;
                                }
                                PackageBuffer.PackageChain chain;
                                if ((chain = mPrintBuffer) != null && !chain.isEmpty()
                                        && (mCurPkg = mPrintBuffer.getHead()) != null) {
                                    int copies;
                                    if (options == null) {
                                        copies = 1;
                                    } else {
                                        copies = options.getInt("PRINT_COPIES", 1);
                                    }
                                    mPageCount = copies;
                                    if (copies <= 0) {
                                        mPageCount = 1;
                                    }
                                    mCopyIndex = -1;
                                    if (doQueryStatus(false)) {
                                        mAction.enterStateDelayed(5000L);
                                        break;
                                    }
                                }
                            }
                            onPrintFailed(IDzPrinter.PrintFailReason.Other, 0);
                            break;
                        case EVENT_EXIT:
                            mAction.enterFirstState();
                            mAction.enterSecondState();
                            break;
                        case EVENT_TIMEOUT:
                            onPrintFailed(IDzPrinter.PrintFailReason.Timeout, 0);
                            return 1;
                        case EVENT_TIMER:
                            // Only the 30, 33 or 39 branch below arms this timer, so when it fires
                            // the printer is still refusing. checkPrinterStatus reports that
                            // reason, or Other if the status has since dropped to 11 or below.
                            if (!checkPrinterStatus(mQueryResult)) {
                                onPrintFailed(IDzPrinter.PrintFailReason.Other, 0);
                            }
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                byte status;
                // Statuses 30, 33 and 39 are retried: the query is re-sent and the 5 s timeout
                // restarted, but the timer is armed only once. The job fails 5 s after the first
                // such reply if the printer never clears. Example: a repeating 33 ends with reason
                // TphTooHot. Other failures end the job now, and a usable status moves on to wait
                // for buffer room.
                if ((status = mQueryResult) != 30 && status != 33 && status != 39) {
                    if (!checkPrinterStatus(status)) {
                        mAction.dispatchEvent(537989632);
                    }
                } else if (!doQueryStatus(false)) {
                    onPrintFailed(IDzPrinter.PrintFailReason.Other, 0);
                } else {
                    mAction.enterStateDelayed(5000L);
                    if (!mAction.isSecondStatePending()) {
                        mAction.enterSecondStateDelayed(5000L);
                    }
                }
                return 1;
            }
            // State 537989376 sends the print data. Each step writes one package: a null package
            // means this copy is fully sent, a package that fits mRemains is written, and one that
            // does not fit waits in state 537989632. The first write of a copy turns mCopyIndex
            // positive and reports StartCopy.
            case 537989376:
                // 发送打印数据
                if (event != 10485760) {
                    if (event != EVENT_TIMER && event != EVENT_ENTER) {
                        if (event == EVENT_EXIT) {
                            mAction.enterSecondState();
                        }
                        return 0;
                    }
                    PackageBuffer pkg;
                    if ((pkg = mCurPkg) == null) {
                        mAction.dispatchEvent(537993472);
                    } else if (mRemains >= pkg.getSize()) {
                        int index;
                        if ((index = mCopyIndex) < 0) {
                            int copyIndex = -index;
                            mCopyIndex = copyIndex;
                            onPrintProgress(mCurrentAddress, mActionUserData, IDzPrinter.PrintProgress.StartCopy, copyIndex);
                        }
                        if (!writePackage(mCurPkg)) {
                            onPrintFailed(IDzPrinter.PrintFailReason.Other, 0);
                        } else {
                            mRemains -= mCurPkg.getSize();
                            mCurPkg = mCurPkg.getNext();
                            // Over SPP the next write is scheduled at once; over BLE the 10485760
                            // write result triggers it.
                            if (mBleLink == null) {
                                mAction.enterSecondStateDelayed(0L);
                            }
                        }
                    } else {
                        mAction.dispatchEvent(537989632);
                    }
                    return 1;
                }
                // A BLE write result of 0 fails the job.
                if (arg != 0) {
                    mAction.enterSecondStateDelayed(0L);
                } else {
                    onPrintFailed(IDzPrinter.PrintFailReason.Other, 0);
                }
                return 1;
            // State 537989632 waits for buffer room. Each reply carrying the buffer size either
            // resumes sending or re-arms a 100 ms poll and a 5 s timeout. The poll sends a status
            // query and repeats every 1.3 s until the next reply.
            case 537989632:
                // 等待打印机缓存空间
                if (event != 268435456) {
                    switch (event) {
                        case EVENT_ENTER:
                            break;
                        case EVENT_EXIT:
                            mAction.enterFirstState();
                            mAction.enterSecondState();
                            return 0;
                        case EVENT_TIMEOUT:
                            onPrintFailed(IDzPrinter.PrintFailReason.Timeout, 0);
                            return 1;
                        case EVENT_TIMER:
                            if (!doQueryStatus(false)) {
                                onPrintFailed(IDzPrinter.PrintFailReason.Other, 0);
                            } else {
                                mAction.enterSecondStateDelayed(1300L);
                            }
                            return 1;
                        default:
                            return 0;
                    }
                }
                // Printers flagged by hasUnlimitedBuffer get 50000 bytes of room whatever they
                // reported.
                if (hasUnlimitedBuffer()) {
                    mRemains = 50000;
                }
                if (mRemains >= mCurPkg.getSize()) {
                    mAction.dispatchEvent(537989376);
                } else {
                    mAction.enterSecondStateDelayed(100L);
                    mAction.enterStateDelayed(5000L);
                }
                return 0;
            // State 537993472 waits for a copy to finish printing. It polls status after 100 ms
            // and then every 1.3 s, and fails after 5 s without a reply.
            case 537993472: {
                // 一页数据发送完毕，等待打印完成
                if (event != 268435456) {
                    switch (event) {
                        case EVENT_ENTER:
                            notifyActionProgress(IDzPrinter.GeneralProgress.Info, mActionUserData);
                            onPrintProgress(mCurrentAddress, mActionUserData, IDzPrinter.PrintProgress.DataEnded, mCopyIndex);
                            mAction.enterSecondStateDelayed(100L);
                            mAction.enterStateDelayed(5000L);
                            break;
                        case EVENT_EXIT:
                            mAction.enterFirstState();
                            mAction.enterSecondState();
                            mAction.enterThirdState();
                            break;
                        case EVENT_TIMEOUT:
                            onPrintFailed(IDzPrinter.PrintFailReason.Timeout, 0);
                            return 1;
                        case EVENT_TIMER:
                            if (!doQueryStatus(false)) {
                                onPrintFailed(IDzPrinter.PrintFailReason.Other, 0);
                            } else {
                                mAction.enterSecondStateDelayed(1300L);
                            }
                            return 1;
                        case EVENT_DELAY_TIMER:
                            // The 10 s delay ends a wait on a 30, 33 or 39 status. A job whose
                            // copies are all sent counts as a success; otherwise the lasting
                            // status fails it.
                            if (mCopyIndex >= mPageCount) {
                                notifyActionProgress(IDzPrinter.GeneralProgress.Success, mActionUserData);
                                onPrintProgress(mCurrentAddress, mActionUserData, IDzPrinter.PrintProgress.Success, mCopyIndex);
                                mAction.dispatchEvent(536936448);
                            } else if (!checkPrinterStatus(mQueryResult)) {
                                onPrintFailed(IDzPrinter.PrintFailReason.Other, 0);
                            }
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                byte status;
                // Statuses 1 and 2 mean still printing: the timeout and delay are stopped with the
                // same calls the exit branch uses, and polling goes on every 200 ms. Statuses 30,
                // 33 and 39 keep polling with a 10 s delay armed once.
                if ((status = mQueryResult) != 1 && status != 2) {
                    if (status != 30 && status != 33 && status != 39) {
                        // A usable status finishes this copy. After the last copy, the oldest
                        // deferred print starts through state 537920000, or else connected idle
                        // resumes. Otherwise the chain restarts from its head and mCopyIndex
                        // becomes -(n+1). Example: with 3 copies, finishing copy 1 sets -2 and the
                        // next write reports StartCopy 2.
                        if (!checkPrinterStatus(status)) {
                            notifyActionProgress(IDzPrinter.GeneralProgress.Success, mActionUserData);
                            onPrintProgress(mCurrentAddress, mActionUserData, IDzPrinter.PrintProgress.Success, mCopyIndex);
                            if (mCopyIndex >= mPageCount) {
                                if (removeMessages(256, false) > 0) {
                                    mAction.dispatchEvent(537920000);
                                } else {
                                    mAction.dispatchEvent(536936448);
                                }
                            } else if ((mCurPkg = mPrintBuffer.getHead()) == null) {
                                onPrintFailed(IDzPrinter.PrintFailReason.Other, 0);
                            } else {
                                mCopyIndex = -(mCopyIndex + 1);
                                mAction.dispatchEvent(537989632);
                            }
                        }
                    } else {
                        mAction.enterFirstState();
                        mAction.enterSecondStateDelayed(200L);
                        if (!mAction.isThirdStatePending()) {
                            mAction.enterThirdStateDelayed(10000L);
                        }
                    }
                } else {
                    mAction.enterFirstState();
                    mAction.enterSecondStateDelayed(200L);
                    mAction.enterThirdState();
                }
                return 1;
            }
            // Shared by the send-data states. A cancel with the send-data bit (0x800) reports
            // Cancelled and returns to connected idle. Disconnect or adapter shutdown report
            // Cancelled and go to idle, and socket loss reports Failed and goes to the retry
            // state.
            case 538116096:
                // 发送数据状态的公共处理
                switch (event) {
                    case 2:
                        if ((arg & 0x800) != 0) {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Cancelled;
                            notifyActionProgress(progress, mPrintBuffer);
                            onSendDataProgress(mPrintBuffer, progress);
                            mAction.dispatchEvent(536936448);
                            return 1;
                        }
                        break;
                    case 8:
                    case 3145728: {
                        IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Cancelled;
                        notifyActionProgress(progress, mPrintBuffer);
                        onSendDataProgress(mPrintBuffer, progress);
                        mAction.dispatchEvent(16777216);
                        return 1;
                    }
                    case 9437184:
                        if (isCurrentAddress(obj)) {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Failed;
                            notifyActionProgress(progress, mPrintBuffer);
                            onSendDataProgress(mPrintBuffer, progress);
                        }
                        mAction.dispatchEvent(33554432);
                        return 1;
                    case EVENT_ENTER:
                        setPrinterState(IDzPrinter.PrinterState.Working);
                        acquireWakeLock();
                        break;
                    case EVENT_EXIT:
                        notifyActionProgress(IDzPrinter.GeneralProgress.Failed, mPrintBuffer);
                        releaseWakeLock(false);
                        mPrintBuffer = null;
                        mCurPkg = null;
                        break;
                    default:
                        break;
                }
                return 0;
            // State 538120448 writes a raw package chain one package at a time, gated by mRemains
            // like the print sender.
            case 538120448:
                // 发送数据
                if (event != 10485760) {
                    if (event != EVENT_TIMER) {
                        if (event != EVENT_ENTER) {
                            if (event == EVENT_EXIT) {
                                mAction.enterSecondState();
                            }
                        } else {
                            // Entry from a new SendDataRequest takes its callback and chain. An
                            // entry without an object keeps the chain and position, which lets
                            // sending go on after the buffer-wait state.
                            if (obj instanceof SendDataRequest) {
                                ActionRequest request = (SendDataRequest) obj;
                                mActionCallback = request.callback;
                                PackageBuffer.PackageChain chain;
                                mPrintBuffer = chain = (PackageBuffer.PackageChain) request.payload;
                                mCurPkg = chain.getHead();
                            } else if (obj != null) {
                                mPrintBuffer = null;
                                mCurPkg = null;
                            }
                            if (mCurPkg == null) {
                                mAction.dispatchEvent(536936448);
                            } else {
                                mAction.enterSecondStateDelayed(0L);
                            }
                        }
                        return 0;
                    }
                    PackageBuffer pkg;
                    // When the chain is used up, a caller implementing IActionWithResponseCallback
                    // waits for the printer's answer in state 538120960, and others get Success at
                    // once. The first package reports Start. Over SPP the next write follows at
                    // once; over BLE it follows the write result.
                    if ((pkg = mCurPkg) == null) {
                        notifyActionProgress(IDzPrinter.GeneralProgress.Info, mPrintBuffer);
                        if (mActionCallback instanceof IDzPrinter.IActionWithResponseCallback) {
                            mAction.dispatchEvent(538120960);
                        } else {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Success;
                            notifyActionProgress(progress, mPrintBuffer);
                            onSendDataProgress(mPrintBuffer, progress);
                            mAction.dispatchEvent(536936448);
                        }
                    } else if (mRemains >= pkg.getSize()) {
                        if (mCurPkg == mPrintBuffer.getHead()) {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Start;
                            notifyActionProgress(progress, mPrintBuffer);
                            onSendDataProgress(mPrintBuffer, progress);
                        }
                        if (!writePackage(mCurPkg)) {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Failed;
                            notifyActionProgress(progress, mPrintBuffer);
                            onSendDataProgress(mPrintBuffer, progress);
                            mAction.dispatchEvent(536936448);
                        } else {
                            mCurPkg = mCurPkg.getNext();
                            if (mBleLink == null) {
                                mAction.enterSecondStateDelayed(0L);
                            }
                        }
                    } else {
                        mAction.dispatchEvent(538120704);
                    }
                    return 1;
                }
                if (arg != 0) {
                    mAction.enterSecondStateDelayed(0L);
                } else {
                    IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Failed;
                    notifyActionProgress(progress, mPrintBuffer);
                    onSendDataProgress(mPrintBuffer, progress);
                    mAction.dispatchEvent(536936448);
                }
                return 1;
            // State 538120704 waits up to 60 s for buffer room, polling with a bare 119
            // buffer-size query every 1.3 s.
            case 538120704:
                // 发送数据时等待打印机缓存空间
                if (event != 268435456) {
                    switch (event) {
                        case EVENT_ENTER:
                            break;
                        case EVENT_EXIT:
                            mAction.enterFirstState();
                            mAction.enterSecondState();
                            return 0;
                        case EVENT_TIMEOUT: {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Timeout;
                            notifyActionProgress(progress, mPrintBuffer);
                            onSendDataProgress(mPrintBuffer, progress);
                            mAction.dispatchEvent(536936448);
                            return 1;
                        }
                        case EVENT_TIMER: {
                            PackageBuffer pkg = new PackageBuffer();
                            if (!(pkg.writeTag((byte) 119) && writePackage(pkg))) {
                                IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Failed;
                                notifyActionProgress(progress, mPrintBuffer);
                                onSendDataProgress(mPrintBuffer, progress);
                                mAction.dispatchEvent(536936448);
                            } else {
                                mAction.enterSecondStateDelayed(1300L);
                            }
                            return 1;
                        }
                        default:
                            return 0;
                    }
                }
                if (hasUnlimitedBuffer()) {
                    mRemains = 50000;
                }
                if (mRemains >= mCurPkg.getSize()) {
                    mAction.dispatchEvent(538120448);
                } else {
                    mAction.enterSecondStateDelayed(100L);
                    mAction.enterStateDelayed(60000L);
                }
                return 1;
            // State 538120960 waits up to 5 s for a reply. The first package of any type other
            // than -128 is handed to onResponse as bytes and ends the job with Success.
            case 538120960: {
                // 等待打印机的响应数据
                if (event != 536870912) {
                    switch (event) {
                        case EVENT_ENTER:
                            mAction.enterStateDelayed(5000L);
                            break;
                        case EVENT_EXIT:
                            mAction.enterFirstState();
                            break;
                        case EVENT_TIMEOUT: {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Timeout;
                            notifyActionProgress(progress, mPrintBuffer);
                            onSendDataProgress(mPrintBuffer, progress);
                            mAction.dispatchEvent(536936448);
                            return 1;
                        }
                        default:
                            break;
                    }
                    return 0;
                }
                DzPackage response;
                if ((response = mLastPackage).type != -128) {
                    IDzPrinter.IActionCallback callback;
                    if ((callback = mActionCallback) instanceof IDzPrinter.IActionWithResponseCallback) {
                        ((IDzPrinter.IActionWithResponseCallback) callback).onResponse(response.toBytes());
                    }
                    IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Success;
                    notifyActionProgress(progress, mPrintBuffer);
                    onSendDataProgress(mPrintBuffer, progress);
                    mAction.dispatchEvent(536936448);
                }
                return 1;
            }
            case 539033600:
                return handleWorkingMessage(event, arg);
            // State 539099136 writes the requested settings as one package and waits up to 5 s for
            // its reply.
            case 539099136:
                // 设置打印机参数
                switch (event) {
                    // If the cancel message carries a request, its callback hears Cancelled. The
                    // set-param bit (0x400) ends the job. The send-data bit only reports a
                    // send-data request carried by the message.
                    case 2: {
                        if (obj instanceof ActionRequest) {
                            ActionRequest request = (ActionRequest) obj;
                            if (request.callback != null) {
                                request.callback.onProgress(IDzPrinter.GeneralProgress.Cancelled, request.payload);
                            }
                        }
                        if ((arg & 0x400) != 0) {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Cancelled;
                            notifyActionProgress(progress, mSetter);
                            onSetParamProgress(mCurrentAddress, progress);
                            mAction.dispatchEvent(536936448);
                            return 1;
                        }
                        if ((arg & 0x800) != 0 && obj instanceof SendDataRequest) {
                            onSendDataProgress((PackageBuffer.PackageChain) ((SendDataRequest) obj).payload,
                                    IDzPrinter.GeneralProgress.Cancelled);
                            return 1;
                        }
                        break;
                    }
                    case 8:
                    case 3145728: {
                        IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Cancelled;
                        notifyActionProgress(progress, mSetter);
                        onSetParamProgress(mCurrentAddress, progress);
                        mAction.dispatchEvent(16777216);
                        return 1;
                    }
                    case 9437184:
                        if (isCurrentAddress(obj)) {
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Failed;
                            notifyActionProgress(progress, mSetter);
                            onSetParamProgress(mCurrentAddress, progress);
                        }
                        mAction.dispatchEvent(33554432);
                        return 1;
                    // The 119 reply closing the settings package counts as success; the refresh
                    // state then reads the parameters back.
                    case 268435456: {
                        IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Success;
                        notifyActionProgress(progress, mSetter);
                        onSetParamProgress(mCurrentAddress, progress);
                        mAction.dispatchEvent(539033600);
                        return 1;
                    }
                    case EVENT_ENTER:
                        // Builds one package from the Bundle, skipping each key that is missing or
                        // negative. The others go out as tags 67 density, 68 speed, 66 gap type,
                        // 69 gap length, 71 motor mode, 72 auto power-off and 73 language, then 79
                        // unless reserved is 16, then 119. A tag that does not fit, or a failed
                        // write, reports Failed and returns to connected idle.
                        if (obj instanceof SetParamRequest) {
                            ActionRequest request = (SetParamRequest) obj;
                            mActionCallback = request.callback;
                            Bundle settings = (Bundle) request.payload;
                            mSetter = settings;
                            PackageBuffer pkg = new PackageBuffer();
                            boolean written = false;
                            int density;
                            int speed;
                            int gapType;
                            if (((density = settings.getInt("PRINT_DENSITY", -1)) < 0 || pkg.writeTagByte((byte) 67, (byte) density))
                                    && ((speed = settings.getInt("PRINT_SPEED", -1)) < 0 || pkg.writeTagByte((byte) 68, (byte) speed))
                                    && ((gapType = settings.getInt("GAP_TYPE", -1)) < 0 || pkg.writeTagByte((byte) 66, (byte) gapType))) {
                                int gapLength;
                                // GAP_LENGTH_01MM wins. Without it, GAP_LENGTH_PX is converted as
                                // px × 2540 / printerDPI with integer division. Example: 40 px at
                                // 203 dpi gives 101600 / 203 = 500.
                                if ((gapLength = settings.getInt("GAP_LENGTH_01MM", -1)) < 0
                                        && (gapLength = settings.getInt("GAP_LENGTH_PX", -1)) >= 0) {
                                    gapLength = gapLength * 2540 / mPrinterParam.printerDPI;
                                }
                                boolean gapWritten = true;
                                if (gapLength >= 0) {
                                    // Values up to 16383 fit the two-byte form. Larger ones are
                                    // capped at 4194303 and sent in three bytes, with the top two
                                    // bits of the first byte set. Example: 20000 becomes 0xC0 0x4E
                                    // 0x20.
                                    if (gapLength > 16383) {
                                        // 超过14位时用3字节表示，最高2位置1
                                        int value = Math.min(gapLength, 4194303);
                                        byte[] bytes = new byte[3];
                                        bytes[0] = (byte) (value >>> 16 | 0xc0);
                                        bytes[1] = (byte) (value >>> 8);
                                        bytes[2] = (byte) value;
                                        gapWritten = pkg.writeTagData((byte) 69, bytes);
                                    } else {
                                        gapWritten = pkg.writeTagShort((byte) 69, (short) gapLength, true);
                                    }
                                }
                                if (gapWritten) {
                                    int motorMode;
                                    int autoPowerOff;
                                    int language;
                                    if (((motorMode = settings.getInt("MOTOR_MODE", -1)) < 0 || pkg.writeTagByte((byte) 71, (byte) motorMode))
                                            && ((autoPowerOff = settings.getInt("AUTO_POWEROFF", -1)) < 0
                                            || pkg.writeTagShort((byte) 72, (short) autoPowerOff, true))
                                            && ((language = settings.getInt("LANGUAGE", -1)) < 0 || pkg.writeTagByte((byte) 73, (byte) language))
                                            && (mCapability.reserved == 16 || pkg.writeTag((byte) 79)) && pkg.writeTag((byte) 119)) {
                                        written = writePackage(pkg);
                                    }
                                }
                            }
                            if (!written) {
                                IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Failed;
                                notifyActionProgress(progress, mSetter);
                                onSetParamProgress(mCurrentAddress, progress);
                                mAction.dispatchEvent(536936448);
                                break;
                            }
                            setPrinterState(IDzPrinter.PrinterState.Working);
                            acquireWakeLock();
                            IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Start;
                            notifyActionProgress(progress, mSetter);
                            onSetParamProgress(mCurrentAddress, progress);
                            mAction.enterStateDelayed(5000L);
                            break;
                        }
                        // Entry without a SetParamRequest has nothing to send and returns to
                        // connected idle.
                        mAction.dispatchEvent(536936448);
                        break;
                    case EVENT_EXIT:
                        notifyActionProgress(IDzPrinter.GeneralProgress.Failed, mSetter);
                        releaseWakeLock(false);
                        mAction.enterFirstState();
                        mSetter = null;
                        break;
                    case EVENT_TIMEOUT: {
                        IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Timeout;
                        notifyActionProgress(progress, mSetter);
                        onSetParamProgress(mCurrentAddress, progress);
                        mAction.dispatchEvent(536936448);
                        return 1;
                    }
                    default:
                        break;
                }
                return 0;
            default:
                return 0;
        }
    }

    public final IDzPrinter2.DiscoveriedPrinter findDiscoveriedPrinter(String macAddress, Integer rssi) {
        // Builds a list entry from a bare MAC, reusing the current or target address when it
        // matches. Null when the shown name is not a printer name, or the entry is BLE without BLE
        // support.
        IDzPrinter.PrinterAddress address;
        if ((address = createAddress((String) null, macAddress)) == null) {
            return null;
        }
        if (!BluetoothUtils.isPrinterName(address.shownName)) {
            return null;
        }
        if (address.addressType == IDzPrinter.AddressType.BLE && !AppUtils.isBleAvailable()) {
            return null;
        }
        return new IDzPrinter2.DiscoveriedPrinter(address, address.addressType, rssi);
    }

    public final IDzPrinter.PrinterAddress getPrinterAddress(String macAddress) {
        return createAddress((String) null, macAddress);
    }

    /**
     * 处理打印机上报的数据包
     */
    public final void onReadPackage(DzPackage response) {
        // Applies one reply to the working parameters by tag, then posts 536870912 with the
        // package so states can react. Replies 119, a long 120, and 112 under reserved 16 also
        // post 268435456, the completion event the query states wait for. A 119 reply returns
        // early and so posts only that.
        DzPackage.Reader reader = response.reader();
        switch (response.type) {
            case -128:
                // A first byte of -127 in the probe reply switches to the default packet markers.
                if (reader.readByte() == -127) {
                    DzPackage.useDefaultMarkers();
                    if (logger.isVerbose()) {
                        logger.debug("This printer supported command package start char is "
                                + IntValue.toHex(DzPackage.writeStartByte, true, Settings.HexSeparator.WithOx));
                    }
                }
                break;
            case -125:
                mPendingParam.peripheralFlags = reader.readByte() & 0xff;
                break;
            case -124: {
                mPendingParam.hardwareFlags = reader.readInt();
                if (reader.remaining() >= 4) {
                    mPendingParam.softwareFlags = reader.readInt();
                    break;
                }
                IDzPrinter2.PrinterParam param = mPendingParam;
                // Without a second int, softwareFlags is derived from hardwareFlags bits 0x30 plus
                // bit 1. Example: hardwareFlags 0x35 gives 0x31.
                param.softwareFlags = param.hardwareFlags & 0x30 | 1;
                break;
            }
            case 66:
                mPendingParam.gapType = reader.readByte() & 0xff;
                break;
            case 67:
                mPendingParam.printDarkness = reader.readByte() & 0xff;
                break;
            case 68:
                mPendingParam.printSpeed = reader.readByte() & 0xff;
                break;
            case 69:
                mPendingParam.gapLength = reader.readShort();
                break;
            case 71:
                mPendingParam.motorMode = reader.readByte() & 0xff;
                break;
            case 72:
                mPendingParam.autoPowerOffMins = reader.readShort();
                break;
            case 73:
                mPendingParam.language = reader.readByte() & 0xff;
                break;
            case 82:
                mPendingParam.setSupportedGapTypes(reader.readUnsignedBytes());
                break;
            case 87:
                mPendingParam.setSupportedMotorModes(reader.readUnsignedBytes());
                break;
            case 89:
                mPendingParam.setSupportedLanguages(reader.readUnsignedBytes());
                break;
            case 112:
                mQueryResult = reader.readByte();
                // For reserved 16 no 119 follows a status query, so the 112 reply itself completes
                // it.
                if (mCapability.reserved != 16) {
                    break;
                }
                sendEmptyMessage(268435456);
                break;
            case 113:
                mPendingParam.printerDPI = reader.readVarShort();
                mCapability.speed = mPendingParam.printerDPI;
                break;
            case 114:
                mPendingParam.printerWidth = reader.readVarShort();
                break;
            case 117:
                mPendingParam.manufacturer = reader.readString();
                break;
            // Free buffer comes in 500-byte units: a count of 16 gives mRemains 8000. The warning
            // below checks the second and third data bytes, and the value is applied either way.
            case 119: {
                // 打印机可用缓存大小
                mRemains = (reader.readShort() & 0xffff) * 500;
                if (logger.isInfo() && (response.length() >= 2 && response.data[1] != 0
                        || response.length() >= 3 && response.data[2] != 0)) {
                    logger.warn("CMD_BUFFER_SIZE with ERROR: " + Settings.toHex(response.data));
                }
                sendEmptyMessage(268435456);
                return;
            }
            case 120:
                // A reply longer than 10 bytes is the full device record. Its version byte picks a
                // 4-byte or variable-length attribute field, and attribute bit 2 selects GBK
                // instead of UTF-8 for the strings that follow. The protocol int gives magic (top
                // 16 bits) and reserved (bits 8 to 15 as a signed byte): 0x12341000 gives magic
                // 0x1234 and reserved 16.
                if (response.length() > 10) {
                    try {
                        mPendingParam.deviceType = reader.readByte() & 0xff;
                        reader.readShort();
                        int version;
                        if ((version = reader.readByte() & 0xff) >= 2) {
                            mPendingParam.attributeFlags = reader.readInt();
                        } else {
                            mPendingParam.attributeFlags = reader.readVarShort();
                        }
                        String charsetName;
                        if ((mPendingParam.attributeFlags & 2) != 0) {
                            charsetName = "GBK";
                        } else {
                            charsetName = "UTF-8";
                        }
                        IntValue protocol = new IntValue(reader.readInt());
                        BluetoothUtils.DeviceOptions capability = mCapability;
                        int value = protocol.value;
                        capability.magic = (short) (value >>> 16);
                        capability.reserved = (short) (byte) (value >>> 8);
                        mPendingParam.manufacturer = reader.readStringWithDefault(charsetName);
                        mPendingParam.deviceName = reader.readStringWithDefault(charsetName);
                        mPendingParam.deviceAddrType = reader.readByte();
                        mPendingParam.deviceAddress = IntHolder.macFromBytes(reader.readMacAddress(6));
                        mPendingParam.printerDPI = reader.readVarShort() & 0xffff;
                        mCapability.speed = mPendingParam.printerDPI;
                        mPendingParam.printerWidth = reader.readVarShort() & 0xffff;
                        String deviceVersion = IntValue.toHex(reader.readByte(), true);
                        // The version byte's hex text is split after its first character, with a
                        // dot inserted.
                        mPendingParam.deviceVersion = deviceVersion.substring(0, 1) + "." + deviceVersion.substring(1);
                        mPendingParam.softwareVersion = reader.readStringWithDefault(charsetName);
                        mPendingParam.darknessCount = reader.readByte() & 0xff;
                        if (version >= 2) {
                            mPendingParam.darknessMinSuggested = reader.readByte() & 0xff;
                            mPendingParam.speedCount = reader.readByte() & 0xff;
                        } else {
                            IDzPrinter2.PrinterParam param = mPendingParam;
                            param.darknessMinSuggested = 0;
                            param.speedCount = 0;
                        }
                        IDzPrinter2.PrinterParam param = mPendingParam;
                        int attributeFlags = param.attributeFlags;
                        int bufferFlag;
                        // softwareFlags is rebuilt as 1024, plus 256 when attribute bit 1 is set,
                        // plus attribute bits 0xf0; those bits also set 0x10 in hardwareFlags.
                        // Example: attributes 0x21 give 1024 + 256 + 0x20 = 1312.
                        if ((attributeFlags & 1) != 0) {
                            bufferFlag = 256;
                        } else {
                            bufferFlag = 0;
                        }
                        int softwareFlags;
                        param.softwareFlags = softwareFlags = 1024 | bufferFlag;
                        if ((attributeFlags & 0xf0) != 0) {
                            param.softwareFlags = softwareFlags | attributeFlags & 0xf0;
                            param.hardwareFlags |= 0x10;
                        }
                        // A DPI below 96, a width below 16, or any parse error zeroes magic; the
                        // completion message is posted either way.
                        if (param.printerDPI < 96 || param.printerWidth < 16) {
                            mCapability.magic = 0;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        mCapability.magic = 0;
                    }
                    sendEmptyMessage(268435456);
                    break;
                }
                // A short reply carries only the device type and completes nothing.
                mPendingParam.deviceType = reader.readByte() & 0xff;
                break;
            case 121: {
                // 依次返回设备名称、系列名称和内部名称
                byte step = mNameQueryStep;
                // A 121 reply that arrives after step 3 is ignored.
                if (step == 1) {
                    mPendingParam.deviceName = reader.readString();
                    mNameQueryStep++;
                } else if (step == 2) {
                    mPendingParam.seriesName = reader.readString();
                    IDzPrinter2.PrinterParam param = mPendingParam;
                    param.seriesName = IntHolder.toUpperCase(param.seriesName);
                    mNameQueryStep++;
                } else if (step == 3) {
                    mPendingParam.devIntName = reader.readString();
                    IDzPrinter2.PrinterParam param = mPendingParam;
                    param.devIntName = IntHolder.toUpperCase(param.devIntName);
                    mNameQueryStep++;
                }
                break;
            }
            case 122: {
                String deviceVersion = IntValue.toHex(reader.readByte(), true);
                mPendingParam.deviceVersion = deviceVersion.substring(0, 1) + "." + deviceVersion.substring(1);
                break;
            }
            case 124:
                mPendingParam.softwareVersion = reader.readString();
                break;
            case 125:
                parseDeviceAddress(response);
                break;
            default:
                break;
        }
        sendObjectMessage(536870912, response);
    }

    public final void onReaderClosed(PrinterStreamReader reader) {
        // A closed stream from the current reader drops the link; one from an older reader is
        // ignored.
        if (isCurrentReader(reader)) {
            disconnectSocket();
        }
    }

    public final void onReaderPackage(PrinterStreamReader reader, DzPackage response) {
        if (isCurrentReader(reader)) {
            onReadPackage(response);
        }
    }

    public final void onReaderError(PrinterStreamReader reader, String message) {
        isCurrentReader(reader);
    }

    /**
     * 绑定状态机的各状态事件处理：蓝牙开启、配对和设备搜索
     */
    public final int handleBondState(int state, int event, int arg, Object obj) {
        switch (state) {
            // In its idle state the bond machine takes a pairing or discovery request and first
            // runs the adapter state 33554432. The state to continue with goes along as arg:
            // 50331648 for pairing, 134217728 for discovery. Entry clears the last bond request,
            // and the timer reposts the oldest deferred bond or discovery message (codes in
            // 983040, 0xf0000).
            case 16777216:
                // 空闲
                switch (event) {
                    case 65536:
                        if (obj instanceof BondRequest) {
                            mBondRequest = (BondRequest) obj;
                            mHardware.setState(33554432, 50331648);
                            return 1;
                        }
                        return 4;
                    case 131072:
                        mDiscoveryFlags = arg;
                        mDiscoveryCallback = (IDzPrinter.IActionCallback) obj;
                        mHardware.setState(33554432, 134217728);
                        return 1;
                    case EVENT_ENTER:
                        mBondRequest = null;
                        mHardware.enterSecondStateDelayed(10L);
                        break;
                    case EVENT_EXIT:
                        mHardware.enterSecondState();
                        break;
                    case EVENT_TIMER:
                        removeMessages(983040, false);
                        return 1;
                    default:
                        break;
                }
                return 0;
            // State 33554432 makes sure the adapter is on, then continues into the state kept in
            // stateMask. When stateMask is 33554432 itself, as for a BLE connect, the check is the
            // whole job and ends in Success or Success2. A cancel is handled as the next state
            // would handle it.
            case 33554432: {
                // 打开蓝牙适配器，完成后进入 stateMask 指定的状态
                if (event == 2) {
                    StateMachine fsm = mHardware;
                    int next = fsm.stateMask;
                    if (33554432 == next) {
                        fsm.setState(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                        return 1;
                    }
                    return handleBondState(next, event, arg, obj);
                }
                if (event == 2097152) {
                    StateMachine fsm = mHardware;
                    int next = fsm.stateMask;
                    if (33554432 == next) {
                        fsm.setState(16777216, 1, IDzPrinter.GeneralProgress.Success);
                    } else {
                        fsm.dispatchEvent(next);
                    }
                    return 1;
                }
                switch (event) {
                    case EVENT_ENTER: {
                        StateMachine fsm = mHardware;
                        // stateMask holds the next state, taken from the entry arg.
                        fsm.stateMask = arg;
                        fsm.enterSecondStateDelayed(10L);
                        break;
                    }
                    case EVENT_EXIT:
                        mHardware.enterFirstState();
                        mHardware.enterSecondState();
                        if (obj instanceof IDzPrinter.GeneralProgress) {
                            // When the check was the whole job, its result goes to the main
                            // machine as 5242880 with the exit arg. For other jobs the exit of the
                            // next state runs, so its own reports are made.
                            int next = mHardware.stateMask;
                            if (33554432 == next) {
                                mAction.sendMessageToState(5242880, arg, obj);
                                break;
                            }
                            handleBondState(next, EVENT_EXIT, arg, obj);
                        }
                        break;
                    case EVENT_TIMEOUT:
                        mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Timeout);
                        return 1;
                    case EVENT_TIMER: {
                        BluetoothAdapter adapter;
                        // Any running discovery is cancelled first. An enabled adapter continues
                        // at once. Otherwise enable() is requested and the 2097152 adapter-on
                        // event is awaited for 15 s; no adapter, or a refused enable, fails the
                        // job.
                        if ((adapter = BluetoothAdapter.getDefaultAdapter()) != null) {
                            BluetoothUtils.cancelDiscovery();
                            if (adapter.isEnabled()) {
                                StateMachine fsm = mHardware;
                                int next = fsm.stateMask;
                                if (33554432 == next) {
                                    fsm.setState(16777216, 1, IDzPrinter.GeneralProgress.Success2);
                                    return 1;
                                }
                                fsm.dispatchEvent(next);
                                return 1;
                            }
                            if (adapter.enable()) {
                                mHardware.enterStateDelayed(15000L);
                                return 1;
                            }
                        }
                        mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                        return 1;
                    }
                    default:
                        if ((event & 0xf0000) == event) {
                            StateMachine fsm = mHardware;
                            int next = fsm.stateMask;
                            if (33554432 == next) {
                                fsm.setState(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                                return 1;
                            }
                            return handleBondState(next, event, arg, obj);
                        }
                        break;
                }
                return 0;
            }
            // State 50331648 pairs the device in mBondRequest. A cancel with the bond bit
            // (0x10000), or adapter shutdown, cancels it. A repeat request for the same address is
            // absorbed; one for another address cancels this pairing and is deferred.
            case 50331648:
                // 蓝牙配对
                switch (event) {
                    case 2:
                        if ((arg & 0x10000) != 0) {
                            break;
                        }
                        return 0;
                    case 65536:
                        if (obj instanceof BondRequest) {
                            if (((BondRequest) obj).address.equals(mBondRequest.address)) {
                                return 1;
                            }
                            mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                            return 2;
                        }
                        return 4;
                    case 1048576:
                        return 1;
                    case 3145728:
                        break;
                    case 4194304:
                        if (obj instanceof BluetoothDevice) {
                            BluetoothDevice device = (BluetoothDevice) obj;
                            if (mBondRequest.address.equals(device.getAddress())) {
                                return 1;
                            }
                        }
                        return 0;
                    case 5242880:
                        if (obj instanceof BluetoothDevice) {
                            BluetoothDevice device = (BluetoothDevice) obj;
                            if (mBondRequest.address.equals(device.getAddress())) {
                                // A bonded event for this device reports success through
                                // SuccessNotifyTask 100 ms later.
                                postRunnableDelayed(new SuccessNotifyTask(this), 100L);
                                return 1;
                            }
                        }
                        return 0;
                    case 6291456:
                        if (obj instanceof BluetoothDevice) {
                            BluetoothDevice device = (BluetoothDevice) obj;
                            if (mBondRequest.address.equals(device.getAddress())) {
                                mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                                return 1;
                            }
                        }
                        return 0;
                    case 7340032:
                        if (obj instanceof BluetoothDevice) {
                            BluetoothDevice device = (BluetoothDevice) obj;
                            if (mBondRequest.address.equals(device.getAddress())) {
                                // Event 7340032 for this device posts ConnectDeviceTask 100 ms
                                // later.
                                postRunnableDelayed(new ConnectDeviceTask(this, device), 100L);
                                return 1;
                            }
                        }
                        return 0;
                    case EVENT_ENTER:
                        mHardware.enterSecondStateDelayed(10L);
                        return 0;
                    case EVENT_EXIT:
                        mHardware.enterFirstState();
                        mHardware.enterSecondState();
                        if (obj instanceof IDzPrinter.GeneralProgress) {
                            IDzPrinter.GeneralProgress progress = (IDzPrinter.GeneralProgress) obj;
                            // Leaving reports the result to the bond callback, and to the main
                            // machine as 5242880, which the pre-connect bonding state 268500992
                            // waits for.
                            onBondProgress(mBondRequest.address, progress);
                            mAction.sendMessageToState(5242880, arg, obj);
                        }
                        return 0;
                    case EVENT_TIMEOUT:
                        mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Timeout);
                        return 1;
                    case EVENT_TIMER: {
                        BluetoothAdapter adapter;
                        BluetoothDevice device;
                        if ((adapter = BluetoothAdapter.getDefaultAdapter()) != null
                                && (device = BluetoothUtils.getRemoteDeviceSafe(adapter, mBondRequest.address.macAddress)) != null) {
                            int bondState;
                            // BOND_BONDING (11) waits up to 60 s more, and BOND_BONDED (12) ends
                            // at once with Success2. Otherwise a known PIN is set before
                            // createBond, and a refused createBond fails the job.
                            if ((bondState = device.getBondState()) == 11) {
                                mHardware.enterStateDelayed(60000L);
                                return 1;
                            }
                            if (bondState == 12) {
                                mHardware.setState(16777216, 1, IDzPrinter.GeneralProgress.Success2);
                                return 1;
                            }
                            if (!TextUtils.isEmpty(mBondRequest.pinCode)) {
                                BluetoothUtils.setDevicePin(device, mBondRequest.pinCode);
                            }
                            if (BluetoothUtils.createBond(device)) {
                                onBondProgress(mBondRequest.address, IDzPrinter.GeneralProgress.Start);
                                mHardware.enterStateDelayed(60000L);
                                return 1;
                            }
                        }
                        mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                        return 1;
                    }
                    default:
                        if ((event & 0xf0000) == event) {
                            mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                            return 2;
                        }
                        return 0;
                }
                mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                return 1;
            // State 134217728 scans for up to 60 s. A cancel with discovery bits (0x60000), or
            // adapter shutdown, ends it as Cancelled; a second discovery request while scanning is
            // absorbed.
            case 134217728:
                // 设备搜索
                switch (event) {
                    case 2:
                        if ((arg & 0x60000) == 0) {
                            return 0;
                        }
                        break;
                    case 131072:
                        return 1;
                    case 3145728:
                        break;
                    case 1073741824: {
                        StateMachine fsm = mHardware;
                        // Event 1073741824 starts the alternation 1 ms later when stateMask is
                        // still 0; later arrivals change nothing.
                        if (fsm.stateMask == 0) {
                            fsm.stateMask = 1;
                            fsm.enterSecondStateDelayed(1L);
                        }
                        return 1;
                    }
                    case EVENT_ENTER: {
                        mActionCallback = mDiscoveryCallback;
                        mDiscoveryCallback = null;
                        StateMachine fsm = mHardware;
                        fsm.stateMask = 0;
                        fsm.enterSecondStateDelayed(10L);
                        return 0;
                    }
                    case EVENT_EXIT:
                        mHardware.enterFirstState();
                        mHardware.enterSecondState();
                        mActionCallback = null;
                        // Both kinds of scan are stopped whichever was running, and the ending
                        // progress is reported through onDeviceDiscovery.
                        stopDiscovery(true);
                        stopDiscovery(false);
                        if (obj instanceof IDzPrinter.GeneralProgress) {
                            IDzPrinter.GeneralProgress progress = (IDzPrinter.GeneralProgress) obj;
                            onDeviceDiscovery(progress, null);
                            notifyActionProgress(progress, null);
                        }
                        return 0;
                    case EVENT_TIMEOUT:
                        mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Timeout);
                        return 1;
                    // stateMask steps through the scan cycle. 0 starts the first scan, BLE unless
                    // the flags equal 1. 1 stops BLE, 2 starts classic for 5 s, 3 stops classic,
                    // and 4 starts BLE for 2 s and returns to 1. Only a failure of the first start
                    // ends the job, and 50 ms gaps separate one kind of scan from the next.
                    case EVENT_TIMER:
                        // 交替进行BLE搜索和经典蓝牙搜索
                        switch (mHardware.stateMask) {
                            case 0: {
                                boolean ble;
                                if ((mDiscoveryFlags & 3) != 1) {
                                    ble = true;
                                } else {
                                    ble = false;
                                }
                                if (startDiscovery(ble)) {
                                    IDzPrinter.GeneralProgress progress = IDzPrinter.GeneralProgress.Start;
                                    onDeviceDiscovery(progress, null);
                                    notifyActionProgress(progress, null);
                                    mHardware.enterStateDelayed(60000L);
                                    break;
                                }
                                mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Failed);
                                break;
                            }
                            case 1: {
                                stopDiscovery(true);
                                StateMachine fsm = mHardware;
                                fsm.stateMask = 2;
                                fsm.enterSecondStateDelayed(50L);
                                break;
                            }
                            case 2: {
                                startDiscovery(false);
                                StateMachine fsm = mHardware;
                                fsm.stateMask = 3;
                                fsm.enterSecondStateDelayed(5000L);
                                break;
                            }
                            case 3: {
                                stopDiscovery(false);
                                StateMachine fsm = mHardware;
                                fsm.stateMask = 4;
                                fsm.enterSecondStateDelayed(50L);
                                break;
                            }
                            case 4: {
                                startDiscovery(true);
                                StateMachine fsm = mHardware;
                                fsm.stateMask = 1;
                                fsm.enterSecondStateDelayed(2000L);
                                break;
                            }
                            default:
                                break;
                        }
                        return 1;
                    default:
                        if ((event & 0xf0000) == event) {
                            mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                            return 2;
                        }
                        return 0;
                }
                mHardware.setState(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public final boolean isReady() {
        boolean ready;
        synchronized (queue) {
            // Ready means init gave a context and the inherited worker handler exists. Thread exit
            // clears the context, so this turns false after onThreadExit.
            ready = mContext != null && super.handler != null;
        }
        return ready;
    }

    public final void releaseWakeLock(boolean now) {
        // With now true, the lock goes at once. Otherwise one reused runnable is removed and
        // posted again 15 s ahead, so repeated calls push the release back instead of stacking.
        synchronized (queue) {
            if (mWakeLock != null) {
                Runnable releaser = mWakeLockReleaser;
                if (releaser != null) {
                    removeRunnable(releaser);
                }
                if (now) {
                    mWakeLock.release();
                    mWakeLock = null;
                    mWakeLockReleaser = null;
                } else {
                    if (mWakeLockReleaser == null) {
                        mWakeLockReleaser = new PrinterStartRunnable(this);
                    }
                    postRunnableDelayed(mWakeLockReleaser, 15000L);
                }
            }
        }
    }

    /**
     * 通知当前操作的回调接口，操作结束后清除回调
     */
    public final void notifyActionProgress(IDzPrinter.GeneralProgress progress, Object userData) {
        // Start and Info are intermediate. Any other progress is the action's last report and
        // detaches the callback, so a following Failed from an exit branch is not delivered.
        IDzPrinter.IActionCallback callback;
        if ((callback = mActionCallback) != null) {
            callback.onProgress(progress, userData);
            if (progress == IDzPrinter.GeneralProgress.Start || progress == IDzPrinter.GeneralProgress.Info) {
                return;
            }
            mActionCallback = null;
        }
    }

    /**
     * Payload plus per-request callback. onCancelMessage and the idle and retry states use both to
     * report requests they drop.
     */
    public static class ActionRequest {
        public final Object payload;
        public final IDzPrinter.IActionCallback callback;

        public ActionRequest(Object payload, IDzPrinter.IActionCallback callback) {
            this.payload = payload;
            this.callback = callback;
        }
    }

    public static final class SendDataRequest extends ActionRequest {
        public SendDataRequest(PackageBuffer.PackageChain chain, IDzPrinter.IActionCallback callback) {
            super(chain, callback);
        }
    }

    public static final class SetParamRequest extends ActionRequest {
        public SetParamRequest(Bundle settings, IDzPrinter.IActionCallback callback) {
            super(settings, callback);
        }
    }

    /**
     * Inner class, so each request belongs to this printer; the public constructor builds the
     * address as SPP from the given name or MAC.
     */
    public final class BondRequest {
        public final IDzPrinter.PrinterAddress address;
        public final String pinCode;

        public BondRequest(String address, String pinCode) {
            this(new IDzPrinter.PrinterAddress(address, IDzPrinter.AddressType.SPP), pinCode);
        }

        private BondRequest(IDzPrinter.PrinterAddress address, String pinCode) {
            // With no PIN given, the one parsed from the shown name through DeviceOptions is used.
            if (TextUtils.isEmpty(pinCode)) {
                BluetoothUtils.DeviceOptions capability = new BluetoothUtils.DeviceOptions();
                BluetoothUtils.parseNameWithOptions(address.shownName, capability);
                pinCode = capability.pin;
            }
            this.address = address;
            this.pinCode = pinCode;
        }
    }

    public static final class PrintRequest extends ActionRequest {
        /**
         * Print options, read for PRINT_COPIES and passed to the encoder.
         */
        public final Bundle options;

        public PrintRequest(Bitmap bitmap, Bundle options, IDzPrinter.IActionCallback callback) {
            super(bitmap, callback);
            this.options = options;
        }

        public PrintRequest(PrintSourceList page, Bundle options, IDzPrinter.IActionCallback callback) {
            super(page, callback);
            this.options = options;
        }
    }

    public static final class ConnectRequest extends ActionRequest {
        /**
         * Link type chosen by createRequest. It can differ from the payload address's own type,
         * since a DUAL address is sent as SPP or BLE.
         */
        public final IDzPrinter.AddressType addressType;

        public ConnectRequest(IDzPrinter.AddressType addressType, IDzPrinter.PrinterAddress address,
                IDzPrinter.IActionCallback callback) {
            super(address, callback);
            this.addressType = addressType;
        }
    }
}
