package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

/**
 *
 * 打印机写参数接口
 */
public class VersionedPrinterInfoSetter implements PrinterInfoSetter {
   /**
    * Unsupported or out-of-range settings return -3 and write nothing to the stream.
    */
   public int version;
    public static final HashSet<String> lowerVersions = new HashSet<>();
    public static final HashSet<String> higherVersions = new HashSet<>();
    static {
        lowerVersions.add("3.28");
        lowerVersions.add("3.29");

        higherVersions.add("3.62");
        higherVersions.add("3.63");
        higherVersions.add("3.64");
    }

    public  VersionedPrinterInfoSetter(int version){
        this.version = version;
    }





    /**
     * Set print concentration
     * @param versionId 打印机软件版本号
     * @param density               concentration
     * @param callback              callback
     * @return                      0: successful, other codes: failed
     * 设置打印浓度接口
     * @param versionId 打印机软件版本号
     * @param density               浓度
     * @param callback              回调函数
     * @return                      0: 成功, 其他code:失败
     */
    @Override
    public int setPrinterDensity(String versionId, int density, OutputStream os, InputStream is, Callback callback) {
        // The upper bound is checked before versionId is parsed, so a density above 3 is rejected
        // even if versionId is null or not numeric. Otherwise parseDouble throws for those. For
        // example, "3.28" allows -2 to 3, while "2.9" allows only 1 to 3.
        if (density > 3){
            return -3;
        }
        //版本 3.0 及以上允许 -2 到 3
        if (Double.parseDouble(versionId) >= 3.0) {
            if (density < -2) {
                return -3;
            }
            return DataSend.printerDensitySetterInstructionSend(density,os, is,callback,true);
        }else {
            //其他版本允许 1 到 3
            if (density < 1) {
                return -3;
            }
            return DataSend.printerDensitySetterInstructionSend(density,os, is,callback,true);
        }
    }

    @Override
    public int setPrinterSpeed(int v, OutputStream os, InputStream is, Callback callback) {
        // Speed must be in the range 1 to 3.
        if (v > 3 || v < 1){
            return -3;
        }
        return DataSend.printerSpeedSetterInstructionSend(v,os,is,callback,true);
    }

    /**
     * Set label paper
     * @param v                       Paper type
     * @param callback                  callback
     * @return                          0: successful, other codes: failed
     * 设置纸张类型
     * @param v                         纸张类型
     * @param callback                  回调函数
     * @return                          0: 成功, 其他code:失败
     */
    @Override
    public int setLabelType(int v, String s, OutputStream os, InputStream is, Callback callback) {
        // From version 2 on, any type is sent. Every path that returns from here marks
        // PrintStateHolder enabled, except the -3 rejection for types other than 1 and 5.
        if (version >= 2) {
            int code = DataSend.printerLabelSetterInstructionSend(v,os, is,callback,true);
            PrintStateHolder.getInstance().setEnabled(true);
            return code;
        }else if (v == 1 || v == 5){
            if (v == 5){
                // Type 5 needs hardware version 2 or higher and a software version of at least
                // 1.1. For example, "1.05" returns -3 without sending.
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2){
                    PrintStateHolder.getInstance().setEnabled(true);
                    return -3;
                }else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2){
                    if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1 && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.1){
                        int code = DataSend.printerLabelSetterInstructionSend(v,os, is,callback,true);
                        PrintStateHolder.getInstance().setEnabled(true);
                        return code;
                    }else if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2 && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.1){
                        int code = DataSend.printerLabelSetterInstructionSend(v,os, is,callback,true);
                        PrintStateHolder.getInstance().setEnabled(true);
                        return code;
                    }else {
                        PrintStateHolder.getInstance().setEnabled(true);
                        return  -3;
                    }
                }
            }else if (v == 1){
                // On hardware below 2, type 1 reports success (0) without sending anything.
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2){
                    PrintStateHolder.getInstance().setEnabled(true);
                    return 0;
                }else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2){
                    int code = DataSend.printerLabelSetterInstructionSend(v,os, is,callback,true);
                    PrintStateHolder.getInstance().setEnabled(true);
                    return code;
                }
            }
        }else {
            //旧版本只接受纸张类型 1 和 5
            return -3;
        }
        // Reached only when neither hardware comparison above holds.
        return DataSend.printerLabelSetterInstructionSend(v,os, is,callback,true);

    }

    /**
     * Set print positioning calibration
     * @param v                Calibration value
     * @param callback              callback
     * @return                      0: successful, other codes: failed
     * 设置打印定位校准
     * @param v                校准量
     * @param callback              回调函数
     * @return                      0: 成功 其他code:失败
     */
    @Override
    public int setPositioningCalibration(int v, OutputStream os, InputStream is, Callback callback) {
        // Calibration is always refused here.
        return -3;
    }

    /**
     * 设置打印模式
     * @param printMode        打印模式，只接受 1
     * @param callback         回调函数
     * @return
     */
    @Override
    public int setPrintMode(int printMode, OutputStream os, InputStream is, Callback callback) {
        // Mode 1 reports success without sending a command. Any other mode returns -3.
        if (printMode == 1){
            return 0;
        }else {
            return -3;
        }
    }

    /**
     * 打印机自动关机时间设置
     * @param v                  自动关机时间 1-4
     * @param callback           回调函数
     * @return
     */
    @Override
    public int setPrinterAutoShutDownTime(int v, OutputStream os, InputStream is, Callback callback) {
        // Shutdown time must be in the range 1 to 4.
        if (v > 4){
            return -3;
        }else if (v < 1){
            return -3;
        }else {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(v,os, is,callback, true);
        }
    }

    /**
     * 打印机语言选择
     * @param language          语言
     * @param callback          回调函数
     * @return
     */
    @Override
    public int setPrinterLanguage(int language, OutputStream os, InputStream is, Callback callback) {
        // Language selection is always refused and nothing is written.
        return -3;
    }

    /**
     * 打印机复位命令
     * @param callback           回调函数
     * @return
     */
    @Override
    public int setPrinterReset(OutputStream os, InputStream is, Callback callback) {
        // Reset passes false as the final flag, while the range-checked setters here pass true.
        return DataSend.printerResetSetterInstructionSend(os, is,callback,false);
    }



    /**
     * 蓝牙配网通讯指令
     * @param callback           回调函数
     * @return
     */
    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }


    /**
     * 设置打印机标签材质
     * @param v                     标签材质
     * @param callback              回调函数
     * @return
     */
    @Override
    public int setLabelMaterial(int v, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    /**
     * 调节打印机音量
     * @param v                  音量等级
     * @param callback           回调函数
     * @return
     */
    @Override
    public int setVolumeLevel(int v, OutputStream os, InputStream is,  Callback callback) {
        return -3;
    }

    /**
     * 防伪检测等级选择
     * @param v                  防伪检测等级
     * @param callback           回调函数
     * @return
     */
    @Override
    public int setAntiLevel(int v, OutputStream os, InputStream is, Callback callback) {
        return -3;

    }
    /**
     * 打印机设备语音开关设置
     * @param v                   开关
     * @return                   返回参数
     */
    @Override
    public int setDeviceVoice(int v, OutputStream os, InputStream is){
        // The value is forwarded unchecked, and no callback is involved.
        return  DataSend.setDeviceVoiceSend(v, os, is);
    }

    /**
     * 打印机蓝牙语音开关设置
     * @param v                   开关
     * @return                   返回参数
     */
    @Override
    public int setBluetoothVoice(int v, OutputStream os, InputStream is){
        return  DataSend.setBluetoothVoiceSend(v, os, is);
    }
}
