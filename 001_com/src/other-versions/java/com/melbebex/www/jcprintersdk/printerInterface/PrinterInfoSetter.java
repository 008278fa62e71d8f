package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Commands that change printer state. Per their Javadoc, the int-returning setters return an error
 * code, and all of them take the output stream before the input stream. setPrinterDensity takes
 * the model name as its first argument, while setLabelType takes it second, so the two are easy to
 * mix up when calling by position.
 */
public interface PrinterInfoSetter {


    /**
     * Returns nothing, so progress and the result arrive only through
     * UpDateDeviceSoftWareCallback. The file is passed as bytes together with an md5 string.
     */
    void setUpdateFirmwareRequest(String productName,
                                            String version,
                                            String fileName,
                                            byte[] fileData,
                                            String md5,
                                            OutputStream outputStream,
                                            InputStream inputStream,
                                            UpDateDeviceSoftWareCallback callback);

    /**
     * Takes no arguments, so it acts on whatever firmware update the implementation has in
     * progress.
     */
    void cancelUpdateFirmwareRequest();

    /**
     * Same parameters in the same order as setUpdateFirmwareRequest. It is cancelled by
     * cancelMainControlPanelUpgrade, not cancelUpdateFirmwareRequest.
     */
    void setMainControlPanelUpgrade(String productName,
                                          String version,
                                          String fileName,
                                          byte[] fileData,
                                          String md5,
                                          OutputStream outputStream,
                                          InputStream inputStream,
                                          UpDateDeviceSoftWareCallback callback);

    /**
     * Also takes no arguments and applies to the running main control panel upgrade.
     */
    void cancelMainControlPanelUpgrade();

    /**
     * 重置打印机
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return int 错误码
     */
    int setPrinterReset(OutputStream outputStream,
                        InputStream inputStream,
                        Callback callback);

    /**
     * 设置打印机打印密度
     *
     * @param density      打印密度
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 错误码
     */
    int setPrinterDensity(String mPrinterModelName,
                          int density,
                          OutputStream outputStream,
                          InputStream inputStream,
                          Callback callback);

    /**
     * 设置打印机打印速度
     *
     * @param LabelPrintSpeed 速度
     * @param outputStream    输出流
     * @param inputStream     输入流
     * @param callback        回调
     * @return 错误码
     */
    int setPrinterSpeed(int LabelPrintSpeed,
                        OutputStream outputStream,
                        InputStream inputStream,
                        Callback callback);

    /**
     * 设置打印机标签模式
     *
     * @param printLabelType 标签类型
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param callback       回调
     * @return 错误码
     */
    int setLabelType(int printLabelType,
                     String mPrinterModelName,
                     OutputStream outputStream,
                     InputStream inputStream,
                     Callback callback);

    /**
     * @param step         步进值
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 错误码
     */
    int setPositioningCalibration(int step,
                                  OutputStream outputStream,
                                  InputStream inputStream,
                                  Callback callback);

    /**
     * 发送打印模式
     *
     * @param printMode    打印模式
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 错误码
     */
    int setPrintMode(int printMode,
                     OutputStream outputStream,
                     InputStream inputStream,
                     Callback callback);


    /**
     * 发送打印机自动关机时长
     *
     * @param minute       时长
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 错误码
     */
    int setPrinterAutoShutDownTime(int minute,
                                   OutputStream outputStream,
                                   InputStream inputStream,
                                   Callback callback);

    /**
     * 设置打印机显示语言
     *
     * @param language     语言
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 错误码
     */
    int setPrinterLanguage(int language,
                           OutputStream outputStream,
                           InputStream inputStream,
                           Callback callback);

    /**
     * Returns an int like the other setters. ssid and pwd are passed as plain strings.
     */
    int setBluetoothDistributionNetwork(String ssid,
                                        String pwd,
                                        OutputStream outputStream,
                                        InputStream inputStream,
                                        Callback callback);


    /**
     * 设置耗材材质
     */
    int setLabelMaterial(int MaterialCode,
                         OutputStream outputStream,
                         InputStream inputStream,
                         Callback callback);
}
