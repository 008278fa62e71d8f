/*
 * Print task for a 192-dot head at 8 dots per mm (24 mm), shared as one lazily built instance. Its
 * margins come from a both-sides trim computed by BitmapFileUtils.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class ThermalLabelTrimmer extends ProtocolV3PrinterTask {
    public static ThermalLabelTrimmer instance;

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
    public int getPrintWidth() {
        return 192;
    }

    @Override
    public int[] getMargins(int type, int length, double width, double height) {
        int trimming = BitmapFileUtils.getTrimming(length, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        // A positive trim fills slots 1 and 3 equally; zero or less gives all-zero margins.
        return trimming > 0 ? new int[]{0, trimming, 0, trimming} : new int[]{0, 0, 0, 0};
    }

    @Override
    public float getDotsPerMm() {
        return 8.0F;
    }
}
