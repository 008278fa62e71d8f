/*
 * A single shared V3 print task for a head 192 dots wide at 8 dots per mm. Its margins come only
 * from the BitmapFileUtils trim, with no extra margin for any label type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class LabelModelB extends ProtocolV3PrinterTask {

    public static LabelModelB instance;

    public static LabelModelB getInstance() {
        if (instance == null) {
            synchronized (LabelModelB.class) {
                if (instance == null) instance = new LabelModelB();
            }
        }
        return instance;
    }


    @Override
    public int getPrintWidth() {
        return 192;
    }

    @Override
    public int[] getMargins(int labelType, int orientation, double labelWidthMm, double labelHeightMm) {
        // border
        int[] margins = null;
        // The sizes are truncated to whole millimetres. labelType does not affect the result here.
        int top = BitmapFileUtils.getTrimming(orientation, (int) labelWidthMm, (int) labelHeightMm,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        // Only the second and fourth entries carry the trim. For example, a trim of 12 gives {0,
        // 12, 0, 12}, and a trim of 0 or less gives all zeros.
        if (top > 0) {
            margins = new int[]{
                    0,
                    top,
                    0,
                    top
            };
        } else {
            margins = new int[]{
                    0,
                    0,
                    0,
                    0
            };
        }
        return margins;
    }


    @Override
    public float getDotsPerMm() {
        return 8f;
    }
}
