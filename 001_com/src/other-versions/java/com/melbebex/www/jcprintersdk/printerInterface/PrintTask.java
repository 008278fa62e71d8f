package com.melbebex.www.jcprintersdk.printerInterface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PagePrintTask;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contract for a print job. Implementations bind parameters by position, and PrintTaskBase names
 * them differently from this interface, so match overrides by order and type, not by name. The
 * startJob taking seven numbers has no callback; its Javadoc describes it as setting print
 * parameters. The two drawText overloads differ only in the last argument, a String or a Typeface.
 * drawLine, drawRectangle, drawRoundRect, drawCircle and drawOval each come in two lengths that
 * are told apart only by argument count. Stream order is not uniform. startJob with a callback,
 * pause and resume take the input stream first. Both commitJob overloads, cancelJob and endJob
 * take the output stream first. In PrintTaskBase, generatePageData taking a file path reports
 * margin errors through the callback given to startJob, so startJob(callback) must come first.
 * mm2Pix returns an integer pixel count for a length in millimetres. getPreview is deprecated, and
 * PrintTaskBase returns null from it.
 */
public interface PrintTask {

    /**
     * 开始打印任务
     *
     * @param callback 回调
     */
    void startJob(@NonNull PrintCallback callback);

    /**
     * 开始打印任务
     *
     * @param callback     回调
     * @param inputStream  输入流
     * @param outputStream 输出流
     */
    void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream);

    /**
     * 发送图片打印数据
     *
     * @param jobType 打印页对象
     * @param jobInfo Job详细信息
     * @param data    Data数据
     */
    void commitData(PagePrintTask jobType, String jobInfo, String data);

    /**
     * 发送图片打印命令
     *
     * @param jobType      Job类型
     * @param jobInfo      Job详细信息
     * @param data         Data数据
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    void commitJob(@NonNull String jobType, @NonNull String jobInfo, @NonNull String data,
                   OutputStream outputStream,
                   InputStream inputStream);

    /**
     * 暂停打印任务
     *
     * @param inputStream  输入流
     * @param outputStream 输出流
     */
    void pause(InputStream inputStream, OutputStream outputStream);

    /**
     * 恢复打印任务
     *
     * @param inputStream  输入流
     * @param outputStream 输出流
     */
    void resume(InputStream inputStream, OutputStream outputStream);

    /**
     * 取消打印任务
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     */
    boolean cancelJob(OutputStream outputStream, InputStream inputStream,
                      PrintCallback callback);

    /**
     * 结束打印任务
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     */
    boolean endJob(OutputStream outputStream, InputStream inputStream,
                   PrintCallback callback);

    /**
     * 设置打印参数
     */
    void startJob(double labelWidth, double labelHeight, int consumableMediaOrientation,
                  double consumableEdgeLeftMargin, double consumableEdgeTopMargin,
                  double consumableEdgeRightMargin, double consumableEdgeBottomMargin);

    /**
     * 开始一页
     *
     * @param canvas 画布
     * @param page   页码
     */
    void startPage(Canvas canvas, int page);

    /**
     * 结束一页
     *
     * @param page 页码
     */
    void endPage(int page);

    /**
     * 设置打印总份数
     *
     * @param copies 份数
     */
    void setTotalQuantityOfPrints(int copies);

    /**
     * 发送打印命令
     *
     * @param outputStream        输出流
     * @param inputStream         输入流
     * @param canvasPrintCallback 回调
     */
    void commitJob(boolean labelCutMode, int labelConsumableCopies,
                   int labelIndex, String taskName,
                   OutputStream outputStream,
                   InputStream inputStream,
                   PrintCallback canvasPrintCallback);

    /**
     * 绘制文本
     */
    void drawText(Canvas canvas, String text, double x, double y, double width, double height,
                  double fontSize, double lineSpacing, float canvasAngle,
                  byte consumableMediaOrientation, int zintSetSecurityLayer,
                  int recordLabelRecordSize, boolean labelPositionOffestY,
                  String recordDataVersion);

    /**
     * 绘制文本
     */
    void drawText(Canvas canvas, String text, double x, double y, double width, double height,
                  double fontSize, double lineSpacing, float canvasAngle,
                  byte consumableMediaOrientation, int zintSetSecurityLayer,
                  int recordLabelRecordSize, boolean labelPositionOffestY,
                  Typeface recordDataVersion);

    /**
     * 绘制条形码
     */
    void drawBarCode(Canvas canvas, String word, int print, double x, double y,
                     double x2, double y2, double b, double c, int rightPrintPosition,
                     int newLinePrintPosition);

    /**
     * 绘制二维码
     */
    void drawQrCode(Canvas canvas, String word, double x, double y, double width,
                    int canvasAngle);

    /**
     * 绘制bitmap
     */
    void drawBitmap(Canvas canvas, Bitmap bitmap, double left,
                    double top, double right, double bottom, int number);

    /**
     * 绘制线条
     */
    void drawLine(Canvas canvas, double x, double y, double x2, double y2, double n, int print);

    /**
     * 绘制线条
     */
    void drawLine(Canvas canvas, double x, double y, double x2, double y2, double z, double z2,
                  double n, int print);

    /**
     * 绘制矩形
     */
    void drawRectangle(Canvas canvas, double x, double y, double x2, double y2,
                       double n, int print, int zintStroke);

    /**
     * 绘制矩形
     */
    void drawRectangle(Canvas canvas, double x, double y, double x2, double y2, double z, double z2,
                       double n, int print, int zintStroke);

    /**
     * 绘制圆角矩形
     */
    void drawRoundRect(Canvas canvas, double x, double y, double x2, double y2, double z,
                       double n, int print, int zintStroke);

    /**
     * 绘制圆角矩形
     */
    void drawRoundRect(Canvas canvas, double x, double y, double x2, double y2, double z, double z2,
                       double z3, double n, int print, int zintStroke);

    /**
     * 绘制圆
     */
    void drawCircle(Canvas canvas, double x, double y, double z, double n, int print);

    /**
     * 绘制圆
     */
    void drawCircle(Canvas canvas, double x, double y, double z, double z2, double n,
                    double z3, int print);

    /**
     * 绘制椭圆
     */
    void drawOval(Canvas canvas, double x, double y, double z, double z2, double n,
                  int print, int zintStroke);

    /**
     * 绘制椭圆
     */
    void drawOval(Canvas canvas, double x, double y, double z, double z2, double n,
                  double z3, double z4, int print, int zintStroke);

    /**
     * 获取当前的打印页对象
     *
     * @return 当前的打印页对象{@link PagePrintTask}
     */
    PagePrintTask getPagePrintTask();

    /**
     * 获取当前页数
     *
     * @return 当前页数
     */
    int getPageIndex();

    /**
     * 毫米单位转像素单位
     *
     * @param length (double)毫米单位
     * @return (int)像素单位
     */
    int mm2Pix(double length);

    /**
     * 获取预览位图
     *
     * @return bitmap
     */
    @Deprecated
    Bitmap getPreview();

    /**
     * 基于图片数据生成打印数据对象
     *
     * @param mode       打印模式
     * @param bitmap     Bitmap对象
     * @param left       Left
     * @param top        Top
     * @param right      Right
     * @param bottom     Bottom
     * @param copies     份数
     * @param separation 份间空行
     * @param paperType  纸张类型
     * @return 打印任务数据对象
     */
    Object generatePageData(int mode, Bitmap bitmap, int left, int top, int right,
                            int bottom, int copies, int separation, int paperType);

    /**
     * 基于图片数据生成打印数据对象
     *
     * @param mode       打印模式
     * @param byteArrays byte数据流
     * @param left       Left
     * @param top        Top
     * @param right      Right
     * @param bottom     Bottom
     * @param copies     份数
     * @param separation 份间空行
     * @param paperType  纸张类型
     * @return 打印任务数据对象
     */
    Object generatePageData(int mode, byte[] byteArrays, int left, int top, int right,
                            int bottom, int copies, int separation, int paperType);

    /**
     * 生成单页页打印数据
     */
    Object generatePageData(String filePath, String imageInfo, int pageNumber);
}
