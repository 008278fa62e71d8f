/*
 * Drives a printer one bitmap page at a time over a raw transport. commitData stores the page task
 * and runs printPages, which checks the ~HS status once. Then, while the task is unfinished, it
 * sends the bitmap through the instruction parts and reads a 21-byte progress frame after each
 * page. printedCount is the gate that printPages, cancel, endJob and the error paths all share,
 * and jobFinished is the flag that cancel polls. Error codes come from parsePaperType or
 * analyzeStatus and reach the callback through reportPrintError; progress reaches it through
 * onPrintSuccess.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.ralvedex.sdk.barcode.enumeration.PaperMode;
import com.ralvedex.sdk.barcode.enumeration.PrinterDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Prints one bitmap page at a time and checks the printer status after each page. The values of
 * printedCount used here are 1 while printing, 2 when paused (nothing here pauses), 4 after a
 * status error, and 0 after a cancel or end. printState is 1 while a page is in flight, 2 after a
 * page succeeds, and 0 after a failed status read.
 */
public class PageBitmapPrintTask extends BasePrintTask2
{
    /**
     * Set by commitData and cleared by cancel. printPages takes its data as the page bitmap,
     * onPrintSuccess calls decrement after each good page, and the loop stops once isFinished
     * reports true.
     */
    public PageQuantity         pagePrintTask = null;
    /**
     * Supplies three command parts. The first takes settings such as density, paper mode and
     * direction. The second takes start, progress and finish. The third takes the page size and
     * its bitmap.
     */
    public InstructionParts printerComponents;
    /**
     * Used directly for the raw status exchanges in requestStatus and queryStatus, alongside the
     * command parts.
     */
    public PrinterCommander transport;
    /**
     * Polled by cancel. It is set on a page success and on every error report, and only startJob
     * resets it.
     */
    public boolean jobFinished;
    public int printState = 0;
    public boolean needCommitNewData = true;
    public PageBitmapPrintTask(InstructionParts printerComponents, PrinterCommander transport) {
        this.printerComponents = printerComponents;
        this.transport = transport;
        // Android's no-argument Handler constructor throws when the constructing thread has no
        // Looper, so this task must be built on a Looper thread such as the main thread.
        new Handler();
    }
    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        this.printCallback = callback;
        this.jobFinished = false;
        // printPages only loops while printedCount is 1, so a new job must start in state 1.
        this.printedCount = 1;
        this.jobStarted = false;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback)
    {
        return this.cancel();
    }

    public boolean cancel() {
        // This blocks the caller for up to 6000 × 5 ms, about 30 s, waiting for jobFinished. The
        // cancel is sent after the wait either way. It returns true only if the job finished
        // within that time.
        markJobStarted();

        //终止打印
        printedCount = 0;
        // A null pagePrintTask also ends the printPages loop condition.
        pagePrintTask = null;

        boolean ret = false;
        int nCount = 0;
        while (nCount < 6000)
        {
            if (jobFinished)
            {
                ret = true;
                break;
            }
            try
            {
                Thread.sleep(5l);
            }
            catch (InterruptedException e)
            {
            }
            nCount ++;
        }
        try
        {
            PrintLog.logDebug(PageBitmapPrintTask.class.getSimpleName(), "cancelPrint", "开始发送取消");
            // onFinish is sent whether or not the job finished within the wait. A failure there is
            // only printed, so cancel still resets state and wakes the waiters.
            printerComponents.getSecondPart().onFinish();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // printedCount is zeroed again after the wait, because a page that was in flight when
        // cancel began may have failed meanwhile and set it to 4.
        printedCount = 0;
        // notifyAll wakes every thread waiting on lock, not just one.
        synchronized (lock) {
            // 通知线程继续打印
            lock.notifyAll();
        }
        PrintLog.logDebug(PageBitmapPrintTask.class.getSimpleName(), "cancelPrint", "end");
        return ret;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback)
    {
        PrintLog.logDebug(PageBitmapPrintTask.class.getSimpleName(), "endJob", "end");
        try
        {
            // Sends the finish command and zeroes printedCount, so a running printPages loop stops
            // after its current page. A failing finish is ignored, and endJob still returns true.
            printerComponents.getSecondPart().onFinish();
        }catch (Exception e)
        {
        }
        printedCount = 0;
        return true;
    }

    @Override
    public void commitData(PageQuantity page, String tspl, String vertical)
    {
        this.pagePrintTask = page;
        printPages();
    }

    @Override
    public Object generatePageData(int direction, Bitmap bitmap, float pageWidth, float pageHeight, int number, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        // A null bitmap yields null page data rather than an error.
        if (bitmap == null) {
            return null;
        }
        // The bitmap is rotated by direction degrees into a new filtered bitmap before trimming.
        // Sizes and margins in mm become dots at 8 per mm, and the width limit passed on is 832 /
        // 8 = 104.
        Matrix matrix = new Matrix();
        matrix.setRotate(direction);
        Bitmap page = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return BitmapFileUtils.getTrimmingData(direction, mm2Pix(pageWidth), mm2Pix(pageHeight), page,
                mm2Pix(marginLeft), mm2Pix(marginTop), mm2Pix(marginRight), mm2Pix(marginBottom),
                getMaxWidth() / getPrintMultiple(), getPrintMultiple(), BitmapFileUtils.CUTTING_POSITION_RIGHT);
    }

    @Override
    public int getPageIndex()
    {
        return 0;
    }

    @Override
    public int getPrintMultiple()
    {
        // Dots per millimetre; mm2Pix, generatePageData and printPages all scale by this 8.
        return 8;
    }

    @Override
    public int getMaxWidth()
    {
        // The widest line in dots; at 8 dots per mm, 832 dots is 104 mm.
        return 832;
    }

    @Override
    public int mm2Pix(double mm)
    {
        // Partial dots round up. Fractions below 1e-10 are treated as floating-point noise and
        // ignored. For example, 10.1 mm × 8 = 80.8 gives 81, and 10 mm gives 80.
        double dots = mm * getPrintMultiple();

        if ((dots - Math.floor(dots)) >= 0.0000000001) {
            return (int)dots + 1;
        }

        return (int)dots;
    }

    @Override
    public int[] getMarginRect(int width, int height, int angle, int dpi) {
        // Only the second slot gets the trimming, computed against the 832-dot maximum width with
        // the cut on the right.
        int trimming = BitmapFileUtils.getTrimming(width, height, angle, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        return new int[]{0, trimming, 0, 0};
    }

    @Override
    public PageQuantity getPagePrintTask()
    {
        return pagePrintTask;
    }

    /**
     * Waits up to 6 s, polling every 100 ms, for a single 21-byte read that starts with 0x02 and
     * ends with 0x0A. A frame split across reads is never joined, because each read is checked on
     * its own. Returns -2 if any output array is too short, -1 on a timeout, a bad frame, or a
     * count other than four fields, and 0 on success. A non-numeric count or flag throws
     * NumberFormatException to the caller.
     */
    public int queryStatus(int[] pnPages, int[] pnFlag, byte[] pStatus) {

        byte[] resource_buffer;
        int recv_length = 0;
        resource_buffer = new byte[256];
        Arrays.fill(resource_buffer,(byte)0);

        if (pnPages.length < 1 || pnFlag.length < 1 || pStatus.length < 2) {
            return -2;
        }

        try {
            Calendar start = Calendar.getInstance();
            while (true) {
                Calendar end = Calendar.getInstance();
                recv_length = transport.read(resource_buffer);
                if ((recv_length == 21 && (resource_buffer[0] == 0x02 && resource_buffer[20] == 0x0a)) || (end.getTimeInMillis() - start.getTimeInMillis() > 6 * 1000)) {
                    break;
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] status_data;
        status_data = new byte[17];
        Arrays.fill(status_data, (byte) 0);

        if (recv_length != 21 || !(resource_buffer[0] == 0x02 && resource_buffer[20] == 0x0A)) {
            return -1;
        }

        //状态查询的状态长度为17，即resource_buffer[1~17]
        System.arraycopy(resource_buffer, 1, status_data, 0, 17);
        String PageStatus = new String(status_data);
        String[] status_array = PageStatus.split(" ");
        // The payload is four space-separated fields: page count, flag, and two hex status bytes.
        if (status_array.length == 4) {
            pnFlag[0] = Integer.valueOf(status_array[1]);

            if (pnFlag[0] == 0) {
                // When the flag is 0, the reported count is one lower than the pages to store, so
                // one is added.
                pnPages[0] = Integer.valueOf(status_array[0]) + 1;
            } else {
                // With a nonzero flag the count is kept as sent. For example, a count of "4" stays
                // 4, where flag 0 would store 5.
                pnPages[0] = Integer.valueOf(status_array[0]);
            }
            // Only the first byte of each hex field is kept, so "1A" gives 0x1A and "1A2B" also
            // gives 0x1A.
            pStatus[0] = hexToBytes(status_array[2])[0];
            pStatus[1] = hexToBytes(status_array[3])[0];
            return 0;
        }
        return -1;
    }

    /**
     * description: 检查打印机状态信息
     */
    public int checkPrinterStatus(byte[] status) {

        // Clears the status first. Returns 5 if the query throws; otherwise it returns
        // requestStatus's code, which is 0 for ok and 1 for a missing or malformed reply.
        Arrays.fill(status, (byte) 0);

        int ret = 0;
        try {
            ret = requestStatus(status);
        } catch (IOException e) {
            e.printStackTrace();
            return 5;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 5;
        }
        return ret;
    }

    public int setDensity(int density) {
        // Valid density is 0 to 30 inclusive. Out-of-range values return -3, and IO or interrupt
        // errors return -1.
        if ((density < 0) || (density > 30)) {
            return -3;
        }
        try {
            // The value goes to the first command part unchanged; both ends, 0 and 30, are
            // accepted.
            printerComponents.getFirstPart().setDensity(density);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Maps code 1 to WebSensing, 2 to MarkSensing and 3 to Continue, and records a matching code
     * in dpi.
     */
    public int setPaperMode(int paperMode) {
        boolean bSuccess = true;
        // Modes 1 and 2 return 0 even if the config call throws. dpi keeps the paper code; mode 3
        // falls back to 3 when setting Continue fails. Any other mode returns -3.
        switch(paperMode) {
            case 1:
                this.dpi = 2;
                try {
                    printerComponents.getFirstPart().setPaperMode(PaperMode.WebSensing);
                }catch (Exception e)
                {
                }
                break;
            case 2:
                this.dpi = 3;
                try {
                    printerComponents.getFirstPart().setPaperMode(PaperMode.MarkSensing);
                }catch (Exception e)
                {
                }
                break;
            case 3:
                try {
                    printerComponents.getFirstPart().setPaperMode(PaperMode.Continue);
                    this.dpi = 0;
                }catch (Exception e)
                {
                    this.dpi = 3;
                }
                break;
            default:
                bSuccess = false;
                break;
        }
        return bSuccess ? 0 : -3;
    }

    /**
     * Reads only Status[0] as requestStatus fills it, so each bit stands for one ~HS field. 0x01
     * comes from field 1, 0x04 from field 4, 0x10 from field 2 and 0x08 from field 11 of the first
     * line. 0x02 and 0x20 come from fields 2 and 3 of the second line.
     */
    public int parsePaperType(byte[] Status) {
        // The first match wins, checked in the order 0x02, 0x01, 0x04, 0x08, 0x20. Bit 0x10 is not
        // checked. A return of 0 means printing may proceed.
        if ((Status[0] & 0x02) == 0x02) {
            // For example, Status[0] = 0x06 has both 0x02 and 0x04 set and returns 256, because
            // 0x02 is tested first.
            return 256;
        } else if ((Status[0] & 0x01) == 0x01) {
            return 512;
        } else if ((Status[0] & 0x04) == 0x04) {
            return 2304;
        } else if ((Status[0] & 0x08) == 0x08) {
            return 1792;
        } else if ((Status[0] & 0x20) == 0x20) {
            return 3584;
        }
        return 0;
    }

    /**
     * Decodes the two bytes that queryStatus takes from the progress frame, not the ~HS bits, and
     * logs them as hex first.
     */
    public int analyzeStatus(byte[] Status) {
        // 5632 is the result when no bit is set.
        int errorInfo = 5632;

        PrintLog.logInfo("SNBCPrintTask", "StateAnalysis", "status " + ByteUtil.toHex(Status));

        // Later checks overwrite earlier ones, so the highest set bit wins and Status[1] beats
        // Status[0]. For example, Status[0] = 0x05 gives 256, while Status[0] = 0x01 with
        // Status[1] = 0x02 gives 2048.
        if ((Status[0] & 0x01) == 0x01)
        {
            errorInfo = 1794;
        }
        if ((Status[0] & 0x02) == 0x02)
        {
            // Bit 0x02 gives the same 5632 as no bit at all, unless a later check overrides it.
            errorInfo = 5632;
        }
        if ((Status[0] & 0x04) == 0x04)
        {
            errorInfo = 256;
        }
        if ((Status[0] & 0x08) == 0x08)
        {
            errorInfo = 512;
        }
        if ((Status[0] & 0x10) == 0x10)
        {
            errorInfo = 768;
        }
        if ((Status[0] & 0x20) == 0x20)
        {
            errorInfo = 2048;
        }

        if ((Status[1] & 0x01) == 0x01)
        {
            errorInfo = 3584;
        }
        if ((Status[1] & 0x02) == 0x02)
        {
            // 2048 can come from either 0x20 in Status[0] or 0x02 in Status[1].
            errorInfo = 2048;
        }
        return errorInfo;
    }
    public void onPrintSuccess()
    {
        // Setting jobFinished lets a pending cancel stop waiting.
        jobFinished = true;
        printState = 2;
        PrintLog.logInfo("SNBCPrintTask", "onPrintSuccess", "onPrintSuccess");

        needCommitNewData = true;
        if (pagePrintTask != null) {
            // decrement moves the page task forward, so the isFinished check in printPages ends
            // the loop after the last page. Progress is reported only when both a page task and a
            // callback exist, with an empty map as extra data.
            pagePrintTask.decrement();

            if (printCallback != null) {
                PrintLog.logInfo("SNBCPrintTask", "onPrintSuccess", "detong print task onProgress " + pagePrintTask.toString());

                // 打印进度信息返回
                printCallback.onProgress(pagePrintTask.getPageIndex(), pagePrintTask.getDone(), new HashMap<String, Object>());
            }
        }
    }
    /**
     * This runs on the thread that calls commitData and blocks until the loop exits. It needs
     * pagePrintTask to be non-null and its data to be a Bitmap.
     */
    public final void printPages() {
        Bitmap dotsLittleEndian = (Bitmap) pagePrintTask.data;
        {
            // Both sides go through AbstractPrintTask2.ratio with the multiple of 8. A negative
            // result is reported as 1540 through notifyError and ends printPages before any status
            // query or command.
            int pageWidth = (int) AbstractPrintTask2.ratio(dotsLittleEndian.getWidth(), getPrintMultiple());
            int pageHeight =  (int) AbstractPrintTask2.ratio(dotsLittleEndian.getHeight(), getPrintMultiple());

            if ((pageWidth < 0) || (pageHeight < 0)) {
                notifyError(1540);
                return;
            }
        }
        // 检查机的状态，是否适合打印
        byte[] Status = new byte[2];
        Arrays.fill(Status, (byte) 0);

        // The status is checked once before the loop. Any failure leaves state at 4, so the loop
        // never starts.
        int nReturn = checkPrinterStatus(Status);
        if (nReturn != 0)
        {
            printedCount = 4;
            // A failed ~HS exchange is reported as 5632, the same code analyzeStatus gives when no
            // bit is set.
            reportPrintError(5632);
            return;
        }

        // A set paper or cover bit stops the job before anything is sent; for example, Status[0] =
        // 0x01 reports 512.
        nReturn = parsePaperType(Status);
        if (nReturn != 0){
            printedCount = 4;
            reportPrintError(nReturn);
            return;
        }

        needCommitNewData = true;
        // One pass prints one page. The loop ends when the task finishes, when cancel clears it,
        // or when printedCount leaves 1. Every error path sets 4, so one failed page ends the
        // whole job.
        while (pagePrintTask != null && !pagePrintTask.isFinished() && printedCount == 1)
        {
            PrintLog.logDebug(PageBitmapPrintTask.class.getSimpleName(), "printPage", "begin");
            synchronized (lock)
            {
                // Pause is checked under lock before each page. The notify wakes a waiter on
                // lock before leaving.
                if (printedCount == 2)
                {
                    lock.notify();
                    break;
                }

                printState = 1;
                PrintLog.logDebug(PageBitmapPrintTask.class.getSimpleName(), "printPage", "wait for progress  needCommitNewData:" + needCommitNewData);

                try
                {

                    // Send exceptions are swallowed so that the status query alone decides the
                    // page's outcome.
                    printerComponents.getSecondPart().onStart();
                    printerComponents.getFirstPart().setDirection(PrinterDirection.Normal);
                    printerComponents.getThirdPart().onPageReady(dotsLittleEndian.getWidth(), dotsLittleEndian.getHeight());
                    printerComponents.getThirdPart().onPageBitmapReady(0, 0, dotsLittleEndian);
                    printerComponents.getSecondPart().onProgress(1, 1);
                }catch (Exception e)
                {
                    // 发送失败时仍查询打印机状态
                }

                try
                {
                    int[] pnPages = new int[1];
                    int[] pnFlag = new int[1];
                    byte[] pStatus = new byte[2];

                    Arrays.fill(pStatus, (byte) 0);
                    int nRet = queryStatus(pnPages, pnFlag, pStatus);
                    if (nRet != 0) {
                        PrintLog.logDebug(PageBitmapPrintTask.class.getSimpleName(),
                                "printPage",
                                "nReturn" + nRet + "   Status:   Status[0] " + pStatus[0] + "  Status[1] " + pStatus[1]);

                        needCommitNewData = true;
                        jobFinished = true;
                        printState = 0;
                        printedCount = 4;
                        // pStatus is written only when queryStatus succeeds, so after a bad or
                        // missing frame it is still zero and analyzeStatus reports 5632.
                        reportPrintError(analyzeStatus(pStatus));
                    } else if (pnFlag[0] == 0) {
                        onPrintSuccess();
                        // The 10 ms wait releases lock briefly, so cancel can take it between
                        // pages.
                        lock.wait(10);
                    } else {
                        // Any other flag counts as a printer error, decoded from the two status
                        // bytes of the frame.
                        jobFinished = true;
                        printedCount = 4;
                        reportPrintError(analyzeStatus(pStatus));
                    }
                }catch (Exception e)
                {
                    // An exception here ends the job with 5632. It can be a NumberFormatException
                    // from the frame fields or an interrupt during the short wait.
                    jobFinished = true;
                    e.printStackTrace();
                    needCommitNewData = true;
                    printState = 0;
                    printedCount = 4;
                    reportPrintError(5632);
                }
            }

            PrintLog.logDebug(PageBitmapPrintTask.class.getSimpleName(), "printPage", "end");
        }

        PrintLog.logDebug(PageBitmapPrintTask.class.getSimpleName(), "printPage", "exit print loop");
    }

    public final void reportPrintError(int i) {
        // Setting jobFinished lets a pending cancel stop waiting.
        jobFinished = true;
        if (printCallback != null) {
            printCallback.onError(i);
        }
    }
    /**
     * description: 检查打印机状态，如果打印机出现错误，则返回错误信息
     */
    public final int requestStatus(byte[] pStatus) throws IOException, InterruptedException {

        byte[] resource_buffer; // 存放接收到的状态
        int recv_length = 0;

        // Only pStatus[0] is written. A null or empty array returns 1.
        if (pStatus == null || pStatus.length < 1) {
            return 1;
        }

        // Stale bytes are cleared so they do not count toward the 82-byte reply.
        transport.flush();
        resource_buffer = new byte[256];
        // 1. 发送 ~HS 状态查询指令
        transport.writeString(new String("~HS\r\n"));
        Calendar start = Calendar.getInstance();
        while (true) {
            Calendar end = Calendar.getInstance();
            recv_length = transport.read(resource_buffer);
            // Waits up to 2 s, polling every 100 ms. Only a reply of exactly 82 bytes in one read
            // is accepted.
            if (recv_length >= 82 || (end.getTimeInMillis() - start.getTimeInMillis() > 2000)) {
                break;
            }
            Thread.sleep(100);
        }
        // 2. 检查是正确的返回, 继续下一步
        if (recv_length != 82) {
            return 1;
        }
        // The string covers all 256 bytes, but only the first two CRLF-separated lines are used.
        String PageStatus = new String(resource_buffer);
        String[] dataKey = PageStatus.split("\r\n");
        if (dataKey.length < 2) {
            return 1;
        }
        // The first line must have at least 12 fields and the second at least 10 before any index
        // below is read.
        String[] HSStatus = dataKey[0].split(",");  //返回的状态为2行消息
        if (HSStatus.length < 12) {
            return 1;
        }
        String[] HSId = dataKey[1].split(",");
        if (HSId.length < 10) {
            return 1;
        }

        // HSStatus
        pStatus[0] = 0;

        // A flag is set only when its field parses to exactly 1. A field that is not a plain
        // number throws NumberFormatException, which passes through checkPrinterStatus, since it
        // catches only IOException and InterruptedException.
        if (Integer.valueOf(HSStatus[1]) == 1) {
            pStatus[0] |= 0x01;
        }
        if (Integer.valueOf(HSId[2]) == 1) {
            pStatus[0] |= 0x02;
        }
        if (Integer.valueOf(HSStatus[4]) == 1) {
            pStatus[0] |= 0x04;
        }
        // The last character of field 11 is dropped before it is parsed as a number.
        int nRibbonState = Integer.valueOf(new String(HSStatus[11]).substring(0, HSStatus[11].length() - 1));
        if (nRibbonState == 1) {
            pStatus[0] |= 0x08;
        }
        if (Integer.valueOf(HSStatus[2]) == 1) {
            pStatus[0] |= 0x10;
        }
        if (Integer.valueOf(HSId[3]) == 1) {
            pStatus[0] |= 0x20;
        }

        return 0;
    }

    /**
     * Knows only 0-9 and upper-case A-F; any other character gives -1 from indexOf.
     */
    public static byte hexCharToNibble(char c) {
        return (byte)"0123456789ABCDEF".indexOf(c);
    }
    public static byte[] hexToBytes(String strHex)
    {
        if (strHex == null || strHex.equals("")) {
            return null;
        }

        // Upper-casing first lets hexCharToNibble read lower-case digits such as "1f".
        strHex = strHex.toUpperCase();
        // An odd-length string drops its last character. For example, "1f" becomes {0x1F}.
        int len = strHex.length() / 2;
        char[] hexChars = strHex.toCharArray();
        byte[] d = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            d[i] = (byte)(hexCharToNibble(hexChars[pos]) << 4 | hexCharToNibble(hexChars[pos + 1]));
        }
        return d;
    }
}
