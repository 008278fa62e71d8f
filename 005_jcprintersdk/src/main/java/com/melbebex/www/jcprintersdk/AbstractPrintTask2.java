/*
 * Base for local print tasks. It holds a shared task state, a cancel flag and a callback, and
 * turns an ARGB_8888 page into a black-and-white Bitmap. pausePrint and resume change the state
 * and report through the callback, and reportError wraps an error code in an OnPrintError.
 * generatePageData relies on subclasses for getTrimmingMargins, getMaxWidth and mm2Pix. It crops
 * the trimming margins, forces the page-margin band to white, maps every non-white pixel to black
 * and checks the width before building the Bitmap.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintResume;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * description: 本地打印任务的抽象基类,负责暂停、恢复、取消以及页面数据的生成
 */
public abstract class AbstractPrintTask2 implements PrintTask {
    /**
     * Divides x by y in double arithmetic, so a y of 0 yields Infinity or NaN instead of throwing.
     */
    public static double ratio(int x, int y) {
        return (double) x / (double) y;
    }
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Task state shared with subclasses: pausePrint writes 2, resume writes 1, and 4 is the only
     * value pausePrint treats differently.
     */
    public int state = 0; //初始状态都为0

    /**
     * Monitor that guards the state write in pausePrint's branch for every state other than 4.
     */
    public final Object stateLock = new Object(); //任务状态锁对象

    /**
     * Set only by markCancelled here and never reset in this class.
     */
    public boolean cancelled = false; //默认为false,表示不取消

    public int totalQuantityOfPrints = 1; //默认打印份数为1

    public GlobalCallback callback;

    /**
     * The argument is ignored, so totalQuantityOfPrints stays 1 unless the public field is written
     * directly.
     */
    @Override
    public void setTotalQuantityOfPrints(int total) {
        //不实现该方法
    }

    /**
     * description: 封装对于打印暂停状态的处理
     * @return void
     */
    public void pause(InputStream is, OutputStream os) {
        // Both streams are ignored; the work is done in pausePrint.
        pausePrint();
    }

    /**
     * Both branches end with state 2 and one OnPrintPause(true) callback; only the branch for
     * state 4 skips stateLock.
     */
    public void pausePrint() {
        if(state == 4) { //状态为4时直接置为暂停状态
            state = 2;
            if(callback != null) {
                OnPrintPause onPrintPause = new OnPrintPause(true);
                callback.sdkCallback(onPrintPause);
            }
        } else {
            // The write happens under stateLock so threads synchronizing on the same lock see
            // state 2.
            synchronized (stateLock) { //任务执行过程中:控制状态变为暂停
                //暂停状态置为2
                state = 2;
            }
            if(callback != null) {
                OnPrintPause onPrintPause = new OnPrintPause(true);
                callback.sdkCallback(onPrintPause);
            }
        }
    }


    /**
     * description: 标记任务为取消状态
     * @return boolean 始终为true
     */
    public boolean markCancelled() {
        cancelled = true; //开启取消
        return true;
    }


    /**
     * description: 恢复打印,并通知回调
     * @param is 打印机的输入流
     * @param os 打印机的输出流
     * @return void
     */
    public void resume(InputStream is, OutputStream os) {
        // Sets state 1 without taking stateLock and ignores both streams.
        state = 1; //取消暂停
        if(callback != null) {
            OnPrintResume onPrintResume = new OnPrintResume(true);
            callback.sdkCallback(onPrintResume);
        }
    }

    /**
     * Does nothing when no callback is set.
     */
    public void reportError(int errorCode) {
        if (callback != null) {
            OnPrintError onPrintError = new OnPrintError();
            onPrintError.errorCode = errorCode;
            callback.sdkCallback(onPrintError);
        }
    }

