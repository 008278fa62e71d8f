/*
 * Renders label page content into a shared static page bitmap. startPage allocates a white
 * ARGB_8888 bitmap of the page size and binds it to the caller's canvas. The draw methods then
 * paint black text, barcodes, QR codes, images and shapes onto that canvas. Most of them wrap any
 * rotation in save/restore, so one element's transform does not carry over to the next. endPage
 * hands back the bitmap, rotated when the page direction is not zero, and returns null until
 * startPage has succeeded once, so calls must run start, draw, end. marginError is a standalone
 * bounds check that takes the page size and direction as arguments.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

public class CommonDraw {

    private static final String TAG = "CommonDraw";

    /**
     * A drawBitmap width or height exactly equal to this value means "not given", so that size is
     * derived from the other one or from the bitmap itself.
     */
    private final static double MIN_PARAMETER = 0;

    /**
     * Alignment codes shared by text and barcodes: 1 is center, 2 is right. drawText treats any
     * other value as left, and drawBarCode rewrites values outside 0..2 to 0 before use.
     */
    private final static int ALIGN_CENTER = 1;
    private final static int ALIGN_RIGHT = 2;

    /**
     * Static page bitmap written by startPage and read by endPage. Because it is static, only one
     * page can be in progress at a time across all callers, and each successful startPage replaces
     * it.
     */
    private static Bitmap mPageBitmap;

    /**
     * 创建画板
     *
     * @param canvas
     * @param pageWidth
     * @param pageHeight
     * @param pageDirection 打印页方向
     */
    public static void startPage(Canvas canvas, int pageWidth, int pageHeight, int pageDirection) {
        // A non-positive dimension returns before anything changes. The canvas keeps its old
        // binding and the previous page bitmap stays in place, so a following endPage would return
        // that earlier page.
        if (pageWidth <= 0 || pageHeight <= 0) {
            return;
        }
        // Every direction, including values not listed, allocates the bitmap at the unrotated page
        // size. Rotation by pageDirection is applied only later, in endPage.
        switch (pageDirection) {
            case 90:
            case 180:
            case 270:
            case 0:
            default:
                mPageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                break;
        }

        // Binding the canvas makes every later draw call on it land in mPageBitmap. The white fill
        // is needed because a freshly created ARGB_8888 bitmap starts fully transparent rather
        // than white.
        canvas.setBitmap(mPageBitmap);
        canvas.drawColor(Color.WHITE);
    }

    /**
     * 绘制文字
     *
     * @param canvas
     * @param text          要绘制内容
     * @param left          左边坐标
     * @param top           顶部坐标
     * @param textWidth     文字域宽度
     * @param textHeight    文字域高度
     * @param textSize      文字大小
     * @param textSpace     文字间距
     * @param lineSpace     行间距
     * @param textStyle     文字样式
     * @param align         对齐方式
     * @param angle         旋转角度
     * @param isAutoShrink  是否自动缩小
     * @param fontPath      文件路径
     */
    public static void drawText(Canvas canvas, String text, double left, double top, double textWidth, double textHeight, double textSize
                                , double textSpace, float lineSpace, byte textStyle, int align, int angle, boolean isAutoShrink, String fontPath) {
        // A text box with no positive width or height draws nothing.
        if (textHeight <= 0 || textWidth <= 0) {
            return;
        }
        // Floor for the auto-shrink loop; text is never shrunk below this size.
        final int MIN_TEXT_SIZE = 16;

        // 画笔配置
        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        // With anti-aliasing and dithering off, glyph edges stay pure black on white instead of
        // being blended with gray pixels.
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setHinting(Paint.HINTING_ON);
        Typeface typeface = Typeface.DEFAULT;
        // The font file is used only when FontUtil reports it present; otherwise the default
        // typeface stays.
        if (FontUtil.isHasFontFamilyFile(fontPath)) {
            typeface = Typeface.createFromFile(fontPath);
        }
        paint.setTypeface(typeface);

        boolean isBold = false;
        boolean isSkewed = false;
        boolean isUnderlined = false;

        // textStyle is a bit mask: 0x01 bold, 0x02 slant, 0x04 underline. For example 5
        // (0x01|0x04) gives bold underlined text, and 0 leaves the plain style.
        if ((textStyle & 0x01) == 1) {
            isBold = true;
        }
        if ((textStyle & 0x02) == 2) {
            isSkewed = true;
        }
        if ((textStyle & 0x04) == 4) {
            isUnderlined = true;
        }

        if (isBold) {
            paint.setFakeBoldText(true);
        }
        if (isSkewed) {
            paint.setTextSkewX(-0.25f); //参数为负数时文字向右倾，为正数时向左
        }
        if (isUnderlined) {
            paint.setUnderlineText(true);
        }

        // Letter spacing is applied only on API 21 and later, in ems as the platform defines it;
        // older devices ignore textSpace.
        paint.setTextSize((float) textSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            paint.setLetterSpacing((float) textSpace);
        }
        // mTextShowSize tracks the size during shrinking. A request below 16 is raised to 16 only
        // in this counter, while the paint keeps the smaller size; because the loop needs a value
        // above 16, such text is never shrunk.
        double mTextShowSize = textSize;

        /* 文字自适应缩小处理 */
        if (mTextShowSize < MIN_TEXT_SIZE) {
            mTextShowSize = MIN_TEXT_SIZE;
        }
        StaticLayout layout;
        if (isAutoShrink) {
            // Each pass wraps the text at textWidth with the current paint size and compares the
            // wrapped height with textHeight. Alignment does not change that height, so
            // ALIGN_NORMAL is enough for measuring. Example: size 20 whose layout is too tall
            // tries 19, 18, 17, 16 and stops at 16 even if still too tall.
            while (mTextShowSize > MIN_TEXT_SIZE && !(textHeight >= new StaticLayout(text, paint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0, true).getHeight())) {
                mTextShowSize -= 1;
                if (mTextShowSize <= MIN_TEXT_SIZE) {
                    mTextShowSize = MIN_TEXT_SIZE;
                }
                paint.setTextSize((float) mTextShowSize);
            }
            // Builds the drawn layout with the final shrunk paint. ALIGN_OPPOSITE is the right
            // edge for left-to-right text.
            switch (align) {
                case ALIGN_CENTER:
                    layout = new StaticLayout(text, paint, (int) textWidth, Layout.Alignment.ALIGN_CENTER, lineSpace, 0, true);
                    break;
                case ALIGN_RIGHT:
                    layout = new StaticLayout(text, paint, (int) textWidth, Layout.Alignment.ALIGN_OPPOSITE, lineSpace, 0, true);
                    break;
                case 0:
                default:
                    layout = new StaticLayout(text, paint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0, true);
                    break;
            }

            // 文字在文本框中垂直居中
            canvas.save();
            // Vertical centering: a layout shorter than the box is shifted down by half the gap,
            // so a box height of 100 with a layout of 40 starts at top + 30. A taller layout
            // starts at top and runs below the box.
            double textLayoutHeight = layout.getHeight();
            if (textLayoutHeight < textHeight) {
                canvas.translate((float) left, (float) (top + (textHeight - textLayoutHeight) / 2));
            } else {
                canvas.translate((float) left, (float) top);
            }
            //设置旋转角度
            if (angle != 0) {
                // The pivot is the layout centre in the translated coordinates, computed with
                // integer division, so a width of 101 pivots at x = 50. The layout width is
                // textWidth truncated to int.
                canvas.rotate(angle, layout.getWidth() / 2, layout.getHeight() / 2);
            }
            // 绘制文字
            layout.draw(canvas);
            // Restoring drops the translate and rotate so that later elements use the page's own
            // coordinates.
            canvas.restore();
        } else {
            // 截掉超出文字域宽度的文字
            int tPaintWidth = (int) paint.measureText(text);
            int tCurrentWidth = text.length();
            while (tPaintWidth > textWidth) {
                tCurrentWidth--;
                tPaintWidth = (int) paint.measureText(text.substring(0, tCurrentWidth));
            }
            switch (align) {
                case ALIGN_CENTER:
                    layout = new StaticLayout(text.substring(0, tCurrentWidth), paint, (int) textWidth, Layout.Alignment.ALIGN_CENTER, lineSpace, 0, true);
                    break;
                case ALIGN_RIGHT:
                    layout = new StaticLayout(text.substring(0, tCurrentWidth), paint, (int) textWidth, Layout.Alignment.ALIGN_OPPOSITE, lineSpace, 0, true);
                    break;
                case 0:
                default:
                    layout = new StaticLayout(text.substring(0, tCurrentWidth), paint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0, true);
                    break;
            }

            // 文字在文本框中垂直居中
            canvas.save();
            double textLayoutHeight = layout.getHeight();
            if (textLayoutHeight < textHeight) {
                canvas.translate((float) left, (float) (top + (textHeight - textLayoutHeight) / 2));
            } else {
                canvas.translate((float) left, (float) top);
            }
            //设置旋转角度
            if (angle != 0) {
                canvas.rotate(angle, layout.getWidth() / 2, layout.getHeight() / 2);
            }
            // 绘制文字
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * 创建文字-字体支持切换
     *
     * @param canvas
     * @param text
     * @param left
     * @param top
     * @param textWidth
     * @param textHeight
     * @param textSize
     * @param textSpace
     * @param lineSpace
     * @param textStyle
     * @param align
     * @param angle
     * @param isAutoShrink
     * @param font
     */
    public static void drawText(Canvas canvas, String text, double left, double top, double textWidth, double textHeight, double textSize
            , double textSpace, float lineSpace, byte textStyle, int align, int angle, boolean isAutoShrink, Typeface font) {
        // Same pipeline as the font-path overload, except the typeface is supplied directly by the
        // caller instead of being loaded from a file.
        if (textHeight <= 0 || textWidth <= 0) {
            return;
        }
        final int MIN_TEXT_SIZE = 16;

        // 画笔配置
        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setHinting(Paint.HINTING_ON);
        // The caller's Typeface is set on the paint as given, with no FontUtil check or fallback.
        Typeface typeface = font;
        paint.setTypeface(typeface);

        boolean isBold = false;
        boolean isSkewed = false;
        boolean isUnderlined = false;

        if ((textStyle & 0x01) == 1) {
            isBold = true;
        }
        if ((textStyle & 0x02) == 2) {
            isSkewed = true;
        }
        if ((textStyle & 0x04) == 4) {
            isUnderlined = true;
        }

        if (isBold) {
            paint.setFakeBoldText(true);
        }
        if (isSkewed) {
            paint.setTextSkewX(-0.25f); //参数为负数时文字向右倾，为正数时向左
        }
        if (isUnderlined) {
            paint.setUnderlineText(true);
        }

        paint.setTextSize((float) textSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            paint.setLetterSpacing((float) textSpace);
        }
        double mTextShowSize = textSize;

        /* 文字自适应缩小处理 */
        if (mTextShowSize < MIN_TEXT_SIZE) {
            mTextShowSize = MIN_TEXT_SIZE;
        }
        StaticLayout layout;
        if (isAutoShrink) {
            // The double textHeight is compared with the int layout height. The loop stops at the
            // first size whose wrapped height fits, or at 16.
            while (mTextShowSize > MIN_TEXT_SIZE && !(textHeight >= new StaticLayout(text, paint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0, true).getHeight())) {
                mTextShowSize -= 1;
                if (mTextShowSize <= MIN_TEXT_SIZE) {
                    mTextShowSize = MIN_TEXT_SIZE;
                }
                paint.setTextSize((float) mTextShowSize);
            }
            switch (align) {
                case ALIGN_CENTER:
                    layout = new StaticLayout(text, paint, (int) textWidth, Layout.Alignment.ALIGN_CENTER, lineSpace, 0, true);
                    break;
                case ALIGN_RIGHT:
                    layout = new StaticLayout(text, paint, (int) textWidth, Layout.Alignment.ALIGN_OPPOSITE, lineSpace, 0, true);
                    break;
                case 0:
                default:
                    layout = new StaticLayout(text, paint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0, true);
                    break;
            }

            // 文字在文本框中垂直居中
            canvas.save();
            // The centering offset is (textHeight - layoutHeight) / 2 in double arithmetic, so
            // half-pixel offsets survive until the float cast.
            double textLayoutHeight = layout.getHeight();
            if (textLayoutHeight < textHeight) {
                canvas.translate((float) left, (float) (top + (textHeight - textLayoutHeight) / 2));
            } else {
                canvas.translate((float) left, (float) top);
            }
            //设置旋转角度
            if (angle != 0) {
                canvas.rotate(angle, layout.getWidth() / 2, layout.getHeight() / 2);
            }
            // 绘制文字
            layout.draw(canvas);
            canvas.restore();
        } else {
            // 截掉超出文字域宽度的文字
            int tPaintWidth = (int) paint.measureText(text);
            int tCurrentWidth = text.length();
            while (tPaintWidth > textWidth) {
                tCurrentWidth--;
                tPaintWidth = (int) paint.measureText(text.substring(0, tCurrentWidth));
            }
            switch (align) {
                case ALIGN_CENTER:
                    layout = new StaticLayout(text.substring(0, tCurrentWidth), paint, (int) textWidth, Layout.Alignment.ALIGN_CENTER, lineSpace, 0, true);
                    break;
                case ALIGN_RIGHT:
                    layout = new StaticLayout(text.substring(0, tCurrentWidth), paint, (int) textWidth, Layout.Alignment.ALIGN_OPPOSITE, lineSpace, 0, true);
                    break;
                case 0:
                default:
                    layout = new StaticLayout(text.substring(0, tCurrentWidth), paint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0, true);
                    break;
            }

            // 文字在文本框中垂直居中
            canvas.save();
            double textLayoutHeight = layout.getHeight();
            if (textLayoutHeight < textHeight) {
                canvas.translate((float) left, (float) (top + (textHeight - textLayoutHeight) / 2));
            } else {
                canvas.translate((float) left, (float) top);
            }
            //设置旋转角度
            if (angle != 0) {
                canvas.rotate(angle, layout.getWidth() / 2, layout.getHeight() / 2);
            }
            // 绘制文字
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * 绘制条形码
     *
     * @param canvas
     * @param content           内容
     * @param barcodeFormat     条形码格式
     * @param left              左边坐标
     * @param top               顶部坐标
     * @param width             宽度
     * @param height            条码高度
     * @param space             间隔
     * @param fontSize          字符大小
     * @param align             对齐方式
     * @param angle             旋转角度
     * @param pageWidthByDotMM  页面宽度（打印机出纸方向）
     * @param pageHeightByDotMM 页面高度（打印机进纸方向）
     */
    public static void drawBarCode(Canvas canvas, String content, int barcodeFormat, double left, double top, int width, int height
            , int space, int fontSize, int align, int angle, int pageWidthByDotMM, int pageHeightByDotMM) {
        // A barcode with no positive width or height draws nothing.
        if (height <= 0 || width <= 0) {
            return;
        }
        // Each requested dimension must not exceed the longer page side. For example, on a 384 x
        // 240 page the limit is 384 for both, so a 400-wide barcode is skipped without any drawing
        // or error.
        if ((pageWidthByDotMM >= pageHeightByDotMM && (width <= pageWidthByDotMM && height <= pageWidthByDotMM))
                || (pageWidthByDotMM < pageHeightByDotMM && (width <= pageHeightByDotMM && height <= pageHeightByDotMM))) {
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(false);
            paint.setDither(false);

            //对齐方式超出范围时按0处理
            if (align < 0 || align > 2) {
                align = 0;
            }

            // The rotation pivot combines half the requested width with half the generated
            // bitmap's actual height. A width of 200 and a bitmap height of 80 at (10, 20) pivot
            // at (110, 60).
            int marginLeft = width / 2;
            float marginTop;

            // A null bitmap from the encoder skips drawing but still reaches the save below.
            Bitmap barcodeBitmap = generateBarCode(content, barcodeFormat, width, height, space, fontSize, align);
            if (barcodeBitmap != null) {
                marginTop = barcodeBitmap.getHeight() / 2f;
                canvas.save();
                canvas.rotate(angle, (float) (marginLeft + left), (float) (marginTop + top));
                canvas.drawBitmap(barcodeBitmap, (float) left, (float) top, paint);
                canvas.restore();
            }
            canvas.save();
        }
    }

    /**
     * Delegates straight to EncodeUtil, so callers can get a barcode bitmap without a page canvas.
     */
    public static Bitmap generateBarCode(String content, int barcodeFormat, int width, int height, int space, int fontSize, int align) {
        return EncodeUtil.createBarcode(content, barcodeFormat, width, height, space, fontSize, align);
    }

    /**
     * Passes an alignment string and left/top truncated to int to the other EncodeUtil overload,
     * so fractional coordinates lose their fraction.
     */
    public static Bitmap generateEmptyBarCode(String alignment, String content, int barcodeFormat, double left, double top, int width, int height
            , int space) {
        return EncodeUtil.createBarcode(alignment, content, barcodeFormat, (int) left, (int) top, width, height, space);
    }

    /**
     * 绘制二维码
     *
     * @param canvas               绘制画板
     * @param content              内容
     * @param leftOffset           左边坐标
     * @param topOffset            顶部坐标
     * @param size                 大小
     * @param angle                旋转角度
     */
    public static void drawQrCode(Canvas canvas, String content, double leftOffset, double topOffset,
                                  int size, int angle) {
        // A non-positive size or empty content draws nothing.
        if (size <= 0) {
            return;
        }
        if (TextUtils.isEmpty(content)) {
            return;
        }

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setDither(false);

        // Rotation is baked into the bitmap by generateQrCode, so the canvas itself is not
        // rotated. The position is truncated to whole pixels.
        Bitmap qrcodeBitmap = generateQrCode(content, size, angle);
        if (qrcodeBitmap != null) {
            canvas.drawBitmap(qrcodeBitmap, (int) leftOffset, (int) topOffset, paint);
        }
        canvas.save();
    }


    /**
     * EncodeUtil is called with a null third argument, and its result, null included, passes
     * through unchanged when angle is 0.
     */
    public static Bitmap generateQrCode(String content, int size, int angle) {
        Bitmap qrcodeBitmap = EncodeUtil.createQrCode(content, size, null);
        if (angle != 0) {
            // createBitmap with a rotation matrix returns a bitmap sized to the rotated bounds. A
            // 100 x 100 input keeps its size at 90 degrees but grows to about 142 x 142 at 45
            // degrees, which moves the visible code away from the drawn top-left corner.
            Matrix matrix = new Matrix();
            matrix.setRotate(angle);
            if (qrcodeBitmap != null) {
                qrcodeBitmap = Bitmap.createBitmap(qrcodeBitmap, 0, 0, qrcodeBitmap.getWidth(),
                        qrcodeBitmap.getHeight(), matrix, true);
            }
        }
        return qrcodeBitmap;
    }

    /**
     * 绘制bitmap
     *
     * @param canvas
     * @param bitmap     图片
     * @param left       左边坐标
     * @param top        顶部坐标
     * @param width      图片宽度
     * @param height     图片高度
     * @param drawRotate 旋转角度 0 ->360
     */
    public static void drawBitmap(Canvas canvas, Bitmap bitmap, double left, double top, double width, double height, int drawRotate) {
        // A null bitmap draws nothing and leaves the canvas state unchanged.
        if (bitmap == null) {
            return;
        }
        canvas.save();
        // Four cases based on the zero sentinel: both sizes zero draws the bitmap at natural size,
        // one zero derives it from the other by aspect ratio, and both given stretches it.
        // Negative sizes are not zero, so they fall into the later branches.
        if (width == MIN_PARAMETER && height == MIN_PARAMETER) {
            if (drawRotate != 0) {
                // The pivot uses integer halves of the bitmap size, so a 101-pixel-wide bitmap
                // pivots 50 pixels from left.
                canvas.rotate(drawRotate, (float) (left + bitmap.getWidth() / 2), (float) (top + bitmap.getHeight() / 2));
            }
            canvas.drawBitmap(bitmap, (int) left, (int) top, null);
        } else if (height != MIN_PARAMETER && width == MIN_PARAMETER) {
            // 按高度等比缩放
            double bitmapWidth = bitmap.getWidth() * (height / bitmap.getHeight());
            if (drawRotate != 0) {
                canvas.rotate(drawRotate, (float) (left + bitmapWidth / 2), (float) (top + height / 2));
            }
            // resizeImage receives sizes truncated to int, so a derived width of 99.6 becomes 99.
            canvas.drawBitmap(CommonBitmapUtil.resizeImage(bitmap, (int) bitmapWidth, (int) height), (int) left, (int) top, null);
        } else if (height == MIN_PARAMETER && width != MIN_PARAMETER) {
            // 按宽度等比缩放
            double bitmapHeight = bitmap.getHeight() * (width / bitmap.getWidth());
            if (drawRotate != 0) {
                canvas.rotate(drawRotate, (float) (left + width / 2), (float) (top + bitmapHeight / 2));
            }
            canvas.drawBitmap(CommonBitmapUtil.resizeImage(bitmap, (int) width, (int) bitmapHeight), (int) left, (int) top, null);
        } else {
            // With both sizes given, the aspect ratio is not preserved.
            if (drawRotate != 0) {
                canvas.rotate(drawRotate, (float) (left + width / 2), (float) (top + height / 2));
            }
            canvas.drawBitmap(CommonBitmapUtil.resizeImage(bitmap, (int) width, (int) height), (int) left, (int) top, null);
        }
        canvas.restore();
    }

    /**
     * 绘制实线
     *
     * @param canvas
     * @param startX    x轴开始点
     * @param startY    y轴开始点
     * @param stopX     x轴结束点
     * @param stopY     y轴结束点
     * @param lineWidth 线宽
     * @param angle     旋转角度
     */
    public static void drawLine(Canvas canvas, double startX, double startY, double stopX, double stopY
            , double lineWidth, int angle) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        // Although the style is FILL, drawLine always strokes with this width, centred on the line
        // from start to stop.
        paint.setStrokeWidth((float) lineWidth);
        paint.setDither(false);

        canvas.save();
        if (angle != 0) {
            canvas.rotate(angle, (float) ((startX + stopX) / 2), (float) ((startY + stopY) / 2));
            if (angle == 90) {
                canvas.translate((float) (lineWidth / 2), (float) (-lineWidth / 2));
            } else if (angle == 180) {
                canvas.translate(0, (float) (-lineWidth));
            } else if (angle == 270) {
                canvas.translate((float) (-lineWidth / 2), (float) (lineWidth / 2));
            }
        }
        canvas.drawLine((float) startX, (float) startY, (float) stopX, (float) stopY, paint);
        canvas.restore();
    }

    /**
     * 绘制虚线
     *
     * @param canvas
     * @param startX    x轴开始点
     * @param startY    y轴开始点
     * @param stopX     x轴结束点
     * @param stopY     y轴结束点
     * @param dashWidth 虚线中点长度
     * @param dashSpace 虚线中点间隔
     * @param lineWidth 线宽
     * @param angle     旋转角度
     */
    public static void drawLine(Canvas canvas, double startX, double startY, double stopX, double stopY
            , double dashWidth, double dashSpace, double lineWidth, int angle) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setStrokeWidth((float) lineWidth);
        paint.setDither(false);
        // The dash intervals are {dash, gap} with phase 0, so the pattern begins with a dash at
        // the start point. Values 4 and 2 give 4 drawn, 2 blank, and repeat.
        paint.setPathEffect(new DashPathEffect(new float[]{(float) dashWidth, (float) dashSpace},
                0));

        canvas.save();
        // Unlike the solid line, rotate runs even at angle 0, where it changes nothing. The
        // right-angle shifts match the solid version.
        canvas.rotate(angle, (float) ((startX + stopX) / 2), (float) ((startY + stopY) / 2));
        if (angle == 90) {
            canvas.translate((float) (lineWidth / 2), (float) (-lineWidth / 2));
        } else if (angle == 180) {
            canvas.translate(0, (float) (-lineWidth));
        } else if (angle == 270) {
            canvas.translate((float) (-lineWidth / 2), (float) (lineWidth / 2));
        }
        canvas.drawLine((float) startX, (float) startY, (float) stopX, (float) stopY, paint);
        canvas.restore();
    }

    /**
     * 绘制直线矩形
     *
     * @param canvas
     * @param left      左边坐标
     * @param top       顶部坐标
     * @param width     矩形宽度
     * @param height    矩形高度
     * @param lineWidth 线宽
     * @param angle     旋转角度
     * @param dashFlag  1=填充 其它=描边
     */
    public static void drawRectangle(Canvas canvas, double left, double top, double width, double height
            , double lineWidth, int angle, int dashFlag) {
        // A rectangle with no positive width or height draws nothing.
        if (height <= 0 || width <= 0) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Here only 1 fills and every other value outlines. The round-rect, circle and oval
        // methods use the opposite test (0 outlines, others fill), so a dashFlag of 2 outlines
        // here but fills there.
        if (dashFlag == 1) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);

        canvas.save();
        if (angle != 0) {
            // Rotation about the rectangle centre keeps it in place while turning.
            canvas.rotate(angle, (float) (left + width / 2), (float) (top + height / 2));
        }
        // The stroke is centred on the rectangle edge, so half of lineWidth extends outside the
        // left/top/width/height box.
        canvas.drawRect((float) left, (float) top, (float) (left + width), (float) (top + height)
                , paint);
        canvas.restore();
    }

    /**
     * 绘制虚线矩形
     *
     * @param canvas
     * @param left      左边坐标
     * @param top       顶部坐标
     * @param width     矩形宽度
     * @param height    矩形高度
     * @param dashWidth 虚线中点长度
     * @param dashSpace 虚线中点间隔
     * @param lineWidth 线宽
     * @param angle     旋转角度
     * @param dashFlag  1=填充 其它=描边
     */
    public static void drawRectangle(Canvas canvas, double left, double top, double width, double height
            , double dashWidth, double dashSpace, double lineWidth, int angle, int dashFlag) {
        if (height <= 0 || width <= 0) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Values other than 0 and 1 are normalised to 0, so this dashed version outlines for them,
        // as the solid rectangle does.
        if (dashFlag != 1 && dashFlag != 0) {
            dashFlag = 0;
        }
        if (dashFlag == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);
        // Phase 0 starts the dash pattern at the first point of the rectangle path.
        paint.setPathEffect(new DashPathEffect(new float[]{(float) dashWidth, (float) dashSpace},
                0));

        canvas.save();
        if (angle != 0) {
            canvas.rotate(angle, (float) (left + width / 2), (float) (top + height / 2));
        }
        canvas.drawRect((float) left, (float) top, (float) (left + width), (float) (top + height)
                , paint);
        canvas.restore();
    }

    /**
     * 绘制直线圆角矩形
     *
     * @param canvas
     * @param left        左边坐标
     * @param top         顶部坐标
     * @param width       矩形宽度
     * @param height      矩形高度
     * @param radius      圆角半径
     * @param lineWidth   线宽
     * @param angle       旋转角度
     * @param dashFlag    0=描边 其它=填充
     */
    public static void drawRoundRect(Canvas canvas, double left, double top, double width, double height
            , double radius, double lineWidth, int angle, int dashFlag) {
        if (height <= 0 || width <= 0) {
            return;
        }

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // 0 outlines the shape; any other value fills and strokes it.
        if (dashFlag == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);

        canvas.save();
        if (angle != 0) {
            canvas.rotate(angle, (float) (left + width / 2), (float) (top + height / 2));
        }
        // The same radius is used for both corner axes, so the corners are circular arcs rather
        // than elliptical ones.
        canvas.drawRoundRect(new RectF((float) left, (float) top, (float) (left + width)
                , (float) (top + height)), (float) radius, (float) radius, paint);
        canvas.restore();
    }

    /**
     * 绘制虚线圆角矩形
     *
     * @param canvas
     * @param left        左边坐标
     * @param top         顶部坐标
     * @param width       矩形宽度
     * @param height      矩形高度
     * @param radius      圆角半径
     * @param dashWidth   虚线中点长度
     * @param dashSpace   虚线中点间隔
     * @param lineWidth   线宽
     * @param angle       旋转角度
     * @param dashFlag    0=描边 其它=填充
     */
    public static void drawRoundRect(Canvas canvas, double left, double top, double width, double height
            , double radius, double dashWidth, double dashSpace, double lineWidth, int angle, int dashFlag) {
        // Same as the solid rounded rectangle, apart from the dash pattern on the paint.
        if (height <= 0 || width <= 0) {
            return;
        }

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        if (dashFlag == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);
        paint.setPathEffect(new DashPathEffect(new float[]{(float) dashWidth, (float) dashSpace},
                0));

        canvas.save();
        if (angle != 0) {
            canvas.rotate(angle, (float) (left + width / 2), (float) (top + height / 2));
        }
        canvas.drawRoundRect(new RectF((float) left, (float) top, (float) (left + width)
                , (float) (top + height)), (float) radius, (float) radius, paint);
        canvas.restore();
    }

    /**
     * 绘制直线圆形
     *
     * @param canvas
     * @param centerOffsetX 圆点x轴方向偏移
     * @param centerOffsetY 圆点y轴方向偏移
     * @param radius        圆半径
     * @param lineWidth     线宽
     * @param dashFlag      0=描边 其它=填充
     */
    public static void drawCircle(Canvas canvas, double centerOffsetX, double centerOffsetY, double radius
            , double lineWidth, int dashFlag) {
        // A non-positive radius draws nothing.
        if (radius <= 0) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        if (dashFlag == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);

        // There is no angle parameter, so the circle is drawn directly at its centre without
        // touching the canvas matrix.
        canvas.drawCircle((float) (centerOffsetX), (float) (centerOffsetY), (float) (radius), paint);
        canvas.save();
    }

    /**
     * 绘制虚线圆形
     *
     * @param canvas
     * @param centerOffsetX 圆点x轴方向偏移
     * @param centerOffsetY 圆点y轴方向偏移
     * @param radius        圆半径
     * @param dashWidth     虚线中点长度
     * @param dashSpace     虚线中点间隔
     * @param lineWidth     线宽
     * @param dashFlag      0=描边 其它=填充
     */
    public static void drawCircle(Canvas canvas, double centerOffsetX, double centerOffsetY, double radius
            , double dashWidth, double dashSpace, double lineWidth, int dashFlag) {
        // Same fill rule as the solid circle; only the dash pattern is added.
        if (radius <= 0) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        if (dashFlag == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);
        paint.setPathEffect(new DashPathEffect(new float[]{(float) dashWidth, (float) dashSpace},
                0));

        canvas.drawCircle((float) (centerOffsetX), (float) (centerOffsetY), (float) (radius), paint);
        canvas.save();
    }

    /**
     * 绘制直线椭圆
     *
     * @param canvas
     * @param left         左边坐标
     * @param top          顶部坐标
     * @param width        宽度
     * @param height       高度
     * @param lineWidth    线宽
     * @param angle        旋转角度
     * @param dashFlag     0=描边 其它=填充
     */
    public static void drawOval(Canvas canvas, double left, double top, double width, double height,
                                double lineWidth, int angle, int dashFlag) {
        // An oval with no positive width or height draws nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        if (dashFlag == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);

        canvas.save();
        if (angle != 0) {
            canvas.rotate(angle, (float) (left + width / 2), (float) (top + height / 2));
        }
        // The oval is inscribed in the box, so equal width and height give a circle of diameter
        // width.
        canvas.drawOval(new RectF((float) left, (float) top, (float) (left + width), (float) (top + height))
                , paint);
        canvas.restore();
    }

    /**
     * 绘制虚线椭圆
     *
     * @param canvas
     * @param left         左边坐标
     * @param top          顶部坐标
     * @param width        宽度
     * @param height       高度
     * @param dashWidth    虚线中点长度
     * @param dashSpace    虚线间距
     * @param lineWidth    线宽
     * @param angle        旋转角度
     * @param dashFlag     0=描边 其它=填充
     */
    public static void drawOval(Canvas canvas, double left, double top, double width, double height,
                                double dashWidth, double dashSpace, double lineWidth, int angle, int dashFlag) {
        // Same as the solid oval, with the dash intervals applied along its outline.
        if (width <= 0 || height <= 0) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        if (dashFlag == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);
        paint.setPathEffect(new DashPathEffect(new float[]{(float) dashWidth, (float) dashSpace},
                0));

        canvas.save();
        if (angle != 0) {
            canvas.rotate(angle, (float) (left + width / 2), (float) (top + height / 2));
        }
        canvas.drawOval(new RectF((float) left, (float) top, (float) (left + width), (float) (top + height))
                , paint);
        canvas.restore();
    }

    /**
     * 返回绘制图片
     *
     * @param pageWidth
     * @param pageHeight
     * @param pageDirection
     * @return
     */
    public static Bitmap endPage(int pageWidth, int pageHeight, int pageDirection) {
        // Returns null when no startPage call has ever succeeded.
        Bitmap resultBitmap = null;
        if (mPageBitmap != null) {
            // pageWidth and pageHeight must not exceed the stored bitmap's size, or createBitmap
            // throws IllegalArgumentException. At 90 or 270 degrees the result has its dimensions
            // swapped, so 384 x 240 becomes 240 x 384.
            if (pageDirection != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(pageDirection);
                resultBitmap = Bitmap.createBitmap(mPageBitmap, 0, 0, pageWidth, pageHeight,
                        matrix, true);
            } else {
                // At direction 0 the returned object is the shared page bitmap itself, so drawing
                // on a canvas still bound to it keeps changing the result. Nonzero directions
                // produce a separate bitmap.
                resultBitmap = mPageBitmap;
            }
        }
        return resultBitmap;
    }

    /**
     * 异常打印检测 否：正常打印 是：异常打印
     *
     * @param marginLeft
     * @param marginTop
     * @param width
     * @param height
     * @param pageDirection
     * @param pageWidth
     * @param pageHeight
     * @return
     */
    public static boolean marginError(int pageDirection, int marginLeft, int marginTop, int width, int height,
                                      int pageWidth, int pageHeight) {
        // Returns true (error) as soon as any margin or size is negative.
        if (marginLeft < 0 || marginTop < 0 || width < 0 || height < 0) {
            return true;
        }
        // At 90 or 270 degrees the right edge is checked against pageWidth and the bottom edge
        // against pageHeight; at 0 or 180 the page sides are swapped. Example at 0 degrees with a
        // 384 x 240 page: marginLeft 200 plus width 50 is 250, which is at least 240, so it is an
        // error. Reaching an edge exactly also counts.
        if (pageDirection == 90 || pageDirection == 270) {
            return ((marginLeft + width) >= pageWidth) || ((marginTop + height) >= pageHeight);
        } else if (pageDirection == 0 || pageDirection == 180) {
            return ((marginLeft + width) >= pageHeight) || ((marginTop + height) >= pageWidth);
        } else {
            // Any other direction, such as 45, passes once the negative checks pass.
            return false;
        }
    }
}
