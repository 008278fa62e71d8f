/*
 * Empty abstract subclass of PrinterComponentFactory that declares no members of its own.
 */
package com.melbebex.www.jcprintersdk;

public abstract class AbstractPrinterBase extends PrinterComponentFactory {

}
