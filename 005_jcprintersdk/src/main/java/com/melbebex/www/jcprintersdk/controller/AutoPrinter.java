/*
 * Implements the Printer interface as a protocol-driven front end to one printer connection. conn
 * takes the connection's streams, tunes the ProtocolPrinterFactory's base printer from the
 * hardware info and the printer's config reply, and then starts a heartbeat thread. Most getters
 * and setters forward to the factory's info getter or setter over those same streams and wrap the
 * integer reply in a result bean, where a negative reply becomes the error code. Printing goes
 * through a PrintController built by startJob, which commitData, pause, resume, end and cancel
 * then drive; local template upload and firmware upgrade run their own command sequences. The
 * serial number and version strings are cached until close, which stops the heartbeat and drops
 * the connection.
 */
package com.melbebex.www.jcprintersdk.controller;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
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
import com.melbebex.www.jcprintersdk.bean.KeyFunctionBean;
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
import com.melbebex.www.jcprintersdk.bean.PrinterTimeBean;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeResult;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.bean.RfidParameterResult;
import com.melbebex.www.jcprintersdk.bean.RfidSuccessResult;
import com.melbebex.www.jcprintersdk.bean.SendPageSizeBean;
import com.melbebex.www.jcprintersdk.bean.StartJobParameter;
import com.melbebex.www.jcprintersdk.bean.TemplateInfoResult;
import com.melbebex.www.jcprintersdk.bean.TubeInfoResult;
import com.melbebex.www.jcprintersdk.bean.VersionResult;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.bean.WifiResult;
import com.melbebex.www.jcprintersdk.HeartStatusHolder;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.AbstractPrintTask;
import com.melbebex.www.jcprintersdk.SocketPrinterConnection;
import com.melbebex.www.jcprintersdk.BasePrinter;
import com.melbebex.www.jcprintersdk.EnabledFlag;
import com.melbebex.www.jcprintersdk.HeartbeatThread;
import com.melbebex.www.jcprintersdk.CompressedPrintController;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.ProtocolPrinterFactory;
import com.melbebex.www.jcprintersdk.PageData;
import com.melbebex.www.jcprintersdk.PrintController;
import com.melbebex.www.jcprintersdk.util.ByteResolveUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.PrinterManufacturer;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one live connection at a time; the fields set by conn (streams, configBean, electricLevel)
 * are read by many of the other methods, so those calls only have meaningful inputs after conn has
 * succeeded.
 */
public final class AutoPrinter implements Printer {
    public static final String TAG = "AutoPrinter";

    /**
     * Protocol number handed to the ProtocolPrinterFactory in the constructor and to each new
     * heartbeat thread.
     */
    public int protocol;

    /**
     * Stream copies taken from the connection in conn; most commands use these copies, while
     * getPrinterLog and getBluetoothAddress read the streams from the connection object again.
     */
    public OutputStream outputStream;
    public InputStream inputStream;

    // 协议工厂对象
    public ProtocolPrinterFactory printerFactory; // 协议打印机工厂

    // 全局回调工具
    public GlobalCallback globalCallback;

    // 电量档位数
    public int electricLevel = 4;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 配置信息
    public ConfigBean configBean;

    // 连接
    public PrinterConnection sAbsDeviceAttributesConnect;

    // 打印机信息
    public PrinterInfo sPrinterInfo = new PrinterInfo();

    // 打印消息处理器
    public PrintController printQueue = new PrintController();

    // 打印机序列号 若长度大于3则表示已经获取打印机序列号到本地
    private volatile String sPrinterSn = "-1";

    // 打印机类型
    public int sPrinterType;

    // 心跳线程
    private HeartbeatThread mHeartBeatThread;

