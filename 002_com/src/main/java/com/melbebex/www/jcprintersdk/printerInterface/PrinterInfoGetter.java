/*
 * Read-only queries against a connected printer, each given the output stream to send on, the
 * input stream to read the reply from and, in most cases, a callback. Numeric settings come back
 * as ints, and version, serial and address values as strings. Grouped results such as RFID
 * parameters and history come back as maps. getPrinterInformation gathers the values into one
 * PrinterInfo. The boolean isSupport methods let callers check a feature before calling its query.
 * Every default method returns -3, "-3" or an empty LogBean unless an implementation overrides it.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Implementations can override only the default methods they support and leave the sentinel values
 * for the rest.
 */
public interface PrinterInfoGetter {
    /**
     * 获取打印机打印浓度
     */
    int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印速度
     */
    int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取标签类型
     */
    int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印模式
     */
    int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机自动关机时间
     */
    int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机语言
     */
    int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取软件版本信息，返回字符串信息
     */
    String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取电池电量
     */
    int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机sn序列号
     */
    String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机硬件版本信息
     */
    String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * @param uid 通过设备获取RFID后的剩余字节，16进制转成String类型数据
     */
    HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String uid);

    /**
     * @param uid 通过设备获取RFID后的剩余字节，16进制转成String类型数据
     */
    List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String uid);

    /**
     * 获取打印机的历史任务打印总数
     */
    HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机成功写入RFID数量
     */
    HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机网络状态
     */
    default int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) { return -3; }

    /**
     * 判断打印机是否支持写入RFID
     */
    boolean isPrinterSupportrWriteRfid();

    /**
     * 判断当前打印机版本是否支持查询历史打印数
     */
    boolean isSupportGetPrinterHistory();

    /**
     * 判断打印机是否支持查询写入RFID的成功个数
     */
    boolean isSupportGetPrinterSuccessRfid();

    /**
     * 获取打印机蓝牙地址
     */
    String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机信息，统一接口获取方便查询
     */
    PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * Checked before the setter interface's setLabelMaterial.
     */
    boolean isSupportSetMaterial();


    /**
     * 获取打印机区域码
     */
    default int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) { return -3; }

    /**
     * 获取打印机音量
     */
    default int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) { return -3; }

    /**
     * 获取打印机wifi连接信息
     */
    default String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback) { return "-3"; }

    /**
     * This one and the three below take only the two streams and no callback, and return -3 unless
     * overridden.
     */
    default int getDeviceVoice(OutputStream outputStream, InputStream inputStream) { return -3; }

    default int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) { return -3; }

    default int getTestPage(OutputStream outputStream, InputStream inputStream) { return -3; }

    /**
     * Returns a new, empty LogBean when not overridden, so callers get an object and not null.
     */
    default LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) { return new LogBean(); }
}
