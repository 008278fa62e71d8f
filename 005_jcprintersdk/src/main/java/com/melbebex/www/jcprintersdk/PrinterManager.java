/*
 * Wraps one JCPrinter behind a lazily created, process-wide PrinterManager, so every caller of
 * getInstance shares the same connection, callback and job state. Almost every method forwards
 * straight to that printer. The exceptions are connectWifi, which passes only the IP address and
 * port of its WifiPrinter, endJob, which logs before forwarding, and toPixelCeil, which turns
 * millimetres into printer pixels using getRatio. JCPrintApi runs a job as startJob, then
 * commitJob once per page, then endJob.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.bean.CommitJobParameter;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.ThirdJobParam;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.bean.WifiPrinter;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.callback.SearchCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

public final class PrinterManager {
    /**
     * The single printer that every method delegates to; as long as the same PrinterManager is
     * used, connection and job state live here.
     */
    public JCPrinter printer = new JCPrinter();

    public static PrinterManager instance;

    /**
     * Double-checked lazy creation: the outer null test skips the lock once an instance exists,
     * and the inner test stops a second thread that also saw null from building another manager
     * after the first has released the lock.
     */
    public static PrinterManager getInstance() {
        if (instance == null) {
            synchronized (PrinterManager.class) {
                if (instance == null) {
                    instance = new PrinterManager();
                }
            }
        }
        return instance;
    }

    /**
     * 注册全局回调接口
     *
     * @param globalCallback 全局回调
     */
    public void registerGlobalCallback(@NonNull GlobalCallback globalCallback) {
        printer.setGlobalCallback(globalCallback);
    }

    /**
     * 配置设备Wifi
     *
     * @param parameter 配置参数
     * @return 配置结果
     */
    @WorkerThread
    public BaseResult configureWifi(@NonNull WifiConfigureParameter parameter) {
        return printer.setDeviceWifi(parameter);
    }

    /**
     * 扫描可用的设备
     *
     * @param searchCallback 搜寻回调
     */
    public void scanWifi(@NonNull final SearchCallback<WifiPrinter> searchCallback) {
        printer.searchWifiPrinters(searchCallback);
    }

    /**
     * 连接打印机
     *
     * @param printer 蓝牙连接参数
     * @return 连接结果
     */
    @WorkerThread
    public boolean connectBluetooth(@NonNull BluetoothPrinter printer) {
        return this.printer.connectBluetoothPrinter(printer);
    }

    /**
     * 连接打印机
     *
     * @param printer wifi连接参数
     * @return 连接结果
     */
    @WorkerThread
    public boolean connectWifi(@NonNull WifiPrinter printer) {
        // Only ipAddress and port are read from the WifiPrinter; any other fields it carries are
        // ignored here.
        return this.printer.openWifiPrinter(printer.ipAddress, printer.port);
    }

    /**
     * 从打印机断开
     */
    public void disconnect() {
        printer.close();
    }

    /**
     * 获取打印倍数
     *
     * @return 当前打印机单位长度和毫米长度的比值
     */
    public float getRatio() {
        return printer.getMultiple();
    }

    /**
     * 获取纸张信息
     *
     * @return 纸张信息
     */
    public PaperInfoResult getPaperInfo() {
        return printer.getPaperInfo();
    }

    /**
     * 开始打印任务
     *
     * @param thirdJobParam 打印任务参数
     */
    public void startJob(@NonNull final ThirdJobParam thirdJobParam) {
        printer.startThirdPartyJob(thirdJobParam);
    }

    /**
     * 取消打印任务
     *
     * @return 取消任务结果
     */
    public boolean cancelJob() {
        return printer.cancelJob();
    }

    /**
     * 结束打印任务
     *
     * @return 结束任务结果
     */
    public boolean endJob() {
        PrintLog.logInfo(PrinterManager.class.getSimpleName(), "endJob", "call method");
        return printer.endJob();
    }

    /**
     * 打印机连接情况
     *
     * @return true 连接  false 未连接
     */
    public boolean isConnected() {
        return printer.isConnection();
    }

    /**
     * 提交数据到打印机
     *
     * @param commitJobParameter 打印数据参数
     */
    public void commitJob(@NonNull CommitJobParameter commitJobParameter) {
        printer.commitData(commitJobParameter);
    }

    /**
     * 将毫米长度按当前打印倍数换算为像素值（有小数部分时进一）
     *
     * @param num 毫米值
     * @return 对应打印机的像素值
     */
    public int toPixelCeil(final double num) {
        // Rounds num times the ratio up unless its fractional part is below 1e-10, which counts as
        // whole. With a ratio of 8, 10.3 mm gives 82.4 with fraction 0.4, so the result is 82 + 1
        // = 83. 10 mm gives exactly 80 and stays 80. A product of 80.00000000001 also stays 80,
        // which keeps floating-point noise from adding a pixel.
        double tmp = num * getRatio();
        if (tmp - Math.floor(tmp) >= 1e-10) {
            tmp = (int) tmp + 1;
        }
        return (int) tmp;
    }

    /**
     * SDK初始化
     * 备注：返回true 表示初始化成功
     *
     * @param context 上下文实例
     */
    public boolean init(@NonNull Context context) {
        return printer.initialize(context);
    }
}
