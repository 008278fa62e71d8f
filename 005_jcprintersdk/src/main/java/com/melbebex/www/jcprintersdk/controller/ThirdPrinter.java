/*
 * Adapts three Bluetooth label-printer backends (BluetoothPrinter2, DetongPrinter and
 * ZicoxPrinter) to the Printer interface. A caller connects through conn(Context,
 * PrinterManufacturer, String). That method records the remote device name, opens the chosen
 * backend and, on success, stores it in printerFactory and sets sPrinterType to 53249, 99 or
 * 52993. Most later calls branch on sPrinterType and cast printerFactory, or the task it creates,
 * to the matching backend class, so those two fields must always change together. Print jobs run
 * through a PrintController that startJob rebuilds for each job, while settings the backends lack
 * return a default-constructed result.
 */
package com.melbebex.www.jcprintersdk.controller;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.BluetoothPrinter2;
import com.melbebex.www.jcprintersdk.DetongPrinter;
import com.melbebex.www.jcprintersdk.LPAPIPrintTask;
import com.melbebex.www.jcprintersdk.PrintController;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.PrinterPrintJob;
import com.melbebex.www.jcprintersdk.PrinterProvider;
import com.melbebex.www.jcprintersdk.SnbcPrintTask;
import com.melbebex.www.jcprintersdk.ZicoxPrinter;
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
import com.melbebex.www.jcprintersdk.bean.KeyFunctionResult;
import com.melbebex.www.jcprintersdk.bean.LabelTypeResult;
import com.melbebex.www.jcprintersdk.bean.LanguageTypeResult;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateHistoryResult;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateSettings;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateSupportResult;
import com.melbebex.www.jcprintersdk.bean.OnBaseData;
import com.melbebex.www.jcprintersdk.bean.OnFirmwareUpgrade;
import com.melbebex.www.jcprintersdk.bean.OutNetParameter;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.PrintDensityResult;
import com.melbebex.www.jcprintersdk.bean.PrintModeResult;
import com.melbebex.www.jcprintersdk.bean.PrintQualityResult;
import com.melbebex.www.jcprintersdk.bean.PrintQualitySupportResult;
import com.melbebex.www.jcprintersdk.bean.PrintSpeedResult;
import com.melbebex.www.jcprintersdk.bean.PrinterHistoryResult;
import com.melbebex.www.jcprintersdk.bean.PrinterLogResult;
import com.melbebex.www.jcprintersdk.bean.PrinterPropertyResult;
import com.melbebex.www.jcprintersdk.bean.PrinterTime;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeResult;
import com.melbebex.www.jcprintersdk.bean.RfidParameterResult;
import com.melbebex.www.jcprintersdk.bean.RfidSuccessResult;
import com.melbebex.www.jcprintersdk.bean.StartJobParameter;
import com.melbebex.www.jcprintersdk.bean.TemplateInfoResult;
import com.melbebex.www.jcprintersdk.bean.TubeInfoResult;
import com.melbebex.www.jcprintersdk.bean.VersionResult;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.bean.WifiResult;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.util.PrinterManufacturer;

import java.util.List;

/**
 * 第三方打印机品牌实现
 */
public final class ThirdPrinter implements Printer {

    /**
     * 厂家类型
     */
    public int sPrinterType = -1;

    /**
     * 当前连接的设备名称
     */
    public String sDeviceName;

    /**
     * Backend of the last successful connection, or null before any succeeds; its concrete class
     * is DetongPrinter, ZicoxPrinter or BluetoothPrinter2 to match sPrinterType, and every cast in
     * this class relies on that pairing.
     */
    public PrinterProvider printerFactory;

    /**
     * Set by conn before any open method runs, because those methods pass this field to the
     * backend constructors.
     */
    private Context context;

    /**
     * Receives every backend event, since each open method wraps it in a forwarding callback, and
     * also receives the firmware results sent straight from this class.
     */
    public GlobalCallback globalCallback;

