/*
 * Builds and parses a framed serial packet made of two 0x55 head bytes, a command byte, a one-byte
 * data length, the data, an XOR checksum over command, length and data, and two 0xAA tail bytes.
 * Outgoing packets are made with the command constructor and serialised by toBytes, which caches
 * the finished frame. Incoming bytes go through readFromInputStream, which calls read(byte[], int)
 * repeatedly to find valid frames and passes each one to fromBytes. A packet is filled at most
 * once and then refuses further reads. Reply matching compares a received packet's command against
 * responseCmd.
 */
package com.melbebex.www.jcprintersdk.data;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PrintLogger;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NiimbotSppPacket extends AbstractPacket {
    private static final byte FRAME_HEAD = 0x55;
    private static final byte FRAME_TAIL = ((byte) 0xAA); // 帧尾
    /**
     * Set after a successful frame parse; read then returns 0, so one packet object never holds
     * more than one frame.
     */
    public boolean isInit = false;
    public byte[] frameHead = new byte[]{FRAME_HEAD, FRAME_HEAD}; // 固定2字节
    public byte[] cmdWord = new byte[]{0};              // 固定1字节
    public byte[] data = new byte[1];      // 主体不固定长度
    public byte[] dataLength = new byte[]{0};           // data中内容的长度
    public byte[] check = new byte[]{0X00};             // 校验字节 cmdWord^dataLength^data
    public byte[] frameTail = new byte[]{(byte) 0XAA, (byte) 0XAA};  // 固定2字节
    /**
     * Commands that count as replies to this packet; when empty, hasResponse is false and
     * isResponse never matches.
     */
    public byte[] responseCmd = new byte[0];
    /**
     * Cached wire frame, filled by toBytes or fromBytes; once set, toBytes returns it unchanged.
     */
    public byte[] bytes = null;


    /**
     * Uses only the bytes the stream reports as available at this moment, so a frame split across
     * two arrivals is not joined with later bytes. An IOException returns whatever packets were
     * collected before it, possibly none.
     */
    public static NiimbotSppPacket[] readFromInputStream(InputStream ins) {
        List<NiimbotSppPacket> list = new ArrayList<>();
        try {
            byte[] buffer = new byte[ins.available()];
            int availableRead = ins.read(buffer);
            if (availableRead != buffer.length) {
                byte[] newBuffer = new byte[availableRead];
                System.arraycopy(buffer, 0, newBuffer, 0, availableRead);
                buffer = newBuffer;
            }
            PrintLogger.debug(NiimbotSppPacket.class.getSimpleName(), "readFromInputStream", "read: " + ByteUtil.toHexLog(buffer));
            NiimbotSppPacket packet = new NiimbotSppPacket();
            int offset = 0;
            while (true) {
                // read returns 0 when no further complete frame follows offset, which ends the
                // loop; a new packet is needed each pass because a filled one refuses to read
                // again.
                int read = packet.read(buffer, offset);
                if (read <= 0) {
                    break;
                }
                // read 返回的是帧尾之后的绝对位置
                offset = read;
                list.add(packet);
                packet = new NiimbotSppPacket();
            }
        } catch (IOException ignored) {
        }

        NiimbotSppPacket[] subPackets = new NiimbotSppPacket[list.size()];
        return list.toArray(subPackets);
    }

    public NiimbotSppPacket() {
    }

    public NiimbotSppPacket(byte command, byte[] data) {
        this.cmdWord[0] = command;
        this.setData(data);
    }


    @Override
    public byte[] toBytes() {
        if (bytes != null) {
            return bytes;
        }
        ByteBuffer bb = ByteBuffer.allocate(frameHead.length + cmdWord.length + dataLength.length + data.length + check.length + frameTail.length);
        bb.put(frameHead);
        bb.put(cmdWord);
        bb.put(dataLength);
        bb.put(data);
        // The checksum starts from check[0]'s current value (0 for a new packet) and is folded in
        // only once, because the result is cached. Example: command 0x40 with data {0x01} gives
        // check 0x40 ^ 0x01 ^ 0x01 = 0x40 and frame 55 55 40 01 01 40 AA AA.
        check[0] ^= cmdWord[0];
        check[0] ^= dataLength[0];
        for (byte b : data) {
            check[0] ^= b;
        }
        bb.put(check);
        bb.put(frameTail);
        return bytes = bb.array();
    }

    @Override
    @NonNull
    public byte[] write() {
        return toBytes();
    }

    /**
     * Scans from offset for the first complete frame with a valid head, checksum and tail, and
     * returns the index just past its tail. It returns 0 when no frame is found, when the
     * arguments are invalid, or when this packet is already filled.
     */
    public int read(@NonNull byte[] byteBuffer, int offset) {
        if (offset < 0 || byteBuffer == null) {
            PrintLogger.error(NiimbotSppPacket.class.getSimpleName(), "read", "offset < 0 || byteBuffer == null");
            return 0;
        }
        if (isInit) {
            return 0;
        }
        // 校验失败时从下一个字节重新查找帧头
        for (int start = offset; start < byteBuffer.length; start++) {
            int i = start;
            try {
                if (byteBuffer[i++] != FRAME_HEAD) {
                    continue;
                }
                if (byteBuffer[i++] != FRAME_HEAD) {
                    continue;
                }
                byte cmdWord = byteBuffer[i++];
                byte dataLeng = byteBuffer[i++];
                byte malCheckSum = (byte) (cmdWord ^ dataLeng);
                // The length byte is read as unsigned, so 0x80 means 128 data bytes rather than a
                // negative count.
                for (int j = 0; j < (dataLeng & 0xFF); j++) {
                    malCheckSum ^= byteBuffer[i++];//计算异或
                }
                if (malCheckSum != byteBuffer[i++]) {
                    continue;
                }
                //确定是帧尾
                if (byteBuffer[i++] != FRAME_TAIL) {
                    continue;
                }
                if (byteBuffer[i++] != FRAME_TAIL) {
                    continue;
                }
                //获取全部的数据
                byte[] subBytes = new byte[i - start];
                for (int j = 0; j < subBytes.length; j++) {
                    subBytes[j] = byteBuffer[start + j];
                }

                fromBytes(subBytes);
                isInit = true;
                this.cmdWord = new byte[]{cmdWord};

                // A frame is at least 7 bytes long, so a successful result is always positive and
                // cannot be mistaken for the 0 failure value.
                return start + subBytes.length;
            }catch (ArrayIndexOutOfBoundsException e){
                // 数据不完整，继续查找
            }

        }
        return 0;
    }

    @Override
    public int read(@NonNull byte[] byteBuffer) {
        return read(byteBuffer, 0);
    }

    @Override
    public int hashCode() {
        // Packets hash by their command byte alone, so all packets with the same command share a
        // hash.
        return cmdWord[0];
    }

    @Override
    public boolean hasResponse() {
        return responseCmd.length > 0;
    }

    @Override
    public boolean isResponse(AbstractPacket packet) {
        if (!(packet instanceof NiimbotSppPacket)) {
            return false;
        }
        for (byte cmd : responseCmd) {
            if (cmd == ((NiimbotSppPacket) packet).cmdWord[0]) {
                PrintLogger.debug(NiimbotSppPacket.class.getSimpleName(), "isResponse", "true");
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the fields out in frame order into the fixed-size arrays (2, 1 and 1 bytes, then the
     * data, then 1 and 2 bytes) and keeps the input as the cached frame. No head, tail or checksum
     * is checked here; a buffer shorter than its length byte claims makes ByteBuffer throw
     * BufferUnderflowException.
     */
    public void fromBytes(@NonNull byte[] bytes) {
        if (bytes.length == 0) {
            throw new IllegalArgumentException("bytes cannot be empty");
        }
        ByteBuffer bb = ByteBuffer.allocate(bytes.length);
        bb.put(bytes);
        bb.rewind();
        //获取数据
        bb.get(frameHead).get(cmdWord).get(dataLength);
        data = new byte[ByteUtil.byteArray2Int(dataLength)];
        bb.get(data).get(check).get(frameTail);

        this.bytes = bytes;
    }

    public void setData(@NonNull byte[] data) {
        this.data = data;
        dataLength[0] = (byte) data.length;
    }

    public byte[] getData() {
        return data;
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
    public void write(@NonNull OutputStream outputStream) throws IOException {
        outputStream.write(toBytes());
    }

    /**
     * Treats everything currently available as a single frame. It returns -2 when nothing is
     * available, throws IOException when fewer bytes arrive than were reported, and wraps any
     * parse failure in IOException; otherwise it returns the number of bytes consumed.
     */
    @Override
    public int read(@NonNull InputStream inputStream) throws IOException {
        int avaiable = inputStream.available();
        if (avaiable == 0) {
            return -2;
        }
        byte[] buff = new byte[avaiable];
        int readLen = inputStream.read(buff);
        if (readLen != avaiable) {
            throw new IOException("incomplete frame: " + readLen + " of " + avaiable);
        }
        try {
            fromBytes(buff);
        } catch (Exception e) {
            throw new IOException(e);
        }
        return avaiable;
    }
}