    /**
     * description: 将ARGB_8888像素数据按照留边与页边距转换为黑白位图
     *
     * @param pageNumber 指示生成哪一页数据
     * @param pixelArgb8888 页面的ARGB_8888像素数据
     * @param pageWidth 页面宽度(像素)
     * @param pageHeight 页面高度(像素)
     * @param top 上页边距(mm)
     * @param left 左页边距(mm)
     * @param bottom 下页边距(mm)
     * @param right 右页边距(mm)
     * @param rotate    旋转角度为0-360
     * @return Object
     */
    @Override
    public Object generatePageData(int pageNumber, byte[] pixelArgb8888, int pageWidth, int pageHeight, int top, int left, int bottom, int right, int rotate) {

        // Needs four bytes per pixel in A, R, G, B order; for example, a 384x200 page needs at
        // least 307200 bytes, or error 6656 is thrown.
        if (pixelArgb8888.length < pageWidth * 4 * pageHeight) {
            throw new JCPrinter.PrinterException(6656);
        }

        // Margins come back as {top, left, bottom, right} in pixels, with cutting position 0. The
        // crop keeps x in [left, width-right) and y in [top, height-bottom), one byte per kept
        // pixel; for example, width 400 with 8 trimmed on each side keeps 384 columns.
        int [] margins = getTrimmingMargins(0, pageWidth, pageHeight, pageNumber);
        int startX = margins[1];
        int endX = pageWidth - margins[3];
        int startY = margins[0];
        int endY = pageHeight - margins[2];
        ByteBuffer bb = ByteBuffer.allocate((endX - startX) * (endY - startY));

        // Page margins are converted with mm2Pix before they are compared with the page size; any
        // negative margin is rejected even when the sums fit, with error 5376.
        boolean exception = mm2Pix(left) + mm2Pix(right) > pageWidth || mm2Pix(top) + mm2Pix(bottom) > pageHeight || top < 0 || left < 0 || bottom < 0 || right < 0;
        //页边距之和不能超过页面尺寸,且页边距不能为负数

        if (exception) {
            throw new JCPrinter.PrinterException(5376);
        }
        int pixel;
        boolean inMargin;
        byte a;
        byte r;
        byte g;
        byte b;

        // Walks the whole page in row order but writes only crop pixels, so the buffer fills row
        // by row as Bitmap.createBitmap expects.
        for (int y = 0; y < pageHeight; y++) {
            for (int x = 0; x < pageWidth; x++) {
                // The printable area is the crop shrunk by each page margin, with inclusive far
                // edges; a crop pixel outside it is written as white.
                if(startX <= x && x < endX && startY <= y && y < endY) {
                    //位于页边距内的像素不打印
                    inMargin = !(startX + mm2Pix(left) <= x && x <= endX - mm2Pix(right)
                            && startY + mm2Pix(top) <= y && y <= endY - mm2Pix(bottom));

                    // Byte offset of the pixel: four bytes per pixel, row-major.
                    pixel = (y * pageWidth + x) * 4;
                    // Only a pixel whose R, G and B bytes are all 0xFF (-1 as a signed byte) stays
                    // white; any other colour, however light, becomes 0 and prints black.
                    a = pixelArgb8888[pixel]; //透明度未使用
                    r = pixelArgb8888[pixel + 1];
                    g = pixelArgb8888[pixel + 2];
                    b = pixelArgb8888[pixel + 3];
                    //纯白的像素设置为不打印,其余全部打印
                    pixel = (byte) ((r == -1 && g == -1 && b == -1) ? -1 : 0);

                    // -1 marks white here and 0 marks black, the same coding the later conversion
                    // loop reads.
                    if (inMargin) {
                        //当位于页边距内,统一写入一个白色(不填黑)否则写入对应的颜色
                        bb.put((byte)-1);
                    } else {
                        bb.put((byte) pixel);
                    }
                }
            }
        }

        ImageParam imageParam = new ImageParam();
        // Width and height match the crop, so width times height equals the buffer length.
        imageParam.width = pageWidth - margins[1] - margins[3]; //这里计算实际要传输给固件的宽度,去掉留边
        imageParam.height = pageHeight - margins[0] - margins[2];
        imageParam.data = bb.array(); //bitmap转换为数组

        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "generatePageData", "pageHeight is "+imageParam.height);

        //判断生成的字节数组是否合法
        if(imageParam.width > getMaxWidth()){
            // Error 6147 is used both when the cropped width exceeds getMaxWidth and when either
            // side is zero or less.
            throw new JCPrinter.PrinterException(6147);
        } else if (imageParam.width <=0 || imageParam.height <= 0){
            throw new JCPrinter.PrinterException(6147);
        } else {
            // Expands each byte back to an opaque ARGB colour: 0 becomes black, and anything else
            // (only -1 is written) becomes white.
            int[] ints = new int[imageParam.data.length];
            //值为0的像素设置为黑色,其余为白色
			for (int i = 0; i < ints.length; i++) {
				int rgb = Color.rgb(255, 255, 255);
				if (imageParam.data[i] == 0)
					rgb = Color.rgb(0, 0, 0);
				ints[i] = rgb;
			}

            // The result is a Bitmap; the ImageParam only carries the sizes and bytes used to
            // build it.
            return Bitmap.createBitmap(ints, imageParam.width, imageParam.height, Bitmap.Config.ARGB_8888);
        }

    }

    /**
     * Widest cropped page, in pixels, that generatePageData accepts.
     */
    public abstract int getMaxWidth();

    /**
     * Must return four pixel margins in the order {top, left, bottom, right}, because
     * generatePageData indexes them that way.
     */
    public abstract int[] getTrimmingMargins(int cuttingPosition, int pageWidth, int pageHeight, int pageNumber);

    @Override
    public abstract int mm2Pix(double mm);
}
