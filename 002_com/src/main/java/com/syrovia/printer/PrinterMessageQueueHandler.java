/*
 * An Android Handler that turns message 2 into printer message 805306368 and ignores every other
 * message.
 */
package com.syrovia.printer;

import android.os.Handler;
import android.os.Message;

public final class PrinterMessageQueueHandler extends Handler
{
    private DzPrinter printer;

    public PrinterMessageQueueHandler(DzPrinter printer) {
        this.printer = printer;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (message.what == 2) {
            printer.sendEmptyMessage(805306368);
        }
    }
}
