/*
 * Facade over one current printer connection, where a null printer means disconnected. Callers are
 * expected to run initialize and setGlobalCallback first, then connect over Bluetooth or Wi-Fi,
 * then drive a job with startJob, commitData and endJob or cancelJob. Bluetooth connections go
 * either to a ThirdPrinter or through JcConnHelper, depending on the manufacturer detected from
 * the device name. Setting and query calls go through runGuarded, which turns EnabledFlag off for
 * the duration of the call and maps "not connected" to -4 and exceptions to -1. Disconnect events
 * from the link pass through internalCallback to passiveDisconnect, which clears the connection
 * state before telling the user's callback.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.EnabledFlag;
import com.melbebex.www.jcprintersdk.ManufacturerDetector;
import com.melbebex.www.jcprintersdk.PrintLogger;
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
 * 打印机高级函数 用户端只需调用此类的方法
 */

public class JCPrinter {

    /**
     * Created in initialize; connType is set to 0 for Bluetooth and 1 for Wi-Fi connections.
     */
    public BluetoothUtil bluetoothUtil;
    /**
     * User callback; both connect methods return false while it is null, and internalCallback
     * forwards events to it.
     */
    public GlobalCallback callback;
    public Printer printer;
    /**
     * Holds the connected device's name and is reset to "" on disconnect, so it is never null;
     * shouldCheckRfid tests its prefix.
     */
    public volatile String printerName = "";

    /**
     * Replaced by every startJob; cancelJob and endJob run their calls on it and then shut it
     * down.
     */
    public ExecutorService jobExecutor;

    public JcConnHelper connHelper;
    public Context context;

    /**
     * Unchecked exception that carries a numeric error code.
     */
    public static class PrinterException extends RuntimeException {
        public int errorCode;

        public PrinterException(int errorCode) {
            this.errorCode = errorCode;
        }
    }


    /**
     * 初始化SDK（需要接收蓝牙打开关闭的监听）
     *
     * @param context 应用程序上下文
     * @return 初始化结果true：成功 false：失败
     */
    public boolean initialize(Context context) {
        // A null context leaves the SDK uninitialised, so the context checks in the connect
        // methods will also fail.
        if (context == null) {
            return false;
        } else {
            this.context = context;
            bluetoothUtil = new BluetoothUtil(context);
            // When Bluetooth is switched off, the current connection is torn down the same way as
            // a disconnect reported by the link.
            bluetoothUtil.setBluetoothOffListener(new BluetoothUtil.BluetoothOffListener() {
                @Override
                public void off() {
                    disconnectPrinter(JCPrinter.this);
                }
            });
            return true;
        }
    }

    /**
     * 设置全局回调
     *
     * @param callback 全局回调
     */
    public void setGlobalCallback(@NonNull GlobalCallback callback) {
        this.callback = callback;
    }

    /**
     * wifi搜索打印机
     *
     * @param callback 接收设备回调
     */
    public void searchWifiPrinters(@NonNull SearchCallback<WifiPrinter> callback) {
        UdpUtil.search(callback, 5);
    }


    /**
     * Handed to every new connection. OnDisconnect is routed through passiveDisconnect, which
     * notifies the user only while a printer is set, so a repeated disconnect event is not
     * reported twice; all other events are forwarded unchanged.
     */
    public GlobalCallback internalCallback = new GlobalCallback() {
        @Override
        public void sdkCallback(OnBaseData onBaseData) {
            if (onBaseData instanceof OnDisconnect) {
                disconnectPrinter(JCPrinter.this);
            } else {
                callback.sdkCallback(onBaseData);
            }
        }
    };


