package com.melbebex.www.jcprintersdk;

import android.app.Application;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.jingchen.jcimagesdk.ImageParam;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作用：打印机SDK对外接口类
 */
public class PrinterApi {

    /**
     * Shared instance handed out by getInstance. The public constructor can still create separate
     * instances.
     */
    private static PrinterApi api;
    /**
     * 打印机SDK获取实例
     * <p>
     * 功能：获取全局变量对象
     * <p>
     * 取值：单例
     *
     * @param c Callback回调实例
     * @return PrinterApi实例
     */
    public static PrinterApi getInstance(Callback c) {
        // Only the first call builds the instance with its callback. Later calls ignore c and
        // return the existing instance; use setCallBack to change the callback.
        if (api == null) {
            synchronized (PrinterApi.class) {
                if (api == null) {
                    api = new PrinterApi(c);
                }
            }
        }
        return api;
    }

    /**
     * JCPrinter实例
     */
    public final JCPrinter jcPrinter;

    /**
     * Pool of the most recent startJob. It is shared by every instance, and commitData, cancelJob
     * and endJob all act on whichever job started last.
     */
    public static ExecutorService executorService;

    /**
     * 构造函数
     * <p>
     * 作用：初始化成员变量
     *
     * @param c 打印机回调接口
     */
    public PrinterApi(Callback c) {
        jcPrinter = new JCPrinter(c);
    }

    /**
     * JCPrinterSDK设置是否输出日志
     * <p>
     * 功能：设置是否输出日志
     *
     * @param enable true:输出日志 false:不输出日志
     */
    public static void setLog(boolean enable) {
        LogFileUtils.logSwitch(enable);
    }

    /**
     * 生成预览图
     * <p>
     * 功能：根据打印的点位信息生成预览图
     *
     * @param printData 点位数据
     * @param width     宽度
     * @param height    高度
     * @param dpi       打印机当前dpi
     * @return ImageParam生成预览图所需参数
     */
    public static ImageParam generatePrintPreviewImage(String printData, float width, float height, int dpi) {
        return JcImageSdkApi.generatePrintPreviewImage(printData, width, height, dpi);
    }

    /**
     * 打印机实例化初始化函数
     * <p>
     * 功能：初始化相关环境参数
     *
     * @return 结果
     */
    public boolean init(Application application) {
        return jcPrinter.initFonts(application);
    }

    /**
     * 图像处理默认的初始化配置
     * <p>
     * 功能：初始化图像处理的默认配置
     *
     * @param defaultFontFilePath      默认字体文件
     * @param defaultFallbackImagePath 默认后备图像文件
     * @return 结果
     */
    public int initImageProcessingDefault(String defaultFontFilePath, String defaultFallbackImagePath) {
        return jcPrinter.initImageProcessing(defaultFontFilePath, defaultFallbackImagePath);
    }

    /**
     * 设置回调
     * <p>
     * 功能：设置Callback回调函数实例
     *
     * @param c Callback回调实例
     */
    public void setCallBack(Callback c) {
        jcPrinter.callback = c;
    }

    /**
     * 打开打印机通道
     * <p>
     * 功能：通过打印机地址开启打印机通道
     *
     * @param bluetoothAddress 打印机蓝牙地址
     * @return 结果
     */
    public int openPrinterByAddress(String bluetoothAddress) {
        return jcPrinter.openPrinterByAddress2(bluetoothAddress);
    }

    /**
     * 关闭打印机通道
     * <p>
     * 功能：关闭打印机通道
     */
    public void close() {
        // Logs are flushed before the channel closes.
        LogFileUtils.flush();
        jcPrinter.closePrinter2();
    }

    /**
     * 获取连接状态
     * <p>
     * 功能：获取连接状态
     *
     * @return 结果
     */
    public int isConnection() {
        return jcPrinter.checkPrinterConnectable();
    }

    /**
     * 设置打印浓度
     * <p>
     * 功能：设置打印浓度
     *
     * @param density 浓度
     * @return 结果
     */
    public int setPrinterDensity(int density) {
        return jcPrinter.setPrinterDensity(density);
    }

    /**
     * 获取打印机缩放倍数
     * <p>
     * 功能：获取打印机缩放倍数
     *
     * @return 缩放倍数
     */
    public float getMultiple() {
        return jcPrinter.getDpmm();
    }

    /**
     * 获取机型
     * <p>
     * 功能：获取机型
     *
     * @return query result
     */
    public int getPrinterType() {
        return JCPrinter.printerType;
    }

    /**
     * 获取打印浓度
     * <p>
     * 功能：获取打印浓度
     *
     * @return 获取到的浓度
     */
    public int getPrinterDensity() {
        return jcPrinter.getPrinterDensity();
    }

