/*
 * Base for consumers that get a printer's input stream byte by byte: subclasses implement onByte
 * and may override the empty close hook.
 */
package com.syrovia.bluetooth;

import com.syrovia.common.Logger;

import java.io.InputStream;

/**
 * Takes the bytes of a printer's input stream one at a time; a reader thread reads the stream
 * until it ends and then calls {@link #onStreamClosed()}.
 */
public abstract class ByteStreamReader {
    public static final Logger log = Logger.getLogger("Bluetooth.Reader");

    /**
     * This class itself neither reads nor closes the stream.
     */
    public final InputStream input;

    public ByteStreamReader(InputStream input) {
        this.input = input;
    }

    public abstract void onByte(byte b);

    /** The stream has ended or failed; nothing more will be read. */
    public void onStreamClosed() {
    }
}
