/*
 * Lazily creates one shared protocol-V3 print task for a 192-pixel head at 8 dots per mm. Its
 * margins come from the both-sides trimming that BitmapFileUtils computes for the image.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class PrinterTypeBPrintTask extends ProtocolV3PrinterTask {

    public static PrinterTypeBPrintTask instance;

    public static PrinterTypeBPrintTask getInstance9() {
        if (instance == null) {
            synchronized (PrinterTypeBPrintTask.class) {
                if (instance == null) {
                    instance = new PrinterTypeBPrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * 打印头宽度（像素）
     */
    @Override
    public int getPrintWidth() {
        return 192;
    }


    @Override
    public int[] getMargins(int gap, int cutDirection, double pixelWidth, double pixelHeight) {
        int trimming = BitmapFileUtils.getTrimming(cutDirection, (int) pixelWidth, (int) pixelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        // A positive trimming fills the second and fourth slots, so trimming 12 gives {0, 12, 0,
        // 12}. Zero or negative trimming gives all-zero margins, and gap is ignored.
        return trimming > 0 ? new int[]{0, trimming, 0, trimming} : new int[]{0, 0, 0, 0};
    }

    /**
     * 每毫米点数 dpmm
     */
    @Override
    public float getDotsPerMm() {
        return 8f;
    }

}
