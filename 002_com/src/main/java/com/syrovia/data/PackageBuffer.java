/*
 * Collects encoded packages and raw bytes in a fixed-size array that fills from the front.
 * `position` is both the write cursor and the byte count. A write that does not fit returns false
 * and writes nothing, so the buffer never grows. `PackageChain` gets around the fixed size by
 * linking `ChainBlock` buffers: it appends to the tail block and opens a new block when the tail
 * lacks room.
 */
package com.syrovia.data;

import com.syrovia.common.Settings;

/**
 * 点阵自定义协议的Package对象构造类（自动根据DzPackage对象生成PackageBuffer）
 */
public class PackageBuffer {

    public final byte[] buffer;
    /**
     * Both `getSize` and `getWritten` return this value.
     */
    public int position = 0;

    public PackageBuffer() {
        this(1000);
    }

    private PackageBuffer(int defaultSize) {
        this.buffer = new byte[defaultSize];
    }

    public PackageBuffer(byte[] data, int length) {
        // Capacity is at least 1000, or `length` if that is larger. At most `data.length` bytes
        // are copied; for example, `length` 1200 with a 500-byte array gives a 1200-byte buffer
        // holding 500 bytes.
        this(length <= 1000 ? 1000 : length);
        if (data != null && length > 0) {
            if (length > data.length) {
                length = data.length;
            }
            Settings.copyBytes(buffer, 0, data, 0, length);
            position += length;
        }
    }

    private boolean writePackage(DzPackage pkg) {
        if (pkg == null) {
            return false;
        }
        int length = pkg.encodedLength();
        // Room is checked against `encodedLength` before encoding, so a failed write leaves the
        // buffer unchanged.
        if (position + length > buffer.length) {
            return false;
        }
        Settings.copyBytes(buffer, position, pkg.toBytes());
        position += length;
        return true;
    }

    public final int getSize() {
        return position;
    }

    public final boolean writeBytes(byte[] data, int length) {
        if (data == null) {
            return false;
        }
        // The count is limited to the array size, and a negative length becomes 0; in that case
        // nothing is written and the call still returns true.
        int count = Math.min(data.length, length);
        if (count < 0) {
            count = 0;
        }
        if (position + count > buffer.length) {
            return false;
        }
        Settings.copyBytes(buffer, position, data, 0, count);
        position += count;
        return true;
    }

    public final boolean writeAllBytes(byte[] data) {
        if (data == null) {
            return false;
        }
        return writeBytes(data, data.length);
    }

    public final boolean writeTag(byte tag) {
        return writePackage(new DzPackage(tag));
    }

    public final boolean writeTagByte(byte tag, byte data) {
        return writePackage(new DzPackage(tag, data));
    }

    public final boolean writeTagData(byte tag, byte[] data) {
        return writePackage(new DzPackage(tag, data));
    }

    public final boolean writeTagShort(byte tag, short data, boolean unsigned) {
        return writePackage(new DzPackage(tag, data, unsigned));
    }

    public final int getWritten() {
        return position;
    }

    public final int getRemaining() {
        return buffer.length - position;
    }

    @Override
    public String toString() {
        return Settings.toHex(buffer, 0, position, Settings.HexSeparator.WithOx);
    }

    /**
     * Blocks run from `head` to `tail`, and appends only go into `tail`.
     */
    public static class PackageChain {
        private ChainBlock head;
        private ChainBlock tail;

        private boolean appendChunk(byte[] chunk, int length) {
            // Null or zero-length chunks are refused with false.
            if (chunk == null || chunk.length <= 0) {
                return false;
            }
            if (length > chunk.length) {
                length = chunk.length;
            }
            // A new block gets capacity max(1000, length). For example, a 40-byte chunk meeting a
            // tail with 10 bytes left opens a 1000-byte block, and those 10 bytes stay unused.
            if (tail == null || length > tail.getRemaining()) {
                ChainBlock block = new ChainBlock(null, length);
                if (tail == null) {
                    head = tail = block;
                } else {
                    tail.next = block;
                    tail = block;
                }
            }
            return tail.writeBytes(chunk, length);
        }

        public final ChainBlock getHead() {
            return head;
        }

        public final int countBlocks() {
            int result = 0;
            for (ChainBlock curr = head; curr != null; curr = curr.getNext()) {
                result++;
            }
            return result;
        }

        public final int countBytes() {
            int result = 0;
            for (ChainBlock curr = head; curr != null; curr = curr.getNext()) {
                result += curr.getWritten();
            }
            return result;
        }

        public final boolean isEmpty() {
            // Only the head block's count is checked.
            return head == null || head.position <= 0;
        }

        public final boolean appendAll(byte[] first, byte[] second, byte[] third) {
            int length = (first != null ? first.length : 0) + (second != null ? second.length : 0)
                    + (third != null ? third.length : 0);
            // The block is sized for all three arrays together, so they land in the same block.
            if (tail == null || length > tail.getRemaining()) {
                ChainBlock block = new ChainBlock(null, length);
                if (tail == null) {
                    head = tail = block;
                } else {
                    tail.next = block;
                    tail = block;
                }
            }
            // Null arrays are skipped. Writing stops at the first array that does not fit, and the
            // call returns false.
            return false
                    || (first == null || tail.writeAllBytes(first))
                    && (second == null || tail.writeAllBytes(second))
                    && (third == null || tail.writeAllBytes(third));
        }

        public final boolean append(byte[] data) {
            if (data != null) {
                return appendChunk(data, data.length);
            } else {
                return false;
            }
        }

        public final boolean appendPackage(DzPackage pkg) {
            if (pkg == null) {
                return false;
            }
            byte[] chunk = pkg.toBytes();
            return appendChunk(chunk, chunk.length);
        }

        public final boolean appendTagByte(byte tag, byte data) {
            return appendPackage(new DzPackage(tag, data));
        }

        public final boolean appendTagData(byte tag, byte[] data) {
            return appendPackage(new DzPackage(tag, data));
        }

        public final boolean appendTagShort(byte tag, short data, boolean unsigned) {
            return appendPackage(new DzPackage(tag, data, unsigned));
        }

        public final boolean appendChain(PackageChain chain) {
            if (chain == null) {
                return false;
            }
            for (ChainBlock curr = chain.head; curr != null; curr = curr.getNext()) {
                // Copies each source block's written bytes, not its capacity. It stops at the
                // first failure, and blocks already appended stay in place.
                if (!(curr == null ? false : appendChunk(curr.buffer, curr.getSize()))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Capacity follows the `PackageBuffer` rules: 1000 by default, or more when a larger length is
     * given.
     */
    public final static class ChainBlock extends PackageBuffer {
        public ChainBlock next = null;

        public ChainBlock() {
        }

        /**
         * 数据不会被复制，length仅用于确定容量
         */
        public ChainBlock(byte[] firstPackage, int length) {
            super(null, length);
        }

        public final ChainBlock getNext() {
            return next;
        }
    }
}
