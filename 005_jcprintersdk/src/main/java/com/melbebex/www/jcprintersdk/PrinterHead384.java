/*
 * Singleton print task for a print head whose getMaxWidth is 384 and getDpi is 8. It caps
 * heightDots at 384 before sending the page size and needs code 0 back. Its margins keep nothing
 * at the top, trim left and right equally when BitmapFileUtils reports trimming, and reserve 1 mm
 * at the bottom in print mode 2.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * description: 最大打印宽度为384像素的打印任务
 */
public class PrinterHead384 extends ProtocolV2PrinterTask {
    public static PrinterHead384 instance;

    /**
     * Creates the instance once, under the class lock, and returns the same object afterwards.
     */
    public static PrinterHead384 getInstance() {
        if (instance == null) {
            synchronized (PrinterHead384.class) {
                if (instance == null) {
                    instance = new PrinterHead384();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageHeight(PageData pageData) {
        //宽度不超过384像素
        int pageWidth = Math.min(384, pageData.heightDots);
        // heightDots is capped at 384 and sent as the second size after widthDots (for example,
        // 600 becomes 384); a nonzero reply throws 5642.
        int code = DataSend.sendPageSize(pageData.widthDots, pageWidth, outputStream, inputStream, callback);
        if (code != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /**
     * description: 返回{上,左,下,右}的留边像素
     * @return int[]
     */
    @Override
    public int[] getMargins(int printMode, int rotate, double width, double height) {
        // The bottom margin is mm2Pix(1) in mode 2 and 0 otherwise; trimming of 0 or less gives
        // zero side margins.
        int trimming = BitmapFileUtils.getTrimming(rotate, (int)width, (int)height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trimming > 0) {//需要留边

            return new int[]{
                    0,
                    trimming,
                    mm2Pix(getMarginMm(printMode)),
                    trimming
            };
            //下方预留页边距,左右各留trimming的距离
        } else { //不需要留边
            return new int[]{
                    0,
                    0,
                    mm2Pix(getMarginMm(printMode)),
                    0
            };

        }

    }

    /**
     * description: 获取打印模式对应的页边距,模式2为1mm,其余为0
     * @return double
     */
    public double getMarginMm(int printMode) {
        if (printMode == 2) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getMaxWidth() {
        return 384;
    }

    @Override
    public float getDpi() {
        return 8;
    }

}
