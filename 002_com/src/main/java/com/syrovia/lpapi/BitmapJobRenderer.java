package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.syrovia.barcode.writer.EncodeResult;
import com.syrovia.barcode.writer.AbstractBarcodeWriter;
import com.syrovia.barcode.writer.LinearBarcodeWriter;
import com.syrovia.barcode.writer.QrCodeWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.pdf417.PDF417Writer;
import com.syrovia.common.AssetFiles;
import com.syrovia.common.Logger;
import com.syrovia.printer.IDzPrinter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * {@link IAtBitmap} 实现类，将打印内容绘制到 Bitmap 页面中
 */
public final class BitmapJobRenderer implements IAtBitmap {

    static {
        // Looks up the logger named LPAPI once, when the class loads; the returned logger is not
        // kept in a field.
        Logger.getLogger("LPAPI");
    }

    /**
     * Source of the device DPI read in initJob; with a null printer the job uses 203 dpi instead.
     */
    private final IDzPrinter mPrinter;

    public BitmapJobRenderer(IDzPrinter printer) {
        this.mPrinter = printer;
    }

    /**
     * 下载图片
     */
    private Bitmap downloadBitmap(String imageUrl) {
        // The one-element array carries the result and is also the monitor waited on. The thread
        // is started while this method holds rtn's monitor, so code that must synchronize on rtn
        // to call notify cannot run until wait() releases it. The method returns whatever rtn[0]
        // holds when the wait ends, or null if nothing was stored.
        final Bitmap[] rtn = new Bitmap[1];
        BitmapDownloadThread bitmapDownloadThread = new BitmapDownloadThread(this, imageUrl, rtn);
        try {
            synchronized (rtn) {
                bitmapDownloadThread.start();
                rtn.wait();
            }
        } catch (Exception e) {
            // An interrupt or other failure is only printed. The method then returns rtn[0],
            // possibly null, and drawImage turns a null into code 7.
            e.printStackTrace();
        }

        return rtn[0];
    }

