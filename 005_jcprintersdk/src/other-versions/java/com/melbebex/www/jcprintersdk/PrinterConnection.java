/*
 * Abstract link to a printer: subclasses open and close it, report its connection state and expose
 * its raw byte streams.
 */
package com.melbebex.www.jcprintersdk;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class PrinterConnection {
    public abstract void close();

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    public abstract boolean isConnected();

    public abstract void open();
}
