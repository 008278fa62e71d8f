/*
 * Prints two bitmap labels of two copies each through JCPrintApi, once for each of two printer
 * types, and writes every step's result to Logcat and to standard output. run sets the printer
 * type, connects over Wi-Fi, hands over to printLabels and closes the link. printLabels starts a
 * job whose callback commits one label each time onBufferFree asks for a page and counts
 * onProgress reports on a latch, then compares the pages the StandInPrintJob recorded with the
 * drawn bitmaps. The first page request also sends one mismatched layout and image list, to show
 * the SDK refusing it.
 */
package example;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInDevice;
import standin.StandInPrintJob;
import standin.StandInPrinter;

/**
 * The print step of the example: prints two labels of two copies each, drawn here as bitmaps,
 * through JCPrintApi on the stand-in printer, and prints the progress it is told and what the
 * printer received. A list of label layouts without their images shows the SDK's own error for
 * that mistake.
 */
public class LabelPrinting {

    /**
     * Tag that print uses for every Log.i line.
     */
    private static final String TAG = "Example";

    /** A label of width x height dots: a frame and, inside it, diagonal stripes `step` apart. */
    public static Bitmap drawLabel(int width, int height, int step) {
        // One ARGB colour per dot, in row order: dot (x, y) sits at index y * width + x.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A border 4 dots thick that starts 16 dots in from each edge: for width 240 that
                // is columns 16 to 19 and 220 to 223.
                boolean frame = x >= 16 && x < width - 16 && y >= 16 && y < height - 16
                        && (x < 20 || x >= width - 20 || y < 20 || y >= height - 20);
                // Inside a 24-dot inset, dots where (x + y) % step is 0, 1 or 2 form 3-dot
                // diagonal bands step apart: with step 12, (25, 25) gives 50 % 12 = 2 and is
                // black, while (25, 26) gives 3 and is white.
                boolean stripe = x > 24 && x < width - 24 && y > 24 && y < height - 24 && (x + y) % step < 3;
                pixels[y * width + x] = frame || stripe ? Color.BLACK : Color.WHITE;
            }
        }
        // The pixel array becomes a new ARGB_8888 bitmap of the given size.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Prints on two printer types of the stand-in, whose drivers use different print tasks: 775
     * (B21PrintTask2, protocol 3 start) and 2049 (D12PrintTask, protocol 4 start). Call it off the
     * main thread; the print callbacks come on the main thread.
     */
    public static void run(JCPrintApi api, StandInPrinter printer, String host, int port) throws InterruptedException {
        // Each printer type gets its own connection, job and close, so the second pass starts from
        // a closed link.
        for (int type : new int[]{775, 2049}) {
            printer.printerType = type;
            // The connect result is only logged, and printing goes ahead whatever it returned.
            print("printer type " + type + ": connectWifiPrinter", api.connectWifiPrinter(host, port));
            printLabels(api, printer);
            api.close();
        }
    }

    /** Two labels of two copies each, committed when the SDK asks for the next page. */
    private static void printLabels(final JCPrintApi api, StandInPrinter printer) throws InterruptedException {
        // The job is attached before printing so that it records every page, and it is removed
        // again at the end of this method.
        StandInPrintJob job = StandInPrintJob.attach(printer);
        final Bitmap[] labels = {drawLabel(240, 160, 12), drawLabel(320, 120, 20)};
        // Counts the labels already committed; compareAndSet(page - 1, page) commits each page
        // once and only in order, even when the same page is asked for again.
        final AtomicInteger committed = new AtomicInteger();
        // 4 is 2 labels times 2 copies, and each onProgress report counts down once.
        final CountDownLatch printed = new CountDownLatch(4);
        PrintCallback callback = new PrintCallback() {
            @Override
            public void onError(int code) {
                print("print callback onError", code);
            }

            @Override
            public void onError(int code, int state) {
                print("print callback onError", code + " (state " + state + ")");
            }

            @Override
            public void onBufferFree(int page, int window) {
                // Runs only on the first request and before any label is committed; the log line
                // records the expected refusal, not a value that commitData returned.
                if (page == 1 && committed.get() == 0) {
                    api.commitData(Arrays.asList("{}", "{}"), Arrays.asList("label.png"));
                    print("commitData with two layouts and one image", "refused by the SDK");
                }
                // Pages are numbered from 1; a request for a page beyond the two labels commits
                // nothing. Example: page 2 with committed at 1 sets committed to 2 and commits
                // labels[1].
                if (page <= labels.length && committed.compareAndSet(page - 1, page)) {
                    Bitmap label = labels[page - 1];
                    // orientation 0, size in mm at 8 dots per mm, 2 copies, no margins
                    api.commitImageData(0, label, label.getWidth() / 8f, label.getHeight() / 8f, 2, 0, 0, 0, 0, "");
                    // Dots are divided by 8 to give millimetres: 240 x 160 dots become 30 x 20 mm,
                    // and 320 x 120 become 40 x 15 mm.
                    print("commitImageData label " + page, label.getWidth() + " x " + label.getHeight() + " dots, 2 copies");
                }
            }

            @Override
            public void onProgress(int page, int copies, HashMap<String, Object> info) {
                print("print callback onProgress", "label " + page + ", copy " + copies);
                printed.countDown();
            }

            @Override
            public void onCancelJob(boolean success) {
                print("print callback onCancelJob", success);
            }
        };

        // The total of 4 copies is set before the job starts.
        api.setTotalPrintQuantity(4);
        api.startPrintJob(3, 1, 1, callback);
        print("startPrintJob", "density 3, label type 1, print mode 1, 4 copies in all");
        // After 30 seconds await returns false instead of throwing, and endPrintJob is called
        // either way.
        print("all copies printed", printed.await(30, TimeUnit.SECONDS));
        print("endPrintJob", api.endPrintJob());

        // The printer records one page per label and carries its copies on that page.
        print("printer received pages", job.pages.size());
        for (int i = 0; i < job.pages.size(); i++) {
            StandInPrintJob.Page page = job.pages.get(i);
            // The i < labels.length check keeps an extra page from reading past the label array.
            print("page " + (i + 1), page.width + " x " + page.rows + " dots, " + page.copies
                    + " copies, dots are the bitmap's: " + (i < labels.length && Arrays.deepEquals(page.dots, StandInDevice.dotsOf(labels[i]))));
        }
        // Detaches this job so that it records nothing from the next printer type's pass.
        printer.handlers.remove(job);
    }

    /**
     * Writes one line to both Logcat and standard output.
     */
    private static void print(String step, Object result) {
        String line = step + ": " + result;
        Log.i(TAG, line);
        System.out.println(line);
    }
}