    /**
     * 按字体文件名查找并加载字体，失败时返回 null
     */
    private static Typeface loadTypeface(String fontName) {
        // AssetFiles resolves the name to a file path. A null path, or any Throwable from
        // Typeface.createFromFile, returns null so that createPaint can move on to its next
        // fallback font.
        String fontPath = AssetFiles.getAssetPath(fontName, 5601);
        if (fontPath != null) {
            try {
                return Typeface.createFromFile(fontPath);
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 生成 anti alias, filter bitmap, subpixel text 的画笔
     *
     * @return 画笔
     */
    private Paint createPaint() {
        // Builds a paint with a typeface that is never null. The FONT_NAME draw parameter is tried
        // first, then three bundled font file names in order, and finally Typeface.DEFAULT.
        Paint tPaint = new Paint();
        Typeface tTypeface = null;
        // The cast requires a FONT_NAME value stored through setDrawParam to be a String; any
        // other type throws ClassCastException here.
        String tFontName = (String) drawParams.get("FONT_NAME");
        if (!TextUtils.isEmpty(tFontName)) {
            // A name without a dot gets .ttf appended, so myfont becomes myfont.ttf. A name that
            // already has an extension, such as myfont.otf, is used as it is.
            if (tFontName.indexOf(46) < 0) {
                tFontName += ".ttf";
            }

            tTypeface = loadTypeface(tFontName);
        }

        if (tTypeface == null) {
            tTypeface = loadTypeface("黑体.ttf");
        }

        if (tTypeface == null) {
            tTypeface = loadTypeface("SIMHEI.ttf");
        }

        if (tTypeface == null) {
            tTypeface = loadTypeface("FONT.ttf");
        }

        if (tTypeface == null) {
            tTypeface = Typeface.DEFAULT;
        }

        tPaint.setTypeface(tTypeface);
        tPaint.setAntiAlias(true);
        // Bitmap filtering is off, so scaled barcodes and images are sampled without smoothing.
        // The paint ends in STROKE style with opaque black; the fill and text paths switch to FILL
        // for one call and then set STROKE again.
        tPaint.setFilterBitmap(false);
        tPaint.setSubpixelText(true);

        tPaint.setDither(true);
        tPaint.setColor(-16777216);
        tPaint.setStyle(Style.STROKE);
        return tPaint;
    }

    /**
     * 初始化打印任务
     *
     * @return 0 表示成功，1 表示参数错误
     */
    private int initJob(int width, int height, int la, int rotation, int unit, String jobName) {
        // Rotation may be given as a quarter-turn index 0..3 or in degrees 0/90/180/270. Indices
        // are turned into degrees, so 2 becomes 180 and 3 becomes 270. Any other value returns 1
        // before any job state is touched.
        switch (rotation) {
            case 0:
            case 1:
            case 2:
            case 3:
                rotation = rotation * 90;
                break;
            case 90:
            case 180:
            case 270:
                break;
            default:
                return 1;
        }

        if (width > 0 && height > 0 && la >= 0) {
            if (unit != 1 && unit != 0) {
                return 1;
            } else {
                // Drops the previous job before any field is replaced. Its pages are recycled
                // unless getJobPages has already handed them to a caller.
                releaseJob();
                if (mPrinter != null) {
                    this.deviceDPI = this.mPrinter.getPrinterInfo().deviceDPI;
                } else {
                    this.deviceDPI = 203;
                }

                // Dots per millimetre come from the DPI: 203 / 25.4 ≈ 7.992, so a width of 5000
                // (50 mm) in unit mode 1 becomes about 399.6 dots.
                this.dotsPerMm = (float) this.deviceDPI / 25.4F;
                this.unitMode = unit;
                this.pageHeight = this.toDots(height);
                this.pageWidth = this.toDots(width);
                this.jobRotation = rotation;
                this.jobName = jobName;
                this.canvas = new Canvas();
                this.paint = this.createPaint();
                // The page list starts empty. The first startPage, whether called directly or
                // through a draw call, appends a bitmap.
                this.pages = new LinkedList();
                this.pageOffset = this.toDots(la);
                // jobActive stays set until endJob or releaseJob clears it, and while it is set
                // getJobPages returns 8 instead of the pages.
                this.jobActive = true;
                return 0;
            }
        } else {
            return 1;
        }
    }

    /**
     * 释放打印图像相关的资源
     */
    private void releaseJob() {
        // Recycles each page only if the caller has not taken the pages through getJobPages.
        // Bitmaps that were handed out belong to the caller from then on.
        if (this.pages != null) {
            if (!this.pagesReturned) {
                Iterator iterator = this.pages.iterator();

                while (iterator.hasNext()) {
                    Bitmap tBitmap = (Bitmap) iterator.next();
                    tBitmap.recycle();
                }
            }

            this.pages = null;
        }

        // Clearing the flag lets the next job's pages be recycled again.
        this.pagesReturned = false;
        this.canvas = null;
        this.paint = null;
        this.pageOpen = false;
        this.jobActive = false;
    }

    /**
     * 上一个任务结束后重置参数
     */
    private void resetState() {
        // Unlike releaseJob alone, this also clears jobStarted, so a later endPage treats any new
        // page as part of an implicit job and ends it.
        releaseJob();
        this.jobStarted = false;
    }

    /**
     * 创建一个空白的图片
     *
     * @param color 背景色
     */
    private static Bitmap createBlankBitmap(int width, int heigh, Config config, int color) {
        // The fill colour 0 is fully transparent in Android's ARGB ints. Text and markup blocks
        // pass 0, so only their glyphs cover the page when drawAligned draws the block onto it.
        Bitmap tRtn = Bitmap.createBitmap(width, heigh, config);
        Canvas tCanvas = new Canvas(tRtn);
        tCanvas.drawColor(color);
        return tRtn;
    }

    /**
     * 返回一个数字，判断 res = rotation == 90 || rotation == 270 ? height : width
     */
    private static float pickByOrientation(float width, float height, int rotation) {
        // Returns the content width in the unrotated text frame. At 90 or 270 degrees the box's
        // height becomes that width: a 40x10 box at 90 gives 10, and at 0 it gives 40.
        return rotation != 90 && rotation != 270 ? width : height;
    }

    /**
     * 返回一个数字，判断 res = rotation == 90 || rotation == 270 ? width : height
     */
    private static float pickByOrientationInverse(float width, float height, int rotation) {
        // Counterpart that returns the other side of the box, so the same 40x10 box gives a
        // content height of 40 at 90 degrees and 10 at 0.
        return rotation != 90 && rotation != 270 ? height : width;
    }

    /**
     * 根据itemOrientation的值，把Bitmap旋转后按对齐方式绘制到当前的canvas中
     */
    private void drawAligned(Bitmap bitmap, float x, float y, float columnWidth, float rowHeight,
                             Paint paint) {
        // A null bitmap is ignored and nothing is drawn.
        if (bitmap != null) {
            float space = 0.0F;
            // Negative box sizes are clamped to 0. When the content is larger than the box, height
            // - width in the offset helpers becomes negative and moves the block up or left.
            columnWidth = columnWidth > 0.0F ? columnWidth : 0.0F;
            rowHeight = rowHeight > 0.0F ? rowHeight : 0.0F;
            // The block is rotated first, and the rotated bitmap's width and height feed the
            // alignment offsets.
            bitmap = rotateBitmap(bitmap, this.itemOrientation);
            // At 0 and 180 degrees horizontal alignment moves x and vertical alignment moves y. At
            // 90 and 270 the pairs are swapped, so alignment follows the text direction. For
            // example, at 0 with centre alignment, a 60-wide bitmap in a 100-wide box moves x
            // right by (100 - 60) / 2 = 20.
            switch (this.itemOrientation) {
                default:
                case 0:
                    x += this.horizontalOffset((float) bitmap.getWidth() + space, columnWidth);
                    y += this.verticalOffset((float) bitmap.getHeight() + space, rowHeight);
                    break;
                case 90:
                    x = x + this.verticalOffset((float) bitmap.getWidth() + space, columnWidth) + space;
                    y += this.horizontalOffset((float) bitmap.getHeight() + space, rowHeight);
                    break;
                case 180:
                    x += this.horizontalOffset((float) bitmap.getWidth() + space, columnWidth);
                    y = y + this.verticalOffset((float) bitmap.getHeight() + space, rowHeight) + space;
                    break;
                case 270:
                    x += this.verticalOffset((float) bitmap.getWidth() + space, columnWidth);
                    y += this.horizontalOffset((float) bitmap.getHeight() + space, rowHeight);
            }

            // Draws onto the canvas of the current page, so a caller must have run ensurePage
            // first.
            this.canvas.drawBitmap(bitmap, x, y, paint);
        }
    }

    /**
     * 开启新的画布（如果没有的话）
     */
    private int ensurePage() {
        // Reuses the open page when there is one. Otherwise startPage adds a page, first creating
        // a job if none is active, and its error code is passed back.
        return this.pages != null && this.pages.size() > 0 && this.pageOpen ? 0 : this.startPage();
    }

    /**
     * 根据传入指定的文本，经过排版操作后，把这些文本行绘制到画布canvas中来
     *
     * @param text            打印文本
     * @param x               打印X坐标，单位为 0.01 毫米或点，取决于单位模式
     * @param y               打印Y坐标，单位同上
     * @param columnWidth     区域宽度，0 表示按文本实际宽度
     * @param rowHeight       区域高度，大于0时文本总高度超出区域高度会缩小字体
     * @param font            字体大小，小于等于0时使用区域高度，单位同上
     * @param rowX2FontRatio  行间距与字高的比例
     * @param labelSepOnLine1 是否按冒号把每行拆分为标签和内容
     * @param autoNewLineForY 是否按区域宽度自动换行，否则文字超宽时横向压缩
     * @return 0是成功，其他为错误码
     */
    private int drawTextLines(String text, int x, int y, int columnWidth, int rowHeight,
                              int font, float rowX2FontRatio, boolean labelSepOnLine1, boolean autoNewLineForY) {
        // Guarantees that canvas and paint exist before the shared paint is styled below.
        int errorCode = this.ensurePage();
        if (errorCode != 0) {
            return errorCode;
        } else {
            // A negative line-spacing ratio is treated as 0, so rows are never packed closer than
            // the font's own height.
            if (rowX2FontRatio < 0.0F) {
                rowX2FontRatio = 0.0F;
            }

            // A font size of 0 or less takes the box height; in unit mode 1, rowHeight 500 with
            // font 0 draws 5 mm text. If both are 0, the check below returns 1.
            if (font <= 0) {
                font = rowHeight;
            }

            // 检查参数是否合法
            if (TextUtils.isEmpty(text) || columnWidth < 0 || rowHeight < 0 || font <= 0) {
                return 1;
            }

            // Box sizes are converted to dots and swapped for 90/270, so wrapping and shrinking
            // work in the unrotated text frame. drawAligned rotates the finished block later.
            float fColumnWidth = this.toDots(columnWidth);
            float fRowHeight = this.toDots(rowHeight);
            float fFontSize = this.toDots(font);
            float tRegionWidth = pickByOrientation(fColumnWidth, fRowHeight, this.itemOrientation);
            float tRegionHeight = pickByOrientationInverse(fColumnWidth, fRowHeight, this.itemOrientation);
            // 根据字体大小设置画笔
            this.paint.setStyle(Style.FILL);
            this.paint.setTextSize(fFontSize);
            FontMetrics tFontMetrics = this.paint.getFontMetrics();
            // Row height is the ascent-to-descent span plus that span times the ratio; a 30-dot
            // span with ratio 0.2 gives 36 dots per row.
            float tRowHeight = tFontMetrics.descent - tFontMetrics.ascent + (tFontMetrics.descent - tFontMetrics.ascent) * rowX2FontRatio;
            List<String[]> listDrawText;
            if (autoNewLineForY) {
                //按区域宽度自动换行
                listDrawText = wrapLines(text, tRegionWidth, this.paint, labelSepOnLine1);
            } else {
                //只按回车换行符拆分
                listDrawText = splitLines(text, this.paint, 3.4028235E38F, labelSepOnLine1);
            }

            // 区域高度大于0且文本总高度超出时，逐步缩小字体
            while (tRegionHeight > 0.0F && (float) listDrawText.size() * tRowHeight > tRegionHeight) {
                fFontSize *= 0.95F;
                this.paint.setTextSize(fFontSize);
                tFontMetrics = this.paint.getFontMetrics();
                tRowHeight = tFontMetrics.descent - tFontMetrics.ascent
                        + (tFontMetrics.descent - tFontMetrics.ascent) * rowX2FontRatio;
                if (autoNewLineForY) {
                    listDrawText = wrapLines(text, tRegionWidth, this.paint, labelSepOnLine1);
                } else {
                    listDrawText = splitLines(text, this.paint, 3.4028235E38F, labelSepOnLine1);
                }
            }

            // 看看当前打印是不是有标签，如果有标签则整理出最长的标签
            float tMaxLabelWidth;
            // With labels split off, the label column is as wide as the widest colon-terminated
            // label, so every value starts at the same x.
            if (labelSepOnLine1) {
                tMaxLabelWidth = measureWrappedWidth(text, this.paint, tRegionWidth);
            } else {
                tMaxLabelWidth = 0.0F;
            }

            // With no width limit, the region grows to the widest row's value plus the label
            // column. The region starts at 0 or below, so any measured row replaces it.
            if (tRegionWidth <= 0.0F) {
                // 区域宽度不限时，按文本实际宽度计算
                for (String[] str : listDrawText) {
                    float tItemWidth = (TextUtils.isEmpty(str[1]) ? 0.0F : this.paint.measureText(str[1])) + tMaxLabelWidth;
                    if (tItemWidth > tRegionWidth) {
                        tRegionWidth = tItemWidth;
                    }
                }
            }
            // The width left for values after the label column, used by centre and right alignment
            // when there are no labels.
            float tValueWidth = tRegionWidth - tMaxLabelWidth;
            // The block is cut down to the text's own height when the box height is unlimited or
            // larger than the text. drawAligned then uses vertical alignment to place the shorter
            // block inside the box.
            if (tRegionHeight <= 0.0F || (float) listDrawText.size() * tRowHeight < tRegionHeight) {
                tRegionHeight = (float) listDrawText.size() * tRowHeight;
            }
            //创建一个空白的图片
            Bitmap bitmap = createBlankBitmap(Math.round((float) Math.ceil(tRegionWidth)),
                    Math.round((float) Math.ceil(tRegionHeight)),
                    Config.ARGB_8888, 0);
            // The block's size is rounded up to whole pixels, so a 120.3 x 35.9-dot region gives a
            // 121 x 36 bitmap.
            Canvas canvas = new Canvas(bitmap);
            // Without wrapping, text that is too wide is squeezed horizontally only. 300 dots of
            // text in a 200-dot region scales x by about 0.667 while the glyph height stays the
            // same.
            if (!autoNewLineForY) {
                // 不换行时文字过宽则横向压缩
                float tAllTextWidth = measureColumnsWidth(listDrawText, this.paint);
                if (tAllTextWidth > tRegionWidth) {
                    float tTextXScale = tRegionWidth / tAllTextWidth;
                    canvas.scale(tTextXScale, 1.0F);
                }
            }

            // Each row draws its label and value on the baseline row × rowHeight − ascent. Ascent
            // is negative, so the tops of row 0's glyphs sit at y = 0.
            for (int i = 0; i < listDrawText.size(); ++i) {
                String[] str = listDrawText.get(i);
                float tItemCalLeft = 0.0F;
                float tItemCalWidth = 0.0F;
                float tMaxItemWidth1 = 0.0F;
                float tMaxItemWidth2 = 0.0F;
                String label = str[0];
                String value = str[1];
                if (!TextUtils.isEmpty(label)) {
                    tItemCalWidth = this.paint.measureText(label);
                }

                tMaxItemWidth2 = this.paint.measureText(value);
                // Alignment codes: 0 (default) puts each value right after the label column. 1
                // centres each label within the label column, or, without labels, centres the
                // value in the free width. 2 does the same flush right. With no labels and centre
                // alignment, an 80-dot value in a 200-dot width starts at 60.
                switch (this.itemHAlign) {
                    case 1:
                        if (tMaxLabelWidth > 0.0F) {
                            tItemCalLeft = (tMaxLabelWidth - tItemCalWidth) / 2.0F;
                            tMaxItemWidth1 = tMaxLabelWidth;
                        } else {
                            tMaxItemWidth1 = tMaxLabelWidth + (tValueWidth - tMaxItemWidth2) / 2.0F;
                        }
                        break;
                    case 2:
                        if (tMaxLabelWidth > 0.0F) {
                            tItemCalLeft = tMaxLabelWidth - tItemCalWidth;
                            tMaxItemWidth1 = tMaxLabelWidth;
                        } else {
                            tMaxItemWidth1 = tMaxLabelWidth
                                    + tValueWidth - tMaxItemWidth2;
                        }
                        break;
                    default:
                        tMaxItemWidth1 = tMaxLabelWidth;
                }

                // A value wider than the region would give a negative start; it is pinned to the
                // left edge instead.
                if (tItemCalLeft < 0.0F) {
                    tItemCalLeft = 0.0F;
                }

                if (tMaxItemWidth1 < 0.0F) {
                    tMaxItemWidth1 = 0.0F;
                }

                // Empty labels and empty values are skipped, so a row without a colon draws only
                // its value.
                if (!TextUtils.isEmpty(str[0])) {
                    canvas.drawText(str[0], tItemCalLeft, tRowHeight * (float) i - tFontMetrics.ascent, this.paint);
                }

                if (!TextUtils.isEmpty(str[1])) {
                    canvas.drawText(str[1], tMaxItemWidth1, tRowHeight * (float) i - tFontMetrics.ascent, this.paint);
                }
            }

            // Places and rotates the block at (x, y) using the unrotated box sizes. drawAligned
            // swaps their roles itself for 90/270.
            this.drawAligned(bitmap, this.toDots(x), this.toDots(y), fColumnWidth, fRowHeight, this.paint);
            // Puts back the STROKE style that createPaint sets as the shared paint's default.
            this.paint.setStyle(Style.STROKE);
            return 0;
        }
    }

    /**
     * 计算出所有字的总宽度
     */
    private static float measureTextWidth(String str, Paint paint) {
        // Null text measures as 0.
        if (str == null) {
            return 0;
        }
        float width = 0.0F;
        // Adds each character's advance. When the paint has a negative skew (italic) and the last
        // character is not a space, that character counts as its glyph bounds width plus 1
        // instead, which includes the slanted overhang.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            //单个字（最后的一个字符）
            if (i >= str.length() - 1 && paint.getTextSkewX() < 0.0F && c != ' ') {
                Rect rect = new Rect();
                paint.getTextBounds(c + "", 0, 1, rect);
                width += rect.width() + 1;

            } else {
                float[] widths = new float[1];
                widths[0] = 0.0F;
                paint.getTextWidths(String.valueOf(c), widths);
                width += widths[0];
            }
        }
        return width;
    }

    /**
     * 计算标签列与内容列各自最大宽度之和
     */
    private static float measureColumnsWidth(Iterable<String[]> rows, Paint paint) {
        // Returns the widest label plus the widest value, which may come from different rows:
        // labels 40/60 and values 100/50 give 160. Null rows, or arrays shorter than two entries,
        // count as empty.
        if (rows == null) {
            return 0.0F;
        } else {
            float maxLabelWidth = 0.0F;
            float maxValueWidth = 0.0F;
            Iterator ite = rows.iterator();

            while (ite.hasNext()) {
                String[] row = (String[]) ite.next();
                if (row != null) {
                    String label = row.length > 0 ? row[0] : "";
                    String value = row.length > 1 ? row[1] : "";
                    float width = TextUtils.isEmpty(label) ? 0.0F : paint.measureText(label);
                    if (width > maxLabelWidth) {
                        maxLabelWidth = width;
                    }

                    width = TextUtils.isEmpty(value) ? 0.0F : paint.measureText(value);
                    if (width > maxValueWidth) {
                        maxValueWidth = width;
                    }
                }
            }

            return maxLabelWidth + maxValueWidth;
        }
    }

    /**
     * 计算出富文本的宽度
     */
    private static float measureRichTextWidth(String str, Paint paint) {
        // Measures markup text. A backslash followed by a style letter changes the paint and adds
        // no width. A backslash followed by any other character drops the backslash and measures
        // that character, so a doubled backslash counts as one. Style changes are applied to the
        // paint passed in, so styles carry over to later calls that share the same paint.
        if (str == null) {
            return 0;
        }
        float resultWidth = 0.0F;
        float widths = 0.0f;
        char c = ' ';
        boolean isRichTextIdentifier = false;
        float fLastSkewX = 0.0f;
        Paint tRichTextPaint = new Paint(paint);
        for (int i = 0; i < str.length(); i++) {
            char char0 = str.charAt(i);
            // The flag marks that the previous character was an unescaped backslash, which makes
            // this character either a style code or a literal.
            if (char0 == '\\' && !isRichTextIdentifier) {
                isRichTextIdentifier = true;
            } else {
                if (isRichTextIdentifier) {
                    isRichTextIdentifier = false;
                    if (isStyleCode(char0)) {
                        // When an italic run is closed by \r, the advance of the last slanted
                        // character is replaced by its bounds width. An advance of 20 with a
                        // bounds width of 23 adds 3.
                        if (fLastSkewX < 0.0f && c != ' '
                                && (char0 == 'r' || char0 == 'R')) {
                            Rect rect = new Rect();
                            tRichTextPaint.getTextBounds(c + "", 0, 1, rect);
                            resultWidth = resultWidth - widths + rect.width();
                            c = ' ';
                        }
                        applyStyleCode(char0, paint);
                        continue;
                    }
                }
                float[] textWidths = new float[1];
                textWidths[0] = 0.0f;
                paint.getTextWidths(String.valueOf(char0), textWidths);
                resultWidth += textWidths[0];
                widths = textWidths[0];
                fLastSkewX = paint.getTextSkewX();
                tRichTextPaint = new Paint(paint);
                c = char0;
            }
        }
        // Applies the same correction, plus one extra dot, when the text ends while still in
        // italic.
        if (fLastSkewX < 0.0f && c != ' ') {
            Rect tBoundRect = new Rect();
            paint.getTextBounds(c + "", 0, 1, tBoundRect);
            resultWidth = resultWidth - widths
                    + (tBoundRect.width() + 1);
        }
        return resultWidth;
    }

    /**
     * Maps markup letters to paint flags, without regard to case: b sets bold, i sets a -0.6 skew,
     * s sets strike-through, u sets underline, and r clears all four. Codes combine until an r,
     * and any other letter changes nothing.
     */
    private static void applyStyleCode(char styleCode, Paint paint) {
        switch (styleCode) {
            case 'B':
            case 'b':
                paint.setFakeBoldText(true);
                break;
            case 'I':
            case 'i':
                paint.setTextSkewX(-0.6F);
                break;
            case 'R':
            case 'r':
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0.0F);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                break;
            case 'S':
            case 's':
                paint.setStrikeThruText(true);
                break;
            case 'U':
            case 'u':
                paint.setUnderlineText(true);
        }
    }

    /**
     * 按回车换行符把文本拆分成行，并可按冒号把每行拆分为标签和内容
     * <p>
     * 返回一个数组列表，单个数组中有两个字符串，第一个为标签，第二个为对应的文字内容
     *
     * @param splitLabel 是否按冒号拆分出标签
     */
    private static List<String[]> splitLines(String s, Paint paint, float width, boolean splitLabel) {
        // Empty text gives an empty list, never null.
        List<String[]> listResult = new ArrayList();
        if (TextUtils.isEmpty(s)) {
            return listResult;
        } else {
            //把文本按照回车换行符分割，存放到数组中
            String[] lines = s.split("\n");
            // String.split drops trailing empty strings, so a final newline adds no row. A blank
            // line between two lines still becomes a row with an empty value.
            int lineCount = lines.length;
            //迭代拆分出来的每一行文本
            for (int lineIdx = 0; lineIdx < lineCount; ++lineIdx) {
                String item = lines[lineIdx];
                if (splitLabel) {
                    String[] result = new String[]{"", item};
                    //匹配查找出冒号的下标
                    int indexColon = item.indexOf(':');
                    int indexColonCN = item.indexOf("：");
                    // Takes whichever colon comes first, the ASCII one or the full-width one. A
                    // colon at index 0 does not count, so a line that starts with a colon and has
                    // no other colon gets no label.
                    if (indexColon > 0 && indexColonCN > 0) {
                        indexColon = indexColon > indexColonCN ? indexColonCN : indexColon;
                    } else if (indexColon <= 0) {
                        indexColon = indexColonCN;
                    }

                    //截取冒号及其之前的部分作为标签，如果标签宽度没有超过width，则拆分为标签与内容
                    if (indexColon > 0) {
                        // The label keeps its colon, so 'Name: Bob' splits into 'Name:' and '
                        // Bob'. The split is dropped, and the whole line stays a value, when the
                        // label alone is at least width wide; a width of 0 or less means no limit.
                        ++indexColon;
                        String label = item.substring(0, indexColon);
                        if (width <= 0.0F || paint.measureText(label) < width) {
                            result[0] = item.substring(0, indexColon);
                            result[1] = item.substring(indexColon);
                        }
                    }

                    listResult.add(result);
                } else {
                    //将文字存放到数据中去
                    String[] str = new String[]{"", item};
                    listResult.add(str);
                }
            }

            return listResult;
        }
    }

    /**
     * 测量各行标签部分的最大宽度
     */
    private static float measureWrappedWidth(String text, Paint paint, float columnWidth) {
        // Returns the widest label that splitLines finds at the given width. If no line has a
        // label, all labels are empty and the result is 0.
        if (TextUtils.isEmpty(text)) {
            return 0.0F;
        } else {
            float maxWidth = 0.0F;
            float width = 0.0F;
            List listDrawText = splitLines(text, paint, columnWidth, true);

            String[] str;
            // The for update step keeps the running maximum after each row's label has been
            // measured.
            for (Iterator ite = listDrawText.iterator(); ite.hasNext(); maxWidth = width > maxWidth ? width : maxWidth) {
                str = (String[]) ite.next();
                width = paint.measureText(str[0]);
            }

            return maxWidth;
        }
    }

    /**
     * 将文字自动换行，实际是截取字符串
     */
    private static List<String[]> wrapLines(String text, float columnWidth, Paint paint, boolean labelSepOnLine1) {
        // Returns null for empty text; both callers reject empty text before they get here.
        if (TextUtils.isEmpty(text)) {
            return null;
        } else {
            float tColumnWidth;
            if (columnWidth <= 0.0F) {
                //设置默认宽度，值为浮点型的最大数
                tColumnWidth = 3.4028235E38F;
            } else {
                tColumnWidth = columnWidth;
            }

            // With labels, the values get the column width minus the widest label: a 300-dot
            // column with an 80-dot label leaves 220.
            float tMaxlabelWidth = measureWrappedWidth(text, paint, tColumnWidth);
            float tContentWidth;
            if (labelSepOnLine1) {
                //设置区域宽度
                tContentWidth = tColumnWidth - tMaxlabelWidth;
            } else {
                tContentWidth = tColumnWidth;
            }

            // Each source line becomes one or more rows, and an empty line still becomes one row
            // with an empty value.
            List<String[]> tStringRegion = splitLines(text, paint, tColumnWidth, labelSepOnLine1);
            List<String[]> tStringShowList = new ArrayList();

            //按可用宽度把每一行内容拆成多行，标签只保留在第一行
            for (String[] tString : tStringRegion) {
                //tString[0] 标题，tString[1] 文字内容
                String label = tString[0];
                String content = tString[1];
                int start = 0;
                // Greedy wrap that measures the growing substring. When adding character offset
                // makes it too wide, the text before it is emitted and a new row starts at that
                // character. Only the first row of a line keeps the label; the rows after it get
                // an empty label.
                for (int offset = 0; offset < content.length(); ++offset) {
                    if (paint.measureText(content.substring(start, offset + 1)) > tContentWidth) {
                        tStringShowList.add(new String[]{label, content.substring(start, offset)});
                        label = "";
                        start = offset;
                    }
                }
                // Emits the remainder of the line, which can be empty.
                tStringShowList.add(new String[]{label, content.substring(start)});
            }

            return tStringShowList;
        }
    }


    /**
     * The letters accepted after a backslash; they match the cases in applyStyleCode.
     */
    private static boolean isStyleCode(char code) {
        return code == 'r' || code == 'R' || code == 'b' || code == 'B' || code == 'i'
                || code == 'I' || code == 's' || code == 'S' || code == 'u' || code == 'U';
    }

    /**
     * Wraps markup text without removing the markup. Backslashes and style codes are copied into
     * the line strings but add no width. A private copy of the paint follows the style changes, so
     * later characters are measured in their current style. Returns null only for null input.
     */
    private static List<String> wrapRichLines(String s, float wrapWidth, Paint paint) {
        if (s == null) {
            return null;
        } else {
            Paint tRichTextPaint = new Paint(paint);
            List<String> tStringShowList = new ArrayList();
            String tString = "";
            float tCurrentPackWidth = 0.0F;
            boolean isRichTextIdentifier = false;
            boolean isNewLine = true;

            for (int i = 0; i < s.length(); ++i) {
                char tShowChar = s.charAt(i);
                // A newline ends the current line. An empty line is kept only when the newline
                // comes at the start of the text or right after another newline.
                if (tShowChar == '\n') {
                    if (tString != null && !tString.equalsIgnoreCase("") || isNewLine) {
                        tStringShowList.add(tString);
                    }

                    tCurrentPackWidth = 0.0F;
                    tString = "";
                    isNewLine = true;
                } else {
                    isNewLine = false;
                    // An escaping backslash is copied into the output so that the drawing pass
                    // sees the same markup.
                    if (tShowChar == '\\' && !isRichTextIdentifier) {
                        tString = tString + tShowChar;
                        isRichTextIdentifier = true;
                    } else {
                        if (isRichTextIdentifier) {
                            isRichTextIdentifier = false;
                            if (isStyleCode(tShowChar)) {
                                tString = tString + tShowChar;
                                // Closing an italic run adds the skew overhang, textSize × |skew|;
                                // a 30-dot font at skew -0.6 adds 18 dots.
                                if (tRichTextPaint.getTextSkewX() < 0.0F && (tShowChar == 'r'
                                                                             || tShowChar == 'R')) {
                                    tCurrentPackWidth += tRichTextPaint.getTextSize()
                                                         * Math.abs(tRichTextPaint
                                            .getTextSkewX());
                                }

                                applyStyleCode(tShowChar, tRichTextPaint);
                                continue;
                            }
                        }

                        float[] tCharWidth = new float[1];
                        tCharWidth[0] = 0.0F;
                        tRichTextPaint.getTextWidths(String.valueOf(tShowChar), tCharWidth);
                        // A character that would overflow starts a new line. An empty line is
                        // never flushed, so a character wider than the whole width still gets a
                        // line of its own.
                        if (tCurrentPackWidth + tCharWidth[0] > wrapWidth) {
                            if (tString != null && !tString.equalsIgnoreCase("")) {
                                tStringShowList.add(tString);
                            }

                            tCurrentPackWidth = 0.0F;
                            tString = "";
                        }

                        tString = tString + tShowChar;
                        tCurrentPackWidth += tCharWidth[0];
                    }
                }
            }

            // Flushes the last line unless it is empty.
            if (tString != null && !tString.equalsIgnoreCase("")) {
                tStringShowList.add(tString);
            }

            return tStringShowList;
        }
    }

    /**
     * A zero width or height gives a square of the other size. Both 0, a negative size or an empty
     * string return 1; an encoding failure returns 2. type is BarcodeType2D.QR_CODE or PDF_417.
     */
    private int drawBarcode2D(String s, int x, int y, int width, int height, int type) {
        // Opens a page first, so a failing startPage code comes back before any argument check.
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else if (!TextUtils.isEmpty(s) && width >= 0 && height >= 0
                   && (width != 0 || height != 0)) {
            int widgthr = 0;
            int heightr = 0;
            // Builds a square when one side is 0: width 0 with height 500 becomes 500 x 500.
            if (width > 0 && height > 0) {
                widgthr = width;
                heightr = height;
            } else {
                widgthr = Math.max(width, height);
                heightr = widgthr;
            }

            float tWidth = this.toDots(widgthr);
            float tHeight = this.toDots(heightr);
            float tActualWidth = tHeight;
            float tActualHeight = tHeight;
            float dX = this.toDots(x);
            float dY = this.toDots(y);
            // Encodes at a requested size of 0 x 0, which gives the writer's smallest output. Any
            // type other than PDF_417 is drawn as QR.
            Bitmap code2d = type == BarcodeType2D.PDF_417 ? this.getMin2DPdf417(s) : this.getMin2DQRCode(s);
            if (code2d == null) {
                return 2;
            } else {
                // Only the barcode image's width is read, and it serves as the natural side for
                // both axes.
                float srcHeight = (float) code2d.getWidth();
                float distWidth = 0;
                float distHeight = 0;
                // The box is enlarged to at least the barcode's natural size.
                if (tWidth < srcHeight) {
                    tWidth = srcHeight;
                }

                if (tHeight < srcHeight) {
                    tHeight = srcHeight;
                }

                // Small boxes are held to whole multiples of the natural size. A side below 2x
                // uses 1x, a side below 2.5x uses 2x, and larger sides use the full box. With a
                // natural size of 25 dots, a 60-dot box gives 50 and a 70-dot box gives 70.
                if (tWidth < srcHeight * 2.0F) {
                    distWidth = srcHeight;
                } else if (tWidth < srcHeight * 2.5D) {
                    distWidth = srcHeight * 2.0F;
                } else {
                    distWidth = tWidth;
                }

                if (tHeight < srcHeight * 2.0F) {
                    distHeight = srcHeight;
                } else if (tHeight < srcHeight * 2.5D) {
                    distHeight = srcHeight * 2.0F;
                } else {
                    distHeight = tHeight;
                }

                // The smaller of the two sides is used for both, so the code is always drawn
                // square.
                tActualHeight = tActualWidth = distWidth < distHeight ? distWidth : distHeight;
                // Vertical alignment moves the square within the box: centre alignment with a box
                // of 80 and a code of 50 moves y down by 15.
                switch (this.itemVAlign) {
                    case 0:
                    default:
                        break;
                    case 1:
                        dY += (tHeight - tActualHeight) / 2.0F;
                        break;
                    case 2:
                        dY += tHeight - tActualHeight;
                }

                switch (this.itemHAlign) {
                    case 0:
                    default:
                        break;
                    case 1:
                        dX += (tWidth - tActualWidth) / 2.0F;
                        break;
                    case 2:
                        dX += tWidth - tActualWidth;
                }

                // The code is rotated after it has been placed, and the rotated image is scaled
                // into the same square rectangle.
                code2d = rotateBitmap(code2d, this.itemOrientation);
                this.canvas.drawBitmap(code2d, (Rect) null,
                        new RectF(dX, dY, dX + tActualWidth, dY + tActualHeight),
                        this.paint);
                return 0;
            }
        } else {
            return 1;
        }
    }

    /**
     * Returns how far content of length width shifts inside a box of length height under the
     * vertical alignment. Centre always uses (height − width) / 2. Top applies height − width only
     * at 90 and 180, and bottom only at 0 and 270, because rotation flips which edge is the top.
     * Bottom at 0 with content 30 in a box of 100 gives 70.
     */
    private float verticalOffset(float width, float height) {
        float offset = 0.0F;
        switch (this.itemVAlign) {
            case 0:
                if (this.itemOrientation == 90 || this.itemOrientation == 180) {
                    offset = height - width;
                }
                break;
            case 1:
                offset = (height - width) / 2.0F;
                break;
            case 2:
                if (this.itemOrientation == 0 || this.itemOrientation == 270) {
                    offset = height - width;
                }
        }

        return offset;
    }

    /**
     * Horizontal counterpart of verticalOffset. Left applies height − width only at 180 and 270,
     * and right only at 0 and 90; centre always uses half the difference.
     */
    private float horizontalOffset(float width, float height) {
        float offset = 0.0F;
        switch (this.itemHAlign) {
            case 0:
                if (this.itemOrientation == 180 || this.itemOrientation == 270) {
                    offset = height - width;
                }
                break;
            case 1:
                offset = (height - width) / 2.0F;
                break;
            case 2:
                if (this.itemOrientation == 0 || this.itemOrientation == 90) {
                    offset = height - width;
                }
        }

        return offset;
    }

    /**
     * With pen alignment on (any non-zero value), outlines are inset by half the stroke so that
     * the stroke's outer edge meets the box: a stroke of 30 gives 15. Integer division drops odd
     * halves, so a stroke of 31 also gives 15.
     */
    private int penOffset(int width) {
        return this.penAlign != 0 ? width / 2 : 0;
    }

    /**
     * The negative inset applied to the far edges of a box.
     */
    private int negPenOffset(int width) {
        return this.penAlign != 0 ? -(width / 2) : 0;
    }

    /**
     * A negative width returns 1. Width 0 is passed to Android, which draws a hairline stroke.
     */
    private int drawStrokeLine(float x1, float y1, float x2, float y2, float width) {
        if (width < 0.0F) {
            return 1;
        } else {
            this.paint.setStyle(Style.STROKE);
            this.paint.setStrokeWidth(width);
            // With pen alignment off, or for vertical lines, the stroke is centred on the given
            // points.
            if (this.penAlign == 0) {
                this.canvas.drawLine(x1, y1, x2, y2, this.paint);
            } else if (x1 == x2) {
                this.canvas.drawLine(x1, y1, x2, y2, this.paint);
            } else {
                // Otherwise both ends move half the width along the line's normal, toward larger
                // y, so the stroke lies on one side of the line. A horizontal line with width 4
                // moves down 2 and covers y1 to y1 + 4. The slope sign only picks the direction of
                // the x shift.
                double tSlope = computeSlope((double) x1, y1, (double) x2, (double) y2);
                float[] posi = new float[]{x1, y1, x2, y2};
                float len = width / 2.0F;
                if (tSlope > 0.0D) {
                    double cha = 1.0D / Math.sqrt(Math.pow(tSlope, 2.0D) + 1.0D);
                    double y = cha * (double) len;
                    double x = y * tSlope;
                    posi[0] = (float) ((double) posi[0] - x);
                    posi[1] = (float) ((double) posi[1] + y);
                    posi[2] = (float) ((double) posi[2] - x);
                    posi[3] = (float) ((double) posi[3] + y);
                } else if (tSlope < 0.0D) {
                    double cha = 1.0D / Math.sqrt(Math.pow(tSlope, 2.0D) + 1.0D);
                    double y = cha * (double) len;
                    double x = y * Math.abs(tSlope);
                    posi[0] = (float) ((double) posi[0] + x);
                    posi[1] = (float) ((double) posi[1] + y);
                    posi[2] = (float) ((double) posi[2] + x);
                    posi[3] = (float) ((double) posi[3] + y);
                } else {
                    posi[1] += len;
                    posi[3] += len;
                }

                this.canvas.drawLine(posi[0], posi[1], posi[2], posi[3], this.paint);
            }

            return 0;
        }
    }

    /**
     * For x1 == x2 the double division gives an infinity whose sign follows y1 − y2, or NaN when
     * the two points are the same. drawDashLine tests for both infinities.
     */
    private static double computeSlope(double x1, float y1, double x2, double y2) {
        return ((double) y1 - y2) / (x1 - x2);
    }

    /**
     * Returns null for a null or empty bitmap; otherwise returns a new RGB_565 bitmap of the same
     * size.
     */
    private static Bitmap toGrayscaleBinary(Bitmap bitmap, int sepVal) {
        if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
            int h = bitmap.getHeight();
            int w = bitmap.getWidth();
            int[] mat = new int[w * h];

            for (int i = 0; i < h; ++i) {
                for (int j = 0; j < w; ++j) {
                    int color = bitmap.getPixel(j, i);
                    // Luminance is weighted 0.3 red, 0.59 green and 0.11 blue. Values at or above
                    // sepVal become white (-1) and the rest opaque black. With sepVal 192, a mid
                    // grey of 128 becomes black. Alpha is not read, so each pixel counts by its
                    // RGB alone.
                    int gray = (int) ((double) Color.red(color) * 0.3D
                                      + (double) Color.green(color) * 0.59D
                                      + (double) Color.blue(color) * 0.11D);
                    int index = i * w + j;
                    if (gray >= sepVal) {
                        mat[index] = -1;
                    } else {
                        mat[index] = -16777216;
                    }
                }
            }

            bitmap = Bitmap.createBitmap(w, h, Config.RGB_565);
            bitmap.setPixels(mat, 0, w, 0, 0, w, h);
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * In unit mode 1 a value is in hundredths of a millimetre: 1000 means 10 mm, which is about
     * 79.9 dots at 203 dpi. In mode 0 the value is already in dots.
     */
    private float toDots(int value) {
        return this.unitMode == 1 ? (float) value / 100.0F * this.dotsPerMm : (float) value;
    }

    private int toUnits(float value) {
        return this.unitMode == 1 ? Math.round((float) Math
                .ceil(value / this.dotsPerMm * 100.0F)) : Math
                .round((float) Math.ceil((double) value));
    }

    /**
     * Returns null for null input or when the rotated copy cannot be allocated. Otherwise it
     * returns a new ARGB_8888 bitmap, even for an angle of 0, whatever the source's config.
     */
    private static Bitmap rotateBitmap(Bitmap origin, int alpha) {
        if (origin == null) {
            return null;
        } else {
            // Rotates with filtering about the centre. Bitmap.createBitmap with a matrix sizes the
            // result to the rotated bounds, so 90 degrees swaps width and height.
            if (alpha != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate((float) alpha, (float) origin.getWidth() / 2.0F,
                        (float) origin.getHeight() / 2.0F);

                Bitmap newBM;
                try {
                    newBM = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(),
                            origin.getHeight(), matrix, true);
                } catch (OutOfMemoryError e) {
                    return null;
                }

                // Copies the rotated image into a new ARGB_8888 bitmap.
                Bitmap retBitmap = Bitmap
                        .createBitmap(newBM.getWidth(), newBM.getHeight(), Config.ARGB_8888);
                Paint paint = new Paint();
                paint.setColor(-16777216);
                Canvas canvas = new Canvas(retBitmap);
                canvas.drawBitmap(newBM, 0.0F, 0.0F, paint);
                return retBitmap;
            } else {
                Bitmap retBitmap = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Config.ARGB_8888);
                Paint paint = new Paint();
                paint.setColor(-16777216);
                Canvas canvas = new Canvas(retBitmap);
                canvas.drawBitmap(origin, 0.0F, 0.0F, paint);
                return retBitmap;
            }
        }
    }

