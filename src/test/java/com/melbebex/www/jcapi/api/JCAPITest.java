/*
 * Runs JCAPI end to end under Robolectric against a StandInPrinter reached through the shadowed
 * Bluetooth stack. connect() opens the link before each test, and close() shuts it afterwards.
 * Each test drives the API as an app would, then checks what the printer recorded (received
 * frames, density, printed pages, copies, firmware) or what JCAPI returns and renders. The printer
 * and its StandInPrintJob recorder are new for each test, while the callback's events list is
 * static and cleared first. Previews are checked pixel by pixel through darkBox, turning
 * millimetre positions into dot bounds at 8 dots per millimetre.
 */
package com.melbebex.www.jcapi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import com.melbebex.www.jcapi.util.BarCodeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInBluetoothDevice;
import standin.StandInFirmwareUpdate;
import standin.StandInPrintJob;
import standin.StandInPrinter;

/**
 * JCAPI as an app calls it, against the stand-in printer of protocol 0 over the Bluetooth shadow:
 * the settings and information it reads, the labels it prints (rebuilt by the printer from the row
 * frames), the progress of a label printer's copies, its sensors, a firmware update, and its label
 * drawing at 8 dots a millimetre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInBluetoothDevice.class)
public class JCAPITest {

    /**
     * The same address is given to the printer and to the shadow lookups, so the device JCAPI
     * opens is the one the printer listens as.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /** JCAPI keeps the callback of its first getInstance, so the events list outlives each test. */
    private static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * JUnit builds a new test instance per method, so each test starts with a new printer and a
     * new job recorder bound to it.
     */
    private final StandInPrinter printer = new StandInPrinter();
    /**
     * Collects the pages the printer rebuilds, their copy counts and whether the job was
     * cancelled.
     */
    private final StandInPrintJob job = StandInPrintJob.attach(printer);
    private JCAPI api;

    @Before
    public void connect() {
        // Cleared here because the static list would otherwise carry events from earlier tests.
        events.clear();
        printer.protocol = 0;
        printer.printerType = 256;  // type 1 in the one-byte form: a barcode printer
        printer.attachBluetooth(ADDRESS);
        // Each callback appends a short string to events, which the tests look up with contains.
        api = JCAPI.getInstance(RuntimeEnvironment.getApplication(), new JCAPI.CallBack() {
            public void onConnectSuccess() { events.add("connected"); }
            public void onConnectFail() { events.add("failed"); }
            public void disConnect() { events.add("disconnected"); }
            public void onAbnormalResponse(int code) { events.add("abnormal " + code); }
            public void electricityChange(int level) { events.add("battery " + level); }
        });
        // Permission, adapter state and bonding are all set before openPrinterByAddress, whose
        // result must be true for any test to run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setBondState(BluetoothDevice.BOND_BONDED);
        assertTrue(api.openPrinterByAddress(ADDRESS));
    }

    @After
    public void close() throws Exception {
        // The API is closed before the printer so the disconnect happens while the other end still
        // exists.
        api.close();
        printer.close();
    }

    @Test
    public void settingsAndInfoTravelAsXorFramesAndRepliesAreParsed() {
        assertTrue(events.contains("connected"));
        // printerType 256 is reported as device type 1, so the type is taken from the high byte.
        assertEquals(1, api.getDeviceType());
        assertEquals(5.14, api.getSoftWareVersion(), 1e-9);
        // The last byte is negative as a Java byte, yet the serial shows 200, so each byte is read
        // unsigned.
        printer.serialCode = new byte[]{1, 2, 3, 4, (byte) 200};
        assertEquals("1-2-3-4-200", api.getDeviceSn());

        assertTrue(api.setPrintDensity(4));
        assertEquals(4, printer.density);
        assertEquals(4, api.getPrintDensity());
        // Density 6 is refused before anything is sent: the count of frames the printer received
        // stays the same.
        int sent = printer.received.size();
        assertFalse(api.setPrintDensity(6));
        assertEquals(sent, printer.received.size());
        // a reset brings back the density the printer left the factory with
        assertTrue(api.setPrinterReset());
        assertEquals(3, api.getPrintDensity());

        // a closed link carries nothing more, and the printer can be opened again
        api.close();
        assertTrue(events.contains("disconnected"));
        sent = printer.received.size();
        // After close, setters return false and put no frame on the link.
        assertFalse(api.isConnection());
        assertFalse(api.setPrintDensity(2));
        assertEquals(sent, printer.received.size());
        // Reopening the same address must work after an explicit close.
        assertTrue(api.openPrinterByAddress(ADDRESS));
        assertTrue(api.setPrintDensity(2));
        assertEquals(2, printer.density);
    }

    @Test
    public void advancedParametersAndSensorSamplesComeFromThePrinter() {
        // Voltages are carried in hundredths: 398 comes back as 3.98.
        printer.batteryVoltage = 398;
        // A negative temperature must survive the trip, so the field is signed.
        printer.ambientTemperature = -5;
        printer.battery = 2;
        // Group 0 holds voltages, temperatures, lid and power level; group 1 holds the print and
        // paper counters.
        JCAPI.PrinterParams status = api.getPrinterAdvancedParameters(0);
        assertEquals(3.98, status.getBatteryVoltage(), 1e-9);
        assertEquals(printer.reflectionVoltage / 100.0, status.getReflectionVoltage(), 1e-9);
        assertEquals(printer.penetrationVoltage / 100.0, status.getPenetrationVoltage(), 1e-9);
        assertEquals(-5, status.getAmbientTemperature());
        assertEquals(printer.mechanismTemperature, status.getMovementTemperature());
        assertEquals(0, status.getClosingState());
        assertEquals(2, status.getPowerLevel());
        JCAPI.PrinterParams counters = api.getPrinterAdvancedParameters(1);
        assertEquals(printer.labelsPrinted, counters.getPrintQuantity());
        assertEquals(printer.paperOffset, counters.getPaperDistance());
        assertEquals(printer.paperFed, counters.getPrintDistance());

        // one sample a millimetre over a 30 mm label and its 3 mm gap: light passes the gap
        List<List<Integer>> samples = api.generatePhotoelectricData();
        // Four sample lists, each 33 long: one sample per millimetre over 30 mm of label plus 3 mm
        // of gap.
        assertEquals(4, samples.size());
        assertEquals(33, samples.get(2).size());
        // Sample 31 lies in the gap (samples 30 to 32), where the reflection list reads the
        // printer's full reflection value.
        assertEquals(Integer.valueOf(printer.reflectionVoltage), samples.get(1).get(31));
        // Sample 29 is the last one on the label, where only half the penetration value passes;
        // sample 30 starts the gap at full value.
        assertEquals(Integer.valueOf(printer.penetrationVoltage / 2), samples.get(3).get(29));
        assertEquals(Integer.valueOf(printer.penetrationVoltage), samples.get(3).get(30));
    }

    @Test
    public void aLabelGoesOutAsRowFramesThatRebuildItsDots() {
        // A 20 x 10 mm label is 160 x 80 dots.
        api.startJob(20, 10, 0, 1);
        api.startPage();
        api.drawRectangle(2, 2, 16, 6, 0.5, 0, 0);
        api.drawRectangle(12, 4, 4, 2, 0.5, 0, 1);
        api.endPage();
        assertTrue(api.commitJob(1));
        assertTrue(api.endJob());

        StandInPrintJob.Page printed = job.pages.get(0);
        // 10 mm at 8 dots a millimetre gives 80 rows.
        assertEquals(80, printed.rows);
        Bitmap page = api.printPreview(0);
        int black = 0;
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 160; x++) {
                // Every dot the printer rebuilt must match a dark preview pixel (red below 128),
                // and the message names the failing x,y.
                assertEquals(x + "," + y, Color.red(page.getPixel(x, y)) < 128, printed.dots[y][x]);
                black += printed.dots[y][x] ? 1 : 0;
            }
        }
        assertTrue(black > 2 * 128);
    }

    @Test
    public void aLabelPrinterReportsEachCopyUntilTheJobIsDoneOrCancelledAndANextPageWaitsForThem() throws Exception {
        // printerType 512 is device type 2, the label printer that reports each copy.
        printer.printerType = 512;
        assertEquals(2, api.getDeviceType());
        List<Integer> progress = new CopyOnWriteArrayList<>();
        AtomicInteger completed = new AtomicInteger();
        JCAPI.PrintCallBack callBack = new JCAPI.PrintCallBack() {
            public void printStart() { }
            public void printProgress(int current) { progress.add(current); }
            public void printPageCompleted() { completed.incrementAndGet(); }
            public void pageNumberReceivingTimeout() { progress.add(-1); }
        };

        api.startJob(12, 20, 0, 1, 2);
        api.startPage();
        api.drawRectangle(1, 1, 10, 18, 0.5, 0, 1);
        api.endPage();
        assertTrue(api.commitJob(3, callBack));
        // Polls up to 500 times at 20 ms, about 10 s, for the page to complete.
        for (int i = 0; i < 500 && completed.get() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, completed.get());
        // The last progress report equals the copy count asked for.
        assertEquals(Integer.valueOf(3), progress.get(progress.size() - 1));
        assertTrue(api.endJob());
        assertEquals(3, job.pages.get(0).copies);

        progress.clear();
        api.startJob(12, 20, 0, 1, 2);
        api.startPage();
        api.endPage();
        // Fifty copies keep the printer busy long enough to cancel partway through.
        assertTrue(api.commitJob(50, callBack));
        for (int i = 0; i < 500 && progress.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(api.cancelJob());
        assertTrue(job.cancelled);
        int told = progress.size();
        // After 300 ms no further progress has arrived, and the page never completed, so completed
        // is still 1 from the first job.
        Thread.sleep(300);
        assertEquals(told, progress.size());
        assertTrue(progress.get(told - 1) < 50);
        assertEquals(1, completed.get());

        // A page or query committed while copies print waits for them, and each page completes.
        progress.clear();
        completed.set(0);
        // 25 mm is 200 rows, one block whose line check is read before the page end
        api.startJob(12, 25, 0, 1, 2);
        for (int copies = 2; copies <= 3; copies++) {
            api.startPage();
            // The last argument alternates 0 then 1 between the two pages.
            api.drawRectangle(1, 1, 10, 23, 0.5, 0, copies - 2);
            api.endPage();
            // the next page goes out while the printer still tells the copies of the first
            assertTrue(api.commitJob(copies, callBack));
        }
        // This query is committed while copies still print, so it waits for them rather than
        // breaking the progress sequence.
        assertEquals(2, api.getDeviceType());
        assertTrue(api.endJob());
        assertEquals(3, job.pages.get(job.pages.size() - 1).copies);
        // Progress counts across both pages of the job: 2 copies then 3 give 1 to 5.
        assertEquals(List.of(1, 2, 3, 4, 5), progress);
        assertEquals(2, completed.get());
    }

    @Test
    public void firmwareGoesOutBlockByBlockAndIsInstalled() throws Exception {
        // Records the firmware blocks the printer receives and installs.
        StandInFirmwareUpdate update = StandInFirmwareUpdate.attach(printer);
        byte[] firmware = new byte[450];
        // Fills the 450 bytes with i * 7, so a dropped, repeated or shifted block changes the
        // array.
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("firmware", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(firmware);
        }

        // A path that does not exist returns 1.
        assertEquals(1, api.sendUpdateFirmwareRequest("5.20", file.getPath() + ".missing"));
        // an empty file is read as no firmware at all, without waiting for bytes that never come
        File empty = File.createTempFile("firmware", ".bin");
        // Run on a daemon thread with a 10 s join, so a hang fails the assert below instead of
        // blocking the test run.
        Thread reading = new Thread(() -> api.sendUpdateFirmwareRequest("5.20", empty.getPath()));
        reading.setDaemon(true);
        reading.start();
        reading.join(10000);
        assertFalse(reading.isAlive());
        // A successful update returns 0, and the printer then reports the version sent with it.
        assertEquals(0, api.sendUpdateFirmwareRequest("5.20", file.getPath()));
        assertArrayEquals(firmware, update.firmware);
        assertEquals(5.20, api.getSoftWareVersion(), 1e-9);
    }

    @Test
    public void barcodeAndTextStayInTheirBoxesAndABarcodeAsWideAsThePageIsLeftOut() {
        // Code 128 of 8 digits: start, 4 pairs, check and stop modules.
        assertEquals(79, api.getBarCodeStandardWidth("12345678", 20));
        // Letters are refused for type 23 with -1.
        assertEquals(-1, api.getBarCodeStandardWidth("12ab", 23));
        // the content fix-up gives an empty UPC-E a default body, as it does every other type
        assertEquals("0000000", BarCodeUtils.barcodeContentFormat(22, ""));

        // A 40 x 30 mm page previews as 320 x 240 dots.
        api.startJob(40, 30, 0, 1);
        api.startPage();
        // Box from 2,2 mm sized 30 x 10 mm: dots 16 to 256 across and 16 to 96 down.
        api.drawBarCode("12345678", 20, 2, 2, 30, 10, 3, 0, 0);
        api.drawText("ABCDEFGHIJKLMNOP", 2, 12, 10, 8, 3, 0, 1f, 0, 0, 0, false, Typeface.DEFAULT);
        // This barcode spans the full 40 mm width at rows 168 to 208, and nothing of it may be
        // drawn.
        api.drawBarCode("12345678", 20, 0, 21, 40, 5, 0, 0, 0);
        api.endPage();
        Bitmap page = api.printPreview(0);

        assertEquals(320, page.getWidth());
        assertEquals(240, page.getHeight());
        int[] bars = darkBox(page, 0, 96);
        assertEquals(16, bars[0]);
        // The bars end within the last 8 dots before the box's right edge at 256.
        assertTrue(bars[1] > 16 + 240 - 8 && bars[1] < 16 + 240);
        // the bars end 3 mm above the box's bottom, where their caption stands
        assertEquals(16, bars[2]);
        // Rows 72 and 73, 7 mm into the box, are blank between the bars and the caption.
        assertNull(darkBox(page, 16 + 56, 16 + 58));
        assertTrue(bars[3] > 16 + 58 && bars[3] < 16 + 80);
        int[] text = darkBox(page, 96, 168);
        // The text is drawn in 2 to 12 mm across (dots 16 to 96) and 12 to 20 mm down (rows 96 to
        // 160), and must stay inside with some margin.
        assertTrue(text[0] >= 16 && text[1] < 16 + 80);
        assertTrue(text[2] > 96 + 8 && text[3] < 160 - 8);
        // Rows 168 to 240 hold only the full-width barcode, which was left out, so they are blank.
        assertNull(darkBox(page, 168, 240));
    }

    @Test
    public void eanCodesKeepTheirTypeNumbersAndABitmapGivenOneSideKeepsItsShape() {
        api.startJob(40, 30, 0, 1);
        api.startPage();
        // Type 23 is EAN-13 at 30 x 10 mm; type 24 below is EAN-8 at 20 x 8 mm, rows 112 to 176.
        api.drawBarCode("6901234567892", 23, 2, 2, 30, 10, 3, 0, 0);
        api.drawBarCode("96385074", 24, 2, 14, 20, 8, 3, 0, 0);
        Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        // Only the width of 4 mm is given; the height of 0 is worked out from the bitmap's shape.
        api.drawBitmap(picture, 2, 26, 4, 0, 0);
        api.endPage();
        Bitmap page = api.printPreview(0);

        int[] ean13 = darkBox(page, 0, 100);
        // EAN-13's right edge falls within the last 5 mm of its 30 mm box, and it stays above row
        // 96.
        assertTrue(ean13[0] >= 16 && ean13[1] > 16 + 200 && ean13[1] < 16 + 240 && ean13[3] < 16 + 80);
        int[] ean8 = darkBox(page, 100, 200);
        // EAN-8's right edge lies between 136 and 176 dots, and its bottom stays above its box's
        // bottom at 176.
        assertTrue(ean8[0] >= 16 && ean8[1] > 16 + 120 && ean8[1] < 16 + 160 && ean8[3] < 112 + 64);
        // 4 mm wide is 32 dots, so the 30 x 20 bitmap is 21 dots high
        assertArrayEquals(new int[]{16, 16 + 31, 208, 208 + 20}, darkBox(page, 200, 240));

        // 190 dots wide: the bars take their 95/106 share, 169 dots
        api.startJob(40, 30, 0, 1);
        api.startPage();
        api.drawBarCode("6901234567892", 23, 2, 2, 23.75, 10, 3, 0, 0);
        api.endPage();
        int[] bars = darkBox(api.printPreview(0), 16, 48);
        // The bars alone span more than 160 dots of the 190.
        assertTrue(bars[1] - bars[0] > 160);
    }

    /** left, right, top, bottom of the dark pixels in rows from..to, or null. */
    private static int[] darkBox(Bitmap page, int from, int to) {
        // Stays null until the first dark pixel; rows are scanned top down, so that pixel's y is
        // the final top.
        int[] box = null;
        for (int y = from; y < to; y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                // A pixel counts as dark when its red channel is below 128, the same cut the page
                // comparison uses.
                if (Color.red(page.getPixel(x, y)) < 128) {
                    if (box == null) {
                        box = new int[]{x, x, y, y};
                    }
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.max(box[1], x);
                    // The bottom is the last row that held any dark pixel; the range is from
                    // inclusive to to exclusive.
                    box[3] = y;
                }
            }
        }
        return box;
    }
}
