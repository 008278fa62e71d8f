/*
 * Public entry point that forwards settings, connection, RFID and print calls to one shared
 * JCPrinter. A print job has to follow a fixed order. startPrintJob creates the static executor
 * and starts the job on it. commitData or commitPrintData then send pages, and they refuse to run
 * until that executor exists and is not shut down. endJob or cancelJob then run their step on the
 * same executor and shut it down, which blocks any further commits. RFID checks combine a
 * printer-name filter with the printer's RFID parameter map to replace the caller's state when the
 * paper is unusable.
 */
package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.UdpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JCPrinterSdk {
    public final JCPrinter printer;
    /**
     * Replaced by each startPrintJob call and shut down by endJob or cancelJob. The commit methods
     * treat a null or shut-down executor as "no job started".
     */
    public static ExecutorService executor;
    public static JCPrinterSdk instance;

    /**
     * Double-checked creation of a single instance. Only the callback from the first call is kept,
     * and later callbacks are ignored.
     */
    public static JCPrinterSdk getInstance(Callback callback) {
        if (null == instance) {
            synchronized (JCPrinterSdk.class) {
                if (null == instance) {
                    instance = new JCPrinterSdk(callback);
                }
            }
        }
        return instance;
    }

    public JCPrinterSdk(Callback callback) {
        printer = new JCPrinter(callback);
    }

    /**
     * 检查Rfid状态
     */
    public final int checkRfidState(int normalState) {
        // Returns -2 when the RFID default state is -1, -2 or -3, or when used metres reach the
        // total (for example, 50 used of 50). Otherwise it returns normalState. A missing or
        // non-integer key throws, is caught, and also falls back to normalState.
        if (isRfidSupported()) {
            try {
                HashMap<String, Object> paramsMap = getRfidInfoMap();
                int state = (int) paramsMap.get("RfidDefaultState");
                if (state == -1 || state == -3 || state == -2) {
                    return -2;
                }
                int used = (int) paramsMap.get("RfidUsedPaperMetres");
                int metre = (int) paramsMap.get("RfidAllPaperMetres");
                if (used >= metre) {
                    return -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return normalState;
    }

    /**
     * 获取SDK的版本号
     *
     * @return SDK的版本号
     */
    public final String getSdkVersion() {
        String sdkVersion = "3.1.9-beta8";
        // Keeps only the leading major.minor.patch digits, so "3.1.9-beta8" yields "3.1.9". "SDK"
        // is returned only if no such pattern is found.
        Matcher match = Pattern.compile("(\\d+\\.\\d+\\.\\d+)").matcher(sdkVersion);
        if (match.find()) {
            return match.group(1);
        }
        return "SDK";
    }

    public int setPrinterSetting(String deviceId, String paramsJson) {
        return printer.setBluetoothNetwork(deviceId, paramsJson);
    }

    public String getPrinterName() {
        return printer.getWifiConfig2();
    }

    public int connectPrinter(String address) {
        return printer.openPrinterByAddress2(address);
    }

    public int setPrinterIntSetting(String filePath, int paramsMaker) {
        return printer.openWifiPrinter(filePath, paramsMaker);
    }

    /**
     * 搜索设备
     */
    public void searchPrinters(ScanCallback callback) {
        UdpUtil.search(callback, 5);
    }

    /**
     * 断开连接
     */
    public void disconnectPrinter() {
        printer.closePrinter2();
    }

    /**
     * 获取打印机可连接状态
     */
    public int getPrinterState() {
        return printer.checkPrinterConnectable();
    }

    /**
     * 获取打印机的分辨率
     */
    public float getPrinterMetric() {
        return printer.getDpmm();
    }

    /**
     * 设置关机时间
     *
     * @param sleepTime 关机时间
     */
    public int queryPrinterParam(int sleepTime) {
        return printer.setAutoShutDownTime(sleepTime);
    }

    /**
     * 是否支持rfid
     */
    public boolean isRfidSupported() {
        String printerName = printer.getPrinterName();
        // Printer names starting with either prefix are treated as having no RFID, whatever the
        // printer itself reports.
        if (printerName.startsWith("B21") || printerName.startsWith("K3")) {
            return false;
        }
        return printer.isRfidSupported();
    }

    /**
     * 获取Rfid信息
     */
    public HashMap getRfidInfoMap() {
        return printer.getRfidParam();
    }

    /**
     * 开始打印
     */
    public void startPrintJob(int normalState, final int pageStart, final int pageEnd, final int copyCount, final PrintCallback callback) {
        final String sdkClassName = JCPrinterSdk.class.getSimpleName();
        PrintLog.logInfo(sdkClassName, "startJob", "SDK测试-进入方法");

        // Each job gets a fresh executor whose thread name carries a random UUID.
        executor = ThreadUtil.getSingleThreadPool("API-" + UUID.randomUUID().toString());
        // The RFID check runs on the caller's thread before the job is queued, so the job starts
        // with the state already replaced by -2 when needed.
        final int checkedState = checkRfidState(normalState);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    printer.startJob2(checkedState, pageStart, pageEnd, true, copyCount, callback);
                } catch (NullPointerException e) {
                    PrintLog.logError(sdkClassName,
                            "startJob",
                            "something is null, maybe it is disconnected");
                    // A NullPointerException inside startJob2 is reported through the callback as
                    // error (23, 3) instead of escaping the worker thread.
                    callback.onError(23, 3);
                }
            }
        });
    }

    /**
     * 停止接下来的打印任务
     *
     * @return true：取消成功; false: 取消失败
     */
    public boolean cancelJob() {
        final String sdkClassName = JCPrinterSdk.class.getSimpleName();
        PrintLog.logDebug(sdkClassName, "cancelJob", "begin");
        List<Callable<Boolean>> callableList = new ArrayList<>();
        callableList.add(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return printer.cancelPrint();
            }
        });
        try {
            // Waits up to 30 seconds for cancelPrint on the job executor. A timeout, a null
            // executor or any other failure falls to the catch block.
            boolean result = executor.invokeAny(callableList, 30, TimeUnit.SECONDS);
            return result;
        } catch (Exception e) {
            PrintLog.logException(sdkClassName, "cancelJob", e);
            // The print state is reset only on the failure path; on success cancelPrint's own
            // result is returned.
            printer.resetPrintState();
        } finally {
            if (null != executor) {
                // Shuts the executor down on every path, whether or not the cancel succeeded, so
                // later commits are rejected until a new job starts.
                executor.shutdownNow();
            }
        }
        PrintLog.logDebug(sdkClassName, "cancelJob", "end");
        return false;
    }

    /**
     * 结束打印
     *
     * @return true：结束成功; false: 结束失败
     */
    public boolean endJob() {
        final String sdkClassName = JCPrinterSdk.class.getSimpleName();
        PrintLog.logInfo(sdkClassName, "endJob", "call method");
        List<Callable<Boolean>> callableList = new ArrayList<>();
        callableList.add(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return printer.endPrint();
            }
        });

        try {
            // Waits up to 14 seconds for endPrint. Unlike cancelJob, a failure here only logs and
            // returns false, without resetting the print state.
            boolean result = executor.invokeAny(callableList, 14, TimeUnit.SECONDS);
            return result;
        } catch (ExecutionException | InterruptedException | TimeoutException | RejectedExecutionException | NullPointerException e) {
            PrintLog.logException(sdkClassName, "endJob", e);
        } finally {
            // Shuts down only if the executor is not already shut down, for example by an earlier
            // cancelJob.
            if (null != executor && !executor.isShutdown()) {
                executor.shutdownNow();
            }
        }
        return false;
    }

    public void setPrinterMode(int count) {
        printer.setTotalQuantity(count);
    }

    public int setExtraParam(String logoPath, String logoW) {
        return printer.initImageProcessing(logoPath, logoW);
    }

    /**
     * 初始化SDK
     */
    public boolean initSdk(Application application) {
        return printer.initFonts(application);
    }

    /**
     * 获取SDK版本信息
     *
     * @return 版本信息
     */
    public String getVersionName() {
        // With the version string above, this returns "3.1.9-release".
        return getSdkVersion() + '-' + "release";
    }

    /**
     * 发送打印指令
     */
    public void commitData(List<String> dataList, List<String> dataInfoList) {
        final String sdkClassName = JCPrinterSdk.class.getSimpleName();
        PrintLog.logInfo(sdkClassName, "commitData", "SDK-进入提交数据方法");
        // Rejects commits when no job is running. The data itself is sent on the caller's thread,
        // not on the executor.
        if (null == executor || executor.isShutdown()) {
            PrintLog.logError(sdkClassName, "pausePrint", "failed to pause cause of not startjob");
            return;
        }
        List<String> rfidList = new ArrayList<>();
        // Builds one EPC entry per parsed data-info JSON, using an empty string when the object
        // has no "epc". For example, {"printerImageProcessingInfo":{"epc":"E1"}} and
        // {"printerImageProcessingInfo":{}} give ["E1", ""]. Entries that fail to parse add
        // nothing.
        for (String dataInfo : dataInfoList) {
            String eachStr;
            try {
                JSONObject jsonObj = new JSONObject(dataInfo);
                JSONObject imageInFo = jsonObj.getJSONObject("printerImageProcessingInfo");
                if (imageInFo == null) {
                    continue;
                }
                if (imageInFo.has("epc")) {
                    eachStr = imageInFo.getString("epc");
                    rfidList.add(eachStr);
                } else {
                    rfidList.add("");
                }
            } catch (JSONException ignored) {
            }
        }
        PrintLog.logInfo(sdkClassName, "commitData", "SDK测试-线程池调用");
        printer.commitData2(dataList, dataInfoList, rfidList);
    }


    public void commitPrintData(final int pageEnd, final Bitmap bitmap, final float left, final float top, final int right,
                                final int bottom, final int labelWidth, final int labelHeight, final int paperGap, final String imageJson) {
        // Uses the same guard as commitData, so this bitmap path also needs startPrintJob to have
        // run first and no end or cancel since.
        if (null == executor || executor.isShutdown()) {
            PrintLog.logError(JCPrinterSdk.class.getSimpleName(), "pausePrint", "failed to pause cause of not startjob");
            return;
        }
        PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "");
        printer.commitData3(pageEnd, bitmap, left, top, right, bottom, labelWidth, labelHeight, paperGap, imageJson);
    }

}