    /**
     * Free-form options shared with the barcode writers; the FONT_NAME key also selects the
     * typeface in createPaint.
     */
    private Map<String, Object> drawParams = new HashMap();
    /**
     * The current job's page bitmaps in drawing order. The last one is the canvas target while
     * pageOpen is set.
     */
    private LinkedList<Bitmap> pages = null;
    /**
     * Set once getJobPages has handed out the bitmaps; while set, releaseJob does not recycle
     * them.
     */
    private boolean pagesReturned = false;
    /**
     * True only for a job opened through startJob. A job that startPage creates on its own clears
     * it, so endPage then ends that job.
     */
    private boolean jobStarted = false;
    /**
     * True while the last page is the drawing target; endPage and endJob clear it so that the next
     * draw opens a new page.
     */
    private boolean pageOpen = false;
    /**
     * Set by initJob and cleared by endJob or releaseJob. While it is set getJobPages returns 8,
     * and when it is clear startPage creates a new job.
     */
    private boolean jobActive = false;
    private Canvas canvas = null;
    private Paint paint = null;
    /**
     * Degrees after initJob's normalisation; endJob also accepts the indices 1..3.
     */
    private int jobRotation = 0;
    private int unitMode = 1;
    /**
     * The offset la in dots, carried over when startPage has to create a new job.
     */
    private float pageOffset = 0.0F;
    private String jobName = null;
    /**
     * Defaults for 203 dpi and an 800 x 800-dot page. startPage uses them when a draw comes before
     * any startJob: 800 dots become 10010 units and back to about 800.01 dots, which gives an
     * 800-pixel page.
     */
    private int deviceDPI = 203;
    private float dotsPerMm = 7.992126F;
    private float pageHeight = 800.0F;
    private float pageWidth = 800.0F;
    /**
     * -1 is opaque white as an Android colour int; each new page is filled with this colour.
     */
    private int background = -1;
    /**
     * Item rotation in degrees (0, 90, 180 or 270), applied by drawAligned, drawBarcode2D and
     * draw1DBarcode.
     */
    private int itemOrientation = 0;
    /**
     * Horizontal alignment: 0 start, 1 centre, 2 end, read through horizontalOffset and the text
     * layout code.
     */
    private int itemHAlign = 0;
    private int itemVAlign = 0;
    /**
     * Defaults to 1, so outlines and lines are inset or shifted by half their stroke.
     */
    private int penAlign = 1;
    /**
     * Set by the alignment value 3; nothing in this class clears it. Once set, draw1DBarcode no
     * longer forces centred alignment on its caption.
     */
    private boolean hAlignLocked = false;

