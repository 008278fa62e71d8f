/*
 * Checks each setting against the capability data held in a ConfigBean before sending it through
 * DataSend. setConfigBean must run before the guarded setters, which return -1 while the bean or
 * its field is missing. Values outside the bean's ranges, and options whose flag character is '0',
 * return -3. Density, calibration, reset and anti-level are sent with no check; volume returns 0
 * and label material returns -3 without writing anything.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

public class ConfigurablePrinterSetter implements PrinterInfoSetter {

    /**
     * Read by every guarded setter; null until setConfigBean is called, which those setters report
     * as -1.
     */
    public ConfigBean configBean = null;

    public void setConfigBean(ConfigBean configBean) {
        this.configBean = configBean;
    }

    @Override
    public int setPrinterDensity(String cmd, int density, OutputStream outputStream, InputStream inputStream, Callback cb) {
        //设置浓度
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, cb, false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback cb) {
        //设置速度
        if (configBean != null && configBean.speed != null) {
            // speed[0] is the upper bound and speed[1] the lower. With {5,1}, a speed of 3 is
            // sent, while 6 or 0 returns -3 without writing.
            if (speed <= configBean.speed[0] && speed >= configBean.speed[1]) {
                return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream, cb, false);
            } else {
                return -3;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int setLabelType(int cmd, String labelType, OutputStream outputStream, InputStream inputStream, Callback cb) {
        //设置标签类型
        if (configBean != null && !TextUtils.isEmpty(configBean.lableType)) {
            char labelFlag;
            try {
                // lableType holds one flag character per label type, counted from 1, so cmd 3
                // reads charAt(2). A cmd past the string's length returns -3, and a cmd of 0 or
                // below makes charAt throw, which the catch also turns into -3.
                if (cmd > configBean.lableType.length()) {
                    return -3;
                }
                labelFlag = configBean.lableType.charAt(cmd - 1);
            } catch (Exception e) {
                return -3;
            }
            // A '0' flag marks that type as unsupported; any other character lets the instruction
            // go out. With "101", cmd 2 returns -3 and cmd 3 is sent.
            if (labelFlag == '0') {
                return -3;
            } else {
                return DataSend.printerLabelSetterInstructionSend(cmd, outputStream, inputStream, cb, false);
            }
        } else {
            return -1;
        }
    }

    @Override
    public int setPositioningCalibration(int cmd, OutputStream outputStream, InputStream inputStream, Callback cb) {
        //标签检测
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(cmd, outputStream, inputStream, cb, false);
    }

    @Override
    public int setPrintMode(int cmd, OutputStream outputStream, InputStream inputStream, Callback cb) {
        //打印模式
        if (configBean != null && !TextUtils.isEmpty(configBean.printerModel)) {
            // The mode instruction is sent only when printerModel starts with "11". Otherwise 0 is
            // returned with nothing written, so the caller sees success.
            if ((configBean.printerModel.charAt(0) == '1') && (configBean.printerModel.charAt(1) == '1')) {
                return DataSend.setPrintMode(cmd, outputStream, inputStream, cb);
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int setPrinterAutoShutDownTime(int shutDownTime, OutputStream outputStream, InputStream inputStream, Callback cb) {
        //自动关机时间
        if (configBean != null) {
            if (configBean.supportAutoClose != null) {
                // supportAutoClose[0] is the upper bound and [1] the lower; an upper bound of 0
                // means auto shutdown is not offered at all. With {60,10}, 30 is sent while 5 or
                // 90 returns -3.
                if (configBean.supportAutoClose[0] != 0) {
                    if (shutDownTime <= configBean.supportAutoClose[0] && shutDownTime >= configBean.supportAutoClose[1]) {
                        return DataSend.printerAutoShutDownTimeSetterInstructionSend(shutDownTime, outputStream, inputStream, cb, false);
                    } else {
                        return -3;
                    }
                } else {
                    return -3;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int setPrinterLanguage(int type, OutputStream outputStream, InputStream inputStream, Callback cb) {
        //打印机语言
        if (configBean != null) {
            if (!TextUtils.isEmpty(configBean.language)) {
                char languageFlag;
                try {
                    // Uses the same 1-based flag lookup as setLabelType. type 2 reads
                    // language.charAt(1), and a type out of range or below 1 returns -3.
                    if (type > configBean.language.length()) {
                        return -3;
                    }
                    languageFlag = configBean.language.charAt(type - 1);
                } catch (Exception e) {
                    return -3;
                }
                // A '0' flag marks that language as unsupported.
                if (languageFlag == '0') {
                    return -3;
                } else {
                    return DataSend.printerLanguageSetterInstructionSend(type, outputStream, inputStream, cb, false);
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback cb) {
        //重置
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, cb, false);
    }

    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassword, OutputStream outputStream, InputStream inputStream, Callback cb) {
        //蓝牙配网
        if (configBean != null) {
            if (!TextUtils.isEmpty(configBean.styleSupport)) {
                // The third character of styleSupport gates Wi‑Fi provisioning; '0' returns -3
                // before anything is sent.
                if (configBean.styleSupport.charAt(2) == '0') {
                    return -3;
                }

                // This send reports a boolean and takes no callback, so true maps to 0 and false
                // to -1.
                if (DataSend.printerSetterWifiNameAndWifiPasswordSend(outputStream, inputStream, wifiName, wifiPassword)) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Always returns -3 with nothing sent.
     */
    @Override
    public int setLabelMaterial(int LabelMaterial, OutputStream outputStream, InputStream inputStream, Callback cb) {
        //标签材质
        return -3;
    }

    /**
     * Accepted with 0 even though no bytes go to the printer.
     */
    @Override
    public int setVolumeLevel(int volumeLevel, OutputStream outputStream, InputStream inputStream, Callback cb) {
        //音量  此处不发数据给打印机
        return 0;
    }

    @Override
    public int setAntiLevel(int antiLevel, OutputStream outputStream, InputStream inputStream, Callback cb) {
        //防劣化
        return DataSend.printerAntiSetterSend(antiLevel, outputStream, inputStream, cb);
    }

    @Override
    public int setDeviceVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        //设备语音
        if (configBean != null) {
            if (!TextUtils.isEmpty(configBean.voiceSupport)) {
                // The first character of voiceSupport gates this setter and setBluetoothVoice
                // alike: '0' returns -3, and an empty or missing string returns -1.
                if (configBean.voiceSupport.charAt(0) == '0') {
                    return -3;
                }
                return DataSend.setDeviceVoiceSend(voice, outputStream, inputStream);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int setBluetoothVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        //蓝牙语音
        if (configBean != null) {
            if (!TextUtils.isEmpty(configBean.voiceSupport)) {
                // Uses the same first-character gate as setDeviceVoice, so both voice setters are
                // enabled or refused together.
                if (configBean.voiceSupport.charAt(0) == '0') {
                    return -3;
                }
                return DataSend.setBluetoothVoiceSend(voice, outputStream, inputStream);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }
}
