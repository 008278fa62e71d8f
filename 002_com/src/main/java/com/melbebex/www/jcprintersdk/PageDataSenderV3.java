/*
 * Lazily created singleton DefaultPrintTask that changes only how the page size is sent. The
 * width, height and rotation come from the PageData carried inside a PageQuantity.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

public class PageDataSenderV3 extends DefaultPrintTask {
    public static PageDataSenderV3 instance;

    public static PageDataSenderV3 getInstance14(){
        if (instance == null) {
            synchronized (PageDataSenderV3.class) {
                if (instance == null) {
                    instance = new PageDataSenderV3();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageSize(PageQuantity pageQuantity){
        int remin;
        PageData data = (PageData) pageQuantity.data;
        // A page at least maxPacket dots wide sends a remaining count of 1 instead of
        // pageQuantity.remain.
        if(data.widthDots>=maxPacket){
            remin = 1;
        }else {
            remin = pageQuantity.remain;
        }
        // Synchronizes on DataSend.sendDataLock with other senders. A non-zero result from the
        // send becomes PrinterException 5642.
        synchronized (DataSend.sendDataLock) {
            if(DataSend.sendPageSize(data.widthDots, data.heightDots, remin, 0, data.rotated, outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }
}
