/*
 * A fixed-width print task kept as one lazily created shared instance. It sends the page size with
 * the height capped, and builds margins whose third slot always comes from getScaleFactor for the
 * rotation.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class FixedWidthPrintTask extends FixedPrintTaskBase {

    public static FixedWidthPrintTask instance;

    public static FixedPrintTaskBase getInstance() {
        if (instance == null) {
            synchronized (FixedWidthPrintTask.class) {
                if (instance == null) {
                    instance = new FixedWidthPrintTask();
                }
            }
        }
        return instance;

    }

    @Override
    public void sendPageSize(PageData mPrintData) {
        // 发送打印实际宽度指令
        int tmp=Math.min(384,mPrintData.heightDots);
        int pageSize=DataSend.sendPageSize(mPrintData.widthDots,tmp, outputStream, inputStream, callback);
        if(pageSize!=0) {
            // 设置宽度失败
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public int[] getMargins(int rotateAngle, int xPositionMm, double pageWidth, double pageHeight) {
        int trimming = BitmapFileUtils.getTrimming(xPositionMm, (int) pageWidth, (int) pageHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());

        // A positive trim fills the second and fourth slots; otherwise those slots stay 0.
        if(trimming > 0) {
            return new int[]{0, trimming, mm2Pix(getScaleFactor(rotateAngle)), trimming};
        } else {
            return new int[]{0, 0, mm2Pix(getScaleFactor(rotateAngle)), 0};
        }
    }
}
