package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.syrovia.encoding.BarcodeFormat;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IPrinterDrawing;

import java.util.List;

/**
 * 打印绘图接口，通过 {@link Factory} 创建实例。
 */
public interface IAtBitmap extends IPrinterDrawing {

    /**
     * 绘图错误返回值。
     */
    static interface ResultCode {
        /**
         * 操作完成。
         */
        static final int OK = 0;
        /**
         * 参数出错。
         */
        static final int PARAM_ERROR = 1;
        /**
         * 系统错误。
         */
        static final int SYSTEM_ERROR = 2;
        /**
         * 无效的打印数据。
         */
        static final int NOPRINTDATA = 5;
        /**
         * 没有设定打印页面的幅面尺寸。
         */
        static final int NOPAGEDIMENSION = 6;
        /**
         * 文件不存在或不是有效的图片文件。
         */
        static final int INVALID_FILE = 7;
        /**
         * 打印数据未准备成功。
         */
        static final int PRINTDATANOTREADY = 8;
    }

    /**
     * 图元对齐方式。
     */
    static interface ItemAlignment {
        /**
         * 左对齐。
         */
        static final int LEFT = 0;
        /**
         * 居中。
         */
        static final int CENTER = 1;
        /**
         * 右对齐。
         */
        static final int RIGHT = 2;

        /**
         * NEAR and FAR repeat the values of LEFT (0) and RIGHT (2) and are interchangeable with
         * them.
         */
        static final int NEAR = 0;

        static final int FAR = 2;

        /**
         * 3 lies outside the range 0 to 2 used by every other constant here.
         */
        static final int SAMEASITEM = 3;

        /**
         * TOP, MIDDLE and BOTTOM reuse 0, 1 and 2, so a vertical value equals the horizontal
         * constant with the same number: TOP == LEFT == NEAR == 0.
         */
        static final int TOP = LEFT;

        static final int MIDDLE = CENTER;
        /**
         * 底端对齐。
         */
        static final int BOTTOM = RIGHT;
    }

    /**
     * 图元线条的笔对齐方式。
     */
    static interface PenAlignment {
        /**
         * 线条宽度一半在封闭区域内。
         */
        static final int CENTER = 0;
        /**
         * 线条宽度在封闭区域内。
         */
        static final int INSET = 1;
    }

    /**
     * 字体样式。
     */
    static interface FontStyle {
        /**
         * 常规字体。
         */
        static final int REGULAR = 0;
        /**
         * 粗体。
         */
        static final int BOLD = 1;
        /**
         * 斜体。
         */
        static final int ITALIC = 2;
        /**
         * 粗斜体。
         */
        static final int BOLDITALIC = BOLD | ITALIC;

        /**
         * 下划线。
         */
        static final int UNDERLINE = 4;
        /**
         * 删除线。
         */
        static final int STRIKEOUT = 8;
    }

    /**
     * 尺寸单位。
     */
    static interface LabelScaleUnit {
        /**
         * 像素点。
         */
        static final int PIXEL = 0;
        /**
         * 1/100毫米。
         */
        static final int MM01 = 1;
    }

    /**
     * 一维条形码类型。
     *
     */
    static class BarcodeType1D {

        /**
         * 1D codes occupy 20 to 30 plus AUTO at 60, and 2D codes occupy 41 to 43. A single
         * barcodeType int can therefore carry either kind without ambiguity.
         */
        public static final int UPC_A = 20;

        public static final int UPC_E = 21;

        public static final int EAN13 = 22;

        public static final int EAN8 = 23;

        public static final int CODE39 = 24;

        public static final int ITF25 = 25;

        public static final int CODABAR = 26;

        public static final int CODE93 = 27;

        public static final int CODE128 = 28;

        public static final int ISBN = 29;

        public static final int ECODE39 = 30;

        /**
         * AUTO has no case in getFormat, so it maps to null there.
         */
        public static final int AUTO = 60;

