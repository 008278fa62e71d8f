package com.melbebex.www.jcprintersdk.callback;

/**
 * @Description: 连接结果回调
 */
public interface Callback {

    /**
     * 连接成功回调
     *
     * @param SN        打印机SN码
     * @param printerId 打印机id
     */
    void onConnectSuccess(String SN, int printerId);

    /**
     * 连接断开回调
     **/
    void onDisConnect();

    /**
     * 电量变化回调
     *
     * @param electricity 电量
     */
    void onElectricityChange(int electricity);

    /**
     * 机盖状态回调
     *
     * @param type 机盖状态
     */
    void onCoverStatus(int type);

    /**
     * 纸张状态回调
     *
     * @param type 纸张状态
     */
    void onPaperStatus(int type);

    /**
     * 纸张rfid读取状态回调
     *
     * @param type 读取状态
     */
    void onRfidReadStatus(int type);

    /**
     * 碳带状态回调
     *
     * @param type 碳带状态
     */
    void onRibbonStatus(int type);

    /**
     * 碳带rfid读取状态回调
     *
     * @param type 读取状态
     */
    void onRibbonRfidReadStatus(int type);

    /**
     * 打印机固件异常
     */
    void onFirmErrors();
}
