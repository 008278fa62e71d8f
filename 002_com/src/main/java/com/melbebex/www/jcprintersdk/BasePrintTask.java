package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the print tasks that speak the 55 55 packet protocol. A job is started with startJob,
 * fed one page at a time through commitData and closed with endJob or cancelJob. printState holds
 * the job state: 0 idle, 1 printing, 2 paused, 3 cancelled, 4 error, 5 page finished. Subclasses
 * give the print head width, the dots per mm and the margins to crop.
 */
public abstract class BasePrintTask implements PrintTask {

    public InputStream inputStream;

    public OutputStream outputStream;

    public PrintCallback callback;

    public final AtomicInteger printState = new AtomicInteger(0);

    /**
     * Held around every printer exchange of a page, so cancelJob and the page sequence do not
     * interleave.
     */
    public final Object lock = new Object();

    /**
     * The page being printed and its encoded data.
     */
    public PageQuantity pageQuantity;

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

    public Handler mainHandler = new Handler(Looper.getMainLooper());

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
     * Dots cropped from the page: [top, left, bottom, right].
     */
    public abstract int[] getMargins(int orientation, int offset, double width, double height);

    /**
     * True by default: the heartbeat's status reports are held back while a page is sent.
     */
    public boolean shouldHoldState() {
        return true;
    }

    /**
     * Error codes the task does not report. Empty by default.
     */
    public HashSet<Integer> getIgnoredErrors() {
        return new HashSet<>();
    }

    @Override
    public void startJob(@NonNull PrintCallback callback) {
        this.callback = callback;
        printState.set(0);
    }

