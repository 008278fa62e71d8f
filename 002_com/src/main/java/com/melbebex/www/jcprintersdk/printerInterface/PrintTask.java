/*
 * Contract for one print job over a pair of streams. A job starts with startJob, gets its expected
 * page count from setTotalQuantityOfPrints, and builds page content with one of the
 * generatePageData overloads. commitData queues a page, and endJob or cancelJob finishes the job,
 * each reporting success as a boolean.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PageQuantity;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.InputStream;
import java.io.OutputStream;

public interface PrintTask {
    /**
     * 打印任务执行开始
     */
    void startJob(@NonNull PrintCallback callback);

    /**
     * 打印任务执行开始
     */
    void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream);

    /**
     * 设置图片打印的总数量表示整个打印任务期间需要发送的印次数量
     *
     * @param pageNumber 打印数量
     */
    void setTotalQuantityOfPrints(int pageNumber);

    /**
     * 取消打印任务
     */
    boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback);

    /**
     * 结束打印任务
     */
    boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback);

    /**
     * Converts a length in millimetres to a whole number of printer pixels.
     */
    int mm2Pix(double mm);

    /**
     * @param content 文本元素数据
     * @param scheme  编码类型
     */
    Object generatePageData(String content, String scheme, int type);

    /**
     * Takes a Bitmap with float dimensions, while the next overload takes raw image bytes with int
     * dimensions; both share the density, four margins and rotation.
     */
    Object generatePageData(int density, Bitmap bitmap, float width, float height, int topMargin, int leftMargin, int bottomMargin, int rightMargin, int rotate);

    Object generatePageData(int density, byte[] imageData, int width, int height, int topMargin, int leftMargin, int bottomMargin, int rightMargin, int rotate);


    void commitData(PageQuantity pageQuantity, String rfid, String scheme);


    /**
     * getPagePrintTask and getPageIndex expose the current page set and position in the job.
     */
    PageQuantity getPagePrintTask();

    int getPageIndex();
}
