/*
 * Converts an Android bitmap into a chain of printer command packages for one print job. print
 * reads job options from a Bundle, queues setup commands and a placeholder header, then calls
 * encodeBitmap, which rotates and thresholds each row into a 1-bit line. Runs of blank rows become
 * feeds through feedLines, and runs of identical printed rows become one encoded row plus a repeat
 * command through flushRun. flushRun may pick one of three run-length encodings by estimated byte
 * cost. The fields state, repeatCount, previousLine and referenceLine carry the pending run from
 * row to row, so print must prepare them before encoding and flush the last run afterwards. Dot
 * statistics gathered by updateStats are patched back into the placeholder header once encoding
 * ends.
 */
package com.syrovia.printer;

import android.graphics.Bitmap;
import android.os.Bundle;
import com.syrovia.barcode.writer.AbstractBarcodeWriter;
import com.syrovia.bluetooth.BluetoothUtils.DeviceOptions;
import com.syrovia.common.IntValue;
import com.syrovia.common.Logger;
import com.syrovia.common.Rotation;
import com.syrovia.common.Settings;
import com.syrovia.data.DzPackage;
import com.syrovia.data.PackageBuffer.PackageChain;

/**
 * 将位图内容转换成数据缓存包
 *
 */
public final class BitmapPackage {
	/// 日志输出接口
	private static Logger logger = Logger.getLogger("Bluetooth.BitmapPackage");

	/** 是否支持 RLE 压缩打印 */
	private static boolean rleAllowed = AbstractBarcodeWriter.resolveBoolean(PrinterStrings.rleBitmap, true);

	/// 差异位压缩的游程长度表
	private static short runLengthTable[] = new short[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 24, 36, 48, 120 };

	/// 设备变量
	private DeviceOptions device;
	/**
	 * Supplies the software and hardware flags, DPI, printable width in pixels, and the darkness
	 * and speed counts used to validate options.
	 */
	private IDzPrinter2.PrinterParam printerParam;

	/**
	 * Copied from device.reserved; the value 16 switches many commands below to a different byte
	 * form.
	 */
	private short  deviceModel;
	private int    softwareFlags;
	private int    printerDpi;
	private int    printerWidth;
	private boolean legacyMode;
	/**
	 * True only if the static rleAllowed setting, legacyMode and hardware flag bit 0x10 all allow
	 * it; when false, flushRun always sends plain rows.
	 */
	private boolean rleEnabled;

	/// 状态变量
	private int  lineBytes; // Width to line bytes

	/**
	 * Only consulted when the image plus margins is wider than the printer: bit 0x200 centres, bit
	 * 0x400 starts at the left margin, and otherwise the image is right-aligned.
	 */
	private int     alignment; // 对齐方式
	private Rotation direction; // 打印方向
	private int     horizontalOffset; // 水平偏移量，向右时，取值 >=0
	private int     verticalOffset; // 记录垂直偏移量，向下时，取值 >=0
	private int     threshold; // 二值化阈值，取值 [1, 254]
	/**
	 * None means no row is processed; Line means repeatCount blank rows are pending; Print means
	 * previousLine is pending repeatCount times.
	 */
	private PrintState state;

	/// 内容变量
	private boolean antiColor;
	/**
	 * Margins in printer pixels; print clamps each to zero or more.
	 */
	private int     leftMargin; // 像素
	private int     rightMargin; // 像素
	private int     topMargin; // 像素
	private int     bottomMargin; // 像素

	/// 压缩变量
	private int         repeatCount;
	/**
	 * previousLength counts bytes up to the last nonzero byte of previousLine, so trailing blank
	 * bytes are never sent.
	 */
	private int         previousLength;
	private byte[]      previousLine;
	/**
	 * The row most recently emitted, which the difference encoding compares against; set to null
	 * after a feed, so the next row is compared with nothing.
	 */
	private int         referenceLength;
	private byte[]      referenceLine;

	/// 统计变量
	private int         maxSfDots;  // 最大单行打印点数
	/**
	 * Largest average of dots per row over the sliding window in windowSizes.
	 */
	private int         maxLeDots;  // 最大区域打印点数
	private int         minSfDots;  // 最小非零单行打印点数
	/**
	 * Byte position in the head block where print wrote the placeholder header, overwritten with
	 * the real counts at the end.
	 */
	private int         bufferIndex;
	private PackageChain buffer;
	/**
	 * Circular buffer of per-row dot counts, about 3 mm of rows long; windowSum is its running sum
	 * and windowIndex the next slot to overwrite.
	 */
	private int[]       windowSizes;
	private int         windowSum;
	private int         windowIndex;
	private int         totalDots;

	/// 统计变量
	private int         sumLines;
	/**
	 * Row counters per output form, used only for logging; the *Saved fields add up the bytes each
	 * encoding was estimated to save.
	 */
	private int         sumRleCs;
	private int         sumRleXs;
	private int         sumRleDs;
	private int         sumRepeats;
	private int         rleCsSaved;
	private int         rleXsSaved;
	private int         rleDsSaved;
	private int         sumPrints;  // 以普通位图形式打印的行数

	/**
	 * Reads the platform marker and printer flags once; the per-job fields are reset again by
	 * print.
	 */
	public BitmapPackage(DeviceOptions device, IDzPrinter2.PrinterParam printerParam) {
		legacyMode = DzPackage.isDefaultMarker();
		rleEnabled = rleAllowed && legacyMode;

		lineBytes = 48;
		alignment = 0;
		direction = Rotation.Rotate0;
		horizontalOffset = 0;
		verticalOffset = 0;
		threshold = 192;
		maxSfDots = 0;
		maxLeDots = 0;
		minSfDots = 0;
		totalDots = 0;
		leftMargin = 0;
		rightMargin = 0;
		topMargin = 0;
		bottomMargin = 0;
		sumLines = 0;
		sumPrints = 0;
		sumRleCs = 0;
		sumRleXs = 0;
		sumRleDs = 0;
		sumRepeats = 0;
		rleCsSaved = 0;
		rleXsSaved = 0;
		rleDsSaved = 0;
		this.device = device;
		this.printerParam = printerParam;

		deviceModel = device.reserved;
		softwareFlags = printerParam.softwareFlags;
		printerDpi = printerParam.printerDPI;
		printerWidth = printerParam.printerWidth;
		if ((printerParam.hardwareFlags & 0x10) == 0) rleEnabled = false;
		state = PrintState.None;
	}

