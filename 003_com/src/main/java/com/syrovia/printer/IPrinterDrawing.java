package com.syrovia.printer;

import android.graphics.Bitmap;

import java.util.List;

/**
 * 可打印的绘图内容：按页给出要打印的位图，交给 {@link IDzPrinter} 打印。
 */
public interface IPrinterDrawing {

    /**
     * 获取各页的位图。
     */
    public List<Bitmap> getBitmaps();
}
