/*
 * Singleton print task for a print head whose getMaxWidth is 576 and getDpi is 8. Its margins trim
 * only the right side by the amount from BitmapFileUtils and, in print mode 2, reserve 6 mm at the
 * top. Before that, the page must be at least the margin in millimetres along one dimension chosen
 * by rotation.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * description: 最大打印宽度为576像素的打印任务
 */
public class PrinterHead576 extends ProtocolV2PrinterTask {
    public static PrinterHead576 instance;

    /**
     * Creates the instance once, under the class lock.
     */
    public static PrinterHead576 getInstance() {
        if (instance == null) {
            synchronized (PrinterHead576.class) {
                if (instance == null) {
                    instance = new PrinterHead576();
                }
            }
        }
        return instance;
    }

    /**
     * description: 返回{上,左,下,右}的留边像素
     * @return int[]
     */
    @Override
    public int[] getMargins(int printMode, int rotate, double width, double height) {
        int trimming = BitmapFileUtils.getTrimming(rotate, (int)width, (int)height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        double marginMm = getMarginMm(printMode);
        // Width is checked when rotate is 90 or 270, height otherwise, directly against
        // millimetres; for example, mode 2 with rotate 0 and height 5 throws 6145, while in other
        // modes the margin is 0.
        if (rotate == 90 || rotate == 270) {
            if (width < marginMm) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (height < marginMm) {
                throw new JCPrinter.PrinterException(6145);
            }
        }

        return new int[]{
                mm2Pix(marginMm),
                0,
                0,
                trimming
        };

    }


    @Override
    public float getDpi() {
        return 8;
    }

    @Override
    public int getMaxWidth() {
        return 576;
    }

    /**
     * description: 获取打印模式对应的页边距,模式2为6mm,其余为0
     * @return double
     */
    public double getMarginMm(int printMode) {
        if (printMode == 2) {
            return 6;
        } else {
            return 0;
        }
    }

}
