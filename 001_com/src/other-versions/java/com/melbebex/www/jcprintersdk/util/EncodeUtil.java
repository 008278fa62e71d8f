/*
 * Renders QR codes and one-dimensional barcodes into Android bitmaps with the bundled zxing
 * writers, optionally adding a centred logo or human-readable text. For a barcode, the content is
 * first encoded once to learn its module count. When the requested width is larger than that count
 * but not an exact multiple of it, the code encodes at the next larger multiple and then shrinks
 * the bitmap horizontally to the requested width. Text is then added by showContent, or by
 * showEan13Content for EAN-13, which splits the digits into groups between the guard bars. The
 * standard-width methods let callers learn module counts before choosing a size; all methods are
 * static and share only the constants.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextPaint;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.zxing.BarcodeFormat;
import com.melbebex.www.jcprintersdk.zxing.EncodeHintType;
import com.melbebex.www.jcprintersdk.zxing.MultiFormatWriter;
import com.melbebex.www.jcprintersdk.zxing.WriterException;
import com.melbebex.www.jcprintersdk.zxing.common.BitMatrix;
import com.melbebex.www.jcprintersdk.zxing.oned.CodaBarWriter;
import com.melbebex.www.jcprintersdk.zxing.oned.Code128Writer;
import com.melbebex.www.jcprintersdk.zxing.oned.Code39Writer;
import com.melbebex.www.jcprintersdk.zxing.oned.Code93Writer;
import com.melbebex.www.jcprintersdk.zxing.oned.EAN13Writer;
import com.melbebex.www.jcprintersdk.zxing.oned.EAN8Writer;
import com.melbebex.www.jcprintersdk.zxing.oned.ITFWriter;
import com.melbebex.www.jcprintersdk.zxing.oned.UPCEWriter;
import com.melbebex.www.jcprintersdk.zxing.qrcode.QRCodeWriter;
import com.melbebex.www.jcprintersdk.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class EncodeUtil {
	/**
	 * Type codes accepted by createBarcode and getBarCodeStandardWidth; any value outside 21 to 28
	 * is rendered as Code 128 by their default branches.
	 */
	private static final int CODE_128 = 20;
	private static final int UPC_A = 21;
	private static final int UPC_E = 22;
	private static final int EAN_13 = 23;
	private static final int EAN_8 = 24;
	private static final int CODE_39 = 25;
	private static final int CODE_93 = 26;
	private static final int CODABAR = 27;
	private static final int ITF = 28;

	/**
	 * Content lengths at which processingContent appends a check digit from BarCodeUtil; at any
	 * other length the content is shown as it is.
	 */
	private static final int UPC_A_NEED_FILL_LENGTH = 11;
	private static final int UPC_E_NEED_FILL_LENGTH = 7;
	private static final int EAN_13_NEED_FILL_LENGTH = 12;
	private static final int EAN_8_NEED_FILL_LENGTH = 7;

	/**
	 * Encodes with UTF-8, error level L and no quiet zone, and returns null for null or empty
	 * content or when the writer throws. When the returned matrix is narrower than requested,
	 * CommonBitmapUtil.flex stretches it to a widthHeight square before any logo is added;
	 * otherwise the matrix size is kept.
	 */
	@SuppressWarnings("all")
	public static Bitmap createQrCode(String content, int widthHeight, Bitmap logoBitmap) {
		if (content == null || "".equals(content)) {
			return null;
		}
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>(3);
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
			hints.put(EncodeHintType.MARGIN, 0);

			BitMatrix matrix = new QRCodeWriter().encode(
					content, BarcodeFormat.QR_CODE, widthHeight, widthHeight, hints);
			final int width = matrix.getWidth();
			final int height = matrix.getHeight();
			// A new int array is all zero, which is fully transparent in ARGB, so only dark
			// modules are set and light modules stay transparent rather than white.
			final int[] pixels = new int[width * height];

			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y))
						pixels[y * width + x] = Color.BLACK;
				}
			}

			Bitmap bmp =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bmp.setPixels(pixels, 0, width, 0, 0, width, height);

			if (widthHeight > width) {
				Bitmap temp = CommonBitmapUtil.flex(bmp, widthHeight, widthHeight);
				if (logoBitmap != null) {
					return addLogo(temp, logoBitmap);
				}
				return temp;
			} else {
				if (logoBitmap != null) {
					return addLogo(bmp, logoBitmap);
				}
				return bmp;
			}

		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取二维码标准宽度
	 *
	 * @param content 二维码内容
	 * @return 标准宽度
	 */
	public static int getQrCodeStandardWidth(String content) {
		// Encodes at 200 by 200 with error level H and no margin and returns the resulting matrix
		// width, or 0 for empty content or when the writer throws.
		int width = 0;
		if (content == null || TextUtils.isEmpty(content)) {
			return width;
		}
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>(3);
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			hints.put(EncodeHintType.MARGIN, 0);

			BitMatrix matrix = new QRCodeWriter().encode(
					content, BarcodeFormat.QR_CODE, 200, 200, hints);
			width = matrix.getWidth();

		} catch (WriterException e) {
			e.printStackTrace();
		}
		return width;
	}

	/**
	 * Draws the QR bitmap onto a fresh bitmap of the same size and then the logo over its centre.
	 * A null QR bitmap or one with zero size gives null; a null logo or one with zero size returns
	 * the QR bitmap unchanged.
	 */
	private static Bitmap addLogo(Bitmap qrBitmap, Bitmap logoBitmap) {

		if (qrBitmap == null) {
			return null;
		}
		if (logoBitmap == null) {
			return qrBitmap;
		}

		int qrBitmapWidth = qrBitmap.getWidth();
		int qrBitmapHeight = qrBitmap.getHeight();
		int logoBitmapWidth = logoBitmap.getWidth();
		int logoBitmapHeight = logoBitmap.getHeight();

		if (qrBitmapWidth == 0 || qrBitmapHeight == 0) {
			return null;
		}
		if (logoBitmapWidth == 0 || logoBitmapHeight == 0) {
			return qrBitmap;
		}

		// logo 缩放到二维码宽度的五分之一
		float scaleSize = qrBitmapWidth * 1.0f / 5.0f / logoBitmapWidth;

		Bitmap bitmap = Bitmap.createBitmap(
				qrBitmapWidth, qrBitmapHeight, Bitmap.Config.ARGB_8888);
		try {
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(qrBitmap, 0, 0, null);
			// Scaling about the centre and then drawing the logo at its unscaled centred spot
			// keeps it centred. For example, a 500-pixel QR and a 200-pixel logo give 500/5/200 =
			// 0.5, so the logo is drawn from 150 to 350, which maps to 200 to 300, a 100-pixel
			// logo around 250.
			canvas.scale(scaleSize, scaleSize, qrBitmapWidth / 2, qrBitmapHeight / 2);
			canvas.drawBitmap(logoBitmap, (qrBitmapWidth - logoBitmapWidth) / 2, (qrBitmapHeight - logoBitmapHeight) / 2, null);
		} catch (Exception e) {
			// Any drawing failure makes the method return null rather than a partly drawn bitmap.
			bitmap = null;
			e.getStackTrace();
		}

		return bitmap;
	}

	/**
	 * 生成条形码
	 *
	 * @param content  条码内容
	 * @param type     条形码格式类型
	 *                 Code128 = 20;
	 *                 UPC-A = 21;
	 *                 UPC-E = 22;
	 *                 EAN-13 = 23;
	 *                 EAN-8 = 24;
	 *                 Code39 = 25;
	 *                 Code93 = 26;
	 *                 Codabar = 27;
	 *                 ITF = 28;
	 * @param width    条码宽度
	 * @param height   条码高度
	 * @return
	 */
	public static Bitmap createBarcode(String content, int type, int width, int height,
	                                   int textSize, int textMargin, int contentPosition) {
		// Passes an empty name, so showContent falls back to the formatted content; the last
		// argument becomes layoutMode.
		return createBarcode(content, "", type, width, height, textSize, textMargin, contentPosition);
	}

	@SuppressWarnings("all")
	private static boolean isNotMultiplesOfStandardWidth(int needBarcodeWidth, int barcodeStandardWidth) {
		// True only when the wanted width exceeds the module count and is not a whole multiple of
		// it; for example, 200 against 95 is true, while 190 and 80 against 95 are false.
		return needBarcodeWidth > barcodeStandardWidth && needBarcodeWidth % barcodeStandardWidth != 0;
	}

	/**
	 * Rounds up to the next multiple strictly above the wanted width; for example, 200 with 95
	 * modules gives 200/95 + 1 = 3, so 285. It is called only after isNotMultiplesOfStandardWidth
	 * is true, so the result is always wider than the wanted width.
	 */
	private static int getNeedGenerateBarcodeWidth(int needBarcodeWidth, int barcodeStandardWidth) {
		// 计算倍数
		int multiple = needBarcodeWidth / barcodeStandardWidth + 1;
		return multiple * barcodeStandardWidth;
	}


	/**
	 * 生成条形码
	 *
	 * @param content      条码内容
	 * @param name         显示文本（为空时显示条码内容）
	 * @param type         条形码格式类型
	 *                     Code128 = 20;
	 *                     UPC-A = 21;
	 *                     UPC-E = 22;
	 *                     EAN-13 = 23;
	 *                     EAN-8 = 24;
	 *                     Code39 = 25;
	 *                     Code93 = 26;
	 *                     Codabar = 27;
	 *                     ITF = 28;
	 * @param width        条码宽度
	 * @param height       条码高度
	 * @param textSize     文本字体大小
	 * @param textMargin   文本边距
	 * @param layoutMode   布局模式（0:文本在下 1：文本在上 2：不显示文本）
	 * @return
	 */
	@SuppressWarnings("all")
	public static Bitmap createBarcode(String content, String name, int type, int width, int height,
	                                   int textSize, int textMargin, int layoutMode) {
		// Formats the content with BarCodeUtil, encodes it, paints dark modules black on a
		// transparent background, optionally shrinks the width, then adds text. A zero width or
		// height, or a WriterException, gives null.
		Bitmap barcodeBitmap = null;

		try {
			String contents = BarCodeUtil.barcodeContentFormat(type, content);

			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>(3);
			hints.put(EncodeHintType.CHARACTER_SET, "uft-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			hints.put(EncodeHintType.MARGIN, 0);

			if (height == 0 || width == 0) {
				return null;
			}

			float barcodeHeight;
			// Layout mode 2 draws no text, so the bars take the full height. The other modes
			// reserve textMargin for the text; for example, height 100 and margin 30 give 70-pixel
			// bars. If textMargin is not less than height, the full height is used.
			if (layoutMode == 2) {
				barcodeHeight = height;
			} else {
				barcodeHeight = height - textMargin;
				barcodeHeight = barcodeHeight > 0 ? barcodeHeight : height;
			}

			// EAN-13 bars always take the full height, because showEan13Content erases strips from
			// the bars themselves under the digit groups instead of using a separate text band.
			if (type == EAN_13) {
				barcodeHeight = height;
			}

			BitMatrix matrix;
			boolean barcodeNeedZoomFlags = false;
			int ean13BarcodeNeedWidth = 0;
			switch (type) {
				case UPC_A:
					// The UPC-A module count is measured by encoding the content with a leading
					// "0" through the EAN-13 writer.
					int upcASActualWidth = new EAN13Writer().encode(("0" + contents)).length;
					if (isNotMultiplesOfStandardWidth(width, upcASActualWidth)) {
						barcodeNeedZoomFlags = true;
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.UPC_A, getNeedGenerateBarcodeWidth(width, upcASActualWidth), (int) barcodeHeight, hints);
					} else {
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.UPC_A, width, height, hints);
					}
					break;
				case UPC_E:
					int upcEActualWidth = new UPCEWriter().encode(contents).length;
					if (isNotMultiplesOfStandardWidth(width, upcEActualWidth)) {
						barcodeNeedZoomFlags = true;
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.UPC_E, getNeedGenerateBarcodeWidth(width, upcEActualWidth), (int) barcodeHeight, hints);
					} else {
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.UPC_E, width, (int) barcodeHeight, hints);
					}
					break;
				case EAN_13:
					int ean13ActualWidth = new EAN13Writer().encode(contents).length;
					// EAN-13 bars target 95/106 of the requested width, which leaves room on the
					// left for the leading digit; for example, width 212 gives 190 for the bars
					// and 22 for the digit.
					int ean13NeedWidth = (int) (width * 95 / 106.0);
					if (isNotMultiplesOfStandardWidth(ean13NeedWidth, ean13ActualWidth)) {
						barcodeNeedZoomFlags = true;
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.EAN_13, getNeedGenerateBarcodeWidth(ean13NeedWidth, ean13ActualWidth), height, hints);
					} else {
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.EAN_13, ean13NeedWidth, height, hints);
					}
					// Kept so that the horizontal shrink targets the bar width and not the full
					// requested width.
					ean13BarcodeNeedWidth = ean13NeedWidth;
					break;
				case EAN_8:
					int ean8ActualWidth = new EAN8Writer().encode(contents).length;
					if (isNotMultiplesOfStandardWidth(width, ean8ActualWidth)) {
						barcodeNeedZoomFlags = true;
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.EAN_8, getNeedGenerateBarcodeWidth(width, ean8ActualWidth), (int) barcodeHeight, hints);
					} else {
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.EAN_8, width, (int) barcodeHeight, hints);
					}
					break;
				case CODE_39:
					int code39ActualWidth = new Code39Writer().encode(contents).length;
					if (isNotMultiplesOfStandardWidth(width, code39ActualWidth)) {
						barcodeNeedZoomFlags = true;
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_39, getNeedGenerateBarcodeWidth(width, code39ActualWidth), (int) barcodeHeight, hints);
					} else {
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_39, width, (int) barcodeHeight, hints);
					}
					break;
				case CODE_93:
					int code93ActualWidth = new Code93Writer().encode(contents).length;
					if (isNotMultiplesOfStandardWidth(width, code93ActualWidth)) {
						barcodeNeedZoomFlags = true;
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_93, getNeedGenerateBarcodeWidth(width, code93ActualWidth), (int) barcodeHeight, hints);
					} else {
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_93, width, (int) barcodeHeight, hints);
					}
					break;
				case CODABAR:
					int codaBarActualWidth = new CodaBarWriter().encode(contents).length;
					if (isNotMultiplesOfStandardWidth(width, codaBarActualWidth)) {
						barcodeNeedZoomFlags = true;
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.CODABAR, getNeedGenerateBarcodeWidth(width, codaBarActualWidth), (int) barcodeHeight, hints);
					} else {
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.CODABAR, width, (int) barcodeHeight, hints);
					}
					break;
				case ITF:
					int itfActualWidth = new ITFWriter().encode(contents).length;
					if (isNotMultiplesOfStandardWidth(width, itfActualWidth)) {
						barcodeNeedZoomFlags = true;
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.ITF, getNeedGenerateBarcodeWidth(width, itfActualWidth), (int) barcodeHeight, hints);
					} else {
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.ITF, width, (int) barcodeHeight, hints);
					}
					break;
				case CODE_128:
				// Code 128 and any unknown type code share this branch.
				default:
					int code128ActualWidth = new Code128Writer().encode(contents).length;
					if (isNotMultiplesOfStandardWidth(width, code128ActualWidth)) {
						barcodeNeedZoomFlags = true;
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_128, getNeedGenerateBarcodeWidth(width, code128ActualWidth), (int) barcodeHeight, hints);
					} else {
						matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_128, width, (int) barcodeHeight, hints);
					}
					break;
			}

			int backgroundW = 0;
			if (matrix != null) {
				backgroundW = matrix.getWidth();
			}
			int backgroundH = (int) barcodeHeight;
			// The array starts transparent; only the first barcodeHeight rows of the matrix are
			// copied into it.
			final int[] pixels = new int[backgroundW * backgroundH];

			for (int y = 0; y < backgroundH; y++) {
				for (int x = 0; x < backgroundW; x++) {
					if (matrix == null) {
						return null;
					}
					if (matrix.get(x, y)) {
						pixels[y * backgroundW + x] = Color.BLACK;
					}
				}
			}

			barcodeBitmap = Bitmap.createBitmap(backgroundW, backgroundH, Bitmap.Config.ARGB_8888);
			barcodeBitmap.setPixels(pixels, 0, backgroundW, 0, 0, backgroundW, backgroundH);
			// Without the zoom flag the matrix already has the wanted width, so text is added at
			// once.
			if (!barcodeNeedZoomFlags) {
				content = processingContent(contents, type, contents.length());
				// EAN-13 always gets its digits drawn, whatever textSize or name is. Other types
				// get text only when textSize is positive, and a non-blank name takes priority
				// over the formatted content.
				if (type == EAN_13) {
					return showEan13Content(barcodeBitmap, content, width, height, textSize, textMargin);
				} else if (textSize > 0) {
					if (name != null && !"".equals(name.trim())) {
						return showContent(type, barcodeBitmap, name, height, textSize, textMargin, layoutMode);
					} else {
						return showContent(type, barcodeBitmap, content, height, textSize, textMargin, layoutMode);
					}
				} else {
					return barcodeBitmap;
				}
			}

			// Shrinks horizontally with filtering by target width over generated width. For
			// example, Code 128 with 90 modules and width 200 is generated at 270 and scaled by
			// 200/270 to 200 pixels.
			Matrix inverse = new Matrix();
			float x;
			if (type == EAN_13) {
				x = ean13BarcodeNeedWidth / (float) backgroundW;
			} else {
				x = width / (float) backgroundW;
			}
			inverse.postScale(x, 1f);
			barcodeBitmap = Bitmap.createBitmap(barcodeBitmap, 0, 0, backgroundW, backgroundH, inverse, true);
			content = processingContent(contents, type, contents.length());
			if (type == EAN_13) {
				return showEan13Content(barcodeBitmap, content, width, height, textSize, textMargin);
			} else if (textSize > 0) {
				if (name != null && !"".equals(name.trim())) {
					return showContent(type, barcodeBitmap, name, height, textSize, textMargin, layoutMode);
				} else {
					return showContent(type, barcodeBitmap, content, height, textSize, textMargin, layoutMode);
				}
			} else {
				return barcodeBitmap;
			}

		} catch (WriterException e) {
			return null;
		}
	}

	/**
	 * 处理条形码内容,添加校验位等
	 *
	 * @param content   条形码字符串
	 * @param type      条形码格式类型
	 * @param lengthStr 字符串长度
	 * @return str
	 */
	private static String processingContent(String content, int type, int lengthStr) {
		// Appends a check digit for UPC-A, UPC-E, EAN-13 and EAN-8 only at the exact lengths in
		// the constants. Code 39 and types without a branch are returned unchanged.
		if (type == UPC_A && lengthStr == UPC_A_NEED_FILL_LENGTH) {
			// UPC-A不足十一位需要填充校验位
			content += BarCodeUtil.getCheckNumber(type, content);
		} else if (type == UPC_E && lengthStr == UPC_E_NEED_FILL_LENGTH) {
			// UPC-E不足七位需要填充校验位
			content += BarCodeUtil.getCheckNumber(type, content);
		} else if (type == EAN_13 && lengthStr == EAN_13_NEED_FILL_LENGTH) {
			// EAN-13不足十二位需要填充校验位
			content += BarCodeUtil.getCheckNumber(type, content);
		} else if (type == EAN_8 && lengthStr == EAN_8_NEED_FILL_LENGTH) {
			// EAN-8不足七位需要填充校验位
			content += BarCodeUtil.getCheckNumber(type, content);
		} else if (type == CODE_39) {
			// Code39 内容不做处理
		} else if (type == CODABAR) {
			// Codabar: if the first and last characters differ, or are not one of A, B, C, D, T,
			// N, * or E, the content is wrapped as A…A. Matching T, N, * and E ends become A, B, C
			// and D, and matching A to D ends are kept. For example, "T123T" becomes "A123A", "12"
			// becomes "A12A" and "7" becomes "A7A".
			String checkStr = "[ABCDTN*E]";
			int strLen = content.length();
			if (strLen == 1) {
				content = "A" + content + "A";
			} else {
				String firstStr = content.substring(0, 1);
				String lastStr = content.substring(strLen - 1, strLen);
				if (!firstStr.equals(lastStr) || !firstStr.matches(checkStr)) {
					content = "A" + content + "A";
				} else {
					if (firstStr.equals("T")) {
						String midStr = content.substring(1, strLen - 1);
						content = "A" + midStr + "A";
					} else if (firstStr.equals("N")) {
						String midStr = content.substring(1, strLen - 1);
						content = "B" + midStr + "B";
					} else if (firstStr.equals("*")) {
						String midStr = content.substring(1, strLen - 1);
						content = "C" + midStr + "C";
					} else if (firstStr.equals("E")) {
						String midStr = content.substring(1, strLen - 1);
						content = "D" + midStr + "D";
					}
				}
			}
		}

		return content;
	}

	/**
	 * 获取一维码标准宽度
	 *
	 * @param content 一维码内容
	 * @param type    一维码类型
	 * @return
	 */
	public static int getBarCodeStandardWidth(String content, int type) {
		// Returns the module count of the encoded pattern for the type, or 0 for null or empty
		// content; unknown types are measured as Code 128, and UPC-A is measured as EAN-13 with a
		// leading "0".
		int width = 0;
		if (content == null || TextUtils.isEmpty(content)) {
			return width;
		}
		switch (type) {
			case EAN_13:
				width = new EAN13Writer().encode(content).length;
				break;
			case EAN_8:
				width = new EAN8Writer().encode(content).length;
				break;
			case UPC_A:
				width = new EAN13Writer().encode("0" + content).length;
				break;
			case UPC_E:
				width = new UPCEWriter().encode(content).length;
				break;
			case CODE_39:
				width = new Code39Writer().encode(content).length;
				break;
			case CODE_93:
				width = new Code93Writer().encode(content).length;
				break;
			case CODABAR:
				width = new CodaBarWriter().encode(content).length;
				break;
			case ITF:
				width = new ITFWriter().encode(content).length;
				break;
			case CODE_128:
			default:
				width = new Code128Writer().encode(content).length;
				break;
		}

		return width;
	}

	/**
	 * Draws the leading digit to the left of the bars and erases a strip under each six-digit
	 * group, then centres those groups in the gaps. The content must have at least 13 characters
	 * for the group substrings. Null or empty content, or a null barcode, gives null.
	 */
	private static Bitmap showEan13Content(Bitmap barcode, String content, int width, int height, int textSize, int marginDown) {
		if (TextUtils.isEmpty(content) || barcode == null) {
			return null;
		}
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(false);
		paint.setDither(false);
		paint.setHinting(Paint.HINTING_ON);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSize);

		int barcodeWidth = barcode.getWidth();

		// codeWidth is the space to the left of the bars for the leading digit. If the bars are
		// wider than width, the output widens to barcodeWidth*100/95; for example, 190-pixel bars
		// give width 200 and codeWidth 10.
		double codeWidth = width - barcodeWidth;
		if (codeWidth < 0) {
			codeWidth = barcodeWidth * 100 / 95 - barcodeWidth;
			width = barcodeWidth * 100 / 95;
		}
		// 按 EAN-13 的 95 个模块划分：半边数字区 42，起止符 3，中间分隔符 5
		double halfTextWidth = barcodeWidth * 0.4421052631578947;
		// Together with halfTextWidth above, 95-pixel bars give 42 for each digit half, 3 for a
		// guard, 5 for the centre guard and 84 for both halves together.
		double borderWidth = barcodeWidth * 0.031578947368421054;
		double borderCenterW = barcodeWidth * 0.05263157894736842;
		double centerLineWidth = barcodeWidth * 0.8842105263157894;

		double startTextLength;
		double letfLength;
		double rightLength;

		paint.setTextSize(textSize);
		String textLeft = content.substring(0, 1);
		int textLeftWidth = (int) paint.measureText(textLeft);
		// The font shrinks one step at a time until the leading digit fits codeWidth, then until
		// the line height fits marginDown, then until the twelve middle digits fit
		// centerLineWidth.
		while (textLeftWidth > codeWidth) {
			paint.setTextSize(--textSize);
			textLeftWidth = (int) paint.measureText(textLeft);
		}

		Paint.FontMetrics fm = paint.getFontMetrics();
		float textSizeH = fm.bottom - fm.top;
		while (textSizeH > marginDown) {
			paint.setTextSize(--textSize);
			fm = paint.getFontMetrics();
			textSizeH = fm.bottom - fm.top;
		}

		String textCenter = content.substring(1, content.length() - 1);
		int textCenterWidth = (int) paint.measureText(textCenter);
		while (textCenterWidth > centerLineWidth) {
			paint.setTextSize(--textSize);
			fm = paint.getFontMetrics();
			textCenterWidth = (int) paint.measureText(textCenter);
		}

		// x holds the vertical baseline, placed so that descenders end at the bottom edge.
		float x = height - fm.descent;

		textSizeH = fm.bottom - fm.top;

		int txtWidth = (int) textSizeH;

		Canvas canvas = new Canvas(barcode);
		// 清除数字下方的条码区域
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		// DST_OUT with an opaque paint clears the destination to transparent. Each strip is one
		// text line high and lies between the guards: one under the left group, the other past the
		// centre guard.
		paint.setColor(Color.parseColor("#ffffff"));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect((float) borderWidth, barcode.getHeight() - txtWidth,
				(float) (borderWidth + halfTextWidth), barcode.getHeight(), paint);
		canvas.drawRect((float) (borderWidth + halfTextWidth + borderCenterW), barcode.getHeight() - txtWidth,
				(float) (borderWidth + halfTextWidth * 2.0 + borderCenterW),
				barcode.getHeight(), paint);

		Canvas canvasNew = new Canvas();
		// With 190-pixel bars and codeWidth 22, the bars start at 22. The left group is centred at
		// 22 + 6 + 42 = 70 and the right group at 22 + 6 + 126 + 10 = 164, while the leading digit
		// is centred at 11.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvasNew.setBitmap(bitmap);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		paint.setColor(Color.parseColor("#000000"));

		paint.setTextAlign(Paint.Align.CENTER);
		startTextLength = (codeWidth / 2.0);
		canvasNew.drawText(textLeft, (float) startTextLength, (float) x, paint);

		canvasNew.drawBitmap(barcode, (float) codeWidth, 0f, null);

		letfLength = (codeWidth + (borderWidth));
		canvasNew.drawText(content.substring(1, 7), (float) (letfLength + halfTextWidth / 2.0),
				(float) x, paint);

		rightLength = (codeWidth + (borderWidth));
		canvasNew.drawText(content.substring(7, 13),
				(float) (rightLength + halfTextWidth * 3.0 / 2.0 + borderCenterW), (float) x, paint);

		return bitmap;
	}


	/**
	 * Shrinks the font until one line fits marginDown, ellipsizes the text to the bar width, then
	 * places it below or above the bars, or leaves it out.
	 */
	private static Bitmap showContent(int codeType, Bitmap barcode, String content,
									  int height, int textSize, int marginDown, int orientation) {
		if (TextUtils.isEmpty(content) || barcode == null) {
			return null;
		}
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(false);
		textPaint.setDither(false);
		textPaint.setHinting(Paint.HINTING_ON);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSize);

		int width = barcode.getWidth();

		// EAN-13, UPC-E and UPC-A never get text above the bars; mode 1 is switched to mode 0 for
		// them.
		if (codeType == EAN_13 || codeType == UPC_E || codeType == UPC_A) {
			if (orientation == 1) {
				orientation = 0;
			}
		}

		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float textSizeH = fm.bottom - fm.top;
		while (textSizeH > marginDown) {
			textPaint.setTextSize(--textSize);
			fm = textPaint.getFontMetrics();
			textSizeH = fm.bottom - fm.top;
		}

		// x is the vertical baseline, set so that the text sits on the bottom edge.
		float x = height - fm.descent;

		int textWidth = (int) textPaint.measureText(content);

		// Text wider than the bars is cut at the end with an ellipsis so it never overflows the
		// bitmap.
		if (textWidth > width) {
			content = TextUtils.ellipsize(content, textPaint,
					width, TextUtils.TruncateAt.END).toString();
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);

		// Mode 0 puts the bars at the top and the text in the bottom margin. Mode 1 puts the
		// text's top at 0 and shifts the bars down by marginDown. Mode 2 draws the bars only, and
		// any other value returns an empty transparent bitmap.
		if (orientation == 0) {
			canvas.drawBitmap(barcode, 0, 0, null);
			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(content, width / 2.0f, x, textPaint);
		} else if (orientation == 1) {
			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(content, width / 2.0f, 0.0f - fm.ascent,
					textPaint);
			canvas.drawBitmap(barcode, 0, (float) marginDown, null);
		} else if (orientation == 2) {
			canvas.drawBitmap(barcode, 0, 0, null);
		}

		canvas.save();
		canvas.restore();
		return bitmap;

	}
}
