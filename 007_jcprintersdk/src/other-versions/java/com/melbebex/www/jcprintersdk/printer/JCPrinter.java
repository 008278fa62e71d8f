/*
 * Holds the single active Printer connection and routes each public SDK call to it. Bluetooth
 * connections go through JcConnHelper, or through ThirdPrinter for the T2, DeTong and zicox
 * manufacturers, and Wi‑Fi connections go through JcConnHelper; each connect first closes the
 * previous printer. Driver events pass through internalCallback, which turns a disconnect into
 * passiveDisconnect and forwards every other event to the caller's globalCallback. Settings and
 * queries go through runCommand. A print job runs on its own single-thread pool: startJob creates
 * it, and endJob or cancelJob runs the last step there and shuts it down.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.CommandGuard;
import com.melbebex.www.jcprintersdk.PrinterManufacturerResolver;
import com.melbebex.www.jcprintersdk.SdkLogger;
import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.bean.CommitJobParameter;
import com.melbebex.www.jcprintersdk.bean.OnBaseData;
import com.melbebex.www.jcprintersdk.bean.OnDisconnect;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.RfidParameterResult;
import com.melbebex.www.jcprintersdk.bean.StartJobParameter;
import com.melbebex.www.jcprintersdk.bean.ThirdJobParam;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.bean.WifiPrinter;
import com.melbebex.www.jcprintersdk.callback.GetData;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.callback.SearchCallback;
import com.melbebex.www.jcprintersdk.controller.AutoPrinter;
import com.melbebex.www.jcprintersdk.controller.Printer;
import com.melbebex.www.jcprintersdk.controller.ThirdPrinter;
import com.melbebex.www.jcprintersdk.util.BluetoothUtil;
import com.melbebex.www.jcprintersdk.util.JcConnHelper;
import com.melbebex.www.jcprintersdk.util.PrinterManufacturer;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.UdpUtil;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 打印机SDK
 *
 * <p>
 * 提供连接打印机、操作打印指令等功能。
 * </p>
 *
 */
public class JCPrinter {
    // 打印机
    public Printer printer;
    // 最后一次连接的打印机名字
    public volatile String connectedPrinterName = "";
    // 作业线程池
    public ExecutorService jobExecutor;
    // 蓝牙工具
    public BluetoothUtil bluetoothUtil;
    // SDK回调
    public GlobalCallback globalCallback;
    // 连接工具
    public JcConnHelper connHelper;
    // 蓝牙搜索回调
    public SearchCallback<BluetoothPrinter> searchCallback;
    // 最后一次连接打印机时间
    public long lastConnectTime = 0;
    // 内部回调：拦截断开事件，其余事件转发给SDK回调
    public GlobalCallback internalCallback = new GlobalCallback() {
        // Disconnect events are not forwarded as-is; passiveDisconnect closes the printer, clears
        // the state and then raises its own OnDisconnect.
        @Override
        public void sdkCallback(OnBaseData onBaseData) {

            // 断开事件走被动断开流程
            if (onBaseData instanceof OnDisconnect) {
                passiveDisconnect();

            } else {
                // Needs setGlobalCallback to have run, because a null globalCallback throws here.
                globalCallback.sdkCallback(onBaseData);
            }
        }
    };
    /**
     * Set only by initBluetooth, and both connect methods return false while it is null.
     */
    public Context context;

    /**
     * True for the whole of connectBluetoothPrinter, so the Bluetooth disconnect listener ignores
     * drops that happen during a connect; the finally block resets it.
     */
    public boolean connecting = false;

    /**
     * 携带错误码的打印机异常。
     */
    public static class PrinterException extends RuntimeException {
        public int errorCode;

