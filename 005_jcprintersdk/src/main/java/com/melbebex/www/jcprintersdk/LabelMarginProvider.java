/*
 * Lazily created singleton that supplies label margins and print geometry, 864 dots wide at 11.81
 * dots per mm, to the ProtocolV4PrinterTask logic it extends.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class LabelMarginProvider extends ProtocolV4PrinterTask {
    public static LabelMarginProvider instance;

    /**
     * Created on the first call; later calls return the same object.
     */
    public static LabelMarginProvider getInstance() {
        if (instance == null) {
            synchronized (LabelMarginProvider.class) {
                if (instance == null) {
                    instance = new LabelMarginProvider();
                }
            }
        }
        return instance;
    }


    @Override
    public int[] getMargins(int labelType, int imgWidth, double imgWidthMM, double imgHeightMM) {
        // Left and right margins are 1 mm for labelType 2 and 0 otherwise, converted with mm2Pix.
        int leftMargin = mm2Pix(getScaleFactor(labelType));
        int rightMargin = mm2Pix(getScaleFactor(labelType));

        int topMargin;
        int bottomMargin;
        // Millimetre sizes are truncated before getTrimming runs, so 40.9 becomes 40; a result of
        // zero or less gives no top or bottom margin.
        int margin = BitmapFileUtils.getTrimming(imgWidth, (int) imgWidthMM, (int) imgHeightMM,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (margin > 0) {
            topMargin = margin;
            bottomMargin = margin;
        } else {
            topMargin = 0;
            bottomMargin = 0;
        }

        return new int[]{leftMargin, topMargin, rightMargin, bottomMargin};
    }

    /**
     * @param labelType
     * @return 左右余量，单位mm
     */
    public double getScaleFactor(int labelType) {
        if (labelType == 2) {//间隙纸的余量为1mm
            return 1;
        }
        return 0;
    }

    @Override
    public int getPrintWidth() {
        return 864;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81F;
    }

}
