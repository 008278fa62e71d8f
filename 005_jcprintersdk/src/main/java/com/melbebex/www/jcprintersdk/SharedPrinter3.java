/*
 * Print-task singleton that keeps SharedPrinter's behaviour and changes only the page-size
 * command. At or beyond maxWidth the orientation is forced to 1, otherwise the task's own
 * orientation is used, and the size is sent while holding DataSend's shared send lock.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

public class SharedPrinter3 extends SharedPrinter {
    /**
     * Created lazily by getInstance, which repeats the null check inside the class lock so that
     * concurrent first calls create only one instance.
     */
    public static SharedPrinter3 instance;

    public static SharedPrinter3 getInstance() {
        if (instance == null) {
            synchronized (SharedPrinter3.class) {
                if (instance == null) {
                    instance = new SharedPrinter3();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageSize(PagePrintTask pageTask) {
        PageData pageData = (PageData) pageTask.data;
        int orientation;
        //页宽达到上限时方向固定为1
        if (pageData.width >= maxWidth){
            orientation = 1;
        } else {
            orientation = pageTask.orientation;
        }
        // Holding sendDataLock keeps this command from interleaving with other sends that share
        // the lock. A non-zero return becomes a PrinterException with code 5642, which ends the
        // page.
        synchronized (DataSend.sendDataLock) {
            if (DataSend.sendPageSize(pageData.width, pageData.height, orientation, 0, pageData.copies, printMode, labelType, this.printerType) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }
}
