package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.ralvedex.sdk.barcode.enumeration.InstructionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.RealTimeSystemClock;
import standin.StandInBluetoothDevice;
import standin.StandInCommandPrinter;
import standin.StandInDevice;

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

    private static class Recorder implements PrintCallback {
        final List<Integer> errors = new ArrayList<>();
        volatile int progress;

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

    /**
     * An app prints a label through JCPrintApi on a T2S printer: startPrintJob's density, paper
     * and print method reach it, and the label arrives dot for dot as the app's bitmap.
     */
    @Test
    @Config(shadows = {RealTimeSystemClock.class, StandInBluetoothDevice.class})
    public void aLabelPrintedThroughJCPrintApiArrivesAsTheBitmap() throws Exception {
        String mac = "DC:0D:30:00:00:53";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(mac)).setName("T2S-12345678");
        StandInCommandPrinter printer = new StandInCommandPrinter();
        printer.attachBluetooth(mac);
        JCPrintApi api = JCPrintApi.getInstance((Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(),
                new Class<?>[]{Callback.class}, (proxy, method, args) -> null));
        api.initSdk(RuntimeEnvironment.getApplication());
        assertEquals(0, api.connectBluetoothPrinter(mac));

        int[] pixels = new int[100 * 60];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 100, y = i / 100;
            pixels[i] = (x * 7 + y * 3) % 11 < 4 || y == 0 ? Color.BLACK : Color.WHITE;
        }
        Bitmap label = Bitmap.createBitmap(pixels, 100, 60, Bitmap.Config.ARGB_8888);
        AtomicBoolean committed = new AtomicBoolean();
        Recorder callback = new Recorder() {
            @Override
            public void onBufferFree(int page, int window) {
                if (page == 1 && committed.compareAndSet(false, true)) {
                    api.commitImageData(0, label, 12.5f, 7.5f, 1, 0, 0, 0, 0, "");
                }
            }
        };
        // density 12, gap paper (1), thermal transfer (2)
        api.startPrintJob(12, 1, 2, callback);
        for (int i = 0; i < 300 && callback.progress == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        try {
            assertTrue(api.endPrintJob());
        } finally {
            api.close();
        }

        assertEquals(12, printer.density);
        assertEquals('W', printer.paperMode);
        assertEquals(1, printer.printMethod);
        assertEquals(1, printer.labels.size());
        assertArrayEquals(StandInDevice.dotsOf(label), printer.labels.get(0).dots);
    }
}
