/*
 * Builds Android bitmaps of QR codes and one-dimensional barcodes with ZXing, optionally with a
 * centred logo or human-readable digits. For QR codes, createQrCode encodes into a BitMatrix and
 * paints each set module as a black pixel. It then stretches the bitmap with CommonBitmapUtil.flex
 * if it came out narrower than requested, and overlays a logo through addLogo. For barcodes,
 * createBarcode formats the content with BarCodeUtil and picks a writer from an integer type code.
 * When the target width exceeds the symbol's module count but is not a multiple of it, it encodes
 * at the next larger multiple and scales back down. It then adds the display text through
 * processingContent and either showEan13Content or showContent. The two standard-width methods
 * report a symbol's width without drawing, and every member is static with no shared mutable
 * state.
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

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 生成二维码和条形码的工具类
 */
public class EncodeUtil {
    /**
     * Integer type codes matched by the switches in createBarcode and getBarCodeStandardWidth; any
     * value not listed here, as well as CODE_128 itself, is encoded as Code 128.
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
     * Content lengths at which processingContent appends a check digit from
     * BarCodeUtil.getCheckNumber, e.g. a 12-digit EAN-13 input gains its 13th digit; any other
     * length is shown unchanged.
     */
    private static final int UPC_A_NEED_FILL_LENGTH = 11;
    private static final int UPC_E_NEED_FILL_LENGTH = 7;
    private static final int EAN_13_NEED_FILL_LENGTH = 12;
    private static final int EAN_8_NEED_FILL_LENGTH = 7;

    /**
     * @param content   二维码内容
     * @param size      二维码大小
     * @param logoImage log图
     * @Description: 创建二维码
     */
    public static Bitmap createQrCode(String content, int size, Bitmap logoImage) {
        // 字符串内容判空
        if (content == null || "".equals(content)) {
            // Null or empty content yields null instead of reaching the encoder.
            return null;
        }
        try {
            //设置二维码参数，编码类型，容错等级,边框距
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>(3);
            // UTF-8 text, the lowest correction level L and a zero quiet zone, so ZXing adds no
            // white border around the symbol.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            hints.put(EncodeHintType.MARGIN, 0);

            // 生成二维矩阵,这里的参数单位是px
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            //二维码的宽高
            int width = matrix.getWidth();
            // Width and height come from the matrix rather than from size, because the pixel array
            // must match what the writer actually produced.
            int height = matrix.getHeight();
            //二维数组保存所有二维码的像素点
            int[] pixels = new int[width * height];
            // Only set modules are written; every other entry keeps the int default 0, which in
            // ARGB_8888 is fully transparent, so the background is transparent rather than white.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    //如果二维码像素点具备值，则该像素颜色设置为黑色
                    if (matrix.get(x, y)) {
                        // Row-major index y * width + x, matching the stride of width passed to
                        // setPixels below.
                        pixels[y * width + x] = 0xff000000;
                    }
                }
            }

