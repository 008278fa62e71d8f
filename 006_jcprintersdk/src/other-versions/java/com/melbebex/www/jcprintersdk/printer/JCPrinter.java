/*
 * Connects an Android app to label printers and runs print jobs on them, holding the link, the
 * detected model and the job state. openPrinterByAddress2 picks a route from the Bluetooth device
 * name: one of three dedicated drivers (DetongPrinter, XinbeiPrinter, ZicoxPrinter, marked by
 * printerType 99, 53249 and 52993), or a socket link on which checkPrinterConnect handshakes,
 * reads a type code, builds a PrinterDriver through createPrinterDriver and starts a heartbeat.
 * Most setting and query methods answer -3 for the three dedicated types and -1 without a driver
 * and live socket, and otherwise clear the heartbeat flag in PrintLockManager around the exchange.
 * A job starts with startJob2, pages arrive through commitData2 or commitBitmapData into the inner
 * PrintTaskQueue, and an executor thread hands them to the driver's print task while printState
 * tells each side whether to go on. printerType, printerInfo, heartbeatTask and a few other fields
 * are static and shared by all instances.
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
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.syrovia.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.ModernPrinterDriver;
import com.melbebex.www.jcprintersdk.BluetoothPrinterDriver;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.LegacyPrinterDriver;
import com.melbebex.www.jcprintersdk.DetongSettings;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.PrinterDriver;
import com.melbebex.www.jcprintersdk.PrintLockManager;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.SocketConnection;
import com.melbebex.www.jcprintersdk.HeartbeatTask;
import com.melbebex.www.jcprintersdk.SerialPrinterDriver;
import com.melbebex.www.jcprintersdk.CompactPrinterDriver;
import com.melbebex.www.jcprintersdk.BasicPrinterDriver;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.DensityPrinterDriver;
import com.melbebex.www.jcprintersdk.ThermalPrinterDriver;
import com.melbebex.www.jcprintersdk.PageStylePrinterDriver;
import com.melbebex.www.jcprintersdk.PrintTaskBase;
import com.melbebex.www.jcprintersdk.StandardPrinterDriver;
import com.melbebex.www.jcprintersdk.AdvancedPrinterDriver;
import com.melbebex.www.jcprintersdk.PagePrintTask;
import com.melbebex.www.jcprintersdk.CartridgePrinterDriver;
import com.melbebex.www.jcprintersdk.ConfigurablePrinterDriver;
import com.melbebex.www.jcprintersdk.PrinterTaskConfig;
import com.melbebex.www.jcprintersdk.ColorPrinterDriver;
import com.melbebex.www.jcprintersdk.DoubleColorTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.NetworkPrinterDriver;
import com.melbebex.www.jcprintersdk.DetongPrinter;
import com.melbebex.www.jcprintersdk.ProPrinterDriver;
import com.melbebex.www.jcprintersdk.TapePrinterDriver;
import com.melbebex.www.jcprintersdk.LabelStockPrinterDriver;
import com.melbebex.www.jcprintersdk.RollPrinterDriver;
import com.melbebex.www.jcprintersdk.PortablePrinterDriver;
import com.melbebex.www.jcprintersdk.util.ByteResolveUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.FileUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.XinbeiSettings;
import com.melbebex.www.jcprintersdk.XinbeiPrinter;
import com.melbebex.www.jcprintersdk.ZicoxSettings;
import com.melbebex.www.jcprintersdk.ZicoxPrinter;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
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
 * Connect and query methods block the calling thread through SystemClock.sleep, Thread.sleep and
 * socket reads, while job errors are posted to the main looper through mainHandler.
 */
public class JCPrinter {
    /**
     * Static, so all instances share one current code; -1 means nothing is connected. 99, 52993
     * and 53249 select the DetongPrinter, ZicoxPrinter and XinbeiPrinter routes; any other value
     * comes from detectPrinterType and may be rewritten by the fallback in createPrinterDriver,
     * for example 773 becoming 775.
     */
    public static volatile int printerType = -1;
    /**
     * Filled from the status reply in checkPrinterConnect, cleared to 0 by resetConnectionState
     * and at the start of openPrinterByAddress2; while it is 0, startJob2 turns a requested color
     * type of 1 into 0.
     */
    public static volatile int colorSupport = 0;
    /**
     * Static cache shared by the version, serial and RFID methods; version strings "-1" and "-2"
     * count as not yet read and make the getters query the printer.
     */
    public static PrinterInfo printerInfo = new PrinterInfo();
    /**
     * Overwritten by getLabelWidth from printerType, so a value set on a connect path only lasts
     * until the next getLabelWidth call.
     */
    public static float labelWidth = 8.0F;
    /**
     * Set only after a successful Zicox connect; close() calls disconnect on the Zicox driver only
     * while it is true, then clears it.
     */
    public static boolean zicoxConnected = false;
    /**
     * Static, so one heartbeat is seen by all instances; startHeartbeatTask replaces it,
     * releasePrinter and close stop it with setRunning(false) and drop it, and isSocketConnected
     * falls back to its isConnected answer when context is null.
     */
    public static HeartbeatTask heartbeatTask;
    /**
     * Volatile because the print executor thread reads it while connect and close calls replace
     * it. The casts to DetongPrinter, ZicoxPrinter or XinbeiPrinter elsewhere assume printerType
     * matches the driver stored here.
     */
    public volatile PrinterDriver printerDriver;
    /**
     * Socket link for the generic route only; the three dedicated routes do their I/O through
     * their own drivers.
     */
    public volatile PrinterConnection connection;
    /**
     * Receives connect and disconnect events; print-job events go to printCallback instead.
     */
    public Callback callback;
    /**
     * Address of the open printer, or "" after any close; the quick-reconnect test in
     * openPrinterByAddress2 compares the requested address with it.
     */
    public String macAddress = "";
    /**
     * When non-null, isSocketConnected asks connection.isConnected(context) instead of the
     * heartbeat; disconnectPrinter sets it back to null.
     */
    public Context context;
    /**
     * Bound to the main looper, so error callbacks from handleErrorCode and taskCallback run on
     * the main thread whichever thread raised them.
     */
    public final Handler mainHandler;
    /**
     * Bluetooth name of the open printer; getModelCode parses it on the Detong and Xinbei routes.
     */
    public volatile String deviceName = "";
    /**
     * Cached printer-reported address; "-1" and "-3" mean not cached, so getBluetoothAddress asks
     * the printer again.
     */
    public volatile String deviceAddress = "-1";
    /**
     * Cached serial number; null, "-1", "-2" and "-3" mean not cached, so getSerialNumber asks the
     * printer again.
     */
    public volatile String serialNumber = "-1";
    /**
     * startJob2 only begins from STATE_DEFAULT; the polling loop exits on STATE_DEFAULT or
     * STATE_ENDING and commitData stops on STATE_ERROR or STATE_ENDING. Volatile because the
     * executor thread reads it.
     */
    public volatile int printState = STATE_DEFAULT;
    private final static int STATE_DEFAULT = 0; //空闲可打印
    private final static int STATE_PRINTING = 1; //正在打印，并且存在队列中未结束的任务
    private final static int STATE_PAUSE = 2;    //暂停打印，此时存在队列任务
    /**
     * cancelPrint returns true at once when the state already holds this value.
     */
    private final static int STATE_ENDING = 3;   //正在取消或结束打印任务
    /**
     * Held only briefly inside taskCallback.onError, which sets STATE_DEFAULT again before it
     * posts the error.
     */
    private final static int STATE_ERROR = 4;   //发生错误
    /**
     * Runs the delayed lifecycle-callback removal on the main looper 1000 ms after a Detong open.
     */
    public final Handler delayHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when a socket connect ends with code 0; openPrinterByAddress2 reuses the live link for
     * the same address if asked again less than 3000 ms after this time.
     */
    public long lastConnectTime = 0L;
    /**
     * Code saved by createPrinterDriver before its fallback may rewrite printerType, or 99 and
     * 52993 on those routes; getModelCode returns it for socket printers.
     */
    public int lastPrinterType = -1;

