/*
 * Supplies a shared B21PrintTask variant with fixed figures: a print width of 576, 8 dots per mm
 * and a 6 mm minimum label length at speed 2. getMargins gets a trimming value from
 * BitmapFileUtils and throws when the label is below that minimum on the side checked for its
 * rotation.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class FixedWidthPrinterModel extends B21PrintTask {

    public static FixedWidthPrinterModel instance;

    /**
     * The second null check runs under the class lock, so two racing first callers still construct
     * only one object.
     */
    public static FixedWidthPrinterModel getInstance6(){
        if (instance == null){
            synchronized (FixedWidthPrinterModel.class){
                if(instance == null){
                    instance = new FixedWidthPrinterModel();
                }
            }
        }
        return instance;
    }

    @Override
    public double getMediaScale(int printSpeed) {
        // Only speed 2 yields a minimum; every other speed returns 0, which lets any non-negative
        // size pass the checks in getMargins.
        if (printSpeed == 2) {
            return 6.0;
        }
         return 0;
    }

    @Override
    public int[] getMargins(int printSpeed, int imageRotate, double widthB, double heightB) {
        int[] margins = new int[4];
        int trimming = BitmapFileUtils.getTrimming(imageRotate,
                (int) widthB,
                (int) heightB,
                BitmapFileUtils.CUTTING_POSITION_RIGHT,
                getPrintWidth());
        double beep = getMediaScale(printSpeed);
        if (imageRotate == 90 || imageRotate == 270) {
            //横向打印
            if (widthB < beep) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            //正向打印
            if (heightB < beep) {
                throw new JCPrinter.PrinterException(6145);
            }
        }
        // Only slots 0 and 3 are filled and slots 1 and 2 stay 0; at speed 2 slot 0 holds
        // mm2Pix(6.0).
        margins[0] = mm2Pix(beep);
        margins[3] = trimming;
        return margins;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }

    @Override
    public int getPrintWidth() {
        // At the 8 dots per mm reported above, 576 dots correspond to 72 mm.
        return 576;
    }

}