	/**
	 * States of the row run tracker used by encodeBitmap, flushRun and print.
	 */
	public static enum PrintState
	{
		None,   // 空状态
		Line,   // 空行
		Print   // 打印位图
	}

	/**
	 * Rotates the bitmap, sends the line width and job height, then packs each row into lineBytes
	 * bytes. It decides for each row whether it extends the pending run or ends it. Returns false
	 * only when the bitmap is null or cannot be converted to ARGB_8888.
	 */
	private boolean encodeBitmap(Bitmap aBitmap) {
		if (aBitmap == null) return false;

		Bitmap bitmap = AbstractBarcodeWriter.rotateBitmap(aBitmap, direction);
		Bitmap argbBitmap = AbstractBarcodeWriter.convertConfig(bitmap, Bitmap.Config.ARGB_8888);
		// Frees the rotated copy only when it is a separate object from both the caller's bitmap
		// and the converted one, so neither of those is freed while in use.
		if ((bitmap != null)
				&& (bitmap != aBitmap)
				&& (bitmap != argbBitmap)) {
			bitmap.recycle();
		}
		if (argbBitmap == null) return false;

		int width = argbBitmap.getWidth();
		int height = argbBitmap.getHeight();
		int pixels[] = new int[width * height];
		argbBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The caller's bitmap is never recycled here; only the converted copy is freed once its
		// pixels have been read.
		if (argbBitmap != aBitmap) {
			argbBitmap.recycle();
		}

		int dstX;
		int dstW;
		int srcX;
		int jobWidth = width + leftMargin + rightMargin;
		// Example with width 300, no margins, printerWidth 384: an offset of −20 gives srcX 20,
		// dstX 0, dstW 280; an offset of +20 gives srcX 0, dstX 20, dstW 280.
		if (jobWidth <= printerWidth) {
			dstW = width;
			if (horizontalOffset < 0) {
				dstW += horizontalOffset;
				dstX = leftMargin;
				srcX = -horizontalOffset;
			} else {
				dstW -= horizontalOffset;
				dstX = leftMargin + horizontalOffset;
				srcX = 0;
			}
		} else {
			// Example for the over-wide case: jobWidth 400 on printerWidth 384 with centring and
			// no offset gives dstX −8, which becomes srcX 8, dstX 0, dstW = min(384, 392) = 384.
			if ((alignment & 0x200) != 0) {
				dstX = horizontalOffset + leftMargin + (printerWidth - jobWidth) / 2;
			} else if ((alignment & 0x400) != 0) {
				dstX = horizontalOffset + leftMargin;
			} else {
				dstX = horizontalOffset + leftMargin + printerWidth - jobWidth;
			}
			if (dstX < 0) {
				srcX = -dstX;
				dstX = 0;
			} else {
				srcX = 0;
			}
			dstW = Math.min(printerWidth - dstX, width - srcX);
			jobWidth = printerWidth;
		}
		// Rounds up to whole bytes, for example 385 pixels gives 49 bytes.
		lineBytes = (jobWidth + 7) / 8;

		sendShortCommand((byte) 39, (short)lineBytes, true);

		// A negative vertical offset removes that many top rows. Positive offsets were already
		// turned into top margin by print, so min(...,0) only subtracts.
		int jobHeight = height + Math.min(verticalOffset, 0) + topMargin + bottomMargin;
		if (deviceModel != 16) {
			sendShortCommand((byte) 38, (short)jobHeight, true);
		} else {
			// Model 16 takes the height as 0xC0 followed by the high and low bytes instead of the
			// short-command form.
			send(new DzPackage((byte) 38, (byte) 0xC0, (byte)(jobHeight >>> 0x08), (byte)jobHeight));
		}

		// Starting at −verticalOffset skips the rows that a negative offset moves above the paper.
		for (int y = Math.max(-verticalOffset, 0); y < height; ++y) {
			byte[] buffer = new byte[lineBytes];
			int offset = srcX + y * width;
			// Bits are packed most significant first: column 10 sets bit 0x20 of byte 1. With
			// antiColor, pixels lighter than the threshold set bits; otherwise pixels at or below
			// it do.
			if (antiColor) {
				for (int x = 0; x < dstW; ++x) {
					int color = pixels[offset + x];
					if (AbstractBarcodeWriter.toGray(color) > threshold) {
						buffer[(dstX + x) / 8] |= 0x80 >>> ((dstX + x) % 8);
					}
				}
			} else {
				for (int x = 0; x < dstW; ++x) {
					int color = pixels[offset + x];
					if (AbstractBarcodeWriter.toGray(color) <= threshold) {
						buffer[(dstX + x) / 8] |= 0x80 >>> ((dstX + x) % 8);
					}
				}
			}

			if (state != PrintState.None) {
				// Trims trailing zero bytes: a row [0,5,0,0] ends with length 2, and an all-zero
				// row ends with −1.
				int length = buffer.length;
				if (length > lineBytes) {
					length = lineBytes;
				}
				--length;
				while ((length >= 0) && (buffer[length] == 0)) {
					--length;
				}

				// For a blank row, either the blank run grows, or the pending printed run is
				// flushed and a new blank run of one row starts.
				if (length < 0) {
					if (state == PrintState.Line) {
						repeatCount += 1;
					} else if (state == PrintState.Print) {
						flushRun();
						previousLine = null;
						previousLength = 0;
						repeatCount = 1;
						state = PrintState.Line;
					}
				} else {
					++length;
					if (state == PrintState.Line) {
						// The pending blank rows are fed, then control falls through so that this
						// row becomes the new pending printed run.
						feedLines(repeatCount);
					} else if (state == PrintState.Print) {
						boolean sameLine = false;
						if (previousLength == length) {
							// Only rows of equal trimmed length can match, and then every byte
							// must match; a match only bumps the count and keeps the earlier
							// buffer.
							sameLine = (length > 0) && (length <= previousLine.length) && (length <= buffer.length);
							for (int i = 0; (sameLine) && (i < length); ++i) {
								if (previousLine[i] != buffer[i]) sameLine = false;
							}
						}
						if (sameLine) {
							++repeatCount;
							continue;
						}
						flushRun();
					} else {
						continue;
					}
					// Each row gets a fresh buffer, so keeping this array as previousLine is not
					// disturbed by later rows.
					previousLine = buffer;
					previousLength = length;
					repeatCount = 1;
					state = PrintState.Print;
				}
			}
		}
		return true;
	}

