package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.callback.Callback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import standin.RealTimeSystemClock;
import standin.StandInDevice;
import standin.StandInPrintJob;
import standin.StandInPrinter;

/**
 * An app prints labels through JCPrintApi: the job runs through JCPrinter, the driver of the
 * printer's type and its print task to the printer, which gets each label once with its copies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class LabelPrintJobTest {

    private final StandInPrinter printer = new StandInPrinter();
    private final RecordingPrintCallback callback = new RecordingPrintCallback();
    private final Bitmap[] labels = {label(240, 160), label(200, 120)};
    private JCPrintApi api;

    @After
    public void close() throws Exception {
        api.close();
        printer.close();
    }

    private static Bitmap label(int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % width) % 5 == 0 && i / width > 20 ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private void connect() throws Exception {
        api = JCPrintApi.getInstance((Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(),
                new Class<?>[]{Callback.class}, (proxy, method, args) -> null));
        api.initSdk(RuntimeEnvironment.getApplication());
        assertEquals(0, api.connectWifiPrinter("127.0.0.1", printer.listen(0)));
    }

    /** Starts a job of `quantity` labels whose pages the callback commits; waits until `last` is told. */
    private void print(int quantity, String last) throws Exception {
        api.setTotalPrintQuantity(quantity);
        api.startPrintJob(3, 1, 1, callback);
        callback.await(last);
    }

    @Test
    public void aPrinterErrorMidJobReachesOnErrorAndEndsTheJob() throws Exception {
        printer.printerType = 772;
        printer.protocol = 1;  // its task reads the printer's error frame while it waits for progress
        StandInPrintJob job = StandInPrintJob.attach(printer);
        job.errorAtCopy = 1;
        connect();
        callback.commitOnce(() -> api.commitImageData(0, labels[0], 30, 20, 2, 0, 0, 0, 0, ""));
        print(2, "error 3 state 3");

        // after the first copy the printer tells error 3 (768); the task reads its error frame first
        assertEquals(Arrays.asList("cancel true", "error 3 state 3"), callback.told);
        assertTrue(job.cancelled);
    }

    @Test
    public void labelDataTheTaskCantUseEndsInOnError() throws Exception {
        printer.printerType = 775;
        StandInPrintJob job = StandInPrintJob.attach(printer);
        connect();
        callback.commitOnce(() -> api.commitData(Arrays.asList("label.png"),
                Arrays.asList("{\"printerImageProcessingInfo\":{\"height\":20}}")));
        print(2, "error 6 state 3");

        assertEquals(Arrays.asList("cancel true", "error 6 state 3"), callback.told);  // 1540: no label width
        assertTrue(job.pages.isEmpty());
    }

    @Test
    public void twoLabelsOfTwoCopiesArePrintedAsTheirBitmaps() throws Exception {
        printer.printerType = 775;
        StandInPrintJob job = StandInPrintJob.attach(printer);
        connect();
        // each label goes with 2 copies, the mistake first
        AtomicInteger committed = new AtomicInteger();
        callback.pageWanted = page -> {
            if (page == 1 && committed.get() == 0) {
                api.commitData(Arrays.asList("{}", "{}"), Arrays.asList("label.png"));
            }
            if (page <= labels.length && committed.compareAndSet(page - 1, page)) {
                api.commitImageData(0, labels[page - 1], 30, 20, 2, 0, 0, 0, 0, "");
            }
        };
        print(4, "2/2");
        assertTrue(api.endPrintJob());

        assertEquals(Arrays.asList("error 6 state 0", "1/1", "1/2", "2/1", "2/2", "cancel true"), callback.told);
        assertEquals(2, job.pages.size());
        assertEquals(2, job.pages.get(1).copies);
        assertArrayEquals(StandInDevice.dotsOf(labels[1]), job.pages.get(1).dots);
        assertTrue(job.ended);
    }

    @Test
    public void aTwoColourLabelIsPrintedInBothColoursToItsLastDot() throws Exception {
        printer.protocol = 4;
        printer.colours = 1;
        StandInPrintJob job = StandInPrintJob.attach(printer);
        connect();
        // 100 dots a row, not a whole number of eights: black, red, white in turn
        int[] pixels = new int[100 * 40];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = new int[]{Color.BLACK, Color.RED, Color.WHITE}[i % 100 % 3];
        }
        Bitmap label = Bitmap.createBitmap(pixels, 100, 40, Bitmap.Config.ARGB_8888);
        callback.commitOnce(() -> api.commitImageData(0, label, 12.5f, 5, 1, 0, 0, 0, 0, ""));
        api.setTotalPrintQuantity(1);
        JCPrinterSdk.getInstance(null).startPrintJob(3, 1, 1, 1, callback);  // colour mode 1
        callback.await("1/1");
        assertTrue(api.endPrintJob());

        StandInPrintJob.Page page = job.pages.get(0);
        assertEquals(100, page.width);
        // which ink black and which red get rests on the bitmap's byte order, which this host
        // doesn't lay out as a device does; each kind of dot keeps its own ink
        assertNotEquals(page.red[0][0], page.red[0][1]);
        for (int y = 0; y < page.rows; y++) {
            for (int x = 0; x < 100; x++) {
                assertEquals("printed at " + x + "," + y, x % 3 != 2, page.dots[y][x] || page.red[y][x]);
                assertEquals("ink at " + x + "," + y, page.red[0][x % 3], page.red[y][x]);
            }
        }
    }

    @Test
    public void aLabelOfOneInkedRowIsPrintedWithIt() throws Exception {
        printer.printerType = 1025;
        printer.protocol = 2;  // its task drops the label's blank rows
        StandInPrintJob job = StandInPrintJob.attach(printer);
        connect();
        Bitmap line = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        line.eraseColor(Color.WHITE);
        for (int x = 0; x < 240; x++) {
            line.setPixel(x, 80, Color.BLACK);
        }
        callback.commitOnce(() -> api.commitImageData(0, line, 30, 20, 1, 0, 0, 0, 0, ""));
        api.setTotalPrintQuantity(1);
        api.startPrintJob(3, 1, 2, callback);
        callback.await("1/1");
        assertTrue(api.endPrintJob());

        boolean black = false;
        for (boolean[] row : job.pages.get(0).dots) {
            for (boolean dot : row) {
                black |= dot;
            }
        }
        assertTrue(black);
    }
}
