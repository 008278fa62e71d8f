/*
 * Supplies page settings for one print task: a lazily created task kept in the static field shared
 * through D11PrintTask, page-size sending that turns any failure status into an exception, and
 * margins worked out from a trim against a fixed 192-dot print width.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class PageSettingsImpl extends D11PrintTask {

    /**
     * The instance lives in the field shared through D11PrintTask. If another subclass has already
     * filled it, that object is returned instead of a PageSettingsImpl.
     */
    public static D11PrintTask getInstance() {
        // The outer check skips the lock once the field is set, and the inner check stops two
        // threads that both saw null from creating two instances.
        if (D11PrintTask.instance == null) {
            synchronized (PageSettingsImpl.class) {
                if (D11PrintTask.instance == null) {
                    D11PrintTask.instance = new PageSettingsImpl();
                }
            }
        }
        return D11PrintTask.instance;
    }

    @Override
    public void sendPageSize(PageData printData) {
        // Any non-zero status raises error 5642, whether it is negative or positive.
        int pageResult = DataSend.sendPageSize(printData.widthDots, printData.heightDots, this.outputStream, inputStream, callback);
        if (pageResult == 0) {
            return;
        }
        throw new JCPrinter.PrinterException(5642);
    }

    @Override
    public int[] getMargins(int margins, int imageHeight, double real_width, double rela_height) {
        // Both sizes are cast to int, which drops fractions (57.9 becomes 57), before the trim is
        // computed.
        int result = BitmapFileUtils.getTrimming(imageHeight, (int) real_width, (int) rela_height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (result > 0) {
            // The trim goes into the second and fourth slots, and a result of 0 or less gives all
            // zeros.
            return new int[]{0, result, 0, result};
        }
        return new int[]{0, 0, 0, 0};
    }

    @Override
    public int getPrintWidth() {
        return 192;
    }
}
