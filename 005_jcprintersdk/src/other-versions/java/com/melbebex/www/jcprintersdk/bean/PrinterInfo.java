/*
 * Holds printer capability data: version strings, head width, accuracy, alignment, RFID support
 * flags, battery level and a colour-support array. Fields start at -1 or false, while the shared
 * NO_SUPPORT_PRINTERI_NFO instance has them set to -3 or false. refreshData puts the eight
 * capability fields back to their initial values, and setData copies those same eight from another
 * instance; neither touches electricLevel or supportColor.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PrinterInfo {

    /**
     * One instance shared by every caller; any setter, refreshData or setData called on it changes
     * what all users see.
     */
    public final static PrinterInfo NO_SUPPORT_PRINTERI_NFO = new PrinterInfo();

    static {
        //初始化没有支持打印机信息
        PrinterInfo printerInfo = NO_SUPPORT_PRINTERI_NFO;
        // Static blocks run after the field above is assigned, so this code works on a built
        // object whose instance initializers have already set -1; these calls overwrite those
        // values with -3.
        printerInfo.setPrinterSoftwareVersion("-3");
        printerInfo.setPrinterHardwareVersion("-3");
        printerInfo.setPrintHeadAlignment(-3);
        printerInfo.setPrintingAccuracy(-3);
        printerInfo.setPrinterHeadWidth(-3);
        printerInfo.setPrinterSupportrWriteRfid(false);
        printerInfo.setSupportRfid(false);
        printerInfo.setIsSupportGetPrinterInfo(-3);
    }

    // 打印机软件版本号
    private String printerSoftwareVersion = "-1";
    // 打印机硬件版本号
    private String printerHardwareVersion = "-1";
    // 打印头宽度
    private int printerHeadWidth = -1;
    // 打印精度
    private int printingAccuracy = -1;
    // 打印头对齐方式
    private int printHeadAlignment = -1;
    // 是否支持读取RFID
    private boolean isSupportRfid = false;
    /**
     * 标识是否支持获取打印机信息的功能，默认为-3
     */
    private int isSupportGetPrinterInfo = -3;
    // 打印机是否支持写RFID
    private boolean isPrinterSupportrWriteRfid = false;
    //电量 默认4格电量
    public int electricLevel = 4;
    // 打印机支持的颜色
    public volatile int[] supportColor = {1, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Returns the stored array itself, not a copy, so writing into it changes this object's colour
     * support.
     */
    public int[] getSupportColor() {
        return supportColor;
    }

    /**
     * 设置打印机支持的颜色
     *
     * @param supportColor 支持的颜色
     */
    public void setSupportColor(int[] supportColor) {
        // Stores the caller's array reference; volatile covers only this reference, so the
        // caller's later writes to its elements show through without that visibility guarantee.
        this.supportColor = supportColor;
    }

    /**
     * @return 打印机软件版本号
     */
    public String getPrinterSoftwareVersion() {
        return printerSoftwareVersion;
    }

    /**
     * @return 打印机软件版本号数字
     */
    public double getPrinterSoftwareVersionNumber() {
        // Parses the version string, so the default "-1" gives -1.0 and the shared instance gives
        // -3.0; a non-numeric string throws NumberFormatException and null throws
        // NullPointerException.
        return Double.parseDouble(printerSoftwareVersion);
    }

    /**
     * 设置软件版本号
     *
     * @param printerSoftwareVersion 软件版本号
     */
    public void setPrinterSoftwareVersion(String printerSoftwareVersion) {
        this.printerSoftwareVersion = printerSoftwareVersion;
    }

    /**
     * @return 打印机硬件版本号
     */
    public String getPrinterHardwareVersion() {
        return printerHardwareVersion;
    }

    /**
     * @return 获取硬件版本号数字
     */
    public double getPrinterHardwareVersionNumber() {
        // Same parsing as the software version: "-1" gives -1.0, and non-numeric text throws
        // NumberFormatException.
        return Double.parseDouble(printerHardwareVersion);
    }

    /**
     * 设置硬件版本号
     *
     * @param printerHardwareVersion 硬件版本
     */
    public void setPrinterHardwareVersion(String printerHardwareVersion) {
        this.printerHardwareVersion = printerHardwareVersion;
    }

    /**
     * 获取打印头宽度
     *
     * @return 打印头宽度
     */
    public int getPrinterHeadWidth() {
        return printerHeadWidth;
    }

    /**
     * 设置打印头宽度
     */
    public void setPrinterHeadWidth(int printerHeadWidth) {
        this.printerHeadWidth = printerHeadWidth;
    }

    /**
     * @return 打印精度
     */
    public int getPrintingAccuracy() {
        return printingAccuracy;
    }

    /**
     * 设置打印精度
     */
    public void setPrintingAccuracy(int printingAccuracy) {
        this.printingAccuracy = printingAccuracy;
    }

    /**
     * 获取打印头位置
     *
     * @return get print head alignment
     */
    public int getPrintHeadAlignment() {
        return printHeadAlignment;
    }

    /**
     * 设置打印头位置
     *
     * @param printHeadAlignment print head alignment
     */
    public void setPrintHeadAlignment(int printHeadAlignment) {
        this.printHeadAlignment = printHeadAlignment;
    }

    /**
     * @return 是否支持读取RFID
     */
    public boolean isSupportRfid() {
        return isSupportRfid;
    }

    /**
     * 设置是否支持RFID
     *
     * @param isSupportRfid 是否支持读RFID
     */
    public void setSupportRfid(boolean isSupportRfid) {
        // This flag covers reading only; writing is tracked separately in
        // isPrinterSupportrWriteRfid, and the two flags are set independently.
        this.isSupportRfid = isSupportRfid;
    }

    /**
     * @return 打印机是否支持写RFID
     */
    public boolean isPrinterSupportrWriteRfid() {
        return isPrinterSupportrWriteRfid;
    }

    /**
     * @param printerSupportrWriteRfid 设置是否支持写RFID
     */
    public void setPrinterSupportrWriteRfid(boolean printerSupportrWriteRfid) {
        isPrinterSupportrWriteRfid = printerSupportrWriteRfid;
    }

    /**
     * @return 是否支持获取打印机信息
     */
    public int getIsSupportGetPrinterInfo() {
        // Unlike the other numeric fields, this one starts at -3 rather than -1, both on a new
        // object and after refreshData.
        return isSupportGetPrinterInfo;
    }

    /**
     * isSupportGetPrinterInfo
     *
     * @param isSupportGetPrinterInfo isSupportGetPrinterInfo
     */
    public void setIsSupportGetPrinterInfo(int isSupportGetPrinterInfo) {
        this.isSupportGetPrinterInfo = isSupportGetPrinterInfo;
    }


    @Override
    public String toString() {
        // Prints the eight capability fields only; electricLevel and supportColor are not
        // included.
        return "PrinterInfo{" +
                "printerSoftwareVersion='" + printerSoftwareVersion + '\'' +
                ", printerHardwareVersion='" + printerHardwareVersion + '\'' +
                ", printerHeadWidth=" + printerHeadWidth +
                ", printingAccuracy=" + printingAccuracy +
                ", printHeadAlignment=" + printHeadAlignment +
                ", isSupportRfid=" + isSupportRfid +
                ", isSupportGetPrinterInfo=" + isSupportGetPrinterInfo +
                ", isPrinterSupportrWriteRfid=" + isPrinterSupportrWriteRfid +
                '}';
    }

    /**
     * Resets the eight capability fields to the values their declarations use, including -3 for
     * isSupportGetPrinterInfo; electricLevel and supportColor keep their current values.
     */
    public void refreshData() {
        this.printerSoftwareVersion = "-1";
        this.printerHardwareVersion = "-1";
        this.printerHeadWidth = -1;
        this.printingAccuracy = -1;
        this.printHeadAlignment = -1;
        this.isSupportRfid = false;
        this.isSupportGetPrinterInfo = -3;
        this.isPrinterSupportrWriteRfid = false;
    }

    /**
     * Copies the eight capability fields from another instance; passing null throws
     * NullPointerException at the first getter call, before any field changes.
     */
    public void setData(PrinterInfo printerInfo) {
        this.printerSoftwareVersion = printerInfo.getPrinterSoftwareVersion();
        this.printerHardwareVersion = printerInfo.getPrinterHardwareVersion();
        this.printerHeadWidth = printerInfo.getPrinterHeadWidth();
        this.printingAccuracy = printerInfo.getPrintingAccuracy();
        this.printHeadAlignment = printerInfo.getPrintHeadAlignment();
        this.isSupportRfid = printerInfo.isSupportRfid;
        this.isSupportGetPrinterInfo = printerInfo.isSupportGetPrinterInfo;
        this.isPrinterSupportrWriteRfid = printerInfo.isPrinterSupportrWriteRfid;
    }

    /**
     * Starts at 4, not -1, and is left unchanged by refreshData and setData.
     */
    public int getElectricLevel() {
        return electricLevel;
    }

    public void setElectricLevel(int electricLevel) {
        this.electricLevel = electricLevel;
    }

}
