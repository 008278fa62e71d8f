/*
 * Computes print margins in pixels for a 384-dot-wide printer by asking BitmapFileUtils how much
 * to trim from both sides, and adds an extra margin when quantity is 2. A single shared instance
 * is created lazily.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 根据两侧裁切计算打印的时候的Margin
 */
public class TrimmingMarginProvider extends ProtocolV3PrinterTask {
    public static TrimmingMarginProvider instance;

    /**
     * The instance is created on the first call, and later calls return the same object.
     */
    public static TrimmingMarginProvider getInstance() {
        if (instance == null) {
            synchronized (TrimmingMarginProvider.class) {
                if (instance == null) {
                    instance = new TrimmingMarginProvider();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getMargins(int quantity, int imageWidth, double contentWidthMm, double pageHeight) {
        // Content width and page height are truncated to whole numbers before the trimming lookup.
        // Trimming goes into indexes 1 and 3 only when it is positive, and index 2 always gets the
        // quantity margin.
        int trimming = BitmapFileUtils.getTrimming(imageWidth, (int) contentWidthMm, (int) pageHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        int[] margins = new int[4];
        if (trimming > 0) {
            margins[0] = 0;
            margins[1] = trimming;
            margins[2] = mm2Pix(getMarginMm(quantity));
            margins[3] = trimming;
        } else {
            margins[0] = 0;
            margins[1] = 0;
            margins[2] = mm2Pix(getMarginMm(quantity));
            margins[3] = 0;
        }
        return margins;
    }

    public double getMarginMm(int quantity) {
        // 1 mm when quantity is 2, otherwise 0.
        return quantity == 2 ? 1 : 0;
    }

    @Override
    public int getPrintWidth() {
        return 384;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
