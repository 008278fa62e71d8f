/*
 * Print task for a 640-dot head at 8 dots per mm, an 80 mm printable width, on the V3 protocol,
 * shared through getInstance. getMargins first rejects a page smaller than the orientation's page
 * scale, then returns trimming margins on both sides, with the page-scale margin at position 2.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * describe : The print task designed for V3 protocol wideheads
 */
public class WidePrintTask extends ProtocolV3PrinterTask {

    public static WidePrintTask instance = null;

    public static WidePrintTask getInstance() {
        if (instance == null) {
            synchronized (WidePrintTask.class) {
                if (instance == null) {
                    instance = new WidePrintTask();
                }
            }
        }
        return instance;
    }

    public double getPageScale(int orientation) {
        return orientation == 2 ? 1 : 0;
    }

    @Override
    public int[] getMargins(int orientation, int drawableWidth, double printWidth, double printHeight) {
        int t = BitmapFileUtils.getTrimming(drawableWidth, (int) printWidth, (int) printHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        double p = getPageScale(orientation);
        // For drawableWidth 90 or 270, printWidth is compared with the page scale; otherwise
        // printHeight is. For example, orientation 2 with printHeight 0.5 throws 6145.
        if (drawableWidth == 90 || drawableWidth == 270) {
            if (printWidth < p)
                throw new JCPrinter.PrinterException(6148);
        } else {
            if (printHeight < p)
                throw new JCPrinter.PrinterException(6145);
        }

        if (t > 0) {
            return new int[]{0, t, mm2Pix(getPageScale(orientation)), t};
        } else {
            return new int[]{0, 0, mm2Pix(getPageScale(orientation)), 0};
        }
    }

    @Override
    public float getDotsPerMm() {
        return 8f;
    }


    @Override
    public int getPrintWidth() {
        // 640 dots at the 8 dots per mm from getDotsPerMm give 80 mm; getMargins trims against
        // this width.
        return 640;
    }

}
