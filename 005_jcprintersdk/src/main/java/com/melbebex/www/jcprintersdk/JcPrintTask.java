/*
 * A ThermalPrintTask that caps the page height it sends to the printer and builds margins from
 * both-side trimming. Its third margin entry always comes from getRatio(copies).
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class JcPrintTask extends ThermalPrintTask {

    public static JcPrintTask instance;

    public static ThermalPrintTask getInstance() {
        if (instance == null) {
            synchronized (JcPrintTask.class) {
                if (instance == null) {
                    instance = new JcPrintTask();
                }
            }
        }
        return instance;
    }
    /**
     * The height is capped at 384 dots, so a 500-dot page is sent as 384 and the width is sent
     * unchanged. A nonzero reply throws 5642.
     */
    @Override
    public void sendPageHeight(PageData page) {
        int h = page.heightDots;
        h = Math.min(384, h);

        int result = DataSend.sendPageSize(page.widthDots, h, outputStream, inputStream, callback);
        if (result != 0)
        {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public int[] getMargins(int copies, int angle, double positionX, double positionY) {
        int tailTrimmingLengthMm = BitmapFileUtils.getTrimming(angle, (int) positionX, (int) positionY, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        // The third entry converts getRatio(copies) to dots in both branches. The trimming value
        // fills the second and fourth entries only when it is positive.
        return tailTrimmingLengthMm > 0 ? new int[]{0, tailTrimmingLengthMm, mm2Pix(getRatio(copies)), tailTrimmingLengthMm} : new int[]{0, 0, mm2Pix(getRatio(copies)), 0};
    }
}
