package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * Singleton whose getDotsPerMm is 8 and whose width is 384.
 */
public class WideLabelLayout extends ProtocolV3PrinterTask {

    public static WideLabelLayout instance;

    /**
     * Creates the shared instance lazily, once, under the class lock.
     */
    public static WideLabelLayout getInstance() {
        if (instance == null) {
            synchronized (WideLabelLayout.class) {
                if (instance == null) {
                    instance = new WideLabelLayout();
                }
            }
        }
        return instance;
    }

    @Override
    public float getDotsPerMm() {
        return 8F;
    }

    @Override
    public int getPrintWidth() {
        return 384;
    }

    /**
     * 获取裁剪的四至边距
     *
     * @param cuttingPosition 裁剪位置
     * @param separationGap   分离间隙
     * @return 四至边距
     */
    @Override
    public int[] getMargins(int cuttingPosition, int separationGap, double images, double label) {
        int  m;
        // images and label are truncated to int first. The trim is measured against getPrintWidth(),
        // 384.
        m = BitmapFileUtils.getTrimming(separationGap, (int)images,(int) label, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());

        // A positive trim m fills indexes 1 and 3, for example m = 10 gives {0, 10, x, 10}. Index
        // 2 is mm2Pix(1.0) only for cutting position 2, otherwise mm2Pix(0.0).
        if (m > 0) {
            return new int[]{0, m, mm2Pix(getScaleFactor(cuttingPosition)), m};
        }

        return new int[]{0, 0,  mm2Pix(getScaleFactor(cuttingPosition)), 0};
    }

    public double getScaleFactor(int cuttingPosition) {
        if (cuttingPosition == 2) {
            return 1.0;
        }
        return 0.0;
    }

}