        public PrinterException(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * 执行打印机指令
     *
     * <p>
     * 1.判断打印机是否连接
     * 2.执行 GetData 回调
     * 3.异常时返回错误结果
     * </p>
     *
     * @param caller 指令回调，在这个回调里实现具体的指令操作
     * @param ret    未连接或执行出错时返回的结果
     * @param <T>    指令返回的数据类型
     * @return T 返回结果
     */
    public final <T extends BaseResult> T runCommand(GetData<T> caller, T ret) {
        // -4 means no printer is held; the check runs before the command guard, so the guard is
        // not toggled.
        if (!isConnected()) {
            ret.code = -4;
            return ret;
        }

        try {
            // The guard stays off while the command runs and is switched back on after success or
            // after an exception.
            CommandGuard.getInstance().setEnabled(false);

            // On success the command's own result is returned, and ret serves only the -4 and -1
            // paths.
            T result = caller.run();
            CommandGuard.getInstance().setEnabled(true);
            return result;
        } catch (Exception exception) {
            // 结果
            ret.code = -1;
            // Any exception from the command becomes code -1, including a printer cleared by a
            // disconnect.
            CommandGuard.getInstance().setEnabled(true);
            return ret;
        }
    }

    /**
     * 异常日志记录
     */
    public final void logError(String name, Exception exception) {
        SdkLogger.error("JCPrinter", name, "ex:" + exception.getMessage());
        exception.printStackTrace();
    }

    /**
     * 打印前检测纸张状态
     *
     * @param times 打印浓度，纸张正常时原样返回
     * @return 纸张异常时返回 -2
     */
    public final int checkPaperRemaining(int times) {
        // 需要检测RFID时才检查纸张
        if (shouldCheckRfid()) {
            // 获取rfid打印机参数
            RfidParameterResult result = getRfidParameter();
            // A null result or a non-zero code, such as -4 when disconnected, falls through to the
            // -2 below.
            if (null != result && result.code == 0) {
                // Every roll must pass; an empty list returns times unchanged.
                for (int i = 0; i < result.data.size(); i++) {
                    RfidParameterResult.RfidParameter parameter = result.data.get(i);
                    // RFID状态异常
                    if (parameter.state != 0) {
                        return -2;
                    }
                    // 没有剩余纸张
                    if (parameter.usedPaperMetres >= parameter.allPaperMetres) {
                        // Used length equal to total length counts as empty, so 50 of 50 metres
                        // gives -2.
                        return -2;
                    }


                }

                // For example, density 3 with every roll in state 0 and paper left returns 3.
                return times;
            }

            return -2;
        }
        return times;
    }

    /**
     * 是否应该检测RFID
     *
     * @return boolean
     */
    public final boolean shouldCheckRfid() {
        // Names starting with B21 or B3S and AutoPrinter instances skip the RFID check; for every
        // other printer, the printer is asked whether it supports RFID.
        if (getConnectedPrinterName().startsWith("B21") ||
                getConnectedPrinterName().startsWith("B3S") ||
                getPrinter() instanceof AutoPrinter) {
            return false;
        } else {
            return isSupportRfid();
        }
    }


    /**
     * 被动断开：关闭打印机，回调断开事件并清除连接状态
     */
    public final synchronized void passiveDisconnect() {
        // Exceptions are swallowed; if close throws, printer and connectedPrinterName stay as they
        // were.
        try {
            if (isConnected()) {
                printer.close();
                SdkLogger.info("JCPrinter", "passiveDisconnect", "回调断开连接");
                // The event is sent straight to globalCallback, because internalCallback would
                // route it back into this method.
                globalCallback.sdkCallback(new OnDisconnect());
                // The printer is cleared after the callback, so a listener handling the event
                // still sees the old printer.
                printer = null;
                connectedPrinterName = "";

            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 是否已连接打印机
     */
    public final boolean isConnected() {
        // Only the held reference is checked; isPrinterAlive asks the printer itself.
        return printer != null;
    }

    /**
     * 初始化蓝牙模块
     */
    public boolean initBluetooth(Context context) {

        if (context == null) return false;

        this.context = context;
        // Replaces any earlier BluetoothUtil together with its listener.
        bluetoothUtil = new BluetoothUtil(context);
        bluetoothUtil.setBluetoothOffListener(new BluetoothUtil.BluetoothOffListener() {
            @Override
            public void off() {
                passiveDisconnect();
            }

            @Override
            public void disconnect(String address) {
                // Only a drop that matches the connected printer name and arrives while no connect
                // is running triggers disconnect handling.
                if (address.equals(getConnectedPrinterName()) && !connecting) {
                    passiveDisconnect();
                }
            }


        });

        return true;
    }

    /**
     * 设置全局回调
     */
    public void setGlobalCallback(@NonNull GlobalCallback globalCallback) {
        this.globalCallback = globalCallback;
    }

    /**
     * 搜索蓝牙
     *
     * @param type     蓝牙类型
     * @param callback 搜索回调
     */
    public void searchBluetoothPrinters(int type, @NonNull SearchCallback<BluetoothPrinter> callback) {
        this.searchCallback = callback;
        // initBluetooth must run first, because it is the only place bluetoothUtil is assigned.
        bluetoothUtil.getBluetoothPrinter(type, callback);
    }

    /**
     * 取消搜索
     *
     * @param type 取消类型
     *             <p>
     *             0 蓝牙
     *             1 Wifi
     *             其他 全部
     *             </p>
     */
    public void cancelSearch(int type) {
        // 0 cancels Bluetooth discovery, 1 cancels the UDP Wi‑Fi search, and any other value
        // cancels both.
        if (type == 0) {
            bluetoothUtil.cancelDiscovery();
        } else if (type == 1) {
            UdpUtil.cancel();
        } else {
            bluetoothUtil.cancelDiscovery();
            UdpUtil.cancel();
        }

    }

    /**
     * 搜索wifi
     */
    public void searchWifiPrinters(@NonNull SearchCallback<WifiPrinter> callback) {
        UdpUtil.search(callback, 5);
    }

    /**
     * 连接蓝牙
     */
    @SuppressLint("MissingPermission")
    public synchronized boolean connectBluetoothPrinter(final BluetoothPrinter printerName) {
        // The outer try exists so the finally clears connecting on every exit, early returns
        // included.
        try {
            connecting = true;
        SdkLogger.info("JCPrinter", "connectBluetoothPrinter", "外部调用");
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A malformed address makes getRemoteDevice throw, which lands in the catch and
            // returns false.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(printerName.macAddress);
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            // 连接蓝牙调用
            bluetoothUtil.connType = 0;

            // If device, context or globalCallback is missing, the method returns false without
            // touching the current printer.
            if (device != null && context != null && globalCallback != null) {

                // 第三方品牌，使用第三方连接方式，然后返回
                PrinterManufacturer manufacturer = PrinterManufacturerResolver.resolve(printerName.printerName);
                // These three brands connect through ThirdPrinter and return here, so they skip
                // the repeat-call shortcut and lastConnectTime.
                if (manufacturer == PrinterManufacturer.T2 || manufacturer == PrinterManufacturer.DeTong || manufacturer == PrinterManufacturer.zicox) {
                    closePrinter(manufacturer);
                    printer = new ThirdPrinter(internalCallback);
                    boolean isSuccess = ((ThirdPrinter)printer).conn(context, manufacturer, printerName.macAddress);
                    if (!isSuccess) {
                        // After a failed third-party connect nothing is connected, because the old
                        // printer was already closed.
                        printer = null;
                        connectedPrinterName = "";
                    } else {
                        connectedPrinterName = printerName.printerName;
                    }
                    return isSuccess;
                }

                // A repeat call for the same name within 3000 ms of the last successful connect
                // may reuse the current connection.
                boolean isLess = System.currentTimeMillis() - lastConnectTime < 3000;
                SdkLogger.info("JCPrinter", "openPrinterByAddress", "isLess：" + "  " + isLess);
                try {
                    if (connectedPrinterName != null) {
                        if (connectedPrinterName.equals(printerName.printerName) && isLess) {
                            SdkLogger.info("JCPrinter", "openPrinterByAddress", "return 0" + "  " + (printer != null));
                            if (printer != null && (printer.getDeviceAttributes() != null && printer.getDeviceAttributes().isValid())) {
                                SdkLogger.info("JCPrinter", "openPrinterByAddress", "return 0" + "  " + (printer != null) + "   Attributes:" + printer.getDeviceAttributes());
                                // The 2000 ms wait holds this object's lock, so other synchronized
                                // calls block until it ends.
                                Thread.sleep(2000);
                                SdkLogger.info("JCPrinter", "openPrinterByAddress", "return 0" + "  " + (printer != null));
                                // Refreshing the time extends the reuse window; calls every 2.5 s
                                // keep reusing the same connection.
                                lastConnectTime = System.currentTimeMillis();
                                boolean hasAttributes = printer.getDeviceAttributes() != null && printer.getDeviceAttributes().isValid();
                                boolean isSuccess = printer != null && hasAttributes;
                                SdkLogger.info("JCPrinter", "openPrinterByAddress", "重复调用连接直接返回" + isSuccess);
                                // Returns whether the device attributes are still valid after the
                                // wait, without reconnecting.
                                return isSuccess;
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // 重复连接检查出错时，重新建立连接
                }
                // Reached for a different printer, an expired window, invalid attributes or an
                // error in the check; the old connection is closed first.
                closePrinter(manufacturer);
                connHelper = new JcConnHelper(internalCallback);
                printer = connHelper.jcConnBluetooth(printerName);
                if (printer != null) {
                    connectedPrinterName = printerName.printerName;
                    // Name and time change only on success; a failed connect keeps the old name
                    // while printer is null.
                    lastConnectTime = System.currentTimeMillis();
                }
                boolean isSuccess = printer != null;
                return isSuccess;
            }
        } catch (Exception exception) {
            logError("connectBluetoothPrinter", exception);
        }


            return false;
        } finally {
            connecting = false;
        }
    }


    /**
     * 通过 WIFI 连接打印机
     *
     * @param ip   IP 地址
     * @param port 端口号
     */
    public boolean openWifiPrinter(String ip, int port) {
        try {
            // A null or empty IP returns false before anything is closed.
            if (TextUtils.isEmpty(ip)) {
                return false;
            }

            if (context == null) return false;

            if (globalCallback == null) return false;

            // The current printer is closed even if the new Wi‑Fi connect then fails.
            closePrinter(PrinterManufacturer.JC);
            connHelper = new JcConnHelper(internalCallback);
            // Throws if initBluetooth has not run, and the catch then returns false.
            bluetoothUtil.connType = 1;
            // connectedPrinterName and lastConnectTime are not updated here, so shouldCheckRfid
            // and the Bluetooth repeat check still see the previous name.
            printer = connHelper.jcConnWifi(ip, port);

            boolean isSuccess = printer != null;

            return isSuccess;
        } catch (Exception exception) {
            logError("openWifiPrinters", exception);
        }
        return false;
    }

    /**
     * 获取打印机倍率
     */
    public float getMultiple() {
        try {
            // A null printer also throws here, so calls made while disconnected get the 8.0
            // fallback.
            return printer.getMultiple();
        } catch (Exception exception) {
            logError("getMultiple", exception);
            return 8.0f;
        }
    }

    /**
     * 配置打印机WIFI
     */
    public BaseResult setWifiConfig(WifiConfigureParameter parameter) {
        // Each setter and query below runs through runCommand, so its code is -4 when disconnected
        // and -1 when the command throws.
        return runCommand(() -> printer.setDeviceWifi(parameter), new BaseResult());
    }

    /**
     * 设置打印浓度
     *
     * @param density 打印浓度
     * @return BaseResult 设置结果
     */
    public BaseResult setPrintDensity(int density) {
        return runCommand(() -> printer.setPrintDensity(density), new BaseResult());
    }


    /**
     * 设置打印标签类型
     *
     * @param type 打印标签类型
     * @return BaseResult 设置结果
     */
    public BaseResult setLabelType(int type) {
        return runCommand(() -> printer.setLabelType(type), new BaseResult());
    }

    /**
     * 获取打印机标签纸相关信息
     *
     * @return PaperInfoResult 请求结果:
     */
    public PaperInfoResult getPaperInfo() {
        return runCommand(() -> printer.getPaperInfo(), new PaperInfoResult());
    }

    /**
     * 获取打印机卷纸相关信息
     */
    public RfidParameterResult getRfidParameter() {
        return runCommand(() -> printer.getRfidParameter(), new RfidParameterResult());
    }

    /**
     * 设置打印模式
     *
     * @param pattern 打印模式
     * @return BaseResult 设置结果
     */
    public BaseResult setPrintMode(int pattern) {
        return runCommand(() -> printer.setPrintMode(pattern), new BaseResult());
    }

    /**
     * 查询打印机是否连接
     */
    public boolean isPrinterAlive() {
        try {
            if (!isConnected()) {
                return false;
            }
            return printer.isConnection();
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * 检测是否支持RFID功能
     *
     * @return boolean
     */
    public boolean isSupportRfid() {
        try {
            if (!isConnected()) {
                return false;
            }
            // The guard is turned off for the query and turned back on in finally, even when the
            // query throws.
            CommandGuard.getInstance().setEnabled(false);

            return printer.isSupportRFID();
        } catch (Exception exception) {
            return false;
        } finally {
            CommandGuard.getInstance().setEnabled(true);
        }
    }

    /**
     * 生成 Job 任务
     *
     * <p>
     * Start Job 指令，生成一个打印任务。
     * </p>
     *
     * @param parameter StartJobParameter
     */
    public void startJob(StartJobParameter parameter) {
        if (isConnected()) {
            try {
                // Each job gets a new single-thread pool named with a random UUID; the field is
                // overwritten, so cancelJob and endJob act on the latest job.
                jobExecutor = ThreadUtil.getSingleThreadPool("API-" + UUID.randomUUID().toString());
                jobExecutor.execute(new Runnable() {
                    @Override
                    public void run() {

                        SdkLogger.info(JCPrinter.class.getSimpleName(), "startJob",
                                "SDK测试-进入方法:  paperType:" + parameter.paperType + "  color:" + parameter.colorType + "  quality:" + parameter.qualityType + "  printCount:" + parameter.printCount);
                        // Runs asynchronously, so startJob returns before the printer starts and
                        // results arrive through callbacks.
                        printer.startJob(parameter);
                    }
                });
            } catch (Exception exception) {
                logError("startJob", exception);
            }

        } else {
            // Not being connected is reported as an event, through internalCallback, which
            // forwards it to globalCallback.
            internalCallback.sdkCallback(new OnPrintError(23, 2));
        }
    }

    public void startThirdJob(ThirdJobParam parameter) {
        // 设置纸张类型
        BaseResult labelTypeResult = setLabelType(parameter.paperType);
        // Only -3, -2 and -1 are mapped, so a -4 from a disconnected printer matches none and the
        // sequence continues.
        if (labelTypeResult.code == -3) {
            internalCallback.sdkCallback(new OnPrintError(16, 2));

            return;
        } else if (labelTypeResult.code == -2) {
            internalCallback.sdkCallback(new OnPrintError(9, 2));

            return;
        } else if (labelTypeResult.code == -1) {
            internalCallback.sdkCallback(new OnPrintError(17, 2));

            return;
        }
        // 设置打印模式
        BaseResult printModeResult = setPrintMode(parameter.model);
        if (printModeResult.code == -3) {
            internalCallback.sdkCallback(new OnPrintError(31, 2));

            return;
        } else if (printModeResult.code == -2) {
            internalCallback.sdkCallback(new OnPrintError(9, 2));

            return;
        } else if (printModeResult.code == -1) {
            internalCallback.sdkCallback(new OnPrintError(18, 2));

            return;
        }

        // 检测纸张状态后设置打印浓度
        BaseResult printDensityResult = setPrintDensity(checkPaperRemaining(parameter.density));
        if (printDensityResult.code == -3) {
            // Density codes -3 and -1 are reported but do not return, so the job still starts;
            // only -2 stops it.
            internalCallback.sdkCallback(new OnPrintError(30, 2));

        } else if (printDensityResult.code == -2) {
            internalCallback.sdkCallback(new OnPrintError(9, 2));

            return;
        } else if (printDensityResult.code == -1) {
            internalCallback.sdkCallback(new OnPrintError(19, 2));

        }

        startJob(new StartJobParameter(parameter.colorType, parameter.paperType, parameter.qualityType, parameter.printCount));


    }

    /**
     * 取消任务
     * <p>
     * Cancel Job 指令，取消一个打印任务。
     * </p>
     */
    public boolean cancelJob() {
        try {
            if (jobExecutor != null) {
                // invokeAny submits the cancel to the job's own thread, so it runs after the
                // queued startJob task, within 30000 ms.
                boolean result = jobExecutor.invokeAny(Collections.singletonList(new Callable<Boolean>() {
                            @Override
                            public Boolean call() {
                                printer.cancelJob();
                                return true;
                            }
                        }),
                        30000, TimeUnit.MILLISECONDS);
                return result;
            } else {
                return true;
            }
        } catch (Exception exception) {

            // A timeout, an interruption or an exception from the printer yields false.
            return false;
        } finally {
            if (null != jobExecutor && !jobExecutor.isShutdown()) {
                // The pool is shut down on every path, so each new job needs a fresh startJob.
                jobExecutor.shutdownNow();
            }
        }
    }

    /**
     * 提交任务
     * <p>
     * 结束该次打印任务，发送提交任务指令，打印机完成打印。
     * </p>
     */
    public boolean endJob() {
        // 在线程池中执行，结束后关闭线程池
        try {
            if (jobExecutor != null) {
                // As in cancelJob, this runs after startJob on the same thread, with a limit of 2
                // × 7000 = 14000 ms, and the printer's own result is returned.
                boolean result = jobExecutor.invokeAny(Collections.singletonList(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return printer.endJob();
                    }
                }), 2 * 7000, TimeUnit.MILLISECONDS);
                return result;
            } else {
                return true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            logError("endJob", exception);
            SdkLogger.info("JCPrinter", "endJob", "endJob 返回false");
            return false;
        } finally {
            if (null != jobExecutor && !jobExecutor.isShutdown()) {
                jobExecutor.shutdownNow();
            }
        }
    }

    /**
     * 提交打印数据
     *
     * @param parameter CommitJobParameter：提交任务参数
     */
    public void commitData(CommitJobParameter parameter) {
        try {
            // Runs on the caller's thread, not the job pool; failures, including a null printer,
            // are only logged.
            printer.commitData(parameter);
        } catch (Exception exception) {
            SdkLogger.info("JCPrinter", "commitData", "error:" + exception.getMessage());
        }
    }

    /**
     * 关闭打印机
     */
    public void closePrinter(PrinterManufacturer manufacturer) {
        try {
            if (printer != null) {
                // At the shown call sites, the manufacturer passed is that of the printer about to
                // be connected.
                printer.switchClose(manufacturer);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // printer is cleared even if switchClose throws; connectedPrinterName is left as it is and
        // no OnDisconnect is sent.
        printer = null;
    }

    /**
     * 关闭所有打印机相关内容
     */
    public synchronized void close() {
        try {
            SdkLogger.info("JCPrinter", "close", "调用close");
            if (isConnected()) {
                printer.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        printer = null;
        connectedPrinterName = "";
        // Sent whether or not a printer was connected, so globalCallback must already be set.
        globalCallback.sdkCallback(new OnDisconnect());
    }

    public String getConnectedPrinterName() {
        return connectedPrinterName;
    }

    public Printer getPrinter() {
        return printer;
    }

}
