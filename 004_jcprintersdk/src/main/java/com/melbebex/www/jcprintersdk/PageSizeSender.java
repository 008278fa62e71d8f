package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

public class PageSizeSender extends PrintSenderBase {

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
    public void sendPageSize(PagePrintTask task) {
        PageData data = (PageData) task.data;
        int densityTimes;
        // Pages at or above maxHeight always send a density multiplier of 1; shorter pages use the
        // task's times.
        if (data.height >= maxHeight) {
            densityTimes = 1;
        } else {
            densityTimes = task.times;
        }
        // Holding the shared send lock keeps this command from interleaving with other sends on
        // the same streams. A non-zero result becomes 5642.
        synchronized (DataSend.sendDataLock) {
            if (DataSend.sendPageSize(data.height, data.width, densityTimes, 0, data.pageOption, outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }
}
