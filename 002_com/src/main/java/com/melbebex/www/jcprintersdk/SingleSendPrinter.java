/*
 * A print task that writes each page line in one call and then pauses for a time read from that
 * line's own bytes. It also sends the allow-print-clear instruction through DataSend whatever
 * version string it is given. getInstance2 hands out a single process-wide instance.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 单发送的打印
 */
public class SingleSendPrinter extends D11PrintTask {

    public static SingleSendPrinter instance = null;

    /**
     * 获取 SingleSendPrinter 实例
     *
     * @return SingleSendPrinter
     */
    public static SingleSendPrinter getInstance2() {
        // Creation is checked again under the class lock, so two threads racing here create one
        // instance.
        if (instance == null) {
            synchronized (SingleSendPrinter.class) {
                if (instance == null) {
                    instance = new SingleSendPrinter();
                }
            }
        }
        return instance;
    }

    /**
     * 发送允许打印清除指令
     *
     * @param version       当前打印机版本号
     * @param writer        用以向socket输出指令
     * @param reader        用以向socket获取相应回复
     * @param printCallback PrintCallback
     * @return int 执行指令结果
     */
    @Override
    public int sendAllowPrintClear(String version, OutputStream writer, InputStream reader, PrintCallback printCallback) {
        return DataSend.allowPrintClearInstructionSend(writer, reader, printCallback);
    }

    @Override
    public void writeLine(PageData.PageLine line) {
        try {
            DataSend.writeData(outputStream, line.bytes);
            // The pause comes after the write and holds the calling thread; getWaitTime gives
            // milliseconds.
            SystemClock.sleep(getWaitTime(line));
        } catch (IOException e) {
            // Any write failure surfaces as the unchecked PrinterException with code 5632.
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * 根据数据中的数值计算发送后的等待时长(毫秒)
     */
    public final long getWaitTime(PageData.PageLine data) {
        long result = 0;
        // A line with byte 2 equal to 0x84 takes its count from byte 6, and any other line from
        // byte 9; lines must be long enough to hold the byte read.
        if (data.bytes[2] == (byte) 0x84) {
            result = ByteUtil.byte2int(data.bytes[6]);
        } else {
            result = ByteUtil.byte2int(data.bytes[9]);
        }
        if (result != 1) {
            // Example: a count of 10 waits 1 + 10/2 = 6 ms, 7 waits 1 + 3 = 4 ms, 0 waits 1 ms,
            // and 1 stays 1 ms.
            result = 1 + (result / 2);
        }
        return result;
    }
}
