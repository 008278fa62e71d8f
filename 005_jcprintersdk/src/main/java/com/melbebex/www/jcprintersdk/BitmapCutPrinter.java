/*
 * Holds the fixed geometry of one printer task (8 dots per mm, print width 576) and turns a cut
 * type, print direction, margin and feed into a trim array. It rejects a job whose margin or feed
 * is below the minimum its cut type needs. One shared instance is created lazily by getInstance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class BitmapCutPrinter extends ProtocolV3PrinterTask {

    public static BitmapCutPrinter instance;

    public static BitmapCutPrinter getInstance(){
        if(instance == null){
            synchronized (BitmapCutPrinter.class){
                if(instance == null){
                    instance = new BitmapCutPrinter();
                }
            }
        }
        return instance;
    }

    /**
     * Cut type 2 needs 6 mm; every other type needs 0, so its check in getMargins fails only for
     * negative input.
     */
    public double getMarginForType(int type) {
        switch (type) {
            default:
                return 0;
            case 2:
                return 6d;
        }
    }

    @Override
    public int[] getMargins(int cutType, int direction, double margin, double feed) {
        int min = BitmapFileUtils.getTrimming(direction, (int) margin, (int) feed, BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth());
        double mm = getMarginForType(cutType);
        switch (direction) {
            case 90:
            case 270:
                // Rotated jobs check margin, and every other direction checks feed; e.g. cut type
                // 2, direction 0, feed 4 throws 6145 because 4 < 6.
                if (margin < mm) {
                    throw new JCPrinter.PrinterException(6148);
                }
                break;
            default:
                if (feed < mm) {
                    throw new JCPrinter.PrinterException(6145);
                }
                break;
        }
        return new int[]{mm2Pix(mm), 0, 0, min};
    }

    @Override
    public float getDotsPerMm() {
        return 8f;
    }

    @Override
    public int getPrintWidth() {
        return 576;
    }
}
