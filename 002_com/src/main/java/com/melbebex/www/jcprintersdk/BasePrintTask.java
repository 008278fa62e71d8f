/*
 * Sends print jobs page by page for printers that differ only in head width, dot density and
 * margins. After startJob, each commitData stores a page and runs printPage on the caller's
 * thread. printPage holds lock while it sends start, page size, rows and page end once per copy,
 * and it posts progress to the main thread after each copy. cancelJob takes the same lock, so a
 * cancel lands between copies. Pages can also be built from an image file and a JSON layout, whose
 * mm margins are checked and turned into dots first.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the print tasks that speak the 55 55 packet protocol: part 005's AbstractPrintTask under
 * the names this part's tasks use. A job is started with startJob, fed one page at a time through
 * commitData and closed with endJob or cancelJob. printState holds the job state: 0 idle,
 * 1 printing, 2 paused, 3 cancelled, 4 error, 5 page finished. Subclasses give the print head
 * width, the dots per mm and the margins to crop.
 */
public abstract class BasePrintTask extends AbstractPrintTask {

    /**
     * AbstractPrintTask's state, under this part's name.
     */
    public final AtomicInteger printState = state;

    /**
     * The page being printed and its encoded data.
     */
    public PageQuantity pageQuantity;

    /**
     * Cast from the committed PageQuantity's data; sendPageSize and the row sending read it.
     */
    public PageData pageData;

    /**
     * The printer's software version, as handed to commitData.
     */
    public String softwareVersion;

    /**
     * Set to 1 by a task whose job is being ended.
     */
    public int endFlag = 0;

    /**
     * Rows per page set (packet) when a page is encoded.
     */
    public static int pageLimit = 200;

    /**
     * Progress polls without any change before the job fails with 5644.
     */
    public int maxTimeoutCount = 200;

    /**
     * Polls every 2 s instead of every 50 ms while printing.
     */
    public boolean longPollInterval = false;

    /**
     * Print head width in dots.
     */
    public abstract int getPrintWidth();

    /**
     * Dots per millimetre.
     */
    public abstract float getDotsPerMm();

    /**
     * The inherited width and density hooks are answered by the abstract ones; getDpi passes on
     * dots per millimetre, not per inch.
     */
    @Override
    public int getMaxWidth() {
        return getPrintWidth();
    }

    @Override
    public float getDpi() {
        return getDotsPerMm();
    }

    /**
     * True by default: the heartbeat's status reports are held back while a page is sent.
     */
    public boolean shouldHoldState() {
        // Delegates to the inherited needsReset; overriding it decides whether printPage disables
        // PrintStateHolder.
        return needsReset();
    }

    @Override
    public void startJob(@NonNull PrintCallback callback) {
        // Only the callback and the idle state are set here: no streams, no page cleared, nothing
        // sent.
        this.callback = callback;
        printState.set(0);
    }

