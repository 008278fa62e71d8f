package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
 * every copy goes as a page, rows past 200 wait for the printer's line check, and progress follows.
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
        public void onProgress(int page, int copies, HashMap<String, Object> info) { progress.add(page * 100 + copies); }
        public void onCancelJob(boolean success) { }
    };

    @Test
    public void copiesGoAsPagesWithTheLineCheckAndProgress() throws Exception {
        try (StandInPrinter printer = new StandInPrinter();
             Socket socket = new Socket("127.0.0.1", printer.listen(0))) {
            StandInPrintJob job = StandInPrintJob.attach(printer);
            ThermalPrintTask task = new ThermalPrintTask();
            task.startJob(callback, socket.getInputStream(), socket.getOutputStream());
            // 250 rows of 48 dots, the last row black
            byte[] dots = new byte[250 * 48];
            Arrays.fill(dots, 0, 249 * 48, (byte) 0xFF);
            task.commitData(new PageQuantity(1, task.createPageData(dots, 48, 250, false, true), 2), "", "");
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Arrays.asList(), errors);
            assertEquals(Arrays.asList(101, 102), progress);
            assertEquals(2, job.pages.size());
            assertEquals(250, job.pages.get(1).rows);
            assertTrue(job.pages.get(1).dots[249][0]);
            assertTrue(task.endJob(socket.getOutputStream(), socket.getInputStream(), callback));
            assertTrue(job.ended);
        }
    }

    @Test
    public void protocolV2TaskCountsCopiesFromThePrintersPageCounter() throws Exception {
        try (StandInPrinter printer = new StandInPrinter();
             Socket socket = new Socket("127.0.0.1", printer.listen(0))) {
            StandInPrintJob job = StandInPrintJob.attach(printer);
            PrinterHead576 task = new PrinterHead576();
            task.startJob(callback, socket.getInputStream(), socket.getOutputStream());
            byte[] dots = new byte[40 * 48];
            task.commitData(new PageQuantity(1, task.createPageData(dots, 48, 40, false, true), 2), "", "");
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Arrays.asList(), errors);
            // each page waits for the printer's count (55 55 B3) before the next goes
            assertEquals(Arrays.asList(101, 102), progress);
            assertEquals(2, job.pages.size());
            assertEquals(2, task.lastPage);
        }
    }
}
