package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.ralvedex.sdk.barcode.enumeration.InstructionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A command-language page is sent copy by copy; each copy waits for the printer's page report,
 * whose flag and status bytes decide between going on and stopping with an error.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBitmapPrintTaskTest {

    /** Answers every closing ^PQ with the given page report. */
    private static PrinterCommander printerReporting(String report) throws IOException {
        PrinterCommander commander = new PrinterCommander(BluetoothAdapter.getDefaultAdapter(), "00:11:22:33:44:66");
        commander.encoding = "UTF-8";
        PipedInputStream replies = new PipedInputStream(4096);
        PipedOutputStream printer = new PipedOutputStream(replies);
        commander.inputStream = replies;
        commander.outputStream = new ByteArrayOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                if (new String(b, off, len, StandardCharsets.ISO_8859_1).startsWith("^PQ")) {
                    try {
                        printer.write(("\u0002" + report + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        };
        return commander;
    }

    private static final class Recorder implements PrintCallback {
        final List<Integer> errors = new ArrayList<>();
        int progress;

        @Override public void onError(int code) { errors.add(code); }
        @Override public void onError(int precent, int position) { }
        @Override public void onBufferFree(int id, int page) { }
        @Override public void onProgress(int percent, int position, HashMap<String, Object> textMap) { progress++; }
        @Override public void onCancelJob(boolean b) { }
    }

    private static PageBitmapPrintTask task(PrinterCommander commander) {
        InstructionParts.InstructionPartsBuilder builder = new InstructionParts.InstructionPartsBuilder();
        builder.setSource(commander);
        builder.setInstructionType(InstructionType.BPLZ);
        return new PageBitmapPrintTask(builder.getParts(), commander);
    }

    @Test
    public void everyCopyWaitsForItsReport() throws Exception {
        PrinterCommander commander = printerReporting("00001 0 00 00");
        PageBitmapPrintTask task = task(commander);
        Recorder callback = new Recorder();
        task.startJob(callback, null, null);
        PageQuantity page = new PageQuantity(1, Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888), 2);
        task.commitData(page, null, null);
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinished());
        assertEquals(2, callback.progress);
        assertTrue(callback.errors.isEmpty());
        String sent = commander.outputStream.toString();
        assertEquals(2, sent.split("\\^PQ1,,1\\^XZ", -1).length - 1);
    }

    @Test
    public void aFlaggedReportStopsWithItsStatus() throws Exception {
        // flag 1, first status byte 0x04: the cover is open
        PageBitmapPrintTask task = task(printerReporting("00000 1 04 00"));
        Recorder callback = new Recorder();
        task.startJob(callback, null, null);
        PageQuantity page = new PageQuantity(1, Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888), 3);
        task.commitData(page, null, null);
        assertEquals(List.of(256), callback.errors);
        assertEquals(3, page.remain);
    }
}
