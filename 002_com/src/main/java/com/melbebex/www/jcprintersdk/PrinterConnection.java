/*
 * Abstract contract for a printer link: it connects using an Android Context, reports whether it
 * is connected and ready, exposes its input and output streams, and disconnects.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class PrinterConnection {
    public abstract boolean connect(Context context);

    public abstract boolean isConnected();

    public abstract boolean isReady();

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    public abstract void disconnect();
}
