/*
 * Sends compressed print lines one at a time and sleeps after each write for a delay read from
 * that line's own bytes, reusing D11PrintTask for everything else. Its clear-error step goes
 * straight to the allow-print-and-clear instruction.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VolumeDelayPrinter extends D11PrintTask {

    /**
     * The shared instance is kept in instance and created once under the class lock.
     */
    public static VolumeDelayPrinter getInstance10() {
        if (instance == null)
            synchronized (VolumeDelayPrinter.class) {
                if (instance == null) {
                    instance = new VolumeDelayPrinter();
                }
            }
        return instance;
    }

    public static VolumeDelayPrinter instance;

    /**
     * deviceSN is not read, so the clear instruction is sent for every serial.
     */
    @Override
    public int clearIfVersionSupported(String deviceSN, OutputStream out, InputStream inputStream, GlobalCallback callback) {
        return DataSend.allowPrintClearInstructionSend(out, inputStream, callback);
    }

    /**
     * Each write is followed by its own sleep, so the next chunk waits getDelay milliseconds, and
     * an IOException becomes PrinterException 5632.
     */
    @Override
    public void sendChunk(PageData.CompressedLine line) {
        try {
            DataSend.writeData(outputStream, line.data);
            SystemClock.sleep(getDelay(line));
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    // 根据行数据计算发送后的等待时间（毫秒）
    public final long getDelay(PageData.CompressedLine line) {
        long delay;
        byte[] data = line.data;
        // Precondition: data holds at least 7 bytes when byte 2 is 0x84 and at least 10 otherwise,
        // or the indexing throws.
        if (data[2] == (byte) 0x84) {
            delay = ByteUtil.byte2int(data[6]);
        } else {
            delay = ByteUtil.byte2int(data[9]);
        }
        // Any value but 1 is halved and raised by one: a byte reading 10 gives 10/2+1 = 6 ms, 0
        // gives 1 ms, and 1 stays 1.
        if (delay != 1) {
            delay = delay / 2 + 1;
        }
        return delay;
    }
}
