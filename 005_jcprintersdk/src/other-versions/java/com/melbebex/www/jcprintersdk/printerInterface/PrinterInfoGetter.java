package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.bean.BluetoothAddressResult;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * 打印机信息获取
 */
public interface PrinterInfoGetter {
    /**
     * 获取打印密度
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     */
    int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印速度
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     */
    int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取标签类型
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     */
    int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印模式
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     */
    int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机自动关机时间
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     * @return 自动关机时间
     */
    int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印机使用语言
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     */
    int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机的软件版本号
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     * @return 软件版本号
     */
    String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取电池电量
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     * @return 电量
     */
    int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印机sn
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     * @return 打印机固定sn
     */
    String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机的硬件版本号
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     * @return 硬件版本号
     */
    String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取rfid信息
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     * @param bleIdentify  打印机的身份标识
     */
    HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String bleIdentify);

    /**
     * 获取多min rfid信息
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     * @param bleIdentify  打印机的身份标识
     */
    List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String bleIdentify);


    /**
     * 获取打印机打印历史信息
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     */
    HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取rfid写入成功的次数
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     */
    HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印机是否支持打印机历史
     */
    boolean isSupportGetPrinterHistory();

    /**
     * 获取打印机是否支持rfid成功信息
     */
    boolean isSupportGetPrinterSuccessRfid();

    /**
     * 获取打印机蓝牙地址
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     */
    BluetoothAddressResult getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream,
                                                      Callback callback);

    /**
     * 功能描述 获取打印机基本信息
     *
     * @param outputStream 输出
     * @param inputStream  输入
     * @param callback     回调
     */
    PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 功能描述 获取打印机是否支持获取耗材
     */
    boolean isSupportSetMaterial();

    /**
     * 功能描述 获取地区代码
     */
    int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机音量
     */
    int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取设备提示音
     */
    int getDeviceVoice(OutputStream outputStream, InputStream inputStream);

    /**
     * 获取蓝牙连接提示音
     */
    int getBluetoothVoice(OutputStream outputStream, InputStream inputStream);

    /**
     * 获取c3防伪码SD/ED值
     */
    String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream);

}
