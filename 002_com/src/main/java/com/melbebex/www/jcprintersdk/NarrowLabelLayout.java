/*
 * Print task on PrintTaskB16 with a 192-dot print width, shared process-wide through
 * getInstance15. It fails the job when the page size is not accepted, and trims the image equally
 * on both sides.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class NarrowLabelLayout extends PrintTaskB16 {

    public static NarrowLabelLayout instance;

    public static NarrowLabelLayout getInstance15() {
        if (instance == null) {
            synchronized (NarrowLabelLayout.class) {
                if (instance == null) {
                    instance = new NarrowLabelLayout();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageSize(PageData pageData) {
        //判断当前打印页纸张大小设置是否成功
        int integer = DataSend.sendPageSize(pageData.widthDots, pageData.heightDots, outputStream, inputStream, callback);
        // Any non-zero result from the page-size send aborts the job with PrinterException 5642
        // instead of returning it.
        if(integer != 0){
            throw new JCPrinter.PrinterException(5642);
        }
    }


    @Override
    public int getPrintWidth() {
        // This width is also the limit passed to getTrimming in getMargins.
        return 192;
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
        // images and label are truncated to int, and cuttingPosition is not used. A positive trim
        // fills indexes 1 and 3, so s = 8 gives {0,8,0,8}; zero or less gives all zeros.
        int  s =  BitmapFileUtils.getTrimming(separationGap, (int)images,(int) label, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (s > 0) {
            return new int[]{0, s, 0, s};
        }

        return new int[]{0, 0, 0, 0};
    }
}
