/*
 * Drives a print job over the V2 protocol. printPage, holding lock, sends a print-start only when
 * state is 0, then for each page sends page start, page size, the image chunks with a check and
 * resend per chunk, and page end, and then polls the printer in waitProgress until it reports a
 * new page count. lastPage keeps the printer's cumulative page counter, so each report decrements
 * printTask only by the difference. Failures set state to 4 and surface as a PrinterException
 * carrying a code; a state of 2 or 3 makes waitProgress stop early.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class ProtocolV2PrinterTask extends AbstractPrintTask {
    // V2协议打印机进度反馈
    public int lastPage = 0;
    // 连续全零响应计数
    public int zeroResponseCount = 0;

    @Override
    public void printPage() {
        try {
            // The ignored-error set is emptied before anything is sent on each call.
            DataProcess.setIgnoredErrors(new byte[]{});
            if (needsReset()) {
                PrintStateHolder.getInstance().setEnabled(false);
            }
            synchronized (lock) {
                // lastPage is zeroed together with the start command, so progress for this run is
                // counted from page 0.
                if (state.get() == 0) {
                    sendPrintStart();
                    lastPage = 0;
                }
                // waitProgress decrements printTask as the printer reports pages, which is what
                // eventually makes isFinished true. A cancel (state 2 or 3) or an error leaves
                // state not equal to 1, which ends the loop.
                while (!printTask.isFinished() && state.get() == 1) {
                    PrintLog.logDebug("ProtocolV2PrinterTask", "printPage", "send PageData begin");
                    sendPageStart();
                    sendPageHeight(currentPage);
                    sendPrintData(currentPage);
                    sendEndPage();
                    waitProgress();
                    PrintLog.logDebug("ProtocolV2PrinterTask", "printPage", "send PageData end, state:" + state.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // State is set to 4 before handleException runs, so the loop and later calls see the
            // error state.
            state.set(4);
            handleException(e);
        } finally {
            try {
                synchronized (lock) {
                    // This short wait runs after every call, even after an exception, and it needs
                    // lock to be held.
                    lock.wait(10);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        PrintLog.logDebug("ProtocolV2PrinterTask", "printPage", "end state:" + state);
    }

    /**
     * Does nothing. Remaining pages are tracked only through printTask and the printer's page
     * feedback.
     */
    @Override
    public void setTotalQuantityOfPrints(int quantityOfPrint) {

    }

    @Override
    public void sendPageHeight(PageData page) {
        // Width goes first, then height. Any non-zero result aborts the page with code 5642.
        int sendState = DataSend.sendPageSize(page.widthDots, page.heightDots, outputStream, inputStream, callback);
        if (sendState != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        // Zeroed before delegating, so a counter left from a previous job cannot shrink the first
        // progress difference of the new job.
        lastPage = 0;
        PrintLog.logDebug("ProtocolV2PrinterTask", "sendPrintData", "lastPage =" + lastPage);
        super.startJob(callback, inputStream, outputStream);
    }

    @Override
    public void sendPrintData(PageData page) {
        // Counts rows not yet confirmed, starting from widthDots, and drops by chunkHeight after
        // each chunk.
        int remainsPageHeight = page.widthDots;
        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "sendPrintData", "pageHeight is " + remainsPageHeight);
        int i = 1;
        for (PageData.PageSet chunk : page.pageSets) {
            int addHeight = 0;
            for (PageData.PageLine line : chunk.lines) {
                sendChunk(line);
            }
            // The cumulative height sent with the check is i*200 until fewer than chunkHeight rows
            // remain; the last chunk then sends the full widthDots. If chunkHeight were 200 and
            // widthDots 500, the chunks would send 200, 400 and then 500.
            if (remainsPageHeight < chunkHeight) {
                addHeight = page.widthDots;
            } else {
                addHeight = i * 200;
            }
            // sendPageWithCheck either returns 1 or throws, so every chunk that gets past this
            // line has been confirmed.
            int checkResult = sendPageWithCheck(addHeight, chunk);
            if (checkResult == 1) {
                remainsPageHeight -= chunkHeight;
            }
            i++;
        }
    }

    /**
     * 取得打印进度
     *
     * @return boolean
     */
    public boolean waitProgress() {
        // 发送打印结束指令后，循环发送查询指令，最大时长为30s。
        // 返回错误码时，返回打印错误
        // 返回进度信息时，打印下一页
        zeroResponseCount = 0;
        //判断打印是否结束
        for (int repeatCount = 0; repeatCount < 300; repeatCount++) {
            // A null reply means the poll failed, and it ends the job with code 5644.
            byte[] response = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (response == null) {
                state.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
            // An all-zero reply of the same length counts as empty. Five in a row abort the job;
            // any other reply resets the count. Empty replies skip the 100 ms sleep but still use
            // up one of the 300 polls.
            byte[] emptyResponse = new byte[response.length];

            if (Arrays.equals(response, emptyResponse)) {
                zeroResponseCount++;
                if (zeroResponseCount == 5) {
                    // 连续5次全零响应时停止
                    state.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
                continue;
            }

            // 次数清零
            zeroResponseCount = 0;

            // 如果stage置为停止状态，那么取消打印
            if (state.get() == 2 || state.get() == 3) {
                return false;
            }

            int idx = indexOfBytes(response, PrintCommands.cmdTypeThirtySeven);
            // 打印机处于错误状态,停止打印
            if (idx != -1) {
                // An error frame is 0x55, 0x55, 0xDB. The signed byte at idx+4 is shifted into the
                // high 8 bits, so a byte of 3 gives code 768. If that byte is past the end of the
                // reply, code 5644 is used instead.
                if (response[idx] == 0x55 && response[idx + 1] == 0x55 && response[idx + 2] == -37) {
                    state.set(4);
                    int errCodeIndex = idx + 4;

                    if (errCodeIndex < response.length) {
                        int errCode = response[errCodeIndex];
                        // 错误码左移8位，处于高8位
                        errCode = errCode << 8;
                        throw new JCPrinter.PrinterException(errCode);
                    } else {
                        throw new JCPrinter.PrinterException(5644);
                    }
                }
            } else {
                // 是否回传进度信息
                idx = indexOfBytes(response, PrintCommands.cmdTypeSeventySeven);
                if (idx != -1) {
                    // For a progress frame (0x55, 0x55, 0xB3), the length check guarantees that
                    // idx+5 can be read. The page count is the high byte at idx+4 shifted left by
                    // 8 plus byte2int of the low byte at idx+5. With lastPage 2 and a reported 5,
                    // printTask is decremented three times, three progress notifications go out,
                    // and lastPage becomes 5. An unchanged count keeps polling.
                    if (response[idx] == 85 && response[idx + 1] == 85 && response[idx + 2] == -77) {
                        if (response.length >= idx + 6) {
                            // 页数table字节 << 8 + 页数ones字节
                            int currentPage = (response[idx + 4] << 8) + ByteUtil.byte2int(response[idx + 5]);
                            // 判断是否有新的进度变动
                            if (currentPage != lastPage) {
                                // 反馈内容发生变动, 记录进度
                                PrintLog.logInfo("ProtocolV2PrinterTask", "waitProgress", "page:"
                                        + currentPage + "   lastPage:" + lastPage);
                                // 比较最后一次反馈的进度, 得出新的进度
                                int feedbackPages = currentPage - lastPage;
                                // 记录总反馈页数
                                lastPage = currentPage;
                                // 读取新增页数次数, 变更进度
                                for (int count = 0; count < feedbackPages; count++) {
                                    // 修改页数计数
                                    printTask.decrement();
                                    // 增加进度通知
                                    notifyProgress(printTask.getPageIndex(), printTask.getDone());
                                }
                                // wait releases lock for up to 10 ms so callback threads can run.
                                // It throws IllegalMonitorStateException unless the caller holds
                                // lock, as printPage does.
                                try {
                                    // 等待回调, 让出时间
                                    lock.wait(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        }
                    }
                }
            }

            try {
                // 睡眠间隔为100ms
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // 打印意外结束
        state.set(4);
        throw new JCPrinter.PrinterException(5644);
    }

    /**
     * Returns the first index where target occurs in array, or -1 if either array is null or
     * empty.
     */
    public static int indexOfBytes(byte[] array, byte[] target) {
        if (array == null || target == null) {
            return -1;
        }
        int arrayLength = array.length;
        int targetLength = target.length;

        if (arrayLength == 0 || targetLength == 0) {
            return -1;
        }

        for (int i = 0; i < arrayLength; i++) {
            // A match counts only when i + targetLength < arrayLength, so at least one byte
            // follows it. This also keeps array[i + j] within bounds.
            if (array[i] == target[0] && i + targetLength < arrayLength) {
                int j =1;
                for (; j < targetLength && array[i + j] == target[j]; j++) ;
                if (j == targetLength) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Up to 10 checks per chunk. Result 1 returns at once. Result 3 resends every line of the
     * chunk and then checks again. Any other result just checks again. After ten checks without a
     * 1, the job fails with code 1539. The flag is true only while state is 0.
     */
    public final int sendPageWithCheck(int addHeight, PageData.PageSet chunk) {
        for (int i = 0; i < 10; i++) {
            int result = DataCheck.printCheckDataDataResend(outputStream, inputStream, addHeight, state.get() == 0 ? true : false);
            PrintLog.logInfo("ProtocolV2PrinterTask", "sendPrintData", "result:" + result);
            switch (result) {
                case 1:
                    return 1;
                case 3:
                    // 重传在缓存中打印数据，可能原因是数据未发送，或缺失。
                    // 走重传逻辑
                    for (PageData.PageLine line : chunk.lines) {
                        sendChunk(line);
                    }
                    // 走循环，重发检查数据
                    break;
                default:
                    break;
            }
        }
        throw new JCPrinter.PrinterException(1539);
    }
}
