package com.melbebex.www.jcprintersdk;

/**
 * <p>Description: PrinterLegacy<p>
 */

public class PrinterLegacy extends PrinterStatusQuery {

}
