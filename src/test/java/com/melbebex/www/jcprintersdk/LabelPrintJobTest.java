package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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
    private final List<String> told = new ArrayList<>();
    private final Bitmap[] labels = {label(240, 160), label(200, 120)};
    private final AtomicInteger committed = new AtomicInteger();
    private JCPrintApi api;

    private final PrintCallback callback = new PrintCallback() {
        @Override
        public void onError(int code) {
            told.add("error " + code);
        }

        @Override
        public void onError(int code, int state) {
            told.add("error " + code);
        }

        /** The SDK asks for the next page; each label goes with 2 copies, the mistake first. */
        @Override
        public void onBufferFree(int page, int window) {
            if (page == 1 && committed.get() == 0) {
                api.commitData(Arrays.asList("{}", "{}"), Arrays.asList("label.png"));
            }
            if (page <= labels.length && committed.compareAndSet(page - 1, page)) {
                api.commitImageData(0, labels[page - 1], 30, 20, 2, 0, 0, 0, 0, "");
            }
        }

        @Override
        public void onProgress(int page, int copies, HashMap<String, Object> info) {
            told.add(page + "/" + copies);
        }

        @Override
        public void onCancelJob(boolean success) {
        }
    };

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

    /** Starts a job whose first request for a page is answered by `commit`; waits until `last` is told. */
    private void print(Runnable commit, String last) throws Exception {
        api.setTotalPrintQuantity(2);
        api.startPrintJob(3, 1, 1, new PrintCallback() {
            public void onError(int code) { told.add("error " + code); }
            public void onError(int code, int state) { told.add("error " + code + " state " + state); }
            public void onBufferFree(int page, int window) {
                if (committed.getAndIncrement() == 0) {
                    commit.run();
                }
            }
            public void onProgress(int page, int copies, HashMap<String, Object> info) { told.add(page + "/" + copies); }
            public void onCancelJob(boolean success) { }
        });
        for (int i = 0; i < 500 && !told.contains(last); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aPrinterErrorMidJobReachesOnErrorAndEndsTheJob() throws Exception {
        printer.printerType = 772;
        printer.protocol = 1;  // its task reads the printer's error frame while it waits for progress
        StandInPrintJob job = StandInPrintJob.attach(printer);
        job.errorAtCopy = 1;
        connect();
        print(() -> api.commitImageData(0, labels[0], 30, 20, 2, 0, 0, 0, 0, ""), "error 3 state 3");

        // after the first copy the printer tells error 3 (768); the task reads its error frame first
        assertEquals(Arrays.asList("error 3 state 3"), told);
        assertTrue(job.cancelled);
    }

    @Test
    public void labelDataTheTaskCantUseEndsInOnError() throws Exception {
        printer.printerType = 775;
        StandInPrintJob job = StandInPrintJob.attach(printer);
        connect();
        print(() -> api.commitData(Arrays.asList("label.png"), Arrays.asList("{\"printerImageProcessingInfo\":{\"height\":20}}")),
                "error 6 state 3");

        assertEquals(Arrays.asList("error 6 state 3"), told);  // 1540: no label width
        assertTrue(job.pages.isEmpty());
    }

    @Test
    public void twoLabelsOfTwoCopiesArePrintedAsTheirBitmaps() throws Exception {
        printer.printerType = 775;
        StandInPrintJob job = StandInPrintJob.attach(printer);
        connect();

        api.setTotalPrintQuantity(4);
        api.startPrintJob(3, 1, 1, callback);
        for (int i = 0; i < 600 && told.size() < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(api.endPrintJob());

        assertEquals(Arrays.asList("error 6", "1/1", "1/2", "2/1", "2/2"), told);
        assertEquals(2, job.pages.size());
        assertEquals(2, job.pages.get(1).copies);
        assertArrayEquals(StandInDevice.dotsOf(labels[1]), job.pages.get(1).dots);
        assertTrue(job.ended);
    }
}