    /**
     * 打印机支持的色彩，下标为色彩类型，值为1表示支持（色彩码详见本类中getColorSupport方法）
     */
    public volatile int[] supportColor = new int[]{1, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Builds the protocol factory at once, so the info getter, info setter and base printer exist
     * before conn, though no streams are attached until conn runs.
     */
    public AutoPrinter(int protocol, GlobalCallback globalCallback) {
        this.protocol = protocol;
        this.globalCallback = globalCallback;
        printerFactory = new ProtocolPrinterFactory(protocol);
    }

    /**
     * 创建心跳线程
     */
    private void createBeatThread() {
        // Any previous heartbeat thread is stopped through setRunning(false) and then
        // dereferenced here, as close also does.
        if (mHeartBeatThread != null) {
            mHeartBeatThread.setRunning(false);
            mHeartBeatThread = null;
        }

        // A fresh HeartStatus is published through the static HeartStatusHolder for every new
        // heartbeat thread, replacing whatever an earlier connection left there.
        HeartStatus heartStatus = new HeartStatus();
        HeartStatusHolder.heartStatus = heartStatus;
        mHeartBeatThread = new HeartbeatThread(sAbsDeviceAttributesConnect, globalCallback, sPrinterType, protocol);
        // The retry limit is set to electricLevel, the battery gear count that conn reads from the
        // config (4 when the config has no electric data).
        mHeartBeatThread.setRetryLimit(electricLevel);
        mHeartBeatThread.setRunning(true);
        // The shared EnabledFlag is switched on here; setUpdateFirmwareRequest switches it off
        // before handing over to the firmware setter.
        EnabledFlag.getInstance().setEnabled(true);
        // The heartbeat loop runs on the single-thread pool from ThreadUtil, not on the caller's
        // thread.
        ThreadUtil.getSingleThreadPool().execute(mHeartBeatThread);
    }

    /**
     * 此方法为判断基本的连接是否存在，不包括打印机的关机不可用的情况
     *
     * @return 是否连接可用
     */
    private boolean isInitForConnectSuccess() {
        // 蓝牙连接情况下先判断BluetoothAdapter是否开启
        // socket连接情况下判断socket的连接状态
        if (sAbsDeviceAttributesConnect == null
                || !sAbsDeviceAttributesConnect.isConnected()
                || sAbsDeviceAttributesConnect.getOutputStream() == null
                || sAbsDeviceAttributesConnect.getInputStream() == null) {
            // A null connection, a link that reports not connected, or a missing stream each count
            // as not connected.
            PrintLog.logInfo(JCPrinter.class.getSimpleName(), "isInitForConnectSuccess", "socket连接状态为未连接");
            return false;
        } else {
            // Any connection other than a socket also needs the default Bluetooth adapter to be
            // enabled; a socket link skips that check.
            if (!(sAbsDeviceAttributesConnect instanceof SocketPrinterConnection)) {
                return BluetoothAdapter.getDefaultAdapter().isEnabled();
            }
            return true;
        }
    }

    /**
     * Returns the raw density reply, so negative error codes come back unwrapped, unlike
     * getPrintDensity.
     */
    public int getPrinterDensity() {
        return printerFactory.getInfoGetter().getPrinterDensity(outputStream, inputStream, null);
    }

    @Override
    public BaseResult setPositioningCalibration(int paperType) {
        // Setters wrap the integer state from the info setter in a BaseResult; paperCalibration
        // treats a non-zero code from this call as failure.
        int state = printerFactory.getInfoSetter().setPositioningCalibration(paperType, outputStream, inputStream, null);
        return new BaseResult(state);
    }

    @Override
    public HalfCutSupportResult getHalfCutSupport() {
        return printerFactory.getInfoGetter().getHalfSupport(outputStream, inputStream);
    }

    @Override
    public HalfCutResult getHalfCut() {
        return printerFactory.getInfoGetter().getHalfCut(outputStream, inputStream);
    }

    @Override
    public BaseResult setHalfCut(int cutType) {
        int state = printerFactory.getInfoSetter().setHalfCut(cutType, outputStream, inputStream);
        return new BaseResult(state);
    }

    @Override
    public BaseResult setTubeCalibration() {
        int state = printerFactory.getInfoSetter().setTrachealCalibration(outputStream, inputStream);
        return new BaseResult(state);
    }

    @Override
    public BaseResult setTubeAdjustLength(float tubeLength) {
        int state = printerFactory.getInfoSetter().setTrachealLength(tubeLength, outputStream, inputStream);
        return new BaseResult(state);
    }

    @Override
    public TubeInfoResult getTubeInfo() {
        return printerFactory.getInfoGetter().getTubeTypeAndWidth(outputStream, inputStream);
    }

    @Override
    public BaseResult setTubeInfo(TubeInfoResult tubeInfoResult) {
        int state = printerFactory.getInfoSetter().setTubeTypeAndWidth(tubeInfoResult, outputStream, inputStream);
        return new BaseResult(state);
    }

    @Override
    public PaperInfoResult getPaperInfo() {
        return printerFactory.getInfoGetter().getPaperInfo(outputStream, inputStream);
    }

    @Override
    public RfidParameterResult getRfidParameter() {
        // The code is set to 0 whatever the reply holds; each map from the info getter becomes one
        // RfidParameter read by fixed string keys, so an empty reply gives an empty data list.
        RfidParameterResult signalParameters = new RfidParameterResult();
        List<RfidParameterResult.RfidParameter> rfidParameters = new ArrayList<>();
        signalParameters.data = rfidParameters;
        List<HashMap<String, Object>> param = printerFactory.getInfoGetter().getPrinterRfidParameters(outputStream, inputStream, null, "");
        signalParameters.code = 0;
        for (int i = 0; i < param.size(); i++) {
            HashMap<String, Object> data = param.get(i);
            RfidParameterResult.RfidParameter rfidParameter = new RfidParameterResult.RfidParameter();

            rfidParameter.state = (Integer) data.get("RfidDefaultState");
            rfidParameter.allPaperMetres = (Integer) data.get("RfidAllPaperMetres");
            rfidParameter.usedPaperMetres = ((Integer) data.get("RfidUsedPaperMetres"));
            rfidParameter.serialNumber = (String) data.get("RfidBatchSerialNumber");
            rfidParameter.barCode = (String) data.get("RfidBarCode");
            rfidParameter.rfidCapacity = (Integer) data.get("RfidCapacity");
            rfidParameter.type = (Integer) data.get("RfidConsumablesType");
            rfidParameter.uuid = (String) data.get("RfidUuid");

            rfidParameters.add(rfidParameter);
        }
        return signalParameters;
    }

    @Override
    public int getPrinterType() {
        return sPrinterType;
    }

    @Override
    public boolean conn(PrinterConnection absDeviceAttributesConnect, HardWareInfoBean hardWareInfoBean) {
        // Without hardware info nothing is touched and the connection is not stored.
        if (hardWareInfoBean == null) return false;

        sAbsDeviceAttributesConnect = absDeviceAttributesConnect;
        outputStream = absDeviceAttributesConnect.getOutputStream();
        inputStream = absDeviceAttributesConnect.getInputStream();
        // The general send parameters are applied first; a socket connection then overrides them
        // with the WiFi packet size and interval, so on WiFi the second setSendParams call is the
        // one that holds.
        try {
            BasePrinter basePrinter = printerFactory.getBasePrinter();
            basePrinter.setCacheParams(hardWareInfoBean.singleColorMaxCacheSize, hardWareInfoBean.singlePacketSize);
            basePrinter.setSendParams(hardWareInfoBean.maxSendSize, hardWareInfoBean.sendInterval);

            // At this point supportColor is whatever setsPrinterType last stored; the
            // double-colour cache size is set only when colour type 1 is marked above zero.
            if (supportColor[1] > 0) {
                printerFactory.getBasePrinter().setDoubleColorCacheSize(hardWareInfoBean.doubleColorMaxCacheSize);
            }

            // 如果是WiFi连接
            if (absDeviceAttributesConnect instanceof SocketPrinterConnection) {
                basePrinter.setSendParams(hardWareInfoBean.wifiMaxSendPacketSize, hardWareInfoBean.wifiSendInterval);
            }

            // The config reply is read and parsed before the heartbeat starts, so a parse failure
            // returns false with no heartbeat thread created.
            byte[] printerConfigData = DataSend.getPrinterConfigData(outputStream, inputStream);

            configBean = ByteResolveUtil.reslovePrinterConfig(printerConfigData);
            // 配置解析失败
            if (configBean == null) return false;

            // electricLevel is the number of battery gears: getElectricity divides the raw reading
            // by it, and it becomes the heartbeat retry limit; a config without electric data
            // keeps 4.
            electricLevel = configBean.electric == null ? 4 : configBean.electric[0];
            // 设置是否支持16级灰度
            printerFactory.getBasePrinter().setSixteenGrayPacket(configBean.sixteenGrayPacket);

            // 缓存配置信息
            printerFactory.setConfigBean(configBean);

            // 解析颜色支持数据
            ByteResolveUtil.resloveConfigColor(configBean, supportColor);

            // For a compressing base printer the limit starts at maxCompress and is replaced by
            // maxImageCompress when the first supportImageCompress flag is '1' and that value is
            // non-zero; e.g. maxCompress 100, flag '1' and maxImageCompress 300 leave 300.
            if (printerFactory.getBasePrinter() instanceof CompressedPrintController) {
                ((CompressedPrintController) printerFactory.getBasePrinter()).imageCompressLimit = configBean.maxCompress;
                if (configBean.supportImageCompress.charAt(0) == '1' && configBean.maxImageCompress != 0) {
                    ((CompressedPrintController) printerFactory.getBasePrinter()).imageCompressLimit = configBean.maxImageCompress;
                }
            }

            // 创建心跳检测线程
            createBeatThread();
            return true;
        } catch (Exception e) {
            // Any exception during setup is logged and reported as false; fields assigned before
            // the failure, such as the streams and the connection, stay set.
            PrintLog.logError("AutoPrinter", "conn", "set packet param error");
            return false;
        }
    }

    @Override
    public PrintModeResult getPrintMode() {
        PrintModeResult printModeResult = new PrintModeResult();
        printModeResult.code = 0;
        printModeResult.mode = printerFactory.getInfoGetter().getPrintMode(outputStream, inputStream, null);
        return printModeResult;
    }

    @Override
    public BaseResult setPrintMode(int mode) {
        return new BaseResult(0);
    }

    @Override
    public PrintDensityResult getPrintDensity() {
        PrintDensityResult printDensityResult = new PrintDensityResult();
        int density = printerFactory.getInfoGetter().getPrinterDensity(outputStream, inputStream, null);
        // Pattern shared by the density, label type, speed, language, shutdown time, voice and
        // area code getters: a non-negative reply is the value with code 0, and a negative reply
        // is both code and value; e.g. -3 gives code -3 and density -3.
        int error = density >= 0 ? 0 : density;
        printDensityResult.code = error;
        printDensityResult.density = density;
        return printDensityResult;
    }

    @Override
    public BaseResult setPrintDensity(int density) {
        int state = printerFactory.getInfoSetter().setPrinterDensity("", density, outputStream, inputStream, null);
        return new BaseResult(state);
    }

    @Override
    public LabelTypeResult getLabelType() {
        LabelTypeResult labelTypeResult = new LabelTypeResult();
        int res = printerFactory.getInfoGetter().getLabelType(outputStream, inputStream, null);
        int error = res >= 0 ? 0 : res;
        labelTypeResult.code = error;
        labelTypeResult.labelType = res;
        return labelTypeResult;
    }

    @Override
    public BaseResult setLabelType(int labelType) {
        BaseResult baseResult = new BaseResult();
        baseResult.code = printerFactory.getInfoSetter().setLabelType(labelType, "", outputStream, inputStream, null);
        return baseResult;
    }

    @Override
    public PrintSpeedResult getPrintSpeed() {
        PrintSpeedResult printSpeedResult = new PrintSpeedResult();
        int state = printerFactory.getInfoGetter().getPrinterSpeed(outputStream, inputStream, null);
        int error = state >= 0 ? 0 : state;
        printSpeedResult.code = error;
        printSpeedResult.speed = state;
        return printSpeedResult;
    }

    @Override
    public BaseResult setPrintSpeed(int speed) {
        return new BaseResult();
    }

    @Override
    public LanguageTypeResult getLanguageType() {
        LanguageTypeResult languageTypeResult = new LanguageTypeResult();
        int state = printerFactory.getInfoGetter().getPrinterLanguage(outputStream, inputStream, null);
        int error = state >= 0 ? 0 : state;
        languageTypeResult.code = error;
        languageTypeResult.languageType = state;
        return languageTypeResult;
    }

    @Override
    public BaseResult setLanguageType(int languageType) {
        int state = printerFactory.getInfoSetter().setPrinterLanguage(languageType, outputStream, inputStream, null);
        return new BaseResult(state);
    }

    @Override
    public AutoShutDownTimeResult getAutoShutDownTime() {
        AutoShutDownTimeResult autoShutDownTimeResult = new AutoShutDownTimeResult();
        int state = printerFactory.getInfoGetter().getAutoShutDownTime(outputStream, inputStream, null);
        int error = state >= 0 ? 0 : state;
        autoShutDownTimeResult.code = error;
        autoShutDownTimeResult.level = state;
        return autoShutDownTimeResult;
    }

    @Override
    public BaseResult setAutoShutDownTime(int time) {
        int shutDownTime = printerFactory.getInfoSetter().setPrinterAutoShutDownTime(time, outputStream, inputStream, null);
        return new BaseResult(shutDownTime);
    }

    @Override
    public PrinterTimeResult getPrinterTime() {
        PrinterTimeBean printerTimeBean = printerFactory.getInfoGetter().getPrinterTime(outputStream, inputStream);
        // The time fields are copied from the bean whatever its state, and the bean's state
        // becomes the result code.
        PrinterTimeResult printerTimeResult = new PrinterTimeResult(printerTimeBean.year, printerTimeBean.month, printerTimeBean.day, printerTimeBean.hour, printerTimeBean.minute, printerTimeBean.second);
        printerTimeResult.code = printerTimeBean.state;
        return printerTimeResult;
    }

    @Override
    public BaseResult setPrinterTime(PrinterTime printerTime) {
        // The time is packed in the order year, month, day, hour, minute, second for the setter.
        int[] timeInt = new int[6];
        timeInt[0] = printerTime.year;
        timeInt[1] = printerTime.month;
        timeInt[2] = printerTime.day;
        timeInt[3] = printerTime.hour;
        timeInt[4] = printerTime.minute;
        timeInt[5] = printerTime.second;
        int state = printerFactory.getInfoSetter().setPrinterTime(timeInt, outputStream, inputStream);
        return new BaseResult(state);
    }

    @Override
    public KeyFunctionResult getKeyFunction() {
        KeyFunctionResult keyFunctionResult = new KeyFunctionResult();
        KeyFunctionBean keyFunctionBean = printerFactory.getInfoGetter().getKeyFunction(outputStream, inputStream);
        keyFunctionResult.code = keyFunctionBean.state;
        // Key mappings are copied only when the read state is 0; otherwise just the code is set
        // and keyFunctions stays as constructed.
        if (keyFunctionBean.state == 0) {
            List<KeyFunctionResult.KeyFunction> functions = new ArrayList<>();
            Set<Map.Entry<Integer, Integer>> entries = keyFunctionBean.keyFunction.entrySet();
            for (Map.Entry<Integer, Integer> entry : entries) {
                KeyFunctionResult.KeyFunction keyFunction = new KeyFunctionResult.KeyFunction(entry.getKey(), entry.getValue());
                functions.add(keyFunction);
            }
            keyFunctionResult.keyFunctions = functions;
        }
        return keyFunctionResult;
    }

    @Override
    public BaseResult setKeyFunction(KeyFunctionResult.KeyFunction keyFunction) {
        int state = printerFactory.getInfoSetter().setKeyFunction(keyFunction.keyIndex, keyFunction.functionValue, outputStream, inputStream);
        return new BaseResult(state);
    }

    @Override
    public PrinterPropertyResult getPrinterProperty() {
        PrinterPropertyResult propertyResult = new PrinterPropertyResult();
        // Built only from the cached configBean, with no printer traffic; without key data the
        // default result is returned.
        if (configBean.keyBeans != null) {
            List<PrinterPropertyResult.KeyProperty> keyProperties = new ArrayList<>();
            propertyResult.code = 0;
            for (Map.Entry<Integer, String> keyBean : configBean.keyBeans.entrySet()) {
                PrinterPropertyResult.KeyProperty keyProperty = new PrinterPropertyResult.KeyProperty();
                keyProperty.keyIndex = keyBean.getKey();
                List<Integer> functionSupport = new ArrayList<>();
                String config = keyBean.getValue();
                // Each '1' in a key's config string marks a supported function numbered from 1;
                // e.g. "1011" gives [1, 3, 4].
                for (int i = 0; i < config.length(); i++) {
                    if (config.charAt(i) == '1') {
                        functionSupport.add(i + 1);
                    }
                }
                keyProperty.functionSupport = functionSupport;
                keyProperties.add(keyProperty);
            }
            // Character 0 of localTemplate flags template support and character 1 flags history
            // support, the same reading getLocalTemplateSupport uses.
            if (configBean.localTemplate.charAt(0) == '1') {
                propertyResult.isSupportTemplate = true;
            }
            if (configBean.localTemplate.charAt(1) == '1') {
                propertyResult.isSupportHistory = true;
            }
            propertyResult.maxTimeCount = configBean.maxTimeCount;
            propertyResult.keyPropertys = keyProperties;
        }
        return propertyResult;
    }

    @Override
    public DeviceVoiceResult getDeviceVoice() {
        DeviceVoiceResult deviceVoiceResult = new DeviceVoiceResult();
        int voice = printerFactory.getInfoGetter().getDeviceVoice(outputStream, inputStream);
        int error = voice >= 0 ? 0 : voice;
        deviceVoiceResult.code = error;
        deviceVoiceResult.level = voice;
        return deviceVoiceResult;
    }

    @Override
    public BaseResult setDeviceVoice(int level) {
        int deviceVoice = printerFactory.getInfoSetter().setDeviceVoice(level, outputStream, inputStream);
        return new BaseResult(deviceVoice);
    }

    @Override
    public BluetoothVoiceResult getBluetoothDeviceVoice() {
        BluetoothVoiceResult bluetoothVoiceResult = new BluetoothVoiceResult();
        int voice = printerFactory.getInfoGetter().getBluetoothVoice(outputStream, inputStream);
        int error = voice >= 0 ? 0 : voice;
        bluetoothVoiceResult.code = error;
        bluetoothVoiceResult.level = voice;
        return bluetoothVoiceResult;
    }

    @Override
    public BaseResult setBluetoothVoice(int level) {
        int deviceVoice = printerFactory.getInfoSetter().setBluetoothVoice(level, outputStream, inputStream);
        return new BaseResult(deviceVoice);
    }

    @Override
    public ElectricityResult getElectricity() {
        ElectricityResult electricityResult = new ElectricityResult();
        // A config reporting zero battery gears makes the level unreadable: code -3 is returned
        // with level 100 and no command is sent.
        if (electricLevel == 0) {
            electricityResult.code = -3;
            electricityResult.level = 100;
            return electricityResult;
        }

        int electricity = printerFactory.getInfoGetter().getPrinterElectricity(outputStream, inputStream, null);
        // A negative reading is passed on as the code, and level is left unset.
        if (electricity < 0) {
            electricityResult.code = electricity;
            return electricityResult;
        }

        // The reading is divided by the gear count, rounded half-up to two decimals and scaled to
        // a percentage; e.g. 3 of 4 gives 0.75 and 75, while 1 of 3 gives 0.33 and 33.
        BigDecimal bigDecimal = new BigDecimal((float) (electricity) / electricLevel);
        float floatResult = bigDecimal.setScale(2, RoundingMode.HALF_UP).floatValue();

        int intResult = (int) (100 * floatResult);
        electricityResult.code = 0;
        electricityResult.level = intResult;
        return electricityResult;
    }

    @Override
    public DeviceSnResult getDeviceSn() {
        DeviceSnResult deviceSnResult = new DeviceSnResult();
        // sPrinterSn starts as "-1"; a value longer than three characters is taken as a fetched
        // serial and served without asking the printer again until close resets it.
        if (sPrinterSn.length() > 3) {
            deviceSnResult.code = 0;
            deviceSnResult.sn = sPrinterSn;
            return deviceSnResult;
        }
        // A reply of three characters or fewer is stored but reported as code -1, so the next call
        // queries the printer again.
        sPrinterSn = printerFactory.getInfoGetter().getPrinterSn(outputStream, inputStream, null);
        if (sPrinterSn.length() > 3) {
            deviceSnResult.code = 0;
            deviceSnResult.sn = sPrinterSn;
            return deviceSnResult;
        }
        deviceSnResult.code = -1;
        return deviceSnResult;
    }

    @Override
    public VersionResult getSoftWareVersion() {
        VersionResult versionResult = new VersionResult();
        // A version string containing a dot is taken as valid and served from the cached
        // PrinterInfo.
        if (sPrinterInfo.getPrinterSoftwareVersion().contains(".")) {
            versionResult.code = 0;
            versionResult.version = sPrinterInfo.getPrinterSoftwareVersion();
            return versionResult;
        }
        PrinterInfo printerInfo = printerFactory.getInfoGetter().getPrinterInformation(outputStream, inputStream, null);
        // When the combined information query reports -3, the version is read with its own
        // command, which is sent once more if the hardware version is already known but the first
        // reply has no dot; otherwise the whole reply is copied into the cache.
        if (printerInfo.getIsSupportGetPrinterInfo() == -3) {
            String softVersion = printerFactory.getInfoGetter().getPrinterSoftWareVersion(outputStream, inputStream, null);
            if (sPrinterInfo.getPrinterHardwareVersion().contains(".") && !softVersion.contains(".")) {
                softVersion = printerFactory.getInfoGetter().getPrinterSoftWareVersion(outputStream, inputStream, null);
            }
            sPrinterInfo.setPrinterSoftwareVersion(softVersion);
        } else {
            sPrinterInfo.setData(printerInfo);
        }
        // The code stays -1 unless the cached software version now contains a dot.
        versionResult.code = -1;
        if (sPrinterInfo.getPrinterSoftwareVersion().contains(".")) {
            versionResult.code = 0;
            versionResult.version = sPrinterInfo.getPrinterSoftwareVersion();
            return versionResult;
        }
        return versionResult;
    }

    @Override
    public VersionResult getHardWareVersion() {
        VersionResult versionResult = new VersionResult();
        if (sPrinterInfo.getPrinterHardwareVersion().contains(".")) {
            versionResult.code = 0;
            versionResult.version = sPrinterInfo.getPrinterHardwareVersion();
            return versionResult;
        }

        PrinterInfo printerInfo = printerFactory.getInfoGetter().getPrinterInformation(outputStream, inputStream, null);
        // Mirrors getSoftWareVersion: the dedicated hardware version command is repeated once when
        // the software version is already known and the first reply has no dot.
        if (printerInfo.getIsSupportGetPrinterInfo() == -3) {
            String hardVersion = printerFactory.getInfoGetter().getPrinterHardWareVersion(outputStream, inputStream, null);
            if (sPrinterInfo.getPrinterSoftwareVersion().contains(".") && !hardVersion.contains(".")) {
                hardVersion = printerFactory.getInfoGetter().getPrinterHardWareVersion(outputStream, inputStream, null);
            }
            sPrinterInfo.setPrinterHardwareVersion(hardVersion);
        } else {
            sPrinterInfo.setData(printerInfo);
        }

        versionResult.code = -1;
        if (sPrinterInfo.getPrinterHardwareVersion().contains(".")) {
            versionResult.code = 0;
            versionResult.version = sPrinterInfo.getPrinterHardwareVersion();
            return versionResult;
        }
        return versionResult;
    }

    @Override
    public PrinterHistoryResult getPrinterHistory() {
        PrinterHistoryResult printerHistoryResult = new PrinterHistoryResult();
        List<PrinterHistoryResult.PrinterHistory> printerHistories = new ArrayList<>();
        printerHistoryResult.result = printerHistories;

        HashMap<String, Object> metres = printerFactory.getInfoGetter().getPrintingHistory(outputStream, inputStream, null);
        // History entries are copied only when the status code is 0; otherwise an empty result
        // list comes back with the code left as constructed.
        if ((int) metres.get("rfidHistoryMetresStatusCode") == 0) {
            printerHistoryResult.code = 0;
            ArrayList<PrintingHistoryData> printerHistoryDatas = (ArrayList<PrintingHistoryData>) metres.get("rfidHistoryMetres");
            if (printerHistoryDatas != null && printerHistoryDatas.size() > 0) {
                int size = printerHistoryDatas.size();
                for (int i = 0; i < size; i++) {
                    PrinterHistoryResult.PrinterHistory printerHistory = new PrinterHistoryResult.PrinterHistory(printerHistoryDatas.get(i).getUuId(), printerHistoryDatas.get(i).getLimitNumber(), printerHistoryDatas.get(i).getAlreadyUsedNumberl());
                    printerHistories.add(printerHistory);
                }
            }
        }
        return printerHistoryResult;
    }

    @Override
    public RfidSuccessResult getRfidSuccessTimes() {
        RfidSuccessResult rfidSuccessResult = new RfidSuccessResult();

        HashMap<String, Integer> rfidSuccess = printerFactory.getInfoGetter().getPrinterRfidSuccessTimes(outputStream, inputStream, null);
        // RfidDefaultState 为0代表读取成功
        if (rfidSuccess.get("RfidDefaultState") == 0) {
            rfidSuccessResult.code = 0;
            rfidSuccessResult.successNumber = rfidSuccess.get("RfidReadSuccessNumber");
            rfidSuccessResult.totalNumber = rfidSuccess.get("RfidReadTotalNumber");
        } else {
            // Any non-zero state is handed back as the code, with the counts left unset.
            rfidSuccessResult.code = rfidSuccess.get("RfidDefaultState");
        }
        return rfidSuccessResult;
    }

    @Override
    public ColorSupportResult getColorSupport() {
        ColorSupportResult colorSupportResult = new ColorSupportResult();
        colorSupportResult.code = 0;
        // Bit 0 is always set, so single colour is always reported; bits 1 to 3 follow
        // supportColor entries equal to 1; e.g. {1, 1, 0, 1, ...} gives 1 | 2 | 8 = 11.
        int colorSupport = 1;
        if (supportColor[1] == 1) {
            colorSupport |= 1 << 1;
        }
        if (supportColor[2] == 1) {
            colorSupport |= 1 << 2;
        }
        if (supportColor[3] == 1) {
            colorSupport |= 1 << 3;
        }
        colorSupportResult.colorSupport = colorSupport;
        return colorSupportResult;
    }

    @Override
    public PaperInfoResult paperCalibration(int type) {
        PaperInfoResult paperInfoResult = new PaperInfoResult();
        // Without a config, or with testPageMaxTime 0, calibration is skipped and the default
        // result is returned.
        if (configBean == null || configBean.testPageMaxTime == 0) {
            return paperInfoResult;
        }
        // Calibration runs first; a non-zero code from it ends the sequence before the test page
        // is checked.
        BaseResult baseResult = setPositioningCalibration(type);
        if (baseResult.code != 0) {
            paperInfoResult.code = baseResult.code;
            return paperInfoResult;
        }
        int testPageState = printerFactory.getInfoGetter().getTestPage(outputStream, inputStream);
        paperInfoResult.code = -1;
        // A test page state of 1 lets the gap height be read, and that result is returned
        // directly; -3 is passed on as the code, and any other state gives -1.
        if (testPageState == 1) {
            return DataSend.getPrinterChinkHeight(outputStream, inputStream);
        } else if (testPageState == -3) {
            paperInfoResult.code = -3;
        }

        return paperInfoResult;
    }

    @Override
    public ConfigBean getConfigBean() {
        return configBean;
    }

    @Override
    public PrinterLogResult getPrinterLog() {
        return printerFactory.getInfoGetter().getPrinterLog(sAbsDeviceAttributesConnect.getOutputStream(), sAbsDeviceAttributesConnect.getInputStream());
    }

    @Override
    public AntiCounterfeiKeyResult getAntiCounterfeiKey() {
        AntiCounterfeiKeyResult antiCounterfeiKeyResult = new AntiCounterfeiKeyResult();
        String antiCounterfeiKey = printerFactory.getInfoGetter().getAntiCounterfeiKey(outputStream, inputStream);
        int key = 0;
        // The reply is tried as an integer: a negative number is an error code, while a
        // non-negative number or a non-numeric string is returned as the key with code 0.
        try {
            key = Integer.parseInt(antiCounterfeiKey);
            if (key < 0) {
                antiCounterfeiKeyResult.code = key;
                return antiCounterfeiKeyResult;
            }
        } catch (Exception ignored) {
        }
        antiCounterfeiKeyResult.code = 0;
        antiCounterfeiKeyResult.keyString = antiCounterfeiKey;
        return antiCounterfeiKeyResult;
    }

    @Override
    public BaseResult setDeviceWifi(WifiConfigureParameter parameter) {
        // Network setup is only sent over a non-socket link; on a SocketPrinterConnection -3 comes
        // back without any command being sent.
        if (sAbsDeviceAttributesConnect instanceof SocketPrinterConnection) {
            return new BaseResult(-3);
        }
        int wifi = printerFactory.getInfoSetter().setBluetoothDistributionNetwork(parameter.wifiName, parameter.wifiPassWord, outputStream, inputStream);
        return new BaseResult(wifi);
    }

    @Override
    public WifiResult getDeviceWifi() {
        return printerFactory.getInfoGetter().getWifiConfig(outputStream, inputStream);
    }

    @Override
    public AreaCodeResult getAreaCode() {
        AreaCodeResult areaCodeResult = new AreaCodeResult();
        int code = printerFactory.getInfoGetter().getAreaCode(outputStream, inputStream, null);
        int error = code >= 0 ? 0 : code;
        areaCodeResult.code = error;
        areaCodeResult.areaCode = code;
        return areaCodeResult;
    }

    @Override
    public BaseResult setPrinterReset() {
        int printerReset = printerFactory.getInfoSetter().setPrinterReset(outputStream, inputStream, null);
        return new BaseResult(printerReset);
    }

    @Override
    public BaseResult setAnti(int level) {
        int antiLevel = printerFactory.getInfoSetter().setAntiLevel(level, outputStream, inputStream, null);
        return new BaseResult(antiLevel);
    }

    @Override
    public PrintQualityResult getPrintQuality() {
        return printerFactory.getInfoGetter().getPrintQuality(outputStream, inputStream);
    }

    @Override
    public PrintQualitySupportResult getQualitySupport() {
        return printerFactory.getInfoGetter().getPrintQualitySupport(outputStream, inputStream);
    }

    @Override
    public BluetoothAddressResult getBluetoothAddress() {
        return printerFactory.getInfoGetter().getPrinterBluetoothAddress(sAbsDeviceAttributesConnect.getOutputStream(), sAbsDeviceAttributesConnect.getInputStream(), null);
    }

    @Override
    public LocalTemplateSupportResult getLocalTemplateSupport() {
        LocalTemplateSupportResult localTemplateSupportResult = new LocalTemplateSupportResult();
        localTemplateSupportResult.code = 0;
        // Read from the cached configBean only, without printer traffic.
        if (configBean.localTemplate.charAt(0) == '1') {
            localTemplateSupportResult.isSupportTemplate = true;
        }
        if (configBean.localTemplate.charAt(1) == '1') {
            localTemplateSupportResult.isSupportHistory = true;
        }
        return localTemplateSupportResult;
    }

    @Override
    public BaseResult setLocalTemplateSettings(List<LocalTemplateSettings> localTemplateSettings) {
        return new BaseResult(printerFactory.getInfoSetter().setLocalTemplate(localTemplateSettings, outputStream, inputStream));
    }

    @Override
    public BaseResult setLocalTemplateData(byte[] dataBuffer, int xStart, int xEnd, String rfidUuid) {
        // Upload is refused with a default result when there is no config or the first
        // localTemplate flag is '0'.
        if (configBean == null || configBean.localTemplate.charAt(0) == '0') {
            return new BaseResult();
        }
        try {

            // The RFID UUID must be exactly 64 characters; it is converted to bytes and sent as
            // the serial number in the page-size command.
            if (TextUtils.isEmpty(rfidUuid) || rfidUuid.length() != 64) {
                return new BaseResult(-1);
            }
            // The template is compressed as a single-colour, one-copy page; the cast to
            // CompressedPrintController means a base printer of another kind ends in the catch
            // below and returns -1.
            printerFactory.getBasePrinter().setColorMode(0);
            PageData pageData = ((CompressedPrintController) printerFactory.getBasePrinter()).compressPage(1, dataBuffer, xStart, xEnd, 0, 0, 0, 0, 1);

            // The start instruction goes first, then the page size; a non-zero state from either
            // returns -1 at once, without the end-job call made by the later exits.
            int sendPrintStartMark = DataSend.printStartInstructionSendV5(outputStream, inputStream, 1, 0, 0, true);
            if (sendPrintStartMark != 0) {
                return new BaseResult(-1);
            }

            SendPageSizeBean sendPageSizeBean = new SendPageSizeBean(pageData.width, pageData.height, 1, 0, 0, 0, 0);
            sendPageSizeBean.serialNumber = ByteUtil.convertRFIDStringToBytes(rfidUuid);

            int state = DataSend.sendPageSize(sendPageSizeBean, outputStream, inputStream, null);

            if (state != 0) return new BaseResult(-1);

            // j numbers pages from 1, and printTotalWidth tracks the width still to send for the
            // temW choice below.
            int j = 1;
            int printTotalWidth = pageData.width;
            // 分页处理字节
            for (PageData.CompressedPage compressedPage : pageData.pages) {
                // 打包数据包处理

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                PageData.CompressedLine[] lines = compressedPage.lines;
                int lineCount = lines.length;

                for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
                    PageData.CompressedLine bytes = lines[lineIndex];
                    try {
                        byteArrayOutputStream.write(bytes.data);
                    } catch (Exception ignored) {
                    }
                }

                // All compressed lines of one page are joined into one buffer before sending.
                byte[] sendData = byteArrayOutputStream.toByteArray();

                // 写入字节数组流，按需分包发送
                if (printerFactory.getBasePrinter().sleepInterval != 0) {
                    // 分包发送
                    int packageAmount = printerFactory.getBasePrinter().packetSize;
                    // A packetSize of 0 falls back to 200 bytes per packet.
                    if (packageAmount == 0) {
                        packageAmount = 200;
                    }
                    // Ceiling division gives a partial tail its own packet; e.g. 450 bytes at 200
                    // gives 3 packets covering 0-200, 200-400 and 400-450, the last end clamped to
                    // the buffer length.
                    int packageNumber = (int) Math.ceil((float) sendData.length / packageAmount);
                    for (int i = 0; i < packageNumber; i++) {
                        int start = i * packageAmount;
                        int end = (i + 1) * packageAmount;
                        if (end > sendData.length) {
                            end = sendData.length;
                        }
                        byte[] pageData1 = Arrays.copyOfRange(sendData, start, end);
                        PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", "start:" + start + "  end:" + end + "    sendData. length:" + pageData1.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(pageData1)));
                        try {
                            outputStream.write(pageData1);
                        } catch (Exception ignored) {
                        }
                        // The sleep follows every packet, the last included, and write errors are
                        // ignored so the loop keeps sending.
                        SystemClock.sleep(printerFactory.getBasePrinter().sleepInterval);
                    }
                } else {
                    // With no sleep interval the whole page buffer is written in one call.
                    try {
                        outputStream.write(sendData);
                        PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", "    sendData. length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                    } catch (Exception ignored) {
                    }
                }

                int temW;
                // temW is the cumulative width passed to sendChunkData: j times pagesPerBatch
                // while the remaining width is at least one batch, then the full page width; e.g.
                // width 500 and batch 200 give 200, 400, then 500 when each chunk returns 1.
                if (printTotalWidth < printerFactory.getBasePrinter().pagesPerBatch) {
                    temW = pageData.width;
                } else {
                    temW = j * printerFactory.getBasePrinter().pagesPerBatch;
                }
                // 发送数据
                printerFactory.getBasePrinter().outputStream = outputStream;
                // The base printer's stream fields are pointed at this connection's streams before
                // sendChunkData is called.
                printerFactory.getBasePrinter().inputStream = inputStream;

                int sendResult = printerFactory.getBasePrinter().sendChunkData(temW, sendData);
                // The remaining width shrinks by one batch only when sendChunkData returns 1; any
                // other result leaves it unchanged.
                if (sendResult == 1) {
                    printTotalWidth -= printerFactory.getBasePrinter().pagesPerBatch;
                }
                j++;
            }

            // 页结束校验
            int endPageState = DataCheck.checkEndPage(15, outputStream, inputStream, null);
            // DataCheck.checkEndPage is called with 15; a non-zero state ends the job through
            // checkEndJob and returns -1.
            PrintLog.logInfo(AbstractPrintTask.class.getSimpleName(), "sendEndPage", "receive response");
            if (endPageState != 0) {
                DataCheck.checkEndJob(10, outputStream, inputStream);
                return new BaseResult(-1);
            }
        } catch (Exception e) {
            // Exceptions after the start, a failed cast included, also end the job before
            // returning -1.
            DataCheck.checkEndJob(10, outputStream, inputStream);
            return new BaseResult(-1);
        }
        // The success path ends the job as well, then reports 0.
        DataCheck.checkEndJob(10, outputStream, inputStream);
        return new BaseResult(0);
    }

