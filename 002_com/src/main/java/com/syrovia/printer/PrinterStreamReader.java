/*
 * A command stream reader that forwards its three callbacks to the printer, passing itself along:
 * closing goes to onReaderClosed, packages to onReaderPackage and command text to onReaderError.
 */
package com.syrovia.printer;

import com.syrovia.bluetooth.CommandStreamReader;
import com.syrovia.data.DzPackage;

import java.io.InputStream;

public final class PrinterStreamReader extends CommandStreamReader
{
    private DzPrinter printer;

    public PrinterStreamReader(DzPrinter printer, InputStream stream) {
        super(stream);
        this.printer = printer;
    }

    @Override
    public final void onStreamClosed()
    {
        printer.onReaderClosed(this);
    }

    @Override
    public final void onPackage(DzPackage pkg)
    {
        printer.onReaderPackage(this, pkg);
    }

    @Override
    public final void onCommand(String text)
    {
        printer.onReaderError(this, text);
    }
}
