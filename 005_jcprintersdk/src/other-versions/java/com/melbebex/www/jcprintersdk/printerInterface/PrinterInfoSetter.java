package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机信息设置
 */
public interface PrinterInfoSetter {

    /**
     * @param density      密度
     * @param density_type 密度类型枚举{@link  FunctionEnum.PrinterDensityType}
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     */
    int setPrinterDensity(String density, int density_type, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 功能描述: 设置打印速度
     *
     * @param speed        速度
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设置结果
     */
    int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 功能描述: 打印机标签类型
     *
     * @param label_type   标签类型{@link FunctionEnum.LabelType}
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 设置结果
     */
    int setLabelType(int label_type, String feed_paper, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 功能描述: 标签定位校
     *
     * @param feed_paper   走纸间距-间隔定位校准时前进的距离
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 1-操作成功 (其它值为预留，后续预注定义 待定)
     */
    int setPositioningCalibration(int feed_paper, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 功能描述: 设置打印模式
     *
     * @param print_mode   打印模式{@link FunctionEnum.PrintMode}
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     * @return 设置结果
     */
    int setPrintMode(int print_mode, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 功能描述: 设置打印机自动关机时间（分钟为单位）
     *
     * @param shutDownTime 0：禁用自动关机，大于0：暂无锁定范围
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设置结果
     */
    int setPrinterAutoShutDownTime(int shutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 功能描述: 设置打印机在本机工作时所使用的语言
     *
     * @param language     打印机语言{@link FunctionEnum.PrinterLanguageType}
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设置结果
     */
    int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 功能描述:将打印机恢复到出厂设置
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 功能描述 设置打印机耗材类型
     */
    int setLabelMaterial(int material, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 固件升级请求
     *
     * @param productType      产品类型
     * @param productModel     产品型号
     * @param softwareVersion  软件版本
     * @param rechargeData     打印机现有信息
     * @param printerType      打印机类型
     * @param outputStream     输出流
     * @param inputStream      输入流
     * @param callback         回调
     */
    void setUpdateFirmwareRequest(String productType, String productModel, String softwareVersion, byte[] rechargeData,
                                  String printerType, final OutputStream outputStream, final InputStream inputStream,
                                  final GlobalCallback callback);
    /**
     * 取消固件升级请求
     */
    void cancelUpdateFirmwareRequest();

    /**
     * 功能描述 设置打印机音量
     */
    int setVolumeLevel(int volume, OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述 设置防伪等级 SD/ED 仅通用C3有效
     */
    int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 功能描述 设置设备提示音
     */
    int setDeviceVoice(int level, OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述 设置蓝牙连接提示音
     */
    int setBluetoothVoice(int level, OutputStream outputStream, InputStream inputStream);

}
