/*
 * Splits a raw printer buffer into frames by scanning for a 0x55 0x55 header and reading a
 * one-byte length. A frame is accepted only if the 0xAA 0xAA trailer sits where that length puts
 * it and the XOR check matches.
 */
package com.melbebex.www.jcprintersdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterFrame {

    public byte command;
    public byte[] data = new byte[0];

    public PrinterFrame(byte command, byte[] data) {
        this.command = command;
        this.data = data;
    }

    /**
     * 解析帧：0x55 0x55 命令 长度 数据 校验 0xAA 0xAA，校验为命令、长度与数据的异或
     */
    public static PrinterFrame[] parseFrames(byte[] buf) {
        if (buf == null)
            return new PrinterFrame[0];
        int i = 0;
        List<PrinterFrame> result = new ArrayList<>();
        try {
            // 8 bytes is the smallest frame, with a one-byte payload. The scan moves one byte at a
            // time, even after a match, so it resyncs past garbage bytes.
            while (i <= buf.length - 8) {
                if (buf[i] == (byte) 0x55 && buf[i + 1] == (byte) 0x55) {
                    // This is a signed byte, so lengths from 0x80 up are negative and fail the > 0
                    // test, which limits payloads to 127 bytes.
                    byte dataLength = buf[i + 3];
                    // For example, length 3 at i=0 needs the trailer at indexes 8 and 9, so the
                    // buffer must hold at least 10 bytes.
                    if (dataLength > 0 && i + 6 + dataLength < buf.length && buf[i + 5 + dataLength] == (byte) 0xaa
                            && buf[i + 6 + dataLength] == (byte) 0xaa) {
                        byte command = buf[i + 2];
                        byte check = command;
                        check ^= dataLength;
                        for (int j = 0; j < dataLength; ++j) {
                            check ^= buf[i + 4 + j];
                        }
                        if (check == buf[i + dataLength + 4]) {
                            result.add(new PrinterFrame(command, Arrays.copyOfRange(buf, i + 4, dataLength + i + 4)));
                        }
                    }
                }
                ++i;
            }
        } catch (Exception ignored) {
            // Frames already found are kept.
            return result.toArray(new PrinterFrame[0]);
        }
        return result.toArray(new PrinterFrame[0]);
    }
}
