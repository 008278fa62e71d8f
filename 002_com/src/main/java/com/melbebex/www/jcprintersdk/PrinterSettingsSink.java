package com.melbebex.www.jcprintersdk;

import com.ralvedex.sdk.barcode.enumeration.PaperMode;
import com.ralvedex.sdk.barcode.enumeration.PrinterDirection;

/**
 * 打印机 配置接口
 *
 */
public interface PrinterSettingsSink {
    /**
     * 设置浓度
     *
     * @param density 浓度
     */
    void setDensity(int density);

    /**
     * 设置纸张模式
     *
     * @param mode 纸张模式
     */
    void setPaperMode(PaperMode mode);

    /**
     * 设置摆纸
     *
     * @param direction 摆纸方向
     */
    void setDirection(PrinterDirection direction);

}
