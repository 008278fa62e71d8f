/*
 * Print task with a fixed 96-dot width and 8 dots per millimetre. It trims the same amount from
 * the second and fourth margins of the image on top of the inherited ProtocolV3PrinterTask
 * behaviour. The shared instance is built lazily with double-checked locking.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class MarginPrintTask extends ProtocolV3PrinterTask {


    public static MarginPrintTask instance;

    public static MarginPrintTask getInstance3() {
        if (instance == null) {
            synchronized (MarginPrintTask.class) {
                if (instance == null) {
                    instance = new MarginPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public int getPrintWidth() {
        return 96;
    }


    @Override
    public int[] getMargins(int bitmapWidth, int bitmapHeight, double bitmapZoom, double labelSize) {
        // Zoom and label size are truncated to int before trimming, so 2.9 counts as 2. The trim
        // is worked out against the 96-dot width with cutting on both sides.
        int printWidthLast = BitmapFileUtils.getTrimming(bitmapHeight, (int) bitmapZoom, (int) labelSize, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        int mPrintRightMargin = 0;
        int mPrintDownMargin = 0;
        // A zero or negative trim leaves all four margins at 0. A positive trim fills the second
        // and fourth entries.
        if (printWidthLast > 0) {
            mPrintRightMargin = printWidthLast;
            mPrintDownMargin = printWidthLast;
        }
        return new int[]{0, mPrintRightMargin, 0, mPrintDownMargin};
    }


    @Override
    public float getDotsPerMm() {
        return 8.0F;
    }
}
