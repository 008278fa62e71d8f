/*
 * Runs a print job page by page. printPage holds the lock while it checks the firmware for the
 * clear command and sends page start, size, quantity, data and end-page commands.
 * waitProgressResponse then repeatedly reads replies through readPageQuantity and counts one page
 * for each positive page number. readPageQuantity waits for input, turns any of eight generated
 * abnormal replies into a PrinterException, and parses the two-byte page number. cancelJob sets
 * state 3 and runs cancelPrintAndWaitEnd, which sends cancel and then end commands while counting
 * pages reported in the meantime. Its finally block resets the ignored errors, drops pageQuantity
 * and re-enables PrintStateHolder.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class D11PrintTask extends BasePrintTask {
    // 单例
    public static D11PrintTask instance;

    public D11PrintTask() {
    }

    // 单例
    public static D11PrintTask getInstance() {
        // Double-checked lazy creation under the class monitor.
        if (instance == null) {
            synchronized (D11PrintTask.class) {
                if (instance == null) {
                    instance = new D11PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Monitor shared by printPage, waitProgressResponse and cancelJob. printPage holds it through
     * the whole page, and the wait(10) calls are where a thread blocked on it can get in.
     */
    public final Object lock = new Object();

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // Sets the inherited endFlag to 1 before the base end-job logic runs.
        endFlag = 1;
        return super.endJob(outputStream, inputStream, callback);
    }

    /**
     * Empty override: the total is ignored and the base implementation is not called.
     */
    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {

    }

    @Override
    public float getDotsPerMm() {
        // 1mm对应8个打印点
        return (float) 8.0;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "cancelJob", "begin");
        try {
            synchronized (lock) {
                // State 3 is set first, under the lock, so waitProgressResponse's loop, which
                // needs state 1, stops after its current read.
                printState.set(3);
                // Static flag on DataSend, raised before the cancel commands go out.
                DataSend.sCancelJob = true;
                boolean endPrintJobSuccess;
                try {
                    endPrintJobSuccess = cancelPrintAndWaitEnd(outputStream, inputStream);
                } catch (Exception e) {
                    PrintLog.logDebug("D11PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(5632);
                }
                return endPrintJobSuccess;
            }
        } finally {
            // Runs on success and on error. It clears the ignored-error list, drops pageQuantity
            // so the progress loop's null check ends it, and undoes the disable from printPage.
            DataProcess.setIgnoredErrors(new byte[0]);
            pageQuantity = null;
            PrintStateHolder.getInstance().setEnabled(true);
            PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "cancelJob", "end");
        }
    }

    public int readPageQuantity(InputStream inputStream) {
        try {
            // Blocks until bytes arrive. If the state becomes 4 first, the array is empty and the
            // parse returns -1.
            waitForAvailableData(inputStream, 0, 0);
            byte[] data = new byte[inputStream.available()];
            DataSend.readData(inputStream, data);
            //在数据中查找异常信息，如果发现异常则抛出异常
            for (int i = 1; i <= 8; i++) {
                byte[] res = DataGenerator.generateAbnormalResponse(i);
                if (DataCheck.isContainData(data, res)) {
                    PrintCommands.heartbeatEnabled = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(i << 8);
                }
            }
            // 解析数据返回数据中页码
            return parsePageQuantity(data);
        } catch (IOException e) {
            // A read failure becomes 5632.
            throw new JCPrinter.PrinterException(5632);
        }
    }

    //解析页码
    public int parsePageQuantity(byte[] data) {
        PrintLog.logInfo("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(data));

        // Stays -1 when the marker is missing or fewer than six bytes start at it.
        int end = -1;
        int index = indexOf(data, PrintCommands.cmdTypeFourteen, 0, data.length);
        if (index != -1) {
            if (index + 5 < data.length) {
                // Big-endian page number from the bytes at offsets 4 and 5, so 0x01 0x02 gives 1 *
                // 256 + 2 = 258.
                end = ByteUtil.byte2int(data[index + 4]) * 0x100 + ByteUtil.byte2int(data[index + 5]);
            }
        }
        PrintLog.logInfo("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-解析完成页码为:" + end);
        return end;
    }

    @Override
    public int getPrintWidth() {
        // 8点/1mm，8*12=96个点
        return 96;
    }

    public int sendAllowPrintClear(String firmwareVersion, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int clearPrintStatusValue = 0;
        //获取固件版本，判断是否可以调用打印清理指令
        double currentVersion = Double.parseDouble(firmwareVersion);
        //固件版本3.0及以上
        if (currentVersion >= 3.0) {
            //发送打印清理指令
            clearPrintStatusValue = DataSend.allowPrintClearInstructionSend(outputStream, inputStream, callback);
        }
        return clearPrintStatusValue;
    }

    public void checkPageStart() {
        int clearPrintStatusValue = sendAllowPrintClear(softwareVersion, outputStream, inputStream, callback);
        // -3 is thrown as the error code itself and -1 becomes 5632; any other value lets the page
        // proceed.
        switch (clearPrintStatusValue) {
            case -3:
                throw new JCPrinter.PrinterException(clearPrintStatusValue);
            case -1:
                throw new JCPrinter.PrinterException(5632);
            default:
                break;
        }
    }

    @Override
    public int indexOf(byte[] bytes, byte[] comparable, int start, int max) {
        // Null or empty inputs give -1.
        if (bytes == null || comparable == null || bytes.length == 0
                || comparable.length == 0) {
            return -1;
        }
        // Only max is clamped to the array length; start is used as given.
        if (max > bytes.length) {
            max = bytes.length;
        }
        for (int i = start; i < max; i++) {
            if (bytes[i] == comparable[0]) {
                // A candidate is compared only when i + comparable.length < max, so a match must
                // be followed by at least one byte before max. In a 5-byte array, a 2-byte pattern
                // at index 3 is not found.
                if (i + comparable.length < max) {
                    int k = 1;
                    while (k < comparable.length) {
                        if (bytes[i + k] != comparable[k])
                            break;
                        k++;
                    }
                    if (k == comparable.length) {
                        return i;
                    } else {
                        continue;
                    }
                }
            }
        }
        return -1;
    }

    //取消后等待页码抛出
    @SneakyThrows
    public boolean cancelPrintAndWaitEnd(OutputStream outputStream, InputStream inputStream) {
        PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "begin");
        //取消成功
        boolean waitSuccess = false;
        //发送取消任务指令
        for (int i = 0; i < 2; i++) {
            byte[] dataStates = DataSend.printCancelInstructionSendWaitPageNumber(outputStream, inputStream);
            if (dataStates == null) {
                continue;
            }
            //检查页码进度
            int position = indexOf(dataStates, PrintCommands.cmdTypeFourteen, 0, dataStates.length);

            // A progress reply seen during the cancel counts one page and notifies, as
            // waitProgressResponse does.
            if (position != -1) {
                if (dataStates[position] == (byte) 0x55 &&
                        dataStates[position + 1] == (byte) 0x55 &&
                        dataStates[position + 2] == (byte) 0xE0) {
                    pageQuantity.decrement();

                    PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pageQuantity.getDone());
                    notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone());

                }
            }
            position = indexOf(dataStates, PrintCommands.cmdPrintCancelPageNumber, 0, dataStates.length);
            if (position != -1) {
                // A reply too short for the offset-4 byte throws out of bounds here and is
                // ignored, so that attempt counts as unconfirmed.
                try {
                    if (dataStates[position] == (byte) 0x55) {
                        if (dataStates[position + 1] == (byte) 0x55) {
                            if (dataStates[position + 2] == (byte) 0xD0) {
                                // Confirmation needs 0x01 at offset 4, and it ends phase one
                                // early.
                                if (dataStates[position + 4] == (byte) 0x01) {
                                    waitSuccess = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
        // An unconfirmed cancel is only logged; the end phase runs anyway.
        if (!waitSuccess) {
            PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "取消失败:");
        }
        boolean endSuccess = false;
        //等待页码
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            byte[] dataStates = DataSend.printEndInstructionSendWaitPageNumber(outputStream, inputStream);
            if (dataStates == null) {
                continue;
            }

            //检查页码进度
            int position = indexOf(dataStates, PrintCommands.cmdTypeFourteen, 0, dataStates.length);


            if (position != -1) {
                if (dataStates[position] == (byte) 0x55 &&
                        dataStates[position + 1] == (byte) 0x55 &&
                        dataStates[position + 2] == (byte) 0xE0) {
                    pageQuantity.decrement();

                    PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pageQuantity.getDone());
                    notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone());

                }
            }


            position = indexOf(dataStates, PrintCommands.cmdPrintEndPageNumber, 0, dataStates.length);
            if (position != -1) {
                if (dataStates[position] == (byte) 0x55 &&
                        dataStates[position + 1] == (byte) 0x55 &&
                        dataStates[position + 2] == (byte) 0xF4) {
                    // An end reply with 0x01 at offset 4 is the only path to a true result.
                    if (dataStates[position + 4] == (byte) 0x01) {
                        endSuccess = true;
                        break;
                    }
                }
            }
        }
        if (!endSuccess) {
            PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "end");
            // On timeout, 5632 is reported through the callback unless the state is already 4, and
            // the method returns false.
            if (printState.get() != 4) {
                callback.onError(5632, printState.get());
            }
            return false;
        }
        PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "end");


        return true;
    }

    @Override
    public void printPage() {
        PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "printPage", "begin");
        //筛选器内部正常错误   0x0A 区间块
        byte[] ignoreErrors = {0x0A};
        try {
            PrintStateHolder.getInstance().setEnabled(false);
            DataProcess.setIgnoredErrors(ignoreErrors);
            // State 0 sends the job start. The state is checked again, so a start that leaves it
            // at 1 goes on to the page in this same call.
            if (printState.get() == 0) {
                sendStartInstruction();
            }
            if (printState.get() == 1) {
                // Held through sending and the progress loop; its wait(10) calls are where
                // cancelJob can take it.
                synchronized (lock) {
                    //按固件版本发送打印清理指令
                    this.checkPageStart();
                    //发送开始页指令
                    sendPageStart();
                    // 向打印头中写数据
                    sendPageSize(pageData);
                    // 打印页补偿数据
                    sendPageQuantity(pageQuantity.remain);
                    //获取结束指令
                    sendPrintData(pageData);
                    // 打印页面
                    sendEndPage();
                    // Returns once every copy is counted or the state leaves 1.
                    waitProgressResponse();
                    // After a cancel or end, a short wait releases the lock for up to 10 ms.
                    if (printState.get() == 2 || printState.get() == 3) {
                        try {
                            lock.wait(10);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Printer errors mark state 4 and are passed to handleException.
            printState.set(4);
            handleException(e);
        } finally {
            synchronized (lock) {
                // Runs whether the page succeeded or failed, waking every thread waiting on the
                // lock.
                lock.notifyAll();
            }
            PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "printPage", "end");
        }
    }

    @Override
    public void sendPageStart() {

        // 0x10 is passed as the page-start argument. Any non-zero status sets state 4 and raises
        // 5637.
        int status = DataSend.printPageStartInstructionSend(outputStream, inputStream, 0x10, callback);
        if (status == 0) {
            PrintLog.logInfo("D11PrintTask", "sendPageStart", "页开始成功");
        } else {
            //页开始失败，设备异常
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }

    @Override
    public int[] getMargins(int bitmapWidth, int bitmapHeight, double printWidth, double printHeight) {
        // 根据打印尺寸计算裁边
        int border = BitmapFileUtils.getTrimming(bitmapHeight, (int) printWidth,
                (int) printHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (border > 0) {
            // Unlike the B32 task, no offset entry is added; only the second and fourth entries
            // carry the border.
            return new int[]{0, border, 0, border};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    //等待可用数据
    public final void waitForAvailableData(InputStream inputStream, int waitCnt, int available) throws IOException {
        // Polls every 10 ms. After 1000 polls without data, about 10 seconds, it raises 5644, and
        // state 4 ends the wait without an error.
        while (available == 0 && printState.get() != 4) {
            available = inputStream.available();
            if (++waitCnt > 1000) {
                throw new JCPrinter.PrinterException(5644);
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                continue;
            }
        }
    }

    public final void waitProgressResponse() {
        PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "begin");
        while (pageQuantity != null && !pageQuantity.isFinished() && printState.get() == 1) {
            synchronized (lock) {
                int finalNum = readPageQuantity(inputStream);
                // Exactly one page is counted per positive reply, whatever number it carries; -1
                // from a missing marker counts nothing.
                if (finalNum > 0) {
                    pageQuantity.decrement();
                    PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "onProgress:" + pageQuantity.getDone());
                    notifyProgress(pageQuantity.getPageIndex(), pageQuantity.getDone());
                }
                try {
                    // The 10 ms wait releases the lock so cancelJob can run between reads.
                    lock.wait(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the loop keeps going until its own condition
                    // fails.
                    Thread.currentThread().interrupt();
                }
            }
        }
        PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "end");
    }
}
