/*
 * Describes a printer model with a fixed 384-dot print width and 8 dots per mm. It derives page
 * margins from a trim value on the right-hand side. Each page begins with a page-start
 * instruction, and if that instruction fails the job is stopped with an exception.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class B21PrintTask extends BasePrintTask {

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {

    }

    @Override
    public int getPrintWidth() {
        // Fixed print width in dots, also passed as the trim width in getMargins.
        return 384;
    }

    public double getMediaScale(int mediaType) {
        // Only media type 2 gets a 1.0 mm offset; every other type gets 0. getMargins passes this
        // value through mm2Pix to form the third margin.
        return mediaType == 2 ? 1.0 : 0;
    }

    @Override
    public int[] getMargins(int mediaType, int cutsResidue, double xDpi, double yDpi) {
        // Both resolutions are truncated to int before trimming, so a DPI of 203.9 is passed as
        // 203.
        int printHeight = BitmapFileUtils.getTrimming(cutsResidue, (int) xDpi, (int) yDpi, BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth());
        return new int[]{0, 0, mm2Pix(getMediaScale(mediaType)), printHeight};
    }

    @Override
    public float getDotsPerMm() {
        return 8.0f;
    }

    @Override
    public void sendPageStart() {
        int result = DataSend.printPageStartInstructionSend(outputStream, inputStream, 16, callback);
        if (result == 0) {
            PrintLog.logInfo("B21PrintTask", "sendPageStart", "页开始成功");
        } else {
            // printState is set to 4 before the exception is thrown, so the state change survives
            // even though the exception propagates to the caller.
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }
}