    /**
     * 设置打印机速度
     * <p>
     * 功能：设置打印机速度
     *
     * @param speed 设置的速度
     * @return 结果
     */
    public int setPrinterSpeed(int speed) {
        return jcPrinter.setPrinterSpeed(speed);
    }

    /**
     * 获取打印机速度
     * <p>
     * 功能：获取打印机速度
     *
     * @return 获取到的速度
     */
    public int getPrinterSpeed() {
        return jcPrinter.getPrinterSpeed();
    }

    /**
     * 设置纸张类型
     * <p>
     * 功能：设置纸张类型
     *
     * @param labelType 标签类型
     * @return 结果
     */
    public int setLabelType(int labelType) {
        return jcPrinter.setLabelType2(labelType);
    }

    /**
     * 设置定位校准
     * <p>
     * 功能：设置定位校准
     *
     * @param position 定位值
     * @return 结果
     */
    public int setPositioningCalibration(int position) {
        return jcPrinter.setPositioningCalibration(position);
    }

    /**
     * 获取纸张类型
     * <p>
     * 功能：获取纸张类型
     *
     * @return query result
     */
    public int getLabelType() {
        return jcPrinter.getLabelType();
    }

    /**
     * 获取打印模式
     * <p>
     * 功能：获取打印模式
     *
     * @return 结果
     */
    public int getPrinterMode() {
        return jcPrinter.getPrinterMode();
    }

    /**
     * 设置打印语言
     * <p>
     * 功能：设置打印语言
     *
     * @param language 打印语言
     * @return 结果
     */
    public int setPrintLanguage(int language) {
        return jcPrinter.setPrintLanguage(language);
    }

    /**
     * 设置耗材材质
     *
     * @param labelMaterial 耗材类型
     * @return 结果
     */
    public int setLabelMaterial(int labelMaterial) {
        return jcPrinter.setLabelMaterial(labelMaterial);
    }

    /**
     * 获取打印语言
     * <p>
     * 功能：获取打印语言
     *
     * @return 获取到的语言
     */
    public int getPrinterLanguage() {
        return jcPrinter.getPrinterLanguage();
    }

    /**
     * 设置自动关机时间
     * <p>
     * 功能：设置自动关机时间
     *
     * @param autoShutdownTime 自动休眠时间
     * @return 结果
     */
    public int setPrinterAutoShutdownTime(int autoShutdownTime) {
        return jcPrinter.setAutoShutDownTime(autoShutdownTime);
    }

    /**
     * 获取休眠时间
     * <p>
     * 功能：获取休眠时间
     *
     * @return 获取到的休眠时间
     */
    public int getAutoShutDownTime() {
        return jcPrinter.getAutoShutDownTime();
    }

    /**
     * 恢复出厂设置
     *
     * @return query result
     */
    public int setPrinterReset() {
        return jcPrinter.setPrinterReset();
    }

    /**
     * 获取电量
     * <p>
     * 功能：获取电量
     *
     * @return 获取到的电量
     */
    public int getPrinterElectricity() {
        return jcPrinter.getPrinterElectricity();
    }

    /**
     * 获取打印机软件版本号
     * <p>
     * 功能：获取打印机软件版本号
     *
     * @return 获取到的软件版本号
     */
    public String getPrinterSoftWareVersion() {
        return jcPrinter.getSoftwareVersion();
    }

    /**
     * 获取打印机SN码
     * <p>
     * 功能：获取打印机SN码
     *
     * @return 获取到的SN号
     */
    public String getPrinterSn() {
        return jcPrinter.getPrinterSn();
    }

    /**
     * 获取打印机蓝牙地址
     * <p>
     * 功能：获取打印机蓝牙地址
     *
     * @return 获取到的蓝牙地址
     */
    public String getPrinterBluetoothAddress() {
        return jcPrinter.getPrinterBluetoothAddress();
    }

    /**
     * 获取打印机硬件版本号
     *
     * @return 获取到的硬件版本数据
     */
    public String getPrinterHardWareVersion() {
        return jcPrinter.getHardwareVersion();
    }

    /**
     * 是否支持读取打印机RFID信息
     *
     * @return 是否支持
     */
    public boolean isSupportRFID() {
        return jcPrinter.isRfidSupported();
    }

    /**
     * 获取RFID信息
     * <p>
     * 功能：获取打印机RFID的基本使用信息
     *
     * @return 结果
     */
    public HashMap<String, Object> getPrinterRfidParameter() {
        return jcPrinter.getRfidParam();
    }

    /**
     * 获取历史打印记录
     * <p>
     * 功能：获取历史打印记录
     *
     * @return 打印记录
     */
    public HashMap<String, Object> getPrinterRfidSuccessTimes() {
        return jcPrinter.getPrinterRfidSuccessTimes();
    }

