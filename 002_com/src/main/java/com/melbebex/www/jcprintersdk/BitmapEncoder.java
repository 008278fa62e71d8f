/*
 * Turns a row-major byte raster (hb bytes per row, width rows) into framed printer packets, and
 * prepares Android bitmaps as input for it. encodePackets can first trim rows made only of 0xFF
 * bytes from both ends. It then walks the rows, merges consecutive identical rows into one packet
 * with a repeat count, and groups the packets into blocks of blockHeight rows. buildRowPacket
 * picks one of three frame types from the five lists that buildRowRuns returns. toPrintData copies
 * the nested lists into a PageData.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BitmapEncoder {

    /**
     * Shared static state: every encodePackets call overwrites it with its blockHeightArg, and the
     * row loop reads it to close a block after each blockHeight rows.
     */
    public static int blockHeight = 200;

    /**
     * One byte position of a row: index is its offset in the row, and value is 0 for a zero byte
     * and 255 for any other byte.
     */
    public static class Pixel {
        public int index;
        public int value;

        public Pixel(int index, int value) {
            this.index = index;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            // && binds tighter than ||, so two Pixels are equal when both fields match, or when
            // they are the same object.
            return (obj instanceof Pixel) && ((Pixel) obj).index == index && ((Pixel) obj).value == value || super.equals(obj);
        }

        @Override
        public int hashCode() {
            int result = 17;
            // Example: index 2 and value 255 give (17*31+2)*31+255 = 16654.
            result = 31 * result + index;
            result = 31 * result + value;
            return result;
        }
    }

    /** 
     * @param hb 实际打印宽
     * @param width 实际打印高
     */ 
    public static List<List<List<Byte>>> encodePackets(byte[] bytes, int hb, int width, int blockHeightArg, int hb1, boolean trimExcessDots, boolean turnDots) {
        blockHeight = blockHeightArg;

        // Trimming removes only rows whose every byte is 0xFF (-1), trailing rows first and then
        // leading rows of what is left; width shrinks by the same count so the loop below stays
        // inside the shortened array.
        int prefixBlanks = 0;
        if (trimExcessDots) {
            int erase = countTrailingBlankRows(bytes, hb);  // 检测最后有几行空白
            if (erase > 0) {
                byte[] tempByte = new byte[bytes.length - hb * erase];
                System.arraycopy(bytes, 0, tempByte, 0, tempByte.length);  //删除后面所有空白行数据 
                prefixBlanks = countLeadingBlankRows(tempByte, hb);
                if (prefixBlanks > 0) {
                    byte[] array = new byte[tempByte.length - hb * prefixBlanks];
                    System.arraycopy(tempByte, hb * prefixBlanks, array, 0, array.length);
                    bytes = array;
                } else {
                    bytes = tempByte;
                }
                // Example: width 100 with 3 trailing and 2 leading blank rows leaves 95 rows. If
                // every row is blank, erase equals the row count, the copy is empty, and width
                // drops to zero when it matched that count, so no packets are returned.
                width -= prefixBlanks + erase;
            } else {
                prefixBlanks = countLeadingBlankRows(bytes, hb);
                if (prefixBlanks > 0) {
                    byte[] array = new byte[bytes.length - hb * prefixBlanks];
                    System.arraycopy(bytes, hb * prefixBlanks, array, 0, array.length);
                    bytes = array;
                }
                width -= prefixBlanks;
            }
        }
        List<List<List<Byte>>> packets = new ArrayList<>();
        List<List<Byte>> blockPacket = new ArrayList<>();
        byte[] lastRow = new byte[hb];
        // Length of the pending run of identical rows that ends at the previous row; it starts at
        // 1 because row 0 opens the first run.
        int duplicateCount = 1;

        for (int row = 0; row < width; row++) {
            byte[] currentRow = new byte[hb];
            // True on the last row of each block and on the final row; e.g. with blockHeight 200,
            // rows 199 and 399 and row width-1 each close a block.
            boolean reachBlockEnd = row % blockHeight == blockHeight - 1 || row == width - 1;
            System.arraycopy(bytes, row * hb, currentRow, 0, hb);
            // the first row is emitted together with the rows that follow it, or alone when it is the only row
            if (row != 0 || row == width - 1) {
                // A row at a block start opens a new run of one, because the previous block was
                // already closed on its last row; it is emitted here only when it is also the
                // final row.
                if (row % blockHeight == 0) {
                    duplicateCount = 1;
                    if (row == width - 1) {
                        List<List<Pixel>> rowRuns = buildRowRuns(bytes, hb, row, hb1);
                        List<Byte> packet = buildRowPacket(row, 1, rowRuns, rowRuns.get(0), hb1, turnDots);
                        blockPacket.add(packet);
                        packets.add(blockPacket);
                        blockPacket = new ArrayList<>();
                        duplicateCount = 0;
                    }
                } else if (rowsEqual(hb, lastRow, currentRow)) {
                    // An identical row at the block end joins the pending run, so the packet
                    // starts at row - duplicateCount and repeats duplicateCount + 1 rows.
                    if (reachBlockEnd) {
                        int startRow = row - duplicateCount;
                        List<List<Pixel>> rowRuns = buildRowRuns(bytes, hb, startRow, hb1);
                        List<Byte> packet = buildRowPacket(startRow, duplicateCount + 1, rowRuns, rowRuns.get(0), hb1, turnDots);
                        blockPacket.add(packet);
                        packets.add(blockPacket);
                        blockPacket = new ArrayList<>();
                        duplicateCount = 0;
                    } else {
                        duplicateCount++;
                    }
                } else {
                    // A different row at the block end flushes the pending run, then emits itself
                    // as a one-row packet before the block is closed.
                    if (reachBlockEnd) {
                        int startRow = row - duplicateCount;
                        List<List<Pixel>> rowRuns = buildRowRuns(bytes, hb, startRow, hb1);
                        List<Byte> packet = buildRowPacket(startRow, duplicateCount, rowRuns, rowRuns.get(0), hb1, turnDots);
                        blockPacket.add(packet);
                        List<List<Pixel>> singleRowRuns = buildRowRuns(bytes, hb, row, hb1);
                        packet = buildRowPacket(row, 1, singleRowRuns, singleRowRuns.get(0), hb1, turnDots);
                        blockPacket.add(packet);
                        packets.add(blockPacket);
                        blockPacket = new ArrayList<>();
                        duplicateCount = 0;
                    } else {
                        // A different row inside a block flushes the pending run and starts a new
                        // run of one. Trace with rows A, A, B as the whole image: row 1 makes
                        // duplicateCount 2, and row 2 is the final row, so packets (row 0, repeat
                        // 2) and (row 2, repeat 1) form one block.
                        List<List<Pixel>> rowRuns = buildRowRuns(bytes, hb, row - duplicateCount, hb1);
                        List<Byte> packet = buildRowPacket(row - duplicateCount, duplicateCount, rowRuns, rowRuns.get(0), hb1, turnDots);
                        blockPacket.add(packet);
                        duplicateCount = 1;
                    }
                }
            }
            lastRow = currentRow;
        }
        return packets;
    }

    /**
     * Returns the zero pixels, all pixels, and the zero pixels in each third of the printable width.
     */
    public static List<List<Pixel>> buildRowRuns(byte[] bytes, int hb, int row, int hb1) {
        List<List<Pixel>> pixels = new ArrayList<>();
        List<Pixel> m = new ArrayList<>();
        List<Pixel> n = new ArrayList<>();
        List<Pixel> n1 = new ArrayList<>();
        List<Pixel> n2 = new ArrayList<>();
        List<Pixel> n3 = new ArrayList<>();
        byte[] copy = new byte[hb];
        // Copies row number row, so bytes must hold at least (row+1)*hb bytes.
        System.arraycopy(bytes, hb * row, copy, 0, hb);
        for (int i = 0; i < hb; i++) {
            Pixel p;
            if (copy[i] == 0) {
                p = new Pixel(i, 0);
                m.add(p);
                // Zero bytes are split by index against hb1/3 and 2*(hb1/3); e.g. hb1 48 puts
                // indices 0-15, 16-31 and 32 onward into the three lists, even indices past hb1.
                if (i < hb1 / 3) {
                    n1.add(p);
                } else if (i < (hb1 / 3) * 2) {
                    n2.add(p);
                } else {
                    n3.add(p);
                }
            } else {
                p = new Pixel(i, 255);
            }
            n.add(p);
        }
        // The list order is fixed: buildRowPacket reads the sizes at 2, 3 and 4, and
        // buildBitPacket reads list 1.
        pixels.add(m);
        pixels.add(n);
        pixels.add(n1);
        pixels.add(n2);
        pixels.add(n3);
        return pixels;
    }

    /**
     * Compares only the first size bytes, so both arrays must be at least that long.
     */
    public static boolean rowsEqual(int size, byte[] rowA, byte[] rowB) {
        for (int i = 0; i < size; i++) {
            if (rowA[i] != rowB[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the frame by the number of zero bytes in whitePixels: none gives the 0x84 frame, one
     * to five give the 0x83 frame that lists their indices, and six or more give the 0x85 frame
     * with one flag per byte.
     */
    public static List<Byte> buildRowPacket(int row, int repeatCount, List<List<Pixel>> allRuns, List<Pixel> whitePixels,
                                            int count1, boolean turnDots) {
        // Counts of zero bytes in each third of the row.
        int col1 = allRuns.get(2).size();
        int col2 = allRuns.get(3).size();
        int col3 = allRuns.get(4).size();
        // The row number is sent as two bytes; e.g. row 300 gives high 1 and low 44.
        byte high = (byte) (row / 256);
        byte low = (byte) (row % 256);
        if (whitePixels.size() == 0) {
            return buildEmptyPacket(repeatCount, high, low);
        }
        if (whitePixels.size() < 6) {
            return buildCompressedPacket(whitePixels, repeatCount, col1, col2, col3, high, low, count1, turnDots);
        }
        return buildBitPacket(allRuns, repeatCount, col1, col2, col3, high, low, count1, turnDots);
    }

    /**
     * Frame layout: 55 55, command 84, length 03, row high, row low, repeat count, XOR checksum,
     * AA AA.
     */
    public static List<Byte> buildEmptyPacket(int repeatCount,
                                              byte high,
                                              byte low) {
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x55);
        data.add((byte) 0x55);
        data.add((byte) 0x84);
        data.add((byte) 0x03);
        data.add(high);
        data.add(low);
        data.add((byte) repeatCount);
        // 0x87 equals 0x84 ^ 0x03, so the checksum is the XOR of command, length and the three
        // data bytes; repeatCount keeps only its low eight bits in the frame.
        data.add((byte) (0x87 ^ high ^ low ^ repeatCount));
        data.add((byte) 0xAA);
        data.add((byte) 0xAA);
        return data;
    }

    public static List<Byte> buildCompressedPacket(List<Pixel> whitePixels,
                                                   int repeatCount,
                                                   int col1, int col2, int col3,
                                                   byte high, byte low, int custom,
                                                   boolean turnDots) {
        byte[] cords = toIndexBytes(whitePixels, custom);
        // The length covers the two row bytes, three column bytes and the repeat count, plus two
        // bytes per index; e.g. three zero bytes give 6 + 6 = 12.
        int len = 6 + cords.length;
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x55);
        data.add((byte) 0x55);
        data.add((byte) 0x83);
        data.add((byte) len);
        data.add(high);
        data.add(low);
        // With turnDots each third's count goes in its own byte; otherwise a zero is followed by
        // the total split into high and low bytes, e.g. counts 2, 1, 1 give 0, 0, 4.
        if (turnDots) {
            data.add((byte) col1);
            data.add((byte) col2);
            data.add((byte) col3);
        } else {
            int sum = col1 + col2 + col3;
            byte sum_h = (byte) (sum / 256);
            byte sum_l = (byte) (sum % 256);
            col1 = 0;
            col2 = sum_h;
            col3 = sum_l;
            data.add((byte) col1);
            data.add((byte) col2);
            data.add((byte) col3);
        }
        data.add((byte) repeatCount);
        // The checksum XORs the length, the command, each data byte and each index byte, and only
        // its low eight bits are sent.
        int check = len ^ 0x83 ^ high ^ low ^ col1 ^ col2 ^ col3 ^ repeatCount;
        for (int i = 0; i < cords.length; i++) {
            data.add(cords[i]);
            check ^= cords[i];
        }
        data.add((byte) check);
        data.add((byte) 0xAA);
        data.add((byte) 0xAA);
        return data;
    }

    public static List<Byte> buildBitPacket(List<List<Pixel>> pixels,
                                            int repeatCount,
                                            int col1, int col2, int col3,
                                            byte high, byte low, int custom,
                                            boolean turnDots) {
        // One flag per byte of the whole row, at most custom of them: 1 for a zero byte, 0
        // otherwise.
        byte[] zeros = toZeroFlags(pixels.get(1), custom);
        int x = zeros.length % 8;
        // The flags are padded with zeros to a multiple of eight; e.g. 45 flags get 3 more, making
        // 48.
        if (x != 0) {
            int offset = 8 - x;
            ByteBuffer b = ByteBuffer.allocate(zeros.length + offset);
            b.put(zeros);
            for (int i = 0; i < offset; i++) {
                b.put((byte) 0);
            }
            zeros = b.array();
        }
        List<Integer> bits = ByteUtil.getString(zeros);
        // The length byte is 6 plus the number of values ByteUtil.getString returns.
        int len = 6 + bits.size();
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x55);
        data.add((byte) 0x55);
        data.add((byte) 0x85);
        data.add((byte) len);
        data.add(high);
        data.add(low);
        int check;
        if (turnDots) {
            data.add((byte) col1);
            data.add((byte) col2);
            data.add((byte) col3);
            // The checksum covers the bytes actually written, so the summed form below uses 0,
            // sum_h and sum_l instead of the three counts.
            check = len ^ 0x85 ^ high ^ low ^ col1 ^ col2 ^ col3 ^ repeatCount;
        } else {
            int sum = col1 + col2 + col3;
            byte sum_h = (byte) (sum / 256);
            byte sum_l = (byte) (sum % 256);
            data.add((byte) 0);
            data.add(sum_h);
            data.add(sum_l);
            check = len ^ 0x85 ^ high ^ low ^ 0 ^ sum_h ^ sum_l ^ repeatCount;
        }
        data.add((byte) repeatCount);
        for (int i = 0; i < bits.size(); i++) {
            // Each value is written as element 3 of ByteUtil.int2ByteArray, and the same byte is
            // folded into the checksum.
            data.add(ByteUtil.int2ByteArray(bits.get(i))[3]);
            check ^= ByteUtil.int2ByteArray(bits.get(i))[3];
        }
        data.add((byte) check);
        data.add((byte) 0xAA);
        data.add((byte) 0xAA);
        return data;
    }

    /**
     * Emits min(size, count) flags in list order.
     */
    public static byte[] toZeroFlags(List<Pixel> pixels, int count) {
        byte[] pattern = new byte[Math.min(pixels.size(), count)];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = (byte) (pixels.get(i).value == 0 ? 1 : 0);
        }
        return pattern;
    }

    /**
     * Writes two bytes per index: for indices above 255 the first two bytes from
     * ByteUtil.getHexByOctal, otherwise 0 followed by its first byte. The array has room for every
     * list entry, but only the first count entries are filled, so any later pairs stay zero.
     */
    public static byte[] toIndexBytes(List<Pixel> pixels, int count) {
        byte[] index = new byte[pixels.size() * 2];
        int len = Math.min(pixels.size(), count);
        for (int i = 0; i < len; i++) {
            int idx = pixels.get(i).index;
            byte[] b = ByteUtil.getHexByOctal(idx);
            if (idx > 255) {
                index[i * 2] = b[0];
                index[i * 2 + 1] = b[1];
            } else {
                index[i * 2] = 0;
                index[i * 2 + 1] = b[0];
            }
        }
        return index;
    }

    /**
     * Encodes and wraps the result in one call; encodePackets trims into new arrays, so the pixels
     * array passed in is left unchanged.
     */
    public static PageData encodeImage(byte[] pixels, int hb, int width, int blockHeight, int hb1, boolean removeBlankRow, boolean turnDots) {
        List<List<List<Byte>>> packets = encodePackets(pixels, hb, width, blockHeight, hb1, removeBlankRow, turnDots);
        PageData data = toPrintData(packets);
        // width here is the value before trimming, because encodePackets received its own copy.
        // heightDots is set to the bytes per row.
        data.widthDots = width;
        data.heightDots = hb;
        return data;
    }

    /**
     * Maps each block to a PageSet and each packet in it to a PageLine, copying the bytes in
     * order; an empty packet list gives zero PageSets.
     */
    public static PageData toPrintData(List<List<List<Byte>>> packets) {
        PageData printData = new PageData();
        printData.pageSets = new PageData.PageSet[packets.size()];
        for (int i = 0; i < packets.size(); i++) {
            PageData.PageSet packet = new PageData.PageSet();
            packet.lines = new PageData.PageLine[packets.get(i).size()];
            for (int j = 0; j < packets.get(i).size(); j++) {
                PageData.PageLine line = new PageData.PageLine();
                line.bytes = new byte[packets.get(i).get(j).size()];
                for (int k = 0; k < line.bytes.length; k++) {
                    line.bytes[k] = packets.get(i).get(j).get(k).byteValue();
                }
                packet.lines[j] = line;
            }
            printData.pageSets[i] = packet;
        }
        return printData;
    }

    /**
     * 检测最后有几行空白
     */
    public static int countTrailingBlankRows(byte[] array, int hb) {
        // Reads rows backwards from the end and counts those whose every byte is -1 (0xFF),
        // stopping at the first row with any other byte. If array.length is not a multiple of hb,
        // the leftover bytes at the start are never read.
        int erase = 0;
        int totalRows = array.length / hb;
        byte[] lineBytes = new byte[hb];
        for (int i = 0; i < totalRows; i++) {
            System.arraycopy(array, array.length - (i + 1) * hb, lineBytes, 0, lineBytes.length);
            boolean flag = false;
            for (int j = 0; j < hb; j++) {
                if (lineBytes[j] != -1) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                break;
            }
            erase++;
        }
        return erase;
    }


    /**
     * Same scan from the start of the array: an all-0xFF array returns its full row count, and an
     * empty one returns 0.
     */
    public static int countLeadingBlankRows(byte[] pixels, int rowBytes) {
        int blankRows = 0;
        int rowCount = pixels.length / rowBytes;
        byte[] buffer = new byte[rowBytes];
        for (int i = 0; i < rowCount; i++) {
            System.arraycopy(pixels, i * rowBytes, buffer, 0, buffer.length);
            boolean rowHasPixels = false;
            for (int j = 0; j < rowBytes; j++) {
                if (buffer[j] != -1) {
                    rowHasPixels = true;
                    break;
                }
            }
            if (rowHasPixels) {
                break;
            }
            blankRows++;
        }
        return blankRows;
    }

    /**
     * Returns a mutable ARGB_8888 copy in which each pixel becomes black or white by weighted gray
     * level, keeping its alpha; the input bitmap is not changed.
     */
    public static Bitmap toBinaryBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();   //获取位图的宽
        int h = bitmap.getHeight();  //获取位图的高
        int gary;
        int alpha256;
        int red;
        int green;
        int blue;
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                //获取RGB像素值
                int color = copy.getPixel(i, j);
                int alpha = color & 0xFF000000;       // 取最高字节数据，为alpha值
                red = ((color & 0x00FF0000) >> 16);  //取高两位
                green = ((color & 0x0000FF00) >> 8); //取中两位
                blue = color & 0x000000FF;           //取低两位
                gary = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                // Gray 0-127 becomes 0 and 128-255 becomes 255; e.g. pure red gives 255*0.3 =
                // 76.5, cast to 76, so it turns black.
                if (gary <= 127) {
                    alpha256 = 0;
                } else {
                    alpha256 = 255;
                }

                color = alpha | (alpha256 << 16) | (alpha256 << 8) | alpha256;
                copy.setPixel(i, j, color);
            }
        }
        return copy;
    }


    /**
     * Copies the bitmap's pixel memory and rotates every four-byte group so that its last byte
     * comes first; e.g. 10, 20, 30, 40 becomes 40, 10, 20, 30.
     */
    public static byte[] toReorderedPixelBytes(Bitmap variable) {

        // getByteCount sizes the buffer to hold all the pixel bytes that copyPixelsToBuffer
        // writes.
        ByteBuffer buffer = ByteBuffer.allocate(variable.getByteCount());

        variable.copyPixelsToBuffer(buffer);
        byte[] after = buffer.array();
        byte[] before = after;
        byte[] copy = new byte[before.length];
        int i = 0;
        // RGBA -> ARGB
        for (i = 0; i < before.length / 4; i++) {
            copy[4 * i] = before[4 * i + 3];
            copy[4 * i + 1] = before[4 * i];
            copy[4 * i + 2] = before[4 * i + 1];
            copy[4 * i + 3] = before[4 * i + 2];
        }
        before = copy;
        return before;
    }
}
