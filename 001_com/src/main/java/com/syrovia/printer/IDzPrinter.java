/*
 * Defines the public contract for an Android label-printer client. It holds the enums that report
 * adapter, connection, command and print progress, the value classes PrinterAddress and
 * PrinterInfo, the callback interfaces, a Factory that picks printers from
 * BluetoothUtils.getPrinterDevices(), and the abstract printer operations. A PrinterAddress comes
 * either from Factory or from PrinterInfo.valueOf decoding an NFC intent, and it is then handed to
 * connect. init takes the Context and the IDzPrinterCallback that receives state, discovery and
 * print events, while each per-call IActionCallback receives GeneralProgress for that one
 * operation. Print calls take a Bitmap, an IPrinterDrawing or a PrintSourceList together with a
 * Bundle of options.
 */
package com.syrovia.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.IntHolder;
import com.syrovia.common.IntValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public interface IDzPrinter {
    //enum: GeneralProgress 通用进度状况信息
    static enum GeneralProgress {
        /**
         * 打印机连接进入，开始发送打印数据
         * <br>
         * 参数 object 表示当前的事件的来源，在连接或执行后续相关命令时传入，可为空；<br>
         * 参数 arg 为空
         */
        Start,

        /**
         * 打印机连接成功，或一命令执行成功
         * <br>
         * 参数 object 表示当前的事件的来源，在连接或执行后续相关命令时传入，可为空；<br>
         * 参数 arg 为空
         */
        Success,

        /**
         * 连接其它打印机时成功断开了前一台打印机的连接；<br>
         * 参数 object 表示当前的事件的来源，在连接或执行后续相关命令时传入，可为空；<br>
         * 参数 arg 为断开的前一台打印机的地址信息 {@link PrinterAddress}
         */
        Success2,

        /**
         * 打印机连接失败，或一命令执行失败
         * <br>
         * 参数 object 表示当前的事件的来源，在连接或执行后续相关命令时传入，可为空；<br>
         * 参数 arg 为输出错误消息或提示消息
         */
        Failed,

        /**
         * 打印被取消
         */
        Cancelled,

        /**
         * 执行某命令时超时失败
         * <br>
         * 参数 object 表示当前的事件的来源，在连接或执行后续相关命令时传入，可为空；<br>
         * 参数 arg 为输出错误消息或提示消息
         */
        Timeout,

        /**
         * 其它信息，如打印的页数等。
         *     1. 当打印页数超过1页时，arg为当前正在打印的页序号；<br>
         *     2. 当执行打印命令时，arg为剩余的打印数量。
         */
        Info,
    }

    /**
     * Transport kind of a printer address. DUAL is a device that offers both SPP and BLE.
     */
    static enum AddressType {
        SPP,
        BLE,
        DUAL, // DUAL蓝牙：即有SPP蓝牙，又有BLE蓝牙
        WiFi,
        ;

        /**
         * Groups the three Bluetooth kinds against WiFi, so a caller can choose the transport
         * without switching on every constant itself.
         */
        public static boolean isBluetooth(AddressType addressType) {
            // A missing type counts as not Bluetooth instead of failing in the switch, so callers
            // may pass an address whose type was never set.
            if (addressType == null) return false;
            switch (addressType) {
            case SPP:
            case BLE:
            case DUAL:
                return true;
            // WiFi shares the default branch, so any constant added later also reports false until
            // it is listed above.
            case WiFi:
            default:
                return false;
            }
        }
    }

    /**
     * Bluetooth adapter and pairing events, delivered through IDzPrinterCallback.onProgressInfo
     * together with the extra object named in each constant's comment.
     */
    static enum ProgressInfo {
        /**
         * 正在开启蓝牙<br>
         * 参数 object 为空；<br>
         * 参数 arg 为空
         */
        AdapterEnabling,

        /**
         * 蓝牙已经开启<br>
         * 参数 object 为空；<br>
         * 参数 arg 为空
         */
        AdapterEnabled,

        /**
         * 蓝牙已经关闭<br>
         * 参数 object 为空；<br>
         * 参数 arg 为空
         */
        AdapterDisabled,

        /**
         * 正在与外围设备建立配对<br>
         * 参数 object 为 打印机地址信息对象（即 {@link PrinterAddress}）；<br>
         * 参数 arg 为空
         */
        DeviceBonding,

        /**
         * 已经与外围设备配对成功<br>
         * 参数 object 为 打印机地址信息对象（即 {@link PrinterAddress}）；<br>
         * 参数 arg 为空
         */
        DeviceBonded,

        /**
         * 已经与外围设备取消配对<br>
         * 参数 object 为 打印机地址信息对象（即 {@link PrinterAddress}）；<br>
         * 参数 arg 为空
         */
        DeviceUnbonded,
    }

    /**
     * Connection state, where each constant carries a coarse group number: 0 for disconnected, 1
     * for connecting and 2 for every connected variant.
     */
    public static enum PrinterState {
        /**
         * 暂未连接成功获取打印机信息
         */
        Connecting(1),

        /**
         * 已连接，处于空闲状态
         */
        Connected(2),

        /**
         * 打印机已连接并获取到了信息，打印机可能处于空闲状态或忙状态，详见 {@link #Connected} 和 {@link #Working}
         */
        Connected2(2),

        /**
         * 打印装置（打印头、电机等）在工作中
         */
        Printing(2),

        /**
         * 外设（传感器、开关、指示灯等）在工作中
         */
        Working(2),

        /**
         * 未连接打印机
         */
        Disconnected(0),
        /**
         * The semicolon ends the constant list so that the constructor and field below can follow.
         */
        ;
        /**
         * 获取当前枚举所属的状态组
         */
        public final int group() {
            // Lets a test such as group() == 2 accept Connected, Connected2, Printing and Working
            // at once. Connecting gives 1 and Disconnected gives 0, so a test such as group() > 0
            // also covers a link that is still being set up.
            return mGroup;
        }

        /**
         * Enum constructors are implicitly private, so group values are fixed only by the constant
         * list above.
         */
        PrinterState(int group) {
            mGroup = group;
        }

        /**
         * Final and set once per constant, so group() can never change at run time.
         */
        private final int mGroup;
    }

    /**
     * String keys for the printParams Bundle of the print methods. Each key's comment gives the
     * value type it expects and, for the offsets and margins, the unit.
     */
    public interface PrintParamName {
        /**
         * Integer类型，打印密度参考 {@link IDzPrinter.PrintParamValue#MIN_PRINT_DARKNESS}
         * - {@link IDzPrinter.PrintParamValue#MIN_PRINT_DARKNESS}
         * - {@link IDzPrinter.PrintParamValue#DEFAULT_PRINT_DARKNESS}
         * - {@link IDzPrinter.PrintParamValue#MAX_PRINT_DARKNESS}
         */
        public static final String PRINT_DARKNESS = "PRINT_DENSITY";

        /**
         * Integer类型，打印密度参考 {@link IDzPrinter.PrintParamValue#MIN_PRINT_DARKNESS}
         * - {@link IDzPrinter.PrintParamValue#MIN_PRINT_DARKNESS}
         * - {@link IDzPrinter.PrintParamValue#DEFAULT_PRINT_DARKNESS}
         * - {@link IDzPrinter.PrintParamValue#MAX_PRINT_DARKNESS}
         */
        public static final String PRINT_DENSITY = PRINT_DARKNESS;

        /**
         * Integer类型，打印速度参考 {@link IDzPrinter.PrintParamValue#MIN_PRINT_SPEED}
         * - {@link IDzPrinter.PrintParamValue#MIN_PRINT_SPEED}
         * - {@link IDzPrinter.PrintParamValue#DEFAULT_PRINT_SPEED}
         * - {@link IDzPrinter.PrintParamValue#MAX_PRINT_SPEED}
         */
        public static final String PRINT_SPEED = "PRINT_SPEED";

        /**
         * Boolean类型，true:倒序打印；false:正序打印
         */
        public static final String PRINT_DIRECTION = "PRINT_DIRECTION";

        /**
         * Integer类型，打印份数
         */
        public static final String PRINT_COPIES = "PRINT_COPIES";

        /**
         * Integer类型，标签间隙类型
         * - {@link IDzPrinter.PrintParamValue#GAP_NONE}
         * - {@link IDzPrinter.PrintParamValue#GAP_HOLE}
         * - {@link IDzPrinter.PrintParamValue#GAP_GAP}
         * - {@link IDzPrinter.PrintParamValue#GAP_BLACK}
         */
        public static final String GAP_TYPE = "GAP_TYPE";

        /**
         * Integer类型，标签间隙长度，单位：0.1毫米
         * 注：只有间隙类型不为 {@link IDzPrinter.PrintParamValue#GAP_NONE}
         *    时有效，而当间隙值小于0时，表示间隙长度未定义，并且，打印机将保持内部存储的间隙长度不变。
         */
        public static final String GAP_LENGTH_01MM = "GAP_LENGTH_01MM";

        /**
         * Integer类型，标签间隙长度，单位：像素
         * 注：只有间隙类型不为 {@link IDzPrinter.PrintParamValue#GAP_NONE}
         *    时有效，而当间隙值小于0时，表示间隙长度未定义，并且，打印机将保持内部存储的间隙长度不变。
         */
        public static final String GAP_LENGTH_PX = "GAP_LENGTH_PX";

        /**
         * 标签间隙长度，单位：0.1毫米，同 {@link #GAP_LENGTH_01MM}
         */
        public static final String GAP_LENGTH = GAP_LENGTH_01MM;

        /**
         * Integer类型，打印对齐方式
         * - {@link IDzPrinter.PrintParamValue#PRINT_ALIGNMENT_LEFT}
         * - {@link IDzPrinter.PrintParamValue#PRINT_ALIGNMENT_CENTER}
         * - {@link IDzPrinter.PrintParamValue#PRINT_ALIGNMENT_RIGHT}
         */
        public static final String PRINT_ALIGNMENT = "PRINT_ALIGNMENT";

        /**
         * Boolean类型，true:启用反色打印；false:禁用反色打印
         */
        public static final String ANTI_COLOR = "ANTI_COLOR";

        /**
         * integer类型或String类型，水平偏移量，单位：0.1毫米
         */
        public static final String HORIZONTAL_OFFSET_01MM = "HORIZONTAL_OFFSET_01MM";

        /**
         * integer类型或String类型，水平偏移量，单位：像素
         */
        public static final String HORIZONTAL_OFFSET_PX = "HORIZONTAL_OFFSET_PX";

        /**
         * integer类型或String类型，垂直偏移量，单位：0.1毫米
         */
        public static final String VERTICAL_OFFSET_01MM = "VERTICAL_OFFSET_01MM";

        /**
         * integer类型或String类型，垂直偏移量，单位：像素
         */
        public static final String VERTICAL_OFFSET_PX = "VERTICAL_OFFSET_PX";

        /**
         * integer类型或String类型，左页边距，单位：0.1毫米
         */
        public static final String LEFT_MARGIN_01MM = "LEFT_MARGIN_01MM";

        /**
         * integer类型或String类型，左页边距，单位：像素
         */
        public static final String LEFT_MARGIN_PX = "LEFT_MARGIN_PX";

        /**
         * integer类型或String类型，右页边距，单位：0.1毫米
         */
        public static final String RIGHT_MARGIN_01MM = "RIGHT_MARGIN_01MM";

        /**
         * integer类型或String类型，右页边距，单位：像素
         */
        public static final String RIGHT_MARGIN_PX = "RIGHT_MARGIN_PX";

        /**
         * integer类型或String类型，上页边距，单位：0.1毫米
         */
        public static final String TOP_MARGIN_01MM = "TOP_MARGIN_01MM";

        /**
         * integer类型或String类型，上页边距，单位：像素
         */
        public static final String TOP_MARGIN_PX = "TOP_MARGIN_PX";

        /**
         * integer类型或String类型，下页边距，单位：0.1毫米
         */
        public static final String BOTTOM_MARGIN_01MM = "BOTTOM_MARGIN_01MM";

        /**
         * integer类型或String类型，下页边距，单位：像素
         */
        public static final String BOTTOM_MARGIN_PX = "BOTTOM_MARGIN_PX";

        /**
         * integer类型，图片转换时采用的像素阀值，取值范围：[0, 255]
         */
        public static final String IMAGE_THRESHOLD = "IMAGE_THRESHOLD";
    }

    /**
     * Numeric values and limits for the keys in PrintParamName.
     */
    public interface PrintParamValue {
        /**
         * Darkness runs over the closed range 0 to 14, and 5 is the default.
         */
        public static final int MIN_PRINT_DARKNESS = 0; // 最小打印密度
        public static final int DEFAULT_PRINT_DARKNESS = 5; // 默认打印密度
        public static final int MAX_PRINT_DARKNESS = 14; // 最大打印密度

        /**
         * Speed runs over the closed range 0 to 4, and 2 is the default.
         */
        public static final int MIN_PRINT_SPEED = 0; // 最小打印速度
        public static final int DEFAULT_PRINT_SPEED = 2; // 默认打印速度
        public static final int MAX_PRINT_SPEED = 4; // 最大打印速度

        /**
         * Gap types are consecutive, from 0 to 3. With GAP_NONE, the comments on GAP_LENGTH_01MM
         * and GAP_LENGTH_PX state that the gap length is not applied.
         */
        public static final int GAP_NONE = 0; // 无间隙类型
        public static final int GAP_HOLE = 1; // 打孔类型
        public static final int GAP_GAP = 2; // 间隙类型
        public static final int GAP_BLACK = 3; // 黑标类型

        /**
         * The alignment codes are not consecutive and right alignment is 0, so they must be passed
         * exactly as defined and not computed from an index or ordinal.
         */
        public static final int PRINT_ALIGNMENT_LEFT = 0x0400; // 左对齐
        public static final int PRINT_ALIGNMENT_CENTER = 0x0200; // 居中对齐
        public static final int PRINT_ALIGNMENT_RIGHT = 0x0000; // 右对齐
    }

    /**
     * Per-job print progress passed to onPrintProgress. Within one job, Connected and StartCopy
     * come before the DataEnded and Success events counted per page, and Failed carries a
     * PrintFailReason.
     */
    static enum PrintProgress {
        /**
         * 打印机暂未开始接收数据<br>
         * 参数 object为本次打印的打印机地址（即 {@link PrinterAddress}对象），此为打印任务的ID，和INFO中的object相同；<br>
         * 参数 arg 为空
         */
        Connected,

        /**
         * 打印机已经开始接收数据<br>
         * 参数 object为本次打印的打印机地址（即 {@link PrinterAddress}对象），此为打印任务的ID，和INFO中的object相同；<br>
         * 参数 arg 为空
         */
        StartCopy,

        /**
         * 打印机已经接收到打印机页数据，但打印机可能还未完成打印。
         * 当打印多张标签时，每接收一张标签的打印数据，该事件回调一次。<br>
         * 参数 object为本次打印的打印机地址（即 {@link PrinterAddress}对象），此为打印任务的ID，和INFO中的object相同；<br>
         * 参数 arg 为当前已发送的页数（1表示当前发送的是第一页）
         */
        DataEnded,

        /**
         * 打印机已经完成打印任务。如果要打印多份标签或多张标签（即纸张横向放置，打印宽度大于两份或两张标签总宽度），
         * 则标识已经完全打印成功（即多份标签打印完成，才触发一次该事件）。而如果打印多张标签，且打印宽度小于每一份标签宽度的总和，
         * 则无论打印还是取走标签，该事件将回调多次。<br>
         * 参数 object为本次打印的打印机地址（即 {@link PrinterAddress}对象），此为打印任务的ID，和INFO中的object相同；<br>
         * 参数 arg 为当前已发送的页数（1表示当前发送的是第一页）
         */
        Success,

        /**
         * 打印时发生错误
         * 参数 object 为本次打印的打印机地址（即 {@link PrinterAddress}对象），此为打印任务的ID，和INFO中的object相同；<br>
         * 参数 arg 为发送失败时的 {@link PrintFailReason} 错误代码
         */
        Failed,
    }

    /**
     * Reason codes passed as the arg of PrintProgress.Failed. OK is the value that means no error.
     */
    public static enum PrintFailReason {
        OK, // 没有错误

        IsPrinting, // 正在打印
        IsRotating, // 已开机，正在调节浓度

        VolTooLow, // 电压太低
        VolTooHigh, // 电压太高

        TphNotFound, // 打印头缺失
        TphTooHot, // 打印头过热
        TphTooCold, // 打印头过冷
        TphOpened, // 打印头被打开

        CoverOpened, // 机盖被打开了

        No_Paper, // 标签纸用完
        No_Ribbon, // 未安装碳带
        Unmatched_Ribbon, // 碳带与当前标签纸不匹配
        Usedup_Ribbon, // 碳带已经用完
        Usedup_Ribbon2, // 碳带已经用完，第二路

        Cancelled, // 打印被取消
        Disconnected, // 打印过程中连接断开
        Timeout, // 执行某命令时超时，已超过规定时间无法打印数据
        Other, // 其它错误
    }

    /**
     * Identifies one printer by MAC address and transport type. Every field is final and holds a
     * String or an enum, so the shallow clone below already gives an independent copy.
     */
    static class PrinterAddress implements Cloneable {
        public final String macAddress; // 打印机的MAC地址
        public final AddressType addressType; // 打印机的地址类型
        public final String shownName; // 对外显示的名字

        /**
         * Copy constructor. It reads address's fields directly, so a null argument throws
         * NullPointerException.
         */
        public PrinterAddress(PrinterAddress address) {
            this(address.shownName, address.macAddress, address.addressType);
        }

        /**
         * Builds an address without a display name, so shownName stays null.
         */
        public PrinterAddress(String macAddress, AddressType addressType) {
            this(null, macAddress, addressType);
        }

        /**
         * Keeps the display name and transport type of address but swaps in another MAC address.
         */
        public PrinterAddress(PrinterAddress address, String macAddress) {
            this(address.shownName, macAddress, address.addressType);
        }

        /**
         * Every other constructor delegates here. No argument is checked, so an empty or null MAC
         * address is accepted and only isValid() reports it.
         */
        public PrinterAddress(String shownName, String macAddress, AddressType addressType) {
            this.macAddress = macAddress;
            this.addressType = addressType;
            this.shownName = shownName;
        }

        /**
         * Only the MAC address decides validity. A null or empty string is invalid, while a
         * missing name or a null type is still accepted.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(macAddress);
        }

        @Override
        public PrinterAddress clone() {
            // The class implements Cloneable, so Object.clone succeeds and the catch branch is not
            // reached in practice.
            try {
                return (PrinterAddress) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public String toString() {
            // Prints all three fields, including nulls, which helps when comparing addresses in
            // logs.
            return (new StringBuilder()).append("PrinterAddress [")
                    .append("shownName=").append(shownName)
                    .append(", macAddress=").append(macAddress)
                    .append(", addressType=").append(addressType)
                    .append("]")
                    .toString();
        }

        /**
         * Compares against a bare MAC string, ignoring case, so "aa:bb:cc:dd:ee:ff" matches
         * "AA:BB:CC:DD:EE:FF". The display name and transport type are not checked here.
         */
        public boolean equals(String macAddress) {
            // An empty or null argument never matches, even when this address's own MAC address is
            // also empty.
            if (TextUtils.isEmpty(macAddress)) return false;
            // Calls equalsIgnoreCase on the argument, already known to be non-empty, so a null
            // this.macAddress gives false instead of throwing.
            return macAddress.equalsIgnoreCase(this.macAddress);
        }

        /**
         * Two addresses are equal when their transport types are the same and their MAC addresses
         * match ignoring case. shownName is ignored, so the same printer found under two names
         * still compares equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;

            try {
                if (o instanceof PrinterAddress) {
                    PrinterAddress other = (PrinterAddress) o;
                    // The transport type has to match exactly. The same MAC address seen as SPP
                    // and as BLE counts as two different addresses.
                    if (addressType != other.addressType) return false;
                    return this.equals(other.macAddress);
                } else if (o instanceof String) {
                    return this.equals((String) o);
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

    }

    /**
     * 定义打印机的基本硬件信息类 PrinterInfo
     */
    static class PrinterInfo implements Cloneable {

        /** 设备厂商的自定义类型  */
        public final int deviceType;
        /** 打印机名称 */
        public final String deviceName;
        /** 打印机硬件版本 */
        public final String deviceVersion;
        /** 打印机软件版本 */
        public final String softwareVersion;
        /** 设备地址 */
        public final String deviceAddress;
        /** 设备地址类型 */
        public final int deviceAddrType;
        /** 当前打印机的打印分辨率 */
        public final int deviceDPI;
        /** 当前打印机的最大打印宽度，单位 像素 */
        public final int deviceWidth;
        /** 制造商名字 */
        public final String manufacturer;
        /** 系列名称 */
        public final String seriesName;
        /** 设备通讯接口名称 */
        public final String devIntName;
        /** 此打印机的外设标志 */
        public final int peripheralFlags;
        /** 此打印机拥有的硬件标志 */
        public final int hardwareFlags;
        /** 此打印机当前软件支持的功能标志 */
        public final int softwareFlags;

        /**
         * The annotation suppresses the lint warning for a locale-dependent call, though this
         * method contains no format call.
         */
        @SuppressLint("DefaultLocale")
        @Override
        public String toString() {
            // Lists every field in declaration order for logging, including nulls and the raw flag
            // integers.
            return (new StringBuilder()).append("PrinterNfcInfo [")
                    .append("deviceType=").append(deviceType)
                    .append(", deviceName=").append(deviceName)
                    .append(", deviceVersion=").append(deviceVersion)
                    .append(", softwareVersion=").append(softwareVersion)
                    .append(", deviceAddress=").append(deviceAddress)
                    .append(", deviceAddrType=").append(deviceAddrType)
                    .append(", deviceDPI=").append(deviceDPI)
                    .append(", deviceWidth=").append(deviceWidth)
                    .append(", manufacturer=").append(manufacturer)
                    .append(", seriesName=").append(seriesName)
                    .append(", devIntName=").append(devIntName)
                    .append(", peripheralFlags=").append(peripheralFlags)
                    .append(", hardwareFlags=").append(hardwareFlags)
                    .append(", softwareFlags=").append(softwareFlags)
                    .append("]")
                    .toString();
        }

        /**
         * Plain field-by-field constructor without any validation. valueOf passes null or 0 for
         * the fields an NFC tag does not supply.
         */
        public PrinterInfo(int deviceType, String deviceName, String deviceVersion,
                           String softwareVersion, String deviceAddress,
                           int deviceAddrType, int deviceDPI, int deviceWidth,
                           String manufacturer, String seriesName, String devIntName,
                           int peripheralFlags, int hardwareFlags, int softwareFlags) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            this.deviceDPI = deviceDPI;
            this.deviceWidth = deviceWidth;
            this.manufacturer = manufacturer;
            this.seriesName = seriesName;
            this.devIntName = devIntName;
            this.peripheralFlags = peripheralFlags;
            this.hardwareFlags = hardwareFlags;
            this.softwareFlags = softwareFlags;
        }

        /**
         * 将 通过NFC方式传送的数据 还原 为 PrinterInfo 对象
         * @param data NFC方式传送的打印机信息数据
         * @return 解析出的打印机信息，数据无效时返回 null
         */
        public static PrinterInfo valueOf(Intent data) {
            // Every rejected input returns null instead of throwing, so callers only need a single
            // null check.
            if (data == null) return null;
            // Reads the NDEF messages that the Android NFC dispatch attaches to the intent under
            // NfcAdapter.EXTRA_NDEF_MESSAGES.
            Parcelable[] rawMsgs = data.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first message is used. A missing, empty or null-first array ends the call
            // with null.
            if (rawMsgs == null || rawMsgs.length <= 0 || rawMsgs[0] == null) return null;
            // The cast is needed because the extra comes back as a Parcelable array.
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            // Only the first record's payload is parsed, and any further records are ignored.
            byte[] payload = msg.getRecords()[0].getPayload();

            // These defaults hold until every check passes, so a failed check leaves deviceAddress
            // null, which is the marker tested after the loop.
            String deviceName = null, deviceAddress = null;
            int deviceType = 0, deviceAddrType = 0, deviceDPI = 0, deviceWidth = 0;
            // do { ... } while (false) runs exactly once and serves as a block that each failed
            // check leaves with break.
            do {
                // The payload must be non-empty, must start with byte 0xAA and must end with byte
                // 0xBB. Any other framing is rejected.
                if (payload == null || payload.length == 0 || payload[0] != (byte) 0xAA || payload[payload.length - 1] != (byte) 0xBB) break;
                // Byte 1, read as unsigned, must equal the total length minus 3. A 30-byte payload
                // therefore needs payload[1] == 27. Because this is a single byte, only payloads
                // of up to 258 bytes can pass.
                if (payload.length < 9 || (payload[1] & 0xFF) != payload.length - 3) break;
                // At least 26 bytes are required, so every fixed field up to index 15 exists and
                // the name's start at index 24 lies before the final marker.
                if (payload.length <= 25) break;

                // The name is read from offset 24, with payload.length - 1, the index of the
                // trailing marker byte, passed as the bound.
                deviceName = IntHolder.readCString(payload, 24, payload.length - 1);
                // Bytes 2 to 7 hold the MAC address in reverse order. Bytes 01 02 03 04 05 06 at
                // indexes 2 to 7 give "06:05:04:03:02:01", each written as two uppercase hex
                // digits.
                deviceAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                        payload[7] & 0xFF, payload[6] & 0xFF, payload[5] & 0xFF,
                        payload[4] & 0xFF, payload[3] & 0xFF, payload[2] & 0xFF);
                // A single byte, masked with 0xFF so values above 127 stay positive and do not
                // sign-extend.
                deviceType = payload[10] & 0xFF;
                // DPI and width are each built from two bytes, 11 and 12 for DPI and 13 and 14 for
                // width, by IntValue.fromBytes. Bytes 8, 9 and 16 to 23 are not read here.
                deviceDPI = IntValue.fromBytes(payload[11], payload[12]);
                deviceWidth = IntValue.fromBytes(payload[13], payload[14]);
                // The address-type code stays a raw int. getAddressType and getPrinterAddress turn
                // it into an AddressType later.
                deviceAddrType = payload[15] & 0xFF;
            } while (false);

            // A null address means one of the framing checks failed. A payload that passes always
            // yields an address string, even if the name comes out null.
            if (deviceAddress == null) return null;
            // The versions, manufacturer, series, interface name and flags stay null or 0. An
            // NFC-built PrinterInfo therefore does not equal one built with those fields filled,
            // even for the same printer.
            return new PrinterInfo(deviceType, deviceName, null, null,
                    deviceAddress, deviceAddrType, deviceDPI, deviceWidth,
                    null, null, null, 0, 0, 0);
        }

        /**
         * The integer-to-enum mapping is left to IDzPrinter2.DeviceAddrTypeConverter, so codes it
         * does not know map however that converter decides.
         */
        public AddressType getAddressType() {
            return IDzPrinter2.DeviceAddrTypeConverter.type(deviceAddrType);
        }

        /**
         * Builds a fresh PrinterAddress on every call, using deviceName as the display name, so
         * the result can go straight to connect.
         */
        public PrinterAddress getPrinterAddress() {
            return new PrinterAddress(
                    deviceName,
                    deviceAddress,
                    IDzPrinter2.DeviceAddrTypeConverter.type(deviceAddrType));
        }

        /**
         * Compares all fourteen fields. Two snapshots of the same printer differ once any version
         * or flag field changes.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            // The cast sits inside the try, so an argument of another type throws
            // ClassCastException, which the catch turns into false.
            try {
                PrinterInfo other = (PrinterInfo) o;
                // The cheap integer comparison on the address type runs before the string
                // comparisons, so a mismatch returns early.
                if (deviceAddrType != other.deviceAddrType) return false;
                if (!IntHolder.equal(deviceName, other.deviceName)) return false;
                if (!TextUtils.equals(deviceVersion, other.deviceVersion)) return false;
                if (!TextUtils.equals(softwareVersion, other.softwareVersion)) return false;
                if (!IntHolder.equal(deviceAddress, other.deviceAddress)) return false;
                if (deviceDPI != other.deviceDPI) return false;
                if (deviceType != other.deviceType) return false;
                if (deviceWidth != other.deviceWidth) return false;
                if (!TextUtils.equals(manufacturer, other.manufacturer)) return false;
                if (!TextUtils.equals(seriesName, other.seriesName)) return false;
                if (!TextUtils.equals(devIntName, other.devIntName)) return false;
                if (peripheralFlags != other.peripheralFlags) return false;
                if (hardwareFlags != other.hardwareFlags) return false;
                if (softwareFlags != other.softwareFlags) return false;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Every field is final and primitive or a String, so the shallow copy from Object.clone is
         * enough. The catch branch is not reached because the class implements Cloneable.
         */
        @Override
        public PrinterInfo clone() {
            try {
                return (PrinterInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    //interface: IDzPrinterCallback 打印机事件回调接口
    static interface IDzPrinterCallback {
        /**
         * 当枚举到一台外围设备或外围设备信息有变化时，回调该方法。
         *
         * @param printerAddress
         *            外围设备的地址信息
         * @param printerInfo
         *            此外围设备信息
         */
        void onPrinterDiscovery(PrinterAddress printerAddress, PrinterInfo printerInfo);

        /**
         * 蓝牙适配器开关及设备配对等进度信息，详见 {@link ProgressInfo}
         *
         * @param progress
         *            进度信息，详见 {@link ProgressInfo}
         * @param extra
         *            同 progress 相关的参数
         */
        void onProgressInfo(ProgressInfo progress, Object extra);

        /**
         * 状态变化监听，任何与打印机相关的状态改变都将触发该事件。<br>
         * 根据 printerState 可知当前打印机连接状态。
         * <br>
         *
         * @param printerAddress 与打印机的连接地址信息
         * @param printerState 与打印机的连接状态，详见 {@link PrinterState}
         */
        void onStateChange(PrinterAddress printerAddress, PrinterState printerState);

        /**
         * 打印进度监听，当进行发送打印、送纸、打印结果等状况是将触发该事件
         * <br>
         * <br>
         * 此参数和打印时传入的打印任务ID相对应（即 object 和 arg 由打印时传入的打印任务ID决定）<br>
         * 此相关参数组合情况：<br>
         * 1. object 为当前打印任务的ID，而 progress 为 {@link PrintProgress#Connected} 时，arg 为空，表示打印机暂未开始接收数据；<br>
         * 2. object 为当前打印任务的ID，而 progress 为 {@link PrintProgress#StartCopy} 时，arg 为空，表示打印机已经开始接收数据；<br>
         * 3. object 为当前打印任务的ID，而 progress 为 {@link PrintProgress#DataEnded} 时，arg 为当前已发送的页数（1表示当前发送的是第一页），表示打印机已经接收到打印机页数据，但打印机可能还未完成打印。当打印多张标签时，每接收一张标签的打印数据，arg加1；<br>
         * 4. object 为当前打印任务的ID，而 progress 为 {@link PrintProgress#Success} 时，arg 为当前已发送的页数（1表示当前发送的是第一页），表示打印机已经完成打印任务。如果要打印多份标签或多张标签（即纸张横向放置，打印宽度大于两份或两张标签总宽度），则标识已经完全打印成功（即多份标签打印完成，才触发一次该事件）。而如果打印多张标签，且打印宽度小于每一份标签宽度的总和，则无论打印还是取走标签，该事件将回调多次；<br>
         * 5. object 为当前打印任务的ID，而 progress 为 {@link PrintProgress#Failed} 时，arg 为发送失败时的 {@link PrintFailReason} 错误代码，表示打印时发生错误<br>
         *
         * @param printing 当前打印的打印机地址信息
         * @param printingExtra 打印时传入的打印任务ID
         * @param progress 打印进度，详见 {@link PrintProgress}
         * @param arg 同 progress 密切相关的参数
         */
        void onPrintProgress(PrinterAddress printing, Object printingExtra, PrintProgress progress, Object arg);
    }

    /**
     * 操作回调接口类
     */
    static interface IActionCallback {
        /**
         * 进度监听，事件说明请查阅 {@link GeneralProgress}
         *
         * @param progress 执行的状态，详见 {@link GeneralProgress}
         * @param arg 同 progress 密切相关的参数
         */
        void onProgress(GeneralProgress progress, Object arg);
    }

    /**
     * 带反馈的操作回调接口类
     */
    static interface IActionWithResponseCallback extends IActionCallback {
        /**
         * 反馈回调，当命令带有反馈时，将回调该接口。
         *
         * @param response 反馈到的2进制数据
         */
        void onResponse(byte[] response);
    }

    /**
     * Factory: 获取打印机实例及已配对打印机的通用方法
     */
    static class Factory {
        /**
         * 获取单例对象
         */
        public static IDzPrinter getInstance() {
            // Delegates to DzPrinter.getInstance(), so every caller shares whatever instance
            // DzPrinter keeps.
            return DzPrinter.getInstance();
        }

        /**
         * Supported means BluetoothUtils classifies the device as some kind other than
         * AddressKind.None.
         */
        public static boolean isPrinterSupported(BluetoothDevice device) {
            return BluetoothUtils.getDeviceType(device) != BluetoothUtils.AddressKind.None;
        }

        /**
         * Does the same check from a name alone, for cases such as a name string read before any
         * BluetoothDevice object is available.
         */
        public static boolean isPrinterSupported(String deviceName) {
            return BluetoothUtils.parseNameType(deviceName) != BluetoothUtils.AddressKind.None;
        }

        /** 获取到第一个有效打印机蓝牙地址 */
        public static PrinterAddress getFirstPrinter() {
            // A null or empty set ends the method with null, and no exception is thrown.
            Set<BluetoothDevice> devices = BluetoothUtils.getPrinterDevices();
            if (devices != null && devices.size() > 0) {
                // Returns from the first pass of the loop, so the result is whichever device the
                // set's iterator yields first. The transport type is derived from the device name.
                for (BluetoothDevice device : devices) {
                    return new PrinterAddress(
                            device.getName(),
                            BluetoothUtils.formatAddress(device),
                            BluetoothUtils.getAddressTypeByName(device.getName()));
                }
            }
            return null;
        }

        /** 从设备列表中获取到第一个蓝牙地址，
         * allowNameList: 支持的机器名称列表，例如“LP46NX,E1,E3”
         * */
        public static PrinterAddress getFirstPrinter(String allowNameList) {
            // The comma-separated list is split by IntHolder.splitUnique. With "LP46NX,E1,E3",
            // only devices named LP46NX, E1 or E3 qualify.
            List<String> allowNames = IntHolder.splitUnique(allowNameList);
            // A null or empty list falls back to the unfiltered getFirstPrinter() in the else
            // branch.
            if (allowNames != null && allowNames.size() > 0) {
                Set<BluetoothDevice> devices = BluetoothUtils.getPrinterDevices();
                if (devices != null && devices.size() > 0) {
                    for (BluetoothDevice device : devices) {
                        String shownName = BluetoothUtils.stripSuffix(device.getName());
                        for (String name : allowNames) {
                            // A device matches when either its full name or its name after
                            // BluetoothUtils.stripSuffix equals an allowed name, ignoring case, so
                            // "e1" in the list accepts a device called "E1".
                            if (name.equalsIgnoreCase(shownName) || name.equalsIgnoreCase(device.getName())) {
                                return new PrinterAddress(
                                        device.getName(),
                                        BluetoothUtils.formatAddress(device),
                                        BluetoothUtils.getAddressTypeByName(device.getName()));
                            }
                        }
                    }
                }
                // When a filter was given but nothing matched, the result is null, and the method
                // does not fall back to an arbitrary printer.
                return null;
            } else {
                // Only an absent or empty filter reaches this line, so the call cannot recurse
                // back here.
                return getFirstPrinter();
            }
        }

        /** 获取到所有含有打印机名称的蓝牙地址 */
        public static List<PrinterAddress> getAllPrinters() {
            // A null filter makes the overload below keep every device from
            // BluetoothUtils.getPrinterDevices().
            return getAllPrinters(null);
        }

        /** 从设备列表中获取到所有含有指定打印机名称的蓝牙地址，
         * allowNameList: 支持的机器名称列表，例如“LP46NX,E1,E3”
         * */
        public static List<PrinterAddress> getAllPrinters(String allowNameList) {
            // Unlike getFirstPrinter, this always returns a list, and the list is empty when no
            // device is available or none matches.
            List<String> allowNames = IntHolder.splitUnique(allowNameList);
            Set<BluetoothDevice> devices = BluetoothUtils.getPrinterDevices();
            List<PrinterAddress> result = new ArrayList<PrinterAddress>();
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    // The filter is checked per device. Without one, every device is added
                    // unconditionally in the else branch.
                    if (allowNames != null && allowNames.size() > 0) {
                        String shownName = BluetoothUtils.stripSuffix(device.getName());
                        for (String name : allowNames) {
                            // Uses the same rule as getFirstPrinter: the full name or the stripped
                            // name, ignoring case.
                            if (name.equalsIgnoreCase(shownName) || name.equalsIgnoreCase(device.getName())) {
                                result.add(new PrinterAddress(
                                        device.getName(),
                                        BluetoothUtils.formatAddress(device),
                                        BluetoothUtils.getAddressTypeByName(device.getName())));
                                // Stops at the first allowed name that matches, so a device is
                                // added once even when both its full name and its stripped name
                                // appear in the list.
                                break;
                            }
                        }
                    } else {
                        result.add(new PrinterAddress(
                                device.getName(),
                                BluetoothUtils.formatAddress(device),
                                BluetoothUtils.getAddressTypeByName(device.getName())));
                    }
                }
            }
            // The list follows the iteration order of the device set and is a fresh ArrayList that
            // the caller may change.
            return result;
        }
    }

    /** 初始化 */
    public abstract boolean init(Context context, IDzPrinterCallback callback);

    /** 退出 */
    public abstract void quit();

    /**
     * A connection can be requested by PrinterAddress, by device name or by BluetoothDevice. Each
     * form has a twin below that also takes an IActionCallback for GeneralProgress events.
     */
    public abstract boolean connect(PrinterAddress printerAddress);

    public abstract boolean connect(String deviceName);

    public abstract boolean connect(BluetoothDevice bluetoothDevice);

    public abstract boolean connect(PrinterAddress printerAddress, IActionCallback callback);

    public abstract boolean connect(String deviceName, IActionCallback callback);

    public abstract boolean connect(BluetoothDevice bluetoothDevice, IActionCallback callback);

    /**
     * The Sync variants return a boolean without taking a callback, so the outcome is read from
     * the return value.
     */
    public abstract boolean connectSync(PrinterAddress printerAddress);

    public abstract boolean connectSync(String deviceName);

    public abstract void disconnect();

    /**
     * Takes no address and returns a boolean, and it comes in the same plain, callback and Sync
     * forms as connect.
     */
    public abstract boolean reconnect();

    public abstract boolean reconnect(IActionCallback callback);

    public abstract boolean reconnectSync();

    /**
     * Returns a PrinterState, whose group() tells disconnected, connecting and connected apart.
     */
    public abstract PrinterState getPrinterState();

    public abstract PrinterInfo getPrinterInfo();

    /**
     * Takes the PrinterState to wait for and a timeout as a long, and returns a boolean.
     */
    public abstract boolean waitPrinterState(PrinterState printerState, long timeout);

    /**
     * Print sources come as a Bitmap, an IPrinterDrawing or a PrintSourceList. Each takes a Bundle
     * whose keys come from PrintParamName and whose values fall in the PrintParamValue ranges, for
     * example a darkness between 0 and 14.
     */
    public abstract boolean print(Bitmap printBitmap, Bundle printParams);

    public abstract boolean print(Bitmap printBitmap, Bundle printParams, IActionCallback callback);

    public abstract boolean print(IPrinterDrawing printSource, Bundle printParams);

    public abstract boolean print(IPrinterDrawing printSource, Bundle printParams, IActionCallback callback);

    public abstract boolean print(PrintSourceList printSources, Bundle printParams);

    public abstract boolean print(PrintSourceList printSources, Bundle printParams, IActionCallback callback);

    /**
     * 执行自定义命令
     *
     * @param cmd 命令字节数据
     * @return 是否成功
     */
    public abstract boolean command(byte[] cmd);

    /**
     * Same raw byte command with an IActionCallback attached. IActionWithResponseCallback extends
     * that interface and adds onResponse for the reply bytes.
     */
    public abstract boolean command(byte[] cmd, IActionCallback callback);

    /**
     * 升级固件
     *
     * @param firmwarePath
     *            固件文件路径
     */
    public abstract boolean upgrade(String firmwarePath);

    /**
     * Firmware upgrade with an IActionCallback attached, taking the same file path as the overload
     * above.
     */
    public abstract boolean upgrade(String firmwarePath, IActionCallback callback);

    /** 取消当前正在进行的打印任务。 */
    public abstract void cancel();
}