        /**
         * Maps a barcode type code to a BarcodeFormat. It returns null when no case matches, which
         * includes ECODE39, AUTO, QR_CODE and DATA_MATRIX, so callers must handle null.
         */
        static BarcodeFormat getFormat(int t) {
            BarcodeFormat format = null;
            switch (t) {
                case UPC_A:
                    format = BarcodeFormat.UPC_A;
                    break;
                case UPC_E:
                    format = BarcodeFormat.UPC_E;
                    break;
                case EAN13:
                    format = BarcodeFormat.EAN_13;
                    break;
                case EAN8:
                    format = BarcodeFormat.EAN_8;
                    break;
                case CODE39:
                    format = BarcodeFormat.CODE_39;
                    break;
                case ITF25:
                    format = BarcodeFormat.ITF;
                    break;
                case CODABAR:
                    format = BarcodeFormat.CODABAR;
                    break;
                case CODE93:
                    format = BarcodeFormat.CODE_93;
                    break;
                case CODE128:
                    format = BarcodeFormat.CODE_128;
                    break;
                case ISBN:
                    format = BarcodeFormat.ISBN;
                    break;
                // The 2D PDF_417 code (43) is accepted here too. It cannot collide with the 1D
                // codes, which run from 20 to 30.
                case BarcodeType2D.PDF_417:
                    format = BarcodeFormat.PDF_417;
                    break;
            }

            return format;
        }

    }

    /**
     * 二维条形码类型。
     */
    static interface BarcodeType2D {
        /**
         * QRCode 二维码。
         */
        static final int QR_CODE = 41;
        /**
         * DataMatrix 二维条形码。
         */
        static final int DATA_MATRIX = 42;
        /**
         * PDF-417 二维码。
         */
        static final int PDF_417 = 43;
    }

    /**
     * 建立 {@link IAtBitmap} 绘图管理实例。
     *
     */
    static class Factory {
        /**
         * 建立 IAtBitmap 绘图管理实例。
         */
        static public IAtBitmap createInstance() {
            // The new instance is bound to the printer returned by
            // IDzPrinter.Factory.getInstance().
            return createInstance(IDzPrinter.Factory.getInstance());
        }

        /**
         * 根据指定的 {@link IDzPrinter} 打印机实例建立 {@link IAtBitmap} 绘图管理实例。
         */
        static public IAtBitmap createInstance(IDzPrinter printer) {
            // Every call builds a new BitmapJobRenderer; nothing is cached or shared between instances.
            return new BitmapJobRenderer(printer);
        }
    }

    /**
     * 开始一个新的打印任务。
     *
     * @param LabelWidth  纸张宽度。
     * @param LabelHeight 纸张高度。
     */
    public int startJob(int LabelWidth, int LabelHeight);

    /**
     * 同 {@link #startJob(int, int)}，增加 X 方向参考轴方向。
     *
     * @param xDirection X方向参考轴方向。
     */
    public int startJob(int LabelWidth, int LabelHeight, int xDirection);

    /**
     * 同 {@link #startJob(int, int, int)}，增加打印份数。
     *
     * @param xDirection    X方向参考轴方向。
     * @param printQuantity 打印份数。
     */
    public int startJob(int LabelWidth, int LabelHeight, int xDirection, int printQuantity);

    /**
     * 同 {@link #startJob(int, int, int)}，增加参考轴偏移量和任务名称。
     *
     * @param xDirection 传入的X方向参考轴方向。
     * @param XOffset    传入的X方向参考轴的偏移量。
     * @param YOffset    传入的Y方向参考轴的偏移量。
     * @param jobName    传入的任务名称。
     */
    public int startJob(int LabelWidth, int LabelHeight, int xDirection, int XOffset, int YOffset, String jobName);

    /**
     * 放弃打印任务。
     */
    public int abortJob();

    /**
     * 结束打印任务。
     */
    public int endJob();

    public int getJobPages(List<Bitmap> pages);

    public void setDrawParam(String key, Object value);

    /**
     * 开始一个新的打印页。
     */
    public int startPage();

    /**
     * 结束当前打印页。
     * <p>
     * 如果调用了 {@link #startPage()} 函数，则应调用此函数结束打印页。
     */
    public int endPage();