    @Override
    public final void setBackground(int background) {
        // Only affects pages created after this call; the current page keeps its fill.
        this.background = background;
    }

    @Override
    public final int startJob(int width, int height, int la, int rotation, int unit, String jobName) {
        // jobStarted is set only on success, which marks an explicit job whose endPage just closes
        // the page.
        int result = this.initJob(width, height, la, rotation, unit, jobName);
        if (result == 0) {
            this.jobStarted = true;
        }

        return result;
    }

    @Override
    public final int startJob(int width, int height) {
        // Defaults: no offset, no rotation, and unit mode 1 (hundredths of a millimetre).
        return this.startJob(width, height, 0, 0, 1, (String) null);
    }

    @Override
    public final int startJob(int width, int height, int rotation) {
        return this.startJob(width, height, 0, rotation, 1, (String) null);
    }

    @Override
    public final int startJob(int width, int height, int rotation, int unit) {
        return this.startJob(width, height, 0, rotation, unit, (String) null);
    }

    @Override
    public final int abortJob() {
        // Discards the job, recycling its pages unless they have already been handed out, and
        // always returns 0.
        this.resetState();
        return 0;
    }

    @Override
    public final int endJob() {
        // A job with no pages is released and returns 5.
        if (this.pages != null && this.pages.size() > 0) {
            if (this.jobActive && this.pages != null) {
                int degrees;
                // Maps the index or degree value to a page rotation; 270 is applied as -90, which
                // is the same turn.
                switch (this.jobRotation) {
                    case 1:
                    case 90:
                        degrees = 90;
                        break;
                    case 2:
                    case 180:
                        degrees = 180;
                        break;
                    case 3:
                    case 270:
                        degrees = -90;
                        break;
                    // For 0, or any other value, the pages stay as they were drawn and the job is
                    // closed.
                    default:
                        // 不需要旋转页面
                        this.pageOpen = false;
                        this.jobActive = false;
                        this.jobStarted = false;
                        return 0;
                }

                // Each page is replaced by a rotated copy. Bitmap.createBitmap with a matrix
                // resizes to the rotated bounds, so a 400 x 240 page becomes 240 x 400 at 90
                // degrees. If there is not enough memory, that page stays unrotated.
                for (int i = 0; i < this.pages.size(); ++i) {
                    if (this.pages.get(i) != null) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate((float) degrees, (float) (this.pages.get(i)).getWidth() / 2.0F, (float) (this.pages.get(i)).getHeight() / 2.0F);

                        try {
                            Bitmap newBM = Bitmap.createBitmap(this.pages.get(i), 0, 0, this.pages.get(i).getWidth(), this.pages.get(i)
                                    .getHeight(), matrix, true);
                            this.pages.set(i, newBM);
                        } catch (OutOfMemoryError e) {
                        }
                    }
                }
            }

            // Clearing jobActive is what allows getJobPages to return the pages.
            this.pageOpen = false;
            this.jobActive = false;
            this.jobStarted = false;
            return 0;
        } else {
            this.resetState();
            return 5;
        }
    }

    @Override
    public final int getJobPages(List<Bitmap> pages) {
        // Appends to the caller's list. It returns 1 for a null list, 8 while the job is still
        // active (before endJob), and 5 when there are no pages.
        if (pages == null) {
            return 1;
        } else if (this.jobActive) {
            return 8;
        } else if (this.pages != null && this.pages.size() > 0) {
            // From here on the bitmaps belong to the caller, and releaseJob will not recycle them.
            this.pagesReturned = true;
            Iterator iterator = this.pages.iterator();

            while (iterator.hasNext()) {
                Bitmap bitmap = (Bitmap) iterator.next();
                pages.add(bitmap);
            }

            return 0;
        } else {
            return 5;
        }
    }

    @Override
    public final List<Bitmap> getBitmaps() {
        // Any non-zero code from getJobPages becomes null.
        ArrayList<Bitmap> images = new ArrayList<>();
        if (this.getJobPages(images) != 0) {
            return null;
        } else {
            return images;
        }
    }

    @Override
    public final int startPage() {
        // With no active job (never started, aborted or ended), a new job is created from the last
        // page size, offset, rotation and units, converted back through toUnits, which rounds up.
        // This also releases the previous job's pages that were never fetched. jobStarted is
        // cleared, so endPage will end this job.
        if (this.canvas == null || this.paint == null || this.pages == null || !this.jobActive) {
            int temp = this.initJob(this.toUnits(this.pageWidth), this.toUnits(this.pageHeight), this.toUnits(this.pageOffset), this.jobRotation,
                    this.unitMode, this.jobName);
            this.jobStarted = false;
            if (temp != 0) {
                return temp;
            }
        }

        // An open page is reused. Otherwise a new page is appended, becomes the canvas target and
        // is filled with the background colour.
        if (this.pages.size() > 0 && this.pageOpen) {
            return 0;
        } else {
            // The cast to int truncates fractional page sizes, so 399.6 dots become 399 pixels.
            Bitmap bitmap = Bitmap.createBitmap((int) this.pageWidth, (int) this.pageHeight, Config.ARGB_8888);
            this.pages.add(bitmap);
            this.canvas.setBitmap(bitmap);
            this.canvas.drawColor(this.background);
            this.pageOpen = true;
            return 0;
        }
    }

    @Override
    public final int endPage() {
        // For a job that startPage created, ending the page ends the whole job, including
        // rotation. For a startJob job only the page is closed, and the next draw opens a new
        // page.
        if (!this.jobStarted) {
            return this.endJob();
        } else {
            this.pageOpen = false;
            return 0;
        }
    }

    @Override
    public final void setDrawParam(String key, Object value) {
        // Empty keys are ignored.
        if (!TextUtils.isEmpty(key)) {
            this.drawParams.put(key, value);
            // Changing FONT_NAME rebuilds the shared paint, which also resets any style set on it.
            if (this.paint != null && "FONT_NAME".equals(key)) {
                this.paint = this.createPaint();
            }
        }
    }

    @Override
    public final int setItemOrientation(int orientation) {
        // Accepts degrees or the quarter-turn indices 1..3, so 3 becomes 270. Other values return
        // 1 and leave the orientation unchanged.
        switch (orientation) {
            case 0:
            case 90:
            case 180:
            case 270:
                this.itemOrientation = orientation;
                return 0;
            case 1:
            case 2:
            case 3:
                this.itemOrientation = orientation * 90;
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public final int getItemOrientation() {
        return this.itemOrientation;
    }

    @Override
    public final int setItemHorizontalAlignment(int align) {
        switch (align) {
            case 0:
            case 1:
            case 2:
                this.itemHAlign = align;
                return 0;
            // 3 leaves the alignment unchanged and only sets hAlignLocked.
            case 3:
                this.hAlignLocked = true;
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public final int getItemHorizontalAlignment() {
        return this.itemHAlign;
    }

    @Override
    public final int setItemVerticalAlignment(int align) {
        // Only 0, 1 and 2 are accepted; other values return 1 and keep the current alignment.
        switch (align) {
            case 0:
            case 1:
            case 2:
                this.itemVAlign = align;
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public final int getItemVerticalAlignment() {
        return this.itemVAlign;
    }

    @Override
    public final int setItemPenAlignment(int align) {
        // 0 centres strokes on the outline, and 1 insets or shifts them by half the stroke width.
        switch (align) {
            case 0:
            case 1:
                this.penAlign = align;
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public final int getItemPenAlignment() {
        return this.penAlign;
    }

    @Override
    public final Point getStrPrintSize(String text, int fontSize, int fontStyle) {
        // Measures text as one line in the given style with a new paint and returns its width and
        // height in current units. Returns null for null text, a size of 0 or less, or an unknown
        // style. Newlines are not split.
        if (text != null && fontSize > 0) {
            float tFontStyle = this.toDots(fontSize);
            if (tFontStyle <= 0.0F) {
                return null;
            } else {
                Paint tPaint = this.createPaint();
                tPaint.setAntiAlias(true);
                tPaint.setFilterBitmap(false);
                tPaint.setSubpixelText(true);

                tPaint.setDither(true);
                tPaint.setColor(-16777216);
                tPaint.setStyle(Style.STROKE);
                int tTextWidth;
                // Style codes: 0 plain, 1 bold, 2 italic, 3 bold italic, 4 underline, 8
                // strike-through. A size of 300 in unit mode 1 is 3 mm, about 23.98 dots of text
                // size.
                switch (fontStyle) {
                    case 0:
                        tPaint.setStyle(Style.FILL);
                        tPaint.setTextSize(tFontStyle);
                        tTextWidth = this.toUnits(measureTextWidth(text, tPaint));
                        break;
                    case 1:
                        tPaint.setFakeBoldText(true);
                        tPaint.setStyle(Style.FILL);
                        tPaint.setTextSize(tFontStyle);
                        tTextWidth = this.toUnits(measureTextWidth(text, tPaint));
                        tPaint.setFakeBoldText(false);
                        break;
                    case 2:
                        tPaint.setTextSkewX(-0.6F);
                        tPaint.setStyle(Style.FILL);
                        tPaint.setTextSize(tFontStyle);
                        tTextWidth = this.toUnits(measureTextWidth(text, tPaint));
                        tPaint.setTextSkewX(0.0F);
                        break;
                    case 3:
                        tPaint.setFakeBoldText(true);
                        tPaint.setTextSkewX(-0.6F);
                        tPaint.setStyle(Style.FILL);
                        tPaint.setTextSize(tFontStyle);
                        tTextWidth = this.toUnits(measureTextWidth(text, tPaint));
                        tPaint.setFakeBoldText(false);
                        tPaint.setTextSkewX(0.0F);
                        break;
                    case 4:
                        tPaint.setUnderlineText(true);
                        tPaint.setStyle(Style.FILL);
                        tPaint.setTextSize(tFontStyle);
                        tTextWidth = this.toUnits(measureTextWidth(text, tPaint));
                        tPaint.setUnderlineText(false);
                        break;
                    case 8:
                        tPaint.setStrikeThruText(true);
                        tPaint.setStyle(Style.FILL);
                        tPaint.setTextSize(tFontStyle);
                        tTextWidth = this.toUnits(measureTextWidth(text, tPaint));
                        tPaint.setStrikeThruText(false);
                        break;
                    default:
                        return null;
                }

                FontMetrics tFontMetrics = tPaint.getFontMetrics();
                // The height is the ascent-to-descent span, without any line spacing, rounded up
                // to units.
                return new Point(tTextWidth, this.toUnits(tFontMetrics.descent - tFontMetrics.ascent));
            }
        } else {
            return null;
        }
    }

    @Override
    public final int drawText(String text, int x, int y, int columnWidth, int rowHeight, int font, int fontStyle) {
        // Defaults to a line spacing of 0.
        return this.drawText(text, x, y, columnWidth, rowHeight, font, fontStyle, 0.0F);
    }

    @Override
    public final int drawText(String text, int x, int y, int columnWidth, int rowHeight, int font, int fontStyle,
                              float rowX2FontRatio) {
        // Defaults to no label splitting and automatic wrapping.
        return this.drawText(text, x, y, columnWidth, rowHeight, font, fontStyle, rowX2FontRatio, false, true);
    }

    @Override
    public final int drawText(String text, int x, int y, int columnWidth, int rowHeight, int font, int fontStyle,
                              float rowX2FontRatio, boolean labelSepOnLine1, boolean autoNewLineForY) {
        // Empty or whitespace-only text returns 1 before a page is opened.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
            int result = this.ensurePage();
            if (result != 0) {
                return result;
            } else {
                // fontStyle uses the same codes as getStrPrintSize; others return 1. Each style is
                // set on the shared paint for this one call and reset afterwards, so it does not
                // carry into later draws.
                switch (fontStyle) {
                    case 0:
                        // Plain text gets a light-grey (0xFFCCCCCC) shadow with a 0.01 radius; the
                        // radius 0 set after drawing removes the shadow layer again.
                        this.paint.setShadowLayer(0.01F, 0.0F, 0.0F, -3355444);
                        result = this.drawTextLines(text, x, y, columnWidth, rowHeight, font, rowX2FontRatio, labelSepOnLine1, autoNewLineForY);
                        this.paint.setShadowLayer(0.0F, 0.0F, 0.0F, -16777216);
                        break;
                    case 1:
                        this.paint.setFakeBoldText(true);
                        result = this.drawTextLines(text, x, y, columnWidth, rowHeight, font, rowX2FontRatio, labelSepOnLine1, autoNewLineForY);
                        this.paint.setFakeBoldText(false);
                        break;
                    case 2:
                        this.paint.setTextSkewX(-0.6F);
                        result = this.drawTextLines(text, x, y, columnWidth, rowHeight, font, rowX2FontRatio, labelSepOnLine1, autoNewLineForY);
                        this.paint.setTextSkewX(0.0F);
                        break;
                    case 3:
                        this.paint.setFakeBoldText(true);
                        this.paint.setTextSkewX(-0.6F);
                        result = this.drawTextLines(text, x, y, columnWidth, rowHeight, font, rowX2FontRatio, labelSepOnLine1, autoNewLineForY);
                        this.paint.setFakeBoldText(false);
                        this.paint.setTextSkewX(0.0F);
                        break;
                    case 4:
                        this.paint.setUnderlineText(true);
                        result = this.drawTextLines(text, x, y, columnWidth, rowHeight, font, rowX2FontRatio, labelSepOnLine1, autoNewLineForY);
                        this.paint.setUnderlineText(false);
                        break;
                    case 8:
                        this.paint.setStrikeThruText(true);
                        result = this.drawTextLines(text, x, y, columnWidth, rowHeight, font, rowX2FontRatio, labelSepOnLine1, autoNewLineForY);
                        this.paint.setStrikeThruText(false);
                        break;
                    default:
                        result = 1;
                }

                return result;
            }
        } else {
            return 1;
        }
    }

    @Override
    public final int drawText(String text, int x, int y, int fixedItemHeight, int fontStyle) {
        // An unlimited box in which fixedItemHeight is used as the font size.
        return this.drawText(text, x, y, 0, 0, fixedItemHeight, fontStyle, 0.0F);
    }

    @Override
    public final int drawText(String text, int x, int y, int fixedItemHeight) {
        // Plain style.
        return this.drawText(text, x, y, fixedItemHeight, 0);
    }

    @Override
    public final int drawRichText(String text, int x, int y, int fix1dItemWidth, int fixed1dItemHeight, int fItemFont,
                                  int tabType) {
        // Draws markup text character by character into a transparent block, then places it like
        // drawText. tabType sets the starting style with the same codes as fontStyle; unknown
        // values fall back to plain.
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else {
            // Works on a copy, so markup styles never reach the shared paint.
            Paint tRichTextPaint = new Paint(this.paint);
            //根据字体样式设置画笔
            switch (tabType) {
                case 0:
                default:
                    tRichTextPaint.setFakeBoldText(false);
                    tRichTextPaint.setTextSkewX(0.0F);
                    tRichTextPaint.setStrikeThruText(false);
                    tRichTextPaint.setUnderlineText(false);
                    break;
                case 1:
                    tRichTextPaint.setTextSkewX(0.0F);
                    tRichTextPaint.setStrikeThruText(false);
                    tRichTextPaint.setUnderlineText(false);
                    tRichTextPaint.setFakeBoldText(true);
                    break;
                case 2:
                    tRichTextPaint.setFakeBoldText(false);
                    tRichTextPaint.setStrikeThruText(false);
                    tRichTextPaint.setUnderlineText(false);
                    tRichTextPaint.setTextSkewX(-0.6F);
                    break;
                case 3:
                    tRichTextPaint.setStrikeThruText(false);
                    tRichTextPaint.setUnderlineText(false);
                    tRichTextPaint.setFakeBoldText(true);
                    tRichTextPaint.setTextSkewX(-0.6F);
                    break;
                case 4:
                    tRichTextPaint.setFakeBoldText(false);
                    tRichTextPaint.setTextSkewX(0.0F);
                    tRichTextPaint.setStrikeThruText(false);
                    tRichTextPaint.setUnderlineText(true);
                    break;
                case 8:
                    tRichTextPaint.setFakeBoldText(false);
                    tRichTextPaint.setTextSkewX(0.0F);
                    tRichTextPaint.setUnderlineText(false);
                    tRichTextPaint.setStrikeThruText(true);
            }

            // Null text or negative sizes return 1.
            if (text != null && fix1dItemWidth >= 0 && fixed1dItemHeight >= 0 && fItemFont >= 0) {
                // Text that is blank after trimming returns 0 without drawing, although a page has
                // already been opened.
                if (text.trim() != null && !text.trim().equalsIgnoreCase("")) {
                    // A font size of 0 takes the box height; if both are 0, the result is 1.
                    if (fItemFont <= 0) {
                        if (fixed1dItemHeight <= 0) {
                            return 1;
                        }

                        fItemFont = fixed1dItemHeight;
                    }

                    //fix1dItemWidth是要设置的宽度
                    float fFixed1dItemWidth = this.toDots(fix1dItemWidth);
                    //fFixed1dItemHeight是要设置的高度
                    float fFixed1dItemHeight = this.toDots(fixed1dItemHeight);
                    //根据fontSize设置字体大小
                    float fFontSize = this.toDots(fItemFont);
                    if (fFixed1dItemWidth >= 0.0F && fFixed1dItemHeight >= 0.0F && fFontSize >= 0.0F) {
                        if (fFontSize <= 0.0F) {
                            if (fFixed1dItemHeight <= 0.0F) {
                                return 1;
                            }

                            fFontSize = fFixed1dItemHeight;
                        }

                        //width是设置的宽， height是设置的高
                        float width = fFixed1dItemWidth;
                        // The unrotated sizes are kept in width and height for drawAligned, while
                        // the swapped sizes limit wrapping and the block.
                        float height = fFixed1dItemHeight;
                        //width是最终要设置的宽
                        fFixed1dItemWidth = pickByOrientation(fFixed1dItemWidth, fFixed1dItemHeight, this.itemOrientation);
                        //height是最终要设置的高
                        fFixed1dItemHeight = pickByOrientationInverse(width, height, this.itemOrientation);
                        if (fFixed1dItemWidth >= 0.0F && fFixed1dItemHeight >= 0.0F) {
                            // Each character is later drawn with this paint, whose style state the
                            // markup changes as it goes.
                            tRichTextPaint.setStyle(Style.FILL);
                            //设置字体大小，要处理富文本的加粗、斜体、下划线等，只能一个一个字去设置了
                            tRichTextPaint.setTextSize(fFontSize);
                            //fFixed1dItemWidth其实是一个最大宽度，用来限制tRealRegionWidth，整个文本可绘制区域不超过它的阀值
                            Paint tRenderPaint = new Paint(tRichTextPaint);
                            //首先将文本按照换行符进行分割，然后再按照文本被切割后的宽度与fFixed1dItemWidth对比，最终输出拆分后的文本行
                            List<String> tRichText = wrapRichLines(text,
                                    fFixed1dItemWidth > 0.0F ? fFixed1dItemWidth : 3.4028235E38F, tRenderPaint);
                            // wrapRichLines copies the paint it gets, so tRenderPaint is not
                            // changed by it. A result with no lines returns 2.
                            if (tRichText != null && tRichText.size() > 0) {
                                //tRealRegionWidth是实际上要渲染的带有富文本的区域宽度，不能超过定义的最大宽度
                                float tRealRegionWidth = 0.0F;
                                float tRealLineWidth;
                                Paint tMeasurePaint = new Paint(tRichTextPaint);
                                // The block is as wide as the widest line under markup-aware
                                // measurement. tMeasurePaint is shared across lines, so a style
                                // opened on one line still applies when the next line is measured.
                                for (Iterator ite = tRichText.iterator(); ite.hasNext();
                                     tRealRegionWidth = tRealLineWidth > tRealRegionWidth ? tRealLineWidth : tRealRegionWidth) {
                                    String tLineText = (String) ite.next();
                                    tRealLineWidth = measureRichTextWidth(tLineText, tMeasurePaint);
                                }

                                // The block width is capped at the box width when one is given.
                                if (fFixed1dItemWidth > 0.0F && tRealRegionWidth > fFixed1dItemWidth) {
                                    tRealRegionWidth = fFixed1dItemWidth;
                                }
                                //计算文本区域高度
                                FontMetrics tFontMetrics = tRichTextPaint.getFontMetrics();
                                float tRowHeight = tFontMetrics.descent - tFontMetrics.ascent;
                                // Height is rows × ascent-to-descent plus 0.1 dot, capped at the
                                // box height: 3 rows of 30 dots give 90.1.
                                float tRealRegionHeight = (float) tRichText.size() * tRowHeight + 0.1F;
                                if (fFixed1dItemHeight > 0.0F && tRealRegionHeight > fFixed1dItemHeight) {
                                    tRealRegionHeight = fFixed1dItemHeight;
                                }
                                //创建一个空白的图片
                                Bitmap bitmap = createBlankBitmap(Math.round((float) Math.ceil(tRealRegionWidth)),
                                        Math.round((float) Math.ceil(tRealRegionHeight)),
                                        Config.ARGB_8888, 0);
                                Canvas canvas = new Canvas(bitmap);
                                float x32Offset;
                                // Draws as many whole rows as fit, plus one more when the leftover
                                // height is greater than the font size. With height 75, 30-dot
                                // rows and a 24-dot font, the leftover is 15, so 2 rows are drawn;
                                // with a 12-dot font, 3 are drawn.
                                if (tRealRegionHeight % tRowHeight > fFontSize) {
                                    x32Offset = 1;
                                } else {
                                    x32Offset = 0;
                                }

                                // The row count is kept between 1 and the number of wrapped lines.
                                int lineNums = (int) (tRealRegionHeight / tRowHeight + x32Offset);
                                if (lineNums <= 0) {
                                    lineNums = 1;
                                }

                                if (lineNums > tRichText.size()) {
                                    lineNums = tRichText.size();
                                }

                                float tItemCalWidth = 0.0F;
                                float tItemCalLeft = 0.0F;
                                float tItemCalTop = 0.0F;
                                String tFormatLine = "";
                                float tFloatAtLine = 0.0F;
                                float[] tCharWidth = new float[1];
                                char c = ' ';
                                float widths = 0.0F;
                                float fLastSkewX = 0.0F;
                                boolean isRichTextIdentifier = false;

                                for (int line = 0; line < lineNums; ++line) {
                                    tItemCalWidth = 0.0F;
                                    tRenderPaint = new Paint(tRichTextPaint);
                                    tFormatLine = tRichText.get(line);
                                    tFloatAtLine = measureRichTextWidth(tFormatLine, tRenderPaint);
                                    // Each line is aligned on its own within the block width using
                                    // its markup-aware width; negative offsets are pinned to 0.
                                    switch (this.itemHAlign) {
                                        case 1:
                                            tItemCalLeft = (tRealRegionWidth - tFloatAtLine) / 2.0F;
                                            break;
                                        case 2:
                                            tItemCalLeft = tRealRegionWidth - tFloatAtLine;
                                            break;
                                        default:
                                            tItemCalLeft = 0.0F;
                                    }

                                    if (tItemCalLeft < 0.0F) {
                                        tItemCalLeft = 0.0F;
                                    }

                                    // Baseline for row n is n × row height minus the negative
                                    // ascent.
                                    float top = 0.0F - tFontMetrics.ascent + tRowHeight * (float) line;
                                    // tItemCalTop holds the line's starting x; the characters are
                                    // drawn from there.
                                    tItemCalTop = 0.0F + tItemCalLeft;
                                    isRichTextIdentifier = false;
                                    c = ' ';
                                    widths = 0.0F;
                                    fLastSkewX = 0.0F;
                                    tRenderPaint = new Paint(tRichTextPaint);

                                    // Same markup walk as measureRichTextWidth, but it draws each
                                    // visible character with tRichTextPaint. applyStyleCode
                                    // changes that paint, so a style continues from one line into
                                    // the next.
                                    for (int charIdx = 0; charIdx < tFormatLine.length(); ++charIdx) {
                                        char char0 = tFormatLine.charAt(charIdx);
                                        if (char0 == '\\' && !isRichTextIdentifier) {
                                            isRichTextIdentifier = true;
                                        } else {
                                            if (isRichTextIdentifier) {
                                                isRichTextIdentifier = false;
                                                if (isStyleCode(char0)) {
                                                    // When \r ends italic, the pen position is corrected
                                                    // from the last character's advance to its bounds
                                                    // width, to match the measured line width.
                                                    if (fLastSkewX < 0.0F && c != ' '
                                                            && (char0 == 'r' || char0 == 'R')) {
                                                        Rect rect = new Rect();
                                                        tRenderPaint.getTextBounds(c + "", 0, 1, rect);
                                                        tItemCalWidth = tItemCalWidth - widths
                                                                + rect.width();
                                                        c = ' ';
                                                    }

                                                    applyStyleCode(char0, tRichTextPaint);
                                                    continue;
                                                }
                                            }

                                            canvas.drawText(char0 + "", tItemCalTop + tItemCalWidth, top, tRichTextPaint);
                                            tCharWidth[0] = 0.0F;
                                            tRichTextPaint.getTextWidths(char0 + "", tCharWidth);
                                            tItemCalWidth += tCharWidth[0];
                                            widths = tCharWidth[0];
                                            fLastSkewX = tRichTextPaint.getTextSkewX();
                                            tRenderPaint = new Paint(tRichTextPaint);
                                            c = char0;
                                        }
                                    }
                                }

                                // Places the block using the unrotated box sizes; drawAligned
                                // rotates it by the item orientation.
                                this.drawAligned(bitmap, this.toDots(x), this.toDots(y), width, height, tRichTextPaint);
                                return 0;
                            } else {
                                return 2;
                            }
                        } else {
                            return 1;
                        }
                    } else {
                        return 1;
                    }
                } else {
                    return 0;
                }
            } else {
                return 1;
            }
        }
    }

    // 生成一维条码的最小尺寸图片
    public final Bitmap getMin1DBarcode(String code, int format) {
        // Encodes at a requested size of 0 x 0, using the format that BarcodeType1D.getFormat
        // returns and the shared draw params. Returns null when the writer gives no matrix.
        EncodeResult result = new LinearBarcodeWriter(BarcodeType1D.getFormat(format), this.drawParams).encode(code, 0, 0);
        if (result != null && result.matrix != null) {
            return AbstractBarcodeWriter.toBitmap(result.matrix);
        } else {
            return null;
        }
    }

    @Override
    public final int draw1DBarcode(String s, int type, int x, int y, int width, int height, int lineFont) {
        // Draws the bars in the box and, when lineFont is greater than 0, the code text in a
        // caption strip lineFont high along one edge.
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else if (!TextUtils.isEmpty(s) && width > 0 && height > 0 && lineFont >= 0) {
            float dX = this.toDots(x);
            float dY = this.toDots(y);
            //tWidth是要打印的条码图片宽， tHeight是要打印的条码图片高
            float tWidth = this.toDots(width);
            float tHeight = this.toDots(height);

            float tLineFont = this.toDots(lineFont);
            // The box side across the bars (height at 0/180, width at 90/270) must be greater than
            // the caption height, otherwise 1 is returned.
            if (pickByOrientationInverse(tWidth, tHeight, this.itemOrientation) <= tLineFont) {
                return 1;
            } else {
                Bitmap bitmap = this.getMin1DBarcode(s, type);
                if (bitmap == null) {
                    return 2;
                } else {
                    float tActualWidth = 0.0F;
                    float tActualHeight = 0.0F;
                    float dx = 0.0F;
                    //条形码的实际宽（单位是点）
                    float tRealWidth = bitmap.getWidth();
                    //按当前方向旋转条码图片
                    bitmap = rotateBitmap(bitmap, this.itemOrientation);
                    // tRealWidth is the natural bar length before rotation. The box is grown to at
                    // least that length, and across the bars to the caption height plus 2 dots.
                    // Bars are stretched to fill the box only when it is at least twice the
                    // natural length; otherwise they keep it and are centred by dx. Natural 150 in
                    // a 250 box gives dx 50; in a 300 box they fill it with dx 0.
                    switch (this.itemOrientation) {
                        case 90:
                        case 270:
                            //tActualHeight是实际要打印的竖向条码高度（而不是width）
                            if (tHeight < tRealWidth) {
                                tActualHeight = tRealWidth;
                            } else {
                                tActualHeight = tHeight;
                            }

                            if (tWidth < tLineFont + 2.0F) {
                                tActualWidth = tLineFont + 2.0F;
                            } else {
                                tActualWidth = tWidth;
                            }

                            if (!(tActualHeight < tRealWidth * 2.0F)) {
                                tRealWidth = tActualHeight;
                            }

                            dx = (tActualHeight - tRealWidth) / 2.0F;
                            break;
                        default:
                            if (tWidth < tRealWidth) {
                                tActualWidth = tRealWidth;
                            } else {
                                tActualWidth = tWidth;
                            }

                            if (tHeight < tLineFont + 2.0F) {
                                tActualHeight = tLineFont + 2.0F;
                            } else {
                                tActualHeight = tHeight;
                            }

                            if (!(tActualWidth < tRealWidth * 2.0F)) {
                                tRealWidth = tActualWidth;
                            }

                            dx = (tActualWidth - tRealWidth) / 2.0F;
                    }

                    float tRight = dX + tActualWidth;
                    float tBottom = dY + tActualHeight;
                    RectF pos = new RectF(dX, dY, tRight, tBottom);
                    RectF font = new RectF(dX, dY, tRight, tBottom);
                    // Splits the box into the bar area and the caption strip. The caption goes at
                    // the bottom at 0, at the top at 180, on the left at 90 and on the right at
                    // 270. The bars are inset by dx along their length.
                    switch (this.itemOrientation) {
                        case 0:
                            pos.left += dx;
                            pos.right -= dx;
                            pos.bottom -= tLineFont;
                            font.top = font.bottom - tLineFont;
                            break;
                        case 90:
                            pos.top += dx;
                            pos.bottom -= dx;
                            pos.left += tLineFont;
                            font.right = font.left + tLineFont;
                            break;
                        case 180:
                            pos.left += dx;
                            pos.right -= dx;
                            pos.top += tLineFont;
                            font.bottom = font.top + tLineFont;
                            break;
                        case 270:
                            pos.top += dx;
                            pos.bottom -= dx;
                            pos.right -= tLineFont;
                            font.left = font.right - tLineFont;
                    }

                    // Scales the rotated bars into pos. The shared paint has filtering off, so the
                    // scaled bars are not smoothed.
                    this.canvas.drawBitmap(bitmap, (Rect) null, pos, this.paint);
                    if (lineFont > 0) {
                        // The caption is centred both ways unless hAlignLocked is set, and the
                        // caller's alignment is restored afterwards.
                        int i32TextAlign = this.itemHAlign;
                        int i32TextVAlign = this.itemVAlign;
                        if (!this.hAlignLocked) {
                            this.setItemHorizontalAlignment(1);
                            this.setItemVerticalAlignment(1);
                        }

                        if (lineFont > 0) {
                            // The caption rectangle is converted back to units because
                            // drawTextLines takes units. It draws without wrapping, so long text
                            // is squeezed horizontally to fit.
                            result = this.drawTextLines(s, this.toUnits(font.left),
                                    this.toUnits(font.top), this.toUnits(font.width()),
                                    this.toUnits(font.height()), lineFont, 0.0F, false, false);
                        } else {
                            result = 0;
                        }

                        this.setItemHorizontalAlignment(i32TextAlign);
                        this.setItemVerticalAlignment(i32TextVAlign);
                    }

                    return result;
                }
            }
        } else {
            return 1;
        }
    }

    @Override
    public final int draw1DBarcode(String s, int x, int y, int width, int height) {
        // Uses type 60 and a 3 mm caption height converted to the current units.
        return this.draw1DBarcode(s, 60, x, y, width, height, this.toUnits(3.0F * this.dotsPerMm));
    }

    @Override
    public final int draw2DQRCode(String s, int x, int y, int width, int height) {
        // Any error from opening a page is returned before the QR code is encoded.
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else {
            result = this.drawBarcode2D(s, x, y, width, height, BarcodeType2D.QR_CODE);
            return result;
        }
    }

    @Override
    public final int draw2DQRCode(String s, int x, int y, int size) {
        // A square box with the given size on both sides.
        return this.draw2DQRCode(s, x, y, size, size);
    }

    @Override
    public final int draw2DPdf417(String s, int x, int y, int width, int height) {
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else {
            result = this.drawBarcode2D(s, x, y, width, height, BarcodeType2D.PDF_417);
            return result;
        }
    }

    @Override
    public final int drawRectangle(int x, int y, int width, int height, int strokeWidth) {
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else if (strokeWidth >= 0 && width >= 0 && height >= 0) {
            // With pen alignment on, the outline is inset by half the stroke on every side: x 0,
            // width 1000 and stroke 40 draw the path from 20 to 980 in units, so the stroke's
            // outer edge lies on 0 and 1000.
            this.paint.setStyle(Style.STROKE);
            this.paint.setStrokeWidth(this.toDots(strokeWidth));
            int penOffset = this.penOffset(strokeWidth);
            int negPenOffset = this.negPenOffset(strokeWidth);
            this.canvas.drawRect(this.toDots(x + penOffset), this.toDots(y + penOffset),
                    this.toDots(x + width + negPenOffset), this.toDots(y + height + negPenOffset),
                    this.paint);
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public final int drawFillRectangle(int x, int y, int width, int height) {
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else if (width >= 0 && height >= 0) {
            // Fills the exact box without any pen inset, then puts back the STROKE style.
            this.paint.setStyle(Style.FILL);
            this.canvas.drawRect(this.toDots(x), this.toDots(y), this.toDots(x + width), this.toDots(y + height),
                    this.paint);
            this.paint.setStyle(Style.STROKE);
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public final int drawRoundRectangle(int x, int y, int width, int height, int rounded_x, int rounded_y,
                                        int strokeWidth) {
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else if (strokeWidth >= 0 && width >= 0 && height >= 0 && rounded_x >= 0 && rounded_y >= 0) {
            // rounded_x and rounded_y are the corner radii, converted to dots; the outline gets
            // the same half-stroke inset as drawRectangle.
            this.paint.setStyle(Style.STROKE);
            this.paint.setStrokeWidth(this.toDots(strokeWidth));
            int penOffset = this.penOffset(strokeWidth);
            int negPenOffset = this.negPenOffset(strokeWidth);
            RectF tPos = new RectF(this.toDots(x + penOffset), this.toDots(y + penOffset),
                    this.toDots(x + width + negPenOffset), this.toDots(y + height + negPenOffset));
            this.canvas.drawRoundRect(tPos, this.toDots(rounded_x), this.toDots(rounded_y),
                    this.paint);
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public final int drawRoundRectangle(int x, int y, int width, int height, int rounded_r, int strokeWidth) {
        // The same radius is used for both axes.
        return this.drawRoundRectangle(x, y, width, height, rounded_r, rounded_r, strokeWidth);
    }

    @Override
    public final int drawFillRoundRectangle(int x, int y, int width, int height, int rounded_x, int rounded_y) {
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else if (width >= 0 && height >= 0 && rounded_x >= 0 && rounded_y >= 0) {
            // Fills the exact rounded box, then puts back STROKE.
            this.paint.setStyle(Style.FILL);
            RectF tPos = new RectF(this.toDots(x), this.toDots(y), this.toDots(x + width),
                    this.toDots(y + height));
            this.canvas.drawRoundRect(tPos, this.toDots(rounded_x), this.toDots(rounded_y),
                    this.paint);
            this.paint.setStyle(Style.STROKE);
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public final int drawFillRoundRectangle(int x, int y, int width, int height, int rounded_r) {
        return this.drawFillRoundRectangle(x, y, width, height, rounded_r, rounded_r);
    }

    @Override
    public final int drawEllipse(int x, int y, int width, int height, int strokeWidth) {
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else if (strokeWidth >= 0 && width >= 0 && height >= 0) {
            // The oval fits the box after the same half-stroke inset as the rectangles.
            this.paint.setStyle(Style.STROKE);
            this.paint.setStrokeWidth(this.toDots(strokeWidth));
            int penOffset = this.penOffset(strokeWidth);
            int negPenOffset = this.negPenOffset(strokeWidth);
            this.canvas.drawOval(new RectF(this.toDots(x + penOffset), this.toDots(y + penOffset),
                    this.toDots(x + width + negPenOffset), this.toDots(y + height + negPenOffset)),
                    this.paint);
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public final int drawEllipse(int x, int y, int r, int strokeWidth) {
        // r is passed as both the width and the height of the bounding box.
        return this.drawEllipse(x, y, r, r, strokeWidth);
    }

    @Override
    public final int drawFillEllipse(int x, int y, int width, int height) {
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else if (width >= 0 && height >= 0) {
            // Fills the oval inscribed in the exact box, then puts back STROKE.
            this.paint.setStyle(Style.FILL);
            this.canvas.drawOval(new RectF(this.toDots(x), this.toDots(y), this.toDots(x + width),
                    this.toDots(y + height)), this.paint);
            this.paint.setStyle(Style.STROKE);
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public final int drawFillEllipse(int x, int y, int r) {
        // r is used as both the width and the height of the bounding box.
        return this.drawFillEllipse(x, y, r, r);
    }

    @Override
    public final int drawLine(int x1, int y1, int x2, int y2, int strokeWidth) {
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else {
            // A negative stroke returns 1; drawStrokeLine applies the pen-alignment shift to the
            // line.
            return strokeWidth < 0 ? 1 : this.drawStrokeLine(this.toDots(x1), this.toDots(y1), this.toDots(x2),
                    this.toDots(y2), this.toDots(strokeWidth));
        }
    }

    @Override
    public final int drawDashLine(int x1, int y1, int x2, int y2, int strokeWidth, int[] dashArray, int dashCount) {
        // Draws a line as alternating dash and gap segments, cycling through the first dashCount
        // entries of dashArray. The segments alternate in list order, so a pattern with an odd
        // number of entries swaps dash and gap on each cycle.
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else if (dashArray != null && dashArray.length > 0 && dashCount > 0 && strokeWidth >= 0) {
            float lStrokeWidth = this.toDots(strokeWidth);
            this.paint.setStyle(Style.STROKE);
            this.paint.setStrokeWidth(lStrokeWidth);
            //取出正确的起始点
            float lX1Dots;
            float lY1Dots;
            float lX2Dots;
            float lY2Dots;
            // Endpoints are ordered by x so the walk always runs toward larger x. With equal x,
            // the second point becomes the start.
            if (x1 < x2) {
                lX1Dots = this.toDots(x1);
                lY1Dots = this.toDots(y1);
                lX2Dots = this.toDots(x2);
                lY2Dots = this.toDots(y2);
            } else {
                lX1Dots = this.toDots(x2);
                lY1Dots = this.toDots(y2);
                lX2Dots = this.toDots(x1);
                lY2Dots = this.toDots(y1);
            }

            //计算直线距离
            double tLength = Math.sqrt(Math.pow((double) (lX1Dots - lX2Dots), 2.0D) + Math.pow(
                    (double) (lY1Dots - lY2Dots), 2.0D));
            List<Float> tDashList = null;
            if (dashArray != null && dashArray.length > 0 && dashCount > 0 && tLength > 0.0D) {
                //虚线段长度不能为负，且至少有一个大于0
                boolean hasDash = false;
                boolean valid = true;
                // Every entry must be non-negative and at least one must be positive; otherwise no
                // segment list is built and 1 is returned. A line of length 0 also returns 1.
                for (int status : dashArray) {
                    if (status < 0) {
                        valid = false;
                        break;
                    }

                    if (status > 0) {
                        hasDash = true;
                    }
                }

                if (valid && hasDash) {
                    tDashList = new ArrayList<>();
                    double tTotal = 0.0D;
                    int index = 0;
                    // dashCount is capped at the array length.
                    if (dashArray.length < dashCount) {
                        dashCount = dashArray.length;
                    }

                    // Collects segment lengths until they cover the line: a 100-dot line with
                    // pattern 30,10 gives 30,10,30,10,30, which totals 110.
                    while (tTotal < tLength && index < dashCount) {
                        float len = this.toDots(dashArray[index++]);
                        if (len < 0.0F) {
                            tDashList = null;
                            break;
                        }

                        tTotal += (double) len;
                        tDashList.add(Float.valueOf(len));
                        if (index >= dashCount) {
                            index = 0;
                        }
                    }

                    //截短最后一段，使总长度等于直线长度
                    if (tDashList != null && tTotal > tLength && tDashList.size() > 0) {
                        // Shortens the last segment by the overshoot, so the 30 above becomes 20
                        // and the total matches the line exactly.
                        int last = tDashList.size() - 1;
                        float len = (float) ((double) tDashList.get(last).floatValue() - (tTotal - tLength));
                        if (len < 0.0F) {
                            len = 0.0F;
                        }

                        tDashList.set(last, Float.valueOf(len));
                    }
                }
            }

            if (tDashList == null || tDashList.size() <= 0) {
                return 1;
            } else {
                // The slope only gives the direction of the walk, since each segment keeps its own
                // length.
                double tSlope = computeSlope((double) lX1Dots, lY1Dots, (double) lX2Dots,
                        (double) lY2Dots);
                float[] arr = new float[]{lX1Dots, lY1Dots, 0.0F, 0.0F};
                boolean isDash = true;
                Iterator<Float> iterator = tDashList.iterator();

                while (iterator.hasNext()) {
                    Float f = iterator.next();
                    double len = (double) f.floatValue();
                    double xStart = (double) arr[0];
                    double yStart = (double) arr[1];
                    double xEnd = 0.0D;
                    double yEnd = 0.0D;
                    // Each segment moves along the line's unit direction: for slope m, dx =
                    // len/√(m²+1) and |dy| = len·|m|/√(m²+1). Slope 0.75 with len 10 gives dx 8
                    // and dy 6. An infinite slope moves straight along y toward the other
                    // endpoint.
                    if (tSlope == Double.NEGATIVE_INFINITY) {
                        xEnd = xStart;
                        yEnd = yStart + len;
                    } else if (tSlope == Double.POSITIVE_INFINITY) {
                        xEnd = xStart;
                        yEnd = yStart - len;
                    } else if (tSlope >= 0.0D) {
                        xEnd = xStart + len * Math
                                .sqrt(1.0D / (Math.pow(tSlope, 2.0D) + 1.0D));
                        yEnd = yStart + len
                                       * Math.sqrt(Math.pow(tSlope, 2.0D) / (Math.pow(tSlope, 2.0D) + 1.0D));
                    } else if (tSlope < 0.0D) {
                        xEnd = xStart + len * Math
                                .sqrt(1.0D / (Math.pow(tSlope, 2.0D) + 1.0D));
                        yEnd = yStart - len
                                       * Math.sqrt(Math.pow(tSlope, 2.0D) / (Math.pow(tSlope, 2.0D) + 1.0D));
                    }

                    arr[2] = (float) xEnd;
                    arr[3] = (float) yEnd;
                    // Only dash segments are drawn, each through drawStrokeLine, so pen alignment
                    // shifts every dash.
                    if (isDash) {
                        int drawResult = this.drawStrokeLine(arr[0], arr[1], arr[2], arr[3], lStrokeWidth);
                        if (drawResult != 0) {
                            return drawResult;
                        }
                    }

                    // The end of each segment becomes the start of the next, whether it was drawn
                    // or not.
                    isDash = !isDash;
                    arr[0] = arr[2];
                    arr[1] = arr[3];
                }

                return 0;
            }
        } else {
            return 1;
        }
    }

    @Override
    public final int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int dash, int dashSpace) {
        // Two-entry pattern: a dash, then a gap.
        return this.drawDashLine(x1, y1, x2, y2, lineWidth,  (new int[]{dash, dashSpace}), 2);
    }

    @Override
    public final int drawDashLine(int x1, int y1, int x2, int y2, int lineWidth, int dash1, int dashSpace1, int dash2,
                                  int dashSpace2) {
        // Four-entry pattern alternating two dash and gap lengths.
        return this.drawDashLine(x1, y1, x2, y2, lineWidth, new int[]{dash1, dashSpace1, dash2, dashSpace2}, 4);
    }

    @Override
    public final int drawImage(String imageFile, int x, int y, int columnWidth, int rowHeight, int bwSeparate) {
        // A name containing :// after its first character is downloaded; anything else is opened
        // as a file path. A failed download or a missing file returns 7.
        if (TextUtils.isEmpty(imageFile)) {
            return 1;
        } else if (imageFile.indexOf("://") > 0) {
            Bitmap downloaded = this.downloadBitmap(imageFile);
            if (downloaded == null) {
                return 7;
            } else {
                try {
                    return this.drawBitmap(downloaded, x, y, columnWidth, rowHeight, bwSeparate);
                } finally {
                    // The image's pixels are already drawn into the page, so the downloaded bitmap
                    // is recycled here.
                    if (downloaded != null) {
                        downloaded.recycle();
                    }

                }
            }
        } else {
            FileInputStream fis = null;

            int drawResult;
            try {
                // Other exceptions while opening or reading return 2. The stream is closed in
                // finally whatever the outcome.
                FileInputStream stream = new FileInputStream(imageFile);
                fis = stream;
                drawResult = this.drawBitmap(stream, x, y, columnWidth, rowHeight, bwSeparate);
                return drawResult;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                drawResult = 7;
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            return drawResult;
        }
    }

    @Override
    public final int drawImage(String imageFile, int x, int y, int columnWidth, int rowHeight) {
        // Uses a black/white threshold of 192.
        return this.drawImage(imageFile, x, y, columnWidth, rowHeight, 192);
    }

    @Override
    public final int drawImage(String imageFile, int x, int y) {
        // A 0 x 0 box means the image's own pixel size.
        return this.drawImage(imageFile, x, y, 0, 0);
    }

    @Override
    public final int drawBitmap(Bitmap bitmap, int x, int y, int columnWidth, int rowHeight, int bwType) {
        // bwType chooses the colour handling: 0..255 is a luminance threshold for black and white,
        // 256 turns the image grey, and 257 keeps its colours. Values above 257 or below 0 return
        // 1.
        int result = this.ensurePage();
        if (result != 0) {
            return result;
        } else if (bitmap == null || columnWidth < 0 || rowHeight < 0 || bwType > 257 || bwType < 0) {
            return 1;
        } else {
            //dX是要设置的x坐标，dY是要设置的y坐标
            float dX = this.toDots(x);
            float dY = this.toDots(y);
            //tWidth是要设置的列宽，tHeight是要设置的行高
            float tWidth = this.toDots(columnWidth);
            float tHeight = this.toDots(rowHeight);
            if (!(tWidth < 0.0F) && !(tHeight < 0.0F)) {
                //按方向旋转后的缩放宽高
                float tScaledWidth = pickByOrientation(tWidth, tHeight, this.itemOrientation);
                // The target size is in the unrotated frame, and a side of 0 takes the image's
                // pixel size. A 0 x 0 box keeps a 200 x 100 image at 200 x 100 dots, while a 400 x
                // 0 box makes it 400 x 100 without keeping the aspect ratio.
                float tScaledHeight = pickByOrientationInverse(tWidth, tHeight, this.itemOrientation);
                if (tScaledWidth >= 0.0F && tScaledHeight >= 0.0F) {
                    if (tScaledWidth <= 0.0F) {
                        tScaledWidth = (float) bitmap.getWidth();
                    }

                    if (tScaledHeight <= 0.0F) {
                        tScaledHeight = (float) bitmap.getHeight();
                    }

                    // Scales without filtering (false), so the pixels are sampled rather than
                    // blended; sizes are rounded up.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round((float) Math.ceil(tScaledWidth)),
                            Math.round((float) Math.ceil(tScaledHeight)), false);


                    if (scaledBitmap != null && scaledBitmap.getWidth() > 0 && scaledBitmap.getHeight() > 0) {
                        // Colours are kept, and the image is rotated and placed as it is.
                        if (bwType == 257) {
                            this.drawAligned(scaledBitmap, dX, dY, tWidth, tHeight, this.paint);
                        } else if (bwType == 256) {
                            Paint grayPaint = new Paint();
                            ColorMatrix colorMatrix = new ColorMatrix();
                            // Saturation 0 makes the image grey. It is drawn into RGB_565, which
                            // has no alpha, so transparent areas come out as the black of the new
                            // bitmap.
                            colorMatrix.setSaturation(0.0F);
                            grayPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                            bitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), Config.RGB_565);
                            Canvas grayCanvas = new Canvas(bitmap);
                            grayCanvas.drawBitmap(scaledBitmap, 0.0F, 0.0F, grayPaint);
                            this.drawAligned(bitmap, dX, dY, tWidth, tHeight, this.paint);
                        } else {
                            //按阈值二值化
                            bitmap = toGrayscaleBinary(scaledBitmap, bwType);
                            // toGrayscaleBinary returns null only for an empty bitmap, reported
                            // here as 2.
                            if (bitmap == null) {
                                return 2;
                            } else {
                                this.drawAligned(bitmap, dX, dY, tWidth, tHeight, this.paint);
                            }
                        }
                        return 0;
                    } else {
                        return 2;
                    }
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        }
    }

    @Override
    public final int drawBitmap(Bitmap bitmap, int x, int y, int columnWidth, int rowHeight) {
        // Uses a black/white threshold of 192.
        return this.drawBitmap(bitmap, x, y, columnWidth, rowHeight, 192);
    }

    @Override
    public final int drawBitmap(Bitmap bitmap, int x, int y) {
        // Uses the image's own size.
        return this.drawBitmap(bitmap, x, y, 0, 0);
    }

    @Override
    public final int drawBitmap(InputStream is, int x, int y, int columnWidth, int rowHeight, int bwType) {
        // A null stream returns 1. The stream is read here but not closed; drawImage closes the
        // streams it opens.
        if (is == null) {
            return 1;
        } else {
            Bitmap bitmap = null;

            int drawResult;
            try {
                // A stream that cannot be decoded, or any exception, returns 7.
                bitmap = BitmapFactory.decodeStream(is);
                if (bitmap == null) {
                    return 7;
                } else {
                    drawResult = this.drawBitmap(bitmap, x, y, columnWidth, rowHeight, bwType);
                    return drawResult;
                }
            } catch (Exception e) {
                e.printStackTrace();
                drawResult = 7;
            } finally {
                // Only the pixels drawn into the page are needed, so the decoded bitmap is
                // recycled.
                if (bitmap != null) {
                    bitmap.recycle();
                }

            }

            return drawResult;
        }
    }

    @Override
    public final int drawBitmap(InputStream is, int x, int y, int columnWidth, int rowHeight) {
        return this.drawBitmap(is, x, y, columnWidth, rowHeight, 192);
    }

    @Override
    public final int drawBitmap(InputStream is, int x, int y) {
        return this.drawBitmap(is, x, y, 0, 0);
    }

    @Override
    public final int measureFontHeight(String str, int labelCol, int col, int columnWidth, int rowHeight,
                                       int fItemFont, float fRowMargin) {
        // Returns the font size, in current units, that drawTextLines would end up with after its
        // 5% shrink loop when wrapping is on and labels are off. Invalid input returns fItemFont
        // unchanged.
        if (!TextUtils.isEmpty(str) && columnWidth >= 0 && rowHeight >= 0 && fItemFont > 0) {
            //columnWidth为要设置的列宽，rowHeight为指定要设置的行高
            float tWidth = this.toDots(columnWidth);
            float tHeight = this.toDots(rowHeight);
            //tFontSize是要设置的字体大小
            float tFontSize = this.toDots(fItemFont);
            //区域的宽
            float tRealRegionWidth = pickByOrientation(tWidth, tHeight, this.itemOrientation);
            //区域的高
            float tRealRegionHeight = pickByOrientationInverse(tWidth, tHeight, this.itemOrientation);
            Paint tPaint = this.createPaint();
            tPaint.setStyle(Style.FILL);
            //设置默认的字体大小
            tPaint.setTextSize(tFontSize);
            //设置高度（行高）
            FontMetrics tFontMetrics = tPaint.getFontMetrics();
            // Uses the same row-height formula as drawTextLines, with fRowMargin as the spacing
            // ratio.
            float tRowHeight = tFontMetrics.descent - tFontMetrics.ascent + (tFontMetrics.descent - tFontMetrics.ascent) * fRowMargin;
            List tDrawLines = wrapLines(str, tRealRegionWidth, tPaint, false);

            // Uses the same shrink-and-rewrap loop as drawTextLines, so both settle on the same
            // size for the same box.
            while (tRealRegionHeight > 0.0F && (float) tDrawLines.size() * tRowHeight > tRealRegionHeight) {
                tFontSize *= 0.95F;
                tPaint.setTextSize(tFontSize);
                tFontMetrics = tPaint.getFontMetrics();
                tRowHeight = tFontMetrics.descent - tFontMetrics.ascent + (tFontMetrics.descent - tFontMetrics.ascent) * fRowMargin;
                tDrawLines = wrapLines(str, tRealRegionWidth, tPaint, false);
            }

            // Rounded up to units: a final size of 23.4 dots in mode 1 gives ceil(292.8) = 293.
            return (int) (this.unitMode == 1 ? (float) Math.ceil(tFontSize / this.dotsPerMm * 100.0F) : (float) Math.ceil(tFontSize));
        } else {
            return fItemFont;
        }
    }

    public final Bitmap getMin2DQRCode(String code) {
        // Encodes with the shared draw params at a requested size of 0 x 0; returns null when the
        // writer gives no matrix.
        EncodeResult result = new QrCodeWriter(this.drawParams).encode(code, 0, 0);
        if (result != null && result.matrix != null) {
            return AbstractBarcodeWriter.toBitmap(result.matrix);
        } else {
            return null;
        }
    }

    public final Bitmap getMin2DPdf417(String code) {
        // No quiet zone, as the QR code has by default; text beyond ISO-8859-1 gets the ECI it
        // needs.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.PDF417_AUTO_ECI, true);
        // A WriterException gives null, which drawBarcode2D reports as 2.
        try {
            return AbstractBarcodeWriter.toBitmap(new PDF417Writer().encode(code, BarcodeFormat.PDF_417, 0, 0, hints));
        } catch (WriterException e) {
            return null;
        }
    }
}
