/*
 * Streams a page of print lines to the printer over the inherited output stream, pacing each line
 * against the spare-space counter and the print state, and confirming each line before the next.
 * sendPrintData walks data.lines in order. For each line it waits until sparePacket exceeds
 * packetSize or the page height, then writes the line's packet bytes, whole or in ONCE_MAX_SIZE
 * chunks, under DataSend.sendDataLock. It then lowers sparePacket and hands the cumulative amount
 * to sendPacketWithRetry. That method asks DataCheck up to ten times, rewrites the same bytes when
 * the answer is 3, and throws if no try answers 1. A state of 0, 3 or 4 ends the send at each
 * state check.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintData;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class BasicPrintTask extends B21PrintTask {




    public static BasicPrintTask instance;

    /**
     * Double-checked creation. The unlocked null test skips the lock once the instance exists. The
     * second test inside the lock stops two threads that both saw null from each building one.
     */
    public static BasicPrintTask getInstance5() {
        if (instance == null) {
            synchronized (BasicPrintTask.class) {
                if (instance == null) {
                    instance = new BasicPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPrintData(PrintData data) {
        // Local copy that shrinks by packetSize for each confirmed line. data.pageHeight itself is
        // left as is; it still bounds the wait below and supplies the final amount.
        int pageHeight = data.pageHeight;
        // 1-based index of the line being sent. Multiplied by packetSize, it gives the cumulative
        // amount reported to the check.
        int packetCount = 1;
        PrintLog.d("B21C2BZXPrintTask", "sendPrintData", "pageHeight is " + pageHeight);
        for (PrintData.PrintLine line : data.lines) {
            // Waits for room for this line. It breaks out to send, loops while waiting, and
            // returns from the whole method if the state becomes 0, 3 or 4.
            while (true) {
                try {
                    if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
                        // 剩余空间不足时等待，否则发送数据
                        if (sparePacket <= packetSize && sparePacket <= data.pageHeight) {
                            // In state 2 the loop only sleeps and re-tests without querying, so
                            // sparePacket is not refreshed until the state changes.
                            if(printState.get() == 2) {
                                Thread.sleep(100);
                                synchronized (printLock){
                                    printLock.wait(5);
                                }
                            }else if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
                                PrintLog.d("B21C2BZXPrintTask", "sendPrintData", "空间不足 " + sparePacket);
                                // The loop re-tests sparePacket after this query. If the value
                                // does not rise above the limits, it keeps waiting here.
                                querySparePacket(false);
                                Thread.sleep(100);
                                synchronized (printLock){
                                    printLock.wait(5);
                                }
                                Thread.sleep(50);
                                continue;
                            }else {
                                PrintLog.d("B21C2BZXPrintTask", "sendPrintData", "state： " + printState.get());
                                return;
                            }

                        }else {
                            break;
                        }
                    } else {
                        PrintLog.d("B21C2BZXPrintTask", "sendPrintData", "state： " + printState.get());
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A state 2 that appears after the space check holds the line here, before any byte is
            // written.
            while (printState.get() == 2) {
                try {
                    Thread.sleep(100);
                    synchronized (printLock){
                        printLock.wait(5);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                PrintLog.d("B21C2BZXPrintTask", "sendPrintData", "暂停等待中： " + printState.get());
            }
            // Checked again because the state may have changed while waiting.
            if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4) {
                // Writing the bytes and checking them happen under one shared lock, so other code
                // that locks DataSend.sendDataLock cannot put bytes between a line and its check.
                synchronized (DataSend.sendDataLock) {
                    try {
                        PrintLog.d("B21C2BZXPrintTask", "sendPrintData", "生成包数据前： ");
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // All packets of one line are joined and sent as a single block.
                        for (PrintData.PacketData packetData : line.packets) {
                            byteArrayOutputStream.write(packetData.data);
                        }
                        PrintLog.d("B21C2BZXPrintTask", "sendPrintData", "生成包数据后： ");
                        byte[] sendData = byteArrayOutputStream.toByteArray();
                        PrintLog.d(DataSend.class.getSimpleName(), "writeData", "    allData length:" + sendData.length + "     "
                                + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                        // Mode 0 writes the block in one call; any other value splits it into
                        // chunks.
                        if ( SPLIT_SEND_MODE == 0){
                            outputStream.write(sendData);
                        }else {
                            // A zero chunk size would make the integer division below throw. The
                            // value falls back to 200, and the field keeps that value afterwards.
                            if (ONCE_MAX_SIZE == 0) {
                                ONCE_MAX_SIZE = 200;
                            }
                            int count = (sendData.length + ONCE_MAX_SIZE - 1) / ONCE_MAX_SIZE;//ceil(样本数/单位数据长度)
                            count = (int) Math.ceil(sendData.length / ((float) ONCE_MAX_SIZE));
                            // Example with 450 bytes and a chunk size of 200: count is 3 and the
                            // chunks are 0-200, 200-400 and 400-450, with the last end clamped to
                            // the length. Each write is followed by a 1 ms pause.
                            for (int i = 0; i < count; ++i) {
                                int startIndex = i * ONCE_MAX_SIZE;//首地址
                                int endIndex = (i + 1) * ONCE_MAX_SIZE;//结束地址
                                // 判断分包结束点的索引在不在数据区间内
                                if (endIndex >= sendData.length) {
                                    endIndex = sendData.length;
                                }
                                // 将数据进行copy出来
                                byte[] params = Arrays.copyOfRange(sendData, startIndex, endIndex);
                                PrintLog.d(DataSend.class.getSimpleName(), "writeData", "start:" + startIndex + "  end:" + endIndex + "    sendData. length:" + params.length + "     "
                                        + String.format("SDK测试-send data %s", ByteUtil.toHexLog(params)));
                                outputStream.write(params);
                                SystemClock.sleep(1);
                            }
                        }
                        byteArrayOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Cumulative amount sent so far on this page. Example with packetSize 200 and
                    // page height 500: the lines give 200, then 400; then the remaining 100 is
                    // below 200, so the full 500 is sent.
                    int nowPacket = 0;
                    if (pageHeight < packetSize) {
                        nowPacket = data.pageHeight;
                    } else {
                        nowPacket = packetCount * packetSize;
                    }
                    // 每发送一包打印数据，剩余包数减去包大小
                    sparePacket -= packetSize;
                    PrintLog.d("B21C2BZXPrintTask", "sendPrintData", "sparePacket is " + sparePacket + " "
                            +"packetsize:"+packetSize+"   "+"maxPacket:"+maxPacket);

                    // This call either returns 1 or throws after ten failed checks, in which case
                    // pageHeight is never lowered for this line.
                    int result = sendPacketWithRetry(nowPacket, line);

                    if (result == 1) {
                        pageHeight -= packetSize;
                    }
                    packetCount++;
                }
            } else {
                PrintLog.d("B21C2BZXPrintTask", "sendPrintData", "state： " + printState.get());
                return;
            }
        }
    }

    /**
     * Asks the check up to ten times about the given cumulative amount. The last argument tells
     * the check whether the state is 0 at the moment of each call.
     */
    @Override
    public int sendPacketWithRetry(int nowPacket, PrintData.PrintLine line) {
        for (int tries = 0; tries < 10; ++tries) {
            //再次检测结果，等待打印数据信息缓存成功
            int result = DataCheck.printCheckDataDataResend(outputStream, inputStream, nowPacket, printState.get() == 0);
            PrintLog.i("B21C2BZXPrintTask", "sendPrintData", "result:" + result);
            // An answer of 1 confirms the line. An answer of 3 rewrites the same joined bytes,
            // chunked as in sendPrintData, and counts as a try. Any other answer, or an
            // IOException while rewriting, moves to the next try without a resend.
            switch (result) {
                case 1:
                    return 1;
                case 3: {
                    try {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        for (PrintData.PacketData packetData : line.packets) {
                            os.write(packetData.data);
                        }
                        byte[] sendData = os.toByteArray();
                        PrintLog.d(DataSend.class.getSimpleName(), "writeData", "    allData length:" + sendData.length + "     "
                                + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                        if ( SPLIT_SEND_MODE == 0){
                            outputStream.write(sendData);
                        }else {
                            if (ONCE_MAX_SIZE == 0) {
                                ONCE_MAX_SIZE = 200;
                            }
                            int count = (int) Math.ceil(sendData.length / ((float) ONCE_MAX_SIZE));
                            for (int i = 0; i < count; ++i) {
                                int startIndex = i * ONCE_MAX_SIZE;//首地址
                                int endIndex = (i + 1) * ONCE_MAX_SIZE;//结束地址
                                // 判断分包结束点的索引在不在数据区间内
                                if (endIndex >= sendData.length) {
                                    endIndex = sendData.length;
                                }
                                // 将数据进行copy出来
                                byte[] params = Arrays.copyOfRange(sendData, startIndex, endIndex);
                                PrintLog.d(DataSend.class.getSimpleName(), "writeData", "    sendData length:" + params.length + "     "
                                        + String.format("SDK测试-send data %s", ByteUtil.toHexLog(params)));
                                outputStream.write(params);
                                SystemClock.sleep(1);
                            }
                        }

                        os.close();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        // Reached after ten tries without a 1. sparePacket has already been lowered for this line
        // by then.
        throw new JCPrinter.PrinterException(1539);
    }


}
