/*
 * Connects JCPrintApi to a StandInPrinter of type 775 with a StandInPrintJob attached, so every
 * page a job sends is recorded in job.pages. The callback given to getInstance is a proxy that
 * returns null for every method, so only the RecordingPrintCallback passed to startPrintJob is
 * checked. Tests draw with the drawLabel calls, turn the drawing into JSON with generateLabelJson
 * and commit that JSON when the callback is asked for a page; endPrintJob then closes the job,
 * which shows as "cancel true".
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.callback.Callback;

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
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.RealTimeSystemClock;
import standin.StandInDevice;
import standin.StandInPrintJob;
import standin.StandInPrinter;

/**
 * An app draws a label through JCPrintApi, previews it and prints its JSON: the printer gets the
 * label as drawn. A job started and cancelled ends with the cancel report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelDrawJobTest {

    private final StandInPrinter printer = new StandInPrinter();
    private final RecordingPrintCallback callback = new RecordingPrintCallback();
    private StandInPrintJob job;
    private JCPrintApi api;

    @Before
    public void connect() throws Exception {
        printer.printerType = 775;
        job = StandInPrintJob.attach(printer);
        api = JCPrintApi.getInstance((Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(),
                new Class<?>[]{Callback.class}, (proxy, method, args) -> null));
        api.initSdk(RuntimeEnvironment.getApplication());
        assertEquals(0, api.connectWifiPrinter("127.0.0.1", printer.listen(0)));
    }

    @After
    public void close() throws Exception {
        api.close();
        printer.close();
    }

    /**
     * Returns at the first black pixel in the half-open box from (x0, y0) up to, but not
     * including, (x1, y1).
     */
    private static boolean inked(Bitmap b, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (b.getPixel(x, y) == Color.BLACK) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aDrawnLabelIsPreviewedAndPrintedAsDrawn() throws Exception {
        // 30 x 20 mm at 8 dots a mm: 240 x 160 dots; the left 1 mm stays empty
        api.drawEmptyLabel(30, 20, 203, "#FFFFFF");
        // Positions and sizes are in mm: text at 2, 1 of 18 x 6 covers dots 16 to 160 across and 8
        // to 56 down, the box checked for ink below.
        api.drawLabelText(2, 1, 18, 6, "Label", "", 5, 0, 0, 0, 0, 0, 0, new boolean[]{true});
        api.drawLabelBarCode(2, 8, 16, 6, 20, "12345678", 6, 0, 0, 0);
        api.drawLabelQrCode(21, 1, 7, 7, "draw", 31, 0);
        api.drawLabelGraph(21, 10, 7, 7, 3, 2, 0, 0, 1, null);
        // A line at 17 mm falls on dot row 136 and runs from dot 16 to 224, inside the band of
        // rows 132 to 140 checked below.
        api.drawLabelLine(2, 17, 28, 17, 0, 3, null);
        File image = File.createTempFile("label-image", ".png");
        // An all-black bitmap is written as PNG so drawLabelImage has a file to load by path.
        Bitmap black = Bitmap.createBitmap(40, 8, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(image)) {
            black.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // At 8 dots a mm the image covers dots 16 to 96 across and 116 to 132 down, so the
        // preview's pixel at 56, 124 lies inside it.
        api.drawLabelImage(image.getPath(), 2, 14.5f, 10, 2, 0, 0, 0);
        String json = new String(api.generateLabelJson(), StandardCharsets.UTF_8);

        Bitmap preview = api.generatePreviewImage(json, "");
        assertEquals(240, preview.getWidth());
        assertEquals(160, preview.getHeight());
        assertTrue(inked(preview, 16, 8, 160, 56));
        assertTrue(inked(preview, 16, 132, 224, 140));
        assertEquals(Color.BLACK, preview.getPixel(56, 124));  // the image, read from its file
        assertFalse(inked(preview, 0, 0, 8, 160));

        // The committed size of 30 x 20 matches the drawn label, so the printed page can equal the
        // preview dot for dot.
        callback.commitOnce(() -> api.commitData(Collections.singletonList(json), Collections.singletonList(
                "{\"printerImageProcessingInfo\":{\"width\":30,\"height\":20,\"printQuantity\":1}}")));
        api.setTotalPrintQuantity(1);
        // The arguments are density 3, paper 1 and print method 1.
        api.startPrintJob(3, 1, 1, callback);
        callback.await("1/1");
        assertTrue(api.endPrintJob());
        // The only page report is 1/1, and endPrintJob adds the cancel report.
        assertEquals(Arrays.asList("1/1", "cancel true"), callback.told);
        assertArrayEquals(StandInDevice.dotsOf(preview), job.pages.get(0).dots);
    }

    @Test
    public void aCancelledJobEndsWithTheCancelReport() throws Exception {
        api.startPrintJob(3, 1, 1, callback);
        // 500 polls of 20 ms allow up to 10 s.
        for (int i = 0; i < 500 && !printer.printing; i++) {
            Thread.sleep(20);  // until the job's start has reached the printer
        }
        assertTrue(api.cancelJob());
        callback.await("cancel true");
        // A job cancelled before any page is committed reports only the cancel, with no page or
        // error report.
        assertEquals(Collections.singletonList("cancel true"), callback.told);
        assertTrue(job.cancelled);
    }

    @Test
    public void aSecondStartIsRefusedAndTheRunningJobPrintsOn() throws Exception {
        api.drawEmptyLabel(30, 20, 203, "#FFFFFF");
        String json = new String(api.generateLabelJson(), StandardCharsets.UTF_8);
        CountDownLatch refused = new CountDownLatch(1);
        RecordingPrintCallback second = new RecordingPrintCallback() {
            @Override public void onError(int code, int state) {
                super.onError(code, state);
                refused.countDown();
            }
        };
        // the second job is started while the first asks for its page, which comes after the refusal
        callback.commitOnce(() -> {
            api.startPrintJob(3, 1, 1, second);
            try {
                // After 5 s without a refusal the page is committed anyway, and the assertion on
                // the second callback below then fails.
                refused.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            api.commitData(Collections.singletonList(json), Collections.singletonList(
                    "{\"printerImageProcessingInfo\":{\"width\":30,\"height\":20,\"printQuantity\":1}}"));
        });
        api.setTotalPrintQuantity(1);
        api.startPrintJob(3, 1, 1, callback);
        callback.await("1/1");
        assertTrue(api.endPrintJob());
        // The refused start is told error 9 in state 3 and nothing else, while the first job's
        // reports stay unchanged.
        assertEquals(Collections.singletonList("error 9 state 3"), second.told);
        assertEquals(Arrays.asList("1/1", "cancel true"), callback.told);
    }
}
