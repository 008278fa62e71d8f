package com.syrovia.printer;

import com.syrovia.bluetooth.PrinterCallback;
import com.syrovia.data.DzPackage;

import java.io.InputStream;

/**
 * Passes every read callback to DzPrinter with this reader as the first argument.
 */
public final class PrinterStreamReader extends PrinterCallback
{
    private DzPrinter printer;

    public PrinterStreamReader(DzPrinter printer, InputStream stream) {
        super(stream);
        this.printer = printer;
    }

    @Override
    public final void onReadFinished()
    {
        printer.onReaderFinished(this);
    }

    @Override
    public final void onPackageReceived(DzPackage pkg)
    {
        printer.onReaderPackage(this, pkg);
    }

    @Override
    public final void onTextReceived(String text)
    {
        printer.onReaderText(this, text);
    }
}
