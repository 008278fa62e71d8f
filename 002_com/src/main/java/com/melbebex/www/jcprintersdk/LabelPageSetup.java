/*
 * Shared print setup for a 576-dot-wide head at 8 dots per mm. getMargins checks that the label is
 * long enough for the chosen gap and returns the gap and the trimming in dots.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 打印管理类
 */
public class LabelPageSetup extends ProtocolV3PrinterTask
{
    public static LabelPageSetup instance;

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static LabelPageSetup getInstance()
    {
        if (instance == null)
        {
            synchronized (LabelPageSetup.class)
            {
                if (instance == null)
                {
                    instance = new LabelPageSetup();
                }
            }
        }

        return instance;
    }

    @Override
    public int getPrintWidth()
    {
        return 576;
    }

    @Override
    public float getDotsPerMm()
    {
        return 8.0f;
    }

    @Override
    public int[] getMargins(int gapType, int orient, double w, double h)
    {
        // Trimming is computed for a right-side cut against the 576-dot print width.
        int trimming = BitmapFileUtils.getTrimming(orient, (int) w, (int) h,
                BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth());

        double mm = getGapMm(gapType);

        // At 90 or 270 degrees the width is checked against the gap, otherwise the height; a label
        // that is too small throws a PrinterException with a separate code for each case.
        if ((orient == 90) || (orient == 270))
        {
            if (w < mm)
            {
                throw new JCPrinter.PrinterException(6148);
            }
        }
        else if (h < mm)
        {
            throw new JCPrinter.PrinterException(6145);
        }

        return new int[] { mm2Pix(mm), 0, 0, trimming };
    }

    public double getGapMm(int gapType)
    {
        // Only gap type 2 reserves 6 mm; every other type gets no gap, so the size checks pass for
        // any non-negative size.
        if (gapType == 2)
        {
            return 6.0;
        }
        return 0.0;
    }
}
