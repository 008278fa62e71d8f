/*
 * Keeps the bytes written but not yet read in buffer between start and end, guarded by the
 * LinkPipe's own monitor, which both streams lock and wait on. Writers append and wake readers;
 * readers block while nothing is unread and the pipe is open.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * One direction of a Bluetooth link to a stand-in device: a byte pipe whose ends outlive the
 * threads that use them (Robolectric's piped streams refuse writes once the last reading thread
 * has ended), so that one link serves job after job. Closing either end ends the link: the reader
 * sees the end of the stream once it has read what was sent, a writer gets an IOException.
 */
final class LinkPipe {
    private byte[] buffer = new byte[4096];
    private int start;
    private int end;
    private boolean closed;

    final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // The mask returns a byte of 0xFF as 255, apart from the -1 that marks the end of the
            // stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (LinkPipe.this) {
                // The loop re-checks after every wake-up, since notifyAll wakes every waiting
                // reader and another may already have taken the bytes.
                while (start == end && !closed) {
                    try {
                        LinkPipe.this.wait();
                    } catch (InterruptedException e) {
                        // An interrupt while waiting surfaces as InterruptedIOException, which
                        // lets the reading thread stop.
                        throw new InterruptedIOException();
                    }
                }
                // After close, unread bytes are still returned; only an empty, closed pipe reports
                // -1.
                if (start == end) {
                    return -1;
                }
                int n = Math.min(len, end - start);
                System.arraycopy(buffer, start, b, off, n);
                start += n;
                return n;
            }
        }

        @Override
        public int available() {
            synchronized (LinkPipe.this) {
                return end - start;
            }
        }

        @Override
        public void close() {
            LinkPipe.this.close();
        }
    };

    final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (LinkPipe.this) {
                if (closed) {
                    throw new IOException("link closed");
                }
                // When the bytes don't fit past end, the unread part moves to the front of a new
                // array of max(length, twice the needed size): with 4096 bytes, start 4000, end
                // 4090 and 100 to write, the size stays 4096, since 2 × 190 is 380, and end
                // becomes 90.
                if (end + len > buffer.length) {
                    byte[] grown = new byte[Math.max(buffer.length, (end - start + len) * 2)];
                    System.arraycopy(buffer, start, grown, 0, end - start);
                    end -= start;
                    start = 0;
                    buffer = grown;
                }
                System.arraycopy(b, off, buffer, end, len);
                end += len;
                LinkPipe.this.notifyAll();
            }
        }

        @Override
        public void close() {
            LinkPipe.this.close();
        }
    };

    /**
     * Either stream's close comes here; notifyAll releases blocked readers so they return what is
     * left and then -1.
     */
    private synchronized void close() {
        closed = true;
        notifyAll();
    }
}
