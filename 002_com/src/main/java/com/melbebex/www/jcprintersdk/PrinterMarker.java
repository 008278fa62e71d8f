/*
 * Empty marker interface with no methods; implementing it adds no behavior.
 */
package com.melbebex.www.jcprintersdk;

public interface PrinterMarker {
}
