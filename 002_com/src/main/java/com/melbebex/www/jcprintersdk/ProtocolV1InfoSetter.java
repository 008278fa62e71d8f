/*
 * Base for printer setting commands: each setter either rejects its argument locally with -3 or
 * forwards it to the matching DataSend call over the given streams and returns that call's result.
 * Within this class the version field, set at construction, only affects setLabelType. Several
 * settings return -3 with no I/O, and setPrintMode reports 0 for mode 1 without sending anything.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机数据设置服务
 *
 */
public abstract class ProtocolV1InfoSetter implements PrinterInfoSetter {

    /**
     * 版本号
     */
    public int version;

    public ProtocolV1InfoSetter(int version) {
        this.version = version;
    }

    /**
     * 设置打印机打印的浓度
     *
     * @return 浓度值
     */
    @Override
    public int setPrinterDensity(String size, int density, OutputStream os, InputStream is, Callback callback) {
        // The accepted range is -2 to 5 inclusive; for example, 6 or -3 returns -3 without writing
        // to the stream.
        if (density > 5 || density < -2) {
            //设置浓度无效
            return -3;
        } else {
            return DataSend.printerDensitySetterInstructionSend(density, os, is, callback, false);
        }
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    /**
     * 设置打印机标签类型
     *
     * @return 标签类型值
     */
    @Override
    public int setLabelType(int type, String paperRollSizeSelect, OutputStream os, InputStream is, Callback callback) {
        // Below version 2 only types 1, 2, 3 and 5 pass; 4, 0 or 6 return -3. From version 2 up,
        // any type is forwarded unchecked.
        if (version < 2) {
            if (type == 4) {
                //设置标签类型无效
                return -3;
            }
            if (type > 5) {
                //设置标签类型无效
                return -3;
            }
            if (type < 1) {
                //设置标签类型无效
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(type, os, is, callback, false);
    }

    /**
     * 设置标签定位校准
     *
     * @return 设置标签定位校准
     */
    @Override
    public int setPositioningCalibration(int labelPositioningCalibration, OutputStream os, InputStream is, Callback callback) {
        // No range check is done here; the calibration value goes straight to DataSend.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelPositioningCalibration, os, is, callback, false);
    }

    /**
     * 设置打印机自动关机时间
     *
     * @return 打印机自动关机时间
     */
    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream os, InputStream is, Callback callback) {
        // Only 1 to 4 are sent; 0 or 5 return -3 with no I/O.
        if (time > 4 || time < 1) {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, os, is, callback, false);
    }

    /**
     * 设置打印模式
     *
     * @param model 打印模式标识
     * @return 打印模式数值
     */
    @Override
    public int setPrintMode(int model, OutputStream os, InputStream is, Callback callback) {
        // Mode 1 gives 0 with no command sent, matching PrinterInfoGetterV1.getPrintMode, which
        // always reports 1.
        if (model == 1) {
            return 0;
        } else {
            return -3;
        }
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    /**
     * 打印机重置
     *
     * @return 重置指令的发送结果
     */
    @Override
    public int setPrinterReset(OutputStream os, InputStream is, Callback callback) {
        // The reset takes no argument and returns the DataSend result unchanged.
        return DataSend.printerResetSetterInstructionSend(os, is, callback, false);
    }

    @Override
    public int setLabelMaterial(int material, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setVolumeLevel(int level, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setAntiLevel(int level, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    /**
     * 设置设备声音
     *
     * @param voice 设备声音
     * @return 设置设备声音响应结果
     */
    @Override
    public int setDeviceVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        // The voice value is forwarded unchecked, and the DataSend result is returned directly.
        return DataSend.setDeviceVoiceSend(voice, outputStream, inputStream);

    }

    /**
     * 设置蓝牙声音
     *
     * @param voice 蓝牙声音
     * @return 蓝牙声音设置结果
     */
    @Override
    public int setBluetoothVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        return DataSend.setBluetoothVoiceSend(voice, outputStream, inputStream);
    }
}
