/*
 * Thread that pulls bytes one at a time from the handler's input and hands each to onByte until
 * read() returns -1 or throws, logs which of the two ended it, then calls onStreamClosed once in
 * either case.
 */
package com.syrovia.bluetooth;

import java.io.IOException;

public final class StreamReaderThread extends Thread {
    private ByteStreamReader handler;

    public StreamReaderThread(ByteStreamReader handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            while (true) {
                final byte b;
                final int b_value;
                b_value = handler.input.read();
                b = (byte) b_value;
                if (b_value < 0) break;
                handler.onByte(b);
            }
            ByteStreamReader.log.warn("read() return -1.");
        } catch (IOException e) {
            ByteStreamReader.log.warn("read() exception!");
        }
        handler.onStreamClosed();
    }
}
