/*
 * Declares the extended printer interface and the value types it passes around. Several requests,
 * such as setting parameters, sending data packages, bonding and starting discovery, return
 * whether the request was accepted, and report their outcome through IDzPrinterCallback2 or a
 * per-request IActionCallback. DiscoveriedPrinter adds to PrinterAddress the address type seen
 * during discovery and an optional RSSI, which it maps to a display level used by its lenient
 * comparison. PrinterParam holds a device's settings and capability lists, compares them field by
 * field, and gets its AddressType from DeviceAddrTypeConverter, which maps between raw
 * deviceAddrType codes and AddressType values in both directions.
 */
package com.syrovia.printer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.syrovia.bluetooth.BluetoothUtils.DeviceOptions;
import com.syrovia.common.IntHolder;
import com.syrovia.common.IntValue;
import com.syrovia.common.Settings;
import com.syrovia.data.PackageBuffer.PackageChain;

import java.util.Arrays;

/**
 * 打印机类库的接口。
 * 设备的地址（MAC）、名称等信息，使用 PrinterAddress 结构来表示。
 * 设备的打印参数，使用 PrinterParam 结构来表示。
 */
@SuppressLint("DefaultLocale")
public interface IDzPrinter2 extends IDzPrinter {

    /**
     * 应用程序回调接口。
     *
     *	onSetParamProgress(): 用来返回 setPrinterParam() 函数设置参数的进度，判断 progress 参数可以确定结果（失败或成功）；
     *	onSendDataProgress(): 用来返回 sendDataPackage() 函数发送数据的进度，判断 progress 参数可以确定结果（失败或成功）；
     *	onBondProgress(): 用来返回 bond() 绑定设备的进度，判断 progress 参数可以确定结果（失败或成功）；
     *	onPrinterParamChanged(): 用来通知外部打印机参数信息已经变化；
     *	onDeviceDiscovery(): 用来返回搜索到的设备信息，progress 参数表示搜索的进度；
     */
    public static interface IDzPrinterCallback2 extends IDzPrinter.IDzPrinterCallback {

        void onSetParamProgress(PrinterAddress remote, GeneralProgress progress);

        void onSendDataProgress(PackageChain data, GeneralProgress progress);

        void onBondProgress(PrinterAddress address, GeneralProgress progress);

        void onPrinterParamChanged(PrinterAddress remote, PrinterParam oldParam, PrinterParam newParam);

        void onDeviceDiscovery(GeneralProgress progress, Object obj);
    }

    /**
     * 搜索到的设备的信息 （地址、名称、RSSI信号值）
     */
    public static class DiscoveriedPrinter extends PrinterAddress {
        /**
         * Address type under which the device was found. It can differ from the inherited
         * addressType, which the five-argument constructor fills from pairedType and the
         * (DiscoveriedPrinter, AddressType) constructor replaces.
         */
        public final AddressType discoveriedType;
        /**
         * Signal strength as reported by the scan, or null when unknown; null maps to display
         * level -1.
         */
        public final Integer rssi;

        /**
         * Wraps a plain address: the discovery type is set to its addressType and rssi is null.
         */
        public DiscoveriedPrinter(PrinterAddress other) {
            this(other, other.addressType, null);
        }

        /**
         * The addressType argument sets only discoveriedType; the inherited addressType is still
         * copied from other.
         */
        public DiscoveriedPrinter(PrinterAddress other, AddressType addressType, Integer rssi) {
            super(other.shownName, other.macAddress, other.addressType);
            this.discoveriedType = addressType;
            this.rssi = rssi;
        }

        public DiscoveriedPrinter(DiscoveriedPrinter other) {
            super(other.shownName, other.macAddress, other.addressType);
            this.discoveriedType = other.discoveriedType;
            this.rssi = other.rssi;
        }

        /**
         * Keeps discoveriedType and rssi but replaces the inherited address type, so the two types
         * can differ afterwards.
         */
        public DiscoveriedPrinter(DiscoveriedPrinter other, AddressType addressType) {
            super(other.shownName, other.macAddress, addressType);
            this.discoveriedType = other.discoveriedType;
            this.rssi = other.rssi;
        }

        /**
         * pairedType goes into the inherited addressType, while discoveriedType is stored
         * separately.
         */
        public DiscoveriedPrinter(String shownName, String macAddress, AddressType pairedType, AddressType discoveriedType, Integer rssi) {
            super(shownName, macAddress, pairedType);
            this.discoveriedType = discoveriedType;
            this.rssi = rssi;
        }

