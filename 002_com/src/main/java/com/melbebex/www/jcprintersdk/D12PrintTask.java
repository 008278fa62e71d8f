/*
 * Version 4 protocol print task for an 864-dot-wide head at 11.81 dots/mm, adding its own trim
 * margins and error-code remapping.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class D12PrintTask extends ProtocolV4PrinterTask {
    public static D12PrintTask instance;

    public static D12PrintTask getInstance() {
        if (instance == null) {
            synchronized (D12PrintTask.class) {
                if (instance == null) {
                    instance = new D12PrintTask();
                }
            }
        }
        return instance;
    }


    /**
     * 获取裁切边距信息
     *
     * @param trimTiming 裁切时机
     * @param heightDot  图片高度
     * @param trimMm     标识裁切长度（mm）
     * @param dpi        打印机分辨率（dot/mm）
     * @return 边距信息
     */
    @Override
    public int[] getMargins(int trimTiming, int heightDot, double trimMm, double dpi) {
        // A positive trim goes to positions 1 and 3, otherwise 0; positions 0 and 2 get mm2Pix(1)
        // when trimTiming is 2 and 0 for any other timing.
        int trimming = BitmapFileUtils.getTrimming(heightDot, (int) trimMm, (int) dpi,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimming > 0) {
            return new int[]{mm2Pix(getMarginMm(trimTiming)), trimming,
                    mm2Pix(getMarginMm(trimTiming)), trimming};
        } else {
            return new int[]{mm2Pix(getMarginMm(trimTiming)), 0,
                    mm2Pix(getMarginMm(trimTiming)), 0};
        }
    }

    public double getMarginMm(int trimTiming) {
        if (trimTiming == 2) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getPrintWidth() {
        // 864 dots at 11.81 dots/mm is about 73.2 mm.
        return 864;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }


    @Override
    public void onPrinterError(JCPrinter.PrinterException error) {

        // Because this is an else-if chain, 4352 becomes 3840 and stops there, while a 3840
        // received from the printer becomes 3072.
        if (error.errorCode == 4352) {
            error.errorCode = 3840;
        } else if (error.errorCode == 3584) {
            error.errorCode = 3328;
        } else if (error.errorCode == 3840) {
            error.errorCode = 3072;
        } else if (error.errorCode == 2560) {
            error.errorCode = 5120;
        }
        handleException(error);
    }
}
