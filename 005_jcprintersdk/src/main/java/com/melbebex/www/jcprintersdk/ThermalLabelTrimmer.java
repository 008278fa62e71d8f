package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class ThermalLabelTrimmer extends BasePrinter {
    public static ThermalLabelTrimmer instance;

    /**
     * Created lazily, once, under the class lock.
     */
    public static ThermalLabelTrimmer getInstance() {
        if (instance == null) {
            synchronized (ThermalLabelTrimmer.class) {
                if (instance == null) {
                    instance = new ThermalLabelTrimmer();
                }
            }
        }
        return instance;
    }

    @Override
    public int getDotWidth() {
        return 192;
    }

    @Override
    public int[] getTrimmingMargins(int type, int length, double width, double height) {
        // Width and height are truncated to int. The same trim goes at index 1 and index 3 of the
        // margins; a trim of zero or less gives all zeros.
        int trimming = BitmapFileUtils.getTrimming(length, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getDotWidth());
        return trimming > 0 ? new int[]{0, trimming, 0, trimming} : new int[]{0, 0, 0, 0};
    }

    @Override
    public float getScale() {
        return 8.0F;
    }
}
