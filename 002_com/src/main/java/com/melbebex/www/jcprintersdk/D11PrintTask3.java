/*
 * Print-task variant that waits for and parses device responses, runs a two-phase cancel, and
 * gates page start on firmware version. Both readPageQuantity and cancelPrintAndWaitEnd find
 * response frames with indexOf and decode the bytes that follow them. The shared printState steers
 * the waits: 3 is set by cancelJob and 4 after a device error or a failed page start. Either value
 * lets waitForReady stop early, and state 4 also stops cancelPrintAndWaitEnd from reporting an
 * error through the callback. Failures are raised as JCPrinter.PrinterException with numeric
 * codes, and a progress frame seen during a cancel decrements pageQuantity and is passed to
 * notifyProgress.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * D11打印流程实现
 */
public class D11PrintTask3 extends D11PrintTask {
    public static D11PrintTask3 instance;
    /**
     * Creates the single instance lazily; the second null check under the class lock keeps two
     * threads from both constructing it.
     */
    public static D11PrintTask3 getInstance11(){
        if (instance == null){
            synchronized (D11PrintTask3.class){
                if (instance == null)
                    instance = new D11PrintTask3();
            }
        }
        return instance;
    }





    /**
     * Polls until input arrives, or until printState is 2 or 3 with nothing pending, or printState
     * is 4. Each pass that continues sleeps 10 ms, and after 1000 such passes, about ten seconds,
     * it throws code 5644. count and available are only local start values; callers pass 0 for
     * both.
     */
    private void waitForReady(InputStream inputStream, int count, int available)
            throws IOException {
        int state;
        while (available == 0 && ((state = printState.get()) != 4)) {
            available = inputStream.available();
            // When data has just arrived this branch still sleeps once more, and the loop then
            // exits on its condition; the break is taken only when nothing is pending and the
            // state is 2 or 3.
            if ((available != 0) || ((state != 2)
                    && (state != 3))) {
                count++;
                if (count <= 1000) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // 忽略中断，继续等待
                    }
                } else {
                    throw new JCPrinter.PrinterException(5644);
                }
            } else {
                break;
            }
        }
    }

    @Override
    public boolean endJob(final OutputStream outputStream,
                          final InputStream inputStream, PrintCallback callback) {
        //结束打印要用 endFlag==1
        endFlag = 1;
        return super.endJob(outputStream, inputStream, callback);


    }



    /**
     * The value is discarded; this task keeps no total count.
     */
    @Override
    public void setTotalQuantityOfPrints(int iPrinterTotalNumberOfPrints) {

    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.logDebug(D11PrintTask3.class.getSimpleName(),"cancelJob","begin");
        try {
            synchronized (lock) {
                // State 3 lets waitForReady return at once when nothing is pending, so a read
                // already in progress does not hang during the cancel.
                printState.set(3);
                DataSend.sCancelJob=true;
                try {
                    //取消打印发送接受以及页码轮询
                    return this.cancelPrintAndWaitEnd(outputStream, inputStream);
                } catch (Exception exception) {
                    PrintLog.logDebug("D11PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    // Any failure, including an interrupted sleep rethrown through sneakyThrow, is
                    // reported as code 5632.
                    throw new JCPrinter.PrinterException(5632);
                }
            }
        } finally {
            // Runs on success and on failure, so ignored errors, pageQuantity and the holder are
            // reset however the cancel ends.
            DataProcess.setIgnoredErrors(new byte[0]);
            pageQuantity = null;
            PrintStateHolder.getInstance().setEnabled(true);
            PrintLog.logDebug(D11PrintTask3.class.getSimpleName(),"cancelJob","end");
        }
    }


    @Override
    public int readPageQuantity(final InputStream inputStream) {
        try {

            waitForReady(inputStream, 0, 0);
            // If waitForReady returned because of the state with nothing pending, this buffer is
            // empty, and parsePageQuantity then returns -1.
            byte[] bytes = new byte[inputStream.available()];
            DataSend.readData(inputStream, bytes);
            // Checks the reply against the abnormal response for each error type from 1 to 8; the
            // first match sets state 4 and throws the type shifted left by 8, so type 3 gives code
            // 768.
            for (int errorType = 1; errorType <= 8; errorType++) {
                if (DataCheck.isContainData(bytes, DataGenerator.generateAbnormalResponse(errorType))) {
                    PrintCommands.heartbeatEnabled = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(errorType << 8);
                }
            }
            return parsePageQuantity(bytes);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Returns -1 if the PrintCommands.cmdTypeFourteen frame is absent or too short. Otherwise the count is the
     * byte at +4 times 256 plus the byte at +5, e.g. 0x01 and 0x02 give 258.
     */
    @Override
    public  int parsePageQuantity(byte[] devResponseBytes) {

        PrintLog.logInfo("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(devResponseBytes));
        int printNum = -1;
        int pageCodeStatusIndex = indexOf(devResponseBytes, PrintCommands.cmdTypeFourteen, 0, devResponseBytes.length);
        if ((pageCodeStatusIndex != -1) && (pageCodeStatusIndex + 5 < devResponseBytes.length)) {
            printNum = ByteUtil.byte2int(devResponseBytes[(pageCodeStatusIndex + 4)]) * 256 + ByteUtil.byte2int(devResponseBytes[(pageCodeStatusIndex + 5)]);
        }
        PrintLog.logInfo("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-解析完成页码为:" + printNum);
        return printNum;
    }

    @Override
    public int getPrintWidth() {
        return 96;
    }

    @Override
    public int sendAllowPrintClear(String firmwareVersion, OutputStream outputStream, InputStream serialInputStream, PrintCallback callback) {
        int status = 0;

        // The firmware version must parse as a number: "3.1" sends the clear instruction, while
        // "2.9" returns 0 without sending anything.
        double v = Double.parseDouble(firmwareVersion);
        if (v >= 3) {
            status = DataSend.allowPrintClearInstructionSend(outputStream, serialInputStream ,callback);
        }
        return status;
    }
    @Override
    public void checkPageStart() {

        int status = sendAllowPrintClear(softwareVersion, outputStream, inputStream, callback);
        // Only -3 and -1 stop the page; every other status, including 0 from older firmware, lets
        // printing continue.
        if (status == -3||status==-1){
            throw new JCPrinter.PrinterException(status);
        }


    }



    /**
     * Returns the first index where key matches, searching from start up to the clamped end, or -1
     * for null or empty input.
     */
    @Override
    public int indexOf(byte[] buffer, byte[] key, int start, int end) {
        if ((buffer == null) || (key == null)) {
            return -1;
        }
        if ((buffer.length == 0) || (key.length == 0)) {
            return -1;
        }
        if (end > buffer.length) {
            end = buffer.length;
        }
        for (int i = start; i < end; i++) {
            if (buffer[i] == key[0]) {
                //是否越界
                if (i + key.length >= end) {
                    break;
                }
                int j = 1;
                while (j < key.length) {

                    if (buffer[(i + j)] != key[j]) {
                        break;
                    }
                    j++;
                }
                if (j == key.length) {
                    return i;
                }
            }
        }
        return -1;
    }
    @Override
    public boolean cancelPrintAndWaitEnd( OutputStream outputStream, InputStream inputStream) {
        PrintLog.logDebug("D11PrintTask","endPrintWaitPage","begin");
        boolean responsePageStatus=false;
        for (int i = 0; i < 2; i++) {
            byte[] devResponseBytes = DataSend.printCancelInstructionSendWaitPageNumber(outputStream, inputStream);
            if (devResponseBytes != null) {
                int pageCodeStatusIndex = indexOf(devResponseBytes, PrintCommands.cmdTypeFourteen, 0, devResponseBytes.length);
                // pageQuantity must be non-null here; each progress frame advances it and reports
                // progress.
                if (pageCodeStatusIndex != -1 && devResponseBytes[pageCodeStatusIndex] == 0x55 && devResponseBytes[pageCodeStatusIndex + 1] == 0x55 && devResponseBytes[pageCodeStatusIndex + 2] == (byte) 0xe0) {
                    //发送进度查询成功
                    pageQuantity.decrement();
                    PrintLog.logDebug("D11PrintTask","endPrintWaitPage","onProgress:"+pageQuantity.getDone());
                    notifyProgress(pageQuantity.getPageIndex(),pageQuantity.getDone());
                }
                //判断取消是否成功
                pageCodeStatusIndex = indexOf(devResponseBytes, PrintCommands.cmdPrintCancelPageNumber, 0, devResponseBytes.length);
                if (pageCodeStatusIndex != -1) {
                    try {
                        if ((devResponseBytes[pageCodeStatusIndex] == 0x55) && (devResponseBytes[(pageCodeStatusIndex + 1)] == 0x55) && (devResponseBytes[(pageCodeStatusIndex + 2)] == (byte) 0xd0) && devResponseBytes[pageCodeStatusIndex + 4] == 0x01) {
                            responsePageStatus=true;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A failed cancel is only logged; the end-of-print polling still runs.
        if (responsePageStatus==false){
            PrintLog.logDebug("D11PrintTask","endPrintWaitPage","取消失败:");
        }
        //循环发送过程查询包
        responsePageStatus=false;
        for (int i = 0; i < 100; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked, and cancelJob turns it into code 5632.
                throw sneakyThrow(e);
            }
            byte[] devResponseBytes = DataSend.printEndInstructionSendWaitPageNumber(outputStream, inputStream);
            if (devResponseBytes != null) {
                int pageCodeStatusIndex = indexOf(devResponseBytes, PrintCommands.cmdTypeFourteen, 0, devResponseBytes.length);
                if (pageCodeStatusIndex != -1 && devResponseBytes[pageCodeStatusIndex] == 0x55 && devResponseBytes[pageCodeStatusIndex + 1] == 0x55 && devResponseBytes[pageCodeStatusIndex + 2] == (byte) 0xe0) {
                    //发送进度查询成功
                    pageQuantity.decrement();
                    PrintLog.logDebug("D11PrintTask","endPrintWaitPage","onProgress:"+pageQuantity.getDone());
                    notifyProgress(pageQuantity.getPageIndex(),pageQuantity.getDone());
                }
                //判断打印是否结束
                pageCodeStatusIndex = indexOf(devResponseBytes, PrintCommands.cmdPrintEndPageNumber, 0, devResponseBytes.length);
                if ((pageCodeStatusIndex != -1)) {
                    if ((devResponseBytes[pageCodeStatusIndex] == 0x55) && (devResponseBytes[(pageCodeStatusIndex + 1)] == 0x55) && (devResponseBytes[(pageCodeStatusIndex + 2)] == (byte) 0xf4)) {
                        if (devResponseBytes[pageCodeStatusIndex+4]==0x01){
                            responsePageStatus=true;
                            break;
                        }

                    }
                }
            }
        }


        // No end frame within the 100 polls: the callback gets 5632 with the current state unless
        // state is already 4, and false is returned.
        if (responsePageStatus==false){
            PrintLog.logDebug("D11PrintTask","endPrintWaitPage","end");
            if(printState.get() !=4){
            callback.onError(5632, printState.get());
            }

            return false;
        }

        PrintLog.logDebug("D11PrintTask","endPrintWaitPage","end");

        return true;
    }
    @Override
    public void sendPageStart() {
        //开启打印

        int status = DataSend.printPageStartInstructionSend(outputStream, inputStream, 16, callback);
        if (status==0){
            PrintLog.logInfo("D11PrintTask", "sendPageStart", "页开始成功");
        }else {
            //提前设置状态;
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }
    @Override
    public int[] getMargins( int dotsPerMm, int displayHeight, double labelWidth, double labelHeight) {
        //每张纸打印边缘留的空白处理
        int blankHeight=BitmapFileUtils.getTrimming(displayHeight, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,getPrintWidth());
        if (blankHeight>0){
            // A positive trim is applied equally to the second and fourth entries; a trim of 0 or
            // less yields all zeros.
            return new int[]{0, blankHeight, 0,blankHeight};
        }else {
            return new int[]{0, 0, 0,0};
        }
    }

    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
