/*
 * Print task for a 576-dot width at 8 dots per millimetre that rejects labels below a minimum
 * size. getMargins checks either the zoom or the label size against getMinimumSize and throws if
 * it is too small. Otherwise it returns that minimum, converted by mm2Pix, as the first margin and
 * a right-side trim as the fourth.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class MinimumSizePrintTask extends BasePrintTask {


    public static MinimumSizePrintTask instance;

    public static MinimumSizePrintTask getInstance() {
        if (instance == null) {
            synchronized (MinimumSizePrintTask.class) {
                if (instance == null) {
                    instance = new MinimumSizePrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public int getPrintWidth() {
        return 576;
    }


    @Override
    public int[] getMargins(int bitmapWidth, int bitmapHeight, double bitmapZoom, double labelSize) {
        int mBitMapMaxValue = BitmapFileUtils.getTrimming(bitmapHeight, (int) bitmapZoom, (int) labelSize, BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth());
        double printSize = getMinimumSize(bitmapWidth);
        // When bitmapHeight is 90 or 270 the zoom is checked; otherwise the label size is checked.
        // Each case throws its own error code.
        if (bitmapHeight == 90 || bitmapHeight == 270) {
            if (bitmapZoom < printSize) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (labelSize < printSize) {
                throw new JCPrinter.PrinterException(6145);
            }
        }

        return new int[]{mm2Pix(printSize), 0, 0, mBitMapMaxValue};
    }

    /**
     * Only type 2 has a minimum, which is 6.0. getMargins passes bitmapWidth as the type, so any
     * other width gives 0, and the check cannot fail for non-negative sizes.
     */
    public double getMinimumSize(int type) {
        if (type == 2) {
            return 6.0;
        }
        return 0.0;
    }


    @Override
    public float getDotsPerMm() {
        return 8.0F;
    }
}
