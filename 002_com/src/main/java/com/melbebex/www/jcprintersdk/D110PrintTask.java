/*
 * Drives a page-by-page print job over a printer stream pair and lets another thread cancel it,
 * coordinating both through the inherited lock and printState (this class sets 3 when cancelling,
 * 4 on printer errors and 0 after a cancel). printPage sends the start instruction when idle, then
 * one page's commands and bitmap, then polls page-count replies until the current PageQuantity
 * reports finished. readPageQuantity turns abnormal-response packets into PrinterExceptions.
 * cancelJob flags cancellation, waits for the printer to end the job, and resets the shared
 * ignored-error list, current page task and PrintStateHolder even when ending the job fails.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class D110PrintTask extends D11PrintTask {

    /**
     * The instance field is not declared here, so this is the static field inherited from
     * D11PrintTask; if that field already holds another object, this returns it rather than a
     * D110PrintTask.
     */
    public static D11PrintTask getInstance() {
        if (instance == null) {
            synchronized (D110PrintTask.class) {
                if (instance == null) {
                    instance = new D110PrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "cancelJob", "begin");
        boolean result;
        try {
            // Setting state 3 under lock ends waitProgressResponse2, which rechecks printState
            // before every read, so no further page counts are taken once the cancel starts.
            synchronized (lock) {
                printState.set(3);//取消任务
                DataSend.sCancelJob = true;
                try {
                    result = cancelPrintAndWaitEnd(outputStream, inputStream);
                } catch (Exception e1) {
                    PrintLog.logDebug("D110PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    // Any failure while ending the job is reported as error 5632; printState then
                    // stays at 3 because the set(0) below is skipped.
                    throw new JCPrinter.PrinterException(5632);
                } finally {
                    // Wakes one thread waiting on lock, such as printPage in its 10 ms wait, so it
                    // sees the new state without waiting out the timeout.
                    lock.notify();
                }
                printState.set(0);
            }
        } finally {
            // Runs on success or failure: clears the ignored errors that printPage registered,
            // drops the current page task, and re-enables PrintStateHolder so the heartbeat loops
            // resume probing.
            DataProcess.setIgnoredErrors(new byte[0]);
            synchronized (lock) {
                pageQuantity = null;
            }
            PrintStateHolder.getInstance().setEnabled(true);
            PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "cancelJob", "end");
        }
        return result;
    }


    @Override
    public void printPage() {
        // Sends one page; pageData and pageQuantity must already be set, since pageQuantity.remain
        // is read without a null check.
        PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "printPage", "begin");
        try {
            // Disabling the holder pauses HeartbeatThread's probes for the whole transfer, and
            // error byte 10 is registered with DataProcess as ignored while the page is in flight.
            PrintStateHolder.getInstance().setEnabled(false);
            DataProcess.setIgnoredErrors(new byte[]{10});
            if (printState.get() == 0) {
                sendStartInstruction();
            }
            // The state is read again after the start instruction, so the page goes out only if
            // the task is now in state 1.
            if (printState.get() == 1) {
                synchronized (lock) {
                    // Command order: page start, size, remaining copies, bitmap, end page; then
                    // block until every copy of the current task is reported.
                    checkPageStart();
                    sendPageStart();
                    sendPageSize(pageData);
                    sendPageQuantity(pageQuantity.remain);
                    sendPrintData(pageData);
                    //send end page
                    sendEndPage();
                    waitProgressResponse2();
                    // In state 2 or 3 the thread waits briefly on lock, which releases it so
                    // cancelJob can take it.
                    if (printState.get() == 2 || printState.get() == 3) {
                        try {
                            lock.wait(10L);
                        } catch (Exception e1) {

                        }
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Marks the task failed before handing the error on; the finally block wakes every
            // thread waiting on lock either way.
            printState.set(4);
            handleException(e);
        } finally {
            synchronized (lock) {
                lock.notifyAll();
            }
            PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "printPage", "end");
        }
    }


    private void waitProgressResponse2() {
        PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "begin");
        // Each positive reading counts exactly one copy whatever number it holds, so a task with
        // remain 3 needs three positive reads; the 10 ms wait releases lock between reads so
        // cancelJob can get in.
        while (pageQuantity != null && !pageQuantity.isFinished() && printState.get() == 1) {
            synchronized (lock) {
                int numThis = readPageQuantity(inputStream);
                if (numThis > 0) {
                    PrintLog.logDebug(D110PrintTask.class.getSimpleName(), "waitProgressResponse", "收到页码后，剩余张数：" + pageQuantity.remain);
                    pageQuantity.decrement();
                    PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "onProgress:" + pageQuantity.getDone());
                    notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone());
                }
                try {
                    lock.wait(10L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the loop keeps going because its exit depends
                    // only on pageQuantity and printState.
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (pageQuantity != null) {
            PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "剩余张数：" + pageQuantity.remain + "  当前份数:" + pageQuantity.getDone() + " 当前页数:" + pageQuantity.getPageIndex());
        }
        PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "end");

    }

    @Override
    public int readPageQuantity(InputStream inputStream) {
        try {
            // Waits until bytes are available, reads all of them, and checks for abnormal packets
            // 1 to 8 before parsing a page count; the first match throws its number shifted left
            // by 8 (packet 3 gives 768), after setting heartbeatEnabled and state 4.
            waitForStreamData(inputStream, 0, 0);
            byte[] response = new byte[inputStream.available()];
            DataSend.readData(inputStream, response);
            for (int errorCode = 1; errorCode <= 8; errorCode++) {
                byte[] errorPacket = DataGenerator.generateAbnormalResponse(errorCode);
                if (DataCheck.isContainData(response, errorPacket)) {
                    PrintCommands.heartbeatEnabled = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(errorCode << 8);
                }
            }
            return parsePageQuantity(response);
        } catch (IOException e) {
            // A stream read failure is reported as 5632, the same code cancelJob uses for
            // communication failures.
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * 等待数据流返回
     *
     * @param inputStream  输入流
     * @param maxRetry     起始尝试次数（1次10毫秒）
     * @param responseSize 数据流长度
     * @throws IOException 读取输入流失败
     */
    private void waitForStreamData(InputStream inputStream, int maxRetry, int responseSize) throws IOException {
        // Counting starts at maxRetry and fails above 1000, so with maxRetry 0 the wait allows
        // about 1000 sleeps of 10 ms, roughly 10 s, before error 5644.
        int retryCount = maxRetry;
        int available;
        int state;
        while (responseSize == 0 && (state = printState.get()) != 4) {
            available = inputStream.available();
            // The loop also ends once any bytes are available, when state becomes 4, or when
            // nothing is available while the state is 2.
            if (available == 0 && state == 2) {
                break;
            } else {
                responseSize = available;
            }
            if (++retryCount > 1000) {
                throw new JCPrinter.PrinterException(5644);
            } else {
                // 等待投入
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    // 忽略中断，继续等待
                }
            }
        }
    }


}