    @Override
    public BaseResult setCurrentTimeFormat(int format) {
        int timeFormat = printerFactory.getInfoSetter().setCurrentTimeFormat(format, outputStream, inputStream);
        return new BaseResult(timeFormat);
    }

    @Override
    public CurrentTimeFormatResult getCurrentTimeFormat() {
        return printerFactory.getInfoGetter().getCurrentTimeFormat(outputStream, inputStream);
    }

    @Override
    public TemplateInfoResult getTemplateInfo() {
        return printerFactory.getInfoGetter().getTemplateInfo(outputStream, inputStream);
    }

    @Override
    public LocalTemplateHistoryResult getTemplateHistory() {
        return printerFactory.getInfoGetter().getTemplateHistory(outputStream, inputStream);
    }

    @Override
    public BaseResult setOutNet(OutNetParameter parameter) {
        return printerFactory.getInfoSetter().setOutNet(parameter, outputStream, inputStream);
    }

    @Override
    public float getMultiple() {
        // The multiple reported is the base printer's DPI value.
        return printerFactory.getBasePrinter().getDpi();
    }

    @Override
    public void startJob(StartJobParameter parameter) {
        // 未连接直接返回
        if (!isInitForConnectSuccess()) {
            // Without a usable connection the error goes to the global callback as
            // OnPrintError(23, 3), and no controller is created.
            globalCallback.sdkCallback(new OnPrintError(23, 3));
            return;
        }

        // A colour type outside supportColor, or not marked 1, falls back to 0; e.g. colorType 1
        // on a printer whose supportColor[1] is 0 prints in single colour.
        int printColor = parameter.colorType;
        // 打印色彩设置
        if (printColor >= supportColor.length || supportColor[printColor] != 1) {
            PrintLog.logInfo("AutoPrinter", "startJob", "不支持的颜色打印设置为单色打印" + "color:" + printColor);
            printColor = 0;
        }
        int finalPrintColor = printColor;

        printerFactory.getBasePrinter().setColorMode(finalPrintColor);

        // 获取缝隙纸相关属性
        if (parameter.paperType == 2) {
            // For paperType 2 the gap height is read from the printer and applied only when the
            // read returns code 0.
            PaperInfoResult result = DataSend.getPrinterChinkHeight(outputStream, inputStream);
            if (result.code == 0) {
                printerFactory.getBasePrinter().setGapHeight(result.gapHeightPixel);
            }
        }
        // 设置打印总份数
        printerFactory.getBasePrinter().setTotalQuantityOfPrints(parameter.printCount);
        // 设置打印质量
        printerFactory.getBasePrinter().setQuality(parameter.qualityType);

        // Every job gets a new PrintController bound to the current streams; commitData,
        // pausePrint, resumePrint, endJob and cancelJob all act on whichever controller the latest
        // startJob created.
        printQueue = new PrintController(outputStream, inputStream, printerFactory, globalCallback);
        printQueue.startDataCommitLoop(parameter.paperType);
    }

