/*
 * Turns a page bitmap stored one byte per pixel (0x00 black, any other value white, rows of all
 * 0xFF blank) into printer frames, and builds partial updates between two pages. Every frame holds
 * 0x55 0x55, a type byte, a length byte, the row index in two bytes, a run length giving how many
 * identical rows it covers, an XOR check byte and 0xAA 0xAA. Sparse and dense frames also add
 * three count bytes and a payload. encodeRowData picks the frame kind from the black count that
 * buildPixlRows gathers. encodeBitmapBlocks feeds it runs of rows grouped into blocks,
 * compressBitmap packs these into PageData, and generateDiffLineData encodes only the rows that
 * changed.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapMoreColorUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BitmapEncoder {

    /**
     * Block size in rows for encodeBitmapBlocks. Every call of that method overwrites this shared
     * static with its own argument, so it holds the value from the most recent call.
     */
    public static int maxRunLength = 200;

    /**
     * One byte of a row: position is its index in the row, and value is 0 for black or 0xFF for
     * anything else, as buildPixlRows fills it.
     */
    public static class Pixel {
        public int position;
        public int value;

        public Pixel(int position, int value) {
            this.position = position;
            this.value = value;
        }

        /**
         * Two Pixels are equal when both position and value match, and any other object falls back
         * to Object.equals. hashCode mixes the same two fields, so hashed collections stay
         * consistent with this.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Pixel) {
                Pixel pixel = (Pixel) o;
                return pixel.position == this.position && pixel.value == this.value;
            }
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + this.position;
            result = 31 * result + this.value;
            return result;
        }
    }

    //图像数据转换为压缩数据
    public static List<List<List<Byte>>> encodeBitmapBlocks(byte[] data, int lineByte, int totalLine, int maxRunLength, int maxWidth, boolean greyToBinary, boolean cutWhiteBlank) {
        // Optionally trims blank rows at both ends, then walks the rows while keeping
        // currRunLength identical rows pending from index i - currRunLength, and emits one frame
        // per run. A block ends at each row whose index modulo maxRunLength is maxRunLength - 1,
        // or at the final row, and no pending run crosses that boundary. Example with maxRunLength
        // 200 and rows A, A, B: row 1 extends the run to 2; row 2 differs and is the last row, so
        // frames for row 0 (run 2) and row 2 (run 1) close one block.
        BitmapEncoder.maxRunLength = maxRunLength;
        byte[] newData = data;
        //首尾消白
        if (greyToBinary) {
            // Trailing blanks are counted over the whole array, not over totalLine, and are
            // removed first; leading blanks are then counted on the shortened copy. totalLine
            // loses both counts, so a page of exactly totalLine rows that are all blank gives an
            // empty result.
            int endTrimmingLine = countTrailingBlankLines(newData, lineByte);

            if (endTrimmingLine > 0) {
                int length = newData.length - lineByte * endTrimmingLine;
                newData = new byte[length];
                System.arraycopy(data, 0, newData, 0, length);

            }

            int startTrimmingLine = countLeadingBlankLines(newData, lineByte);
            if (startTrimmingLine > 0) {
                int length = newData.length - lineByte * startTrimmingLine;
                byte[] dataCopy = newData;
                newData = new byte[length];
                System.arraycopy(dataCopy, lineByte * startTrimmingLine, newData, 0, length);
            }
            totalLine = totalLine - startTrimmingLine - endTrimmingLine;
        }
        List<List<List<Byte>>> resultBlocks = new ArrayList<>();

        List<List<Byte>> resultLines = new ArrayList<>();
        byte[] earlyLine = new byte[lineByte];
        int currRunLength = 1;
        for (int i = 0; i < totalLine; i++) {
            byte[] newLine = new byte[lineByte];
            // True on the last row of a block (rows 199, 399 and so on when the value is 200) or
            // on the final row. These are the points where the pending run is flushed and the
            // block is closed.
            boolean isLastLine = (i % BitmapEncoder.maxRunLength == maxRunLength - 1) || (i == totalLine - 1);
            System.arraycopy(newData, lineByte * i, newLine, 0, lineByte);
            // The first row only opens a run. It is emitted here only when it also closes a block,
            // as in a one-row page.
            if (i == 0) {
                currRunLength = 1;
                if (isLastLine) {
                    List<List<Pixel>> firstLine = buildPixlRows(newData, lineByte, i, maxWidth);
                    List<Byte> codes = encodeRowData(i, currRunLength, firstLine, firstLine.get(0), maxWidth, cutWhiteBlank);
                    resultLines.add(codes);
                    resultBlocks.add(resultLines);
                    resultLines = new ArrayList<>();
                    currRunLength = 0;
                }
            } else {
                // The previous block was closed on the row before, so a new run starts here
                // without comparing against earlyLine.
                if (i % BitmapEncoder.maxRunLength == 0) {
                    // start of a new block
                    currRunLength = 1;
                    if (i == (totalLine - 1)) {
                        List<List<Pixel>> lastLine = buildPixlRows(newData, lineByte, i, maxWidth);
                        List<Byte> codes = encodeRowData(i, currRunLength, lastLine, lastLine.get(0), maxWidth, cutWhiteBlank);
                        resultLines.add(codes);
                        resultBlocks.add(resultLines);
                        resultLines = new ArrayList<>();
                        currRunLength = 0;
                    }
                } else if (bytesEqual(lineByte, earlyLine, newLine)) {
                    // accumulate
                    if (isLastLine) {
                        // The current row joins the run, so the frame for the run's starting row
                        // carries currRunLength + 1.
                        int startIndex = i - currRunLength;
                        // prev line data
                        List<List<Pixel>> prevLine = buildPixlRows(newData, lineByte, startIndex, maxWidth);
                        List<Byte> code = encodeRowData(startIndex, currRunLength + 1, prevLine, prevLine.get(0), maxWidth, cutWhiteBlank);
                        resultLines.add(code);
                        resultBlocks.add(resultLines);
                        resultLines = new ArrayList<>();
                        currRunLength = 0;
                    } else {
                        // run length is stored in one byte
                        if (currRunLength >= 255) {
                            // The run length travels in one byte, so a run is cut at 255 rows,
                            // covering rows i - 255 through i - 1. Because runs reset at each
                            // block start, this can only happen when maxRunLength exceeds 255. The
                            // count then goes to 0 and is incremented to 1, so the current row
                            // starts the next run.
                            int startIndex = i - currRunLength;
                            // prev line data
                            List<List<Pixel>> prevLine = buildPixlRows(newData, lineByte, startIndex, maxWidth);
                            List<Byte> code = encodeRowData(startIndex, currRunLength, prevLine, prevLine.get(0), maxWidth, cutWhiteBlank);
                            resultLines.add(code);
                            currRunLength = 0;
                        }
                        currRunLength++;
                    }
                } else {
                    // A different row ends the pending run. On a block's last row, both the
                    // pending run and this row alone are emitted; otherwise this row starts a new
                    // run of 1.
                    if (isLastLine) {

                        int startIndex = i - currRunLength;
                        // prev line data
                        List<List<Pixel>> prevLine = buildPixlRows(newData, lineByte, startIndex, maxWidth);
                        List<Byte> code = encodeRowData(startIndex, currRunLength, prevLine, prevLine.get(0), maxWidth, cutWhiteBlank);
                        resultLines.add(code);

                        // curr line data
                        List<List<Pixel>> currLine = buildPixlRows(newData, lineByte, i, maxWidth);
                        List<Byte> currRunCode = encodeRowData(i, 1, currLine, currLine.get(0), maxWidth, cutWhiteBlank);
                        resultLines.add(currRunCode);
                        resultBlocks.add(resultLines);
                        resultLines = new ArrayList<>();
                        currRunLength = 0;
                    } else {
                        int startIndex = i - currRunLength;
                        // prev line data
                        List<List<Pixel>> prevLine = buildPixlRows(newData, lineByte, startIndex, maxWidth);
                        List<Byte> code = encodeRowData(startIndex, currRunLength, prevLine, prevLine.get(0), maxWidth, cutWhiteBlank);

                        resultLines.add(code);
                        currRunLength = 1;
                    }
                }
            }
            // earlyLine always holds the previous row, even across block boundaries, where the
            // comparison is simply skipped.
            earlyLine = newLine;
        }
        return resultBlocks;
    }

    /**
     * 统计每一行的黑点
     *
     * @param data       image data
     * @param bytesCount bytes per line
     * @param lineIndex  index of the line
     * @param widthLimit width used to split the line into thirds
     * @return <pre>
     *         [black pixels of the line,
     *         all {@link Pixel}s of the line,
     *         black {@link Pixel}s in the left 1/3 of canvas,
     *         black {@link Pixel}s in the middle 1/3 of canvas,
     *         black {@link Pixel}s in the right 1/3 of canvas]
     *         </pre>
     */
    public static List<List<Pixel>> buildPixlRows(byte[] data, int bytesCount, int lineIndex, int widthLimit) {
        // 黑点位置的像素
        List<Pixel> pixelList = new ArrayList<>();
        // 黑点坐标位于画布左侧1/3的像素
        List<Pixel> leftPixls = new ArrayList<>();
        // 黑点坐标位于画布中间1/3的像素
        List<Pixel> middlePixls = new ArrayList<>();
        // 黑点坐标位于画布右侧1/3的像素
        List<Pixel> rightPixls = new ArrayList<>();
        // 每个像素
        List<Pixel> rawPixels = new ArrayList<>();

        // The row is read from offset lineIndex * bytesCount. The thirds come from integer
        // division of widthLimit: 592 gives left below 197, middle below 394 and right from there,
        // and indexes beyond widthLimit still land in the right list. Only 0x00 counts as black.
        List<List<Pixel>> result = new ArrayList<>();
        byte[] line = new byte[bytesCount];
        System.arraycopy(data, lineIndex * bytesCount, line, 0, bytesCount);
        for (int index = 0; index < bytesCount; index++) {
            Pixel byteInfo;
            if (line[index] == 0x00) {
                byteInfo = new Pixel(index, 0);
                pixelList.add(byteInfo);
                if (index < widthLimit / 3) {
                    leftPixls.add(byteInfo);
                } else if (index < (widthLimit / 3) * 2) {
                    middlePixls.add(byteInfo);
                } else {
                    rightPixls.add(byteInfo);
                }
            } else {
                byteInfo = new Pixel(index, 0xFF);
            }
            rawPixels.add(byteInfo);
        }
        result.add(pixelList);
        result.add(rawPixels);
        result.add(leftPixls);
        result.add(middlePixls);
        result.add(rightPixls);
        return result;
    }

    /**
     * generate line data in series
     *
     * @return line data series
     */
    public static PageData.CompressedLine compressLine(byte[] data, int lineBytes, int line, int runLength, int maxWidth, boolean cutWhiteBlank) {
        // Encodes a single row as one frame, in the same way encodeBitmapBlocks does, and copies
        // it into a CompressedLine whose lineIndex is the image row.
        List<List<Pixel>> lineData = buildPixlRows(data, lineBytes, line, maxWidth);
        List<Byte> encodeRequestData = encodeRowData(line, runLength, lineData, lineData.get(0), maxWidth, cutWhiteBlank);
        byte[] b = new byte[encodeRequestData.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = encodeRequestData.get(i);
        }

        PageData.CompressedLine compressedLine = new PageData.CompressedLine();
        compressedLine.lineIndex = line;
        compressedLine.bytes = b;
        return compressedLine;
    }

    /**
     * Compares only the first len bytes. Both arrays must be at least that long, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static boolean bytesEqual(int len, byte[] bytes1, byte[] bytes2) {
        for (int i = 0; i < len; i++) {
            if (bytes1[i] != bytes2[i])
                return false;
        }
        return true;
    }

    /**
     * encode row data
     *
     * @param rowIndex  row of data
     * @param blackRow  black pixels
     * @return encoded frame bytes
     */
    public static List<Byte> encodeRowData(int rowIndex, int runLength,
                                            List<List<Pixel>> lineData,
                                            List<Pixel> blackRow,
                                            int totalLine, boolean usePixels) {
        // Callers pass the page width as totalLine and cutWhiteBlank as usePixels. The row index
        // is split into a high byte and a low byte, so row 300 becomes 1 and 44. No black pixels
        // gives the empty frame, one to five gives the sparse frame listing their positions, and
        // six or more gives the dense frame carrying the whole row.
        List<Byte> encoderRequestDatas;

        int sizeBegin = lineData.get(2).size();
        int sizeCenter = lineData.get(3).size();
        int sizeEnd = lineData.get(4).size();

        byte rowIndexZ;
        byte rowIndexT;

        rowIndexZ = (byte) (rowIndex / 256);
        rowIndexT = (byte) (rowIndex % 256);
        if (blackRow.size() == 0) {
            //No black pixels
            encoderRequestDatas = encodeEmptyFrame(runLength, rowIndexZ, rowIndexT);

        } else if (blackRow.size() < 6) {//encode black pixel
            encoderRequestDatas = encodeSparseFrame(blackRow, runLength, sizeBegin, sizeCenter, sizeEnd, rowIndexZ, rowIndexT, totalLine, usePixels);

        } else { // encode other pixels
            encoderRequestDatas = encodeDenseFrame(lineData, runLength, sizeBegin, sizeCenter, sizeEnd, rowIndexZ, rowIndexT, totalLine, usePixels);
        }
        return encoderRequestDatas;
    }

    // 空帧，无黑色像素（全部为白色像素）
    public static List<Byte> encodeEmptyFrame(int runLength, byte rowIndexZ, byte rowIndexT) {
        // Ten bytes: the header, type 0x84, length 3 for the row and run bytes, row high, row low,
        // the run length, the XOR of the type through the run length, and the trailer. Row 0 with
        // run 1 gives a check byte of 0x84 ^ 0x03 ^ 0x01 = 0x86.
        List<Byte> encoderRequestData;
        encoderRequestData = new ArrayList<>();
        encoderRequestData.add((byte) 0x55);
        encoderRequestData.add((byte) 0x55);
        encoderRequestData.add((byte) 0x84);// agreementType: 空帧
        encoderRequestData.add((byte) 0x03);
        encoderRequestData.add(rowIndexZ);
        encoderRequestData.add(rowIndexT);
        encoderRequestData.add((byte) runLength);
        byte xor = 0x00;
        xor ^= 0x84;
        xor ^= 0x03;
        xor ^= rowIndexZ;
        xor ^= rowIndexT;
        xor ^= runLength;
        encoderRequestData.add(xor);
        encoderRequestData.add((byte) 0xAA);
        encoderRequestData.add((byte) 0xAA);
        return encoderRequestData;
    }

    // 稀疏帧，眼睛可以感知的黑点数量较少的帧
    public static List<Byte> encodeSparseFrame(List<Pixel> blackRow, int runLength, int sizeBegin, int sizeCenter, int sizeEnd, byte rowIndexZ, byte rowIndexT, int totalLine, boolean usePixels) {
        // The length byte counts the six fixed bytes after it (row high, row low, three count
        // bytes and the run) plus two bytes per listed pixel, so two black pixels give 10.
        // byteCount is then reused as a running XOR of the length, type and row bytes. That value
        // is folded into xor along with the counts, the run length and every payload byte.
        List<Byte> encoderRequestDatas;

        byte[] data = toHexBytes(blackRow, totalLine);
        int byteCount = data.length + 6;
        encoderRequestDatas = new ArrayList<>();
        encoderRequestDatas.add((byte) 0x55);
        encoderRequestDatas.add((byte) 0x55);
        encoderRequestDatas.add((byte) 0x83); // agreementType: 16进制稀疏帧
        encoderRequestDatas.add((byte) byteCount);
        encoderRequestDatas.add(rowIndexZ);
        encoderRequestDatas.add(rowIndexT);
        byte sizeBeginByte;
        byte sizeEndByte;
        byte sizeCenterByte;
        byte xor = 0x00;
        byteCount ^= 0x83;
        byteCount ^= rowIndexZ;
        byteCount ^= rowIndexT;
        // With usePixels, the counts are the black pixels in each third, one byte each. Otherwise
        // a zero byte is followed by the total black count in two bytes, high then low, so 3 black
        // pixels give 0, 0, 3.
        if (usePixels) {
            sizeBeginByte = (byte) sizeBegin;
            sizeCenterByte = (byte) sizeCenter;
            sizeEndByte = (byte) sizeEnd;

            encoderRequestDatas.add(sizeBeginByte);
            encoderRequestDatas.add(sizeCenterByte);
            encoderRequestDatas.add(sizeEndByte);

            xor ^= sizeBegin;
            xor ^= byteCount;
            xor ^= sizeCenter;
            xor ^= sizeEnd;
        } else {
            int dataLength = sizeBegin + sizeCenter + sizeEnd;
            byte dataLengthByte0 = (byte) (dataLength / 256);
            byte dataLengthByte1 = (byte) (dataLength % 256);
            encoderRequestDatas.add((byte) 0);
            encoderRequestDatas.add(dataLengthByte0);
            encoderRequestDatas.add(dataLengthByte1);
            xor ^= byteCount;
            xor ^= 0;
            xor ^= dataLengthByte0;
            xor ^= dataLengthByte1;
        }

        encoderRequestDatas.add((byte) runLength);
        xor ^= runLength;

        for (byte b : data) {
            encoderRequestDatas.add(b);
            xor ^= b;
        }

        encoderRequestDatas.add(xor);
        encoderRequestDatas.add((byte) 0xAA);
        encoderRequestDatas.add((byte) 0xAA);
        return encoderRequestDatas;
    }

    // 非"空帧"、"稀疏帧"的其他情况
    public static List<Byte> encodeDenseFrame(List<List<Pixel>> lineData, int runLength, int sizeBegin, int sizeCenter, int sizeEnd, byte rowIndexZ, byte rowIndexT, int total, boolean usePixels) {
        List<Byte> encoderRequestDatas;

        // Sends the whole row as bits rather than positions. Each pixel becomes 1 for black or 0
        // for white, and the array is then zero-padded to a multiple of 8 before
        // ByteUtil.getString turns it into codes; for example, 590 pixels get 2 more to reach 592.
        byte[] src = toBinaryBytes(lineData.get(1), total);

        int x = src.length % 8;
        if (x != 0) {
            int needPadding = 8 - x;
            ByteBuffer byteBuffer = ByteBuffer.allocate(src.length + needPadding);
            byteBuffer.put(src);
            for (int i = 0; i < needPadding; i++) {
                byteBuffer.put((byte) 0);
            }
            src = byteBuffer.array();
        }

        List<Integer> data = ByteUtil.getString(src);
        int byteCount = data.size() + 6;

        encoderRequestDatas = new ArrayList<>();
        encoderRequestDatas.add((byte) 0x55);
        encoderRequestDatas.add((byte) 0x55);
        encoderRequestDatas.add((byte) 0x85); // agreementType: 需解码的二进制图片数据
        encoderRequestDatas.add((byte) byteCount);
        encoderRequestDatas.add(rowIndexZ);
        encoderRequestDatas.add(rowIndexT);

        byte xor = 0;
        // The counts are chosen exactly as in the sparse frame. The check byte starts from the
        // length, type, row bytes, counts and run length, and each payload byte is XORed in
        // afterwards.
        if (usePixels) {
            byte sizeBeginByte = (byte) sizeBegin;
            byte sizeCenterByte = (byte) sizeCenter;
            byte sizeEndByte = (byte) sizeEnd;

            encoderRequestDatas.add(sizeBeginByte);
            encoderRequestDatas.add(sizeCenterByte);
            encoderRequestDatas.add(sizeEndByte);

            xor ^= byteCount;
            xor ^= 0x85;
            xor ^= rowIndexZ;
            xor ^= rowIndexT;
            xor ^= sizeBegin;
            xor ^= sizeCenter;
            xor ^= sizeEnd;
            xor ^= runLength;

        } else {
            int dataLength = sizeBegin + sizeCenter + sizeEnd;
            byte dataLengthByte0 = (byte) (dataLength / 256);
            byte dataLengthByte1 = (byte) (dataLength % 256);

            encoderRequestDatas.add((byte) 0);
            encoderRequestDatas.add(dataLengthByte0);
            encoderRequestDatas.add(dataLengthByte1);

            xor ^= byteCount;
            xor ^= 0x85;
            xor ^= rowIndexZ;
            xor ^= rowIndexT;
            xor ^= 0;
            xor ^= dataLengthByte0;
            xor ^= dataLengthByte1;
            xor ^= runLength;
        }

        // Each code is written as element 3 of ByteUtil.int2ByteArray, which is the same value
        // folded into the check byte.
        encoderRequestDatas.add((byte) runLength);
        for (Integer code : data) {
            encoderRequestDatas.add(ByteUtil.int2ByteArray(code)[3]);
            xor ^= ByteUtil.int2ByteArray(code)[3];
        }
        encoderRequestDatas.add(xor);
        encoderRequestDatas.add((byte) 0xAA);
        encoderRequestDatas.add((byte) 0xAA);
        return encoderRequestDatas;
    }

    /**
     * At most total pixels are converted, so a row longer than the page width is cut to that
     * width.
     */
    public static byte[] toBinaryBytes(List<Pixel> raw, int total) {
        int rawSize = Math.min(raw.size(), total);
        byte[] dst = new byte[rawSize];
        for (int i = 0; i < rawSize; i++) {
            dst[i] = (byte) (raw.get(i).value == 0 ? 1 : 0);
        }
        return dst;
    }

    /**
     * Each black pixel takes two bytes. Positions above 255 use the two bytes that
     * ByteUtil.getHexByOctal returns, and smaller positions use 0 followed by its first byte. The
     * array is sized from the full list while the loop stops at totalLine entries, so any slots
     * past that limit stay 0.
     */
    public static byte[] toHexBytes(List<Pixel> blackRow, int totalLine) {
        byte[] dst = new byte[blackRow.size() * 2];

        int index;
        int size = Math.min(blackRow.size(), totalLine);
        for (int i = 0; i < size; i++) {
            index = blackRow.get(i).position;
            byte[] temp = ByteUtil.getHexByOctal(index);
            if (index > 255) {
                dst[i * 2] = temp[0];
                dst[i * 2 + 1] = temp[1];

            } else {
                dst[i * 2] = 0;
                dst[i * 2 + 1] = temp[0];
            }
        }
        return dst;
    }

    /**
     * lineCount records the totalLine passed in before encodeBitmapBlocks trims blank rows,
     * because that method only changes its own copy of the parameter.
     */
    public static PageData compressBitmap(byte[] data, int lineBytes, int totalLine, int maxRunLength, int maxWidth, boolean greyToBinary, boolean cutWhiteBlank) {
        List<List<List<Byte>>> compressionList = encodeBitmapBlocks(data, lineBytes, totalLine, maxRunLength, maxWidth, greyToBinary, cutWhiteBlank);
        PageData origData = buildCompressedResult(compressionList);
        origData.lineCount = totalLine;
        origData.lineBytes = lineBytes;

        return origData;
    }

    /**
     * Copies the nested lists into arrays one block at a time. Each line's lineIndex is its
     * position within the block, not the image row; the image row is carried inside the frame
     * bytes.
     */
    public static PageData buildCompressedResult(List<List<List<Byte>>> compressionList) {
        PageData origData = new PageData();
        origData.blocks = new PageData.CompressedPage[compressionList.size()];
        // each block
        for (int i = 0; i < compressionList.size(); i++) {
            PageData.CompressedPage compressedPage = new PageData.CompressedPage();
            compressedPage.lines = new PageData.CompressedLine[compressionList.get(i).size()];
            // each line
            for (int j = 0; j < compressionList.get(i).size(); j++) {
                PageData.CompressedLine compressedLine = new PageData.CompressedLine();
                compressedLine.bytes = new byte[compressionList.get(i).get(j).size()];
                compressedLine.lineIndex = j;
                for (int k = 0; k < compressedLine.bytes.length; k++) {
                    compressedLine.bytes[k] = compressionList.get(i).get(j).get(k);
                }
                compressedPage.lines[j] = compressedLine;
            }

            origData.blocks[i] = compressedPage;
        }
        return origData;
    }

    /**
     * Walks rows from the end and counts those made only of 0xFF bytes, stopping at the first
     * other row. A page made only of such rows returns bytes.length / lineBytes, and lineBytes
     * must not be zero.
     */
    public static int countTrailingBlankLines(byte[] bytes, int lineBytes) {
        int byteLen = bytes.length;
        int cnt = 0;
        int lineCnt = byteLen / lineBytes;
        byte[] lineData = new byte[lineBytes];
        for (int i = 0; i < lineCnt; i++) {
            System.arraycopy(bytes, byteLen - (i + 1) * lineBytes, lineData, 0, lineBytes);
            boolean isEmpty = true;
            for (int j = 0; j < lineBytes; j++) {
                if (lineData[j] != (byte) 0xFF) {
                    isEmpty = false;
                    break;
                }
            }
            if (isEmpty) {
                cnt++;
            } else {
                return cnt;
            }
        }
        return cnt;
    }

    /**
     * Applies the same test from the top down, stopping at the first row that holds any byte other
     * than 0xFF.
     */
    public static int countLeadingBlankLines(byte[] data, int lineBytes) {
        int cnt = 0;
        int lineCnt = data.length / lineBytes;
        byte[] lineData = new byte[lineBytes];
        for (int i = 0; i < lineCnt; i++) {
            System.arraycopy(data, i * lineBytes, lineData, 0, lineBytes);
            boolean isEmpty = true;
            for (int j = 0; j < lineBytes; j++) {
                if (lineData[j] != (byte) 0xFF) {
                    isEmpty = false;
                    break;
                }
            }
            if (isEmpty) {
                cnt++;
            } else {
                return cnt;
            }
        }
        return cnt;
    }

    private static final String TAG = "BitmapUtil";

    /**
     * 生成拆分后的分块差异数据
     *
     * @param data       后一张图片的数据
     * @param dataBefore 前一张图片的数据
     * @param labelType  标签纸型号
     * @param width      宽度
     * @param size       允许最大局部刷行数
     * @param blockRow   每个块包含行数
     * @return blocks of changed lines, empty if nothing changed or the limit was exceeded
     */
    public static PageData.CompressedPage[] generateDiffLineData(PageData data, PageData dataBefore,
                                                                 int labelType, int width, int size, int blockRow) {
        // limit for the total number of changed lines
        int maxDiffLine = size - data.lineCount;

        // maxDiffLine is size minus the page's row count, and the partial update is abandoned once
        // more rows than that differ. count holds all changed rows so far, realUpdateRow holds
        // those in the block being filled, and beforeLine with runLength holds the pending run of
        // identical changed rows.
        int count = 0;
        int runLength = 1;

        PageData.CompressedLine beforeLine = null;
        List<PageData.CompressedLine> lineDatas = new ArrayList<>();
        List<List<PageData.CompressedLine>> diffData = new ArrayList<>();
        List<Integer> rowParams = new ArrayList<>();
        int realUpdateRow = 0;

        for (int i = 0; i < data.lineCount; i++) {
            byte[] currLine = Arrays.copyOfRange(data.bitmapData, i * data.lineBytes, (i + 1) * dataBefore.lineBytes);
            byte[] nextLine = Arrays.copyOfRange(dataBefore.bitmapData, i * dataBefore.lineBytes, (i + 1) * dataBefore.lineBytes);
            // A row that differs from the previous page does one of three things: it starts a run,
            // it extends the run when it matches the run's first row, or it flushes the run and
            // starts a new one at this row.
            if (!Arrays.equals(currLine, nextLine)) {
                if (beforeLine == null) {
                    //初始化
                    beforeLine = new PageData.CompressedLine();
                    beforeLine.bytes = currLine;
                    beforeLine.lineIndex = i;
                } else {
                    boolean isEqual = Arrays.equals(beforeLine.bytes, currLine);
                    if (isEqual) {
                        runLength++;
                        if (runLength >= 255) {
                            PageData.CompressedLine dataResult;
                            // Label types 0 and 2 go through compressLine with cutWhiteBlank set,
                            // and all other types go through BitmapMoreColorUtil.getLineData. The
                            // same choice repeats at every flush below.
                            if (labelType == 0 || labelType == 2) {//每个像素
                                dataResult = compressLine(data.bitmapData, data.lineBytes, beforeLine.lineIndex, runLength, width, true);
                            } else {//每个bit
                                dataResult = BitmapMoreColorUtil.getLineData(data.bitmapData, data.lineBytes, beforeLine.lineIndex, runLength, width);
                            }

                            lineDatas.add(dataResult);

                            runLength = 1;
                            beforeLine = new PageData.CompressedLine();
                            beforeLine.bytes = currLine;
                            beforeLine.lineIndex = i;
                        }
                    } else {
                        if (beforeLine != null) {
                            PageData.CompressedLine dataResult;
                            if (labelType == 0 || labelType == 2) {//每个像素
                                dataResult = compressLine(data.bitmapData, data.lineBytes, beforeLine.lineIndex, runLength, width, true);
                            } else {//每个bit
                                dataResult = BitmapMoreColorUtil.getLineData(data.bitmapData, data.lineBytes, beforeLine.lineIndex, runLength, width);
                            }
                            lineDatas.add(dataResult);
                            runLength = 1;
                            beforeLine = new PageData.CompressedLine();
                            beforeLine.bytes = currLine;
                            beforeLine.lineIndex = i;
                        }
                    }
                }
                realUpdateRow++;
                count++;
            } else {
                // An unchanged row ends any pending run, so runs never bridge rows that stayed the
                // same.
                if (beforeLine != null) {
                    PageData.CompressedLine dataResult;
                    if (labelType == 0 || labelType == 2) {//每个像素
                        dataResult = compressLine(data.bitmapData, data.lineBytes, beforeLine.lineIndex, runLength, width, true);
                    } else {//每个bit
                        dataResult = BitmapMoreColorUtil.getLineData(data.bitmapData, data.lineBytes, beforeLine.lineIndex, runLength, width);
                    }
                    lineDatas.add(dataResult);
                    runLength = 1;
                    beforeLine = null;
                }
            }

            // A block closes once count reaches a multiple of blockRow. The realUpdateRow != 0
            // check stops later unchanged rows from closing it again: with blockRow 200, the block
            // closes on the 200th changed row, and later unchanged rows keep count at 200 without
            // adding empty blocks.
            if ((count != 0) && (count % blockRow == 0) && (realUpdateRow != 0)) {
                if (beforeLine != null) {
                    PageData.CompressedLine dataResult;
                    if (labelType == 0 || labelType == 2) {//每个像素
                        dataResult = compressLine(data.bitmapData, data.lineBytes, beforeLine.lineIndex, runLength, width, true);
                    } else {//每个bit
                        dataResult = BitmapMoreColorUtil.getLineData(data.bitmapData, data.lineBytes, beforeLine.lineIndex, runLength, width);
                    }
                    lineDatas.add(dataResult);
                    runLength = 1;
                    beforeLine = null;
                }
                rowParams.add(realUpdateRow);
                realUpdateRow = 0;
                diffData.add(lineDatas);
                PrintLogger.info(TAG, "generateDiffLineData", "添加200行：" + lineDatas.size());
                lineDatas = new ArrayList<>();
            }
            //拿到块尾
            if (i == data.lineCount - 1) {

                // On the page's final row, the pending run is flushed and any partly filled block
                // is added with its own changed-row count.
                if (beforeLine != null) {
                    PageData.CompressedLine dataResult;
                    if (labelType == 0 || labelType == 2) {//每个像素
                        dataResult = compressLine(data.bitmapData, data.lineBytes, beforeLine.lineIndex, runLength, width, true);
                    } else {//每个bit
                        dataResult = BitmapMoreColorUtil.getLineData(data.bitmapData, data.lineBytes, beforeLine.lineIndex, runLength, width);
                    }
                    lineDatas.add(dataResult);
                    runLength = 1;
                    beforeLine = null;
                }

                if (lineDatas.size() != 0) {
                    diffData.add(lineDatas);
                    rowParams.add(realUpdateRow);
                    realUpdateRow = 0;
                }
                PrintLogger.info(TAG, "generateDiffLineData", "添加200行：     lineDatas.size:" + lineDatas.size() + "       diffData.size:" + diffData.size());

            }
            // Once count passes maxDiffLine, the method stops, sets diffLineCount to -1 and
            // returns an empty array. Callers can tell this apart from the no-change case, where
            // diffLineCount is 0.
            if (count > maxDiffLine) { // 上限
                data.diffLineCount = -1;
                new ArrayList<PageData.CompressedLine>();
                PrintLogger.info(TAG, "generateDiffLineData", "超过允许最大局部行数" + maxDiffLine + "       " + count);
                return new PageData.CompressedPage[0];
            }
        }
        data.diffLineCount = 0;
        // With no changed rows, the result is an empty array and diffLineCount stays 0. Otherwise
        // each block keeps its changed-row count as rowCount, and diffLineCount becomes the total
        // number of changed rows.
        if (diffData.size() == 0) {
            return new PageData.CompressedPage[0];
        } else {
            PageData.CompressedPage[] _data = new PageData.CompressedPage[diffData.size()];
            for (int i = 0; i < _data.length; i++) {
                PageData.CompressedPage compressedPage = new PageData.CompressedPage();
                PageData.CompressedLine[] compressedLines = diffData.get(i).toArray(new PageData.CompressedLine[0]);
                int k = rowParams.get(i);
                compressedPage.rowCount = k;
                compressedPage.lines = compressedLines;
                _data[i] = compressedPage;
            }
            data.diffLineCount = count;
            return _data;
        }
    }

    /**
     * Picks the status byte by the reply's type byte at index 2. Types 0x83 and 0x85 read index 9,
     * and 0x84 reads index 6, which are where the run-length byte sits in frames of those types
     * built here. Type 0x8A reads index 7 when index 4 is 3 and index 8 otherwise, and 0x8D reads
     * index 8. Any other type yields 1, and the array must be long enough for the chosen index.
     */
    public static int parseResponseValue(byte[] result) {
        int errorType = 1;
        // 提取错误码
        if (result[2] == (byte) 0x83 || result[2] == (byte) 0x85) {
            errorType = ByteUtil.byte2int(result[9]);
        } else if (result[2] == (byte) 0x84) {
            errorType = ByteUtil.byte2int(result[6]);
        } else if (result[2] == (byte) 0x8A) {
            if (result[4] == 0x03) {
                errorType = ByteUtil.byte2int(result[7]);
            } else {
                errorType = ByteUtil.byte2int(result[8]);
            }
        } else if (result[2] == (byte) 0x8D) {
            errorType = ByteUtil.byte2int(result[8]);
        }
        return errorType;
    }

}
