/*
 * Keeps one built-in printer parameter template, built once in the static initializer, and hands
 * out per-device copies of it filled in from a printer address.
 */
package com.syrovia.data;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

/**
 * 此文件用于保存默认的打印机参数
 *
 */
final public class PrinterParams {

    /** 默认的打印机参数 */
    private static IDzPrinter2.PrinterParam defaultParam;

    private static int[] typeCodes = { 2, 3, 0 };

    private static int[] sizeCodes = { 22, 12 };

    private static int[] valueCodes = { 17, 1 };

    static {
        //@formatter:off
        defaultParam = new IDzPrinter2.PrinterParam(
                2,
                "DPXX-XXXXXXXX",
                "2.0",
                "2.0.20160118",
                "",
                0,
                203,
                384,
                5,
                15,
                5,
                2,
                5,
                2,
                300,
                0,
                15,
                17,
                typeCodes,
                sizeCodes,
                valueCodes,
                "",
                "",
                "",
                0,
                0,
                0,
                0
        );
        //@formatter:on
    }

    /**
     * 复制默认的打印机参数，并根据指定的打印机地址填写设备地址、地址类型、设备名称以及打印机DPI。
     */
    public static IDzPrinter2.PrinterParam paramForAddress(IDzPrinter.PrinterAddress address) {
        // Each call returns its own clone with fields set on that clone, never on defaultParam; a
        // null address returns the clone with its built-in values.
        IDzPrinter2.PrinterParam param = defaultParam.clone();
        if (address != null) {
            param.deviceAddress = address.macAddress;
            param.deviceAddrType = IDzPrinter2.DeviceAddrTypeConverter.type(address.addressType);

            // 设备名称采用地址中显示的名称，并据此获取打印机的DPI
            param.deviceName = address.shownName;
            BluetoothUtils.DeviceOptions deviceOptions = new BluetoothUtils.DeviceOptions();
            // parseNameWithOptions fills deviceOptions from the shown name, and the speed field it
            // sets is then copied into printerDPI in place of the template value.
            BluetoothUtils.parseNameWithOptions(param.deviceName, deviceOptions);
            param.printerDPI = deviceOptions.speed;
        }
        return param;
    }

}