        /**
         * Sorts RSSI into 15-unit bands from 0 (weakest) to 5. It returns -1 for null, for zero or
         * positive values and for values below -125. The checks run from weakest to strongest, so
         * the first bound that is passed decides the level. For example, -70 is not below -110,
         * -95 or -80 but is below -65, giving 3; -125 is below -110, giving 0; and -50 is not
         * below -50, giving 5.
         */
        public static int getShownRssiLevel(Integer rssi) {
            if (rssi == null || rssi >= 0 || rssi < -125) {
                return -1;
            }
            if (rssi < -110) {
                return 0;
            }
            if (rssi < -95) {
                return 1;
            }
            if (rssi < -80) {
                return 2;
            }
            if (rssi < -65) {
                return 3;
            }
            if (rssi < -50) {
                return 4;
            }
            return 5;
        }

        public int getShownRssiLevel() {
            return DiscoveriedPrinter.getShownRssiLevel(rssi);
        }

        /**
         * Labels itself as PrinterAddress and leaves out discoveriedType, so two objects that
         * differ only in discovery type print the same.
         */
        @Override
        public String toString() {
            return "PrinterAddress [shownName=" + shownName + ", macAddress=" + macAddress + ", addressType=" + addressType + ", rssi=" + rssi + "]";
        }

        /**
         * super.equals must pass first. Against another DiscoveriedPrinter, the discoveriedType
         * and the rssi must also match, with null matching only null. Against a plain
         * PrinterAddress or a String that super accepted, it returns true whatever the rssi.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!super.equals(obj)) {
                return false;
            }
            try {
                if (obj instanceof DiscoveriedPrinter) {
                    DiscoveriedPrinter other = (DiscoveriedPrinter) obj;
                    if (discoveriedType != other.discoveriedType) {
                        return false;
                    }
                    // Null cases are settled before rssi.equals is called, so a missing value is
                    // never dereferenced.
                    if (rssi == null) {
                        return (other.rssi == null);
                    }
                    if (other.rssi == null) {
                        return false;
                    }
                    return rssi.equals(other.rssi);
                }
                if (obj instanceof PrinterAddress) {
                    return true;
                }
                if (obj instanceof String) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } // 如果出现转换异常，则认为两个数据不一样。
            return false;
        }

        /**
         * With onlyCompareRssiLevel set, only the inherited fields and the display level are
         * compared; discoveriedType and the exact rssi are ignored. For example, rssi -70 and -66
         * both fall in level 3 and compare equal, while -70 and -64 (level 4) do not.
         */
        public boolean equals(DiscoveriedPrinter other, boolean onlyCompareRssiLevel) {
            if (onlyCompareRssiLevel) {
                if (!super.equals(other)) {
                    return false;
                }
                return (getShownRssiLevel() == other.getShownRssiLevel());
            } else {
                return equals(other);
            }
        }
    }

    /**
     * 打印机的参数设置 （打印速度、打印浓度、自动关机时间等）
     */
    public static class PrinterParam implements Cloneable {

        /**
         * Plain public fields, so callers may change any value directly. Change notifications
         * carry old and new PrinterParam objects for comparison.
         */
        public int gapLength, gapType;
        public int printDarkness, darknessCount, darknessMinSuggested;
        public int printSpeed, speedCount;
        public int autoPowerOffMins;
        /**
         * deviceAddrType holds the raw code that getAddressType turns into an AddressType through
         * DeviceAddrTypeConverter.
         */
        public int deviceType, deviceAddrType, printerDPI, printerWidth;
        public String deviceName;
        public String deviceVersion;
        public String deviceAddress;
        public String softwareVersion;

        public int motorMode;                        // 电机模式
        public int language;                        // 语言选择
        public String manufacturer;                // 设备生产厂商
        public String seriesName;                // 设备系列名称
        public String devIntName;                // 设备内部名称
        public int peripheralFlags;                // 外设规格标志
        public int hardwareFlags;                // 硬件设备规格标志
        public int softwareFlags;                // 软件设置规格标志
        public int attributeFlags;                // 设备属性标志

