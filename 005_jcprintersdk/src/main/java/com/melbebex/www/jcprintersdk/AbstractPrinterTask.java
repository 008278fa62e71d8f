package com.melbebex.www.jcprintersdk;

/**
 * Abstract base class for printer tasks.
 */
public abstract class AbstractPrinterTask extends PrinterProvider {
}
