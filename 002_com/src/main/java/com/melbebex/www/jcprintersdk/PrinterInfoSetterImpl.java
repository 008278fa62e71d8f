/*
 * Validates printer setting requests and forwards accepted ones to the matching DataSend sender,
 * passing false as its last flag. Requests that are out of range or unsupported return -3 without
 * sending anything. The version given at construction affects only setLabelType, and
 * setPositioningCalibration gates on the firmware version read from JCPrinter.printerInfo.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机设置接口实现类
 */
public class PrinterInfoSetterImpl implements PrinterInfoSetter
{
    /**
     * A value below 2 turns on setLabelType's type and paper-width checks; TypedPrinterProvider
     * passes its type here.
     */
    public int version;

    public PrinterInfoSetterImpl(int version)
    {
        this.version = version;
    }

    @Override
    public int setPrinterDensity(String address, int density, OutputStream outputStream
            , InputStream inputStream, Callback callback)
    {
        // Only densities 1 to 5 are forwarded.
        if (density > 5 || density < 1)
        {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, outputStream,
                inputStream, callback, false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream
            , InputStream inputStream, Callback callback)
    {
        // Speed is never sent; like setBluetoothDistributionNetwork, setLabelMaterial,
        // setVolumeLevel and setAntiLevel, this returns -3 for every input.
        return -3;
    }

    @Override
    public int setLabelType(int labelType, String paperWidth, OutputStream outputStream
            , InputStream inputStream, Callback callback)
    {
        // Below version 2 only types 1, 2, 3 and 5 pass, and type 5 also needs a paperWidth of at
        // least 2.01, e.g. "2.0" is rejected and "2.5" is sent. paperWidth is parsed only for type
        // 5, where non-numeric text throws NumberFormatException. Version 2 and up skip every
        // check.
        if ((this.version < 2))
        {
            if (labelType == 4)
            {
                return -3;
            }
            if (labelType > 5)
            {
                return -3;
            }
            if (labelType < 1)
            {
                return -3;
            }
            if ((labelType == 5) &&
                    (Double.parseDouble(paperWidth) < 2.01))
            {
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream,
                inputStream, callback, false);
    }

    @Override
    public int setPositioningCalibration(int positionWay, OutputStream outputStream
            , InputStream inputStream, Callback callback)
    {
        // Firmware versions below 1.14 are refused with -3; the check reads the static
        // JCPrinter.printerInfo at call time.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1.14)
        {
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend
                (positionWay, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrintMode(int printMode, OutputStream outputStream
            , InputStream inputStream, Callback callback)
    {
        // Mode 1 reports success with 0 but writes no command; every other mode returns -3.
        if (printMode == 1)
        {
            return 0;
        }
        else
        {
            return -3;
        }
    }

    @Override
    public int setPrinterAutoShutDownTime(int autoShutDownTime, OutputStream outputStream
            , InputStream inputStream, Callback callback)
    {
        // Only shutdown settings 1 to 4 are forwarded.
        if (autoShutDownTime > 4 || autoShutDownTime < 1)
        {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(autoShutDownTime,
                outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream
            , InputStream inputStream, Callback callback)
    {
        // Only language 1 or 2 is forwarded.
        if (language > 2 || language < 1)
        {
            return -3;
        }
        return DataSend.printerLanguageSetterInstructionSend(language, outputStream,
                inputStream, callback, false);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream
            , InputStream inputStream, Callback callback)
    {
        // Reset has no checks and is forwarded on every call.
        return DataSend.printerResetSetterInstructionSend
                (outputStream, inputStream, callback, false);
    }

    @Override
    public int setBluetoothDistributionNetwork(String name, String password
            , OutputStream outputStream, InputStream inputStream, Callback callback)
    {
        return -3;
    }

    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream
            , InputStream inputStream, Callback callback)
    {
        return -3;
    }

    @Override
    public int setVolumeLevel(int level, OutputStream outputStream
            , InputStream inputStream, Callback callback)
    {
        return -3;
    }

    @Override
    public int setAntiLevel(int level, OutputStream outputStream
            , InputStream inputStream, Callback callback)
    {
        return -3;
    }

    @Override
    public int setDeviceVoice(int voice, OutputStream outputStream
            , InputStream inputStream)
    {
        // Voice settings skip validation and take no callback, so the value goes straight to
        // DataSend.
        return DataSend.setDeviceVoiceSend(voice, outputStream, inputStream);
    }

    @Override
    public int setBluetoothVoice(int flag, OutputStream outputStream
            , InputStream inputStream)
    {
        return DataSend.setBluetoothVoiceSend(flag, outputStream, inputStream);
    }
}
