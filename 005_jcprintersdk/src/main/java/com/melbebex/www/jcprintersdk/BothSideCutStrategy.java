/*
 * Supplies a 96-dot print width, 8 dots per millimetre and margins that trim the same amount from
 * both sides of the page, and keeps one shared instance that is created lazily under a class lock.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class BothSideCutStrategy extends ProtocolV3PrinterTask {
    public static BothSideCutStrategy instance;

    @Override
    public int getPrintWidth() {
        return 96;
    }

    @Override
    public int[] getMargins(int labelType, int density, double pageWidth, double pageHeight) {
        int trimming = BitmapFileUtils.getTrimming(density, (int) pageWidth, (int) pageHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        // If getTrimming returns zero or a negative value, nothing is cropped and all four margins
        // are zero.
        if (trimming > 0) {
            return new int[]{0, trimming, 0, trimming};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    public static BothSideCutStrategy getInstance() {
        if (instance == null) {
            synchronized (BothSideCutStrategy.class) {
                if (instance == null) {
                    instance = new BothSideCutStrategy();
                }
            }
        }
        return instance;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
