package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Read-only queries against the printer. Every query takes the output stream before the input
 * stream, the reverse of PrintTask.pause and resume, plus a Callback, and returns its result
 * directly. The two RFID queries differ in shape. getPrinterRfidParameter takes one jcTag and
 * returns one map. getPrinterRfidParameters takes a single String and returns a list of maps.
 */
public interface PrinterInfoGetter {

    /**
     * These capability flags, and isSupportSetMaterial at the end, take no streams or callback,
     * unlike the queries.
     */
    boolean isSupportGetPrinterHistory();

    boolean isSupportGetPrinterSuccessRfid();

    /**
     * Every implementor overrides this exact name, so renaming it breaks all of them.
     */
    boolean isPrinterSupportrWriteRfid();

    /**
     * 获取打印机信息
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 打印机信息
     */
    PrinterInfo getPrinterInformation(OutputStream outputStream,
                                      InputStream inputStream,
                                      Callback callback);

    /**
     * 获取打印机序列号
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 打印机序列号
     */
    String getPrinterSn(OutputStream outputStream,
                        InputStream inputStream,
                        Callback callback);

    /**
     * 获取打印机软件版本号
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     */
    String getPrinterSoftWareVersion(OutputStream outputStream,
                                     InputStream inputStream,
                                     Callback callback);


    /**
     * 获取打印机硬件版本号
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     */
    String getPrinterHardWareVersion(OutputStream outputStream,
                                     InputStream inputStream,
                                     Callback callback);


    /**
     * 获取打印机蓝牙地址
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 蓝牙地址
     */
    String getPrinterBluetoothAddress(OutputStream outputStream,
                                      InputStream inputStream,
                                      Callback callback);

    /**
     * 获取打印机当前电量
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return int 打印机电量
     */
    int getPrinterElectricity(OutputStream outputStream,
                              InputStream inputStream,
                              Callback callback);

    /**
     * 获取设备网络状态信息
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @param callback 回调
     */
    int getPrinterNetworkState(OutputStream outputStream,
                               InputStream inputStream,
                               Callback callback);

    /**
     * 获取打印机打印密度
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return int 打印密度
     */
    int getPrinterDensity(OutputStream outputStream,
                          InputStream inputStream,
                          Callback callback);

    /**
     * 获取打印机当前的标签类型
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return int 标签类型
     */
    int getLabelType(OutputStream outputStream,
                     InputStream inputStream,
                     Callback callback);

    /**
     * 获取打印机语言
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return int 语言
     */
    int getPrinterLanguage(OutputStream outputStream,
                           InputStream inputStream,
                           Callback callback);

    /**
     * 获取打印机打印模式
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return int 打印模式
     */
    int getPrintMode(OutputStream outputStream,
                     InputStream inputStream,
                     Callback callback);

    /**
     * 获取打印机当前的打印速度
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return int 打印机速度
     */
    int getPrinterSpeed(OutputStream outputStream,
                        InputStream inputStream,
                        Callback callback);

    /**
     * 获取打印机自动关机时长
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return int 自动关机时长
     */
    int getAutoShutDownTime(OutputStream outputStream,
                            InputStream inputStream,
                            Callback callback);

    /**
     * 获取打印机电子标签信息
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @param jcTag        电子标签jcTag
     */
    HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream,
                                                    InputStream inputStream,
                                                    Callback callback,
                                                    String jcTag);

    /**
     * 获取打印机电子标签信息
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @param dataList     数据列表
     */
    List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream,
                                                           InputStream inputStream,
                                                           Callback callback,
                                                           String dataList);

    /**
     * 获取打印机打印历史
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 打印历史
     */
    HashMap<String, Object> getPrintingHistory(OutputStream outputStream,
                                               InputStream inputStream,
                                               Callback callback);

    /**
     * 获取打印机标签标识读取成功数
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     */
    HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream,
                                                       InputStream inputStream,
                                                       Callback callback);

    /**
     * 是否支持设置材质
     */
    boolean isSupportSetMaterial();
}