        /**
         * The constructor and the setSupported* setters leave these non-null, storing a
         * zero-length array for null or empty input. Direct assignment to the public fields
         * bypasses this.
         */
        public int[] supportedGapTypes;            // 支持的标签分隔类型
        public int[] supportedLanguages;            // 支持的语言
        public int[] supportedMotorModes;            // 支持的电机模式

        /**
         * Parameter order differs from field order: gapType comes before gapLength, and the arrays
         * arrive as gapTypes, motorModes, languages. Callers must follow this signature, not the
         * field list.
         */
        public PrinterParam(	// @formatter:off
                int deviceType, String deviceName, String deviceVersion, String softwareVersion, String deviceAddress, int deviceAddrType, int printerDPI, int printerWidth, //
                int printDarkness, int darknessCount, int darknessMinSuggested, int printSpeed, int speedCount, int gapType, int gapLength, //
                int motorMode, int autoPowerOffMins, int language, //
                int[] gapTypes, int[] motorModes, int[] languages, //
                String manufacturer, String seriesName, String devIntName, //
                int peripheralFlags, int hardwareFlags, int softwareFlags, int attributeFlags //
             // @formatter:on
        ) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            this.printerDPI = printerDPI;
            this.printerWidth = printerWidth;

            this.printDarkness = printDarkness;
            this.darknessCount = darknessCount;
            this.darknessMinSuggested = darknessMinSuggested;
            this.printSpeed = printSpeed;
            this.speedCount = speedCount;
            this.gapType = gapType;
            this.gapLength = gapLength;

            this.motorMode = motorMode;
            this.autoPowerOffMins = autoPowerOffMins;
            this.language = language;
            // The arrays go through the setters, so the caller's arrays are copied rather than
            // kept.
            setSupportedGapTypes(gapTypes);
            setSupportedMotorModes(motorModes);
            setSupportedLanguages(languages);
            this.manufacturer = manufacturer;
            this.seriesName = seriesName;
            this.devIntName = devIntName;
            this.peripheralFlags = peripheralFlags;
            this.hardwareFlags = hardwareFlags;
            this.softwareFlags = softwareFlags;
            this.attributeFlags = attributeFlags;
        }

        /**
         * Copies the input so later edits to the caller's array do not reach this object. Null and
         * empty input both become a zero-length array, so equals treats them alike.
         */
        public void setSupportedGapTypes(int[] gapTypes) {
            if (gapTypes == null || gapTypes.length <= 0) {
                this.supportedGapTypes = new int[0];
            } else {
                this.supportedGapTypes = new int[gapTypes.length];
                System.arraycopy(gapTypes, 0, this.supportedGapTypes, 0, gapTypes.length);
            }
        }

        public void setSupportedMotorModes(int[] motorModes) {
            if (motorModes == null || motorModes.length <= 0) {
                this.supportedMotorModes = new int[0];
            } else {
                this.supportedMotorModes = new int[motorModes.length];
                System.arraycopy(motorModes, 0, this.supportedMotorModes, 0, motorModes.length);
            }
        }

        public void setSupportedLanguages(int[] languages) {
            if (languages == null || languages.length <= 0) {
                this.supportedLanguages = new int[0];
            } else {
                this.supportedLanguages = new int[languages.length];
                System.arraycopy(languages, 0, this.supportedLanguages, 0, languages.length);
            }
        }

        /**
         * Derived from deviceAddrType on each call; nothing is cached, so changing deviceAddrType
         * changes the result at once.
         */
        public AddressType getAddressType() {
            return DeviceAddrTypeConverter.type(deviceAddrType);
        }

        @Override
        public String toString() {
            // @formatter:off
            return "PrinterParam [deviceType=" + deviceType + ", deviceName=" + deviceName + ", deviceVersion=" + deviceVersion + ", softwareVersion="
                    + softwareVersion + ", deviceAddress=" + deviceAddress + ", deviceAddrType=" + IntValue.toHex(deviceAddrType, true, Settings.HexSeparator.WithOx)
                    + ", printerDPI=" + printerDPI + ", printerWidth=" + printerWidth + ", printDarkness=" + printDarkness + ", darknessCount=" + darknessCount
                    + ", darknessMinSuggested=" + darknessMinSuggested + ", printSpeed=" + printSpeed + ", speedCount=" + speedCount + ", gapType=" + gapType
                    + ", gapLength=" + gapLength + ", motorMode=" + motorMode + ", autoPowerOffMins=" + autoPowerOffMins + ", language=" + language
                    + ", supportedGapTypes=" + Arrays.toString(supportedGapTypes) + ", supportedMotorModes=" + Arrays.toString(supportedMotorModes) + ", supportedLanguages=" + Arrays.toString(supportedLanguages) + ", manufacturer=" + manufacturer + ", seriesName = " + seriesName + ", devIntName = " + devIntName
                    + ", peripheralFlags = " + IntValue.toHex(peripheralFlags) + ", hardwareFlags = " + IntValue.toHex(hardwareFlags) + ", softwareFlags = "
                    + IntValue.toHex(softwareFlags) + ", attributeFlags = " + IntValue.toHex(attributeFlags) + "]";
            // @formatter:on
        }

