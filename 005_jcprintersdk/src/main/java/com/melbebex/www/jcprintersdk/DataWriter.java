/*
 * Accepts text, raw bytes or tag-labelled bytes for output, and flushes buffered output.
 */
package com.melbebex.www.jcprintersdk;

import java.io.IOException;

public interface DataWriter {
    void writeText(String text);
    void writeBytes(byte[] buffer);
    int writeBytesWithTag(byte[] buffer, String msgTag);
    void flush() throws IOException;
}