	/**
	 * Feeds blank rows, counted as zero-dot rows in the stats. On most models command 34 carries
	 * count−1, so 0x3FFF moves 0x4000 rows; for 20000 rows that is one full chunk and then 34 with
	 * 3615, because 3616 is over 255 and ESC J does not apply. Model 16 uses only ESC J chunks of
	 * at most 255, so 600 rows become 255, 255, 90.
	 */
	private void feedLines(int lines) {
		if (lines <= 0) return;

		updateStats(0, lines);

		sumLines += lines;
		if (deviceModel != 16) {
			while (lines > 0x3FFF) {
				sendShortCommand((byte) 34, (short) 0x3FFF, true);
				lines -= 0x4000;
			}
			if (lines > 0) {
				if (legacyMode && (lines <= 0xFF)) {
					send(DzPackage.wrap(new byte[] {
						27, 74, (byte)lines
					}));
				} else {
					sendShortCommand((byte) 34, (short)(lines - 1), true);
				}
			}
		} else {
			while (lines >= 0xFF) {
				send(DzPackage.wrap(new byte[] {
					27, 74, (byte)0xFF
				}));
				lines -= 0xFF;
			}
			if (lines > 0) {
				send(DzPackage.wrap(new byte[] {
					27, 74, (byte)lines
				}));
			}
		}

		/// 上一行的参照信息无效化
		referenceLine = null;
		referenceLength = 0;
	}

