/*
 * Implements the Printer interface for one family of printers. It picks a protocol-specific
 * provider from the reported model type and forwards each get or set request to that provider's
 * info getter or setter over the connection's streams. setsPrinterType must run first: it stores
 * the model type, color table and streams and chooses the provider. conn then records the
 * connection, applies hardware cache and send settings and starts the heartbeat thread. Version
 * strings (in the static PrinterInfo), the serial number and the Bluetooth address are cached in
 * fields so later calls skip the device round trip. Print jobs run through a PrintController that
 * is rebuilt by each startJob.
 */
package com.melbebex.www.jcprintersdk.controller;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.AntiCounterfeiKeyResult;
import com.melbebex.www.jcprintersdk.bean.AreaCodeResult;
import com.melbebex.www.jcprintersdk.bean.AutoShutDownTimeResult;
import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.BluetoothAddressResult;
import com.melbebex.www.jcprintersdk.bean.BluetoothVoiceResult;
import com.melbebex.www.jcprintersdk.bean.ColorSupportResult;
import com.melbebex.www.jcprintersdk.bean.CommitJobParameter;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.CurrentTimeFormatResult;
import com.melbebex.www.jcprintersdk.bean.DeviceSnResult;
import com.melbebex.www.jcprintersdk.bean.DeviceVoiceResult;
import com.melbebex.www.jcprintersdk.bean.ElectricityResult;
import com.melbebex.www.jcprintersdk.bean.HalfCutResult;
import com.melbebex.www.jcprintersdk.bean.HalfCutSupportResult;
import com.melbebex.www.jcprintersdk.bean.HardWareInfoBean;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.KeyFunctionResult;
import com.melbebex.www.jcprintersdk.bean.LabelTypeResult;
import com.melbebex.www.jcprintersdk.bean.LanguageTypeResult;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateHistoryResult;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateSettings;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateSupportResult;
import com.melbebex.www.jcprintersdk.bean.OnFirmwareUpgrade;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OutNetParameter;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.PrintDensityResult;
import com.melbebex.www.jcprintersdk.bean.PrintModeResult;
import com.melbebex.www.jcprintersdk.bean.PrintQualityResult;
import com.melbebex.www.jcprintersdk.bean.PrintQualitySupportResult;
import com.melbebex.www.jcprintersdk.bean.PrintSpeedResult;
import com.melbebex.www.jcprintersdk.bean.PrinterHistoryResult;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrinterLogResult;
import com.melbebex.www.jcprintersdk.bean.PrinterPropertyResult;
import com.melbebex.www.jcprintersdk.bean.PrinterTime;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeResult;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.bean.RfidParameterResult;
import com.melbebex.www.jcprintersdk.bean.RfidSuccessResult;
import com.melbebex.www.jcprintersdk.bean.StartJobParameter;
import com.melbebex.www.jcprintersdk.bean.TemplateInfoResult;
import com.melbebex.www.jcprintersdk.bean.TubeInfoResult;
import com.melbebex.www.jcprintersdk.bean.VersionResult;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.bean.WifiResult;
import com.melbebex.www.jcprintersdk.HeartStatusHolder;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.PrinterFactory;
import com.melbebex.www.jcprintersdk.PrinterProvider;
import com.melbebex.www.jcprintersdk.DefaultPrinterProvider;
import com.melbebex.www.jcprintersdk.ModelPrinterFactory;
import com.melbebex.www.jcprintersdk.AbstractPrintTask;
import com.melbebex.www.jcprintersdk.BluetoothConnection2;
import com.melbebex.www.jcprintersdk.PrinterComponentFactory;
import com.melbebex.www.jcprintersdk.PrinterFactoryV2;
import com.melbebex.www.jcprintersdk.BasePrinter;
import com.melbebex.www.jcprintersdk.ModelPrinterFactory2;
import com.melbebex.www.jcprintersdk.DefaultPrinterFactory;
import com.melbebex.www.jcprintersdk.ImagePageBuilder;
import com.melbebex.www.jcprintersdk.PrinterComponentFactory2;
import com.melbebex.www.jcprintersdk.EnabledFlag;
import com.melbebex.www.jcprintersdk.PrinterProtocolFactory;
import com.melbebex.www.jcprintersdk.HeartbeatThread;
import com.melbebex.www.jcprintersdk.Series2816PrinterFactory;
import com.melbebex.www.jcprintersdk.DefaultPrinterFactory2;
import com.melbebex.www.jcprintersdk.PrinterModelFactory;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrinterFactoryImpl;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterSupportrWriteRfid;
import com.melbebex.www.jcprintersdk.Series272PrinterFactory;
import com.melbebex.www.jcprintersdk.Series2560PrinterFactory;
import com.melbebex.www.jcprintersdk.PrinterModelFactory2;
import com.melbebex.www.jcprintersdk.PrintController;
import com.melbebex.www.jcprintersdk.PrinterModelFactory3;
import com.melbebex.www.jcprintersdk.util.PrinterManufacturer;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.PrinterFactory2;
import com.melbebex.www.jcprintersdk.Series3840PrinterFactory;
import com.melbebex.www.jcprintersdk.Series4352PrinterFactory;
import com.melbebex.www.jcprintersdk.PrinterFactory3;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class OldPrinter implements Printer {

    public static final String TAG = "OldPrinter";

    /**
     * Cached serial number. "-1" means not read yet. getDeviceSn accepts a value longer than three
     * characters as a real serial, and close resets it to "-1".
     */
    private volatile String sPrinterSn = "-1";
    /**
     * Cached Bluetooth address, or the error code as text after a failed read. getBluetoothAddress
     * returns it without a request when it is longer than three characters or equals "-3". close
     * does not reset it.
     */
    private volatile String mac = "-1";

    /**
     * startJob replaces this with a fully wired PrintController. Until then, this default instance
     * receives the commitData, pause, resume, end and cancel calls.
     */
    public PrintController printQueue = new PrintController();
    /**
     * At most one heartbeat thread is referenced at a time. createBeatThread and close stop it
     * before dropping the reference.
     */
    private HeartbeatThread mHeartBeatThread;
    public GlobalCallback globalCallback;

    /**
     * Set by conn and nulled by close. isInitForConnectSuccess tests it before jobs, firmware
     * updates and history reads.
     */
    public PrinterConnection abstractDeviceAttributes;
    public OutputStream outputStream;
    public InputStream inputStream;

    /**
     * Passed to every provider constructor. conn applies hardware settings only when it is 2 or
     * more, and the fallback in getPrinterFactory picks a different provider for 2 or more in two
     * series.
     */
    public int protocol = 3;
    /**
     * Chosen by setsPrinterType. conn returns false while it is null, and almost every request
     * dereferences it.
     */
    public PrinterProvider printerFactory;

    /**
     * Static, so every instance shares it: cached versions and info flags outlive an instance
     * until close calls refreshData.
     */
    public static PrinterInfo sPrinterInfo = new PrinterInfo();
    /**
     * Static model type read by getPrinterFactory, isSupportRFID, firmware upgrade and the
     * heartbeat thread. The fallback in getPrinterFactory may overwrite it with a representative
     * type of the series, while realPrinterType keeps the value passed in.
     */
    public static int sPrinterType = 0;
    /**
     * Divisor for battery readings in getElectricity and the value given to the heartbeat thread's
     * setRetryLimit. 0 is set by the 1024-series fallback: it makes getElectricity return -3 and
     * skips the battery check before a firmware upgrade.
     */
    public int electricLevel = 4;
    public int realPrinterType = 0;
    /**
     * Indexed by color type in startJob. Entry 1 is written from hardware info in conn and read by
     * getColorSupport. setsPrinterType replaces the whole array.
     */
    public volatile int[] supportColor = new int[]{1, 0, 0, 0, 0, 0, 0, 0};//[1]：0、单色，1双色

    @Override
    public int getPrinterType() {
        // Returns the type as passed to setsPrinterType, before any fallback remapping of the
        // static sPrinterType.
        return realPrinterType;
    }


    /**
     * Only stores protocol and callback. printerFactory and the streams stay null until
     * setsPrinterType, so that call must come before conn or any request.
     */
    public OldPrinter(int protocol, GlobalCallback globalCallback) {
        this.protocol = protocol;
        this.globalCallback = globalCallback;
    }

    @Override
    public boolean conn(PrinterConnection abstractDeviceAttributes, HardWareInfoBean hardWareInfoBean) {
        if (printerFactory == null) {
            return false;
        }
        this.abstractDeviceAttributes = abstractDeviceAttributes;
        this.outputStream = abstractDeviceAttributes.getOutputStream();
        this.inputStream = abstractDeviceAttributes.getInputStream();
        // From protocol 2 onward, the print task is tuned from hardware info: cache and packet
        // sizes, send size and interval, and the color flag in supportColor[1].
        if (protocol >= 2) {
            if (hardWareInfoBean == null) {
                return false;
            }
            // Any exception while applying these settings, including a failed cast to BasePrinter,
            // is swallowed, and conn still returns true.
            try {
                BasePrinter printTask = (BasePrinter) printerFactory.createPrintTask();
                printTask.setCacheConfig(hardWareInfoBean.singleColorMaxCacheSize, hardWareInfoBean.singlePacketSize);
                printTask.setSendConfig(hardWareInfoBean.maxSendSize, hardWareInfoBean.sendInterval);
                supportColor[1] = hardWareInfoBean.color;
                // The double-color cache size is applied only when the printer reports color and
                // the provider's print task is an ImagePageBuilder.
                if ((supportColor[1] > 0) && (printerFactory.createPrintTask() instanceof ImagePageBuilder)) {
                    ((ImagePageBuilder) printerFactory.createPrintTask()).setFirstWidth(hardWareInfoBean.doubleColorMaxCacheSize);
                }
            } catch (Exception ignored) {
            }

        }
        // Started last, so the heartbeat uses the connection, type and protocol set above.
        createBeatThread();
        return true;
    }


    /**
     * The previous thread is stopped and dropped here. Each connection gets a fresh shared
     * HeartStatus and turns the global enabled flag back on.
     */
    private void createBeatThread() {
        if (mHeartBeatThread != null) {
            mHeartBeatThread.setRunning(false);
            mHeartBeatThread = null;
        }
        // The status object is replaced before the thread is built and run, so the new thread
        // starts from a fresh status rather than the previous connection's.
        HeartStatusHolder.heartStatus = new HeartStatus();
        mHeartBeatThread = new HeartbeatThread(abstractDeviceAttributes, globalCallback, sPrinterType, protocol);
        mHeartBeatThread.setRetryLimit(electricLevel);
        mHeartBeatThread.setRunning(true);
        EnabledFlag.getInstance().setEnabled(true);
        // Runs on the shared single-thread pool, so the heartbeat loop never blocks the caller.
        ThreadUtil.getSingleThreadPool().execute(mHeartBeatThread);
    }

    @Override
    public PrintModeResult getPrintMode() {
        PrintModeResult result = new PrintModeResult();
        // The code is 0 whatever mode value the getter returns, unlike the other getters.
        result.code = 0;
        result.mode = printerFactory.createInfoGetter().getPrintMode(outputStream, inputStream, null);
        return result;
    }

    @Override
    public BaseResult setPrintMode(int printMode) {
        int code = printerFactory.createInfoSetter().setPrintMode(printMode, outputStream, inputStream, null);
        return new BaseResult(code);
    }

    @Override
    public PrintDensityResult getPrintDensity() {
        PrintDensityResult result = new PrintDensityResult();
        // The getter returns either a value or a negative error code. A value of 0 or more becomes
        // code 0, e.g. 3 gives code 0 and density 3, while -3 gives code -3 and density -3. Most
        // getters below follow this rule.
        int density = printerFactory.createInfoGetter().getPrinterDensity(outputStream, inputStream, null);
        int code = density;
        if (density >= 0) {
            code = 0;
        }
        result.code = code;
        result.density = density;
        return result;
    }

    @Override
    public BaseResult setPrintDensity(int printDensity) {
        // Called for its side effect of caching the hardware version in sPrinterInfo, which the
        // setter takes as its first argument.
        getHardWareVersion();
        int code = printerFactory.createInfoSetter().setPrinterDensity(sPrinterInfo.getPrinterHardwareVersion(), printDensity, outputStream, inputStream, null);
        return new BaseResult(code);
    }

    @Override
    public LabelTypeResult getLabelType() {
        LabelTypeResult result = new LabelTypeResult();
        // Called only to fill the version cache; the label type reading does not use it.
        getHardWareVersion();
        int labelType = printerFactory.createInfoGetter().getLabelType(outputStream, inputStream, null);
        int code = labelType;
        if (labelType >= 0) {
            code = 0;
        }
        result.code = code;
        result.labelType = labelType;
        return result;
    }

    @Override
    public BaseResult setLabelType(int typeID) {
        BaseResult result = new BaseResult();
        // Both versions are cached first; only the software version is passed to the setter.
        getHardWareVersion();
        getSoftWareVersion();
        result.code = printerFactory.createInfoSetter().setLabelType(typeID, sPrinterInfo.getPrinterSoftwareVersion(), outputStream, inputStream, null);
        return result;
    }

    @Override
    public PrintSpeedResult getPrintSpeed() {
        PrintSpeedResult result = new PrintSpeedResult();
        // Same mapping as getPrintDensity: non-negative speed gives code 0, negative speed becomes
        // the code.
        int speed = printerFactory.createInfoGetter().getPrinterSpeed(outputStream, inputStream, null);
        int code = speed;
        if (speed >= 0) {
            code = 0;
        }
        result.code = code;
        result.speed = speed;
        return result;
    }

    @Override
    public BaseResult setPrintSpeed(int printSpeed) {
        int code = printerFactory.createInfoSetter().setPrinterSpeed(printSpeed, outputStream, inputStream, null);
        return new BaseResult(code);
    }

    @Override
    public LanguageTypeResult getLanguageType() {
        LanguageTypeResult result = new LanguageTypeResult();
        // Same mapping as getPrintDensity.
        int languageType = printerFactory.createInfoGetter().getPrinterLanguage(outputStream, inputStream, null);
        int code = languageType;
        if (languageType >= 0) {
            code = 0;
        }
        result.code = code;
        result.languageType = languageType;
        return result;
    }

    @Override
    public BaseResult setLanguageType(int languageType) {
        int code = printerFactory.createInfoSetter().setPrinterLanguage(languageType, outputStream, inputStream, null);
        return new BaseResult(code);
    }

    @Override
    public AutoShutDownTimeResult getAutoShutDownTime() {
        AutoShutDownTimeResult result = new AutoShutDownTimeResult();
        // Same mapping as getPrintDensity; the value is stored as level.
        int level = printerFactory.createInfoGetter().getAutoShutDownTime(outputStream, inputStream, null);
        int code = level;
        if (level >= 0) {
            code = 0;
        }
        result.code = code;
        result.level = level;
        return result;
    }

    @Override
    public BaseResult setAutoShutDownTime(int setTime) {
        int code = printerFactory.createInfoSetter().setPrinterAutoShutDownTime(setTime, outputStream, inputStream, null);
        return new BaseResult(code);
    }

    @Override
    public PrinterTimeResult getPrinterTime() {
        // Not supported for this family: this and the following time, key and property methods
        // build a default result and send nothing to the device.
        return new PrinterTimeResult();
    }

    @Override
    public BaseResult setPrinterTime(PrinterTime printerTime) {
        return new BaseResult();
    }

    @Override
    public KeyFunctionResult getKeyFunction() {
        return new KeyFunctionResult();
    }

    @Override
    public BaseResult setKeyFunction(KeyFunctionResult.KeyFunction keyFunction) {
        return new BaseResult();
    }

    @Override
    public PrinterPropertyResult getPrinterProperty() {
        return new PrinterPropertyResult();
    }

    @Override
    public DeviceVoiceResult getDeviceVoice() {
        DeviceVoiceResult result = new DeviceVoiceResult();
        // Uses the two-argument getter, with no callback slot.
        int level = printerFactory.createInfoGetter().getDeviceVoice(outputStream, inputStream);
        int code = level;
        if (level >= 0) {
            code = 0;
        }
        result.code = code;
        result.level = level;
        return result;
    }

    @Override
    public BaseResult setDeviceVoice(int voice) {
        int code = printerFactory.createInfoSetter().setDeviceVoice(voice, outputStream, inputStream);
        return new BaseResult(code);
    }

    @Override
    public BluetoothVoiceResult getBluetoothDeviceVoice() {
        BluetoothVoiceResult result = new BluetoothVoiceResult();
        // Same mapping as getDeviceVoice, for the Bluetooth sound level.
        int level = printerFactory.createInfoGetter().getBluetoothVoice(outputStream, inputStream);
        int code = level;
        if (level >= 0) {
            code = 0;
        }
        result.code = code;
        result.level = level;
        return result;
    }

    @Override
    public BaseResult setBluetoothVoice(int voice) {
        int code = printerFactory.createInfoSetter().setBluetoothVoice(voice, outputStream, inputStream);
        return new BaseResult(code);
    }

    @Override
    public ElectricityResult getElectricity() {
        ElectricityResult result = new ElectricityResult();
        // A zero divisor marks a model with no battery reading, so -3 is returned without a
        // request.
        if (electricLevel == 0) {
            result.code = -3;
            return result;
        }
        int level;
        // A negative raw level is an error code. It is returned as the result code, and level
        // keeps its default.
        if ((level = printerFactory.createInfoGetter().getPrinterElectricity(outputStream, inputStream, null)) < 0) {
            result.code = level;
            return result;
        }

        // The raw level is divided by electricLevel, rounded half-up to two decimals and scaled to
        // percent. With electricLevel 4, raw 3 gives 0.75 and level 75, and raw 1 gives 25.
        BigDecimal bigDecimal = new BigDecimal((float) level / electricLevel);
        float progres = bigDecimal.setScale(2, RoundingMode.HALF_UP).floatValue();
        int levels = (int) (progres * 100);
        result.code = 0;
        result.level = levels;
        return result;
    }

    @Override
    public DeviceSnResult getDeviceSn() {
        DeviceSnResult result = new DeviceSnResult();
        // Error strings such as "-1" or "-3" are at most three characters long, so they fail this
        // test and the next call asks the device again.
        if (sPrinterSn.length() > 3) {
            result.code = 0;
            result.sn = sPrinterSn;
            return result;
        }
        // Called first so the version cache is filled before the serial request.
        getSoftWareVersion();
        sPrinterSn = printerFactory.createInfoGetter().getPrinterSn(outputStream, inputStream, null);
        if (sPrinterSn.length() > 3) {
            result.code = 0;
            result.sn = sPrinterSn;
            return result;
        }
        // The getter's "-3" becomes code -3; any other short reply becomes -1.
        if (String.valueOf(-3).equals(sPrinterSn)) {
            result.code = -3;
        } else {
            result.code = -1;
        }
        return result;
    }

    @Override
    public VersionResult getSoftWareVersion() {
        VersionResult result = new VersionResult();
        // A cached version counts only if it is not "-1" or "-2" and contains a dot, e.g. "2.1".
        if ((!sPrinterInfo.getPrinterSoftwareVersion().equals("-1")) && (!sPrinterInfo.getPrinterSoftwareVersion().equals("-2") && sPrinterInfo.getPrinterSoftwareVersion().contains("."))) {
            result.code = 0;
            result.version = sPrinterInfo.getPrinterSoftwareVersion();
            return result;
        }
        PrinterInfo printerInfo = printerFactory.createInfoGetter().getPrinterInformation(outputStream, inputStream, null);
        // When the info reply's support flag is -3, only the version is fetched with its own
        // command. That command is retried once if the hardware version is already known and the
        // first reply was "-3". Otherwise the whole info block is copied into the cache.
        if (printerInfo.getIsSupportGetPrinterInfo() == -3) {
            String version = printerFactory.createInfoGetter().getPrinterSoftWareVersion(outputStream, inputStream, null);
            if (sPrinterInfo.getPrinterHardwareVersion().contains(".") && version.equals("-3")) {
                version = printerFactory.createInfoGetter().getPrinterSoftWareVersion(outputStream, inputStream, null);
            }
            sPrinterInfo.setPrinterSoftwareVersion(version);
        } else {
            sPrinterInfo.setData(printerInfo);
        }
        result.code = -1;
        // Code 0 only when the stored version contains a dot; anything else yields -1 with no
        // version.
        if (sPrinterInfo.getPrinterSoftwareVersion().contains(".")) {
            result.code = 0;
            result.version = sPrinterInfo.getPrinterSoftwareVersion();
        }
        return result;
    }

    @Override
    public VersionResult getHardWareVersion() {
        VersionResult result = new VersionResult();
        // Same caching scheme as getSoftWareVersion, but any dotted hardware version is accepted
        // from the cache.
        if (sPrinterInfo.getPrinterHardwareVersion().contains(".")) {
            result.code = 0;
            result.version = sPrinterInfo.getPrinterHardwareVersion();
            return result;
        }
        PrinterInfo printerInfo = printerFactory.createInfoGetter().getPrinterInformation(outputStream, inputStream, null);
        if (printerInfo.getIsSupportGetPrinterInfo() == -3) {
            String version = printerFactory.createInfoGetter().getPrinterHardWareVersion(outputStream, inputStream, null);
            // Retried once when the software version is already cached and the first reply has no
            // dot.
            if (sPrinterInfo.getPrinterSoftwareVersion().contains(".") && !version.contains(".")) {
                version = printerFactory.createInfoGetter().getPrinterHardWareVersion(outputStream, inputStream, null);
            }
            sPrinterInfo.setPrinterHardwareVersion(version);
        } else {
            sPrinterInfo.setData(printerInfo);
        }
        result.code = -1;
        if (sPrinterInfo.getPrinterHardwareVersion().contains(".")) {
            result.code = 0;
            result.version = sPrinterInfo.getPrinterHardwareVersion();
        }
        return result;
    }

    @Override
    public PrinterHistoryResult getPrinterHistory() {
        PrinterHistoryResult result = new PrinterHistoryResult();
        // Returns the default result without a request when the connection is down or the provider
        // lacks history support.
        if (!isSupportGetPrinterHistory()) {
            return result;
        }
        List<PrinterHistoryResult.PrinterHistory> list = new ArrayList<>();
        // The empty list is attached before the status check, so a non-zero status returns the
        // default code with an empty list.
        result.result = list;
        HashMap<String, Object> map = printerFactory.createInfoGetter().getPrintingHistory(outputStream, inputStream, null);
        if (((Integer) map.get("rfidHistoryMetresStatusCode")) != 0) {
            return result;
        }
        result.code = 0;
        // Each history entry is copied as uuid, limit and used count into a PrinterHistory.
        ArrayList<PrintingHistoryData> arrayList = (ArrayList<PrintingHistoryData>) map.get("rfidHistoryMetres");
        if (arrayList != null && arrayList.size() > 0) {
            for (int i = 0, size = arrayList.size(); i < size; i++) {
                PrintingHistoryData data = arrayList.get(i);
                list.add(new PrinterHistoryResult.PrinterHistory(data.getUuId(), data.getLimitNumber(), data.getAlreadyUsedNumberl()));
            }
        }
        return result;
    }

    public boolean isSupportGetPrinterHistory() {
        // The connection check comes first, so a closed connection answers false without touching
        // the provider.
        if (!isInitForConnectSuccess()) {
            return false;
        }
        return printerFactory.createInfoGetter().isSupportGetPrinterHistory();
    }

    @Override
    public RfidSuccessResult getRfidSuccessTimes() {
        RfidSuccessResult result = new RfidSuccessResult();
        // Reuses the history support check as its guard.
        if (!isSupportGetPrinterHistory()) {
            return result;
        }
        HashMap<String, Object> map = printerFactory.createInfoGetter().getPrinterRfidSuccessTimes(outputStream, inputStream, null);
        // State 0 copies the success and total counts. Any other state becomes the code and leaves
        // the counts unset.
        int state = (Integer) map.get("RfidDefaultState");
        if (state == 0) {
            result.code = 0;
            result.successNumber = (Integer) map.get("RfidReadSuccessNumber");
            result.totalNumber = (Integer) map.get("RfidReadTotalNumber");
        } else {
            result.code = (Integer) map.get("RfidDefaultState");
        }
        return result;
    }

    @Override
    public ColorSupportResult getColorSupport() {
        ColorSupportResult result = new ColorSupportResult();
        result.code = 0;
        // A supportColor[1] of 1 is reported as 3; every other value is reported as 1.
        result.colorSupport = supportColor[1] == 1 ? 3 : 1;
        return result;
    }

    @Override
    public ConfigBean getConfigBean() {
        // Returns null rather than a result object, so callers must check for null.
        return null;
    }

    @Override
    public PrinterLogResult getPrinterLog() {
        return new PrinterLogResult();
    }

    @Override
    public AntiCounterfeiKeyResult getAntiCounterfeiKey() {
        AntiCounterfeiKeyResult result = new AntiCounterfeiKeyResult();
        // The getter replies with either a key or an error number as text.
        String content = printerFactory.createInfoGetter().getAntiCounterfeiKey(outputStream, inputStream);
        int code;
        try {
            // A negative number becomes the code. A non-numeric reply throws
            // NumberFormatException, which is ignored, so it is returned as the key with code 0,
            // as is a non-negative number.
            if ((code = Integer.parseInt(content)) < 0) {
                result.code = code;
                return result;
            }
        } catch (Exception ignored) {
        }
        result.code = 0;
        result.keyString = content;
        return result;
    }

    @Override
    public BaseResult setDeviceWifi(WifiConfigureParameter parameter) {
        return new BaseResult();
    }

    @Override
    public WifiResult getDeviceWifi() {
        return new WifiResult();
    }

    @Override
    public void close() {
        // Clears the static info cache and the serial but not the Bluetooth address, stops the
        // heartbeat and closes the connection. Afterwards isInitForConnectSuccess reports false
        // until conn sets a new connection.
        sPrinterInfo.refreshData();
        sPrinterSn = "-1";
        if (mHeartBeatThread != null) {
            mHeartBeatThread.setRunning(false);
            mHeartBeatThread = null;
        }
        abstractDeviceAttributes.close();
        abstractDeviceAttributes = null;
    }

    @Override
    public void switchClose(PrinterManufacturer printerManufacturer) {
        // The manufacturer argument is ignored; this behaves exactly like close.
        close();
    }

    @Override
    public BaseResult setPositioningCalibration(int level) {
        // Fills the version cache before the calibration command; the setter's code is passed
        // through.
        getSoftWareVersion();
        int code = printerFactory.createInfoSetter().setPositioningCalibration(level, outputStream, inputStream, null);
        return new BaseResult(code);
    }

    @Override
    public HalfCutSupportResult getHalfCutSupport() {
        // Half-cut, tube and paper methods are not supported here: each returns a default result
        // with no device traffic.
        return new HalfCutSupportResult();
    }

    @Override
    public HalfCutResult getHalfCut() {
        return new HalfCutResult();
    }

    @Override
    public BaseResult setHalfCut(int height) {
        return new BaseResult();
    }

    @Override
    public BaseResult setTubeCalibration() {
        return new BaseResult();
    }

    @Override
    public BaseResult setTubeAdjustLength(float length) {
        return new BaseResult();
    }

    @Override
    public TubeInfoResult getTubeInfo() {
        return new TubeInfoResult();
    }

    @Override
    public BaseResult setTubeInfo(TubeInfoResult result) {
        return new BaseResult();
    }

    @Override
    public PaperInfoResult getPaperInfo() {
        return new PaperInfoResult();
    }

    @Override
    public PaperInfoResult paperCalibration(int paperType) {
        return new PaperInfoResult();
    }

    @Override
    public RfidParameterResult getRfidParameter() {
        // The hardware version is cached first because the getter takes it as its last argument.
        getHardWareVersion();
        RfidParameterResult result = new RfidParameterResult();
        List<RfidParameterResult.RfidParameter> list = new ArrayList<>();
        result.data = list;
        List<HashMap<String, Object>> mapList = printerFactory.createInfoGetter().getPrinterRfidParameters(outputStream, inputStream, null, sPrinterInfo.getPrinterHardwareVersion());
        // The code is 0 whatever the entries hold, and an empty map list yields code 0 with empty
        // data.
        result.code = 0;
        for (int i = 0; i < mapList.size(); i++) {
            HashMap<String, Object> map = mapList.get(i);
            RfidParameterResult.RfidParameter parameter = new RfidParameterResult.RfidParameter();
            // Each map is read by fixed keys: state, total and used metres, batch serial, bar
            // code, consumable type, capacity and uuid.
            parameter.state = (Integer) map.get("RfidDefaultState");
            parameter.allPaperMetres = (Integer) map.get("RfidAllPaperMetres");
            parameter.usedPaperMetres = (Integer) map.get("RfidUsedPaperMetres");
            parameter.serialNumber = (String) map.get("RfidBatchSerialNumber");
            parameter.barCode = (String) map.get("RfidBarCode");
            parameter.type = (Integer) map.get("RfidConsumablesType");
            parameter.rfidCapacity = (Integer) map.get("RfidCapacity");
            parameter.uuid = (String) map.get("RfidUuid");
            list.add(parameter);
        }
        return result;
    }

    @Override
    public AreaCodeResult getAreaCode() {
        AreaCodeResult result = new AreaCodeResult();
        // Same mapping as getPrintDensity.
        int areaCode = printerFactory.createInfoGetter().getAreaCode(outputStream, inputStream, null);
        int code = areaCode;
        if (areaCode >= 0) {
            code = 0;
        }
        result.code = code;
        result.areaCode = areaCode;
        return result;
    }

    @Override
    public BaseResult setPrinterReset() {
        // The setter's code is returned unchanged.
        int code = printerFactory.createInfoSetter().setPrinterReset(outputStream, inputStream, null);
        return new BaseResult(code);
    }

    @Override
    public BaseResult setAnti(int level) {
        int code = printerFactory.createInfoSetter().setAntiLevel(level, outputStream, inputStream, null);
        return new BaseResult(code);
    }

    @Override
    public PrintQualityResult getPrintQuality() {
        return new PrintQualityResult();
    }

    @Override
    public PrintQualitySupportResult getQualitySupport() {
        return new PrintQualitySupportResult();
    }

    @Override
    public BluetoothAddressResult getBluetoothAddress() {
        // Cached addresses longer than three characters return code 0. A cached "-3" returns -3
        // without a request, while other cached errors such as "-1" are retried.
        if (mac.length() > 3) {
            return new BluetoothAddressResult(0, mac);
        }
        if (mac.equals(String.valueOf(-3))) {
            return new BluetoothAddressResult(-3, mac);
        }
        getHardWareVersion();
        BluetoothAddressResult result = printerFactory.createInfoGetter().getPrinterBluetoothAddress(outputStream, inputStream, null);
        // This local shadows the field; the assignment to this.mac below updates the cache.
        String mac;
        if (result.code != 0) {
            // On failure the code is cached as text, e.g. code -3 is stored as "-3", so later
            // calls stop at the short-circuit above.
            mac = String.valueOf(result.code);
        } else {
            mac = result.mac;
        }
        this.mac = mac;
        return result;
    }

    @Override
    public LocalTemplateSupportResult getLocalTemplateSupport() {
        // Local templates, time format and out-net settings are not supported: each method returns
        // a default result.
        return new LocalTemplateSupportResult();
    }

    @Override
    public BaseResult setLocalTemplateSettings(List<LocalTemplateSettings> list) {
        return new BaseResult();
    }

    @Override
    public BaseResult setLocalTemplateData(byte[] data, int offset, int length, String SN) {
        return new BaseResult();
    }

    @Override
    public BaseResult setCurrentTimeFormat(int formatType) {
        return new BaseResult();
    }

    @Override
    public CurrentTimeFormatResult getCurrentTimeFormat() {
        return new CurrentTimeFormatResult();
    }

    @Override
    public TemplateInfoResult getTemplateInfo() {
        return new TemplateInfoResult();
    }

    @Override
    public LocalTemplateHistoryResult getTemplateHistory() {
        return new LocalTemplateHistoryResult();
    }

    @Override
    public BaseResult setOutNet(OutNetParameter parameter) {
        return new BaseResult();
    }

    @Override
    public float getMultiple() {
        // The multiple is the dpi of the provider's print task, which must be an
        // AbstractPrintTask.
        AbstractPrintTask abstractPrintTask = (AbstractPrintTask) printerFactory.createPrintTask();
        return abstractPrintTask.getDpi();
    }

    @Override
    public void startJob(StartJobParameter startJobParameter) {
        if (!isInitForConnectSuccess()) {
            // When not connected, the job is refused through the callback with OnPrintError(23, 3)
            // and nothing is sent.
            globalCallback.sdkCallback(new OnPrintError(23, 3));
            return;
        }
        int colorType = startJobParameter.colorType;
        if (printerFactory.createPrintTask() instanceof ImagePageBuilder) {
            // The requested color type is kept only if supportColor holds 1 at that index;
            // otherwise it falls back to 0. With supportColor {1,1,0,...}, type 1 stays 1, type 2
            // becomes 0, and a type beyond the array length becomes 0.
            colorType = (colorType < supportColor.length && supportColor[colorType] == 1) ? startJobParameter.colorType : 0;
            ((ImagePageBuilder) printerFactory.createPrintTask()).setColorMode(colorType);
        }
        // The total count is set on the print task before the controller is built around the
        // provider.
        printerFactory.createPrintTask().setTotalQuantityOfPrints(startJobParameter.printCount);
        // A new controller per job means commitData, pause, resume, end and cancel act on this job
        // only.
        printQueue = new PrintController(outputStream, inputStream, printerFactory, globalCallback);

        // Provider types 0 and 1 run the print loop and start the job at once; other types run the
        // data-commit loop and wait for committed data.
        if ((printerFactory.getType() == 0) || (printerFactory.getType() == 1)) {
            printQueue.startPrintLoop(startJobParameter.paperType);
            printQueue.startPrinterJob();
        } else {
            printQueue.startDataCommitLoop(startJobParameter.paperType);
        }
    }

    @Override
    public void commitData(CommitJobParameter commitJobParameter) {
        // Goes to the controller built by the last startJob, or to the default one if no job has
        // started.
        printQueue.commitPrintJob(commitJobParameter);
    }

    @Override
    public void pausePrint() {
        printQueue.pausePrint();
    }

    @Override
    public void resumePrint() {
        printQueue.resumePrint();
    }

    @Override
    public boolean endJob() {
        return printQueue.endPrint();
    }

    @Override
    public boolean cancelJob() {
        return printQueue.cancelPrint();
    }

    @Override
    public void setUpdateFirmwareRequest(float firmwareVersion, byte[] firmwareBytes, String verificationValue) {
        // Each failed check reports one OnFirmwareUpgrade code and stops: 1 when not connected, 2
        // for bad arguments, 4 for a CRC mismatch, 6 or 3 for the battery.
        if (!isInitForConnectSuccess()) {
            globalCallback.sdkCallback(new OnFirmwareUpgrade(1));
            return;
        }
        // The version must lie in [1, 256), the bytes must be non-empty and the verification text
        // must not be blank.
        if (firmwareVersion < 1 || firmwareVersion >= 256 || firmwareBytes == null || firmwareBytes.length == 0 || TextUtils.isEmpty(verificationValue.trim())) {
            globalCallback.sdkCallback(new OnFirmwareUpgrade(2));
            return;
        }
        // The CRC of the bytes is compared with the verification value ignoring case.
        if (!DataGenerator.generateCyclicRedundancyCheckValue(firmwareBytes).equalsIgnoreCase(verificationValue)) {
            globalCallback.sdkCallback(new OnFirmwareUpgrade(4));
            return;
        }
        getHardWareVersion();
        getSoftWareVersion();
        String hardWareVersion = sPrinterInfo.getPrinterHardwareVersion();
        String softWareVersion = sPrinterInfo.getPrinterSoftwareVersion();
        // Skipped for type 0x401 and for models without a battery reading. A level of exactly -1
        // aborts with 6, and 25 or less aborts with 3: raw 1 of 4 gives 25 and aborts.
        if (sPrinterType != 0x401 && electricLevel != 0) {
            int level = getElectricity().level;
            if (level == -1) {
                globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                return;
            } else if (level <= 25) {
                globalCallback.sdkCallback(new OnFirmwareUpgrade(3));
                return;
            }
        }
        //升级之前，先不开启心跳包线程
        EnabledFlag.getInstance().setEnabled(false);
        // The float version is passed as text, e.g. 2.5f becomes "2.5". In this class only
        // createBeatThread sets the enabled flag back to true.
        printerFactory.createInfoSetter().setUpdateFirmwareRequest(String.valueOf(firmwareVersion), hardWareVersion, softWareVersion, firmwareBytes, verificationValue, outputStream, inputStream, globalCallback);
    }

    @Override
    public void cancelFirmwareRequest() {
        printerFactory.createInfoSetter().cancelUpdateFirmwareRequest();
    }

    @Override
    public boolean isConnection() {
        return isInitForConnectSuccess();
    }

    @Override
    public boolean isSupportRFID() {
        // First group: RFID depends on a numeric hardware version of at least 3.0, read after
        // filling the cache.
        if ((sPrinterType == 0x200 || sPrinterType == 0x202 || sPrinterType == 0x201)) {
            getHardWareVersion();
            return sPrinterInfo.getPrinterHardwareVersionNumber() >= 3.0;
        }
        else if (isB21Printer() || sPrinterType == 0x0B00 || sPrinterType == 0x1000) {
            // Second group: a non-zero info flag answers true directly; a flag of 0 uses the
            // cached RFID flag.
            if (sPrinterInfo.getIsSupportGetPrinterInfo() != 0) {
                return true;
            }
            return sPrinterInfo.isSupportRfid();
        } else if (sPrinterType == 0x400 || sPrinterType == 0x700
                || sPrinterType == 0x0F00 || sPrinterType == 0x1100
                || sPrinterType == 0x0E00 || sPrinterType == 0x401
                || sPrinterType == 0x801 || sPrinterType == 0x802
                || sPrinterType == 0x803 || sPrinterType == 0x804
                || sPrinterType == 0x900 || sPrinterType == 0x0A00
                || sPrinterType == 0x110
                || sPrinterType == 0x111
                || sPrinterType == 0x112) {
            // Third group: a non-zero flag triggers a fresh info read, which answers false when
            // the connection is down. If the new flag is 0 the reported RFID flag is used;
            // otherwise support is forced to true and cached.
            if (sPrinterInfo.getIsSupportGetPrinterInfo() != 0) {
                if (printerFactory != null && !isInitForConnectSuccess()) {
                    return false;
                }
                PrinterInfo printerInfo = printerFactory.createInfoGetter().getPrinterInformation(outputStream, inputStream, null);
                sPrinterInfo.setData(printerInfo);
            }
            if (sPrinterInfo.getIsSupportGetPrinterInfo() == 0) {
                return sPrinterInfo.isSupportRfid();
            }
            sPrinterInfo.setSupportRfid(true);
            return sPrinterInfo.isSupportRfid();
        }
        return false;
    }

    @Override
    public boolean isPrinterSupportWriteRfid() {
        // Write support is reported only when the info getter implements PrinterSupportrWriteRfid.
        if (printerFactory.createInfoGetter() instanceof PrinterSupportrWriteRfid) {
            return ((PrinterSupportrWriteRfid) printerFactory.createInfoGetter()).isPrinterSupportrWriteRfid();
        }
        return false;
    }

    private boolean isB21Printer() {
        // Integer division by 256 picks the series, so every type from 768 to 1023 matches, e.g.
        // 771 / 256 = 3.
        return (sPrinterType / 256) == 3;
    }

    private boolean isInitForConnectSuccess() {
        // Needs a connection that reports connected and has both streams.
        if (abstractDeviceAttributes == null || !abstractDeviceAttributes.isConnected() || abstractDeviceAttributes.getOutputStream() == null || abstractDeviceAttributes.getInputStream() == null) {
            PrintLog.logInfo(TAG, "isInitForConnectSuccess", "socket连接状态为未连接");
            return false;
        }
        if (abstractDeviceAttributes instanceof BluetoothConnection2) {
            // Bluetooth connections also require the default adapter to be enabled.
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        }
        return true;
    }

    /**
     * Must run before conn. It stores the type statically and in realPrinterType, replaces the
     * color table, takes the streams and chooses the provider. It returns the argument unchanged
     * even when the fallback remaps the static type.
     */
    public int setsPrinterType(int sPrinterType, int[] supportColorKey, PrinterConnection abstractDeviceAttributes) {
        OldPrinter.sPrinterType = sPrinterType;
        this.realPrinterType = sPrinterType;
        this.supportColor = supportColorKey;
        this.outputStream = abstractDeviceAttributes.getOutputStream();
        this.inputStream = abstractDeviceAttributes.getInputStream();
        // getPrinterFactory reads the static type just set and, for type 775, the streams set
        // above.
        this.printerFactory = getPrinterFactory();
        return sPrinterType;
    }

    public PrinterProvider getPrinterFactory() {
        // Exact types map straight to their provider.
        switch (sPrinterType) {
            case 256:
            case 257:
            case 258:
                return new PrinterModelFactory(protocol);
            case 260:
            case 262:
                return new PrinterFactoryImpl(protocol);
            case 272:
            case 273:
            case 274:
                return new Series272PrinterFactory(protocol);
            case 512:
            case 514:
            case 1536:
                return new PrinterModelFactory3(protocol);
            case 513:
                return new PrinterFactory2(protocol);
            case 768:
            case 769:
                return new PrinterFactoryV2(protocol);
            case 770:
                return new DefaultPrinterFactory();
            case 771:
            case 776:
                return new PrinterFactory(protocol);
            case 772:
                return new DefaultPrinterProvider();
            case 774:
                return new PrinterComponentFactory();
            case 775:
                ModelPrinterFactory factory = new ModelPrinterFactory(protocol);
                // This case sends a software version request over the stored streams while the
                // provider is being built, so the streams must already be set.
                factory.setVersion(factory.createInfoGetter().getPrinterSoftWareVersion(outputStream, inputStream, null));
                return factory;
            case 1025:
                return new PrinterFactory3(protocol);
            case 1792:
                return new ModelPrinterFactory2(protocol);
            case 2049:
            case 2050:
            case 2051:
            case 2052:
                return new DefaultPrinterFactory2(protocol);
            case 2304:
                return new PrinterModelFactory2(protocol);
            case 2560:
                return new Series2560PrinterFactory(protocol);
            case 2816:
                return new Series2816PrinterFactory(protocol);
            case 3584:
                return new PrinterComponentFactory2(protocol);
            case 3840:
                return new Series3840PrinterFactory(protocol);
            case 4096:
                return new PrinterProtocolFactory(protocol);
            case 4352:
                return new Series4352PrinterFactory(protocol);
            default:
            {
                PrintLog.logDebug(TAG, "conn", "走默认配置");
                // Fall back to the series of the type (high byte)
                int hundreds = sPrinterType >> 8 << 8;
                // For series 768 and 256 the provider depends on the protocol. Every fallback
                // rewrites the static sPrinterType, so later type checks see the representative
                // type.
                if (hundreds == 768) {
                    if (protocol >= 2) {
                        sPrinterType = 775;
                        return new ModelPrinterFactory(protocol);
                    }
                    sPrinterType = 771;
                    return new PrinterFactory(protocol);
                }
                if (hundreds == 256) {
                    if (protocol >= 2) {
                        sPrinterType = 260;
                        return new PrinterFactoryImpl(protocol);
                    }
                    sPrinterType = 256;
                    return new PrinterModelFactory(protocol);
                }
                if (hundreds == 512 || hundreds == 1536) {
                    sPrinterType = 512;
                    return new PrinterModelFactory3(protocol);
                } else if (hundreds == 1024) {
                    // This series has no battery reading, so the divisor is zeroed and
                    // getElectricity answers -3.
                    electricLevel = 0;
                    sPrinterType = 1025;
                    return new PrinterFactory3(protocol);
                } else if (hundreds == 1792) {
                    sPrinterType = 1792;
                    return new ModelPrinterFactory2(protocol);
                } else if (hundreds == 2048) {
                    sPrinterType = 2049;
                    return new DefaultPrinterFactory2(protocol);
                } else if (hundreds == 2304) {
                    sPrinterType = 2304;
                    return new PrinterModelFactory2(protocol);
                } else if (hundreds == 2560) {
                    sPrinterType = 2560;
                    return new Series2560PrinterFactory(protocol);
                } else if (hundreds == 4096) {
                    // Reached only by types 4097 to 4351, since 4096 itself matched above.
                    sPrinterType = 4096;
                    return new ModelPrinterFactory(protocol);
                } else if (hundreds == 2816) {
                    sPrinterType = 2816;
                    return new Series2816PrinterFactory(protocol);
                } else if (hundreds == 3584) {
                    sPrinterType = 3584;
                    return new PrinterComponentFactory2(protocol);
                } else if (hundreds == 3840) {
                    sPrinterType = 3840;
                    return new Series3840PrinterFactory(protocol);
                } else if (hundreds == 4352) {
                    sPrinterType = 4352;
                    return new Series4352PrinterFactory(protocol);
                } else {
                    // An unknown series yields no provider, so conn then returns false.
                    return null;
                }
            }
        }
    }
}
