/*
 * Provides a lazily created singleton print task. It sends the page size in dots and trims both
 * sides of the image by equal margins within a fixed 192-dot print width.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class BothSidesTrimPrinter extends PrintTaskB16 {
    public static BothSidesTrimPrinter instance;

    public static BothSidesTrimPrinter getInstance2() {
        if (instance == null) {
            synchronized (BothSidesTrimPrinter.class) {
                if (instance == null) {
                    instance = new BothSidesTrimPrinter();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageSize(PageData pageData) {
        // Any nonzero result from DataSend aborts the job with PrinterException 5642.
        int result = DataSend.sendPageSize(pageData.widthDots, pageData.heightDots, outputStream, inputStream, callback);
        if (result == 0) {

        } else {
            throw new JCPrinter.PrinterException(5642);

        }
    }



    @Override
    public int[] getMargins(int id, int printDirection, final double width1, final double mm2dot) {
        // Width and dot ratio are truncated to int before trimming. A positive result m yields {0,
        // m, 0, m}; for example, 12 gives {0,12,0,12}. Otherwise the result is four zeros.
        int margins = BitmapFileUtils.getTrimming(printDirection, (int) width1, (int) mm2dot, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (margins > 0)
            return new int[]{0, margins, 0, margins};
        return new int[4];
    }

    @Override
    public int getPrintWidth() {
        return 192;
    }


}