	/**
	 * Emits the pending row previousLine repeatCount times. It first counts leading zero bytes and
	 * dots for the stats. With RLE on and at least one plain row already sent, it builds up to
	 * three encodings, chosen by softwareFlags bits 0x80, 0x10 and 0x40, and sends whichever is
	 * cheapest, or the plain row if none beats it. The other copies go out as repeat commands.
	 * Finally the emitted row becomes the difference reference.
	 */
	private void flushRun() {
		if (repeatCount <= 0) return;

		int previousLeadingZeros = 0;
		int previousTrailingBytes = previousLength;
		int previousDotsCount = 0;

		/// 跳过前导的空字节
		while ((previousLeadingZeros < previousLength) && (previousLine[previousLeadingZeros] == 0)) {
			++previousLeadingZeros;
		}
		// Bytes from the first nonzero byte to the end, for example a trimmed length of 10 with 3
		// leading zeros gives 7.
		previousTrailingBytes -= previousLeadingZeros;

		/// 统计本行的打印点数
		for (int i = previousLeadingZeros; i < previousLength; ++i) {
			previousDotsCount += Integer.bitCount(previousLine[i] & 0xFF);
		}
		updateStats(previousDotsCount, repeatCount);

		if (rleEnabled && (sumPrints > 0)) {
			int rleCsBytes = 0;
			byte[] rleCsBuffer = null;
			int rleXsBytes = 0;
			byte[] rleXsBuffer = null;
			int rleDsBytes = 0;
			byte[] rleDsBuffer = null;

			// Byte-run form: each run of equal bytes goes through appendRepeat. Any overflow
			// breaks out with rleCsBytes still 0, which prices this form at lineBytes+100 so it
			// cannot beat the plain cost.
			if ((softwareFlags & 0x80) != 0) {
				/// 统计仅打印时，按照横向重复统计的字节数
				rleCsBuffer = new byte[lineBytes + 4];
				do {
					if (previousLength <= 0) break;
					IntValue rleCsBytesValue = new IntValue();
					byte value = previousLine[0];
					int repeat = 1;
					int i;
					for (i = 1; i < previousLength; ++i) {
						if (previousLine[i] == value) {
							++repeat;
						} else {
							if (!appendRepeat(rleCsBuffer, rleCsBytesValue, value, repeat)) break;
							value = previousLine[i];
							repeat = 1;
						}
					}
					// Reaching here with i short of previousLength means appendRepeat failed
					// inside the loop.
					if (i < previousLength) break;
					if (!appendRepeat(rleCsBuffer, rleCsBytesValue, value, repeat)) break;
					rleCsBytes = rleCsBytesValue.value;
				} while (false);
			}
			// Bit-run form: walks the row's bits most significant first and alternates runs of
			// clear and set bits, each split into 5-bit codes. Example: byte 0x0F gives a clear
			// run of 4 (code 3) and then a set run of 4 (code 0x13). A trailing clear run is never
			// written.
			if ((softwareFlags & 0x10) != 0) {
				/// 统计仅打印时，按照寄存器压缩统计的字节数
				rleXsBuffer = new byte[lineBytes + 4];
				do {
					if (previousLength <= 0) break;
					IntValue rleXsBytesValue = new IntValue();
					int index = 0; // 差异位压缩的当前下标
					int bitMask = 0x80; // 差异位压缩的当前位掩码
					int startPos = 0; // 差异位压缩的重复长度
					boolean modified = false; // 差异位压缩的当前状态
					do {
						if ((previousLine[index] & bitMask) != 0) {
							if (!modified) {
								if (!appendRunLengths(rleXsBuffer, rleXsBytesValue, false, startPos)) break;
								modified = true;
								startPos = 1;
							} else {
								++startPos;
							}
						} else if (modified) {
							if (!appendRunLengths(rleXsBuffer, rleXsBytesValue, true, startPos)) break;
							modified = false;
							startPos = 1;
						} else {
							++startPos;
						}
						if (bitMask == 1) {
							if (++index >= previousLength) break;
							bitMask = 0x80;
						} else {
							bitMask >>>= 1;
						}
					} while (true);
					// index short of previousLength means an append overflowed rather than the row
					// ending.
					if (index < previousLength) break;
					if ((modified) && (!appendRunLengths(rleXsBuffer, rleXsBytesValue, true, startPos))) break;
					rleXsBytes = rleXsBytesValue.value;
				} while (false);
			}
			// Difference form: same bit-run scheme, but it encodes where the row differs from
			// referenceLine over their common length, and then the set bits of whichever line is
			// longer. With no reference the whole row is encoded as if compared to zeros.
			if ((softwareFlags & 0x40) != 0) {
				/// 统计仅打印时，按照相邻差异统计的字节数
				rleDsBuffer = new byte[lineBytes + 4];
				do {
					if ((previousLength <= 0) && (referenceLength <= 0)) break;
					byte[] referenceLine = this.referenceLine;
					int referenceLength1 = this.referenceLength;
					int referenceLength2 = previousLength;
					int referenceLength0 = Math.min(referenceLength1, referenceLength2);

					IntValue rleDsBytesValue = new IntValue();
					int index = 0; // 差异位压缩的当前下标
					int bitMask = 0x80; // 差异位压缩的当前位掩码
					int startPos = 0; // 差异位压缩的重复长度
					boolean modified = false; // 差异位压缩的当前状态
					/// 先处理左右同时存在的部分
					if (referenceLength0 > 0) {
						do {
							if ((previousLine[index] & bitMask) != (referenceLine[index] & bitMask)) {
								if (!modified) {
									if (!appendRunLengths(rleDsBuffer, rleDsBytesValue, false, startPos)) break;
									modified = true;
									startPos = 1;
								} else {
									++startPos;
								}
							} else if (modified) {
								if (!appendRunLengths(rleDsBuffer, rleDsBytesValue, true, startPos)) break;
								modified = false;
								startPos = 1;
							} else {
								++startPos;
							}
							if (bitMask == 1) {
								if (++index >= referenceLength0) break;
								bitMask = 0x80;
							} else {
								bitMask >>>= 1;
							}
						} while (true);
						if (index < referenceLength0) break;
					}

					/// 再处理左右单独存在的部分
					if (referenceLength1 != referenceLength2) {
						if (referenceLength1 < referenceLength2) {
							referenceLine = previousLine;
							referenceLength0 = referenceLength2;
						} else {
							referenceLength0 = referenceLength1;
						}
						bitMask = 0x80;
						do {
							if ((referenceLine[index] & bitMask) != 0) {
								if (!modified) {
									if (!appendRunLengths(rleDsBuffer, rleDsBytesValue, false, startPos)) break;
									modified = true;
									startPos = 1;
								} else {
									++startPos;
								}
							} else if (modified) {
								if (!appendRunLengths(rleDsBuffer, rleDsBytesValue, true, startPos)) break;
								modified = false;
								startPos = 1;
							} else {
								++startPos;
							}
							if (bitMask == 1) {
								if (++index >= referenceLength0) break;
								bitMask = 0x80;
							} else {
								bitMask >>>= 1;
							}
						} while (true);
						if (index < referenceLength0) break;
					}

					if ((modified) && (!appendRunLengths(rleDsBuffer, rleDsBytesValue, true, startPos))) break;
					rleDsBytes = rleDsBytesValue.value;
				} while (false);
			}

			// Plain-row cost estimate: 3 bytes, or 4 when there are at least 0xC0 leading zeros,
			// plus 1 or 2 bytes for the data length, plus the data. With 2 leading zeros and 40
			// data bytes it is 44.
			int cost = previousLeadingZeros >= 0xC0 ? 4 : 3;
			cost += previousTrailingBytes >= 0xC0 ? 2 : 1;
			cost += previousTrailingBytes;
			int rleCsCost = rleCsBytes <= 0 ? (lineBytes + 100) : (rleCsBytes >= 0xC0 ? (rleCsBytes + 4) : (rleCsBytes + 3));
			// Codes are 5 bits each, so 10 codes take 50 bits, which rounds up to 7 bytes; adding
			// 3 bytes of overhead gives 10.
			int rleXsCost = rleXsBytes <= 0 ? (lineBytes + 100) : (rleXsBytes * 5 / 8 + ((rleXsBytes * 5) % 8 > 0 ? 1 : 0) + (rleXsBytes >= 0xC0 ? 4 : 3));
			int rleDsCost = rleDsBytes <= 0 ? (lineBytes + 100) : (rleDsBytes * 5 / 8 + ((rleDsBytes * 5) % 8 > 0 ? 1 : 0) + (rleDsBytes >= 0xC0 ? 4 : 3));

			// An encoding must be strictly cheaper than plain; ties between encodings go to
			// byte-run, then bit-run, then difference.
			if ((rleCsCost < cost) && (rleCsCost <= rleXsCost) && (rleCsCost <= rleDsCost)) {
				/// 优先使用横向RLE打印
				sumRleCs += repeatCount;
				rleCsSaved += cost - rleCsCost;
				if (rleCsBytes > 0) {
					// Command 41 package: start byte, command code, encoded length, then the
					// byte-run payload; the 8 extra bytes leave room for the header.
					byte bytes[] = new byte[rleCsBytes + 8];
					bytes[0] = DzPackage.writeStartByte;
					bytes[1] = 41;
					int offset = 2;
					offset = DzPackage.writeLengthInt(bytes, offset, rleCsBytes);
					Settings.copyBytes(bytes, offset, rleCsBuffer, 0, rleCsBytes);
					offset += rleCsBytes;
					send(DzPackage.wrapPrefix(bytes, offset));
				}
			} else if ((rleXsCost < cost) && (rleXsCost <= rleDsCost)) {
				/// 优先使用寄存器RLE打印
				sumRleXs += repeatCount;
				rleXsSaved += cost - rleXsCost;
				sendRawData((byte) 44, rleXsBuffer, rleXsBytes);
			} else if (rleDsCost < cost) {
				/// 优先使用相邻RLE打印
				sumRleDs += repeatCount;
				rleDsSaved += cost - rleDsCost;
				sendRawData((byte) 45, rleDsBuffer, rleDsBytes);
			} else {
				sumPrints += repeatCount;
				// Command 43 carries the leading-zero count and then only the bytes from the first
				// nonzero byte on.
				byte bytes[] = new byte[previousTrailingBytes + 6];
				bytes[0] = DzPackage.writeStartByte;
				bytes[1] = 43;
				int offset = 2;
				offset = DzPackage.writeLengthInt(bytes, offset, previousLeadingZeros);
				offset = DzPackage.writeLengthInt(bytes, offset, previousTrailingBytes);
				Settings.copyBytes(bytes, offset, previousLine, previousLeadingZeros, previousLength);
				offset += previousTrailingBytes;
				send(DzPackage.wrapPrefix(bytes, offset));
			}

			// One copy has just been sent, so only repeatCount−1 repeats remain.
			sendRepeat(repeatCount - 1);
		} else {
			sumPrints += repeatCount;
			// Plain path for most models: command 33 with a header holding count−1 and the
			// leading-zero count. 0x3FFF stands for 0x4000 copies, so 20000 copies become one full
			// package and then one with 3615.
			if (deviceModel != 16) {
				int repeat = repeatCount;
				byte[] header = new byte[4];
				int offset = 0;
				offset = DzPackage.writeLength(header, offset, (short) 0x3FFF);
				offset = DzPackage.writeLength(header, offset, (short)previousLeadingZeros);
				while (repeat > 0x3FFF) {
					send(new DzPackage((byte) 33, header, 0, offset, previousLine, previousLeadingZeros, previousLength));
					repeat -= 0x4000;
				}
				if (repeat > 0) {
					offset = 0;
					offset = DzPackage.writeLength(header, offset, (short)(repeat - 1));
					offset = DzPackage.writeLength(header, offset, (short)previousLeadingZeros);
					send(new DzPackage((byte) 33, header, 0, offset, previousLine, previousLeadingZeros, previousLength));
				}
			} else {
				byte bytes[] = new byte[previousTrailingBytes + 6];
				bytes[0] = DzPackage.writeStartByte;
				bytes[1] = 43;
				int offset = 2;
				offset = DzPackage.writeLengthInt(bytes, offset, previousLeadingZeros);
				offset = DzPackage.writeLengthInt(bytes, offset, previousTrailingBytes);
				Settings.copyBytes(bytes, offset, previousLine, previousLeadingZeros, previousLength);
				offset += previousTrailingBytes;
				send(DzPackage.wrapPrefix(bytes, offset));

				sendRepeat(repeatCount - 1);
			}
		}

		/// 上一行的参照信息设置为直接打印的内容
		referenceLine = previousLine;
		referenceLength = previousLength;
	}

