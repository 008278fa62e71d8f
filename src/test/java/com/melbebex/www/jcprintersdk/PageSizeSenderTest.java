package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PageSizeSenderTest {

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /** The printer answers with reply once something was sent. */
    private InputStream answering(final byte[] reply) {
        return new InputStream() {
            int pos;

            @Override
            public int available() {
                return sent.size() > 0 ? reply.length - pos : 0;
            }

            @Override
            public int read() {
                return available() > 0 ? reply[pos++] & 0xFF : -1;
            }
        };
    }

    private byte[] sizeFrame(int rows, int width, int copies) {
        PageData page = new PageData();
        page.widthDots = rows;
        page.heightDots = width;
        sent.reset();
        PageSizeSender sender = PageSizeSender.getInstance();
        sender.maxPacket = 100;
        sender.outputStream = sent;
        sender.inputStream = answering(PrintCommands.cmdPageSizeResponse);
        sender.sendPageSize(new PageQuantity(0, page, copies));
        return sent.toByteArray();
    }

    @Test
    public void aShortPageAnnouncesItsCopiesALongOneASingleCopyAndARefusalStopsThePage() {
        byte[] shortPage = sizeFrame(50, 30, 3);
        assertArrayEquals(new byte[]{0x55, 0x55, 0x13, 0x09, 0, 50, 0, 30, 0, 3, 0, 0, 0,
                (byte) (0x1a ^ 50 ^ 30 ^ 3), (byte) 0xAA, (byte) 0xAA}, shortPage);
        byte[] longPage = sizeFrame(100, 30, 3);
        assertEquals(1, longPage[9]);

        PageSizeSender sender = PageSizeSender.getInstance();
        sent.reset();
        sender.inputStream = answering(PrintCommands.cmdTypeZero);
        sender.callback = new PrintCallback() {
            public void onError(int code) { }
            public void onError(int code, int state) { }
            public void onBufferFree(int id, int page) { }
            public void onProgress(int page, int copy, HashMap<String, Object> info) { }
            public void onCancelJob(boolean cancelled) { }
        };
        try {
            sender.sendPageSize(new PageQuantity(1, new PageData(), 2));
            fail();
        } catch (JCPrinter.PrinterException e) {
            assertEquals(5642, e.errorCode);
        }
    }
}
