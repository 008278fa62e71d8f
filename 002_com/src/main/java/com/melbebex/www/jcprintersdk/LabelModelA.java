/*
 * A single shared V4 print task for a head 384 dots wide at 8 dots per mm. Its margins combine a
 * top and bottom trim from BitmapFileUtils with a 1 mm margin in the third slot, which is added
 * only for labelType 2.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class LabelModelA extends ProtocolV4PrinterTask {

    /**
     * Set once by getInstance. Being public and static, it is shared by every caller.
     */
    public static LabelModelA  instance ;



    public static LabelModelA getInstance() {
        if (instance == null) {
            synchronized (LabelModelA.class) {
                if (instance == null) instance = new LabelModelA();
            }
        }
        return instance;
    }

    @Override
    public int[] getMargins(int labelType, int orientation, double labelWidthMm, double labelHeightMm) {
        // border
        int[] margins = null;
        // The label sizes are truncated to whole millimetres before the call, so 29.9 mm is passed
        // as 29. The result is used for both the second and fourth entries.
        int top = BitmapFileUtils.getTrimming(orientation, (int) labelWidthMm, (int) labelHeightMm,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (top > 0) {
            // The order is {0, trim, extra margin, trim}. A trim of 0 or less falls to the else
            // branch, which keeps only the extra margin.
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

    /**
     * labelType 2 is the only type given a 1 mm margin. All others get 0.
     */
    public double getMarginMm(int labelType) {
        if (labelType == 2) {
            return 1d;
        } else {
            return 0;
        }
    }


    @Override
    public int getPrintWidth() {
        return 384;
    }

    @Override
    public float getDotsPerMm() {
        return 8f;
    }
}
