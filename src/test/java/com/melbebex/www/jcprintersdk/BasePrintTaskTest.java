/*
 * Runs the print tasks of jcprintersdk directly over a loopback socket to a StandInPrinter,
 * covering row-packet encoding, printState through a job, copies counted from printer replies, a
 * printer error partway through a job, and cancelling. connect opens a new printer and socket for
 * each test. The shared callback stores progress as page * 100 + copies and also stores error
 * codes, and waitFor polls until enough progress or any error has arrived, running the main looper
 * as it waits. startV3 builds a WideLabelLayout whose NeedDataCallBack passes the next queued page
 * to sendPageData on the single feeder thread.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.RealTimeSystemClock;
import standin.StandInPrintJob;
import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class BasePrintTaskTest {

    private StandInPrinter printer;
    private StandInPrintJob job;
    private Socket socket;
    /**
     * Each entry is page * 100 + copies: 102 means page 1, copy 2.
     */
    private final List<Integer> progress = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    /**
     * A single thread hands pages over one at a time, in queue order.
     */
    private final ExecutorService feeder = Executors.newSingleThreadExecutor();

    private final PrintCallback callback = new PrintCallback() {
        @Override
        public void onError(int code) {
            errors.add(code);
        }

        @Override
        public void onError(int code, int state) {
            errors.add(code);
        }

        @Override
        public void onBufferFree(int id, int page) {
        }

        @Override
        public void onProgress(int page, int copies, HashMap<String, Object> info) {
            progress.add(page * 100 + copies);
        }

        @Override
        public void onCancelJob(boolean success) {
        }
    };

    @Before
    public void connect() throws Exception {
        printer = new StandInPrinter();
        job = StandInPrintJob.attach(printer);
        // The socket connects to the port that listen returns.
        socket = new Socket("127.0.0.1", printer.listen(0));
    }

    @After
    public void close() throws Exception {
        // Page feeding stops before the socket and the printer close.
        feeder.shutdownNow();
        socket.close();
        printer.close();
    }

    /** A page of rows x width dots, every third dot black on odd rows. */
    private static byte[] dots(int rows, int width) {
        byte[] data = new byte[rows * width];
        for (int i = 0; i < data.length; i++) {
            // The row is i / width, and 0 is a black dot while 0xFF is white; width 48 is a
            // multiple of 3, so odd rows are black in columns 0, 3, 6 and so on. Example: i = 48
            // is row 1, column 0, and is black.
            data[i] = (i / width) % 2 == 1 && i % 3 == 0 ? 0 : (byte) 0xFF;
        }
        return data;
    }

    private void waitFor(int progressCount, int timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Stops early on the first error, so tests that expect an error do not wait out the
        // timeout.
        while (progress.size() < progressCount && errors.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A further 100 ms and a looper run let any late callback land in the lists before the
        // test checks them.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a V3 job fed page by page, as the print queue feeds it. */
    private WideLabelLayout startV3(int total, PageQuantity... pages) throws Exception {
        final WideLabelLayout task = new WideLabelLayout();
        final ArrayDeque<PageQuantity> queue = new ArrayDeque<>(Arrays.asList(pages));
        task.setPacketSize(400, 200);
        task.setNeedDataCallback(new NeedDataCallBack() {
            @Override
            public void onError(ArrayList<PageQuantity> failed) {
            }

            @Override
            public void need() {
                // need only queues work: sendPageData runs on the feeder thread, not inside the
                // callback.
                feeder.execute(() -> {
                    PageQuantity page = queue.poll();
                    // With an empty queue a request does nothing, as happens in the cancel test
                    // that passes no pages.
                    if (page != null) {
                        task.sendPageData(page);
                    }
                });
            }
        });
        // The job is started, then given its total, then printed, in that order.
        task.startJob(callback, socket.getInputStream(), socket.getOutputStream());
        task.setTotalQuantityOfPrints(total);
        task.startPrint();
        return task;
    }

    @Test
    public void pageIsEncodedIntoRowPacketsTheDecoderReadsBack() {
        byte[] data = new byte[4 * 16];
        Arrays.fill(data, (byte) 0xFF);
        // Index 16 + 3 is row 1, column 3.
        data[16 + 3] = 0;                   // row 1: one dot, listed by index
        for (int x = 0; x < 16; x += 2) {   // rows 2 and 3: eight dots each, as a bitmap
            data[32 + x] = 0;
            data[48 + x] = 0;
        }
        PageData page = BitmapEncoder.encodeImage(data, 16, 4, 200, 384, false, true);

        assertEquals(1, page.pageSets.length);
        PageData.PageLine[] lines = page.pageSets[0].lines;
        // Four rows become three lines, because rows 2 and 3 are equal and are sent together.
        assertEquals(3, lines.length);
        assertArrayEquals(new byte[]{0x55, 0x55, (byte) 0x84, 3, 0, 0, 1, (byte) 0x86, (byte) 0xAA, (byte) 0xAA},
                lines[0].bytes);
        assertEquals((byte) 0x83, lines[1].bytes[2]);
        assertEquals(3, lines[1].bytes[11]);
        assertEquals((byte) 0x85, lines[2].bytes[2]);
        assertEquals(2, lines[2].bytes[9]);           // the two equal rows go as one, repeated
        assertEquals((byte) 0xAA, lines[2].bytes[10]); // dots 0, 2, 4, 6 of the row
    }

    @Test
    public void statesFollowTheJobAndCopiesAreSentAsPages() throws Exception {
        B3SPrintTask task = new B3SPrintTask();
        task.startJob(callback, socket.getInputStream(), socket.getOutputStream());
        // State 0 before any page is committed.
        assertEquals(0, task.printState.get());

        PageData page = task.createPageData(dots(40, 48), 48, 40, false, true);
        task.commitData(new PageQuantity(1, page, 2), "5.14", "2.1");
        waitFor(2, 2000);

        assertEquals(1, task.printState.get());
        assertEquals(2, job.pages.size());
        // Both copies of page 1 are reported, and the printer receives each copy as its own page.
        assertEquals(Arrays.asList(101, 102), progress);
        // endJob puts the state back to 0, and the printer marks the job as ended.
        assertTrue(task.endJob(socket.getOutputStream(), socket.getInputStream(), callback));
        assertEquals(0, task.printState.get());
        assertTrue(job.ended);
    }

    @Test
    public void copiesOfEveryPageAreCountedFromThePrinterReplies() throws Exception {
        // A total of 4 is 2 pages times 2 copies each.
        WideLabelLayout task = startV3(4, new PageQuantity(1, new WideLabelLayout().createPageData(dots(60, 48), 48, 60, false, true), 2),
                new PageQuantity(2, new WideLabelLayout().createPageData(dots(250, 48), 48, 250, false, true), 2));
        waitFor(4, 8000);

        assertEquals(Arrays.asList(101, 102, 201, 202), progress);
        // totalPrints has counted down to 0 once all four copies are reported.
        assertEquals(0, task.totalPrints);
        assertEquals(2, job.pages.size());
        assertEquals(250, job.pages.get(1).rows);
        assertEquals(2, job.pages.get(1).copies);
        // Row 249 is odd and 249 * 48 divides by 3, so its column 0 is black; row 248 is even, so
        // it is white.
        assertTrue(job.pages.get(1).dots[249][0]);
        assertFalse(job.pages.get(1).dots[248][0]);
    }

    @Test
    public void aPrinterErrorMidJobStopsTheJobWithItsCode() throws Exception {
        // The printer reports an error after the first copy, so only 101 is seen in progress.
        job.errorAtCopy = 1;
        WideLabelLayout task = startV3(2, new PageQuantity(1, new WideLabelLayout().createPageData(dots(60, 48), 48, 60, false, true), 2));
        // Asks for 3 reports, which never arrive; waitFor returns as soon as the error is
        // recorded.
        waitFor(3, 8000);

        assertEquals(Arrays.asList(101), progress);
        assertEquals(Arrays.asList(768), errors);
        assertEquals(4, task.printState.get());
    }

    @Test
    public void cancelTellsThePrinterAndMutesLaterErrors() throws Exception {
        // No pages are queued, so the job is left waiting for data.
        WideLabelLayout task = startV3(2);
        // Gives the job time to start before it is cancelled.
        Thread.sleep(300);

        assertTrue(task.cancelJob(socket.getOutputStream(), socket.getInputStream(), callback));
        // An error that arrives after the cancel reaches no callback, and the state stays at 3.
        task.handleException(new com.melbebex.www.jcprintersdk.printer.JCPrinter.PrinterException(768));
        assertEquals(3, task.printState.get());
        assertTrue(job.cancelled);
        assertTrue(errors.isEmpty());
    }
}