            //根据像素点生成（即根据二维数组生成）bitmap
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            // When the matrix came out narrower than the requested size, the bitmap is stretched
            // to size x size before the logo is added, so the logo is sized against the final
            // image.
            if (size > width) {
                Bitmap bitmapNew = CommonBitmapUtil.flex(bitmap, size, size);
                if (logoImage != null) {
                    bitmapNew = addLogo(bitmapNew, logoImage);
                }
                return bitmapNew;
            } else {
                if (logoImage != null) {
                    bitmap = addLogo(bitmap, logoImage);
                }
                return bitmap;
            }
        } catch (WriterException e) {
            // Encoding failures, such as content too long for a QR symbol at level L, end in a
            // null result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param content 二维码内容
     * @Description: 获取二维码的标准宽度
     */
    public static int getQrCodeStandardWidth(String content) {
        if (content == null || TextUtils.isEmpty(content)) {
            return 0;
        }
        int standardWidth = 0;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>(3);
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Uses correction level H, whereas createQrCode uses L; the width a QR symbol needs
            // depends on this level.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 0);

            // 2D矩阵格式
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 200, 200, hints);
            // The reported value is the matrix width for a requested 200 x 200 encode.
            standardWidth = matrix.getWidth();
        } catch (WriterException e) {
            // A failed encode leaves standardWidth at 0, the same result as for empty content.
            e.printStackTrace();
        }
        return standardWidth;
    }

    /**
     * bitmap添加logo图
     *
     * @param src     二维码图
     * @param logoImg logo图片
     * @return
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logoImg) {
        // A null source gives null, while a null or zero-sized logo returns the source unchanged;
        // a zero-sized source gives null.
        if (src == null) {
            return null;
        }

        if (logoImg == null) {
            return src;
        }

        //获取图片的宽高
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logoImg.getWidth();
        int logoHeight = logoImg.getHeight();

        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }

        //logo大小为二维码整体大小的1/5
        float scaleFactor = srcWidth * 1.0f / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            // The code is drawn before the canvas is scaled, so only the logo is affected by the
            // scale.
            canvas.drawBitmap(src, 0, 0, null);
            // Scaling about the centre keeps the logo centred: with the figures above, the logo
            // placed at 100..200 maps to 150 + (100 - 150) * 0.6 = 120 up to 180, a centred 60 px
            // span.
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
            canvas.drawBitmap(logoImg, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);
        } catch (Exception e) {
            // Any drawing failure drops the composed image and returns null.
            bitmap = null;
            e.getStackTrace();
        }

        return bitmap;
    }

    /**
     * 生成条形码
     *
     * @param content 需要生成的内容
     * @param width   条形码的宽度
     * @param height  条形码的高度
     */
    public static Bitmap createBarcode(String content, int type, int width, int height, int fontSize, int interval, int textPosition) {
        // Passes an empty display text, so the digits drawn under the bars fall back to the
        // formatted content.
        return createBarcode(content, "", type, width, height, fontSize, interval, textPosition);
    }

    /**
     * @param content   条码内容
     * @param pageCont  条码展示内容
     * @param type      条码类型
     * @param width     条码宽度
     * @param height    条码高度
     * @param fontSize  字体大小
     * @param interval  编号条码间距
     * @param txtLine   文字显示位置
     */
    public static Bitmap createBarcode(String content, String pageCont, int type, int width, int height, int fontSize, int interval, int txtLine) {
        Bitmap mBitmap = null;
        String bcContent = null;
        try {
            // The formatted content is what gets encoded, and after processingContent it is also
            // the default text drawn under the bars.
            bcContent= BarCodeUtil.barcodeContentFormat(type, content);
            // 配置参数
            boolean isNotMultiplesOfStandardWidth = false;
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>(3);
            hints.put(EncodeHintType.CHARACTER_SET, "uft-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 0);


            int reWidth = 0;
            int needGenerateWidth = 0;

            // A zero width or height returns null before any encoding is attempted.
            if (height == 0 || width == 0) {
                return null;
            }
            float scaledHeight;
            //txtLine=2时barHeight设置为height.因底部数字没占空间
            if (txtLine == 2) {
                scaledHeight = height;
            } else {
                scaledHeight = height - interval;
            }

            // If interval is at least the whole height, the bars fall back to the full height
            // rather than a zero or negative one.
            if (scaledHeight <= 0) {
                scaledHeight = height;
            }
            // EAN-13 bars always span the full height, because showEan13Content cuts the digit
            // area out of the bars instead of adding space below them.
            if (type == EAN_13) {
                scaledHeight = height;
            }

            //二维矩阵
            BitMatrix matrix = null;

            switch (type) {
                case UPC_A:
                    // The UPC-A module count is measured by encoding the content as EAN-13 with a
                    // leading 0, the same way getBarCodeStandardWidth measures it.
                    int upcALength = new EAN13Writer().encode("0" + bcContent).length;
                    if (isNotMultiplesOfStandardWidth(width, upcALength)) {
                        isNotMultiplesOfStandardWidth = true;
                        needGenerateWidth = getNeedGenerateBarcodeWidth(width, upcALength);
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.UPC_A, needGenerateWidth, (int) scaledHeight, hints);
                    } else {
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.UPC_A, width, height, hints);
                    }
                    break;
                case UPC_E:
                    int upcELength = new UPCEWriter().encode(bcContent).length;
                    if (isNotMultiplesOfStandardWidth(width, upcELength)) {
                        isNotMultiplesOfStandardWidth = true;
                        needGenerateWidth = getNeedGenerateBarcodeWidth(width, upcELength);
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.UPC_E, needGenerateWidth, (int) scaledHeight, hints);
                    } else {
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.UPC_E, width, (int) scaledHeight, hints);
                    }
                    break;
                case EAN_13:
                    int ean13Length = new EAN13Writer().encode(bcContent).length;
                    // EAN-13 bars occupy 95/106 of the width, leaving the rest as a left margin
                    // for the first digit, e.g. width 212 gives reWidth 190.
                    reWidth = (int) ((width * 95 / 106.0));
                    // When reWidth is above the module count but not a whole multiple of it, the
                    // code is generated at the next larger multiple so every module gets equal
                    // pixels, then scaled down to reWidth afterwards.
                    if (isNotMultiplesOfStandardWidth(reWidth, ean13Length)) {
                        isNotMultiplesOfStandardWidth = true;
                        //补齐需要生成的条码宽度
                        needGenerateWidth = getNeedGenerateBarcodeWidth(reWidth, ean13Length);
                        // For example, reWidth 200 against 95 modules is not a multiple, so the
                        // code is encoded at (200 / 95 + 1) * 95 = 285 px, whereas reWidth 190 is
                        // encoded directly.
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.EAN_13, needGenerateWidth, height, hints);
                    } else {
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.EAN_13, reWidth, height, hints);
                    }
                    break;
                case EAN_8:
                    int ean8Length = new EAN8Writer().encode(bcContent).length;
                    if (isNotMultiplesOfStandardWidth(width, ean8Length)) {
                        isNotMultiplesOfStandardWidth = true;
                        needGenerateWidth = getNeedGenerateBarcodeWidth(width, ean8Length);
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.EAN_8, needGenerateWidth, (int) scaledHeight, hints);
                    } else {
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.EAN_8, width, (int) scaledHeight, hints);
                    }
                    break;
                case CODE_39:
                    int code39Length = new Code39Writer().encode(bcContent).length;
                    if (isNotMultiplesOfStandardWidth(width, code39Length)) {
                        isNotMultiplesOfStandardWidth = true;
                        needGenerateWidth = getNeedGenerateBarcodeWidth(width, code39Length);
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.CODE_39, needGenerateWidth, (int) scaledHeight, hints);
                    } else {
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.CODE_39, width, (int) scaledHeight, hints);
                    }
                    break;
                case CODE_93:
                    int code93Length = new Code93Writer().encode(bcContent).length;
                    if (isNotMultiplesOfStandardWidth(width, code93Length)) {
                        isNotMultiplesOfStandardWidth = true;
                        needGenerateWidth = getNeedGenerateBarcodeWidth(width, code93Length);
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.CODE_93, needGenerateWidth, (int) scaledHeight, hints);
                    } else {
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.CODE_93, width, (int) scaledHeight, hints);
                    }
                    break;
                case CODABAR:
                    int codaBarLength = new CodaBarWriter().encode(bcContent).length;
                    if (isNotMultiplesOfStandardWidth(width, codaBarLength)) {
                        isNotMultiplesOfStandardWidth = true;
                        needGenerateWidth = getNeedGenerateBarcodeWidth(width, codaBarLength);
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.CODABAR, needGenerateWidth, (int) scaledHeight, hints);
                    } else {
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.CODABAR, width, (int) scaledHeight, hints);
                    }
                    break;
                case ITF:
                    int ITFLength = new ITFWriter().encode(bcContent).length;
                    if (isNotMultiplesOfStandardWidth(width, ITFLength)) {
                        isNotMultiplesOfStandardWidth = true;
                        needGenerateWidth = getNeedGenerateBarcodeWidth(width, ITFLength);
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.ITF, needGenerateWidth, (int) scaledHeight, hints);
                    } else {
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.ITF, width, (int) scaledHeight, hints);
                    }
                    break;
                case CODE_128:
                // Unknown type codes share the Code 128 branch, as in getBarCodeStandardWidth.
                default:
                    int code128Length = new Code128Writer().encode(bcContent).length;
                    if (isNotMultiplesOfStandardWidth(width, code128Length)) {
                        isNotMultiplesOfStandardWidth = true;
                        needGenerateWidth = getNeedGenerateBarcodeWidth(width, code128Length);
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.CODE_128, needGenerateWidth, (int) scaledHeight, hints);
                    } else {
                        matrix = new MultiFormatWriter().encode(bcContent, BarcodeFormat.CODE_128, width, (int) scaledHeight, hints);
                    }
                    break;
            }
            //获取二维数组长度、宽度
            int matrixWidth = 0;
            if (matrix != null) {
                matrixWidth = matrix.getWidth();
            }
            // The row count comes from scaledHeight, so the bitmap height matches the bar area
            // computed above rather than the text-inclusive height.
            int matrixHeight = (int) scaledHeight;

            //二维数组保存所有条码的像素点
            int[] pixels = new int[matrixWidth * matrixHeight];
            for (int y = 0; y < matrixHeight; y++) {
                for (int x = 0; x < matrixWidth; x++) {
                    if (matrix == null) {
                        return null;
                    }
                    //如果条形码像素点具备值，则该像素颜色设置为黑色
                    if (matrix.get(x, y)) {
                        // As in createQrCode, unset modules stay transparent in the pixel array.
                        pixels[y * matrixWidth + x] = 0xff000000;
                    }
                }
            }

            //根据像素点生成（即根据二维数组生成）bitmap
            mBitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
            mBitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

            //补齐宽度生成的条码需要缩放回目标宽度
            if (isNotMultiplesOfStandardWidth) {
                Matrix matrixRotate = new Matrix();
                float scaleWidth;
                //ean-13缩放宽度
                if (type == EAN_13) {
                    // EAN-13 scales to reWidth rather than width, because the bars only occupy
                    // that share of the final image.
                    scaleWidth = (float) reWidth / (float) matrixWidth;
                } else {
                    scaleWidth = (float) width / (float) matrixWidth;
                }
                //缩放高度
                float scaleHeight = 1;
                matrixRotate.postScale(scaleWidth, scaleHeight);
                //转化后的bitmap
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, matrixWidth, matrixHeight, matrixRotate, true);
            }
            //bitmap处理(processingContent对于ean-13来说需要留一位校验位)
            int contentLength = bcContent.length();
            bcContent = processingContent(bcContent, type, contentLength);
            //判断是否需要展示编号
            if (type == EAN_13) {
                mBitmap = showEan13Content(mBitmap, bcContent, width, height, fontSize, interval);
            } else if (fontSize > 0) {
                if(pageCont!=null&&!"".equals(pageCont.trim()) ) {
                    mBitmap = showContent(type, mBitmap, pageCont, height, fontSize, interval, txtLine);
                }else{
                    mBitmap = showContent(type, mBitmap, bcContent, height, fontSize, interval, txtLine);
                }
            }
            return mBitmap;
        } catch (WriterException e) {
            return null;
        }
    }

    /**
     * 处理条码内容
     *
     * @param content       条码内容
     * @param type          条码类型
     * @param contentLength 条码内容长度
     */
    private static String processingContent(String content, int type, int contentLength) {
        String rtContent = "";
        // A check digit is appended only when the length equals the fill length for the type, e.g.
        // EAN-8 with 7 digits becomes 8 digits; otherwise the content is shown unchanged.
        if (type == UPC_A && contentLength == UPC_A_NEED_FILL_LENGTH) {
            // UPC-A 补位
            rtContent = content + BarCodeUtil.getCheckNumber(type, content);
        } else if (type == UPC_E && contentLength == UPC_E_NEED_FILL_LENGTH) {
            rtContent = content + BarCodeUtil.getCheckNumber(type, content);
        } else if (type == EAN_13 && contentLength == EAN_13_NEED_FILL_LENGTH) {
            // EAN-13 补位 留一位 校验位
            rtContent = content + BarCodeUtil.getCheckNumber(type, content);
        } else if (type == EAN_8 && contentLength == EAN_8_NEED_FILL_LENGTH) {
            rtContent = content + BarCodeUtil.getCheckNumber(type, content);
        } else if (type == CODABAR) {
            //[ABCDTN*E]
            String regex = "[ABCDTN*E]";
            int i = content.length();
            if (i == 1) {
                rtContent = "A" + content + "A";
            } else {
                String head = content.substring(0, 1);
                String last = content.substring(i - 1, i);
                if (head.equals(last) && head.matches(regex)) {
                    if (head.equals("T")) {
                        String subMid = content.substring(1, i - 1);
                        rtContent = "A" + subMid + "A";
                    } else if (head.equals("N")) {
                        String subMid = content.substring(1, i - 1);
                        rtContent = "B" + subMid + "B";
                    } else if (head.equals("*")) {
                        String subMid = content.substring(1, i - 1);
                        rtContent = "C" + subMid + "C";
                    } else if (head.equals("E")) {
                        String subMid = content.substring(1, i - 1);
                        rtContent = "D" + subMid + "D";
                    } else {
                        rtContent = content;
                    }
                } else {
                    rtContent = "A" + content + "A";
                }
            }
        } else {
            rtContent = content;
        }
        return rtContent;
    }


    /**
     * 判断是否为标准宽度的倍数
     *
     * @param width
     * @param standardWidth
     * @return
     */
    private static boolean isNotMultiplesOfStandardWidth(int width, int standardWidth) {
        // True only when width exceeds the module count and is not an exact multiple of it, e.g.
        // 200 against 90 is true, while 180 or 80 against 90 is false, so those widths are passed
        // to the writer unchanged.
        return width > standardWidth && width % standardWidth != 0;
    }

    /**
     * 获取需要生成的条码宽度
     *
     * @param width
     * @param standardWidth
     * @return
     */
    private static int getNeedGenerateBarcodeWidth(int width, int standardWidth) {
        // Next multiple above width: 200 with 90 modules gives (2 + 1) * 90 = 270; this is only
        // called after isNotMultiplesOfStandardWidth returned true, so the result always exceeds
        // width.
        return ((width / standardWidth + 1) * standardWidth);
    }


    /**
     * 根据条形码获取标准宽度
     *
     * @param content 需要生成的内容
     * @param type    生成条码的类型
     */
    public static int getBarCodeStandardWidth(String content, int type) {
        // Empty content gives 0; otherwise the value is the length of the module array from the
        // same writer createBarcode uses for that type, and nothing here catches errors thrown by
        // the writers.
        if (content == null || TextUtils.isEmpty(content)) {
            return 0;
        }
        int standardWidth = 0;
        switch (type) {
            case UPC_A:
                // UPC-A is measured as EAN-13 with a leading 0, matching the UPC_A branch of
                // createBarcode.
                standardWidth = new EAN13Writer().encode("0" + content).length;
                break;
            case UPC_E:
                standardWidth = new UPCEWriter().encode(content).length;
                break;
            case EAN_13:
                standardWidth = new EAN13Writer().encode(content).length;
                break;
            case EAN_8:
                standardWidth = new EAN8Writer().encode(content).length;
                break;
            case CODE_39:
                standardWidth = new Code39Writer().encode(content).length;
                break;
            case CODE_93:
                standardWidth = new Code93Writer().encode(content).length;
                break;
            case CODABAR:
                standardWidth = new CodaBarWriter().encode(content).length;
                break;
            case ITF:
                standardWidth = new ITFWriter().encode(content).length;
                break;
            case CODE_128:
            default:
                standardWidth = new Code128Writer().encode(content).length;
                break;
        }
        return standardWidth;
    }


    /**
     * 在条形码底部添加内容
     *
     * @param bitmap
     * @param content
     * @param printWidth
     * @param printHeight
     * @param fontSize
     * @param interval
     * @return
     */
    private static Bitmap showEan13Content(Bitmap bitmap, String content, int printWidth, int printHeight, int fontSize, int interval) {
        // Null or empty text, or a null bitmap, gives null.
        if (TextUtils.isEmpty(content) || bitmap == null) {
            return null;
        }

        Paint mPaint = new Paint();
        Canvas mCanvas;
        Bitmap mBitmap;
        mPaint.setColor(Color.BLACK);
        mPaint.setAntiAlias(false);
        mPaint.setDither(false);
        mPaint.setHinting(Paint.HINTING_ON);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(fontSize);

        int realBarcodeWidth = bitmap.getWidth();
        // The left margin for the first digit is the space left after the bars, e.g. printWidth
        // 212 and bars 190 give 22 px.
        int paddingLength = printWidth - realBarcodeWidth;
        //打印宽度小于条码宽度时，按95:100放大宽度，留出左侧首位数字的位置
        if (paddingLength < 0) {
            // When the bars are wider than printWidth, the output is widened so the bars fill
            // 95/100 of it, e.g. 190 px bars give printWidth 200 and a 10 px margin.
            printWidth = (realBarcodeWidth * 100 / 95);
            paddingLength = printWidth - realBarcodeWidth;
        }

        //每组6位数字宽度 = 42/95
        double contentPartDirection = realBarcodeWidth * 0.4421052631578947;
        //起始符长度 = 3/95
        double separatorLength = realBarcodeWidth * 0.031578947368421054;
        //中间分隔符长度 = 5/95
        double separatorLength2 = realBarcodeWidth * 0.05263157894736842;
        //两组数字总宽度 = 84/95
        double contentPartDirection2 = realBarcodeWidth * 0.8842105263157894;


        float curTextWidth;
        float curTextHeight;
        mPaint.setTextSize(fontSize);
        // The font shrinks step by step until the first digit fits the left margin, then until the
        // line height fits interval, then until the digit text fits 84/95 of the bar width.
        curTextWidth = (int) mPaint.measureText(content.substring(0, 1));
        while (curTextWidth > paddingLength) {
            fontSize--;
            mPaint.setTextSize(fontSize);
            String substring = content.substring(0, 1);
            curTextWidth = (int) mPaint.measureText(substring);
        }

        Paint.FontMetrics fm = mPaint.getFontMetrics();
        curTextHeight = fm.bottom - fm.top;
        while (curTextHeight > interval) {
            fontSize--;
            mPaint.setTextSize(fontSize);
            fm = mPaint.getFontMetrics();
            curTextHeight = fm.bottom - fm.top;
        }
        curTextWidth = (int) mPaint.measureText(content.substring(1, content.length() - 1));
        while (curTextWidth > contentPartDirection2) {
            fontSize--;
            mPaint.setTextSize(fontSize);
            fm = mPaint.getFontMetrics();
            curTextWidth = (int) mPaint.measureText(content);
        }

        //文字需要在底部显示，需要知道底部的y坐标 原点为左上角，注意y轴向下增加，这里的y坐标，需要的是baseline_y
        float baseLine_y = (float) printHeight - fm.descent;
        //获取文字高度
        int biaxialLength = (int) (fm.bottom - fm.top);
        // This canvas draws on the passed-in barcode bitmap itself, so the erasing below changes
        // that bitmap before it is copied into the output.
        mCanvas = new Canvas(bitmap);
        //清空两组数字下方的条码部分
        mPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OUT));
        mPaint.setColor(Color.parseColor("#ffffff"));
        mPaint.setStyle(Paint.Style.FILL);
        //第2-7位下方抠掉
        mCanvas.drawRect((float) separatorLength, bitmap.getHeight() - biaxialLength, (float) (separatorLength + contentPartDirection), bitmap.getHeight(), mPaint);
        //第8-13位下方抠掉
        mCanvas.drawRect((float) (separatorLength + contentPartDirection + separatorLength2), bitmap.getHeight() - biaxialLength, (float) (separatorLength + contentPartDirection * 2.0 + separatorLength2), bitmap.getHeight(), mPaint);
        // The output has the full print size; the bars are placed after the left margin and the
        // digits are drawn at the bottom.
        mBitmap = Bitmap.createBitmap(printWidth, printHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_OVER));

        //设置字体
        mPaint.setColor(Color.parseColor("#000000"));
        mPaint.setTextAlign(Paint.Align.CENTER);
        // ean-13 首位数字
        mCanvas.drawText(content.substring(0, 1), (float) (paddingLength / 2.0), baseLine_y, mPaint);
        //把条码绘制在左侧留白之后
        mCanvas.drawBitmap(bitmap, paddingLength, 0, null);
        //第2-7位
        mCanvas.drawText(content.substring(1, 7), (float) (paddingLength + separatorLength + (contentPartDirection / 2.0)), baseLine_y, mPaint);
        //第8-13位
        mCanvas.drawText(content.substring(7, 13), (float) (paddingLength + separatorLength + (contentPartDirection * 3.0 / 2.0) + separatorLength2), baseLine_y, mPaint);
        return mBitmap;
    }

    /**
     * 在条形码底部添加内容
     *
     * @param bitmap      未处理前的图片
     * @param content     条码内容
     * @param height      条形码高度
     * @param fontSize    字体大小
     * @param interval    条码到文字的间距
     * @param textPosition 文字打印的位置
     * @return
     */
    private static Bitmap showContent(int type, Bitmap bitmap, String content, int height, int fontSize, int interval, int textPosition) {
        // Null or empty text, or a null bitmap, gives null.
        if (TextUtils.isEmpty(content) || bitmap == null) {
            return null;
        }

        TextPaint mPaint = new TextPaint();
        Canvas mCanvas;
        Bitmap mBitmap;
        mPaint.setColor(Color.BLACK);
        mPaint.setAntiAlias(false);
        mPaint.setDither(false);
        mPaint.setHinting(Paint.HINTING_ON);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(fontSize);

        float curTextHeight;
        int maxTextHeight = interval;
        int printWidth = bitmap.getWidth();

        //EAN-13 只让它居中，防止多个码间距出现不一致的情况
        if ((type == EAN_13 || type == UPC_E || type == UPC_A) && textPosition == 1) {
            textPosition = 0;
        }
        //取得当前字体的高度
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        curTextHeight = fm.bottom - fm.top;
        // The font shrinks until one text line fits interval, which is the strip createBarcode
        // left free by making the bars height - interval tall.
        while (curTextHeight > maxTextHeight) {
            fontSize--;
            mPaint.setTextSize(fontSize);
            fm = mPaint.getFontMetrics();
            curTextHeight = fm.bottom - fm.top;
        }
        // Baseline for text below the bars: the descent above the bottom edge of the full height.
        float baseLineX = height - fm.descent;
        // Text wider than the bars is cut to fit that width and given an ellipsis at the end.
        if ((int) (mPaint.measureText(content)) > printWidth) {
            content = TextUtils.ellipsize(content, mPaint, printWidth, TextUtils.TruncateAt.END).toString();
        }

        // The output is as wide as the bars and as tall as the full height, including the text
        // strip.
        mBitmap = Bitmap.createBitmap(printWidth, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas();
        mCanvas.setBitmap(mBitmap);
        if (textPosition == 0) {
            //文字在条码下方
            mCanvas.drawBitmap(bitmap, 0, 0, null);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mCanvas.drawText(content, printWidth / 2.0f, baseLineX, mPaint);
        } else if (textPosition == 1) {
            //文字在条码上方
            mPaint.setTextAlign(Paint.Align.CENTER);
            // A baseline of -ascent puts the top of the text at y = 0; the bars are then drawn
            // interval pixels lower, so they end at the bottom edge.
            mCanvas.drawText(content, printWidth / 2.0f, -fm.ascent, mPaint);
            mCanvas.drawBitmap(bitmap, 0, maxTextHeight, null);
        } else if (textPosition == 2) {
            //不显示编码
            mCanvas.drawBitmap(bitmap, 0, 0, null);
        }
        mCanvas.save();
        mCanvas.restore();
        return mBitmap;
    }
}