    /**
     * Starts as an idle controller so the job calls below have a target before the first startJob,
     * which replaces it with one bound to the current backend.
     */
    public PrintController printQueue = new PrintController();

    /**
     * Neither printerFactory nor context is set here, so conn must succeed before any method that
     * casts printerFactory is called.
     */
    public ThirdPrinter(GlobalCallback globalCallback) {
        this.globalCallback = globalCallback;
    }

    @Override
    public int getPrinterType() {
        //德佟、T2 按设备名称细分机型，紫彩返回 52993，其余返回 -3
        if (sPrinterType == 99 && !TextUtils.isEmpty(sDeviceName)) {
            // The name comes from the remote Bluetooth device in conn; with an empty name a
            // type-99 printer falls through to -3 instead of getting a model code.
            return getDeTonggerDeviceType(sDeviceName);
        }
        if (sPrinterType == 53249 && !TextUtils.isEmpty(sDeviceName)) {
            // For example, a name such as "T2S_x" gives 53250, and other non-empty names give
            // 53249.
            return getSNBCDeviceType(sDeviceName);
        }
        if (sPrinterType == 52993) {
            return 52993;
        }
        // Reached when nothing is connected (sPrinterType still -1) or when a type-99 or
        // type-53249 printer has no device name.
        return -3;
    }