    /**
     * 打印开始
     * <p>
     * 功能：在新的单线程池中开始打印
     *
     * @param callback 回调
     */
    public void startJob(int printTimes, int preSendThread, int densityValue, PrintCallback callback) {
        // Each job gets its own single-thread pool with a unique name. Tasks on it run one at a
        // time in submit order, so data from commitData is only handed to the printer after
        // jcPrinter.startJob2 returns.
        ThreadPoolExecutor pool = ThreadUtil.getSingleThreadPool("API-" + UUID.randomUUID().toString());
        executorService = pool;
        // Only a NullPointerException is turned into a callback error. Any other exception ends
        // the task on the pool thread without reaching the callback.
        pool.execute(() -> {
            try {
                jcPrinter.startJob2(printTimes, preSendThread, densityValue, true, 0, callback);
            } catch (NullPointerException e) {
                // Reported as error code 23 with sub-code 3.
                callback.onError(23, 3);
            }
        });
    }

    /**
     * 取消打印
     * <p>
     * 功能：取消打印，超时或失败时强制取消
     *
     * @return 结果
     */
    public boolean cancelJob() {
        // The cancel request queues behind any running job task on the same single thread. If it
        // does not finish within 30 s, fails, or no job was ever started (null pool), false is
        // returned, and a job still under way is cancelled from this thread instead.
        boolean cancelled = false;
        try {
            cancelled = executorService.invokeAny(Collections.singletonList((Callable<Boolean>) () -> jcPrinter.cancelPrint()),
                    30000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            PrintLog.logException(PrinterApi.class.getSimpleName(), "cancelJob", e);
            if (jcPrinter.printState != 0) {
                jcPrinter.cancelPrint();
            }
        } finally {
            // The pool is always shut down here, so later commitData calls are dropped until the
            // next startJob.
            if (executorService != null) {
                executorService.shutdownNow();
            }
        }
        return cancelled;
    }

    /**
     * 结束打印
     * <p>
     * 功能：结束打印
     *
     * @return 结果
     */
    public boolean endJob() {
        // Waits up to 14 s for the job to end. On timeout or failure it returns false without a
        // forced cancel. If cancelJob already shut the pool down, invokeAny is rejected and false
        // is returned.
        boolean ended = false;
        try {
            ended = executorService.invokeAny(Collections.singletonList((Callable<Boolean>) () -> jcPrinter.endPrint()),
                    14, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException | RejectedExecutionException | NullPointerException e) {
            PrintLog.logException(PrinterApi.class.getSimpleName(), "endJob", e);
        } finally {
            // shutdownNow interrupts the job thread if it is still running after the wait.
            if (executorService != null && !executorService.isShutdown()) {
                executorService.shutdownNow();
            }
        }
        return ended;
    }

    /**
     * 设置打印总数量
     * <p>
     * 功能：设置打印总数量
     *
     * @param copies 副本
     */
    public void setTotalQuantityOfPrints(int copies) {
        jcPrinter.setTotalQuantity(copies);
    }

    /**
     * 提交数据
     * <p>
     * 功能：提交数据
     *
     * @param printType              打印画布类型
     * @param printerImageProcessing 点位
     */
    public void commitData(List<String> printType, List<String> printerImageProcessing) {
        // Without a running job pool the data is silently dropped; no error is reported.
        if (executorService == null || executorService.isShutdown()) {
            return;
        }
        // One entry for each item that parses, with "" when it has no epc. Items whose JSON does
        // not parse add no entry, so this list can be shorter than printerImageProcessing.
        List<String> epcList = new ArrayList<>();
        // printerImageProcessing must not be null. It is parsed on the caller's thread before the
        // send is queued.
        for (String json : printerImageProcessing) {
            try {
                JSONObject obj = new JSONObject(json).getJSONObject("printerImageProcessingInfo");
                if (obj == null) {
                    continue;
                }

                if (obj.has("epc")) {
                    epcList.add(obj.getString("epc"));
                } else {
                    epcList.add("");
                }
            } catch (JSONException ignore) {
                // 解析失败的数据不记录epc
            }
        }
        // Runs on the job thread after the tasks already queued there.
        executorService.execute(() -> jcPrinter.commitData2(printType, printerImageProcessing, epcList));
    }

    /**
     * 检查条码
     * <p>
     * 功能：检查条码
     *
     * @param barcodeFormat    编码格式
     * @param barcodeMaxLength 最大长度
     * @return 检查结果
     */
    public int checkBarcodeContent(String barcodeFormat, int barcodeMaxLength) {
        return jcPrinter.checkBarcodeContent(barcodeFormat, barcodeMaxLength);
    }

    /**
     * 检查二维码
     * <p>
     * 功能：检查二维码
     *
     * @param qrCodeFormat    编码格式
     * @param qrCodeMaxLength 最大长度
     * @return 检查结果
     */
    public int checkQrcodeContent(String qrCodeFormat, int qrCodeMaxLength) {
        return jcPrinter.checkQrcodeContent(qrCodeFormat, qrCodeMaxLength);
    }
}
