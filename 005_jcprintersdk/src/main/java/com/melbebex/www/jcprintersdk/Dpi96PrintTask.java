/*
 * A ProtocolV3PrinterTask with a print width of 96 at 8 dots per mm. Its margins put the same
 * trimming value on both sides.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class Dpi96PrintTask extends ProtocolV3PrinterTask {

    public static Dpi96PrintTask instance;
    public static Dpi96PrintTask getInstance() {
        if (instance == null) {
            synchronized (Dpi96PrintTask.class) {
                if (instance == null) {
                    instance = new Dpi96PrintTask();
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
    public int[] getMargins(int copies, int angle, double xInMm, double yInMm) {
        int widthMm = (int)xInMm;
        int heightMm = (int)yInMm;

        // The X and Y values are cut to whole millimetres, and the 96 print width is passed as the
        // width limit.
        int tailTrimmingLengthMm = BitmapFileUtils.getTrimming(angle, widthMm, heightMm, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());

        // A positive trimming value goes into the second and fourth entries. Zero or a negative
        // value gives all zeros.
        if (tailTrimmingLengthMm > 0) {
            return new int[]{0, tailTrimmingLengthMm, 0, tailTrimmingLengthMm};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public float getDotsPerMm()
    {
        return 8.0f;
    }
}
