/*
 * Print task for a 96-dot print width at 8 dots per mm, whose margins come from trimming both
 * sides by the same amount. It builds on ProtocolV3PrinterTask and is shared through one lazily
 * created instance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class BothSidesPrintTask extends ProtocolV3PrinterTask {

    public static BothSidesPrintTask instance;

    public static BothSidesPrintTask getInstance() {
        if (BothSidesPrintTask.instance == null) {
            synchronized (BothSidesPrintTask.class) {
                if (BothSidesPrintTask.instance == null) {
                    BothSidesPrintTask.instance = new BothSidesPrintTask();
                }
            }
        }
        return BothSidesPrintTask.instance;
    }


    /**
     * 最大可打印区域
     *
     * @return 最大可打印区域
     */
    @Override
    public int getPrintWidth() {
        return 96;
    }


    @Override
    public int[] getMargins(int direction, int labelType, double pageWidth, double pageHeight) {
        // Trim for a both-sides cut against the 96-dot width.
        int tail = BitmapFileUtils.getTrimming(labelType, (int) pageWidth, (int) pageHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        // A zero or negative trim gives no margins; otherwise the same trim fills the second and
        // fourth positions, so both sides lose equal amounts.
        if (tail <= 0) {
            return new int[]{0, 0, 0, 0};
        } else {
            return new int[]{0, tail, 0, tail};
        }
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
