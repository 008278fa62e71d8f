/*
 * Base type for printer packets, which serialize themselves to an OutputStream or a byte array and
 * parse from an InputStream or a byte array. Both read methods report their outcome as
 * READ_COMPLETE, READ_NOT_FINISH or READ_ERROR. hasResponse tells whether a reply is expected, and
 * isResponse pairs a request with an incoming packet. Each packet carries its own id, retryTimes
 * and timeoutMills in public mutable fields. EMPTY is a shared instance that does nothing.
 */
package com.melbebex.www.jcprintersdk.data;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractPacket {
    /**
     * 数据包id
     */
    public long id = 0;
    /**
     * 重试次数
     */
    public int retryTimes = 0;
    /**
     * 重试等待超时时间
     */
    public long timeoutMills = 0;
    /**
     * 读取完成
     */
    public static final int READ_COMPLETE = 0;
    /**
     * 读取未完成
     */
    public static final int READ_NOT_FINISH = -2;
    /**
     * 读取错误
     */
    public static final int READ_ERROR = -1;
    /**
     * 空数据
     */
    public static final AbstractPacket EMPTY = new AbstractPacket() {
        // Writes nothing to the stream.
        @Override
        public void write(@NonNull OutputStream stream) {
        }

        // Reports completion without consuming any input.
        @Override
        public int read(@NonNull InputStream stream) {
            return AbstractPacket.READ_COMPLETE;
        }

        @Override
        public @NonNull
        byte[] write() {
            return new byte[0];
        }

        @Override
        public int read(@NonNull byte[] data) {
            return AbstractPacket.READ_COMPLETE;
        }

        // Constant hash, so every EMPTY lookup lands in the same bucket.
        @Override
        public int hashCode() {
            return 0;
        }

        // Expects no reply and matches none, so nothing waits on EMPTY.
        @Override
        public boolean hasResponse() {
            return false;
        }

        @Override
        public boolean isResponse(AbstractPacket packet) {
            return false;
        }
    };

    /**
     * 写数据到输出流
     *
     * @param outputStream 输出流
     */
    public abstract void write(@NonNull OutputStream outputStream) throws IOException;

    /**
     * 写数据
     *
     * @return 数据字节数组
     */
    public abstract @NonNull
    byte[] write();

    /**
     * 从输入流读数据
     *
     * @param inputStream 输入流
     */
    public abstract int read(@NonNull final InputStream inputStream) throws IOException;

    /**
     * 读数据
     *
     * @param bytes 数据
     * @return 读取状态
     */
    public abstract int read(@NonNull final byte[] bytes);

    /**
     * Redeclared abstract so every concrete packet must supply its own hashCode.
     */
    @Override
    public abstract int hashCode();

    /**
     * 该包是否有响应
     */
    public abstract boolean hasResponse();

    /**
     * 判断两个数据包是否为请求跟响应的关系
     *
     * @param packet 数据包对象
     * @return 是否为请求跟响应的关系
     */
    public abstract boolean isResponse(AbstractPacket packet);

    /**
     * Returns null unless a subclass overrides it.
     */
    public byte[] toBytes() {
        return null;
    }
}