		/**
		 * Every field takes part in the comparison. Strings are compared with IntHolder.equal, and
		 * the capability arrays with Arrays.equals.
		 */
		@Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            try {
                // Casts without an instanceof check. A non-PrinterParam argument throws
                // ClassCastException, which the catch turns into false.
                PrinterParam other = (PrinterParam) obj;
                if (deviceType != other.deviceType) {
                    return false;
                }
                if (!IntHolder.equal(deviceName, other.deviceName)) {
                    return false;
                }
                if (!IntHolder.equal(deviceVersion, other.deviceVersion)) {
                    return false;
                }
                if (!IntHolder.equal(deviceAddress, other.deviceAddress)) {
                    return false;
                }
				if (deviceAddrType != other.deviceAddrType) {
					return false;
				}
                if (printerDPI != other.printerDPI) {
                    return false;
                }
                if (printerWidth != other.printerWidth) {
                    return false;
                }
                if (gapLength != other.gapLength) {
                    return false;
                }
                if (gapType != other.gapType) {
                    return false;
                }
                if (language != other.language) {
                    return false;
                }
                if (motorMode != other.motorMode) {
                    return false;
                }
                if (printDarkness != other.printDarkness) {
                    return false;
                }
                if (darknessCount != other.darknessCount) {
                    return false;
                }
                if (darknessMinSuggested != other.darknessMinSuggested) {
                    return false;
                }
                if (printSpeed != other.printSpeed) {
                    return false;
                }
                if (speedCount != other.speedCount) {
                    return false;
                }
                if (autoPowerOffMins != other.autoPowerOffMins) {
                    return false;
                }
                if (!IntHolder.equal(softwareVersion, other.softwareVersion)) {
                    return false;
                }
                // Arrays.equals compares element by element in order, so {1, 2} and {2, 1} count
                // as different capability lists.
                if (!Arrays.equals(supportedGapTypes, other.supportedGapTypes)) {
                    return false;
                }
                if (!Arrays.equals(supportedLanguages, other.supportedLanguages)) {
                    return false;
                }
                if (!Arrays.equals(supportedMotorModes, other.supportedMotorModes)) {
                    return false;
                }
                if (!IntHolder.equal(manufacturer, other.manufacturer)) {
                    return false;
                }
                if (!IntHolder.equal(seriesName, other.seriesName)) {
                    return false;
                }
                if (!IntHolder.equal(devIntName, other.devIntName)) {
                    return false;
                }
                if (peripheralFlags != other.peripheralFlags) {
                    return false;
                }
                if (hardwareFlags != other.hardwareFlags) {
                    return false;
                }
                if (softwareFlags != other.softwareFlags) {
                    return false;
                }
                if (attributeFlags != other.attributeFlags) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } // 如果出现转换异常，则认为两个数据不一样。
            return true;
        }

        /**
         * The clone is shallow: the three capability arrays are shared with the original until a
         * setter replaces one side's reference. Editing array elements in place would show in both
         * objects.
         */
        @Override
        public PrinterParam clone() {
            try {
                return (PrinterParam) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                // Not normally reached, since the class implements Cloneable.
                return null;
            }
        }

    }

    public static interface PrinterParamName extends PrintParamName {

        // 电机模式
        static final String MOTOR_MODE = "MOTOR_MODE";
        // 自动关机时间
        static final String AUTO_POWEROFF = "AUTO_POWEROFF";
        // 语言选择
        static final String LANGUAGE = "LANGUAGE";
    }

    /**
     * PrinterParam 结构中的 deviceAddrType 变量的转换接口类
     */
    public static abstract class DeviceAddrTypeConverter {

        /**
         * 将 deviceAddrType 变量转为对应的 AddressType 类型对象
         *
         * @param type deviceAddrType 变量的值
         * @return 返回对应的 AddressType 类型对象
         */
        static public AddressType type(byte type) {
            // Masks to an unsigned value first. For example, (byte) 0xF4 is -12; masked it becomes
            // 0xF4 and maps to WiFi. Unmasked, -12 & 0x0F is 4 and would give BLE.
            return type(type & 0xFF);
        }

        /**
         * 将 deviceAddrType 变量转为对应的 AddressType 类型对象
         *
         * @param type deviceAddrType 变量的值
         * @return 返回对应的 AddressType 类型对象
         */
        static public AddressType type(int type) {
            // Values 0xF0 to 0xF7 mean WiFi. All other values are decided by the low four bits: 4
            // gives BLE, 0xF gives DUAL and anything else gives SPP. For example, 0x14 gives BLE,
            // 0x1F gives DUAL, 0xF8 gives SPP and 0xFF gives DUAL.
            if (type >= 0xF0 && type < 0xF8) {
                return AddressType.WiFi;
            } else {
                switch (type & 0x0F) {
                    case 0x04:
                        return AddressType.BLE;
                    case 0x0F:
                        return AddressType.DUAL;
                    default:
                        return AddressType.SPP;
                }
            }
        }

        /**
         * 将 AddressType 类型对象转为 deviceAddrType 变量
         *
         * @param type 打印机的连接方式，具体参考 AddressType 的说明
         * @return 返回对应的 deviceAddrType 变量值
         */
        static public int type(AddressType type) {
            // Reverse of type(int). Each returned code maps back to the same type: 0xF0 to WiFi,
            // 0x14 to BLE, 0x1F to DUAL and 0x10 to SPP. A null type yields 0, which type(int)
            // reads back as SPP, not null.
            if (type != null) {
                switch (type) {
                    case WiFi:
                        return 0xF0;
                    case BLE:
                        return 0x14;
                    case DUAL:
                        return 0x1F;
                    default:
                        return 0x10;
                }
            }
            return 0;
        }
    }

    /**
     * 处理通过NFC发现的设备
     *
     * @param intent 通过NFC获取的打印机信息
     */
    boolean onNfcDiscovery(Intent intent);

    /**
     * 设置打印参数到当前打开的打印机
     *
     * @param params 打印机参数值
     * @return 返回当前的设置结果
     */
    boolean setPrinterParam(Bundle params);

    /**
     * 更新当前的打印机参数到接口调用者
     *
     * @return 返回是否正常请求参数（结果可通过回调判定）
     */
    boolean refreshPrinterParam();

    /**
     * 获取当前的打印机参数到接口调用者
     *
     * @return 返回当前打印机参数值
     */
    PrinterParam getPrinterParam();

    /**
     * 发送数据包到打印机
     *
     * @param dataPackage 准备发送到打印机的数据内容
     * @return 返回是否正常请求参数（结果可通过回调判定）
     */
    boolean sendDataPackage(PackageChain dataPackage);

    /**
     * Same as sendDataPackage(PackageChain), plus an IActionCallback for this request.
     */
    boolean sendDataPackage(PackageChain dataPackage, IActionCallback callback);

    /**
     * 打开查找设备功能
     *
     * @return 打开查找功能是否成功；
     */
    boolean startDeviceDiscovery(AddressType bleOnly);

    /**
     * Same as startDeviceDiscovery(AddressType), plus an IActionCallback for this request.
     */
    boolean startDeviceDiscovery(AddressType bleOnly, IActionCallback callback);

    /**
     * 取消某个事务的实际操作，注意，作为事务发起者，你需要传入事务函数中提供的序号作为参数。
     *
     * @param serialNumber 事务序号
     */
    void cancel(int serialNumber);

    /**
     * Same as setPrinterParam(Bundle), plus an IActionCallback for this request. Progress is also
     * reported through onSetParamProgress.
     */
    boolean setPrinterParam(Bundle params, IActionCallback callback);

    DeviceOptions getPrinterCapability();

    /**
     * Bond progress is reported through onBondProgress of IDzPrinterCallback2. The overload below
     * also takes a connect PIN.
     */
    boolean bond(String targetAddress);

    boolean bond(String targetAddress, String connectPin);
}
