/*
 * Configures a ProtocolV4PrinterTask for a print width of 128 and 11.81 dots per mm, with trimming
 * applied equally on both sides, and provides one shared instance created on first use.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class TrimmingPrintTask extends ProtocolV4PrinterTask {
    public static TrimmingPrintTask instance;

    public static TrimmingPrintTask getInstance() {
        if (instance == null) {
            synchronized (TrimmingPrintTask.class) {
                if (instance == null) {
                    instance = new TrimmingPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageInfo(PageQuantity pageQuantity) {
        super.sendPageInfo(pageQuantity);
    }

    @Override
    public void onPrinterError(JCPrinter.PrinterException exception) {
        // Error code 4352 is rewritten to 3840 before the base handler sees it; every other code
        // passes through unchanged.
        if (exception.errorCode == 4352) {
            exception.errorCode = 3840;
        }
        super.handleException(exception);
    }

    @Override
    public int getPrintWidth() {
        return 128;
    }

    @Override
    public int[] getMargins(int height, int trimmingBorderType, double labelWidth, double labelHeight) {
        // labelWidth and labelHeight are truncated to int. A non-positive trimming gives zero
        // margins; otherwise it fills the second and fourth slots, so trimming 8 gives {0, 8, 0,
        // 8}.
        int trimming = BitmapFileUtils.getTrimming(trimmingBorderType, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        int trim = 0;
        if (trimming > 0) {
            trim = trimming;
        }
        return new int[]{0, trim, 0, trim};
    }

    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }
}
