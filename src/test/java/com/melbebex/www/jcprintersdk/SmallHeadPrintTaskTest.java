package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import standin.RealTimeSystemClock;
import standin.StandInPrintJob;
import standin.StandInPrinter;

/**
 * Page rules of part 001's print tasks: the width a fixed-width head announces and the minimum
 * label length of the 72 mm head.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class SmallHeadPrintTaskTest {

    @Test
    public void fixedWidthTaskAnnouncesAtMost384Dots() throws Exception {
        StandInPrinter printer = new StandInPrinter();
        StandInPrintJob.attach(printer);
        PipedInputStream toPrinter = new PipedInputStream();
        PipedInputStream fromPrinter = new PipedInputStream();
        printer.serve(toPrinter, new PipedOutputStream(fromPrinter));
        FixedPrintTaskBase task = FixedWidthPrintTask.getInstance();
        task.outputStream = new PipedOutputStream(toPrinter);
        task.inputStream = fromPrinter;
        PageData page = new PageData();
        page.widthDots = 200;  // rows
        page.heightDots = 500;  // dots a row
        task.sendPageSize(page);
        // page size 13: height 200, width 384
        assertArrayEquals(new byte[]{0x13, 0x00, (byte) 200, 0x01, (byte) 0x80}, printer.received.get(0));
        printer.close();
    }

    @Test
    public void mode2NeedsSixMillimetres() {
        MinimumSizePrintTask task = MinimumSizePrintTask.getInstance();
        // 6 mm lead-in at 8 dots/mm; no trimming for a label narrower than the 576-dot head
        assertArrayEquals(new int[]{48, 0, 0, 0}, task.getMargins(2, 0, 50, 30));
        assertArrayEquals(new int[]{0, 0, 0, 0}, task.getMargins(1, 0, 50, 5));
        try {
            task.getMargins(2, 0, 50, 5);
            fail();
        } catch (JCPrinter.PrinterException e) {
            assertEquals(6145, e.errorCode);
        }
    }
}
