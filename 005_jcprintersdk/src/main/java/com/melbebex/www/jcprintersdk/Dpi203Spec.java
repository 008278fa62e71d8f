/*
 * Print task for a printer with a fixed 384-dot print width and 8 dots per mm, shared as a lazily
 * created singleton. getMargins trims the label to that width and returns four margin values, with
 * a shift for direction 2.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class Dpi203Spec extends ProtocolV3PrinterTask {

    public static Dpi203Spec instance;

    public static Dpi203Spec getInstance() {
        if (instance == null) {
            synchronized (Dpi203Spec.class) {
                if (instance == null) {
                    instance = new Dpi203Spec();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getMargins(int direction, int originLWidth, double labelWidth, double labelHeight) {
        // The label width and height are cut to int, so 40.9 becomes 40. The trim amount is
        // computed for both sides against getPrintWidth.
        int cutSlashNumber = BitmapFileUtils.getTrimming(
                originLWidth,
                (int) labelWidth,
                (int) labelHeight,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getPrintWidth());
        //补充空白区域
        int appendSlashNumber;
        // The second and fourth entries get the trim amount when it is positive, otherwise 0. A
        // trim of 16 gives {0, 16, shift, 16}, and a trim of -5 gives {0, 0, shift, 0}.
        if (cutSlashNumber > 0) {
            appendSlashNumber = cutSlashNumber;
            return new int[]{0,
                    appendSlashNumber,
                    mm2Pix(getOffsetFactor(direction)),
                    appendSlashNumber
            };
        } else {
            appendSlashNumber = 0;
            return new int[]{0,
                    appendSlashNumber,
                    mm2Pix(getOffsetFactor(direction)),
                    appendSlashNumber};
        }
    }

    //get the horizontal shift
    public double getOffsetFactor(int pristineDirection) {
        // Direction 2 gives a 1 mm shift, and every other value, 1 included, gives 0. mm2Pix
        // converts that value for the third margin.
        switch (pristineDirection) {
            case 1:
            default:
                return 0;
            case 2:
                return 1;
        }
    }

    @Override
    public int getPrintWidth() {
        // Fixed width in dots, which is also passed to the trimming call in getMargins.
        return 384;
    }

    @Override
    public float getDotsPerMm() {
        // 8 dots per mm, the same figure DetongPrinter uses for 203 dpi.
        return 8;
    }
}
