/*
 * A print task that sends the allow-print-clear instruction only when the printer's software
 * version parses to 3.0 or above. checkPrinterReady runs that step with the task's own streams,
 * and raises a PrinterException only for the results -3 and -1. endJob sets endFlag to 1 before
 * handing off to the parent. getInstance3 hands out a single process-wide instance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 按打印机版本决定是否发送允许打印清除指令的打印类
 */
public class VersionGatedPrinter extends PrintTaskB16 {

    public static VersionGatedPrinter instance = null;

    /**
     * 获取 VersionGatedPrinter 实例
     *
     * @return VersionGatedPrinter
     */
    public static VersionGatedPrinter getInstance3() {
        if (instance == null) {
            synchronized (VersionGatedPrinter.class) {
                if (instance == null) {
                    instance = new VersionGatedPrinter();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean endJob(OutputStream writer, InputStream reader, PrintCallback callback) {
        // endFlag is set before the parent's endJob runs, so the parent already sees 1.
        endFlag = 1;
        return super.endJob(writer, reader, callback);
    }

    @Override
    public int sendAllowPrintClear(String version, OutputStream writer, InputStream reader, PrintCallback callback) {
        // 版本低于3.0时直接返回0
        int state = 0;
        // A null or non-numeric version such as "3.1.2" throws here rather than returning a state;
        // "2.9" skips the send and returns 0.
        double realVer = Double.parseDouble(version);
        if (realVer >= 3) {
            // 3.0及以上版本才支持
            state = DataSend.allowPrintClearInstructionSend(writer, reader, callback);
        }
        return state;
    }

    @Override
    public void checkPrinterReady() {
        int state = sendAllowPrintClear(softwareVersion, outputStream, inputStream, callback);
        // Only -3 and -1 stop the job; 0 from an older printer, or any other result, lets it go
        // on.
        if (state != -3 && state != -1) {
            return;
        }
        throw new JCPrinter.PrinterException(state);
    }

}
