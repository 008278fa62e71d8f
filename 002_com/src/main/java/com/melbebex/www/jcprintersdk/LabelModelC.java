/*
 * A single shared V4 print task for a head 640 dots wide at 8 dots per mm. getMargins first
 * rejects labels too small for the label type's margin, then builds the same {0, trim, margin,
 * trim} layout as the narrower models. An undersized label throws PrinterException instead of
 * returning margins.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class LabelModelC extends ProtocolV4PrinterTask {

    public static LabelModelC instance;

    public static LabelModelC getInstance() {
        if (instance == null) {
            synchronized (LabelModelC.class) {
                if (instance == null) instance = new LabelModelC();
            }
        }
        return instance;
    }




    /**
     * labelType 2 gives 1 mm and all other types give 0. So only type 2 labels can fail the size
     * check below.
     */
    public double getMarginMm(int labelType) {
        if (labelType == 2) {
            return 1d;
        } else {
            return 0;
        }
    }

    @Override
    public int[] getMargins(int labelType, int orientation, double labelWidthMm, double labelHeightMm) {
        // border
        int[] margins = null;
        // The trim is computed before validation. When validation throws, the trim is discarded.
        int top = BitmapFileUtils.getTrimming(orientation, (int) labelWidthMm, (int) labelHeightMm,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        double mm = getMarginMm(labelType);
        // At 90 or 270 degrees the width is compared with the margin, otherwise the height. For
        // example, with labelType 2 a 0.5 mm side throws 6148 or 6145. With other types mm is 0,
        // so no non-negative size fails.
        if (orientation == 90 || orientation == 270) {
            if (labelWidthMm < mm) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (labelHeightMm < mm) {
                throw new JCPrinter.PrinterException(6145);
            }
        }
        // The third entry is the pixel form of the same margin that was just validated.
        if (top > 0) {
            margins = new int[]{
                    0,
                    top,
                    mm2Pix(getMarginMm(labelType)),
                    top
            };
        } else {
            margins = new int[]{
                    0,
                    0,
                    mm2Pix(getMarginMm(labelType)),
                    0
            };
        }
        return margins;
    }


    @Override
    public int getPrintWidth() {
        return 640;
    }

    @Override
    public float getDotsPerMm() {
        return 8f;
    }
}
