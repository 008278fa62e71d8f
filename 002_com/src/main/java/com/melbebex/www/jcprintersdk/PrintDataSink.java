/*
 * Output contract for print data: a header-framed write returning an int code, raw byte and string
 * writes, and a flush that may throw IOException.
 */
package com.melbebex.www.jcprintersdk;

import java.io.IOException;

/**
 * 提供简单的打印接口
 */
public interface PrintDataSink {

    /**
     * 输出打印数据
     */
    int writeWithHeader(byte[] bytes, String errorMsg);

    void writeBytes(byte[] data);

    void writeString(String commands);

    void flush() throws IOException;
}