    @Override
    public void commitData(CommitJobParameter parameter) {
        // Before any startJob this reaches the PrintController built by the field initializer with
        // the no-argument constructor.
        printQueue.commitPrintJob(parameter);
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
    public void setUpdateFirmwareRequest(float version, byte[] data, String crc) {
        // 未连接直接返回
        if (!isInitForConnectSuccess()) {
            // Firmware results go to the callback as OnFirmwareUpgrade codes: 1 not connected, 2
            // invalid input, 4 CRC mismatch, 6 unread battery, 3 battery at or below 25.
            globalCallback.sdkCallback(new OnFirmwareUpgrade(1));
            return;
        }
        // 数据异常
        if (version < 1 || version >= 256 || data == null || data.length == 0 || TextUtils.isEmpty(crc.trim())) {
            // Input is rejected when version is outside [1, 256), data is null or empty, or crc is
            // blank after trimming.
            globalCallback.sdkCallback(new OnFirmwareUpgrade(2));
            return;
        }
        // 数据CRC校验
        String dataCrc = DataGenerator.generateCyclicRedundancyCheckValue(data);
        // The CRC computed over data must equal the supplied string ignoring case; e.g. "ab12"
        // matches "AB12".
        if (!dataCrc.equalsIgnoreCase(crc)) {
            globalCallback.sdkCallback(new OnFirmwareUpgrade(4));
            return;
        }
        // 获取硬件版本
        getHardWareVersion();
        // 获取软件版本
        getSoftWareVersion();
        // 获取硬件版本
        String hardwareVersion = sPrinterInfo.getPrinterHardwareVersion();
        // 获取软件版本
        String softwareVersion = sPrinterInfo.getPrinterSoftwareVersion();

        // The two version calls above refresh sPrinterInfo, which supplies the strings passed to
        // the setter. The battery check runs only when the config reports a positive gear count;
        // e.g. with 4 gears a reading of 1 gives 25 and is refused.
        if (configBean.electric[0] > 0) {
            int electricity = getElectricity().level;
            if (electricity == -1) {
                globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                return;
            } else if (electricity <= 25) {
                globalCallback.sdkCallback(new OnFirmwareUpgrade(3));
                return;
            }
        }
        // EnabledFlag is cleared before the upgrade request is sent; createBeatThread is where
        // this class sets it again.
        EnabledFlag.getInstance().setEnabled(false);
        printerFactory.getInfoSetter().setUpdateFirmwareRequest(String.valueOf(version), hardwareVersion, softwareVersion, data, crc, outputStream, inputStream, globalCallback);
    }

    @Override
    public void cancelFirmwareRequest() {
        printerFactory.getInfoSetter().cancelUpdateFirmwareRequest();
    }

    @Override
    public boolean isConnection() {
        return isInitForConnectSuccess();
    }

    @Override
    public boolean isSupportRFID() {
        // RFID support is read from the first two characters of styleSupport, and either being '1'
        // counts.
        return configBean.styleSupport.charAt(0) == '1' || configBean.styleSupport.charAt(1) == '1';
    }

    @Override
    public boolean isPrinterSupportWriteRfid() {
        return printerFactory.getInfoGetter().isPrinterSupportrWriteRfid();
    }

    @Override
    public void close() {
        // Cached printer info and the serial sentinel are reset so the next connection queries
        // them afresh.
        sPrinterInfo.refreshData();
        sPrinterSn = "-1";
        if (mHeartBeatThread != null) {
            mHeartBeatThread.setRunning(false);
            mHeartBeatThread = null;
        }
        // The connection is closed and dropped, so isConnection reports false until conn stores a
        // new one.
        sAbsDeviceAttributesConnect.close();
        sAbsDeviceAttributesConnect = null;
    }

    @Override
    public void switchClose(PrinterManufacturer printerManufacturer) {
        // Behaves the same as close for any manufacturer value.
        close();
    }

    /**
     * Replaces the colour support array by reference; conn reads supportColor[1] and passes the
     * array to resloveConfigColor, and startJob checks colour types against it, so the array
     * stored here affects the calls made after it.
     */
    public void setsPrinterType(int printerType, int[] supportColor) {
        sPrinterType = printerType;
        this.supportColor = supportColor;
    }

}