    /**
     * 设置图元的绘制方向。
     *
     * @param itemOrientation 绘制方向。
     */
    public int setItemOrientation(int itemOrientation);

    public int getItemOrientation();

    /**
     * Values are ItemAlignment codes. The horizontal and vertical constants share the numbers 0 to
     * 2.
     */
    public int setItemHorizontalAlignment(int alignment);

    public int getItemHorizontalAlignment();

    public int setItemVerticalAlignment(int alignment);

    public int getItemVerticalAlignment();

    /**
     * Values are PenAlignment codes: CENTER (0) or INSET (1).
     */
    public int setItemPenAlignment(int penAlignment);

    public int getItemPenAlignment();

    /**
     * fontStyle is a bit set from FontStyle, so styles combine with OR. For example, BOLD |
     * UNDERLINE = 1 | 4 = 5, and BOLDITALIC is 1 | 2 = 3.
     */
    public Point getStrPrintSize(String str, int height, int fontStyle);

    /**
     * 绘制文字。
     *
     * @param strContent 要打印的字符串。
     * @param X          图元起始 X 坐标。
     * @param Y          图元起始 Y 坐标。
     * @param Width      图元宽度。
     * @param Height     图元高度。
     * @param fontHeight 字体大小。
     * @param fontStyle  字体风格，参见 {@link FontStyle}。
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawText(String strContent, int X, int Y, int Width, int Height, int fontHeight, int fontStyle);

    public int drawText(String strContent, int X, int Y, int Width, int Height, int fontHeight, int fontStyle, float rowX2FontRatio);

    public int drawText(String strContent, int X, int Y, int Width, int Height, int fontHeight, int fontStyle, float rowX2FontRatio, boolean labelSepOnLine1, boolean autoNewLineForY);

    public int measureFontHeight(String strContent, int X, int Y, int Width, int Height, int fontHeight, float rowX2FontRatio);

    /**
     * 同 {@link #drawText(String, int, int, int, int, int, int)}，不指定字体大小和风格。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawText(String strContent, int X, int Y, int Width, int Height);

    /**
     * 同 {@link #drawText(String, int, int, int, int)}，不指定图元高度。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawText(String strContent, int X, int Y, int Width);

    /**
     * 绘制富文本。
     *
     * @param strContent 要打印的字符串。
     * @param X          图元起始 X 坐标。
     * @param Y          图元起始 Y 坐标。
     * @param Width      图元宽度。
     * @param Height     图元高度。
     * @param fontHeight 默认字体大小。
     * @param fontStyle  默认字体风格，参见 {@link FontStyle}。
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawRichText(String strContent, int X, int Y, int Width, int Height, int fontHeight, int fontStyle);

    /**
     * 绘制一维条形码。
     *
     * @param strContent      条形码内容。
     * @param X               图元起始 X 坐标。
     * @param Y               图元起始 Y 坐标。
     * @param Width           条形码宽度。
     * @param Height          条形码高度。
     * @param barcodeType     条形码类型，参见 {@link BarcodeType1D}。
     * @param itemOrientation 条形码打印方向。
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int draw1DBarcode(String strContent, int X, int Y, int Width, int Height, int barcodeType, int itemOrientation);

    /**
     * 同 {@link #draw1DBarcode(String, int, int, int, int, int, int)}，不指定条形码类型和打印方向。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int draw1DBarcode(String strContent, int X, int Y, int Width, int Height);

    /**
     * 绘制二维码。
     *
     * @param strContent 二维码内容。
     * @param X          图元起始 X 坐标。
     * @param Y          图元起始 Y 坐标。
     * @param Width      二维码宽度。
     * @param Height     二维码高度。
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int draw2DQRCode(String strContent, int X, int Y, int Width, int Height);

    /**
     * 同 {@link #draw2DQRCode(String, int, int, int, int)}，宽高相同。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int draw2DQRCode(String strContent, int X, int Y, int WidthAndHeight);

    /**
     * 绘制 PDF417 二维条形码。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int draw2DPdf417(String strContent, int X, int Y, int Width, int Height);

    /**
     * 绘制矩形框。
     *
     * @param LineThickness 矩形框的线条宽度。
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawRectangle(int X, int Y, int Width, int Height, int LineThickness);

    /**
     * 绘制填充矩形。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawFillRectangle(int X, int Y, int Width, int Height);

    /**
     * 绘制圆角矩形框。
     *
     * @param BevelWidth  圆角椭圆的宽。
     * @param BevelHeight 圆角椭圆的高。
     * @param LineWidth   圆角矩形框的线条宽度。
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawRoundRectangle(int X, int Y, int Width, int Height, int BevelWidth, int BevelHeight, int LineWidth);

    /**
     * 绘制圆角矩形框。
     *
     * @param BevelWidth  圆角椭圆的宽。
     * @param BevelHeight 圆角椭圆的高。
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawRoundRectangle(int X, int Y, int Width, int Height, int BevelWidth, int BevelHeight);

    /**
     * 绘制填充圆角矩形。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawFillRoundRectangle(int X, int Y, int Width, int Height, int BevelWidth, int BevelHeight);

    /**
     * 绘制填充圆角矩形。
     *
     * @param BevelWidth 圆角的宽高。
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawFillRoundRectangle(int X, int Y, int Width, int Height, int BevelWidth);

    /**
     * 绘制椭圆。
     *
     * @param LineThickness 椭圆线条宽度。
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawEllipse(int X, int Y, int Width, int Height, int LineThickness);

    /**
     * 绘制椭圆。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawEllipse(int X, int Y, int Width, int Height);

    /**
     * 绘制填充椭圆。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawFillEllipse(int X, int Y, int Width, int Height);

    /**
     * 绘制填充圆。
     *
     * @param Diameter 圆形的直径。
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawFillEllipse(int X, int Y, int Diameter);

    /**
     * 绘制线条。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawLine(int X, int Y, int Length, int LineWidth, int LineStyle);

    /**
     * 绘制虚线。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawDashLine(int point1Y, int point1X, int point2Y, int lineWidth, int lineSpacing, int[] text, int dashPattern);

    /**
     * 绘制虚线。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawDashLine(int point1Y, int point1X, int point2Y, int point2X, int lineThickness, int lineSpacing, int phase);

    /**
     * 绘制虚线。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawDashLine(int point1Y, int point1X, int point2Y, int point2X, int lineThickness, int lineSpacing, int phase, int pattern, int dashPattern);

    /**
     * 绘制图片文件。
     *
     * @param imagePath 图片文件路径。
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawImage(String imagePath, int X, int Y, int Width, int Height, int itemOrientation);

    /**
     * 同 {@link #drawImage(String, int, int, int, int, int)}，不指定尺寸和方向。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawImage(String imagePath, int X, int Y);

    /**
     * 同 {@link #drawImage(String, int, int, int, int, int)}，不指定方向。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawImage(String imagePath, int X, int Y, int Width, int Height);

    /**
     * This has the same parameter layout as the InputStream drawBitmap below, but takes an
     * in-memory Bitmap.
     */
    public int drawBitmap(Bitmap image, int X, int Y, int Width, int Height, int itemOrientation);

    /**
     * As with the InputStream overloads, the shorter forms drop size and orientation, or
     * orientation only.
     */
    public int drawBitmap(Bitmap image, int X, int Y);

    public int drawBitmap(Bitmap image, int X, int Y, int Width, int Height);

    /**
     * 绘制数据流中的图片。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawBitmap(java.io.InputStream image, int X, int Y, int Width, int Height, int itemOrientation);

    /**
     * 同 {@link #drawBitmap(java.io.InputStream, int, int, int, int, int)}，不指定尺寸和方向。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawBitmap(java.io.InputStream image, int X, int Y);

    /**
     * 同 {@link #drawBitmap(java.io.InputStream, int, int, int, int, int)}，不指定方向。
     *
     * @return 函数执行出错的情况下，将返回错误代码，参见{@link ResultCode}。
     */
    public int drawBitmap(java.io.InputStream image, int X, int Y, int Width, int Height);

    /**
     * 设置背景。
     *
     * @param color 背景颜色。
     */
    public void setBackground(int color);

}