    /**
     * Both handlers target the main looper, so the object may be built on any thread.
     */
    public JCPrinter(Callback callback) {
        this.callback = callback;
        mainHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Each waitDataCommit or waitDataCommitNew call replaces it with a new single-thread pool;
     * endPrint, cancelPrint and taskCallback.onError shut it down, and a job loop ending by
     * exception clears it only while it is still that job's pool.
     */
    public ExecutorService printExecutor = null;

    /**
     * A null callback is ignored. The heartbeat takes the new callback directly, but a
     * DetongPrinter receives its callback at construction, so an open Detong printer is closed and
     * a fresh, unopened DetongPrinter is built; printerType stays 99 and no open call follows
     * here.
     */
    public void setCallback(Callback callback) {
        if (callback != null){
            this.callback = callback;
            if (heartbeatTask != null){
                heartbeatTask.setCallback(callback);
            }
            if (printerDriver instanceof DetongPrinter ) { //if为德佟打印机
                PrintLog.info("JCPrinter", "setCallBack", "关闭德通打印机");
                if (((DetongPrinter) printerDriver).getPrinter().isPrinterOpened()) {
                    ((DetongPrinter) printerDriver).getPrinter().closePrinter();
                }
                printerDriver = new DetongPrinter(this.callback);

            }
        }
    }


    /**
     * 获得当前连接的打印机型号代码
     **/
    public int getModelCode() {
        //if为德佟打印机，解析蓝牙名称，获取打印机型号代码
        if (printerType == 99
                && !TextUtils.isEmpty(deviceName)) {
            // Names such as "S3-12345678" give 51460; a name matching no pattern returns the
            // current printerType, 99.
            return parsePrinterType(deviceName);
        }
        //if为新北洋打印机，解析蓝牙名称，获取打印机型号代码
        if (printerType == 53249 && !TextUtils.isEmpty(deviceName)) {
            // Only "T2S_" names give 53250; every other name gives 53249.
            return parseXinbeiPrinterType(deviceName);
        }
        // For socket printers this is the code as first detected, which can differ from
        // printerType: a detected 773 is returned here while printerType became 775 when the head
        // type was 2.
        return lastPrinterType;
    }

    /**
     * 根据蓝牙名称解析德佟打印机型号代码
     **/
    public final int parsePrinterType(String deviceName) {
        // All patterns end in a dash and 8 to 12 digits and match case-sensitively, unlike the
        // case-insensitive tests in openPrinterByAddress2, so "s2-12345678" opens on the Detong
        // route but parses to 99 here.
        String JCS2 = "^S[2][a-zA-Z]?-\\d{8,12}$";
        String JCS3 = "^S[3][a-zA-Z]?-\\d{8,12}$";
        // This pattern also matches names without the W, but JCA4_2 is tested first, so only
        // "B50W-..." names reach 51714 and plain "B50-..." names get 51713.
        String JCA4 = "^B[5][0][W]?-\\d{8,12}$";
        String JCA4_2 = "^B[5][0]-\\d{8,12}$";
        String JCB11 = "^B[1]{2}[a-zA-Z]?-\\d{8,12}$";
        String JCT6 = "^[T][6]-\\d{8,12}$";
        String JCT7 = "^[T][7]-\\d{8,12}$";
        String JCT8 = "^[T][8]-\\d{8,12}$";
        String JCM90 = "^JC-M[9][0]-\\d{8,12}$";

        // Starts as the current type so an unmatched name keeps it.
        int code = printerType;
        if (deviceName.matches("^S[1][a-zA-Z]?-\\d{8,12}$")) {
            code = 51458;
        } else if (deviceName.matches(JCS2)) {
            code = 51459;
        } else if (deviceName.matches(JCS3)) {
            code = 51460;
        } else if (deviceName.matches(JCA4_2)) {
            code = 51713;
        } else if (deviceName.matches(JCA4)) {
            code = 51714;
        } else if (deviceName.matches(JCB11)) {
            code = 51457;
        } else if (deviceName.matches(JCT6)) {
            code = 51715;
        } else if (deviceName.matches(JCT7)) {
            code = 51717;
        } else if (deviceName.matches(JCT8)) {
            code = 51718;
        } else if (deviceName.matches(JCM90)) {
            code = 51461;
        }
        return code;
    }

    /**
     * 根据蓝牙名称解析新北洋打印机型号代码
     **/
    public int parseXinbeiPrinterType(String deviceName) {
        // A "T2S_" name does not start with "T2_" because its third character differs, so it falls
        // through to the next test.
        if (deviceName.startsWith("T2_") || deviceName.startsWith("BTP_")) {
            return 53249;
        }
        if (deviceName.startsWith("T2S_")) {
            return 53250;
        }
        return 53249;
    }

    /**
     * Returns 0 when connected and -1 on failure, or the -3 or -1 passed up from
     * checkPrinterConnect. Routes are tried in the order Xinbei, Detong, Zicox, socket, each
     * picked by a test on the Bluetooth name, and the first three return before the socket code
     * runs. The Xinbei and Zicox drivers and the receiver registration take the application field
     * set by initPrinter.
     */
    public int openPrinterByAddress2(String address) {
        // Cleared first so a flag from an earlier printer does not carry over; only the socket
        // route refills it from the status reply.
        colorSupport = 0;
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // Bluetooth address.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        // Discovery is cancelled before connecting because an ongoing scan slows Bluetooth
        // connections.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        String name = bluetoothDevice.getName();
        // A device with no name cannot be classified, so the call reports a disconnect and fails
        // with -1.
        if (TextUtils.isEmpty(name)) {
            callback.onDisConnect();
            return -1;
        }

        boolean isDetongPrinter;
        // Five case-insensitive patterns: B11 with an optional letter, B50 with an optional
        // letter, U plus two digits, S or T plus one digit, and JC-M90, each followed by a dash
        // and 8 to 12 digits, e.g. "T7-123456789" matches.
        isDetongPrinter = Pattern.compile("^B[1]{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE)
                .matcher(name).matches()
                || Pattern.compile("^B[5][0][a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE)
                .matcher(name).matches()
                || Pattern.compile("^U\\d{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE)
                .matcher(name).matches()
                || Pattern.compile("^[ST]\\d-\\d{8,12}$", Pattern.CASE_INSENSITIVE)
                .matcher(name).matches()
                || Pattern.compile("^JC-M[9][0]-\\d{8,12}$", Pattern.CASE_INSENSITIVE)
                .matcher(name).matches();

        // A case-sensitive prefix test, tested before the Detong patterns.
        boolean isXinbeiPrinter = name.startsWith("T2S");
        // Matches names such as "B3_12345", with 4 to 6 digits after the underscore, in any letter
        // case.
        boolean isZicoxPrinter = Pattern.compile("^B[3]_\\d{4,6}$", Pattern.CASE_INSENSITIVE)
                .matcher(name).matches();
        if (isXinbeiPrinter) { //if为新北洋标签打印机
            labelWidth = 8;
            macAddress = address;
            // Saved before closeCurrentPrinter, which sets printerType to -1 through
            // resetConnectionState; the old value decides whether to wait 1000 ms after closing a
            // previous Xinbei link.
            int tempType = printerType;
            closeCurrentPrinter();
            if (tempType == 53249) {
                SystemClock.sleep(1000);
            }
            // macAddress is written again after closeCurrentPrinter because the close emptied it.
            printerDriver = new XinbeiPrinter(application, callback);
            macAddress = address;
            // printerType is still -1 here, so a failed connect is closed through releasePrinter,
            // which also drops the driver.
            if (!((XinbeiPrinter) printerDriver).connect(macAddress)) {
                closeCurrentPrinter();
                return -1;
            }
            // printerType is set only after success; lastPrinterType is not updated on this route,
            // and getModelCode derives the code from deviceName instead.
            printerType = 53249;
            macAddress = address;
            deviceName = name;
            return 0;
        }
        if (isDetongPrinter) { //if为德佟标签打印机
            closeCurrentPrinter();
            // The driver is built with the connection callback and opened over SPP with the stored
            // address.
            printerDriver = new DetongPrinter(callback);
            macAddress = address;
            boolean result = ((DetongPrinter) printerDriver).getPrinter().
                    openPrinterByAddress(
                            new IDzPrinter.PrinterAddress(macAddress, IDzPrinter.AddressType.SPP));
            // Scheduled whatever the open result; the removal itself runs 1000 ms later on the
            // main looper.
            removeDetongLifecycleCallbacks();
            // Set before the result check so that the failure path's closeCurrentPrinter
            // dispatches to closeDetongPrinter, which ends in resetConnectionState.
            printerType = 99;
            lastPrinterType = printerType;
            if (!result) {
                printerDriver = null;
                closeCurrentPrinter();
                return -1;
            } else {
                printerType = 99;
                macAddress = address;
                deviceName = name;
                return 0;
            }
        }


        if (isZicoxPrinter) { //if为芝柯标签打印机
            boolean result;
            // If checkConnectState reports a live link on the current route, that link is closed
            // first, which sets printerType to -1 so a failed Zicox connect then goes through
            // releasePrinter. Otherwise the new driver replaces the field directly and printerType
            // is preset to 52993, so a failure is closed through closeZicoxPrinter.
            if (checkConnectState() == 0) {
                closeCurrentPrinter();
                printerDriver = new ZicoxPrinter(application);
                result = ((ZicoxPrinter) printerDriver).connect(address);
            } else {
                printerDriver = new ZicoxPrinter(application);
                result = ((ZicoxPrinter) printerDriver).connect(address);
                printerType = 52993;
            }
            if (result) {
                macAddress = address;
                zicoxConnected = true;
                printerType = 52993;
                lastPrinterType = printerType;
                deviceName = name;
                labelWidth = 8;
                // This route reports success to the callback itself; the Xinbei and Detong routes
                // return 0 without calling onConnectSuccess.
                callback.onConnectSuccess(macAddress);
                return 0;
            }
            // The driver is dropped before closing, so the close path is chosen on printerType
            // alone.
            printerDriver = null;
            closeCurrentPrinter();
            return -1;
        }
        labelWidth = 8;
        // Generic socket route: -1 stays the result unless the quick-reconnect check or
        // checkPrinterConnect yields another code.
        int code = -1;
        // 3s内断开连接后直接续连不进行断开连接操作、直接返回连接
        boolean isReConnect = System.currentTimeMillis() - lastConnectTime < 3000;
        // 同一mac地址、socket仍连接且心跳存在时，不重新连接
        if (macAddress != null && macAddress.equals(address) && connection != null && connection.isConnected() && isReConnect && heartbeatTask != null) {
            try {
                // Quick reconnect, taken only for the same address with a connected socket, a
                // heartbeat object and a last success under 3000 ms ago, e.g. a retry 1500 ms
                // later. After a 2000 ms wait it returns 0 if the heartbeat still reports
                // connected and the heartbeat flag is on; otherwise, or on an exception, a full
                // reconnect follows.
                Thread.sleep(2000);
                code = heartbeatTask.isConnected() && PrintLockManager.getInstance().isHeartbeatEnabled() ? 0 : -1;
                if (code == 0) {
                    PrintLog.info("JCPrinter", "openPrinterByAddress", "return " + code);
                    return code;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Full reconnect: the old link is closed through its own route before a new socket is
        // made.
        closeCurrentPrinter();
        macAddress = address;
        connection = new SocketConnection(address);
        // Provisional code only; checkPrinterConnect replaces it with the detected type or -1.
        printerType = 256;
        deviceName = name;
        if (connection.connect()) {
            // Waits 1000 ms after the socket opens before the handshake in checkPrinterConnect.
            SystemClock.sleep(1000);
            code = checkPrinterConnect();
            // Only a full success restarts the 3000 ms quick-reconnect window.
            if (code == 0) {
                lastConnectTime = System.currentTimeMillis();
            }
            // Registered after every opened socket, including when the handshake returned an error
            // code.
            if (application != null) {
                registerBluetoothReceiver(application);
            }
            return code;
        }
        // The socket did not open, so the state is cleared and the disconnect reported.
        resetConnectionState();
        callback.onDisConnect();
        return -1;
    }

    /**
     * 延时移除德佟SDK注册的Activity生命周期回调，使其在后台保持连接
     */
    public final boolean removeDetongLifecycleCallbacks() {
        // Returns true at once; the outcome of the removal is only logged. After 1000 ms the
        // current Application is fetched through ActivityThread.currentApplication by reflection
        // and its private mActivityLifecycleCallbacks list is read.
        delayHandler.postDelayed(() -> {
            try {
                Application currentApplication = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                Field callbacksField = Class.forName("android.app.Application")
                        .getDeclaredField("mActivityLifecycleCallbacks");
                callbacksField.setAccessible(true);
                for (Application.ActivityLifecycleCallbacks lifecycleCallbacks
                        : (ArrayList<Application.ActivityLifecycleCallbacks>) callbacksField.get(currentApplication)) {
                    // Anonymous and local classes have a null canonical name, so they are skipped
                    // before the string comparison.
                    if (lifecycleCallbacks.getClass().getCanonicalName() == null) {
                        continue;
                    }
                    // Only callbacks whose class has exactly this canonical name are unregistered;
                    // all others stay registered.
                    if ("com.syrovia.common.c".equals(lifecycleCallbacks.getClass().getCanonicalName())) {
                        PrintLog.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle success");
                        currentApplication.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    }
                }
            } catch (Exception e) {
                // Reflection or unregister failures are logged and otherwise ignored; the printer
                // connection itself is not touched.
                PrintLog.info("JCPrinter", "keepConnectionInBackground",
                        "remove DETONG sdk activity lifecycle failed " + e.getMessage());
            }
        }, 1000L);
        return true;
    }

    /**
     * Chooses the close route by printerType, so it has to run before anything resets printerType.
     * macAddress is emptied first and each route ends in resetConnectionState.
     */
    public final void closeCurrentPrinter() {
        macAddress = "";
        if (printerType == 99) { //if为德佟打印机
            closeDetongPrinter();
        } else if (printerType == 52993) { //if为芝柯标签打印机
            closeZicoxPrinter();
        } else if (printerType == 53249) { //if为新北洋标签打印机
            closeXinbeiPrinter();
        } else {
            releasePrinter();
        }
    }

    public final void closeDetongPrinter() {
        try {
            if (((DetongPrinter) printerDriver).getPrinter().isPrinterOpened()) {
                ((DetongPrinter) printerDriver).setCallback((Callback) null);
                ((DetongPrinter) printerDriver).getPrinter().closePrinter();
            }
        } catch (Exception e) {
            // Any exception, including one from a driver that is not a DetongPrinter, is logged
            // and the state is still reset.
            PrintLog.info("JCPrinter", "closeDeTongger", "fail");
        }
        resetConnectionState();
    }

    /**
     * Disconnect failures are logged and the state is reset either way.
     */
    public final void closeZicoxPrinter() {
        try {
            ((ZicoxPrinter) printerDriver).disconnect();
        } catch (Exception e) {
            PrintLog.info("JCPrinter", "closeZicox", "fail");
        }
        resetConnectionState();
    }

    /**
     * Same shape as closeZicoxPrinter for the Xinbei driver; a failed disconnect is printed and
     * the state reset.
     */
    public final void closeXinbeiPrinter() {
        try {
            ((XinbeiPrinter) printerDriver).disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetConnectionState();
    }

    /**
     * Socket-route close: stops and drops the heartbeat, disconnects a still-connected socket,
     * drops the driver, then clears the shared state.
     */
    public final void releasePrinter() {
        if (heartbeatTask != null) {
            heartbeatTask.setRunning(false);
            heartbeatTask = null;
        }
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
            connection = null;
        }
        if (printerDriver != null) {
            printerDriver = null;
        }
        resetConnectionState();
    }

    /**
     * Returns every identity field to its not-known value: "" for names, "-1" for cached address
     * and serial, -1 for both type codes and 0 for color, so the next getSerialNumber or
     * getBluetoothAddress call asks the printer again. printerDriver, connection and heartbeatTask
     * are not touched here.
     */
    public final void resetConnectionState() {
        deviceName = "";
        macAddress = "";
        printerInfo.refreshData();
        printerType = -1;
        lastPrinterType = -1;
        deviceAddress = "-1";
        serialNumber = "-1";
        colorSupport = 0;
    }

    /**
     * Socket handshake returning 0 on success, -3 when the printer reports busy and -1 otherwise.
     * On success the driver exists, printerType holds the final type, the print task has been
     * tuned from the status reply when the head type is 2 or more, the callback has seen
     * onConnectSuccess and a heartbeat is running.
     */
    public final int checkPrinterConnect() {
        int code = -1;
        // Holds the status reply for the packet-parameter step; it is only replaced when that
        // reply is read.
        byte[] reV = new byte[20];
        int headerIndex = -1;
        try {
            // With no live socket the handshake is skipped and the disconnect reported.
            if (!isSocketConnected()) {
                callback.onDisConnect();
                printerType = -1;
                return -1;
            }
            byte buff[] = DataSend.getConnectData(connection.getOutputStream(), connection.getInputStream());
            // Records which acknowledge came back, 0, 1 or 2, and may later be raised by the
            // protocol version.
            int headType = 0;
            if (DataCheck.isContainData(buff, PrinterConstants.CONNECT_ACK)) {
                code = 0;
            } else if (DataCheck.isContainData(buff, PrinterConstants.CONNECT_ACK_ALT)) {
                code = 0;
                headType = 1;
            } else if (DataCheck.isContainData(buff, PrinterConstants.CONNECT_ACK_ALT2)) {
                code = 0;
                headType = 2;
            } else if (DataCheck.isContainData(buff, PrinterConstants.CONNECT_ERROR_ACK)) {
                // A device-error acknowledge still continues the connect and is reported through
                // onFirmErrors only after success.
                code = -4;  //设备异常
            } else if (DataCheck.isContainDataHead(buff, PrinterConstants.BUSY_HEADER, 8)) {
                code = -3;
            }
            // Only 0 and -4 continue. An unrecognized reply leaves -1 and returns -1, a busy reply
            // returns -3, and both disconnect first.
            if (code != 0 && code != -4) {
                if (-1 == code) {
                    disconnectPrinter();
                    return -1;
                }
                PrintLog.info(JCPrinter.class.getSimpleName(), "checkPrinterConnect", "打印机忙碌-退出连接");
                disconnectPrinter();
                return -3;
            }
            // The detected code overwrites the provisional 256; -1 means no type reply could be
            // parsed.
            printerType = detectPrinterType();
            if (printerType == -1) {
                disconnectPrinter();
                return -1;
            }
            // Only printers that answered with the second alternate acknowledge are asked for
            // their status.
            if (headType >= 2) {
                // 获取打印机状态，解析颜色支持与协议版本
                try {
                    byte[] statusData = DataSend.getPrinterStatusData(getConnectionOutputStream(), getConnectionInputStream());
                    reV = statusData;
                    // Finds the three-byte status header; the offsets read below are relative to
                    // it.
                    headerIndex = DataResloveUtil.getByteIndexOf(statusData, new byte[]{85, 85, -75});
                    // The byte three past the header gates which fields are read: at 13 or more
                    // color support and protocol version are parsed here, and at 10 or more the
                    // send parameters are read below.
                    if (statusData[headerIndex + 3] >= 13) {
                        colorSupport = ByteResolveUtil.resloveSupportColor(reV, headerIndex);
                        int protocolVersion = ByteResolveUtil.resloveProtocolVersion(reV, headerIndex);
                        // A positive protocol version replaces the head type, e.g. 3 makes
                        // headType 3, which later picks the HEARTBEAT_COMMAND heartbeat; 0 keeps
                        // 2.
                        if (protocolVersion > 0) {
                            headType = protocolVersion;
                        }
                    }
                } catch (Exception e) {
                    // A failed status read is printed and the connect goes on with the head type
                    // found so far.
                    e.printStackTrace();
                }

            }
            // The driver is chosen from printerType and the head type; null means no mapping,
            // which closes the link and fails the connect.
            printerDriver = createPrinterDriver(headType);
            if (printerDriver == null) {
                closeCurrentPrinter();
                callback.onDisConnect();
                return -1;
            }
            if (headType >= 2) {
                try {
                    // Type 775 on BluetoothPrinterDriver gets the software version, which
                    // getSoftwareVersion can now read because the driver exists.
                    if (printerType == 775 && printerDriver instanceof BluetoothPrinterDriver ){
                        String softWareVersion =  getSoftwareVersion();
                        ((BluetoothPrinterDriver)printerDriver).setSoftwareVersion(softWareVersion);
                    }
                    // Any exception in this block, including a print task that is not a
                    // PrinterTaskConfig, is logged and the connect still succeeds with the task's
                    // defaults.
                    PrinterTaskConfig taskConfig = (PrinterTaskConfig) printerDriver.getPrintTask();
                    int index = headerIndex;
                    // Skipped when no status header was found, since the index then stays -1.
                    if (index != -1) {
                        int maxCacheSize = ByteResolveUtil.resloveSingleColorMaxCacheSize(reV, index);
                        int pkSize = ByteResolveUtil.reslovePacketSize(reV, index);
                        taskConfig.setCacheParams(maxCacheSize, pkSize);
                        taskConfig.setColorSupport(colorSupport);

                        if (reV[index + 3] >= 10) {
                            int bytes = ByteResolveUtil.resloveSendPacketLength(reV, index);
                            int sendInterval = ByteResolveUtil.reslovePacketInterval(reV, index);
                            taskConfig.setSendParams(bytes, sendInterval);
                        }

                        // The double-color cache size is applied only when color support was
                        // reported and the task is a DoubleColorTask.
                        if (colorSupport > 0) {
                            int cacheSize = ByteResolveUtil.resloveDoubleColorMaxCacheSize(reV, index);
                            if (printerDriver.getPrintTask() instanceof DoubleColorTask){
                                ((DoubleColorTask)printerDriver.getPrintTask()).setDoubleColorMaxCacheSize(cacheSize);
                            }
                        }
                    }
                } catch (Exception e) {
                    PrintLog.info("JCPrinter", "checkPrinterConnect", "set packet param error");
                }
            }
            printerInfo.refreshData();
            // Success is reported before the heartbeat starts, and a -4 acknowledge is raised
            // through onFirmErrors only after both.
            callback.onConnectSuccess(macAddress);
            // A head type above 2, which only a positive protocol version produces, uses
            // HEARTBEAT_COMMAND and passes the head type; 0 to 2 go through startHeartbeat, which
            // covers only its listed codes.
            if (headType > 2) {
                startHeartbeatTask(connection, callback, PrinterConstants.HEARTBEAT_COMMAND, printerType, headType);
            } else {
                startHeartbeat(callback);
            }
            if (code == -4) {
                callback.onFirmErrors();
            }
            return 0;
        } catch (PrinterException e) {
            callback.onDisConnect();
            return -1;
        }
    }

    /**
     * Closes only the socket and reports the disconnect; printerType and the driver are left as
     * they are, and context is cleared so isSocketConnected stops using it.
     */
    public final void disconnectPrinter() {
        if (!connection.isConnected()) {
            return;
        }
        connection.disconnect();
        printerInfo.refreshData();
        context = null;
        callback.onDisConnect();
    }

    /**
     * Returns 0 when the current route has a live link and -1 otherwise; for sockets it sends a
     * connect instruction and returns its result.
     */
    public int checkConnectState() {
        if (printerType == 99) {
            return isDetongConnected() ? 0 : -1;
        } else if (printerType == 52993) {
            return isZicoxReady() ? 0 : -1;
        } else if (printerType == 53249 || printerType == 53250) {
            // The Xinbei route only checks that a XinbeiPrinter driver is present, without asking
            // the device.
            return (printerDriver != null && printerDriver instanceof XinbeiPrinter) ? 0 : -1;
        } else if (isSocketConnected()) {
            return DataSend.printerConnectInstructionSend(connection.getOutputStream(), connection.getInputStream(), callback, false);
        } else {
            return -1;
        }
    }

    public final boolean isDetongConnected() {
        if (printerDriver == null)
            return false;
        IDzPrinter.PrinterState printerState = ((DetongPrinter) printerDriver).getPrinter().getPrinterState();
        if (printerState == null)
            return false;
        // Any state other than Disconnected and Connecting counts as connected; a null state
        // counts as not connected.
        return !printerState.equals(IDzPrinter.PrinterState.Disconnected)
                && !printerState.equals(IDzPrinter.PrinterState.Connecting);
    }

    public final boolean isZicoxReady() {
        try {
            // Any exception, such as a null driver or one of another type, counts as not ready.
            return ((ZicoxPrinter) printerDriver).getConnectState() == 3;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Layered test: no connection or no streams gives false; then a set context decides; otherwise
     * the heartbeat's answer; with neither, whether the Bluetooth adapter is enabled.
     */
    public final boolean isSocketConnected() {
        if (connection == null) {
            return false;
        }
        if (!connection.isConnected() || connection.getOutputStream() == null || connection.getInputStream() == null) {
            PrintLog.info(JCPrinter.class.getSimpleName(), "isInitForConnectSuccess", "socket连接状态为未连接");
            return false;
        } else {
            if (context != null) {
                return connection.isConnected(context);
            } else {
                if (heartbeatTask != null) {
                    return heartbeatTask.isConnected();
                } else {
                    // This last case checks only that the adapter is on, not the printer link
                    // itself.
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    return bluetoothAdapter.isEnabled();
                }
            }
        }
    }

    /**
     * Maps printerType and the head type to a driver. Exact codes are tried first; otherwise the
     * low 8 bits are cleared and the family picks a driver, rewriting printerType to that family's
     * code. lastPrinterType keeps the code as detected. A family with no mapping, e.g. 6144,
     * returns null.
     */
    public final PrinterDriver createPrinterDriver(int headType) {
        lastPrinterType = printerType;
        switch (printerType) {
            case 256:
            case 257:
            case 258:
                return new StandardPrinterDriver(headType);
            case 260:
            case 262:
                return new AdvancedPrinterDriver(headType);
            case 512:
            case 514:
            case 1536:
                return new NetworkPrinterDriver(headType);
            case 513:
                return new ProPrinterDriver(headType);
            case 768:
            case 769:
            case 770:
                return new LegacyPrinterDriver(headType);
            case 771:
            case 772:
            case 776:
                return new ModernPrinterDriver(headType);
            case 775:
                return new BluetoothPrinterDriver(headType);
            case 1025:
                return new PortablePrinterDriver(headType);
            case 1792:
                return new SerialPrinterDriver(headType);
            case 2049:
            case 2050:
            case 2051:
            case 2052:
                return new PageStylePrinterDriver(headType);
            case 2304:
                return new ColorPrinterDriver(headType);
            case 2560:
                return new ConfigurablePrinterDriver(headType);
            case 2816:
                return new DensityPrinterDriver(headType);
            case 3584:
                return new CompactPrinterDriver(headType);
            case 3840:
                return new TapePrinterDriver(headType);
            case 4096:
                return new BasicPrinterDriver(headType);
            case 4352:
                return new LabelStockPrinterDriver(headType);
            case 4608:
                return new ThermalPrinterDriver(headType);
            case 4864:
                return new RollPrinterDriver(headType);
            case 5120:
                return new CartridgePrinterDriver(headType);
        }
        PrintLog.debug(PrintTaskQueue.class.getSimpleName(), "conn", "走默认配置");
        // Clearing the low byte gives the family, e.g. 773 >> 8 = 3 and 3 << 8 = 768.
        int temp = printerType >> 8;
        temp = temp << 8;
        if (temp == 768) {
            // In family 768 the head type decides: 2 gives 775 with BluetoothPrinterDriver, any
            // other value 771 with ModernPrinterDriver; family 256 works the same way with 260 and
            // 256.
            if (headType == 2) {
                printerType = 775;
                return new BluetoothPrinterDriver(headType);
            } else {
                printerType = 771;
                return new ModernPrinterDriver(headType);
            }
        } else if (temp == 256) {
            if (headType == 2) {
                printerType = 260;
                return new AdvancedPrinterDriver(headType);
            } else {
                printerType = 256;
                return new StandardPrinterDriver(headType);
            }
        } else if (temp == 512 || temp == 1536) {
            printerType = 512;
            return new NetworkPrinterDriver(headType);
        } else if (temp == 1024) {
            printerType = 1024;
            return new PortablePrinterDriver(headType);
        } else if (temp == 1792) {
            printerType = 1792;
            return new SerialPrinterDriver(headType);
        } else if (temp == 2048) {
            printerType = 2049;
            return new PageStylePrinterDriver(headType);
        } else if (temp == 2304) {
            printerType = 2304;
            return new ColorPrinterDriver(headType);
        } else if (temp == 2560) {
            printerType = 2560;
            return new ConfigurablePrinterDriver(headType);
        } else if (temp == 4096) {
            printerType = 4096;
            return new BluetoothPrinterDriver(headType);
        } else if (temp == 2816) {
            printerType = 2816;
            return new DensityPrinterDriver(headType);
        } else if (temp == 4608) {
            printerType = 4608;
            return new ThermalPrinterDriver(headType);
        } else if (temp == 3584) {
            printerType = 3584;
            return new CompactPrinterDriver(headType);
        } else if (temp == 5120) {
            printerType = 5120;
            return new CartridgePrinterDriver(headType);
        } else if (temp == 3840) {
            printerType = 3840;
            return new TapePrinterDriver(headType);
        } else if (temp == 4352) {
            printerType = 4352;
            return new LabelStockPrinterDriver(headType);
        } else if (temp == 4864) {
            printerType = 4864;
            return new RollPrinterDriver(headType);
        }
        return null;
    }

    /**
     * Sends the type command and extracts the reply part that starts with that same command
     * header; returns -1 when no such part is found, otherwise the code parsed by
     * DataCheck.checkPrinterType.
     */
    public final int detectPrinterType() {
        byte clientReplyArray[] = DataSend.printerTypeGetterInstructionSend(connection.getOutputStream(), connection.getInputStream(), PrinterConstants.PRINTER_TYPE_COMMAND, callback, false);
        byte reV[] = DataCheck.parseContainHeadData(clientReplyArray, PrinterConstants.PRINTER_TYPE_COMMAND);
        if (reV == null) {
            return -1;
        }
        return DataCheck.checkPrinterType(reV);
    }

    /**
     * Starts a heartbeat with the default command and head type 0 for the listed codes only; codes
     * not listed, such as 1024 or 4864 produced by createPrinterDriver, get no heartbeat here.
     */
    public final void startHeartbeat(Callback callback) {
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
                startHeartbeatTask(connection, callback, PrinterConstants.HEARTBEAT_COMMAND_DEFAULT, printerType, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the shared heartbeat: the static reference is dropped, HEART_STATUS starts fresh,
     * the heartbeat flag is turned on, and the task runs on the single-thread pool from
     * ThreadUtil.
     */
    public final void startHeartbeatTask(PrinterConnection connection, Callback callback, byte[] command,
                                    int printerType, int headType) {
        if (heartbeatTask != null) {
            heartbeatTask = null;
        }
        PrinterConstants.HEART_STATUS = new HeartStatus();
        heartbeatTask = new HeartbeatTask(connection, callback, command, printerType, headType);
        heartbeatTask.setRunning(true);
        PrintLockManager.getInstance().setHeartbeatEnabled(true);
        ThreadUtil.getSingleThreadPool().execute(heartbeatTask);
    }


    /**
     * Null-safe stream accessors used by the print queue and checkPrinterConnect; both give null
     * while no connection object exists.
     */
    public final InputStream getConnectionInputStream() {
        return connection == null ? null : connection.getInputStream();
    }

    public final OutputStream getConnectionOutputStream() {
        return connection == null ? null : connection.getOutputStream();
    }


    /**
     * Passes the total to the current print task; does nothing without a driver.
     */
    public void setTotalQuantityOfPrints2(int printTaskTotalQuantity) {
        if (printerDriver != null) {
            PrintTask printTask = printerDriver.getPrintTask();
            printTask.setTotalQuantityOfPrints(printTaskTotalQuantity);
        }
    }

    public int getColorSupport() {
        return colorSupport;
    }

    /**
     * Returns -3 for the -100 value, 0 on the Detong and Zicox routes, -1 without a live socket,
     * and otherwise the setter's code with -4 turned into -1.
     */
    public final int applyPrinterDensity(int density) {
        if (density == -100) {
            return -3;
        }
        if (printerType == 99) {
            ((DetongSettings) printerDriver.getPrintTask()).setDensity(density);
            return 0;
        } else if (printerType == 52993) {
            // Zicox takes only 1 to 5, so the value is clamped: 7 becomes 5 and 0 becomes 1.
            int setDensity = density;
            if (density > 5) {
                setDensity = 5;
            }
            if (setDensity < 1) {
                setDensity = 1;
            }

            ((ZicoxPrinter) printerDriver).getPrinter().settingblackness(setDensity);
            return 0;
        } else if (printerDriver != null && isSocketConnected()) {
            // Fills the hardware-version cache first because the setter takes that version as an
            // argument.
            getHardwareVersion();
            // The heartbeat flag is off only around the density exchange.
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int code = printerDriver.getParameterSetter().setPrinterDensity(printerInfo.getPrinterHardwareVersion(),
                    density, connection.getOutputStream(), connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            if (-4 == code) {
                return -1;
            }
            return code;
        } else {
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }
    }

    /**
     * Stores the type in labelType2 before any check, so commitData uses it even when sending
     * fails. Returns the driver's result on the Detong and Zicox routes, -1 without a live socket,
     * and otherwise the printer's code.
     */
    public final int setLabelType2(int type) {
        labelType2 = type;
        if (printerType == 99) {
            return ((DetongSettings) printerDriver.getPrintTask()).setLabelType(type);
        }
        if (printerType == 52993) {
            return ((ZicoxSettings) printerDriver.getPrintTask()).setLabelType(type);
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            // Both version caches are filled first; the setter receives the software version.
            getHardwareVersion();
            getSoftwareVersion();
            int code = -1;
            // Holds DataSend.sendDataLock so this exchange does not interleave with other code
            // sending under the same lock.
            synchronized (DataSend.sendDataLock) {
                 code = printerDriver.getParameterSetter().setLabelType(type,
                        printerInfo.getPrinterSoftwareVersion(), connection.getOutputStream(),
                        connection.getInputStream(), callback);
            }
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return code;
        }else{
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }
    }

    /**
     * True for the three dedicated routes, which do not use the socket protocol; the socket-only
     * methods answer -3 for them.
     */
    public final boolean isSpecialPrinterType() {
        return printerType == 99
                || printerType == 52993
                || printerType == 53249;
    }

    /**
     * Socket route only: expects a driver and a connection and calls straight through with no
     * connection check.
     */
    public final PrinterInfo readPrinterInfo() {
       return printerDriver.getParameterGetter()
                .getPrinterInformation(connection.getOutputStream(), connection.getInputStream(), callback);
    }

    /**
     * Resets printState to STATE_DEFAULT at once and posts the code shifted right by 8 with 3 as
     * second argument, e.g. 5888 arrives as 23, 2304 as 9 and 4352 as 17.
     */
    public final void handleErrorCode(int errorCode, PrintCallback callback) {
        PrintLog.debug(JCPrinter.class.getSimpleName(), "handleErrorCode", errorCode);

        printState = STATE_DEFAULT;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onError(errorCode >> 8, 3);
            }
        });
    }



    /**
     * Acts only when Bluetooth is switched off: it unregisters itself and closes the socket. The
     * other registered actions arrive but do nothing, and any exception, such as from a null
     * connection, is printed and ignored.
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        // Unregisters through the context delivered with the broadcast, before the
                        // disconnect.
                        context.unregisterReceiver(bluetoothReceiver);
                        connection.disconnect();
                        PrintLog.error(JCPrinter.class.getSimpleName(),"onReceive","收到关闭蓝牙广播");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public final void registerBluetoothReceiver(Application application) {
        // Listens for discovery start, ACL disconnect and adapter state changes on the application
        // context.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        application.registerReceiver(bluetoothReceiver, intentFilter);
    }

    /**
     * Public close: the heartbeat is stopped and macAddress emptied first on every route, then the
     * route is chosen by printerType. The Zicox and socket routes report onDisConnect; the Detong
     * and Xinbei routes reset state without it.
     */
    public void close() {
        PrintLog.info("JCPrinter", "close", "外部调用");
        macAddress = "";
        if (heartbeatTask != null) {
            heartbeatTask.setRunning(false);
            heartbeatTask = null;
        }
        if (printerType == 99) { //if为德佟打印机
            // No driver means nothing to close, so only the state is reset.
            if (printerDriver == null) {
                resetConnectionState();
                return;
            }
            PrintLog.info("JCPrinter", "close", "关闭德通打印机");
            if (((DetongPrinter) printerDriver).getPrinter().isPrinterOpened()) {
                ((DetongPrinter) printerDriver).getPrinter().closePrinter();
            }
            resetConnectionState();
            return;

        } else if (printerType == 52993) { //if为芝柯标签打印机
            // zicoxConnected guards the disconnect, so a Zicox driver that never connected is not
            // disconnected.
            if (zicoxConnected) {
                try {
                    ((ZicoxPrinter) printerDriver).disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                zicoxConnected = false;
            }
            resetConnectionState();
            callback.onDisConnect();
            return;
        } else if (printerType == 53249) { //if为新北洋标签打印机
            if (printerDriver == null) {
                resetConnectionState();
                return;
            }
            PrintLog.info("JCPrinter", "close", "关闭新北洋打印机");
            // The Xinbei link is closed through its port; an IOException there is printed and the
            // reset still happens.
            if (((XinbeiPrinter) printerDriver).port != null) {
                try {
                    ((XinbeiPrinter) printerDriver).port.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            resetConnectionState();
            return;
        }

        // With no connection there is nothing to disconnect, but the callback still gets
        // onDisConnect.
        if (connection == null) {
            resetConnectionState();
            callback.onDisConnect();
            return;
        }
        if (connection.isConnected()) {
            connection.disconnect();
        }
        if (printerDriver != null) {
            printerDriver = null;
        }
        resetConnectionState();
        callback.onDisConnect();
    }

    /**
     * Recomputes labelWidth from printerType on every call and returns it. Family 768 (768 to
     * 1023) counts as 8, so 775 gives 8; 1024, 1025, 2049 to 2052 and 4608 give 11.81. Detong
     * reads the width from its settings and keeps the last value if the driver is of another type;
     * -1 and every other code give 8.
     */
    public float getLabelWidth() {
        if (printerType == 256
                || printerType == 260
                || printerType == 262
                || printerType == 257
                || printerType == 258
                || printerType == 512
                || printerType == 514
                || printerType == 513
                || printerType == 2560
                || printerType == 2304
                || printerType == 1536
                || ((printerType >> 8) << 8) == 768) {
            labelWidth = 8;
        } else if (printerType == 1024
                || printerType == 1025
                || printerType == 2049
                || printerType == 2050
                || printerType == 2051
                || printerType == 2052
                || printerType == 4608) {
            labelWidth = 11.81f;
        } else if (printerType == 99) {
            if (printerDriver instanceof DetongPrinter) {
                labelWidth = ((DetongSettings) printerDriver.getPrintTask()).getLabelWidth();
            }
        } else {
            labelWidth = 8;
        }
        return labelWidth;
    }

    /**
     * Delegates unchanged to applyPrinterDensity.
     */
    public int setPrinterDensity2(int density) {
        return applyPrinterDensity(density);
    }

    /**
     * Returns -3 for the dedicated routes, -1 without a driver or live socket, otherwise the
     * density the printer reports.
     */
    public int getPrinterDensity2() {
        PrintLog.info(JCPrinter.class.getSimpleName(), "getPrinterDensity", "getPrinterDensity-打印机类型: " + printerType);
        if (isSpecialPrinterType()) {
            return -3;
        }
        PrintLog.info(JCPrinter.class.getSimpleName(), "getPrinterDensity", "开始判断工厂类是否实例化以及蓝牙socket是否连接");
        // The heartbeat flag is set on even on this early exit.
        if (printerDriver == null || !isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }
        PrintLog.info(JCPrinter.class.getSimpleName(), "getPrinterDensity", "工厂类已实例化以及蓝牙socket已连接-开始暂停心跳");

        // The flag is cleared for the exchange and set on again right after, whatever the result.
        PrintLockManager.getInstance().setHeartbeatEnabled(false);
        int temp = printerDriver.getParameterGetter().getPrinterDensity(connection.getOutputStream(), connection.getInputStream(), callback);
        PrintLockManager.getInstance().setHeartbeatEnabled(true);
        PrintLog.info(JCPrinter.class.getSimpleName(), "getPrinterDensity", "向接口调用方返回浓度-浓度为:" + temp);

        return temp;
    }

    /**
     * Same shape as the density getter: -3 for the dedicated routes, -1 without a live socket,
     * otherwise the printer's code; the flag ends up on in every path past the first check.
     */
    public int setPrinterSpeed2(int speed) {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int code = printerDriver.getParameterSetter().setPrinterSpeed(speed, connection.getOutputStream(),
                    connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return code;
        }

        PrintLockManager.getInstance().setHeartbeatEnabled(true);
        return -1;
    }

    /**
     * Reads the speed the same way; returns -1 with the flag set on when not connected.
     */
    public int getPrinterSpeed2() {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int temp = printerDriver.getParameterGetter().getPrinterSpeed(connection.getOutputStream(),
                    connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return temp;
        }
        PrintLockManager.getInstance().setHeartbeatEnabled(true);
        return -1;
    }

    /**
     * Rejects the dedicated routes with -3 before calling setLabelType2 and turns a -4 from the
     * printer into -1.
     */
    public int setLabelTypeChecked(int type) {
        if (isSpecialPrinterType()) {
            return -3;
        }
        int res = setLabelType2(type);
        if (res == -4) {
            return -1;
        }
        return res;
    }

    /**
     * Calibration setter with the usual codes; fills the software-version cache before sending.
     */
    public int setPositioningCalibration2(int type) {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            getSoftwareVersion();
            int code = printerDriver.getParameterSetter().setPositioningCalibration(type, connection.getOutputStream(),
                    connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return code;
        }
        PrintLockManager.getInstance().setHeartbeatEnabled(true);
        return -1;
    }

    /**
     * Reads the label type from the printer; the hardware-version cache is filled before the
     * heartbeat flag is cleared.
     */
    public int getLabelTypeFromPrinter() {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            getHardwareVersion();
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int code = printerDriver.getParameterGetter().getLabelType(connection.getOutputStream(), connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return code;
        }
        PrintLockManager.getInstance().setHeartbeatEnabled(true);
        return -1;
    }

    /**
     * False whenever there is no driver or live socket, otherwise the driver's own answer.
     */
    public boolean isSupportPrintHistory() {
        if (printerDriver != null && isSocketConnected()) {
            return printerDriver.getParameterGetter().isSupportGetPrinterHistory();
        }
        return false;
    }


    /**
     * Same gate as isSupportPrintHistory, asking the driver whether RFID success counts can be
     * read.
     */
    public boolean isSupportRfid() {
        if (printerDriver != null && isSocketConnected()) {
            return printerDriver.getParameterGetter().isSupportGetPrinterSuccessRfid();
        } else {
            return false;
        }
    }


    /**
     * 获取打印历史记录
     **/
    public HashMap<String, Object> getPrintingHistory2() {
        // Stays empty and goes into the result under "rfidHistoryMetres" when nothing is read.
        List<HashMap> list = new ArrayList<>();
        HashMap<String, Object> res = new HashMap<>(2);
        // The software version is loaded before the driver is asked whether history is supported.
        getSoftwareVersion();
        // Status -3 marks no support and -1 no link; in the supported, connected case the driver's
        // map is returned as it comes.
        if (!isSupportPrintHistory()) {
            res.put("rfidHistoryMetresStatusCode", -3);
            res.put("rfidHistoryMetres", list);
        } else {
            if (printerDriver != null && isSocketConnected()) {
                PrintLockManager.getInstance().setHeartbeatEnabled(false);
                res = printerDriver.getParameterGetter().getPrintingHistory(connection.getOutputStream(), connection.getInputStream(), callback);
                PrintLockManager.getInstance().setHeartbeatEnabled(true);
            } else {
                res.put("rfidHistoryMetresStatusCode", -1);
                res.put("rfidHistoryMetres", list);
            }
        }
        return res;
    }

    /**
     * Returns seven fixed keys; the numeric ones are -3 for the dedicated routes and -1 without a
     * live socket, with the string ones empty. The heartbeat flag is cleared at entry and set on
     * again before each return.
     */
    public HashMap getRfidParameter() {
        PrintLockManager.getInstance().setHeartbeatEnabled(false);
        HashMap hashMap = new HashMap(7);
        if (isSpecialPrinterType()) { //if为特殊打印机
            hashMap.put("RfidUuid", "");
            hashMap.put("RfidBarCode", "");
            hashMap.put("RfidBatchSerialNumber", "");
            hashMap.put("RfidAllPaperMetres", -3);
            hashMap.put("RfidUsedPaperMetres", -3);
            hashMap.put("RfidConsumablesType", -3);
            hashMap.put("RfidDefaultState", -3);
        } else {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            if (printerDriver == null || !isSocketConnected()) {
                hashMap.put("RfidUuid", "");
                hashMap.put("RfidBarCode", "");
                hashMap.put("RfidBatchSerialNumber", "");
                hashMap.put("RfidAllPaperMetres", -1);
                hashMap.put("RfidUsedPaperMetres", -1);
                hashMap.put("RfidConsumablesType", -1);
                hashMap.put("RfidDefaultState", -1);
            } else {
                getHardwareVersion();
                // The hardware version is read before taking the send lock, and the getter
                // receives it.
                synchronized (DataSend.sendDataLock) {
                    hashMap =
                            printerDriver.getParameterGetter().getPrinterRfidParameter(connection.getOutputStream(), connection.getInputStream(), callback, printerInfo.getPrinterHardwareVersion());
                }
                PrintLockManager.getInstance().setHeartbeatEnabled(true);
                return hashMap;
            }
        }
        PrintLockManager.getInstance().setHeartbeatEnabled(true);
        return hashMap;
    }

    /**
     * List form of getRfidParameter: the fallback cases return a one-element list with the same
     * seven keys, the connected case whatever list the driver returns.
     */
    public List<HashMap> getRfidParameters() {
        PrintLockManager.getInstance().setHeartbeatEnabled(false);
        List<HashMap> rfidList = new ArrayList<>();
        HashMap rfidParameters = new HashMap(7);
        if (isSpecialPrinterType()) { //if为特殊打印机
            rfidParameters.put("RfidUuid", "");
            rfidParameters.put("RfidBarCode", "");
            rfidParameters.put("RfidBatchSerialNumber", "");
            rfidParameters.put("RfidAllPaperMetres", -3);
            rfidParameters.put("RfidUsedPaperMetres", -3);
            rfidParameters.put("RfidConsumablesType", -3);
            rfidParameters.put("RfidDefaultState", -3);
            rfidList.add(rfidParameters);
        } else {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            if (printerDriver == null || !isSocketConnected()) {
                rfidParameters.put("RfidUuid", "");
                rfidParameters.put("RfidBarCode", "");
                rfidParameters.put("RfidBatchSerialNumber", "");
                rfidParameters.put("RfidAllPaperMetres", -1);
                rfidParameters.put("RfidUsedPaperMetres", -1);
                rfidParameters.put("RfidConsumablesType", -1);
                rfidParameters.put("RfidDefaultState", -1);
                rfidList.add(rfidParameters);
            } else {
                getHardwareVersion();
                synchronized (DataSend.sendDataLock) {
                    rfidList = printerDriver.getParameterGetter()
                            .getPrinterRfidParameters(connection.getOutputStream(), connection.getInputStream(), callback, printerInfo.getPrinterHardwareVersion());
                }
                PrintLockManager.getInstance().setHeartbeatEnabled(true);
                return rfidList;
            }
        }
        PrintLockManager.getInstance().setHeartbeatEnabled(true);
        return rfidList;
    }


    /**
     * Three keys; -3 when isSupportRfid answers false, -1 without a live socket. isSupportRfid is
     * already false without a driver or live socket, so the -1 branch applies only if the link
     * drops between the two checks.
     */
    public HashMap getRfidSuccessTimes() {
        HashMap rfidHashMap = new HashMap(3);
        getSoftwareVersion();
        if (!isSupportRfid()) {
            rfidHashMap.put("RfidDefaultState", -3);
            rfidHashMap.put("RfidReadTotalNumber", -3);
            rfidHashMap.put("RfidReadSuccessNumber", -3);
            return rfidHashMap;
        } else {
            if (printerDriver == null || !isSocketConnected()) {
                rfidHashMap.put("RfidDefaultState", -1);
                rfidHashMap.put("RfidReadTotalNumber", -1);
                rfidHashMap.put("RfidReadSuccessNumber", -1);
                return rfidHashMap;
            }
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            synchronized (DataSend.sendDataLock) {
                rfidHashMap
                        = printerDriver.getParameterGetter().getPrinterRfidSuccessTimes(connection.getOutputStream(), connection.getInputStream(), callback);
                PrintLockManager.getInstance().setHeartbeatEnabled(true);
                return rfidHashMap;
            }
        }
    }

    /**
     * Three groups. 512, 513 and 514 need hardware version 3.0 or higher, e.g. 2.5 gives false.
     * Family 768 plus 2816, 4608 and 4096 return the stored flag when getIsSupportGetPrinterInfo
     * is 0 and true otherwise. The listed codes further down re-read printer info and force
     * support to true when that value is not 0, else return the stored flag. Every other code
     * gives false.
     */
    public boolean isRfidSupported() {
        if (printerType == 512
                || printerType == 514
                || printerType == 513) { // 需要判断打印机硬件版本
            getHardwareVersion();
            return printerInfo.getPrinterHardwareVersionNumber() >= 3.0;
        } else if (isSeries3()
                || printerType == 2816
                || printerType == 4608
                || printerType == 4096
        ) {
            if (printerInfo.getIsSupportGetPrinterInfo() == 0) {
                return printerInfo.isSupportRfid();
            }
            return true;
        } else if (printerType == 1024
                || printerType == 1792
                || printerType == 3840
                || printerType == 4352
                || printerType == 3584
                || printerType == 5120
                || printerType == 1025
                || printerType == 2049
                || printerType == 2050
                || printerType == 2051
                || printerType == 2052
                || printerType == 2304
                || printerType == 2560
                || printerType == 4864
        ) {
            if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
                PrinterInfo temp = readPrinterInfo();
                printerInfo.setData(temp);
                printerInfo.setSupportRfid(true);
            }
            return printerInfo.isSupportRfid();
        } else {
            return false;
        }
    }

    /**
     * Print-mode setter: -3 for the dedicated routes, -1 without a live socket, otherwise the
     * printer's code, which startJob2 maps from -3, -2 and -1 to caller errors.
     */
    public int setPrintMode2(int type) {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int code = printerDriver.getParameterSetter().setPrintMode(type, connection.getOutputStream(), connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return code;
        }
        return -1;
    }

    /**
     * Any exception while asking is printed and read as no support; both commit paths consult this
     * before attaching EPC data.
     */
    public boolean isSupportWriteRfid() {
        try {
            if (printerDriver == null) {
                return false;
            }
            if (!isSocketConnected()) {
                return false;
            }
            return printerDriver.getParameterGetter().isPrinterSupportWriteRfid();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Print-mode getter: -3 for the dedicated routes, -1 without a live socket, otherwise the
     * printer's code.
     */
    public int getPrintMode2() {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int code = printerDriver.getParameterGetter().getPrintMode(connection.getOutputStream(), connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return code;
        }
        return -1;
    }

    /**
     * Answers -3 both for the dedicated routes and when there is no live socket.
     */
    public int setPrinterLanguage2(int type) {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int temp = printerDriver.getParameterSetter().setPrinterLanguage(type, connection.getOutputStream(),
                    connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return temp;
        }
        return -3;
    }

    /**
     * Returns -3 when isSupportSetMaterial2 says no, which covers the dedicated routes and no
     * driver, otherwise the setter's code with -4 turned into -1; the heartbeat flag is cleared
     * around the call.
     */
    public int setLabelMaterialChecked(int type) {
        if (!isSupportSetMaterial2()) {
            return -3;
        }
        PrintLockManager.getInstance().setHeartbeatEnabled(false);
        int temp = setLabelMaterial2(type);
        PrintLockManager.getInstance().setHeartbeatEnabled(true);
        if (temp == -4) {
            return -1;
        }
        return temp;
    }

    /**
     * Expects a non-null driver and connection from the caller.
     */
    public final int setLabelMaterial2(int type) {
        if (isSpecialPrinterType()) {
            return -3;
        }
        return printerDriver.getParameterSetter().setLabelMaterial(type, connection.getOutputStream(), connection.getInputStream(), callback);
    }

    /**
     * Language getter: -3 for the dedicated routes, -1 without a live socket.
     */
    public int getPrinterLanguage2() {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int temp = printerDriver.getParameterGetter().getPrinterLanguage(connection.getOutputStream(),
                    connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return temp;
        }
        return -1;
    }

    /**
     * False for the dedicated routes or no driver; otherwise the driver's answer, with no
     * connection check.
     */
    public boolean isSupportSetMaterial2() {
        if (isSpecialPrinterType()) {
            return false;
        }
        if (printerDriver == null) {
            return false;
        }
        return printerDriver.getParameterGetter().isSupportSetMaterial();
    }

    /**
     * Sends the auto shut-down value; -3 for the dedicated routes, -1 without a live socket,
     * otherwise the printer's code.
     */
    public int setAutoShutDownTime(int type) {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int temp = printerDriver.getParameterSetter().setPrinterAutoShutDownTime(type, connection.getOutputStream(),
                    connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return temp;
        }
        return -1;
    }

    /**
     * Reads the auto shut-down value with the same codes as the setter.
     */
    public int getAutoShutDownTime2() {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int temp = printerDriver.getParameterGetter().getAutoShutDownTime(connection.getOutputStream(),
                    connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return temp;
        }
        return -1;
    }

    /**
     * Sends the reset through the parameter setter; same return codes.
     */
    public int resetPrinter() {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int temp = printerDriver.getParameterSetter().setPrinterReset(connection.getOutputStream(),
                    connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return temp;
        }
        return -1;
    }

    /**
     * Volume setter; same return codes.
     */
    public int setVolumeLevel2(int level) {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int temp = printerDriver.getParameterSetter().setVolumeLevel(level, connection.getOutputStream(),
                    connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return temp;
        }
        return -1;
    }

    /**
     * Returns what getPrinterElectricity reads; same return codes.
     */
    public int getPrinterElectricity2() {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            int temp = printerDriver.getParameterGetter().getPrinterElectricity(connection.getOutputStream(),
                    connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return temp;
        }
        return -1;
    }

    /**
     * Returns -3 for the dedicated routes, but 0 rather than -1 when there is no live socket or
     * the exchange throws; the heartbeat flag is set on again in finally.
     */
    public int getAreaCode2() {
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            synchronized (DataSend.sendDataLock) {
                try {
                    int temp = printerDriver.getParameterGetter().getAreaCode(connection.getOutputStream(),
                            connection.getInputStream(), callback);
                    return temp;
                } catch (Exception e) {
                    return 0;
                } finally {
                    PrintLockManager.getInstance().setHeartbeatEnabled(true);
                }
            }
        }
        return 0;
    }

    /**
     * Cached read: a value other than "-1" or "-2" in printerInfo is returned with no I/O, and
     * Zicox always answers "-3". Detong takes the version from its SDK's printer info; the socket
     * route reads the whole printer info and copies it, or asks for the version alone when that
     * info reports -3.
     */
    public String getSoftwareVersion() {
        if (printerType == 52993) {
            return "-3";
        }
        if (printerInfo.getPrinterSoftwareVersion().equals("-1") || printerInfo.getPrinterSoftwareVersion().equals("-2")) {
            if (printerType == 99) {
                // A Detong printer that is not connected stores and returns "-1".
                if (checkConnectState() != 0) {
                    printerInfo.setPrinterSoftwareVersion("-1"); //默认值
                    return printerInfo.getPrinterSoftwareVersion();
                }
                String temp = ((DetongPrinter) printerDriver).getPrinter().getPrinterInfo().softwareVersion;
                if (TextUtils.isEmpty(temp)) {
                    printerInfo.setPrinterSoftwareVersion("-1"); //默认值
                    return printerInfo.getPrinterSoftwareVersion();
                }
                printerInfo.setPrinterSoftwareVersion(temp);
            } else {
                // No driver or socket stores "-1", so the next call tries again.
                if (printerDriver == null || !isSocketConnected()) {
                    printerInfo.setPrinterSoftwareVersion("-1");
                } else {
                    PrintLockManager.getInstance().setHeartbeatEnabled(false);
                    PrinterInfo info = readPrinterInfo();
                    // A -3 answer to the info request switches to the dedicated version query.
                    if (info.getIsSupportGetPrinterInfo() == -3) {
                        printerInfo.setPrinterSoftwareVersion(printerDriver.getParameterGetter().getPrinterSoftWareVersion(connection.getOutputStream(),
                                connection.getInputStream(), callback));
                    } else {
                        printerInfo.setData(info);
                    }
                    PrintLockManager.getInstance().setHeartbeatEnabled(true);
                }
            }
        }
        return printerInfo.getPrinterSoftwareVersion();
    }

    /**
     * Integer division, so 768 to 1023 count as series 3, e.g. 775 / 256 = 3, while 99 gives 0.
     */
    public final boolean isSeries3() {
        int temp = printerType / 256;
        return temp == 3;
    }

    /**
     * Returns the cached serial unless it is null or a "-1", "-2" or "-3" value, and Zicox answers
     * "-3". Detong uses the deviceName field of its SDK printer info. The socket route needs a
     * software version that parses as a number, e.g. "3.12", and answers "-1" for an empty or
     * unparseable one such as "V3".
     */
    public String getSerialNumber() {
        if (printerType == 52993) {
            return "-3";
        }
        if (serialNumber != null && !"-2".equals(serialNumber) && !"-1".equals(serialNumber) && !"-3".equals(serialNumber)) {
            return serialNumber;
        }
        if (printerType == 99) {
            if (printerDriver == null) {
                return "-1";
            }
            // Stored even when empty, since an empty string is not one of the not-cached values.
            return serialNumber = ((DetongPrinter) printerDriver).getPrinter().getPrinterInfo().deviceName;
        }
        if (printerDriver != null && isSocketConnected()) {
            getSoftwareVersion();
            if (TextUtils.isEmpty(printerInfo.getPrinterSoftwareVersion())) {
                return "-1";
            }
            try {
                Double.parseDouble(printerInfo.getPrinterSoftwareVersion().trim());
            } catch (NumberFormatException e) {
                return "-1";
            }
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            serialNumber = printerDriver.getParameterGetter().getPrinterSn(connection.getOutputStream(),
                    connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return serialNumber;
        }
        return "-1";
    }

    /**
     * Same cache rules as getSoftwareVersion for the hardware version, with an extra null-driver
     * check on the Detong route that returns "-1" without storing it.
     */
    public String getHardwareVersion() {
        if (printerType == 52993) {
            return "-3";
        }
        if (printerInfo.getPrinterHardwareVersion().equals("-1") || printerInfo.getPrinterHardwareVersion().equals("-2")) {
            if (printerType == 99) {
                if (checkConnectState() != 0) {
                    printerInfo.setPrinterHardwareVersion("-1"); //默认值
                    return printerInfo.getPrinterHardwareVersion();
                }
                if (printerDriver == null) {
                    return "-1";
                }
                String temp = ((DetongPrinter) printerDriver).getPrinter().getPrinterInfo().deviceVersion;
                if (TextUtils.isEmpty(temp)) {
                    printerInfo.setPrinterHardwareVersion("-1"); //默认值
                    return printerInfo.getPrinterHardwareVersion();
                }
                printerInfo.setPrinterHardwareVersion(temp);
            } else {
                if (printerDriver == null || !isSocketConnected()) {
                    printerInfo.setPrinterHardwareVersion("-1");
                } else {
                    PrintLockManager.getInstance().setHeartbeatEnabled(false);
                    PrinterInfo info = readPrinterInfo();
                    if (info.getIsSupportGetPrinterInfo() == -3) {
                        printerInfo.setPrinterHardwareVersion(printerDriver.getParameterGetter().getPrinterHardWareVersion(connection.getOutputStream(),
                                connection.getInputStream(), callback));
                    } else {
                        printerInfo.setData(info);
                    }
                    PrintLockManager.getInstance().setHeartbeatEnabled(true);
                }
            }
        }
        return printerInfo.getPrinterHardwareVersion();
    }

    /**
     * Cached unless null, "-3" or "-1"; any other value, including "-2", counts as cached. Zicox
     * answers "-3", Detong reads its SDK printer info, and the socket route asks the printer after
     * filling the hardware-version cache.
     */
    public String getBluetoothAddress() {
        if (printerType == 52993) {
            return "-3";
        }
        if (deviceAddress != null && !deviceAddress.equals("-3") && !deviceAddress.equals("-1")) {
            return deviceAddress;
        }
        if (printerType == 99) {
            if (printerDriver == null) {
                return "-1";
            }
            deviceAddress = ((DetongPrinter) printerDriver).getPrinter().getPrinterInfo().deviceAddress;
            return deviceAddress;
        }
        if (printerDriver != null && isSocketConnected()) {
            PrintLockManager.getInstance().setHeartbeatEnabled(false);
            getHardwareVersion();
            deviceAddress = printerDriver.getParameterGetter().getPrinterBluetoothAddress(connection.getOutputStream(),
                    connection.getInputStream(), callback);
            PrintLockManager.getInstance().setHeartbeatEnabled(true);
            return deviceAddress;
        }
        return "-1";
    }


    /**
     * Delegates to the queue; the finally block leaves printState at STATE_DEFAULT whatever
     * happened, even after an exception.
     */
    public boolean cancelPrint() {

        try {
            if (printTaskQueue == null) return false;
            return printTaskQueue.cancelPrint();
        } finally {
            printState = STATE_DEFAULT;
        }
    }


    /**
     * Same pattern for ending a job: the queue ends it and the finally block returns printState to
     * STATE_DEFAULT.
     */
    public boolean endPrint() {
        try {
            if (printTaskQueue == null) return false;
            return printTaskQueue.endPrint();
        } finally {
            printState = STATE_DEFAULT;
        }
    }

    /**
     * Last label type set by setLabelType2 or by the Detong and Zicox branches of startJob2;
     * commitData passes it to generatePageData for every page.
     */
    public int labelType2;

    /**
     * Steps run in a fixed order: label type, print mode, density, color, then the queue for the
     * driver's category. Any failure after the state check and before the density step goes
     * through handleErrorCode and ends the call with printState back at STATE_DEFAULT.
     */
    public void startJob2(int quality, int type, int mode, boolean enableDarkness, int printColorType, PrintCallback callback) {
        // Without a driver the job fails with 5888, which the caller sees as 23.
        if (printerDriver == null) {
            handleErrorCode(5888, callback);
            return;
        }
        PrintLog.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-进入方法");
        // Cleared for the job; setLabelType2 and setPrintMode2 set the flag on again on return, so
        // it is cleared once more before the density step and stays off when the queue starts.
        PrintLockManager.getInstance().setHeartbeatEnabled(false);
        PrintLog.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + printState);
        // A second start while a job runs is refused with 9; the running job's state is left
        // alone, so handleErrorCode is not used here.
        if (printState != STATE_DEFAULT) {
            PrintLog.info(JCPrinter.class.getSimpleName(), "startJob", "failed to start job cause of wrong state:" + printState);
            mainHandler.post(() -> {
                if (callback != null)
                    callback.onError(2304 >> 8, 3);
            });
            return;
        }
        // State and printCallback are set before any step, so each later failure goes through
        // handleErrorCode, which puts the state back.
        this.printState = STATE_PRINTING;
        this.printCallback = callback;
        int code = -1;
        if (printerType == 99) {
            labelType2 = type;
            code = ((DetongSettings) printerDriver.getPrintTask()).setLabelType(type);
        } else if (printerType == 52993) {
            labelType2 = type;
            code = ((ZicoxSettings) printerDriver.getPrintTask()).setLabelType(type);
        } else if (printerType == 53249) {
            // The Xinbei branch does not store labelType2.
            code = ((XinbeiSettings) printerDriver.getPrintTask()).setLabelType(type);
        } else {
            try {
                // Socket route: an exception from the exchange ends the job with 23.
                code = setLabelType2(type);
            } catch (Exception e) {
                PrintLog.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + e.getMessage());
                handleErrorCode(5888, callback);
                return;
            }
            // On -1 a reset command is written; a failed write or a socket that is then gone gives
            // 23, otherwise code stays -1 and the switch below reports 9.
            if (code == -1) {
                try {
                    OutputStream outputStream = getConnectionOutputStream();
                    outputStream.write(PrinterConstants.RESET_COMMAND);
                } catch (Exception e) {
                    handleErrorCode(5888, callback);
                    return;
                }
                if (!isSocketConnected()) {
                    handleErrorCode(5888, callback);
                    return;
                }
            }
        }


        // Label-type result to caller code: -4 gives 17, -3 gives 16, -2 and -1 give 9; 0 and any
        // other value continue.
        switch (code) {
            case -4:
                handleErrorCode(4352, callback);
                return;
            case -3:
                handleErrorCode(4096, callback);
                return;
            case -2:
            case -1:
                handleErrorCode(2304, callback);
                return;
        }

        int res = -1;
        // The Detong and Zicox routes skip the print-mode step.
        if (printerType == 99 || printerType == 52993) {
            res = 0;
        } else if (printerType == 53249) {
            res = ((XinbeiPrinter) printerDriver).setPrintMode(mode) ? 0 : -1;
        } else {
            res = setPrintMode2(mode);
        }

        // Print-mode result: -3 gives 31, -2 gives 9, -1 gives 18.
        switch (res) {
            case -3:
                handleErrorCode(7936, callback);
                return;
            case -2:
                handleErrorCode(2304, callback);
                return;
            case -1:
                handleErrorCode(4608, callback);
                return;
        }

        // Density is sent only when enableDarkness is true; otherwise darknessCode stays 0 and the
        // job goes on.
        int darknessCode = 0;
        PrintLockManager.getInstance().setHeartbeatEnabled(false);
        if (enableDarkness) {
            if (printerType == 99) {
                ((DetongSettings) printerDriver.getPrintTask()).setDensity(quality);
            } else if (printerType == 52993) {
                // Same 1-to-5 clamp as applyPrinterDensity.
                int setDensity = quality;
                if (quality > 5) {
                    setDensity = 5;
                }
                if (quality < 1) {
                    setDensity = 1;
                }
                ((ZicoxPrinter) printerDriver).getPrinter().settingblackness(setDensity);


            } else if (printerType != 53249) {
                // The socket route passes the cached hardware version and the connection callback,
                // not the job callback.
                darknessCode = printerDriver.getParameterSetter().setPrinterDensity(printerInfo.getPrinterHardwareVersion(),
                        quality, connection.getOutputStream(), connection.getInputStream(), this.callback);
            } else if (quality < 0 || quality > 30) {
                // Xinbei takes 0 to 30; e.g. 31 or -1 give -3 without contacting the printer.
                darknessCode = -3;
            } else {
                darknessCode = ((XinbeiSettings) printerDriver.getPrintTask()).setDensity(quality) ? 0 : -1;
            }
        }


        // -4 and -3 go straight to the job callback as 19 and 30, on the current thread with the
        // current printState, and the job goes on; -2 and -1 end it with 9.
        switch (darknessCode) {
            case -4:
                callback.onError(19, printState);
                break;
            case -3:
                callback.onError(30, printState);
                break;
            case -2:
            case -1:
                handleErrorCode(2304, callback);
                return;
        }

        // The category decides how pages flow; the color setting below applies only to
        // DoubleColorTask tasks.
        int printerCategory = printerDriver.getPrintCategory();

        if(printerDriver.getPrintTask() instanceof DoubleColorTask) {

            // A request for color type 1 on a printer without color support is downgraded to 0
            // rather than refused.
            if (colorSupport == 0 && printColorType == 1) {
                PrintLog.info("JCPrinter", "startJob", "不支持双色打印设置为单色打印color:" + printColorType);
                printColorType = 0;
            }
            ((DoubleColorTask) printerDriver.getPrintTask()).setPrintColorType(printColorType);
        }

        // Categories 0, 1 and unknown ones use the polling loop and send the start command once it
        // is running; 2 and 3 use the callback-driven loop, which sends the start command itself.
        switch (printerCategory){
            case 0:
            case 1:
                printTaskQueue.waitDataCommit();
                printTaskQueue.startJob();
                break;
            case 2:
                printTaskQueue.waitDataCommitNew();
                break;
            case 3:
                printTaskQueue.waitDataCommitNew();
                break;
            default:
                printTaskQueue.waitDataCommit();
                printTaskQueue.startJob();
                break;
        }
    }

    /**
     * Takes page data, per-page JSON info and optional EPC strings; all three lists must be
     * non-null.
     */
    public void commitData2(List<String> strData, List<String> printInfo, List<String> listEpc) {
        PrintLog.debug(JCPrinter.class.getSimpleName(), "commitData", "print size " + strData.size());
        // Accepted while printing or paused; any other state drops the data silently.
        if (this.printState == STATE_PAUSE) {
            PrintLog.debug(JCPrinter.class.getSimpleName(), "commitData", "点击了pause正在提交数据");
        } else if (this.printState != STATE_PRINTING) {
            return;
        }

        boolean isError = false;

        // An empty data or info list returns silently; differing sizes report 6 to the job
        // callback and queue nothing, e.g. 3 pages with 2 info strings. An empty EPC list is
        // allowed, otherwise its size must match too.
        if (!strData.isEmpty() && !printInfo.isEmpty()) {
            if (strData.size() != printInfo.size()) {
                isError = true;
                if (printCallback != null)
                    printCallback.onError(6, 0);
            }

            if (!listEpc.isEmpty()) {
                if (strData.size() != listEpc.size()) {
                    isError = true;
                    if (printCallback != null)
                        printCallback.onError(6, 0);
                }
            }
        } else {
            return;
        }

        if (isError) return;

        // The queue stops early on an error or ending state, so pages before that point stay
        // queued.
        printTaskQueue.commitData(strData.toArray(new String[0]), printInfo.toArray(new String[0]), listEpc.toArray(new String[0]));
    }

    /**
     * final, so one queue serves every job of this object and its page counter, deque and lock
     * outlive single jobs.
     */
    public final PrintTaskQueue printTaskQueue = new PrintTaskQueue();


    /**
     * 位图打印commit
     */
    public void commitBitmapData(int zmString, Bitmap sourceImg, int rotation, int pageHeight, int printQuantity, int offsetLeft, int offsetTop, int outputWidth, int outputHeight, String epc) {
        PrintLog.debug(JCPrinter.class.getSimpleName(), "commitData", "");
        // Bitmap pages are accepted only in STATE_PRINTING, not while paused as commitData2
        // allows.
        if (this.printState != STATE_PRINTING) {
            return;
        }
        if (sourceImg == null) {
            return;
        }
        printTaskQueue.commitBitmapData(zmString, sourceImg, rotation, pageHeight, printQuantity, offsetLeft, offsetTop, outputWidth, outputHeight, epc);
    }

    /**
     * Inner class, so it reads and writes the outer printState, printerDriver, printExecutor and
     * printCallback. Pages wait in pageQueue until a loop on printExecutor hands them to the
     * driver's print task.
     */
    public class PrintTaskQueue {
        /**
         * Unbounded double-ended queue: new pages go to the tail, and unfinished or failed pages
         * are put back at the head so they go first.
         */
        public final LinkedBlockingDeque<PagePrintTask> pageQueue = new LinkedBlockingDeque<>();
        /**
         * Monitor a paused polling loop waits on; waitDataCommit and cancelPrint notify it.
         */
        public final Object lock = new Object();
        /**
         * Number for the next page, reset to 1 by each waitDataCommit and waitDataCommitNew and
         * sent to the caller with onBufferFree.
         */
        public final AtomicInteger pageCounter = new AtomicInteger();
        /**
         * Handed to the driver's print task by startJob, endPrint and cancelPrint; forwards events
         * to printCallback, the job callback from startJob2.
         */
        public final PrintCallback taskCallback = new PrintCallback() {
            @Override
            public void onError(int errorCode) {
                PrintLog.error(PrintTaskQueue.class.getSimpleName(), "onError", "error code " + Integer.toHexString(errorCode));

                // STATE_ERROR is set first so commitData stops adding pages while the error is
                // handled.
                printState = STATE_ERROR;

                // Errors that ERROR_CHECKER does not call recoverable also cancel the job on the
                // printer; recoverable ones skip that but still stop the queue.
                if (!PrinterConstants.ERROR_CHECKER.isRecoverable(errorCode)) {
                    PrintTaskQueue.this.cancelPrint();
                }
                // Back to STATE_DEFAULT in both cases, which makes the polling loop exit and lets
                // startJob2 run again.
                printState = STATE_DEFAULT;
                if (printExecutor != null) printExecutor.shutdownNow();

                // Delivered on the main thread as code >> 8 with 3, e.g. 1540 arrives as 6.
                mainHandler.post(() -> printCallback.onError(errorCode >> 8, 3));
            }

            @Override
            public void onError(int errorCode, int params) {

            }

            @Override
            public void onBufferFree(int taskIndex, int freeRoom) {
                printCallback.onBufferFree(taskIndex, freeRoom);
            }

            @Override
            public void onProgress(int printType, int index, HashMap<String, Object> params) {
                printCallback.onProgress(printType,index, params);
            }

            @Override
            public void onCancelJob(boolean success) {
                printCallback.onCancelJob(success);
            }
        };

        /**
         * Builds one page from a bitmap through the driver's print task and queues it, numbered
         * from pageCounter.
         */
        public void commitBitmapData(int zmString, Bitmap sourceImg, int rotation, int pageHeight, int printQuantity, int offsetLeft, int offsetTop, int outputWidth, int outputHeight, String epc) {
            //分页打印的内容
            if (sourceImg == null) {
                return;
            }
            Object pageData = printerDriver.getPrintTask().generatePageData(zmString, sourceImg, rotation, pageHeight, printQuantity, offsetLeft, offsetTop, outputWidth, outputHeight);

            // getAndAdd returns the current number, so the first page after waitDataCommit is 1.
            PagePrintTask printPageTask = new PagePrintTask(pageCounter.getAndAdd(1), pageData, printQuantity);
            printPageTask.height = pageHeight;


            //支持rfid
            if (isSupportWriteRfid() && epc != null && epc.length() != 0) {
                // EPC is attached only when the driver can write RFID and the string is non-empty;
                // a string that convertRFIDStringToBytes rejects reports 1543, seen by the caller
                // as 6, and the page is dropped.
                try {
                    PrintLog.debug(JCPrinter.class.getSimpleName(), "commitData", "epc: " + epc);
                    byte[] rfidBuffer = ByteUtil.convertRFIDStringToBytes(epc);
                    printPageTask.rfidData = rfidBuffer;
                } catch (NumberFormatException e) {
                    taskCallback.onError(1543);
                    return;
                }
            }

            try {
                PrintLog.debug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + printPageTask);
                // The deque is unbounded, so add does not block; an exception is only logged and
                // the page is lost.
                this.pageQueue.add(printPageTask);
            } catch (Exception e) {
                PrintLog.debug(PrintTaskQueue.class.getSimpleName(), "commitData", e);
            }
        }

        /**
         * Queues one page per string, in order; arrays of different lengths return without queuing
         * anything.
         */
        public void commitData(@NonNull String strData[], @NonNull String printInfo[], @NonNull String listEpc[]) {
            PrintLog.debug(JCPrinter.class.getSimpleName(), "commitData", "进入commitData " + strData);
            if (strData.length != printInfo.length) {
                return;
            }
            for (int i = 0; i < strData.length; i++) {
                // Checked before each page, so an error or end partway leaves the earlier pages
                // queued and skips the rest.
                if (printState == STATE_ERROR || printState == STATE_ENDING || printerDriver == null) {
                    break;
                }
                //分页打印的内容
                Object pageData = printerDriver.getPrintTask().generatePageData(strData[i], printInfo[i], JCPrinter.this.labelType2);

                // The quantity comes from the same info JSON; a parse failure there gives 0, and
                // the height parse below then fails with 1540.
                PagePrintTask printPageTask = new PagePrintTask(pageCounter.getAndAdd(1), pageData, getPrintQuantity(printInfo[i]));


                try {
                    // Expected info shape:
                    // {"printerImageProcessingInfo":{"width":..,"height":..,"printQuantity":..}}.
                    // An absent object or key throws and reports 1540, seen by the caller as 6,
                    // and this page and all later ones are not queued.
                    JSONObject printerImageProcessingInfo = new JSONObject(printInfo[i]).getJSONObject("printerImageProcessingInfo");
                    // The width is read only so that info without a width is rejected; its value
                    // is not used.
                    printerImageProcessingInfo.getInt("width");
                    printPageTask.height = printerImageProcessingInfo.getInt("height");
                } catch (JSONException e) {
                    taskCallback.onError(1540);
                    return;
                } catch (NullPointerException e) {
                    taskCallback.onError(1540);
                    return;
                }


                //支持rfid
                if (isSupportWriteRfid() && listEpc.length != 0) {
                    // EPC strings are matched to pages by index, relying on commitData2 having
                    // checked the list length.
                    try {
                        PrintLog.debug(JCPrinter.class.getSimpleName(), "commitData", "epc: " + listEpc[i]);
                        byte[] rfidBuffer = ByteUtil.convertRFIDStringToBytes(listEpc[i]);
                        printPageTask.rfidData = rfidBuffer;
                    } catch (NumberFormatException e) {
                        taskCallback.onError(1543);
                        return;
                    }
                }

                try {
                    PrintLog.debug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + printPageTask);
                    this.pageQueue.add(printPageTask);
                } catch (Exception e) {
                    PrintLog.debug(PrintTaskQueue.class.getSimpleName(), "commitData", e);
                }


            }

        }

        /**
         * Returns 0 for malformed JSON or an absent key instead of throwing.
         */
        public final int getPrintQuantity(String printInfo) {
            try {
                JSONObject printerImageProcessingInfo = new JSONObject(printInfo).getJSONObject("printerImageProcessingInfo");
                return printerImageProcessingInfo.getInt("printQuantity");
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }


        /**
         * Polling loop for categories 0, 1 and unknown ones: stops any previous loop, clears
         * pages, numbers from 1 and starts a new single-thread executor.
         */
        public void waitDataCommit() {
            PrintLog.debug(PrintTaskQueue.class.getSimpleName(), "waitDataCommit", "start waitDataCommit");
            pageCounter.set(1);
            pageQueue.clear();
            if (printExecutor != null) {
                // notifyAll comes first so a loop waiting in pause wakes and meets the interrupt
                // from shutdownNow.
                synchronized (lock) {
                    lock.notifyAll();
                }
                printExecutor.shutdownNow();
                // isShutdown turns true as soon as shutdownNow has been called, so the old thread
                // may still be finishing its current step when the new pool starts.
                while (!printExecutor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            // Captured so an ending loop clears printExecutor only while it still refers to this
            // job's pool, not a newer one.
            final ExecutorService jobExecutor = printExecutor;
            printExecutor.execute(() -> {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // In STATE_PAUSE the loop waits on lock until notified.
                        if (printState == STATE_PAUSE) {
                            synchronized (lock) {
                                lock.wait();
                            }
                        }
                        PrintLog.info("JCPrinter", "startJob", "判断printState：" + printState);
                        // STATE_DEFAULT or STATE_ENDING ends the loop; startJob2 sets
                        // STATE_PRINTING before calling this, so a fresh job runs.
                        if (printState == STATE_DEFAULT) {
                            break;
                        }
                        if (printState == STATE_ENDING) {
                            break;
                        }
                        synchronized (lock) {
                            // With 4 or fewer pages queued, the caller is asked for more on every
                            // pass, with the next page number and 4.
                            if (pageQueue.size() <= 4 && printState != STATE_ENDING) {
                                printCallback.onBufferFree(pageCounter.get(), 4);
                            }
                        }

                        // Waits at most 2 s for a page and then rechecks the state, so a stop is
                        // noticed within about 2 s.
                        PagePrintTask current = pageQueue.poll(2, TimeUnit.SECONDS);
                        if (current == null) continue;
                        //跳过已完成的任务
                        while (current != null && current.isFinished()) {
                            current = pageQueue.poll(2, TimeUnit.SECONDS);
                        }
                        if (current == null) continue;
                        // The version getters return the printerInfo cache once it holds a version
                        // other than "-1" or "-2", so they do not query the printer for every
                        // page.
                        printerDriver.getPrintTask().commitData(current, JCPrinter.this.getSoftwareVersion(),JCPrinter.this.getHardwareVersion());
                        //未完成的任务放回队首
                        PrintLog.debug(PrintTaskQueue.class.getSimpleName(), "execute", "commitData finish    pagePrintTask.isFinish():" + current.isFinished() + "taskSize:" + pageQueue.size());
                        // Unfinished pages go back to the head so they are continued before newer
                        // ones.
                        if (!current.isFinished()) {
                            pageQueue.addFirst(current);
                        }
                    }
                } catch (Exception e) {
                    // The interrupt from shutdownNow ends the loop here through poll or wait, and
                    // printExecutor is cleared if it still belongs to this job.
                    e.printStackTrace();
                    if (printExecutor == jobExecutor) printExecutor = null;
                }
                PrintLog.debug(PrintTaskQueue.class.getSimpleName(), "waitDataCommit#run", "exit print loop");
            });

        }

        /**
         * Callback-driven loop for categories 2 and 3: same reset of pages, counter and executor,
         * then the print task asks for pages through NeedDataCallBack and runs its own loop on the
         * new executor.
         */
        public void waitDataCommitNew() {
            PrintLog.debug(PrintTaskQueue.class.getSimpleName(), "waitDataCommitNew", "start waitDataCommitNew");
            pageCounter.set(1);
            pageQueue.clear();
            if (printExecutor != null) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                printExecutor.shutdownNow();
                while (!printExecutor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            final ExecutorService jobExecutor = printExecutor;

            PrinterTaskConfig taskConfig;
            // A print task that is not a PrinterTaskConfig ends the call here, after the new
            // executor exists but before startJob, so no start command is sent.
            try {
                taskConfig = (PrinterTaskConfig) printerDriver.getPrintTask();
            }catch (Exception e){
                return;
            }
            taskConfig.setNeedDataCallBack(new NeedDataCallBack() {
                @Override
                public void need() {
                    //数据不够时从队列取数据
                    printExecutor.execute(()->{
                        // Same low-water signal as the polling loop: 4 or fewer queued pages ask
                        // the caller for more.
                        if (pageQueue.size() <= 4 && printState != STATE_ENDING) {
                            printCallback.onBufferFree(pageCounter.get(), 4);
                        }
                        try{
                            PrintLog.debug(PrintTaskQueue.class.getSimpleName(),"need()","pageTaskQueue.size:" + pageQueue.size());
                            // Each need() schedules one poll of up to 2 s on printExecutor as it
                            // is at that moment; after a timeout the task is offered null.
                            PagePrintTask pagePrintTask = pageQueue.poll(2, TimeUnit.SECONDS);
                            taskConfig.offerPageTask(pagePrintTask);
                        } catch (Exception e) {
                            e.printStackTrace();
                            PrintLog.debug(PrintTaskQueue.class.getSimpleName(),"need()","error:" + e.getMessage());
                        }
                    });
                }

                @Override
                public synchronized void onError(ArrayList<PagePrintTask> needPrints) {

                    // Failed pages are put back at the head from last to first, which keeps their
                    // order: [p3, p4] goes in as p4 then p3, leaving p3, p4, then the rest. Pages
                    // already queued are not added twice.
                    if (needPrints != null && needPrints.size() > 0){
                        for (int i = needPrints.size() -1 ; i >= 0 ;i--){
                            PagePrintTask pagePrintTask = needPrints.get(i);
                            PrintLog.debug(PrintTaskQueue.class.getSimpleName(),"onError","PagePrintTask    pagePrintTask.isFinish():" + pagePrintTask == null?"":(
                                    pagePrintTask.toString()
                                            +"    taskSize:"+pageQueue.size()));
                            if (!pageQueue.contains(pagePrintTask)){
                                pageQueue.addFirst(pagePrintTask);
                            }
                        }
                    }
                }
            });

            // The start command is sent after the callback is installed and before the task's loop
            // starts.
            startJob();
            PrintLog.info("JCPrinter", "waitDataCommitNew", "outputStrem:"+taskConfig.outputStream
                    +"    outputStrem2:"+ ((PrintTaskBase)printerDriver.getPrintTask()).outputStream);
            printExecutor.execute(() -> {
                try {
                    // startLoop runs on the job's executor; an exception clears printExecutor only
                    // while it still belongs to this job.
                    taskConfig.startLoop();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (printExecutor == jobExecutor) printExecutor = null;
                    PrintLog.debug(PrintTaskQueue.class.getSimpleName(),"waitDataCommitNew#run","Exception:"+e.getMessage());
                }
                PrintLog.debug(PrintTaskQueue.class.getSimpleName(),"waitDataCommitNew#run","exit print loop");
            });
        }


        /**
         * 发送startJob指令
         */
        public void startJob() {
            // Without a driver the job callback gets 23 with 2; otherwise the driver's print task
            // sends the start command over the connection streams, reporting through taskCallback.
            if (printerDriver == null) {
                if (printCallback != null)
                    printCallback.onError(23, 2);
                return;
            }
            printerDriver.getPrintTask().startJob(taskCallback, getConnectionInputStream(), getConnectionOutputStream());
        }

        /**
         * 结束打印
         */
        public boolean endPrint() {
            // Asks the print task to end the job, then sets STATE_ENDING so the loops stop, stops
            // and drops the executor and returns the print task's result. Without a driver it
            // reports 23 and onCancelJob(false).
            PrintLog.debug(PrintTaskQueue.class.getSimpleName(), "endPrint", "begin");
            if (printerDriver == null) {
                if (printCallback != null)
                    printCallback.onError(23, 2);
                taskCallback.onCancelJob(false);
                return false;
            }
            boolean isEnd = printerDriver.getPrintTask().endJob(getConnectionOutputStream(), getConnectionInputStream(), taskCallback);
            printState = STATE_ENDING;
            if (printExecutor != null) {
                printExecutor.shutdownNow();
                while (!printExecutor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            printExecutor = null;
            PrintLog.debug(PrintTaskQueue.class.getSimpleName(), "endPrint", "end");
            return isEnd;
        }

        /**
         * 取消全部打印任务清空缓存
         */
        public boolean cancelPrint() {
            // Returns true at once if a stop is already under way. Otherwise STATE_ENDING stops
            // the loops before cancelJob, and finally STATE_DEFAULT is restored and the result
            // reported through onCancelJob, even if cancelJob threw PrinterException.
            PrintLog.debug(PrintTaskQueue.class.getSimpleName(), "cancelPrint", "begin");
            if (printState == STATE_ENDING) {
                PrintLog.debug(PrintTaskQueue.class.getSimpleName(), "cancelPrint", "end");
                return true;
            }
            if (printerDriver == null) {
                if (printCallback != null)
                    printCallback.onError(23, 2);
                taskCallback.onCancelJob(false);
                return false;
            }
            printState = STATE_ENDING;
            boolean isCancel = false;
            try {
                isCancel = printerDriver.getPrintTask().cancelJob(getConnectionOutputStream(), getConnectionInputStream(), taskCallback);
            } catch (PrinterException e) {
                PrintLog.debug(JCPrinter.class.getSimpleName(), "cancelPrint", e);
            } finally {
                printState = STATE_DEFAULT;
                taskCallback.onCancelJob(isCancel);
            }
            //唤醒等待的打印线程并释放资源
            synchronized (lock) {
                // notify wakes one thread paused on lock; the job executor has a single loop
                // thread.
                lock.notify();
            }
            // Then the executor is stopped and dropped.
            if (printExecutor != null) {
                printExecutor.shutdownNow();
                while (!printExecutor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            printExecutor = null;
            PrintLog.debug(PrintTaskQueue.class.getSimpleName(), "cancelPrint", "end");
            return isCancel;
        }

    }

    /**
     * Resets the job state only; the queue and executor are left as they are.
     */
    public void resetPrintState() {
        printState = STATE_DEFAULT;

    }

    /**
     * Set by initPrinter; openPrinterByAddress2 uses it for the Xinbei and Zicox drivers and the
     * Bluetooth receiver.
     */
    public Application application;

    /**
     * Prepares a font folder under the app's external files directory and copies two asset files
     * into it. Returns false on a null application, a failed mkdir, a failed copy or any
     * exception, such as getExternalFilesDir returning null when external storage is unavailable.
     */
    public boolean initPrinter(Application application) {
        if (application == null) return false;
        try {
            // Stored before the file work, so the field is set even when font setup then fails.
            this.application = application;
            // fontDir is also set before the checks, so initImageProcessing may point at a folder
            // that was not filled.
            fontDir = application.getExternalFilesDir(null).getPath() + File.separator + "font";
            File dir = new File(fontDir);
            if (!dir.exists()) { //创建文件夹
                // mkdir creates one level only, relying on the external files directory already
                // existing.
                if (!dir.mkdir())
                    return false;
            }
            if (!(FileUtil.copyAssetFile(application.getApplicationContext(), "font", "language.json", fontDir)
                    && FileUtil.copyAssetFile(application.getApplicationContext(), "font", "ZT001.ttf", fontDir)))
                return false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Empty until initPrinter sets it.
     */
    public String fontDir = "";

    /**
     * With an empty path the image SDK is set up from fontDir under the key "fontFamilyPath";
     * otherwise the caller's key and path are passed through. Returns the SDK's code.
     */
    public int initImageProcessing(String fontFamilyKey, String fontFamilyPath) {

        if (TextUtils.isEmpty(fontFamilyPath))
            return JcImageSdkApi.initImageProcessingDefault("fontFamilyPath", fontDir);

        return JcImageSdkApi.initImageProcessingDefault(fontFamilyKey, fontFamilyPath);
    }


    /**
     * Unchecked; checkPrinterConnect and cancelPrint catch it and carry on without reading
     * errorCode.
     */
    public static class PrinterException extends RuntimeException {

        public int errorCode;

        public PrinterException(int errorCode) {
            this.errorCode = errorCode;
        }

    }

    /**
     * 设置打印任务的暂停状态
     *
     * @param paused 是否暂停
     */
    public void setPrintPaused(boolean paused) {
        // Passes the pause flag to a PrintTaskBase print task only; printState is not changed, so
        // the polling loop's STATE_PAUSE wait is not entered from here.
        if (printerDriver == null) {
            return;
        }
        PrintTask printTask = printerDriver.getPrintTask();
        if (printTask == null) return;
        if (printTask instanceof PrintTaskBase) {
            ((PrintTaskBase) printTask).setPaused(paused);
        }
    }

    /**
     * 获取蓝牙打印机名字
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Job callback set by startJob2 and used by the queue and taskCallback; it stays set after the
     * job ends.
     */
    public PrintCallback printCallback;
}
