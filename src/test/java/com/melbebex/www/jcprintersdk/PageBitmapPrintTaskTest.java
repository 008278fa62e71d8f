/*
 * Tests PageBitmapPrintTask through a PrinterCommander that reaches StandInCommandPrinter over the
 * Bluetooth shadow, where the printer records the settings and labels it reads. task() builds BPLZ
 * parts over the commander and hands both to the task; a test calls startJob with its callback and
 * then commitData with a PageQuantity, whose remain counts the copies not yet printed. The second
 * test goes through JCPrintApi's connect, commit and start instead, so settings and bitmap travel
 * the whole way.
 */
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
import com.ralvedex.sdk.barcode.enumeration.InstructionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.List;

import standin.RealTimeSystemClock;
import standin.StandInBluetoothDevice;
import standin.StandInCommandPrinter;
import standin.StandInDevice;

/**
 * A command-language page is sent copy by copy, after the printer's host status allows it; each
 * copy waits for the printer's page report, whose flag and status bytes decide between going on
 * and stopping with an error.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBitmapPrintTaskTest {

    private static PageBitmapPrintTask task(PrinterCommander commander) {
        InstructionParts.InstructionPartsBuilder builder = new InstructionParts.InstructionPartsBuilder();
        builder.setSource(commander);
        builder.setInstructionType(InstructionType.BPLZ);
        return new PageBitmapPrintTask(builder.getParts(), commander);
    }

    /** A commander connected over the Bluetooth shadow to the stand-in printer attached at `mac`. */
    private static PrinterCommander connectedTo(StandInCommandPrinter printer, String mac) throws Exception {
        // The printer attaches first so the commander's connectSocket finds it; the encoding is
        // set before the socket is opened.
        printer.attachBluetooth(mac);
        PrinterCommander commander = new PrinterCommander(BluetoothAdapter.getDefaultAdapter(), mac);
        commander.encoding = "UTF-8";
        commander.connectSocket();
        return commander;
    }

    @Test
    @Config(shadows = {RealTimeSystemClock.class, StandInBluetoothDevice.class})
    public void aHeldStatusStopsThePageWithItsError() throws Exception {
        // the head is up: the host status refuses the page before anything is sent
        StandInCommandPrinter printer = new StandInCommandPrinter();
        printer.status0 = 0x04;
        PageBitmapPrintTask task = task(connectedTo(printer, "00:11:22:33:44:66"));
        RecordingPrintCallback callback = new RecordingPrintCallback();
        task.startJob(callback, null, null);
        PageQuantity page = new PageQuantity(1, Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888), 3);
        task.commitData(page, null, null);
        // The only report is error 256, and remain stays 3 because no copy was printed.
        assertEquals(List.of("error 256"), callback.told);
        assertEquals(3, page.remain);

        // a status the host status doesn't tell stops the label, and its report gives the error
        printer = new StandInCommandPrinter();
        printer.status0 = 0x10;
        task = task(connectedTo(printer, "00:11:22:33:44:67"));
        callback = new RecordingPrintCallback();
        task.startJob(callback, null, null);
        page = new PageQuantity(1, Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888), 3);
        task.commitData(page, null, null);
        // This status gives error 768 from the page report; no copy is counted and no label is
        // stored.
        assertEquals(List.of("error 768"), callback.told);
        assertEquals(3, page.remain);
        assertTrue(printer.labels.isEmpty());
    }

    /**
     * An app prints a label of two copies through JCPrintApi on a T2S printer: startPrintJob's
     * density, paper and print method reach it, and each copy arrives, after the report of the one
     * before, dot for dot as the app's bitmap.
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
            // Row 0 is fully black and the rest follow (7x + 3y) % 11 < 4, so misplaced dots or
            // rows show in the comparison.
            pixels[i] = (x * 7 + y * 3) % 11 < 4 || y == 0 ? Color.BLACK : Color.WHITE;
        }
        Bitmap label = Bitmap.createBitmap(pixels, 100, 60, Bitmap.Config.ARGB_8888);
        RecordingPrintCallback callback = new RecordingPrintCallback();
        // 100 x 60 dots at 8 dots a mm gives 12.5 x 7.5 mm; the label is committed once with 2
        // copies.
        callback.commitOnce(() -> api.commitImageData(0, label, 12.5f, 7.5f, 2, 0, 0, 0, 0, ""));
        // density 12, gap paper (1), thermal transfer (2)
        api.startPrintJob(12, 1, 2, callback);
        // 1/2 is the second copy's report, the last of the job.
        callback.await("1/2");
        try {
            assertTrue(api.endPrintJob());
        } finally {
            // Closing in finally releases the connection even when endPrintJob fails.
            api.close();
        }

        // The settings arrive changed in form: density 12 as 12, paper 1 as 'W' and print method 2
        // as 1.
        assertEquals(12, printer.density);
        assertEquals('W', printer.paperMode);
        assertEquals(1, printer.printMethod);
        assertEquals(2, printer.labels.size());
        // Each copy is sent as its own label of one copy, so two labels are recorded, the second
        // matching the bitmap dot for dot.
        assertEquals(1, printer.labels.get(1).copies);
        assertArrayEquals(StandInDevice.dotsOf(label), printer.labels.get(1).dots);
    }
}