    /**
     * Nothing is sent here: the start instruction goes out with the first page.
     */
    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        this.callback = callback;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.pageQuantity = null;
        this.endFlag = 0;
        DataSend.sCancelJob = false;
        PrintStateHolder.getInstance().setEnabled(false);
        printState.set(0);
    }

    @Override
    public void setTotalQuantityOfPrints(int total) {
    }

    /**
     * Rounds up unless the fraction is below 1e-10: with 8 dots per mm, 10 mm gives 80 and 10.1 mm
     * gives 81.
     */
    @Override
    public int mm2Pix(double mm) {
        double px = mm * getDotsPerMm();
        if (px - Math.floor(px) >= 1.0E-10D) {
            px = (int) px + 1;
        }
        return (int) px;
    }

    public double dotsToMm(int dots) {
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
            applyMargins(orientation, info, width, height);
            JSONArray margin = info.getJSONArray("margin");
            return generatePageData(orientation, bitmap, (float) width, (float) height, 1,
                    margin.getInt(0), margin.getInt(1), margin.getInt(2), margin.getInt(3));
        } catch (JSONException e) {
            throw new JCPrinter.PrinterException(1540);
        }
    }

    /**
     * Turns the "margin" array [top, left, bottom, right] from mm into dots in place, or adds
     * [0, 0, 0, 0]. A margin that is negative, or that leaves no room on the label, gives 5376.
     */
    public void applyMargins(int orientation, JSONObject info, double widthMm, double heightMm) throws JSONException {
        if (!info.has("margin")) {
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
        return generatePageData(orientation, pixels, bitmap.getWidth(), bitmap.getHeight(),
                top, left, bottom, right, copies);
    }

    /**
     * Crops the margins of getMargins, whitens the padding and keeps one byte per dot: 0xFF white,
     * 0x00 black. The page's rows run along widthDots and each row is heightDots wide.
     */
    @Override
    public Object generatePageData(int orientation, byte[] bytes, int widthDots, int heightDots,
                                   int paddingTop, int paddingLeft, int paddingBottom, int paddingRight, int page) {
        if (bytes.length < widthDots * 4 * heightDots) {
            throw new JCPrinter.PrinterException(6656);
        }
        int[] margins = getMargins(orientation, 0, widthDots, heightDots);
        int minX = margins[1];
        int maxX = widthDots - margins[3];
        int minY = margins[0];
        int maxY = heightDots - margins[2];
        if (paddingLeft + paddingRight > widthDots || paddingTop + paddingBottom > heightDots
                || paddingTop < 0 || paddingLeft < 0 || paddingBottom < 0 || paddingRight < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        ImageParam param = new ImageParam();
        param.width = maxX - minX;
        param.height = maxY - minY;
        if (param.width > getPrintWidth() || param.width <= 0 || param.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }
        ByteBuffer buffer = ByteBuffer.allocate(param.width * param.height);
        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x < maxX; x++) {
                boolean padding = x < minX + paddingLeft || x >= maxX - paddingRight
                        || y < minY + paddingTop || y >= maxY - paddingBottom;
                int i = (y * widthDots + x) * 4;
                boolean white = bytes[i + 1] == -1 && bytes[i + 2] == -1 && bytes[i + 3] == -1;
                buffer.put(padding || white ? (byte) 0xFF : 0);
            }
        }
        param.data = buffer.array();
        PageData data = createPageData(param.data, param.width, param.height, false, true);
        data.xDpi = widthDots / getDotsPerMm();
        data.yDpi = heightDots / getDotsPerMm();
        data.widthDots = param.height;
        data.heightDots = param.width;
        data.bytes = param.data;
        data.copies = 0;
        return data;
    }

    /**
     * Encodes a page of one byte per dot into row packets, pageLimit rows per page set.
     */
    public PageData createPageData(byte[] bytes, int width, int height, boolean removeBlankRows, boolean turnDots) {
        return BitmapEncoder.encodeImage(bytes, width, height, pageLimit, getPrintWidth(), removeBlankRows, turnDots);
    }

    /**
     * Data is taken only while the job is idle, printing or between pages (0, 1, 5).
     */
    @Override
    public synchronized void commitData(PageQuantity task, String softwareVersion, String hardwareVersion) {
        int state = printState.get();
        if (state != 0 && state != 1 && state != 5) {
            return;
        }
        pageQuantity = task;
        pageData = (PageData) task.data;
        this.softwareVersion = softwareVersion;
        printPage();
    }

    @Override
    public PageQuantity getPagePrintTask() {
        return pageQuantity;
    }

    @Override
    public int getPageIndex() {
        return pageQuantity == null ? 0 : pageQuantity.getPageIndex();
    }

    /**
     * Sends the current page until all its copies are sent or the state leaves 1: page start,
     * size, rows, page end, then progress.
     */
    public void printPage() {
        try {
            DataProcess.setIgnoredErrors(new byte[0]);
            if (shouldHoldState()) {
                PrintStateHolder.getInstance().setEnabled(false);
            }
            synchronized (lock) {
                if (printState.get() == 2 || printState.get() == 3) {
                    return;
                }
                if (printState.get() == 0 || printState.get() == 5) {
                    sendStartInstruction();
                }
                while (!pageQuantity.isFinished() && printState.get() == 1) {
                    sendPageStart();
                    sendPageSize(pageData);
                    sendPrintData(pageData);
                    sendEndPage();
                    pageQuantity.decrement();
                    notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone());
                    try {
                        lock.wait(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            printState.set(4);
            handleException(e);
        }
    }

    /**
     * Sends nothing when the state is already 1; a refused start fails with 2306.
     */
    public void sendStartInstruction() {
        if (printState.get() != 1 && DataSend.printStartInstructionSend(outputStream, inputStream) != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(2306);
        }
        printState.set(1);
    }

    public void sendPageStart() {
        if (DataSend.printPageStartInstructionSend(outputStream, inputStream, callback) != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }

    public void sendPageSize(PageData data) {
        if (DataSend.sendPageSize(data.widthDots, data.heightDots, outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /**
     * Tells the printer how many copies of the page to print. -1 (no answer) becomes 5632.
     */
    public void sendPageQuantity(int copies) {
        int result = DataSend.printTimesInstructionSend(copies, outputStream, inputStream, callback);
        if (result != 0) {
            throw new JCPrinter.PrinterException(result == -1 ? 5632 : result);
        }
    }

    /**
     * Writes every row packet of each page set; after each full set the printer confirms the rows
     * it has so far.
     */
    public void sendPrintData(PageData data) {
        int rows = data.widthDots;
        int setIndex = 1;
        for (PageData.PageSet set : data.pageSets) {
            for (PageData.PageLine line : set.lines) {
                writeLine(line);
            }
            if (rows >= pageLimit) {
                if (!DataCheck.printCheckData200(outputStream, inputStream, setIndex, printState.get() == 0)) {
                    throw new JCPrinter.PrinterException(1539);
                }
                setIndex++;
                rows -= pageLimit;
            }
        }
    }

    public void writeLine(PageData.PageLine line) {
        try {
            DataSend.writeData(outputStream, line.bytes);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    public void sendEndPage() {
        if (DataCheck.checkEndPage(15, outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    /**
     * Sends the end of the job unless it was cancelled; the state goes back to 0.
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        boolean success = true;
        try {
            if (this.outputStream == null) {
                this.outputStream = outputStream;
            }
            if (this.inputStream == null) {
                this.inputStream = inputStream;
            }
            if (printState.get() != 3) {
                success = sendEndJob();
            }
            printState.set(0);
        } catch (JCPrinter.PrinterException e) {
            success = false;
            handleException(e);
        } finally {
            PrintStateHolder.getInstance().setEnabled(true);
        }
        return success;
    }

    /**
     * Sends the end of the job; a refusal is reported as 5632 with state 3 and gives false.
     */
    public boolean sendEndJob() {
        if (DataCheck.checkEndJob(15, outputStream, inputStream, callback) == 0) {
            return true;
        }
        if (callback != null) {
            callback.onError(5632, 3);
        }
        return false;
    }

    /**
     * Sends the cancel under the lock, so it goes between two pages; state 3 then stops printPage
     * and mutes errors.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        DataSend.sCancelJob = true;
        synchronized (lock) {
            printState.set(3);
            stopPrint();
        }
        pageQuantity = null;
        PrintStateHolder.getInstance().setEnabled(true);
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

    /**
     * Reports the error unless the job was cancelled or the code is ignored.
     */
    public void handleException(JCPrinter.PrinterException e) {
        PrintLog.logException(BasePrintTask.class.getSimpleName(), "handleException", e);
        if (callback != null && printState.get() != 3 && !getIgnoredErrors().contains(e.errorCode)) {
            callback.onError(e.errorCode);
        }
    }

    /**
     * Index of the first match of seek in buff[from, to), or -1; to is clamped to the length.
     */
    public int indexOf(byte[] buff, byte[] seek, int from, int to) {
        if (buff == null || seek == null || buff.length == 0 || seek.length == 0) {
            return -1;
        }
        to = Math.min(to, buff.length);
        for (int i = from; i + seek.length <= to; i++) {
            int matched = 0;
            while (matched < seek.length && buff[i + matched] == seek[matched]) {
                matched++;
            }
            if (matched == seek.length) {
                return i;
            }
        }
        return -1;
    }

    public void notifyProgress(int pageIndex, int done) {
        notifyProgress(pageIndex, done, new HashMap<String, Object>());
    }

    /**
     * Posted to the main thread, so progress never runs on the sending thread.
     */
    public void notifyProgress(final int pageIndex, final int done, final HashMap<String, Object> info) {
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
