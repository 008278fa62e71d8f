/*
 * Sends a page's size in dots, its rotation and a density multiplier to the printer, as a lazily
 * created shared task.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

public class PageSizeSender extends ProtocolV4PrinterTask2 {

    public static PageSizeSender instance = null;

    public static PageSizeSender getInstance() {
        if (instance == null) {
            synchronized (PageSizeSender.class) {
                if (instance == null) {
                    instance = new PageSizeSender();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageSize(PageQuantity task) {
        // The task's data must be a PageData, or this cast throws ClassCastException before
        // anything is sent.
        PageData data = (PageData) task.data;
        int densityTimes;
        // Pages at or above maxPacket always send a density multiplier of 1; shorter pages use the
        // task's remaining copies.
        if (data.widthDots >= maxPacket) {
            densityTimes = 1;
        } else {
            densityTimes = task.remain;
        }
        // Holding DataSend.sendDataLock keeps this command from interleaving with other sends that
        // take the same lock on the shared streams.
        synchronized (DataSend.sendDataLock) {
            // Any nonzero result aborts the page with PrinterException 5642 and is not retried.
            if (DataSend.sendPageSize(data.widthDots, data.heightDots, densityTimes, 0, data.rotated, outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }
}
