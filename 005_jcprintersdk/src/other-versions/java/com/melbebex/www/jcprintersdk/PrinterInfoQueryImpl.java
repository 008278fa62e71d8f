package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.BluetoothAddressResult;
import com.melbebex.www.jcprintersdk.bean.GetResultBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implementation of the printer information query logic.
 * Contains concrete implementations for getting printer status, settings, and info.
 * These methods communicate with the printer via the DataSend layer to retrieve information.
 * The implementation differs based on the protocol version.
 *
 * 打印机信息查询逻辑实现
 * 包含获取打印机状态、设置和信息的具体实现
 * 这些方法通过 DataSend 层与打印机通信以检索信息
 * 实现根据协议版本有所不同
 */
public class PrinterInfoQueryImpl implements PrinterInfoGetter {

    /**
     * 0 means area code, voice levels and anti-fake key are not queried. Below 2 selects the older
     * reply format for software and hardware versions.
     */
    public int protocolVersion;

    public PrinterInfoQueryImpl(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Get the print density (darkness).
     * 获取打印密度（黑白程度）
     * 
     * @param writeOut OutputStream
     * @param readIns InputStream
     * @return density value
     */
    @Override
    public int getPrinterDensity(OutputStream writeOut, InputStream readIns, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(writeOut, readIns, PrinterCommands.GET_DENSITY, 8);
    }

    /**
     * Get the print speed.
     * 获取打印速度
     *
     * @param writeOut OutputStream
     * @param readIns InputStream
     * @return print speed
     */
    @Override
    public int getPrinterSpeed(OutputStream writeOut, InputStream readIns, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(writeOut, readIns, PrinterCommands.GET_SPEED, 8);
    }

    /**
     * Get the label type currently installed.
     * 获取当前安装的标签类型
     *
     * @param writeOut OutputStream
     * @param readIns InputStream
     * @return label type
     */
    @Override
    public int getLabelType(OutputStream writeOut, InputStream readIns, Callback callback) {
        // Hardware below 2.0 reports label type 1 without asking the printer and re-enables the
        // flag here. The final -1 branch is reached only for NaN, since every other value passes
        // one of the two comparisons.
        if (OldPrinter.sPrinterInfo.getPrinterHardwareVersionNumber() < 2.0) {
            EnabledFlag.getInstance().setEnabled(true);
            return 1;
        } else if (OldPrinter.sPrinterInfo.getPrinterHardwareVersionNumber() >= 2.0) {
            return DataSend.printerLabelGetterInstructionSend(writeOut, readIns, PrinterCommands.GET_LABEL_TYPE, 8);
        } else {
            EnabledFlag.getInstance().setEnabled(true);
            return -1;
        }
    }

    /**
     * Get the current print mode. Always 1.
     * 获取当前打印模式 (固定返回1)
     *
     * @return 1
     */
    @Override
    public int getPrintMode(OutputStream writeOut, InputStream readIns, Callback callback) {
        return 1;
    }

    /**
     * Get the printer language.
     * 获取打印机语言
     *
     * @param writeOut OutputStream
     * @param readIns InputStream
     * @return -3 (not supported)
     */
    @Override
    public int getPrinterLanguage(OutputStream writeOut, InputStream readIns, Callback callback) {
        return -3;
    }

    /**
     * Get the auto shut down time.
     * 获取自动关机时间
     *
     * @param writeOut OutputStream
     * @param readIns InputStream
     * @return auto shut down time
     */
    @Override
    public int getAutoShutDownTime(OutputStream writeOut, InputStream readIns, Callback callback) {
        byte[] resp = DataSend.printerAutoShutDownTimeGetterInstructionSend(writeOut, readIns, PrinterCommands.GET_AUTO_SHUTDOWN_TIME, 8);
        return DataCheck.checkPrinterInfo(6, resp);
    }

    /**
     * Get the printer software version.
     * 获取打印机软件版本
     * 
     * @param writeOut OutputStream
     * @param readIns InputStream
     * @return software version string
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream writeOut, InputStream readIns, Callback callback) {
        byte[] resp = DataSend.printerSoftWareVersionGetterInstructionSend(writeOut, readIns, PrinterCommands.GET_SOFTWARE_VERSION, 9);
        //Parse the data following the command head
        //解析指令头之后的数据
        resp = DataCheck.parseContainHeadData(resp, PrinterCommands.GET_SOFTWARE_VERSION);
        // "-1" means the reply lacked the expected head.
        if (resp == null) {
            return "-1";
        }
        // Protocol versions 0 and 1 both use the old version format.
        boolean isOldVersion = protocolVersion < 2;
        return DataCheck.checkPrinterSoftWareVersion(resp, isOldVersion);
    }

    /**
     * Get the printer battery level.
     * 获取打印机电量
     * 
     * @param writeOut OutputStream
     * @param readIns InputStream
     * @return battery level
     */
    @Override
    public int getPrinterElectricity(OutputStream writeOut, InputStream readIns, Callback callback) {
        byte[] resp = DataSend.printerElectricityGetterInstructionSend(writeOut, readIns, PrinterCommands.GET_ELECTRICITY, 8);
        // A missing or all-zero reply, an empty one included, gives -1 rather than a level.
        if (resp == null || Arrays.equals(resp, new byte[resp.length])) {
            return -1;
        }
        return DataCheck.checkPrinterInfo(9, resp);
    }

    /**
     * Get printer serial number
     * 获取打印机序列号
     *
     * @return printer serial number
     * @notes Returns "-3" if the printer software version is below 2.0
     * 如果打印机软件版本低于2.0则返回"-3"
     */
    @Override
    public String getPrinterSn(OutputStream writeOut, InputStream readIns, Callback callback) {
        // Firmware below 2.0 gets "-3" without a query. Otherwise "-1" stays when the reply lacks
        // the head.
        if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return "-3";
        }

        String result = "-1";

        //Parse the data following the command head
        byte[] snByte = DataCheck.parseContainHeadData(DataSend.printerSnGetterInstructionSend(writeOut, readIns, PrinterCommands.GET_SN).data, PrinterCommands.GET_SN);
        if (snByte != null) {
            // Below 8.0 the serial is parsed with the older layout flag.
            if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 8.0) {
                result = DataCheck.checkPrinterSn(snByte, true);
            } else {
                result = DataCheck.checkPrinterSn(snByte, false);
            }
        }
        return result;
    }

    /**
     * Get the printer hardware version.
     * 获取打印机硬件版本
     * 
     * @param writeOut OutputStream
     * @param readIns InputStream
     * @return hardware version string
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream writeOut, InputStream readIns, Callback callback) {
        byte[] resp = DataSend.printerHardWareVersionGetterInstructionSend(writeOut, readIns, PrinterCommands.GET_HARDWARE_VERSION, 9);
        //Parse the data following the command head
        resp = DataCheck.parseContainHeadData(resp, PrinterCommands.GET_HARDWARE_VERSION);
        if (resp == null) {
            return "-1";
        }
        boolean isOldVersion = protocolVersion < 2;
        return DataCheck.checkPrinterHardWareVersion(resp, isOldVersion);
    }

    /**
     * Get the printer rfid parameter
     * 获取打印机rfid参数
     *
     * @param writeOut OutputStream
     * @param readIns InputStream
     * @return HashMap<String, Object>
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream writeOut, InputStream readIns, Callback callback, String firmwareVersion) {
        // Firmware 3.0 and above is queried; older firmware gets defaults without any traffic.
        // parseDouble throws on a null or non-numeric string, and nothing here catches it.
        if (Double.parseDouble(firmwareVersion) >= 3.0) {
            return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(writeOut, readIns).data);
        } else {
            return RfidDataUtil.getDefaultRfidParam(false);
        }
    }

    /**
     * Get RFID parameters for printer
     * 获取打印机上的rfid参数
     *
     * @param writeOut OutputStream
     * @param readIns InputStream
     * @param callback Callback
     * @param firmwareVersion String
     * @return List<HashMap<String, Object>>
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream writeOut, InputStream readIns, Callback callback, String firmwareVersion) {
        List<HashMap<String, Object>> rfidDataList = new ArrayList<>();
        // The list always holds exactly one entry.
        rfidDataList.add(getPrinterRfidParameter(writeOut, readIns, callback, firmwareVersion));
        return rfidDataList;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream os, InputStream is, Callback callback) {
        List<?> metresList = new ArrayList<>();
        HashMap<String, Object> data = new HashMap<>(2);
        // Same 3.27 threshold as isSupportGetPrinterHistory. Older firmware gets status -3 and an
        // empty list without a query.
        if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 3.27) {
            data.put("rfidHistoryMetresStatusCode", -3);
            data.put("rfidHistoryMetres", metresList);
            return data;
        }
        byte[] resp = DataSend.printerPrintingHistorySend(os, is);
        if (resp.length > 0) {
            metresList = DataCheck.printingHistoryData(resp, callback, false);
        }
        // Status 0 needs at least one entry; an empty or unread history gives -1.
        if (metresList.size() > 0) {
            data.put("rfidHistoryMetresStatusCode", 0);
        } else {
            data.put("rfidHistoryMetresStatusCode", -1);
        }
        data.put("rfidHistoryMetres", metresList);
        return data;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream os, InputStream is, Callback callback) {
        if (isSupportGetPrinterSuccessRfid()) {
            return DataCheck.getPrinterRfidSuccessTimes(DataSend.getPrinterRfidSuccessTimes(os, is).data);
        } else {
            // Unsupported firmware gets state -3 and both counts -1.
            HashMap<String, Object> data = new HashMap<>(3);
            data.put("RfidDefaultState", -3);
            data.put("RfidReadTotalNumber", -1);
            data.put("RfidReadSuccessNumber", -1);
            return data;
        }
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() >= 3.27;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        double softWareVersionNumber = OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber();
        // Supported from 3.29 up to but not including 3.62, and from 3.64 on; e.g. 3.62 and 3.63
        // are excluded.
        return (softWareVersionNumber >= 3.29 && softWareVersionNumber < 3.62)
                || softWareVersionNumber >= 3.64;
    }

    @Override
    public BluetoothAddressResult getPrinterBluetoothAddress(OutputStream os, InputStream is, Callback callback) {
        OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber();
        try {
            // The version is read fresh from the printer rather than from the stored info. It is
            // parsed with the old-format flag whatever the protocol version.
            byte[] softWareVersionResp = DataSend.printerSoftWareVersionGetterInstructionSend(os, is, PrinterCommands.GET_SOFTWARE_VERSION, 9);
            softWareVersionResp = DataCheck.parseContainHeadData(softWareVersionResp, PrinterCommands.GET_SOFTWARE_VERSION);
            if (softWareVersionResp == null) {
                return new BluetoothAddressResult(-1);
            }

            // Float.parseFloat throws on a non-numeric string; the catch below turns that into -1.
            float softVersion = Float.parseFloat(DataCheck.checkPrinterSoftWareVersion(softWareVersionResp, true));
            if (softVersion < 9.0) {
                return new BluetoothAddressResult(-3);
            }

            byte[] bluetoothAddressResp = DataSend.getPrinterBluetoothAddress(os, is, PrinterCommands.GET_BLUETOOTH_ADDRESS, 13);
            // Result codes: -3 not supported, -2 busy, -1 no usable reply, 0 success. Both checks
            // run before the head is parsed.
            if (DataCheck.isContainDataNotSupport(bluetoothAddressResp)) {
                return new BluetoothAddressResult(-3);
            } else if (DataCheck.isContainDataBusy(bluetoothAddressResp)) {
                return new BluetoothAddressResult(-2);
            }

            bluetoothAddressResp = DataCheck.parseContainHeadData(bluetoothAddressResp, PrinterCommands.GET_BLUETOOTH_ADDRESS);
            if (bluetoothAddressResp == null) {
                return new BluetoothAddressResult(-1);
            }

            String macAddress = DataCheck.checkPrinterMacAddress(bluetoothAddressResp);
            // An empty address gives code -1 with "" instead of null.
            int code = TextUtils.isEmpty(macAddress) ? -1 : 0;
            return new BluetoothAddressResult(code, TextUtils.isEmpty(macAddress) ? "" : macAddress);
        } catch (Exception ignored) {
            return new BluetoothAddressResult(-1);
        }
    }

    /**
     * Marks getting printer info as not supported and returns the stored printer info.
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream os, InputStream is, Callback callback) {
        // Writes -3 into the shared info object and returns that same object; nothing is sent to
        // the printer.
        OldPrinter.sPrinterInfo.setIsSupportGetPrinterInfo(-3);
        return OldPrinter.sPrinterInfo;
    }

    /**
     * Setting material is not supported.
     */
    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    /**
     * Get the area code from the printer.
     * 获取打印机区域码
     *
     * @param writeOut OutputStream
     * @param readIns InputStream
     * @return area code
     */
    @Override
    public int getAreaCode(OutputStream writeOut, InputStream readIns, Callback callback) {
        byte[] resp;
        //Protocol version 0 does not query the area code and returns 0

        if (protocolVersion == 0) {
            return 0;
        } else {
            resp = DataSend.printerAreaGetterInstructionSend(writeOut, readIns, PrinterCommands.GET_AREA_CODE, 9);
        }
        //Parse the data following the command head
        resp = DataCheck.parseContainHeadData(resp, PrinterCommands.GET_AREA_CODE);
        return DataCheck.checkAreaCode(resp);
    }

    @Override
    public int getVolumeLevel(OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int getDeviceVoice(OutputStream writeOut, InputStream readIns) {
        if (protocolVersion == 0) {
            return -3;
        }

        GetResultBean result = DataSend.getDeviceVoiceSend(writeOut, readIns);
        // A non-zero send state is passed through as the result; a reply without the head gives
        // -1.
        if (result.state != 0) {
            return result.state;
        }

        byte[] data = DataCheck.parseContainHeadData(result.data, PrinterCommands.DEVICE_VOICE_HEAD);
        if (data == null) {
            return -1;
        }
        return DataCheck.checkVoice(data);
    }

    @Override
    public int getBluetoothVoice(OutputStream writeOut, InputStream readIns) {
        if (protocolVersion == 0) {
            return -3;
        }

        GetResultBean result = DataSend.getBluetoothVoiceSend(writeOut, readIns);
        if (result.state != 0) {
            return result.state;
        }

        byte[] data = DataCheck.parseContainHeadData(result.data, PrinterCommands.BLUETOOTH_VOICE_HEAD);
        if (data == null) {
            return -1;
        }
        return DataCheck.checkVoice(data);
    }

    @Override
    public String getAntiCounterfeiKey(OutputStream writeOut, InputStream readIns) {
        if (protocolVersion == 0) {
            return "-3";
        }
        return DataSend.printerGetAntiFake(writeOut, readIns);
    }

}
