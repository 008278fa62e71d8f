/*
 * Commands that change printer settings, each sent on the given output stream with the reply read
 * from the input stream. Every method returns an int result, so callers read the outcome from the
 * return value as well as from the callback. Most methods take a callback, while the voice setters
 * at the end take only the two streams. setBluetoothDistributionNetwork passes Wi-Fi credentials
 * to the printer over the Bluetooth connection.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the getter interface, there are no default methods here, so every implementation must
 * supply each setter.
 */
public interface PrinterInfoSetter {
    /**
     * 设置打印浓度
     *
     * @param address 设备地址
     * @param density 打印浓度
     */
    int setPrinterDensity(String address, int density, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置打印速度
     *
     * @param speed 打印速度
     */
    int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置打印机标签类型
     *
     * @param labelType   标签类型ID
     * @param customParam 自定义标签类型参数
     */
    int setLabelType(int labelType, String customParam, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置标签定位校准
     */
    int setPositioningCalibration(int scheme, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置打印模式
     *
     * @param mode 打印模式
     */
    int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置打印机自动关机时间
     *
     * @param shutDownTime 自动关机时间
     */
    int setPrinterAutoShutDownTime(int shutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置打印机语言
     *
     * @param language 语言类型ID
     */
    int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 回复出厂设置
     */
    int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置打印机为wifi模式，通过蓝牙连接完成配置
     */
    int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置打印机耗材类型
     */
    int setLabelMaterial(int material, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置设备音量
     */
    int setVolumeLevel(int volumeLevel, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 送纸模式
     *
     * @param antiLevel 防撕送纸模式参数
     */
    int setAntiLevel(int antiLevel, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * setDeviceVoice and setBluetoothVoice match the getter interface's getDeviceVoice and
     * getBluetoothVoice, which also take no callback.
     */
    int setDeviceVoice(int deviceVoice, OutputStream outputStream, InputStream inputStream);

    int setBluetoothVoice(int bluetoothVoice, OutputStream outputStream, InputStream inputStream);
}