	/**
	 * Appends value repeated repeat times in byte-run form. Full groups of 63 become 0xFF,value,
	 * and shorter groups become (0xC0|n),value. One or two copies of a value at or below 0xC0 are
	 * written as literal bytes. Example: 70 zero bytes give 0xFF,0x00,0xC7,0x00. Returns false as
	 * soon as the output would pass lineBytes, so a kept encoding is never longer than a raw row.
	 */
	private boolean appendRepeat(byte[] buffer, IntValue offsetValue, byte value, int repeat) {
		do {
			if (repeat < 0x3F) break;
			if (offsetValue.value + 2 > lineBytes) return false;
			buffer[offsetValue.value++] = (byte)0xFF; // 0xFF 表示 63 个重复字节
			buffer[offsetValue.value++] = value;
			repeat -= 0x3F;
		} while (true);

		switch (repeat) {
		case 0:
			break;
		case 1:
			if ((value & 0xFF) > 0xC0) {
				if (offsetValue.value + 2 > lineBytes) return false;
				buffer[offsetValue.value++] = (byte)0xC1;
				buffer[offsetValue.value++] = value;
			} else {
				if (offsetValue.value + 1 > lineBytes) return false;
				buffer[offsetValue.value++] = value;
			}
			break;
		case 2:
			if (offsetValue.value + 2 > lineBytes) return false;
			if ((value & 0xFF) > 0xC0) {
				buffer[offsetValue.value++] = (byte)0xC2;
				buffer[offsetValue.value++] = value;
			} else {
				buffer[offsetValue.value++] = value;
				buffer[offsetValue.value++] = value;
			}
			break;
		default:
			if (repeat < 0) break;
			if (offsetValue.value + 2 > lineBytes) return false;
			buffer[offsetValue.value++] = (byte)(repeat | (byte)0xC0);
			buffer[offsetValue.value++] = value;
			break;
		}

		// 返回成功，offset表示写入的字节数
		return true;
	}

