/*
 * Each row of cases() becomes one run. The run sets a StandInPrinter's type and protocol, connects
 * the SDK to it over a local socket, and asserts which print task class the driver chose. It then
 * prints one label and checks the progress reports, the copy total, that at least one dot came out
 * black, and that the job ended. Every run builds its own printer and api, and close() shuts the
 * api down before the printer. D11PrintTask.instance is cleared before connecting so that no task
 * object survives from an earlier run.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.callback.Callback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import standin.RealTimeSystemClock;
import standin.StandInPrintJob;
import standin.StandInPrinter;

/**
 * An app prints a label of three copies through JCPrintApi on each printer type of JCPrinter.createDriver's
 * table, with each print task its driver hands out for the protocol the printer speaks (0..2 from the
 * handshake, 3 from the status reply; a 775 with firmware above 33.05 gets the wide task). A task of
 * the pipelined protocol 3 (ProtocolV3PrinterTask) that a driver hands to a printer of protocol 0 or 1
 * (and 513's, whose driver keeps its version at 0) is fed page by page through commitData.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class PrintEachTypeTest {

    /**
     * Each row holds the printer type, the protocol, the print mode passed to startPrintJob, and
     * the expected simple class name of the driver's task. The name pattern uses indexes 0, 1 and
     * 3, so two rows that differ only in print mode would get the same test name. Repeated types
     * check the choice per protocol: 775 gives B21PrintTask2 for protocols 0 and 2 but
     * WideLabelLayout for 3.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "type {0} protocol {1}: {3}")
    public static List<Object[]> cases() {
        return Arrays.asList(new Object[][]{
                {256, 0, 1, "B3SPrintTask"}, {257, 1, 1, "PrinterHead576"}, {258, 3, 1, "B3SPrintTask"},
                {260, 2, 1, "LabelPageSetup"}, {262, 3, 1, "LabelPageSetup"},
                {512, 0, 1, "D11PrintTask"}, {514, 1, 1, "VersionGatedPrinter"}, {1536, 2, 1, "BothSidesTrimmer"},
                {513, 0, 1, "D11PrintTask3"}, {513, 1, 1, "AltPrinterSingleton"}, {513, 2, 1, "SingletonPrintTask"},
                {768, 0, 1, "SettingsDefault"}, {769, 1, 1, "SettingsDefault"}, {770, 0, 1, "SettingsDefault"},
                {771, 0, 1, "PageSizeTaskV3"}, {772, 1, 1, "SinglePrinterTask"}, {776, 2, 1, "WideLabelLayout"},
                {775, 2, 1, "B21PrintTask2"}, {775, 3, 1, "WideLabelLayout"}, {775, 0, 1, "B21PrintTask2"},
                {1025, 0, 2, "PrintTaskDefault"}, {1025, 1, 2, "P1PrintTask"}, {1025, 2, 2, "D11PrintTask2"},
                {1792, 0, 1, "SingleSendPrinter"}, {1792, 1, 1, "PrintTaskB16"}, {1792, 2, 1, "PrinterHelper"},
                {2049, 0, 1, "ThermalPrintTask"}, {2050, 1, 1, "B32NewPrintTask"}, {2051, 2, 1, "B32V3PrintTask"},
                {2052, 3, 1, "D12PrintTask"},
                {2304, 0, 1, "D110PrintTask"}, {2304, 1, 1, "SingletonPrinter"}, {2304, 2, 1, "BothSidesPrintTask"},
                {2560, 3, 1, "LabelModelA"}, {2560, 1, 1, "NarrowLabelLayout"}, {2560, 2, 1, "LabelModelB"},
                {2560, 0, 1, "LabelModelA"},
                {2816, 2, 2, "TrimmingPrintTask"},
                {3584, 0, 2, "PageProgressWaiter"}, {3584, 2, 2, "PrinterTypeTwoTask"},
                {3840, 2, 1, "DefaultPrintTask"},
                {4096, 2, 1, "WidePrintTask"}, {4096, 1, 1, "WidePrintTask"}, {4864, 3, 1, "LabelModelC"},
                {4352, 2, 1, "PageDataSenderV3"},
                {4608, 2, 1, "BasePrinterSingleton"},
                {4865, 3, 1, "LabelModelC"},
                {5120, 2, 2, "TrimmingMarginProvider"},
        });
    }

    private final int type;
    private final int protocol;
    /**
     * The table gives 2 for types 1025, 2816, 3584 and 5120 and 1 for every other type.
     */
    private final int printMode;
    private final String task;
    /**
     * A new instance is made per run, so printer settings from one row never reach the next.
     */
    private final StandInPrinter printer = new StandInPrinter();
    private JCPrintApi api;

    public PrintEachTypeTest(int type, int protocol, int printMode, String task) {
        this.type = type;
        this.protocol = protocol;
        this.printMode = printMode;
        this.task = task;
    }

    @After
    public void close() throws Exception {
        api.close();
        printer.close();
    }

    @Test
    public void aLabelOfThreeCopiesIsPrinted() throws Exception {
        printer.printerType = type;
        printer.protocol = protocol;
        // Only the protocol 3 row of type 775 expects WideLabelLayout. The other 775 rows keep the
        // printer's default firmware and expect B21PrintTask2.
        if (type == 775 && protocol == 3) {
            printer.softwareMajor = 40;  // firmware 40.14, above 33.05
        }
        printer.rfidRoll = new StandInPrinter.LabelRoll();  // RFID printers read the roll before a job
        printer.rfidRoll.totalLength = 50;
        // Attaching before the job starts lets job.pages collect every page the printer receives,
        // which the loop at the end reads.
        StandInPrintJob job = StandInPrintJob.attach(printer);
        // The image is white except for a diagonal of 40 black pixels, (20,20) through (59,59), so
        // the final black check has something to find.
        Bitmap label = Bitmap.createBitmap(96, 80, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.WHITE);
        for (int y = 20; y < 60; y++) {
            label.setPixel(y, y, Color.BLACK);
        }
        // A dynamic proxy whose handler returns null for every Callback method, so connection
        // events are ignored.
        api = JCPrintApi.getInstance((Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(),
                new Class<?>[]{Callback.class}, (proxy, method, args) -> null));
        api.initSdk(RuntimeEnvironment.getApplication());
        D11PrintTask.instance = null;  // the D11 tasks share one instance field: each case makes its own
        // listen(0) returns the port the printer accepts on, and a result of 0 means the link
        // opened.
        assertEquals(0, api.connectWifiPrinter("127.0.0.1", printer.listen(0)));
        // Reaches into the JCPrinterSdk singleton's driver and compares the task's simple class
        // name with the table's fourth column.
        assertEquals(task, JCPrinterSdk.getInstance(null).printer.printerDriver.getPrintTask().getClass().getSimpleName());

        Thread.sleep(50);  // the heartbeat's first exchange, which starts with the link, passes
        RecordingPrintCallback callback = new RecordingPrintCallback();
        // The label is committed only on the job's first page request, as page 0 with size 30 by
        // 20. Later requests commit nothing, so all three copies must come from this one commit.
        callback.commitOnce(() -> api.commitImageData(0, label, 30, 20, 3, 0, 0, 0, 0, ""));
        api.setTotalPrintQuantity(3);
        api.startPrintJob(3, 1, printMode, callback);
        // await stops when "1/3" is told or after about 12 s without failing. A timeout therefore
        // shows up as the list assertion below failing.
        callback.await("1/3");
        assertTrue(api.endPrintJob());

        // Progress comes in copy order, page 1 copies 1 to 3, followed by the cancel report that
        // endPrintJob produces.
        assertEquals(Arrays.asList("1/1", "1/2", "1/3", "cancel true"), callback.told);
        // Copies are summed over all pages, so the count is 3 whether a task sends one page with
        // three copies or three pages with one each.
        int copies = 0;
        boolean black = false;
        for (StandInPrintJob.Page page : job.pages) {
            copies += page.copies;
            for (boolean[] row : page.dots) {
                for (boolean dot : row) {
                    black |= dot;
                }
            }
        }
        assertEquals(3, copies);
        assertTrue(black);
        assertTrue(job.ended);
    }
}
