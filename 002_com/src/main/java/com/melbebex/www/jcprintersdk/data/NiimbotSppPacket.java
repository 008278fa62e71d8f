/*
 * Builds and parses framed packets whose layout is two 0x55 head bytes, a command byte, a one-byte
 * data length, the data, an XOR check byte and two 0xAA tail bytes. The send side sets the command
 * and data through the constructor and setData, then toBytes assembles the frame and caches it in
 * bytes. The receive side uses read(byte[], int) to scan for the next valid frame, fill the fields
 * through fromBytes and return where that frame ends. readFromInputStream repeats this scan over
 * everything waiting on a stream. responseCmd lists the command bytes that isResponse accepts as a
 * reply.
 */
package com.melbebex.www.jcprintersdk.data;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NiimbotSppPacket extends AbstractPacket {
    private static final byte FRAME_HEAD = 0x55;

    /**
     * -86 is 0xAA as a signed byte, so it matches the 0xAA bytes the constructors put in
     * frameTail.
     */
    private static final byte FRAME_TAIL = -86;

    /**
     * Set after the first successful read, after which read returns 0, so each instance holds one
     * frame; readFromInputStream makes a new packet for each frame.
     */
    public boolean isInit = false;

    public byte[] frameHead;
    public byte[] cmdWord;
    public byte[] dataLength;
    public byte[] data;
    public byte[] check;
    public byte[] frameTail;
    /**
     * Empty by default, so hasResponse and isResponse return false until a caller fills it.
     */
    public byte[] responseCmd;

    /**
     * Cache of the full frame; once set, toBytes returns it unchanged.
     */
    public byte[] bytes;

    public NiimbotSppPacket() {
        frameHead = new byte[]{FRAME_HEAD, FRAME_HEAD};
        cmdWord = new byte[]{0};
        dataLength = new byte[]{0};
        data = new byte[]{0};
        check = new byte[]{0};
        frameTail = new byte[]{(byte) 0xaa, (byte) 0xaa};
        responseCmd = new byte[0];
        bytes = null;
    }

    public NiimbotSppPacket(byte commandWord, byte[] data) {
        frameHead = new byte[]{FRAME_HEAD, FRAME_HEAD};
        cmdWord = new byte[]{0};
        dataLength = new byte[]{0};
        this.data = new byte[]{0};
        check = new byte[]{0};
        frameTail = new byte[]{(byte) 0xaa, (byte) 0xaa};
        responseCmd = new byte[0];
        bytes = null;

        cmdWord[0] = commandWord;
        setData(data);
    }

    /**
     * Returns every complete frame found in the bytes currently available; an IOException drops
     * any already collected and yields an empty array.
     */
    public static NiimbotSppPacket[] readFromInputStream(InputStream is) {
        List<NiimbotSppPacket> packetList = new ArrayList<>();
        try {
            byte[] byteArray = new byte[is.available()];
            int readCount = is.read(byteArray);
            // available() only sizes the buffer, and read may deliver fewer bytes, so the array is
            // trimmed to what was actually read.
            if (readCount != byteArray.length) {
                byte[] readSrc = byteArray;
                byteArray = new byte[readCount];
                System.arraycopy(readSrc, 0, byteArray, 0, readCount);
            }
            PrintLog.logDebug(NiimbotSppPacket.class.getSimpleName(), "readFromInputStream", "read: " + ByteUtil.toHexLog(byteArray));

            int offset = 0;
            int ret;
            NiimbotSppPacket packet = new NiimbotSppPacket();
            // read() 返回的是帧结束处的绝对位置
            while ((ret = packet.read(byteArray, offset)) > 0) {
                offset = ret;
                packetList.add(packet);
                packet = new NiimbotSppPacket();
            }
        } catch (IOException e) {
            return new NiimbotSppPacket[0];
        }
        return packetList.toArray(new NiimbotSppPacket[0]);
    }

    @Override
    public byte[] toBytes() {
        // Returning the cache also keeps the check byte from being XORed a second time on later
        // calls.
        if (bytes != null)
            return bytes;
        ByteBuffer buffer = ByteBuffer.allocate(frameHead.length + cmdWord.length + dataLength.length + data.length + check.length + frameTail.length);
        buffer.put(frameHead);
        buffer.put(cmdWord);
        buffer.put(dataLength);
        buffer.put(data);
        // The check is the XOR of command, length and every data byte; for command 0x40 with data
        // {0x01}: 0x40 ^ 0x01 ^ 0x01 = 0x40, giving 55 55 40 01 01 40 AA AA.
        check[0] ^= cmdWord[0];
        check[0] ^= dataLength[0];
        for (byte b : data) {
            check[0] ^= b;
        }
        buffer.put(check);
        buffer.put(frameTail);
        bytes = buffer.array();
        return bytes;
    }

    @Override
    @NonNull
    public byte[] write() {
        return this.toBytes();
    }

    @Override
    public int read(@NonNull byte[] byteBuffer) {
        return this.read(byteBuffer, 0);
    }

    /**
     * Returns 0 on a negative offset, a null buffer, an already filled packet, or when no valid
     * frame starts at or after offset.
     */
    public int read(@NonNull byte[] byteBuffer, int offset) {
        if (offset < 0 || byteBuffer == null) {
            PrintLog.logError(NiimbotSppPacket.class.getSimpleName(), "read", "offset < 0 || byteBuffer == null");
            return 0;
        }
        if (isInit) return 0;

        while (offset < byteBuffer.length) {
            int start = offset;
            int pos = start;
            // 校验失败时从下一个字节继续查找帧头
            offset = start + 1;
            try {
                if (byteBuffer[pos++] != FRAME_HEAD) continue;
                if (byteBuffer[pos++] != FRAME_HEAD) continue;

                byte cmd = byteBuffer[pos++];
                byte len = byteBuffer[pos++];

                // 验校检
                byte verifyCode = (byte) (cmd ^ len);
                // The length byte is masked, so values 0x80 to 0xFF count as 128 to 255 data
                // bytes, not as negative numbers.
                for (int i = 0; i < (len & 0xFF); i++) {
                    verifyCode ^= byteBuffer[pos++];
                }
                if (verifyCode != byteBuffer[pos++]) continue;

                // 验帧尾
                if (byteBuffer[pos++] != FRAME_TAIL) continue;
                if (byteBuffer[pos++] != FRAME_TAIL) continue;

                // 解析包数据
                int readEnd = pos;

                // Copies only the validated frame, from its head to just past its tail, so
                // fromBytes sees exactly one packet.
                byte[] data = new byte[readEnd - start];
                for (int i = 0; i < data.length; i++) {
                    data[i] = byteBuffer[start + i];
                }
                fromBytes(data);

                isInit = true;
                cmdWord = new byte[]{cmd};

                return readEnd;

            } catch (ArrayIndexOutOfBoundsException e) {
                // 越界时从下一个字节继续查找帧头
            }
        }
        return 0;
    }

    @Override
    public int hashCode() {
        // Uses the sign-extended command byte, so commands 0x80 and above give negative hash
        // codes.
        return cmdWord[0];
    }

    @Override
    public boolean hasResponse() {
        return responseCmd.length > 0;
    }

    @Override
    public boolean isResponse(AbstractPacket resp) {
        if (!(resp instanceof NiimbotSppPacket))
            return false;
        // Matches when the reply's command byte equals any byte listed in responseCmd.
        for (byte cmd : responseCmd) {
            if (cmd == ((NiimbotSppPacket) resp).cmdWord[0]) {
                PrintLog.logDebug(NiimbotSppPacket.class.getSimpleName(), "isResponse", "true");
                return true;
            }
        }
        return false;
    }

    /**
     * Field widths come from the current arrays (2 head, 1 command, 1 length, 1 check, 2 tail), so
     * this must run on arrays shaped as the constructors make them; input shorter than the
     * declared frame throws from ByteBuffer.
     */
    public void fromBytes(@NonNull byte[] bytes) {
        if (bytes.length == 0) {
            throw new IllegalArgumentException("bytes cannot be empty");
        }
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.put(bytes);
        buffer.rewind();
        buffer.get(frameHead).get(cmdWord).get(dataLength);
        data = new byte[ByteUtil.byteArray2Int(dataLength)];
        buffer.get(data).get(check).get(frameTail);
        // Keeping the raw input makes toBytes return the received frame as is instead of
        // rebuilding it.
        this.bytes = bytes;
    }

    public byte getCommandWord() {
        return cmdWord[0];
    }

    @NonNull
    @Override
    public String toString() {
        return " command " + ByteUtil.toHexLog(cmdWord);
    }

    @Override
    public void write(@NonNull OutputStream os) throws IOException {
        os.write(this.toBytes());
    }

    @Override
    public int read(@NonNull InputStream is) throws IOException {
        // Returns -2 when nothing is waiting and READ_ERROR when fromBytes can't fill the packet
        // from the bytes (fewer than the frame they declare). Otherwise it returns the byte count.
        int len = is.available();
        if (len == 0) {
            return -2;
        }
        byte[] readBytesBuffer = new byte[len];
        is.read(readBytesBuffer);
        try {
            this.fromBytes(readBytesBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            return READ_ERROR;
        }
        return len;
    }

    /**
     * Only the low eight bits of the length are stored, so 300 data bytes would be written with a
     * length byte of 44.
     */
    public void setData(@NonNull byte[] data) {
        this.data = data;
        dataLength[0] = (byte) data.length;
    }

    public byte[] getData() {
        return data;
    }
}
