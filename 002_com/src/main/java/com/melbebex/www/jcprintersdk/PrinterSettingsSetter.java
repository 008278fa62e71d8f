/*
 * Checks each requested printer setting against its allowed range and, when it passes, sends it
 * with the matching DataSend instruction method over the given streams, returning that method's
 * result; a setting that fails its check returns -3 with nothing sent. Language, label material,
 * volume, anti level and network setting always return -3, and setPrintMode accepts only mode 1,
 * returning 0 without sending. setLabelType depends on the printerType passed to the constructor
 * and, below type 2, on the connected printer's versions from JCPrinter.printerInfo. Reset and the
 * two voice settings are passed straight through.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

public class PrinterSettingsSetter implements PrinterInfoSetter {

    public static final HashSet<String> firmwareVersionsA = new HashSet<>(),
            firmwareVersionsB = new HashSet<>();

    static {
        firmwareVersionsA.add("3.28");
        firmwareVersionsA.add("3.29");
        firmwareVersionsB.add("3.62");
        firmwareVersionsB.add("3.63");
        firmwareVersionsB.add("3.64");
    }

    public int printerType;


    public PrinterSettingsSetter(int printerType) {
        this.printerType = printerType;
    }


    @Override
    public int setPrinterDensity(String model, int densityLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Levels above 3 return -3 first. The model string is parsed as a number: 3 or more allows
        // levels -2 to 3, anything lower allows 1 to 3. For example level 0 is sent for model
        // "3.0" but returns -3 for "2.5". A model that isn't numeric makes Double.parseDouble
        // throw NumberFormatException.
        int result = -3;
        if (densityLevel > 3) {
            return result;
        }
        if (Double.parseDouble(model) >= 3) {
            if (densityLevel >= -2) {
                return DataSend.printerDensitySetterInstructionSend(densityLevel, outputStream, inputStream, callback, true);
            }
        } else if (densityLevel >= 1) {
            return DataSend.printerDensitySetterInstructionSend(densityLevel, outputStream, inputStream, callback, true);
        }
        return result;
    }

    @Override
    public int setPrinterSpeed(int speedLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int result = -3;
        if (speedLevel > 3 || speedLevel < 1) {
            return result;
        }
        return DataSend.printerSpeedSetterInstructionSend(speedLevel, outputStream, inputStream, callback, true);
    }

    @Override
    public int setPrinterLanguage(int languageType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setLabelType(int labelTypeLevel, String model, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int result = -3;
        // From printer type 2 up, any level is sent without a check. Below that only levels 1 and
        // 5 are handled: level 1 returns 0 with nothing sent when the hardware version number is
        // below 2 and is sent otherwise; level 5 is sent only when the hardware version number is
        // at least 2 and the software version string parses to at least 1.1, otherwise -3. These
        // paths re-enable PrintStateHolder before returning; other levels return -3 without
        // touching it.
        if (printerType >= 2) {
            result = DataSend.printerLabelSetterInstructionSend(labelTypeLevel, outputStream, inputStream, callback, true);
            PrintStateHolder.getInstance().setEnabled(true);
            return result;
        }
        if ((labelTypeLevel == 1) || (labelTypeLevel == 5)) {
            if (labelTypeLevel == 5) {
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
                    if ((Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1) && (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.1)) {
                        result = DataSend.printerLabelSetterInstructionSend(labelTypeLevel, outputStream, inputStream, callback, true);
                        PrintStateHolder.getInstance().setEnabled(true);
                        return result;
                    } else {
                        if ((Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2) && (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.1)) {
                            result = DataSend.printerLabelSetterInstructionSend(labelTypeLevel, outputStream, inputStream, callback, true);
                            PrintStateHolder.getInstance().setEnabled(true);
                            return result;
                        }
                    }
                }
                PrintStateHolder.getInstance().setEnabled(true);
                return result;
            } else if (labelTypeLevel == 1) {
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2) {
                    PrintStateHolder.getInstance().setEnabled(true);
                    return 0;
                } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
                    result = DataSend.printerLabelSetterInstructionSend(labelTypeLevel, outputStream, inputStream, callback, true);
                    PrintStateHolder.getInstance().setEnabled(true);
                    return result;
                }
            }
            return DataSend.printerLabelSetterInstructionSend(labelTypeLevel, outputStream, inputStream, callback, true);
        }
        return result;
    }

    @Override
    public int setLabelMaterial(int labelMaterialLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPositioningCalibration(int calibrationLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int result = -3;
        // Needs a software version number of at least 4; then only levels 1 and 5 are sent, and
        // unlike most settings here the final flag passed to DataSend is false.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 4) {
            return result;
        }
        if ((calibrationLevel == 1) || (calibrationLevel == 5)) {
            return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(calibrationLevel, outputStream, inputStream, callback, false);
        }
        return result;
    }

    @Override
    public int setVolumeLevel(int volumeLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPrintMode(int printModeLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int result = -3;
        // Mode 1 returns 0 without contacting the printer; any other mode returns -3.
        if (printModeLevel != 1) {
            return result;
        }
        return 0;
    }

    @Override
    public int setPrinterAutoShutDownTime(int autoShutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int result = -3;
        // Values 1 to 4 are sent; 0, negatives and values above 4 return -3.
        if (autoShutDownTime > 4) {
            return result;
        }
        if (autoShutDownTime >= 1) {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(autoShutDownTime, outputStream, inputStream, callback, true);
        }
        return result;
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setDeviceVoice(int onOff, OutputStream outputStream, InputStream inputStream) {
        // No range check: onOff goes to DataSend as given, with no callback, and the same holds
        // for setBluetoothVoice.
        return DataSend.setDeviceVoiceSend(onOff, outputStream, inputStream);
    }

    @Override
    public int setBluetoothVoice(int onOff, OutputStream outputStream, InputStream inputStream) {
        return DataSend.setBluetoothVoiceSend(onOff, outputStream, inputStream);
    }

    @Override
    public int setBluetoothDistributionNetwork(String networkName, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }
}