    /**
     * 建立蓝牙打印机连接
     */
    @SuppressLint("MissingPermission")
    public synchronized boolean connectBluetoothPrinter(BluetoothPrinter bluetoothPrinter) {

        PrintLogger.info(JCPrinter.class.getSimpleName(), "connectBluetoothPrinter", "外部调用");
        try {
            // getRemoteDevice throws for a malformed MAC address, and a device without Bluetooth
            // yields a null adapter; both cases end in the catch and return false.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(bluetoothPrinter.macAddress);
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothUtil.connType = 0;

            if (bluetoothDevice == null) {
                return false;
            }

            if (context == null) {
                return false;
            }

            if (callback == null) {
                return false;
            }

            PrinterManufacturer manufacturer = ManufacturerDetector.detectManufacturer(bluetoothPrinter.printerName);

            // Any previous printer is closed with the new manufacturer passed to switchClose and
            // then dropped before the new connection is attempted.
            closeConnection(manufacturer);

            boolean connSuccess = false;
            // T2, DeTong and zicox devices use ThirdPrinter's own connection; every other name
            // goes through JcConnHelper, where a null printer means failure.
            if (manufacturer == PrinterManufacturer.T2 || manufacturer == PrinterManufacturer.DeTong || manufacturer == PrinterManufacturer.zicox) {
                printer = new ThirdPrinter(internalCallback);
                connSuccess = ((ThirdPrinter) printer).conn(context, manufacturer, bluetoothPrinter.macAddress);
                if (!connSuccess) {
                    printer = null;
                }
            } else {
                //建立连接
                connHelper = new JcConnHelper(internalCallback);
                printer = connHelper.jcConnBluetooth(bluetoothPrinter);
                if (printer != null) {
                    connSuccess = true;
                }
            }
            // The name is stored only after a successful connection, so a failed attempt leaves
            // printerName unchanged.
            if (connSuccess) {
                printerName = bluetoothPrinter.printerName;
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            PrintLogger.error(JCPrinter.class.getSimpleName(), "connectBluetoothPrinter", "ex:" + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * 建立WIFI连接
     */
    public boolean openWifiPrinter(String ip, int port) {

        try {
            if (TextUtils.isEmpty(ip)) {
                return false;
            }

            if (context == null) {
                return false;
            }

            if (callback == null) {
                return false;
            }

            // Wi-Fi connections always close the previous printer as the JC manufacturer.
            // bluetoothUtil exists by this point because the context check passed only after
            // initialize.
            closeConnection(PrinterManufacturer.JC);
            connHelper = new JcConnHelper(internalCallback);
            bluetoothUtil.connType = 1;
            printer = connHelper.jcConnWifi(ip, port);
            if (printer != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            PrintLogger.error(JCPrinter.class.getSimpleName(), "openWifiPrinters", "ex:" + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    public static void disconnectPrinter(final JCPrinter jcPrinter) {
        jcPrinter.passiveDisconnect();
    }


    /**
     * Falls back to 8.0f on any exception, including when no printer is connected.
     */
    public float getMultiple() {
        try {
            return printer.getMultiple();
        } catch (Exception ex) {
            PrintLogger.error(JCPrinter.class.getSimpleName(), "getMultiple", "ex:" + ex.getMessage());
            ex.printStackTrace();
            return 8.0f;
        }
    }

    /**
     * 配置打印机WIFI
     *
     * @param parameter WIFI配置参数
     */
    public BaseResult setDeviceWifi(WifiConfigureParameter parameter) {
        return runGuarded(() -> printer.setDeviceWifi(parameter), new BaseResult());
    }

    /**
     * 设置打印浓度
     *
     * @param concentration 浓度
     */
    public BaseResult setPrintDensity(int concentration) {
        return runGuarded(() -> printer.setPrintDensity(concentration), new BaseResult());
    }

    /**
     * 设置标签类型
     *
     * @param labelType 标签类型
     */
    public BaseResult setLabelType(int labelType) {
        return runGuarded(() -> printer.setLabelType(labelType), new BaseResult());
    }


    /**
     * 获取耗材信息
     */
    public PaperInfoResult getPaperInfo() {
        return runGuarded(() -> printer.getPaperInfo(), new PaperInfoResult());
    }


    /**
     * 获取耗材RFID信息
     */
    public RfidParameterResult getRfidParameter() {
        return runGuarded(() -> printer.getRfidParameter(), new RfidParameterResult());
    }

    /**
     * 设置打印模式
     *
     * @param mode 打印模式
     */
    public BaseResult setPrintMode(int mode) {
        return runGuarded(() -> printer.setPrintMode(mode), new BaseResult());
    }

    /**
     * 查询连接状态
     */
    public boolean isConnection() {
        try {
            if (!isConnected()) {
                return false;
            }
            return printer.isConnection();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 是否支持rfid
     *
     * @return true:支持 false:不支持
     */
    public boolean isSupportRfid() {
        try {
            if (!isConnected()) {
                return false;
            } else {
                // The flag is restored in finally, so a throwing RFID query does not leave it off.
                EnabledFlag.getInstance().setEnabled(false);
                return printer.isSupportRFID();
            }
        } catch (Exception ex) {
            return false;
        } finally {
            EnabledFlag.getInstance().setEnabled(true);
        }
    }

    /**
     * Returns the task's own result on success. The supplied fallback object is returned with code
     * -4 when no printer is connected, or with code -1 when the task throws. EnabledFlag is
     * switched back on in both the success and exception paths.
     */
    public final <T extends BaseResult> T runGuarded(GetData<T> task, T baseResult) {
        if (!isConnected()) {
            baseResult.code = -4;
            return baseResult;
        }
        try {
            EnabledFlag.getInstance().setEnabled(false);
            T result = task.run();
            EnabledFlag.getInstance().setEnabled(true);
            return result;
        } catch (Exception ex) {
            baseResult.code = -1;
            EnabledFlag.getInstance().setEnabled(true);
            return baseResult;
        }
    }


    /**
     * 开始标签打印任务
     */
    public void startJob(StartJobParameter parameter) {

        // When no printer is connected, the job is not started and only an error callback is
        // raised.
        if (!isConnected()) {
            internalCallback.sdkCallback(new OnPrintError(23, 2));
            return;
        }

        try {
            // Each job gets a new executor named with a random UUID. printer.startJob runs
            // asynchronously there, so its failures are not caught here.
            String threadName = "API-" + UUID.randomUUID().toString();
            jobExecutor = ThreadUtil.getSingleThreadPool(threadName);

            jobExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    PrintLogger.info(JCPrinter.class.getSimpleName(), "startJob",
                            "SDK测试-进入方法:  paperType:" + parameter.paperType+"  color:"+parameter.colorType
                                    +"  quality:"+parameter.qualityType+"  printCount:"+parameter.printCount);
                    printer.startJob(parameter);
                }
            });
        } catch (Exception ex) {
            PrintLogger.error(JCPrinter.class.getSimpleName(), "startJob", "ex:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Applies label type, print mode and density in that order, mapping result codes -1, -2 and -3
     * to error callbacks. A failure in label type or mode stops the job. For density only -2 stops
     * it; -3 and -1 report an error and the job still starts. A -4 (not connected) matches no
     * case, so startJob runs and reports its own not-connected error.
     */
    public void startThirdPartyJob(ThirdJobParam thirdJobParam) {
        BaseResult baseResult = setLabelType(thirdJobParam.paperType);
        switch (baseResult.code) {
            case -3:
                internalCallback.sdkCallback(new OnPrintError(16, 2));
                return;
            case -2:
                internalCallback.sdkCallback(new OnPrintError(9, 2));
                return;
            case -1:
                internalCallback.sdkCallback(new OnPrintError(17, 2));
                return;
            default:
                break;
        }

        baseResult = setPrintMode(thirdJobParam.model);
        switch (baseResult.code) {
            case -2:
                internalCallback.sdkCallback(new OnPrintError(9, 2));
                return;
            case -3:
                internalCallback.sdkCallback(new OnPrintError(31, 2));
                return;
            case -1:
                internalCallback.sdkCallback(new OnPrintError(18, 2));
                return;
            default:
                break;
        }

        // When the RFID check fails, -2 is passed as the density value itself.
        baseResult = setPrintDensity(validatePaperRemaining(thirdJobParam.density));
        switch (baseResult.code) {
            case -2:
                internalCallback.sdkCallback(new OnPrintError(9, 2));
                return;
            case -3:
                internalCallback.sdkCallback(new OnPrintError(30, 2));
                break;
            case -1:
                internalCallback.sdkCallback(new OnPrintError(19, 2));
                break;
            default:
                break;
        }

        startJob(new StartJobParameter(thirdJobParam.colorType, thirdJobParam.paperType, thirdJobParam.qualityType, thirdJobParam.printCount));
    }

    /**
     * 耗材RFID状态异常或已用完时返回-2，否则返回原浓度
     */
    public final int validatePaperRemaining(int density) {
        // Any RFID entry with a nonzero state, or with used metres at or above total metres (for
        // example 12 used of 10), returns -2. An empty list returns the density unchanged, and a
        // failed or null RFID query returns -2.
        if (shouldCheckRfid()) {
            RfidParameterResult rfidP = getRfidParameter();
            if (rfidP != null && rfidP.code == 0) {
                for (int i = 0; i < rfidP.data.size(); i++) {
                    RfidParameterResult.RfidParameter rfidDto = rfidP.data.get(i);
                    if (rfidDto.state != 0) {
                        return -2;
                    } else {
                        if (rfidDto.usedPaperMetres >= rfidDto.allPaperMetres) {
                            return -2;
                        }
                    }
                }
                return density;
            } else {
                return -2;
            }
        } else {
            return density;
        }
    }

    /**
     * Names starting with "B21" or "B3S" and AutoPrinter connections skip the RFID check; every
     * other connection asks the printer whether it supports RFID.
     */
    public final boolean shouldCheckRfid() {
        final boolean notBixoletZs = !getPrinterName().startsWith("B21");
        final boolean notZs = !getPrinterName().startsWith("B3S");
        final boolean notAutoPrinter = !(getPrinter() instanceof AutoPrinter);
        if (notBixoletZs && notZs && notAutoPrinter) {
            return isSupportRfid();
        }
        return false;
    }


    /**
     * 取消当前打印任务(直接中断)
     *
     * @return 取消结果 true:成功 false；失败
     */
    public boolean cancelJob() {
        try {
            if (jobExecutor != null) {
                // Waits up to 30 seconds for the cancel call; a timeout or any exception returns
                // false. With no executor it returns true. The executor is shut down in every
                // case, so a later job needs a new startJob.
                Boolean isOk = jobExecutor.invokeAny(Collections.singletonList(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        printer.cancelJob();
                        return true;
                    }
                }), 30000L, TimeUnit.MILLISECONDS);
                return isOk;
            }
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (jobExecutor != null && !jobExecutor.isShutdown()) {
                jobExecutor.shutdownNow();
            }
        }
    }

    /**
     * 结束打印任务
     */
    public boolean endJob() {
        try {
            boolean isOk = true;
            if (jobExecutor != null) {
                try {
                    // Returns printer.endJob's result, or false if it fails or takes longer than
                    // 14 seconds. With no executor it returns true, and the executor is shut down
                    // afterwards either way.
                    isOk = jobExecutor.invokeAny(Collections.singletonList(new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            return printer.endJob();
                        }
                    }), 14L, TimeUnit.SECONDS);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logError("endJob", ex);
                    PrintLogger.info(JCPrinter.class.getSimpleName(), "endJob", "endJob 返回false");
                    return false;
                }
            }
            return isOk;
        } finally {
            if (jobExecutor != null && !jobExecutor.isShutdown()) {
                jobExecutor.shutdownNow();
            }
        }
    }

    /**
     * 发送标签数据
     */
    public void commitData(CommitJobParameter commitJobParameter) {
        // Must be called only while connected; unlike the guarded setters, it does no connection
        // check.
        printer.commitData(commitJobParameter);
    }

    /**
     * 断开连接释放资源
     */
    public void closeConnection(PrinterManufacturer manufacturer) {
        // Errors from switchClose are swallowed and the printer is cleared regardless. No callback
        // is raised and printerName is kept, so this serves as the silent step before a reconnect.
        try {
            if (printer != null) {
                printer.switchClose(manufacturer);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        printer = null;
    }

    /**
     * Acts only while a printer is set, so the user callback fires at most once per connection. If
     * printer.close throws, the state is not cleared and no callback is sent.
     */
    public final synchronized void passiveDisconnect(){
        try {
            if (isConnected()) {
                printer.close();
                PrintLogger.info(JCPrinter.class.getSimpleName(), "passiveDisconnect", "回调断开连接");
                callback.sdkCallback(new OnDisconnect());
                printer = null;
                printerName = "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 断开当前连接释放资源(主动掉此方法断开)
     */
    public synchronized void close() {
        try {
            PrintLogger.info(JCPrinter.class.getSimpleName(), "close", "调用close");
            if (isConnected()) {
                printer.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        printer = null;
        printerName = "";
        callback.sdkCallback(new OnDisconnect());
    }

    public String getPrinterName() {
        return printerName;
    }

    public Printer getPrinter() {
        return printer;
    }

    public final void logError(String method, Exception ex) {
        PrintLogger.error(JCPrinter.class.getSimpleName(), method, "ex:" + ex.getMessage());
        ex.printStackTrace();
    }

    /**
     * Tests only whether a printer object is held; isConnection asks the printer about the actual
     * link.
     */
    public final boolean isConnected() {
        return printer != null;
    }
}