    /**
     * Nothing is sent here: the start instruction goes out with the first page.
     */
    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        super.startJob(callback, inputStream, outputStream);
        // Clearing the page makes getPageIndex report 0 until the first commitData.
        this.pageQuantity = null;
        // Clears a cancel flag left by an earlier job's cancelJob.
        DataSend.sCancelJob = false;
    }

    /**
     * Left empty: copies arrive with each PageQuantity and are counted down in printPage.
     */
    @Override
    public void setTotalQuantityOfPrints(int total) {
    }

    public double dotsToMm(int dots) {
        // E.g. 384 dots at 8 dots per mm is 48.0 mm.
        return dots / getDotsPerMm();
    }

    /**
     * Reads the page image from the file and the layout from printerImageProcessingInfo (width and
     * height in mm, orientation, margin in mm).
     */
    @Override
    public Object generatePageData(String imagePath, String printInfo, int labelType) {
        try {
            JSONObject info = new JSONObject(printInfo).getJSONObject("printerImageProcessingInfo");
            Bitmap bitmap = BitmapFileUtils.genBitmap(imagePath, printInfo);
            int orientation = info.optInt("orientation", 0);
            double width = info.getDouble("width");
            double height = info.getDouble("height");
            // Must come before margin is read: it adds a missing array and rewrites the values as
            // dots, which the four getInt calls then read.
            applyMargins(orientation, info, width, height);
            JSONArray margin = info.getJSONArray("margin");
            return generatePageData(orientation, bitmap, (float) width, (float) height, 1,
                    margin.getInt(0), margin.getInt(1), margin.getInt(2), margin.getInt(3));
        } catch (JSONException e) {
            // Any missing or malformed JSON key ends as 1540; margin errors from applyMargins keep
            // their own 5376.
            throw new JCPrinter.PrinterException(1540);
        }
    }

    /**
     * Turns the "margin" array [top, left, bottom, right] from mm into dots in place, or adds
     * [0, 0, 0, 0]. A margin that is negative, or that leaves no room on the label, gives 5376.
     */
    public void applyMargins(int orientation, JSONObject info, double widthMm, double heightMm) throws JSONException {
        if (!info.has("margin")) {
            // Created already in dots, since zeros need no conversion.
            info.put("margin", new JSONArray().put(0).put(0).put(0).put(0));
            return;
        }
        JSONArray margin = info.getJSONArray("margin");
        if (margin.length() != 4) {
            throw new JCPrinter.PrinterException(5376);
        }
        for (int i = 0; i < 4; i++) {
            if (margin.getDouble(i) < 0) {
                throw new JCPrinter.PrinterException(5376);
            }
            margin.put(i, mm2Pix(margin.getDouble(i)));
        }
        // Equality fails too: e.g. with 80 dots of height, a top of 40 plus a bottom of 40 leaves
        // no row and gives 5376.
        if (margin.getInt(0) + margin.getInt(2) >= mm2Pix(heightMm)
                || margin.getInt(1) + margin.getInt(3) >= mm2Pix(widthMm)) {
            throw new JCPrinter.PrinterException(5376);
        }
    }

    /**
     * The bitmap is read as ARGB, 4 bytes per dot; the margins are in dots.
     */
    @Override
    public Object generatePageData(int orientation, Bitmap bitmap, float width, float height, int copies,
                                   int top, int left, int bottom, int right) {
        byte[] pixels = BitmapEncoder.toReorderedPixelBytes(bitmap);
        // The dot size comes from the bitmap; the arguments are reordered so the margins, top,
        // left, bottom, right, come before copies.
        return generatePageData(orientation, pixels, bitmap.getWidth(), bitmap.getHeight(),
                top, left, bottom, right, copies);
    }

    /**
     * Data is taken only while the job is idle, printing or between pages (0, 1, 5).
     */
    @Override
    public synchronized void commitData(PageQuantity task, String softwareVersion, String hardwareVersion) {
        // synchronized on the task, not on lock, so a second commit waits until this page's
        // printPage returns, while cancelJob can still take lock between copies. Paused, cancelled
        // or failed jobs drop the page without a callback.
        int state = printState.get();
        if (state != 0 && state != 1 && state != 5) {
            return;
        }
        pageQuantity = task;
        pageData = (PageData) task.data;
        this.softwareVersion = softwareVersion;
        // Runs on the caller's thread, which stays blocked until printPage returns.
        printPage();
    }

    @Override
    public PageQuantity getPagePrintTask() {
        return pageQuantity;
    }

    @Override
    public int getPageIndex() {
        // 0 before the first page and after a cancel, since both leave pageQuantity null.
        return pageQuantity == null ? 0 : pageQuantity.getPageIndex();
    }

    /**
     * Sends the current page until all its copies are sent or the state leaves 1: page start,
     * size, rows, page end, then progress.
     */
    public void printPage() {
        try {
            DataProcess.setIgnoredErrors(new byte[0]);
            // Within this class only cancelJob re-enables the reports; a finished page leaves them
            // held.
            if (shouldHoldState()) {
                PrintStateHolder.getInstance().setEnabled(false);
            }
            // lock is shared with cancelJob, so the state checks and each copy's packets are never
            // interleaved with a cancel.
            synchronized (lock) {
                if (printState.get() == 2 || printState.get() == 3) {
                    return;
                }
                // The start instruction goes before the first page (0) and before each later page
                // (5).
                if (printState.get() == 0 || printState.get() == 5) {
                    sendStartInstruction();
                }
                // A cancel (3) or an error (4) set between passes ends the loop before the next
                // copy.
                while (printState.get() == 1 && !pageQuantity.isFinished()) {
                    sendPageStart();
                    sendPageSize(pageData);
                    sendPrintData(pageData);
                    sendEndPage();
                    pageQuantity.decrement();
                    notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone());
                    try {
                        // Unlike sleep, wait releases lock for up to 10 ms, which gives cancelJob
                        // its chance between copies.
                        lock.wait(10);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; the loop goes on with the next copy.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Only PrinterException is caught; setting error (4) first makes later commitData
            // calls return at once.
            printState.set(4);
            handleException(e);
        }
    }

    /**
     * Hook for subclasses with a different start; by default only the print start goes out.
     */
    public void sendStartInstruction() {
        sendPrintStart();
    }

    public void sendPageSize(PageData data) {
        if (DataSend.sendPageSize(data.widthDots, data.heightDots, outputStream, inputStream, callback) != 0) {
            // Any non-zero result ends the page with 5642, which printPage turns into state 4.
            throw new JCPrinter.PrinterException(5642);
        }
    }

    public void sendPageQuantity(int copies) {
        sendPrintTimes(copies);
    }

    /**
     * AbstractPrintTask's sendChunk under this part's name: the inherited sendPrintData writes each
     * row packet through it, and a task that waits otherwise after a packet overrides it.
     */
    public void writeLine(PageData.PageLine line) {
        // Calls super.sendChunk directly, since calling this.sendChunk would come straight back
        // here and recurse.
        super.sendChunk(line);
    }

    @Override
    public void sendChunk(PageData.PageLine line) {
        // Routes the inherited per-packet calls through writeLine, so a subclass overrides only
        // writeLine.
        writeLine(line);
    }

    /**
     * Sends the cancel under the lock, so it goes between two pages; state 3 then stops printPage
     * and mutes errors.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // Set before the lock is waited for; state 3 and the cancel instruction follow once
        // printPage releases the lock.
        DataSend.sCancelJob = true;
        synchronized (lock) {
            printState.set(3);
            stopPrint();
            // getPageIndex returns 0 from here on; startJob clears the page again for the next
            // job.
            pageQuantity = null;
        }
        PrintStateHolder.getInstance().setEnabled(true);
        // Always true: an unconfirmed cancel is only logged by stopPrint.
        return true;
    }

    /**
     * Sends the cancel instruction; a refusal or no answer is only logged.
     */
    public void stopPrint() {
        if (DataSend.cancelPrintInstructionSend(outputStream, inputStream) != 0) {
            PrintLog.logInfo(BasePrintTask.class.getSimpleName(), "stopPrint", "cancel not confirmed");
        }
    }

    @Override
    public void notifyProgress(int pageIndex, int done) {
        // An empty map, never null, is passed as info.
        notifyProgress(pageIndex, done, new HashMap<String, Object>());
    }

    /**
     * Posted to the main thread, so progress never runs on the sending thread.
     */
    public void notifyProgress(final int pageIndex, final int done, final HashMap<String, Object> info) {
        // Copied so the posted runnable uses the callback set at call time, even if startJob
        // replaces it before the runnable runs.
        final PrintCallback target = callback;
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onProgress(pageIndex, done, info);
            }
        });
    }
}
