/*
 * Tests ThermalPrintTask directly, without JCPrintApi. The first test opens a socket to a
 * StandInPrinter, runs startJob, commitData and endJob, and checks progress and the pages the
 * printer received. The other two call generatePageData, once on an ARGB byte array and once on a
 * Bitmap. They check the resulting PageData's width, height and bytes, which come out turned: the
 * source width becomes heightDots, and bytes are stored in lines of heightDots bytes, one byte per
 * dot, with 0xFF for white and 0 for black.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.RealTimeSystemClock;
import standin.StandInPrintJob;
import standin.StandInPrinter;

/**
 * Part 005's page loop (AbstractPrintTask under ThermalPrintTask, the task PrintTaskFactory gives):
 * every copy goes as a page, rows past 200 wait for the printer's line check, and progress follows;
 * and the page it builds from an ARGB image or a label bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class ThermalPrintTaskTest {

    private final List<Integer> progress = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private final PrintCallback callback = new PrintCallback() {
        public void onError(int code) { errors.add(code); }
        public void onError(int code, int state) { errors.add(code); }
        public void onBufferFree(int id, int page) { }
        // Progress is stored as page * 100 + copies, so page 1 copy 2 becomes 102.
        public void onProgress(int page, int copies, HashMap<String, Object> info) { progress.add(page * 100 + copies); }
        public void onCancelJob(boolean success) { }
    };

    @Test
    public void copiesGoAsPagesWithTheLineCheckAndProgress() throws Exception {
        // Try-with-resources closes the socket first and then the printer.
        try (StandInPrinter printer = new StandInPrinter();
             Socket socket = new Socket("127.0.0.1", printer.listen(0))) {
            StandInPrintJob job = StandInPrintJob.attach(printer);
            ThermalPrintTask task = new ThermalPrintTask();
            task.startJob(callback, socket.getInputStream(), socket.getOutputStream());
            // 250 rows of 48 dots, the last row black
            byte[] dots = new byte[250 * 48];
            // One byte per dot with 0xFF as white. Filling the first 249 rows leaves only row 249
            // at 0.
            Arrays.fill(dots, 0, 249 * 48, (byte) 0xFF);
            // Page 1 is committed with 2 copies. The test expects each copy to go out as its own
            // page.
            task.commitData(new PageQuantity(1, task.createPageData(dots, 48, 250, false, true), 2), "", "");
            // Progress and errors are posted to the main looper, so it is idled before the lists
            // are checked.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Arrays.asList(), errors);
            assertEquals(Arrays.asList(101, 102), progress);
            assertEquals(2, job.pages.size());
            // 250 rows, more than 200, so the second page went through the line check.
            // dots[249][0] shows the black last row arrived.
            assertEquals(250, job.pages.get(1).rows);
            assertTrue(job.pages.get(1).dots[249][0]);
            assertTrue(task.endJob(socket.getOutputStream(), socket.getInputStream(), callback));
            assertTrue(job.ended);
        }
    }

    @Test
    public void thermalTaskCropsToTheHeadAndWhitensThePadding() {
        // 386 x 10 black ARGB page on gap labels: 2 dots cut on the right, 8 rows (1 mm) at the
        // bottom, and a 1-row top padding printed white
        byte[] argb = new byte[386 * 10 * 4];
        // Each pixel's first byte is 0xFF and its other three bytes are 0.
        for (int i = 0; i < argb.length; i += 4) {
            argb[i] = (byte) 0xFF;
        }
        PageData page = (PageData) ThermalPrintTask.getInstance().generatePageData(2, argb, 386, 10, 1, 0, 0, 0, 0);
        // The 386-dot width is cut to 384 and becomes heightDots. The 10 rows minus 8 give
        // widthDots 2. That is 2 lines of 384 bytes, 768 in all: the first line is whitened
        // padding and the second is black.
        assertEquals(2, page.widthDots);
        assertEquals(384, page.heightDots);
        assertEquals(768, page.bytes.length);
        byte[] white = new byte[384];
        Arrays.fill(white, (byte) 0xFF);
        assertArrayEquals(white, Arrays.copyOfRange(page.bytes, 0, 384));
        assertArrayEquals(new byte[384], Arrays.copyOfRange(page.bytes, 384, 768));
    }

    @Test
    public void labelBitmapBecomesAPageWithItsMarginsWhite() {
        // 30 x 20 mm label (240 x 160 dots), its two top rows black
        Bitmap label = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.WHITE);
        for (int x = 0; x < 240; x++) {
            label.setPixel(x, 0, Color.BLACK);
            label.setPixel(x, 1, Color.BLACK);
        }
        // a 1-dot top margin whitens the first row only
        PageData page = (PageData) new ThermalPrintTask().generatePageData(0, label, 30, 20, 1, 1, 0, 0, 0);
        assertEquals(160, page.widthDots);
        assertEquals(240, page.heightDots);
        // Byte 10 lies in the first line, bitmap row 0, which the margin whitens. Byte 250 lies in
        // the second line, row 1, which stays black.
        assertEquals((byte) 0xFF, page.bytes[10]);
        assertEquals(0, page.bytes[240 + 10]);
    }
}
