package com.melbebex.www.jcprintersdk.util;

public class UnitConversionUtil {
    /**
     * 将毫米转为像素
     *
     * @param mm  毫米值
     * @param dpi 打印机dpi
     * @return 返回毫米值对应的像素
     */
    public static int mm2pix(double mm, int dpi) {
        double tm = mm * dpi;
        // Rounds up unless tm is within 1e-10 above a whole number. 2.1 × 8 = 16.8 gives 17, and
        // 2.5 × 8 = 20 stays 20.
        double dif = tm - Math.floor(tm);
        return (int) (dif < 0.0000000001 ? tm : ((int) tm + 1));
    }

    /**
     * 将像素转为毫米
     *
     * @param pix 像素值
     * @param dpi 打印机dpi
     * @return 返回像素值对应的毫米
     */
    public static double pix2mm(int pix, int dpi) {
        // No rounding is applied: 17 pixels at 8 gives 2.125.
        return pix / (double) dpi;
    }
}