    /**
     * 连接T2蓝牙
     */
    private boolean openT2(String bluetoothAddress) {
        // The anonymous callback only forwards to globalCallback, so the backend's events reach
        // the same listener as every other result of this class.
        BluetoothPrinter2 bluetoothPrinter2 = new BluetoothPrinter2(context, new GlobalCallback() {
            /**
             * @param dataBean 回调数据对象
             */
            @Override
            public void sdkCallback(OnBaseData dataBean) {
                //回调
                globalCallback.sdkCallback(dataBean);
            }
        });

        // On failure neither printerFactory nor sPrinterType is touched, so they keep describing
        // any earlier connection.
        boolean isConnected = bluetoothPrinter2.connect(bluetoothAddress);
        if (isConnected) {

            //连接成功
            printerFactory = bluetoothPrinter2;

            // Setting the type only after the backend is stored keeps the type and the cast target
            // in step for the branches elsewhere.
            sPrinterType = 53249;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 连接德佟蓝牙
     */
    private boolean openDeTong(String bluetoothAddress) {
        // Same forwarding wrapper as openT2, so DetongPrinter events reach globalCallback
        // unchanged.
        DetongPrinter detongPrinter = new DetongPrinter(context, new GlobalCallback() {
            /**
             * @param dataBean 回调数据对象
             */
            @Override
            public void sdkCallback(OnBaseData dataBean) {
                //回调
                globalCallback.sdkCallback(dataBean);
            }
        });
        // Both fields change only on success; a failed attempt leaves the previous backend and
        // type in place.
        boolean isConnected = detongPrinter.connect(bluetoothAddress);
        if (isConnected) {
            printerFactory = detongPrinter;
            sPrinterType = 99;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 连接紫彩蓝牙
     */
    private boolean openZicox(String bluetoothAddress) {
        // Same forwarding wrapper as the other open methods.
        ZicoxPrinter zicoxPrinter = new ZicoxPrinter(context, new GlobalCallback() {
            /**
             * @param dataBean 回调数据对象
             */
            @Override
            public void sdkCallback(OnBaseData dataBean) {
                //回调
                globalCallback.sdkCallback(dataBean);
            }
        });
        // Here the type is assigned before the backend, but both assignments happen together
        // inside the success branch, so the result is the same as in the other open methods.
        boolean isConnected = zicoxPrinter.connect(bluetoothAddress);
        if (isConnected) {
            sPrinterType = 52993;
            printerFactory = zicoxPrinter;
            return true;
        } else {
            return false;
        }

    }


    /**
     * 返回产品的机型
     */
    private int getDeTonggerDeviceType(String sDeviceName) {

        //正则 匹配型号
        String regPrinterS1 = "^S[1][a-zA-Z]?-\\d{8,12}$";

        // Each pattern requires a hyphen followed by 8 to 12 digits, so a name with a different
        // suffix matches none of them and the method returns 99.
        String regPrinterS2 = "^S[2][a-zA-Z]?-\\d{8,12}$";

        String regPrinterS3 = "^S[3][a-zA-Z]?-\\d{8,12}$";

        // The {2} quantifier means this pattern needs the literal prefix "B11", not "B1".
        String regPrinterB1 = "^B[1]{2}[a-zA-Z]?-\\d{8,12}$";

        String regPrinterB50 = "^B[5][0]-\\d{8,12}$";

        // Because the W is optional, this pattern also matches plain "B50-" names, but the B50
        // check runs first and takes those, so only names with the W reach 51714.
        String regPrinterB50W = "^B[5][0][W]?-\\d{8,12}$";

        String regPrinterT6 = "^[T][6]-\\d{8,12}$";

        String regPrinterT7 = "^[T][7]-\\d{8,12}$";

        String regPrinterT8 = "^[T][8]-\\d{8,12}$";

        String regPrinterJCM90 = "^JC-M[9][0]-\\d{8,12}$";

        // The default 99 equals the type-99 value itself, so an unmatched name reports the same
        // value as the type stored when this backend connected.
        int printerMode = 99;

        // Worked example: "S2-12345678" fails the S1 pattern and matches S2, giving 51459. The
        // first match wins, so the order of this chain decides the result wherever patterns
        // overlap.
        if (sDeviceName.matches(regPrinterS1)) {
            printerMode = 51458;
        } else if (sDeviceName.matches(regPrinterS2)) {
            printerMode = 51459;
        } else if (sDeviceName.matches(regPrinterS3)) {
            printerMode = 51460;
        } else if (sDeviceName.matches(regPrinterB50)) {
            printerMode = 51713;
        } else if (sDeviceName.matches(regPrinterB50W)) {
            printerMode = 51714;
        } else if (sDeviceName.matches(regPrinterB1)) {
            printerMode = 51457;
        } else if (sDeviceName.matches(regPrinterT6)) {
            printerMode = 51715;
        } else if (sDeviceName.matches(regPrinterT7)) {
            printerMode = 51717;
        } else if (sDeviceName.matches(regPrinterT8)) {
            printerMode = 51718;
        } else if (sDeviceName.matches(regPrinterJCM90)) {
            // A name such as "JC-M90-123456789" lands here, giving 51461.
            printerMode = 51461;
        }
        return printerMode;

    }


    private void closeDetong() {
        // Any failure, including a failed cast or a null printerFactory, is swallowed, so closing
        // never throws to the caller.
        try {
            DetongPrinter detong = (DetongPrinter) printerFactory;
            detong.disconnect();
        } catch (Throwable ignored) {
        }
    }

    private void closeZicox() {
        // Same pattern as closeDetong: cast, then disconnect, and any Throwable is dropped.
        try {
            ZicoxPrinter zicox = (ZicoxPrinter) printerFactory;
            zicox.disconnect();
        } catch (Throwable ignored) {
        }
    }

    private void closeSnbc() {
        // Same pattern for the BluetoothPrinter2 backend.
        try {
            BluetoothPrinter2 snbcPrinter = (BluetoothPrinter2) printerFactory;
            snbcPrinter.disconnect();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 检测蓝牙是否连接
     */
    private boolean dtPrinterIsConnection() {
        // With no backend stored the printer counts as disconnected; this check comes first, so
        // the cast below never sees null.
        if (printerFactory == null) {
            return false;
        }
        try {
            DetongPrinter detong = (DetongPrinter) printerFactory;
            // The state comes from the backend's getLpApi() object, not from a flag kept in this
            // class.
            IDzPrinter.PrinterState printerState = detong.getLpApi().getPrinterState();
            if (printerState == null) {
                return false;
            }

            if (printerState.equals(IDzPrinter.PrinterState.Disconnected)) {
                return false;
            }
            // Only a non-null state other than Disconnected and Connecting counts as connected, so
            // a connection still in progress reports false.
            return !printerState.equals(IDzPrinter.PrinterState.Connecting);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean zpPrinterIsConnection() {
        try {
            // A null printerFactory or a backend of another class throws inside the try and yields
            // false.
            ZicoxPrinter zicox = (ZicoxPrinter) printerFactory;

            int connect = zicox.getConnectState();

            // Only the backend state value 3 counts as connected; every other value reports false.
            return connect == 3;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean xbyPrinterIsConnection() {
        try {
            // Any failure while checking, such as a null or wrongly typed backend, reports false.
            BluetoothPrinter2 snbcPrinter = (BluetoothPrinter2) printerFactory;

            return snbcPrinter.isConnected();
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public boolean conn(PrinterConnection printerConnection, HardWareInfoBean hardWareInfoBean) {
        // This overload does no work and always reports success; real connections go through
        // conn(Context, PrinterManufacturer, String).
        return true;
    }

    @Override
    public boolean isConnection() {
        // Dispatches on the stored type, so a backend that dropped its link is still checked with
        // the right method until the next connect changes the type.
        if (sPrinterType == 99) {
            return dtPrinterIsConnection();
        }
        if (sPrinterType == 52993) {
            return zpPrinterIsConnection();
        }
        if (sPrinterType == 53249) {
            return xbyPrinterIsConnection();
        }
        // Reached before any successful connect, while sPrinterType is still -1.
        return false;

    }

    @Override
    public boolean isSupportRFID() {
        return false;
    }

    @Override
    public PrintModeResult getPrintMode() {
        return new PrintModeResult();
    }

    @Override
    public BaseResult setPrintMode(int mode) {
        // Types 99 and 52993, and any unknown type, report 0 without contacting the printer; only
        // type 53249 forwards the mode.
        int sdkCode = 0;
        int code;
        code = sdkCode;
        if (sPrinterType == 99 || sPrinterType == 52993) {
            code = sdkCode;
        } else if (sPrinterType == 53249) {
            // The mode passes straight to setMediaType; false from the backend becomes code -1 and
            // true becomes 0.
            boolean setResult = ((BluetoothPrinter2) printerFactory).setMediaType(mode);
            code = -1;
            if (setResult) {
                code = 0;
            }
        }
        return new PrintModeResult(code);
    }

    @Override
    public PrintDensityResult getPrintDensity() {
        return new PrintDensityResult();
    }

    @Override
    public BaseResult setPrintDensity(int density) {
        //-100 表示不设置浓度
        if (density == -100) {
            return new BaseResult();
        }

        if (sPrinterType == 99) {
            // The density is set on a task object made by createPrintTask, and the result is 0
            // whatever that call does.
            LPAPIPrintTask detong = (LPAPIPrintTask) printerFactory.createPrintTask();
            detong.setPrintDensity(density);
            return new BaseResult(0);
        } else if (sPrinterType == 52993) {
            ZicoxPrinter zicox = (ZicoxPrinter) printerFactory;
            // For this backend the density is set on the printer object itself rather than on a
            // task.
            zicox.setDensity(density);
            return new BaseResult(0);
        } else if (sPrinterType == 53249) {
            SnbcPrintTask snbcPrintTask = (SnbcPrintTask) printerFactory.createPrintTask();
            // Only this backend returns a code of its own; the other two branches always report 0.
            int code = snbcPrintTask.setDensity(density);
            return new BaseResult(code);
        }
        // Reached when nothing is connected, so no backend is touched.
        return new BaseResult();
    }

    @Override
    public LabelTypeResult getLabelType() {
        return new LabelTypeResult();
    }

    @Override
    public BaseResult setLabelType(int mode) {
        // -3 stays as the result when no backend type matches, the same value getPrinterType uses
        // for an unrecognised printer.
        int code = -3;
        if (sPrinterType == 99) {
            LPAPIPrintTask task = (LPAPIPrintTask) printerFactory.createPrintTask();
            // Each backend names the operation differently (gap type, label type, paper mode), but
            // the mode value passes through unchanged and its code is returned.
            code = task.setGapType(mode);
        } else if (sPrinterType == 52993) {
            PrinterPrintJob task = (PrinterPrintJob) printerFactory.createPrintTask();
            code = task.setLabelType(mode);
        } else if (sPrinterType == 53249) {
            SnbcPrintTask task = (SnbcPrintTask) printerFactory.createPrintTask();
            code = task.setPaperMode(mode);
        }
        return new BaseResult(code);
    }

    @Override
    public PrintSpeedResult getPrintSpeed() {
        return new PrintSpeedResult();
    }

    @Override
    public BaseResult setPrintSpeed(int speed) {
        // This and the following stubs perform no printer I/O and hand back a default-constructed
        // result of the declared type.
        return new BaseResult();
    }

    @Override
    public LanguageTypeResult getLanguageType() {
        return new LanguageTypeResult();
    }

    @Override
    public BaseResult setLanguageType(int type) {
        return new BaseResult();
    }

    @Override
    public AutoShutDownTimeResult getAutoShutDownTime() {
        return new AutoShutDownTimeResult();
    }

    @Override
    public BaseResult setAutoShutDownTime(int time) {
        return new BaseResult();
    }

    @Override
    public PrinterTimeResult getPrinterTime() {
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
        return new DeviceVoiceResult();
    }

    @Override
    public BaseResult setDeviceVoice(int value) {
        return new BaseResult();
    }

    @Override
    public BluetoothVoiceResult getBluetoothDeviceVoice() {
        return new BluetoothVoiceResult();
    }

    @Override
    public BaseResult setBluetoothVoice(int value) {
        return new BaseResult();
    }

    @Override
    public ElectricityResult getElectricity() {
        return new ElectricityResult();
    }

    @Override
    public DeviceSnResult getDeviceSn() {
        // For any type but 99 the default-constructed result is returned with its fields
        // untouched.
        DeviceSnResult result = new DeviceSnResult();
        if (sPrinterType == 99) {
            DetongPrinter detong = (DetongPrinter) printerFactory;
            // The serial number is taken from the deviceName field of the backend's printer info,
            // and code is set to 0 even if that name is empty.
            result.sn = detong.getLpApi().getPrinterInfo().deviceName;
            result.code = 0;
            return result;
        }
        return result;
    }

    @Override
    public VersionResult getSoftWareVersion() {
        VersionResult result = new VersionResult();
        if (sPrinterType == 99) {
            DetongPrinter detong = (DetongPrinter) printerFactory;
            String version = detong.getLpApi().getPrinterInfo().softwareVersion;
            // Unlike getDeviceSn, an empty or null version string turns the code into -1, while
            // the version itself is still copied into the result.
            boolean isEmpty = TextUtils.isEmpty(version);
            result.code = 0;
            if (isEmpty) {
                result.code = -1;
            }
            result.version = version;

        }
        return result;
    }

    @Override
    public VersionResult getHardWareVersion() {
        VersionResult result = new VersionResult();
        if (sPrinterType == 99) {
            DetongPrinter detong = (DetongPrinter) printerFactory;
            // Same rule as getSoftWareVersion, applied to the deviceVersion field.
            String version = detong.getLpApi().getPrinterInfo().deviceVersion;
            boolean isEmpty = TextUtils.isEmpty(version);
            result.code = 0;
            if (isEmpty) {
                result.code = -1;
            }
            result.version = version;

        }
        return result;
    }

    @Override
    public boolean isPrinterSupportWriteRfid() {
        return false;
    }

    @Override
    public PrinterHistoryResult getPrinterHistory() {
        return new PrinterHistoryResult();
    }

    @Override
    public RfidSuccessResult getRfidSuccessTimes() {
        return new RfidSuccessResult();
    }

    @Override
    public ColorSupportResult getColorSupport() {
        // Unlike the neighbouring stubs, this passes an explicit 0 to the result.
        return new ColorSupportResult(0);
    }

    @Override
    public PaperInfoResult paperCalibration(int mode) {
        return new PaperInfoResult();
    }

    @Override
    public ConfigBean getConfigBean() {
        // Returns null rather than an object, so callers must check before using it.
        return null;
    }

    @Override
    public PrinterLogResult getPrinterLog() {
        return new PrinterLogResult();
    }

    @Override
    public AntiCounterfeiKeyResult getAntiCounterfeiKey() {
        return new AntiCounterfeiKeyResult();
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
        // sPrinterType is not reset here, so after close the type and backend still describe the
        // last connection.
        if (sPrinterType == 53249) {
            closeSnbc();
        } else if (sPrinterType == 99) {
            closeDetong();
        } else if (sPrinterType == 52993) {
            closeZicox();
        }
    }


    @Override
    public void switchClose(PrinterManufacturer printerManufacturer) {
        // close leaves sPrinterType unchanged, so the checks below see the type of the connection
        // just closed.
        close();
        if (printerManufacturer == PrinterManufacturer.T2 && sPrinterType == 53249) {
            // Pauses the calling thread for 1000 ms only when switching to T2 while a type-53249
            // backend was open, and for 2000 ms in the DeTong case; any other pairing returns at
            // once.
            SystemClock.sleep(1000);
        } else if (printerManufacturer == PrinterManufacturer.DeTong && sPrinterType == 99) {
            SystemClock.sleep(2000);
        }
    }


    @Override
    public BaseResult setPositioningCalibration(int mode) {
        return new BaseResult();
    }

    @Override
    public HalfCutSupportResult getHalfCutSupport() {
        return new HalfCutSupportResult();
    }

    @Override
    public HalfCutResult getHalfCut() {
        return new HalfCutResult();
    }

    @Override
    public BaseResult setHalfCut(int mode) {
        return new BaseResult();
    }

    @Override
    public BaseResult setTubeCalibration() {
        return new BaseResult();
    }

    @Override
    public BaseResult setTubeAdjustLength(float value) {
        return new BaseResult();
    }

    @Override
    public TubeInfoResult getTubeInfo() {
        return new TubeInfoResult();
    }

    @Override
    public BaseResult setTubeInfo(TubeInfoResult tubeInfo) {
        return new BaseResult();
    }

    @Override
    public PaperInfoResult getPaperInfo() {
        return new PaperInfoResult();
    }

    @Override
    public RfidParameterResult getRfidParameter() {
        return new RfidParameterResult();
    }

    @Override
    public AreaCodeResult getAreaCode() {
        return new AreaCodeResult();
    }

    @Override
    public BaseResult setPrinterReset() {
        return new BaseResult();
    }

    @Override
    public BaseResult setAnti(int value) {
        return new BaseResult();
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
        // The instanceof check guards the cast, so a stale type-99 value with some other backend
        // falls through to -3.
        if (sPrinterType == 99 && printerFactory instanceof DetongPrinter) {
            DetongPrinter detong = (DetongPrinter) printerFactory;
            String deviceAddress = detong.getLpApi().getPrinterInfo().deviceAddress;
            boolean isEmpty = TextUtils.isEmpty(deviceAddress);
            int code = 0;
            if (isEmpty) {
                code = -1;
            }
            // Normalises a null address to "", so the result never carries null while code reports
            // -1 for the empty case.
            if (TextUtils.isEmpty(deviceAddress)) {
                deviceAddress = "";
            }
            return new BluetoothAddressResult(code, deviceAddress);

        }
        // -3 marks every backend other than DetongPrinter, matching the unsupported value used
        // elsewhere in this class.
        return new BluetoothAddressResult(-3);

    }

    @Override
    public LocalTemplateSupportResult getLocalTemplateSupport() {
        return new LocalTemplateSupportResult();
    }

    @Override
    public BaseResult setLocalTemplateSettings(List<LocalTemplateSettings> localTemplateSettingsList) {
        return new BaseResult();
    }

    @Override
    public BaseResult setLocalTemplateData(byte[] fileData, int templateId, int packetCount, String fileVersion) {

        return new BaseResult();
    }

    @Override
    public BaseResult setCurrentTimeFormat(int format) {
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
    public BaseResult setOutNet(OutNetParameter outNetParameterList) {
        return new BaseResult();
    }

    @Override
    public float getMultiple() {
        // The default of 8.0 is used by the ZicoxPrinter and BluetoothPrinter2 backends and before
        // any connection; only a DetongPrinter backend asks its task for the real dots per
        // millimetre.
        float multiple = 8.0f;
        if (sPrinterType == 99 && printerFactory instanceof DetongPrinter) {
            LPAPIPrintTask task = (LPAPIPrintTask) printerFactory.createPrintTask();
            multiple = task.getDotsPerMm();
        }
        return multiple;
    }

    @Override
    public void startJob(StartJobParameter startJobParameter) {
        //设置总打印数量
        printerFactory.createPrintTask().setTotalQuantityOfPrints(startJobParameter.printCount);
        // The job total is set on a task before the new controller exists. The controller is then
        // built around the current printerFactory, so startJob needs a successful connect first.
        printQueue = new PrintController(null, null, printerFactory, globalCallback);
        // The print loop starts with the paper type before startPrinterJob, and later commitData
        // calls feed this same controller.
        printQueue.startPrintLoop(startJobParameter.paperType);
        printQueue.startPrinterJob();
    }

    @Override
    public void commitData(CommitJobParameter commitJobParameter) {
        // Goes to whatever controller startJob created last, or to the initial idle one if no job
        // was started.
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
        // The result comes from the controller built by the last startJob, or from the initial one
        // if no job was started.
        return printQueue.endPrint();
    }

    @Override
    public boolean cancelJob() {
        return printQueue.cancelPrint();
    }

    @Override
    public void setUpdateFirmwareRequest(float version, byte[] fileData, String fileName) {
        // No upgrade is tried; the listener receives an OnFirmwareUpgrade with value 10 straight
        // away on the calling thread.
        globalCallback.sdkCallback(new OnFirmwareUpgrade(10));
    }

    @Override
    public void cancelFirmwareRequest() {
        // Likewise sends an OnFirmwareUpgrade with value 7 at once, without contacting the
        // printer.
        globalCallback.sdkCallback(new OnFirmwareUpgrade(7));
    }

    @SuppressLint("MissingPermission")
    public boolean conn(Context context, PrinterManufacturer manufacturer, String macAddress) {
        // The name is read through BluetoothAdapter before connecting and is kept even when the
        // connection below fails; getPrinterType later matches it against the model patterns.
        sDeviceName = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress).getName();

        // Must be assigned before the open methods run, since they hand this field to the backend
        // constructors.
        this.context = context;

        if (manufacturer == PrinterManufacturer.T2) {
            return openT2(macAddress);
        } else if (manufacturer == PrinterManufacturer.DeTong) {
            return openDeTong(macAddress);
        } else if (manufacturer == PrinterManufacturer.zicox) {
            return openZicox(macAddress);
        }
        // Other manufacturers return false and leave printerFactory and sPrinterType as they were.
        return false;
    }

    public int getSNBCDeviceType(String sDeviceName) {
        // A "T2_" prefix or a "BTP_" prefix gives 53249 at once; the "T2S_" check below is only
        // reached for names with neither.
        if (!sDeviceName.startsWith("T2" + "_")) {
            if (sDeviceName.startsWith("BTP" + "_")) {
                return 53249;
            }
        } else {
            //T2 机型
            return 53249;
        }
        if (sDeviceName.startsWith("T2S" + "_")) {
            return 53250;
        }
        // Any other name, including names with none of these prefixes, also gives 53249.
        return 53249;
    }
}