	/**
	 * Wraps a 5-bit-code payload: itemCount codes take ceil(itemCount*5/8) bytes, so 10 codes give
	 * 7 bytes, sent after the command and item count.
	 */
	private void sendRawData(byte command, byte[] buffer, int itemCount) {
		if (itemCount <= 0) return;
		int byteCount = (itemCount * 5 / 8) + ((itemCount * 5) % 8 > 0 ? 1 : 0);
		byte bytes[] = new byte[byteCount + 8];
		bytes[0] = DzPackage.writeStartByte;
		bytes[1] = command;
		int offset = 2;
		offset = DzPackage.writeLengthInt(bytes, offset, itemCount);
		Settings.copyBytes(bytes, offset, buffer, 0, byteCount); offset += byteCount;
		send(DzPackage.wrapPrefix(bytes, offset));
	}

	/**
	 * Splits a run of startPos bits greedily into runLengthTable lengths, largest first, and
	 * appends each as a 5-bit code: the table index plus 0x10 for set bits. Example: 50 set bits
	 * become 48 (index 14) and 2 (index 1), codes 0x1E and 0x11. Codes are packed most significant
	 * first across byte boundaries, and the case on the new count picks the bit position. Returns
	 * false once the codes would pass lineBytes*8 bits.
	 */
	private boolean appendRunLengths(byte[] buffer, IntValue offsetValue, boolean modified, int startPos) {
		if (startPos <= 0) return true;
		int tableIndex = runLengthTable.length - 1;
		int dataIndex = 5 * offsetValue.value / 8; // 写入数据的字节下标
		do {
			if (startPos < runLengthTable[tableIndex]) {
				--tableIndex;
			} else {
				/// 扣除本次编码的长度
				startPos -= runLengthTable[tableIndex];

				/// 按照5位编码追加数据
				int code = tableIndex | (modified ? 0x10 : 0x00);
				if (5 * (++offsetValue.value) > (lineBytes << 3)) return false;
				switch (offsetValue.value % 8) {
				case 0:
					buffer[dataIndex++] |= code;
					break;
				case 1:
					buffer[dataIndex] |= (code << 3);
					break;
				case 2:
					buffer[dataIndex++] |= (code >>> 2);
					buffer[dataIndex] |= (code % 4 << 6);
					break;
				case 3:
					buffer[dataIndex] |= (code << 1);
					break;
				case 4:
					buffer[dataIndex++] |= (code >>> 4);
					buffer[dataIndex] |= (code % 16 << 4);
					break;
				case 5:
					buffer[dataIndex++] |= (code >>> 1);
					buffer[dataIndex] |= (code % 2 << 7);
					break;
				case 6:
					buffer[dataIndex] |= (code << 2);
					break;
				case 7:
					buffer[dataIndex++] |= (code >>> 3);
					buffer[dataIndex] |= (code % 8 << 5);
					break;
				}
			}
		} while (startPos > 0);
		return true;
	}

	/**
	 * Command 46 repeats the last printed row; its value is count−1. The maximum per package is
	 * 0x3FFF, or 0xBF on model 16, so 500 repeats on model 16 become 191, 191 and then 115
	 * (192+192+116).
	 */
	private void sendRepeat(int repeat) {
		if (repeat <= 0) return;
		sumRepeats += repeat;

		int maxRepeat = 0x3FFF;
		if (deviceModel == 16) maxRepeat = 0xFF - 0x40;

		byte header[] = new byte[4];
		header[0] = DzPackage.writeStartByte;
		header[1] = 46;
		header[2] = 0x00;
		header[3] = 0x00;
		while (repeat > maxRepeat) {
			int loopOffset = DzPackage.writeLength(header, 2, (short)maxRepeat);
			send(DzPackage.wrapPrefix(header, loopOffset));
			repeat -= maxRepeat + 1;
		}
		if (repeat > 0) {
			int offset = 2;
			offset = DzPackage.writeLength(header, offset, (short)(repeat - 1));
			send(DzPackage.wrapPrefix(header, offset));
		}
	}

	/**
	 * Tracks the largest dots in any row, the smallest nonzero row count, the overall total, and
	 * the largest average over the sliding window. Example with a 24-row window of zeros: 5 rows
	 * of 100 dots raise windowSum to 500 and the average to 20. A run at least as long as the
	 * window fills it entirely. windowSizes is allocated in print, so this must only run after
	 * that setup.
	 */
	private void updateStats(int stepDots, int repeat) {
		if (maxSfDots < stepDots) {
			maxSfDots = stepDots;
		} else if ((stepDots > 0) && ((minSfDots == 0)  || (minSfDots > stepDots))) {
			minSfDots = stepDots;
		}

		int totalDots = stepDots * repeat;
		this.totalDots += totalDots;
		if (repeat >= windowSizes.length) {
			for (int i = 0; i < windowSizes.length; ++i) windowSizes[i] = stepDots;
			windowSum = windowSizes.length * stepDots;
			if (maxLeDots < stepDots) maxLeDots = stepDots;
		} else {
			windowSum += totalDots;
			for (int i = 0; i < repeat; ++i) {
				windowSum -= windowSizes[windowIndex];
				windowSizes[windowIndex] = stepDots;
				if (++windowIndex >= windowSizes.length) windowIndex = 0;
			}
			totalDots = windowSum / windowSizes.length;
			if (maxLeDots < totalDots) maxLeDots = totalDots;
		}
	}

	/**
	 * Every package is appended to the chain that print creates, so sending before print has
	 * started has no chain to use.
	 */
	private void send(DzPackage package1) {
		buffer.appendPackage(package1);
	}

	private void sendCommand(byte cmd, byte subCmd) {
		DzPackage package1 = new DzPackage(cmd, subCmd);
		send(package1);
	}

	private void sendShortCommand(byte cmd, short value, boolean force) {
		DzPackage package1 = new DzPackage(cmd, value, force);
		send(package1);
	}

