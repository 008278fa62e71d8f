/*
 * Holds the capabilities one printer reports: software and hardware version strings, head width,
 * printing accuracy, head alignment, RFID flags and a get-info support code. Fresh or refreshed
 * instances use -1 for the numeric fields, false for the flags and -3 for the get-info code.
 * NO_SUPPORT_PRINTER_INFO is a shared instance filled with -3 throughout. refreshData returns an
 * instance to those defaults and setData overwrites every field from another instance, so one
 * object can be reused across reads.
 */
package com.melbebex.www.jcprintersdk.bean;

import androidx.annotation.NonNull;

public class PrinterInfo {
    /**
     * Being final fixes only the reference; its setters and refreshData still work on it, and any
     * change is seen by every user of this constant.
     */
    public static final PrinterInfo NO_SUPPORT_PRINTER_INFO = new PrinterInfo();

    static {
        // Runs once when the class loads, so the constant carries -3 versions, -3 numbers and
        // false flags before any caller can read it.
        NO_SUPPORT_PRINTER_INFO.setPrinterSoftwareVersion("-3");
        NO_SUPPORT_PRINTER_INFO.setPrinterHardwareVersion("-3");
        NO_SUPPORT_PRINTER_INFO.setPrintHeadAlignment(-3);
        NO_SUPPORT_PRINTER_INFO.setPrintingAccuracy(-3);
        NO_SUPPORT_PRINTER_INFO.setPrinterHeadWidth(-3);
        NO_SUPPORT_PRINTER_INFO.setPrinterSupportWriteRfid(false);
        NO_SUPPORT_PRINTER_INFO.setSupportRfid(false);
        NO_SUPPORT_PRINTER_INFO.setIsSupportGetPrinterInfo(-3);
    }

    /**
     * 打印机软件版本号
     */
    private String printerSoftwareVersion = "-1";

    public String getPrinterSoftwareVersion() {
        return printerSoftwareVersion;
    }

    /**
     * Parses the stored text on each call; the default "-1" gives -1.0 and the -3 constant gives
     * -3.0. Text that is not a number throws NumberFormatException, and null throws
     * NullPointerException.
     */
    public double getPrinterSoftwareVersionNumber() {
        return Double.parseDouble(printerSoftwareVersion);
    }

    public void setPrinterSoftwareVersion(String printerSoftwareVersion) {
        this.printerSoftwareVersion = printerSoftwareVersion;
    }

    /**
     * 打印机硬件版本号
     */
    private String printerHardwareVersion = "-1";

    public String getPrinterHardwareVersion() {
        return printerHardwareVersion;
    }

    /**
     * Same parsing as the software version: "-1" gives -1.0, and non-numeric text throws
     * NumberFormatException.
     */
    public double getPrinterHardwareVersionNumber() {
        return Double.parseDouble(printerHardwareVersion);
    }

    public void setPrinterHardwareVersion(String printerHardwareVersion) {
        this.printerHardwareVersion = printerHardwareVersion;
    }

    /**
     * 打印头宽度
     */
    private int printerHeadWidth = -1;

    public int getPrinterHeadWidth() {
        return printerHeadWidth;
    }

    public void setPrinterHeadWidth(int printerHeadWidth) {
        this.printerHeadWidth = printerHeadWidth;
    }

    /**
     * 打印精度
     */
    private int printingAccuracy = -1;

    public int getPrintingAccuracy() {
        return printingAccuracy;
    }

    public void setPrintingAccuracy(int printingAccuracy) {
        this.printingAccuracy = printingAccuracy;
    }

    /**
     * 打印头位置
     */
    private int printHeadAlignment = -1;

    public int getPrintHeadAlignment() {
        return printHeadAlignment;
    }

    public void setPrintHeadAlignment(int printHeadAlignment) {
        this.printHeadAlignment = printHeadAlignment;
    }

    /**
     * 该打印机是否支持RFID
     */
    private boolean isSupportRfid = false;

    public boolean isSupportRfid() {
        return isSupportRfid;
    }

    public void setSupportRfid(boolean supportRfid) {
        isSupportRfid = supportRfid;
    }

    /**
     * 是否支持获取打印机信息
     */
    private int isSupportGetPrinterInfo = -3;

    /**
     * 是否支持写RFID
     */
    private boolean isPrinterSupportWriteRfid = false;

    public boolean isPrinterSupportWriteRfid() {
        return isPrinterSupportWriteRfid;
    }

    public void setPrinterSupportWriteRfid(boolean printerSupportWriteRfid) {
        isPrinterSupportWriteRfid = printerSupportWriteRfid;
    }

    /**
     * Kept as an int rather than a boolean; its default is -3, both in the field initializer and
     * in refreshData.
     */
    public int getIsSupportGetPrinterInfo() {
        return isSupportGetPrinterInfo;
    }

    public void setIsSupportGetPrinterInfo(int isSupportGetPrinterInfo) {
        this.isSupportGetPrinterInfo = isSupportGetPrinterInfo;
    }

    @NonNull
    @Override
    public String toString() {
        return "PrinterInfo{" +
                "printerSoftwareVersion='" + printerSoftwareVersion + '\'' +
                ", printerHardwareVersion='" + printerHardwareVersion + '\'' +
                ", printerHeadWidth=" + printerHeadWidth +
                ", printingAccuracy=" + printingAccuracy +
                ", printHeadAlignment=" + printHeadAlignment +
                ", isSupportRfid=" + isSupportRfid +
                ", isSupportGetPrinterInfo=" + isSupportGetPrinterInfo +
                ", isPrinterSupportWriteRfid=" + isPrinterSupportWriteRfid +
                '}';
    }

    /**
     * Restores exactly the initial field values, so a refreshed instance cannot be told apart from
     * a new one.
     */
    public void refreshData() {
        printerSoftwareVersion = "-1";
        printerHardwareVersion = "-1";
        printerHeadWidth = -1;
        printingAccuracy = -1;
        printHeadAlignment = -1;
        isSupportRfid = false;
        isSupportGetPrinterInfo = -3;
        isPrinterSupportWriteRfid = false;
    }

    /**
     * Copies all eight fields from the argument, reading its private fields directly, which the
     * same class may do. A null argument throws NullPointerException before anything is copied.
     * The version strings are shared by reference.
     */
    public void setData(PrinterInfo printerInfo) {
        printerSoftwareVersion = printerInfo.getPrinterSoftwareVersion();
        printerHardwareVersion = printerInfo.getPrinterHardwareVersion();
        printerHeadWidth = printerInfo.getPrinterHeadWidth();
        printingAccuracy = printerInfo.getPrintingAccuracy();
        printHeadAlignment = printerInfo.getPrintHeadAlignment();
        isSupportRfid = printerInfo.isSupportRfid;
        isSupportGetPrinterInfo = printerInfo.isSupportGetPrinterInfo;
        isPrinterSupportWriteRfid = printerInfo.isPrinterSupportWriteRfid;
    }
}