	/**
	 * @Brief 将位图按照打印参数编码成打印数据包
	 * @param bitmap  要打印的位图
	 * @param extras  打印参数，可以为null
	 * @return 是否成功
	 */
	public final boolean print(Bitmap bitmap, Bundle extras) {
		// A null extras becomes an empty Bundle, so every option below falls back to its default.
		extras = (extras != null) ? (extras) : (new Bundle());

		logger.info("Start BitmapPackage");
		if (logger.isDebug()) {
			logger.debug(extras.toString());
			logger.debug("PrinterDPI   : " + printerDpi);
			logger.debug("PrinterWidth : " + printerWidth);
		}
		// Each call starts a fresh chain; the result of an earlier call is dropped.
		buffer = new PackageChain();

		// 反相打印
		antiColor = extras.getBoolean("ANTI_COLOR", false);

		// Bitmap具有上下左右间距
		int topMargin01MM = extras.getInt("TOP_MARGIN_01MM", -1);
		// A 0.01 mm value wins over a pixel value; pixels = value/100 × dpi/25.4, so 500 (5 mm) at
		// 203 dpi gives 39.96, which rounds to 40.
		int topMarginPX = (topMargin01MM < 0) ? extras.getInt("TOP_MARGIN_PX", -1) :
			Math.round((float)topMargin01MM / 100 * (printerDpi / 25.4f));
		topMargin = Math.max(0, topMarginPX);
		int bottomMargin01MM = extras.getInt("BOTTOM_MARGIN_01MM", -1);
		int bottomMarginPX = (bottomMargin01MM < 0) ? extras.getInt("BOTTOM_MARGIN_PX", -1) :
			Math.round((float)bottomMargin01MM / 100 * (printerDpi / 25.4f));
		bottomMargin = Math.max(0, bottomMarginPX);
		int left01MM = extras.getInt("LEFT_MARGIN_01MM", -1);
		int leftPX = (left01MM < 0) ? extras.getInt("LEFT_MARGIN_PX", -1) :
			Math.round((float)left01MM / 100 * (printerDpi / 25.4f));
		leftMargin = Math.max(0, leftPX);
		int right01MM = extras.getInt("RIGHT_MARGIN_01MM", -1);
		int rightPX = (right01MM < 0) ? extras.getInt("RIGHT_MARGIN_PX", -1) :
			Math.round((float)right01MM / 100 * (printerDpi / 25.4f));
		rightMargin = Math.max(0, rightPX);

		int darkness = extras.getInt("PRINT_DENSITY", -1);
		// Density and speed are sent only when they are below the counts the printer reports.
		if ((darkness >= 0) && (darkness < 0xFF) &&
			(printerParam.darknessCount > darkness)) {
			sendCommand((byte) 67, (byte) darkness);
		}

		int speed = extras.getInt("PRINT_SPEED", -1);
		if ((speed >= 0) && (speed < 0xFF) &&
			(printerParam.speedCount > speed)) {
			sendCommand((byte) 68, (byte) speed);
		}

		int gapType = extras.getInt("GAP_TYPE", -1);
		if ((gapType >= 0) && (gapType < 0xFF)) {
			sendCommand((byte) 66, (byte) gapType);
			if (gapType != 0) {
				if (device.reserved != 16) {
					int gapLength = extras.getInt("GAP_LENGTH_01MM", -1);
					if (gapLength < 0) {
						gapLength = extras.getInt("GAP_LENGTH_PX", -1);
						if (gapLength >= 0) {
							// Pixels are converted to 0.01 mm as px×2540/dpi, so 24 pixels at 203
							// dpi give 300. Lengths over 0x3FFF use a 3-byte form marked with 0xC0
							// and are capped at 0x3FFFFF.
							gapLength = gapLength * 254 * 10 / printerDpi;
						}
					}
					if (gapLength >= 0) {
						if (gapLength > 0x3FFF) {
							if (gapLength > 0x3FFFFF) gapLength = 0x3FFFFF;
							byte bytes[] = new byte[3];
							bytes[0] = (byte)(0xC0 | (gapLength >>> 16));
							bytes[1] = (byte)(gapLength >>> 8);
							bytes[2] = (byte)(gapLength);
							send(new DzPackage((byte) 69, bytes));
						} else {
							sendShortCommand((byte) 69, (short)gapLength, true);
						}
					}
				}
			}
		}

		/// 电机设置
		if (device.reserved != 16) {
			int motor = extras.getInt("MOTOR_MODE", -1);
			if ((motor >= 0) && (motor < 0xFF)) {
				sendCommand((byte) 71, (byte) motor);
			}
		}

		// 对齐方式
		alignment = extras.getInt("PRINT_ALIGNMENT",
			softwareFlags & 0x600);

		// The direction is matched against each Rotation's angle; any unmatched value leaves
		// Rotate0.
		int directionValue = extras.getInt("PRINT_DIRECTION", -1);
		direction = Rotation.Rotate0;
		for (Rotation rotation : Rotation.values()) {
			if (rotation.getAngle() == directionValue)
				direction = rotation;
		}
		logger.debug("Direction    : " + direction.toString());

		// Integer.MIN_VALUE marks an absent option, so negative offsets stay usable, unlike
		// margins, where −1 means absent.
		int h01 = extras.getInt("HORIZONTAL_OFFSET_01MM", Integer.MIN_VALUE);
		int hResult = (h01 == Integer.MIN_VALUE) ? extras.getInt("HORIZONTAL_OFFSET_PX", 0) :
			Math.round((float)h01 / 100 * (printerDpi / 25.4f));
		horizontalOffset = hResult;
		logger.debug("HorOffset    : " + horizontalOffset);

		int v01 = extras.getInt("VERTICAL_OFFSET_01MM", Integer.MIN_VALUE);
		int vResult = (v01 == Integer.MIN_VALUE) ? extras.getInt("VERTICAL_OFFSET_PX", 0) :
			Math.round((float)v01 / 100 * (printerDpi / 25.4f));
		verticalOffset = vResult;
		logger.debug("VerOffset    : " + verticalOffset);

		// 二值化阈值用指定值
		int imageThreshold = extras.getInt("IMAGE_THRESHOLD", -1);
		// Accepts thresholds 1 to 254; anything else, including an absent option, gives 192.
		if ((imageThreshold > 0) && (imageThreshold < 255)) {
			threshold = imageThreshold;
		} else {
			threshold = 192;
		}
		logger.debug("Threshold    : " + threshold);

		// A positive vertical offset becomes extra top margin, so encodeBitmap only has to handle
		// negative offsets.
		if (verticalOffset > 0) {
			// 位图的上偏移改为上边距
			topMargin += verticalOffset;
			verticalOffset = 0;
		}

		/// 此处的repeatCount记录的是上边距
		state = PrintState.Line;
		// Starting in Line state with the top margin as pending blank rows merges the margin with
		// any blank rows at the top of the image into one feed.
		repeatCount = topMargin + 0;
		referenceLine = null;
		previousLine = null;
		referenceLength = 0;
		previousLength = 0;
		// The window is 3 mm of rows, rounded: 24 rows at 203 dpi.
		windowSizes = new int[(int)((3d * printerDpi / 25.4d) + 0.5d)];
		windowSum = 0;
		windowIndex = 0;
		maxSfDots = 0;
		maxLeDots = 0;
		minSfDots = 0;
		totalDots = 0;

		sumLines = 0;
		sumPrints = 0;
		sumRleCs = 0;
		sumRleXs = 0;
		sumRleDs = 0;
		sumRepeats = 0;
		rleCsSaved = 0;
		rleXsSaved = 0;
		rleDsSaved = 0;

		// Queues a command 37 placeholder with 0x4000 values and records where it sits in the head
		// block. The real package built at the end overwrites it in place, so both must encode to
		// the same number of bytes.
		if (deviceModel != 16) {
			sendShortCommand((byte) 32, (short) 0, false);
			bufferIndex = buffer.getHead().getSize();
			byte header[] = new byte[4];
			DzPackage.writeLength(header, 0, (short) 0x4000);
			DzPackage.writeLength(header, 2, (short) 0x4000);
			send(new DzPackage((byte) 37, header));
		}

		// On failure the setup packages already queued stay in the buffer.
		if (!encodeBitmap(bitmap)) return false;

		/// 输出剩余内容及下边距
		if (state == PrintState.Line) {
			// Leftover blank rows and the bottom margin go out as one feed; a pending printed run
			// must be flushed before the margin is fed.
			feedLines(repeatCount + bottomMargin);
		} else if (state == PrintState.Print) {
			flushRun();
			feedLines(bottomMargin);
		} else {
			return false;
		}
		state = PrintState.None;

		/// 结束图像模式
		if (deviceModel != 16) {
			byte header[] = new byte[4];
			// The real maximum row dots and maximum window average replace the placeholder values,
			// each added to 0x4000 as in the placeholder.
			DzPackage.writeLength(header, 0, (short)(maxSfDots + 0x4000));
			DzPackage.writeLength(header, 2, (short)(maxLeDots + 0x4000));
			byte bytes[] = new DzPackage((byte) 37, header).toBytes();
			Settings.copyBytes(buffer.getHead().buffer, bufferIndex, bytes);
			send(new DzPackage((byte) 40));
		} else {
			send(DzPackage.wrap((byte) 12));
		}

		// Rows by output form are multiplied by lineBytes to give the uncompressed size for the
		// logged percentage.
		int sumTotal = sumLines + sumPrints + sumRleCs + sumRleXs + sumRleDs;
		if (logger.isDebug()) {
			if (antiColor) {
				logger.debug("Anti  Color  : YES");
			}
			logger.debug("Line  Bytes  : " + lineBytes);
			logger.debug("Image Lines  : " + sumTotal);
			logger.debug("Buffer Count : " + buffer.countBlocks());
			logger.debug(" MaxSfDots   : " + maxSfDots);
			logger.debug(" MaxLEDots   : " + maxLeDots);
			logger.debug(" MinSfDots   : " + minSfDots);
			logger.debug(" TotalDots   : " + totalDots);
			logger.debug(" =============");
			logger.debug(" SumLines    : " + sumLines);
			logger.debug(" SumPrints   : " + sumPrints);
			if (legacyMode) {
				logger.debug(" SumRLECs    : " + sumRleCs);
				logger.debug(" SumRLEXs    : " + sumRleXs);
				logger.debug(" SumRLEDs    : " + sumRleDs);
				logger.debug(" SumRepeats  : " + sumRepeats);
				logger.debug(" =============");
				logger.debug(" RLECSaved   : " + rleCsSaved);
				logger.debug(" RLEXSaved   : " + rleXsSaved);
				logger.debug(" RLEDSaved   : " + rleDsSaved);
			}
		}
		logger.info(" Total Bytes : " + buffer.countBytes());
		sumTotal *= lineBytes;
		logger.info(" Image Bytes : " + sumTotal);
		logger.info(String.format("    Percent  : %.2f%%", buffer.countBytes() * 100.0 / sumTotal));
		logger.info("End   BitmapPackage");
		return true;
	}

	/**
	 * @Brief 获取生成的打印内容
	 * @return 打印内容，或者null
	 */
	public final PackageChain getBuffer() {
		// Returns null before the first print and when nothing was queued.
		return (buffer == null || buffer.isEmpty()) ? null : buffer;
	}

	/**
	 * @Brief 获取描述该文档打印内容的数据
	 */
	@Override
	public final String toString() {
		return (buffer == null || buffer.isEmpty()) ? "Empty Bitmap Package" :
			("Bitmap Buffer Count : " + buffer.countBlocks() + ", Total Bytes : " + buffer.countBytes());
	}
}
