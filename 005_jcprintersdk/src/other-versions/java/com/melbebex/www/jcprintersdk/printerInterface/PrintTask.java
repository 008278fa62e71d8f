package com.melbebex.www.jcprintersdk.printerInterface;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.PagePrintTask;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印任务接口，定义了打印任务的基本操作。
 */
public interface PrintTask {


    /**
     * 开始打印任务
     *
     * @param callback     回调，用于处理打印任务相关事件。
     * @param inputStream  输入流，用于获取打印机状态。
     * @param outputStream 输出流，用于发送打印任务指令。
     */
    void startJob(@NonNull GlobalCallback callback, InputStream inputStream, OutputStream outputStream);

    /**
     * 设置打印数量
     *
     * @param i 打印数量
     */
    void setTotalQuantityOfPrints(int i);

    /**
     * 取消打印任务
     *
     * @param outputStream 输出流，用于发送取消打印任务的指令。
     * @param inputStream  输入流，用于获取打印任务的状态。
     * @return 如果任务成功取消，则返回true；否则返回false。
     */
    boolean cancelJob(OutputStream outputStream, InputStream inputStream);

    /**
     * 结束打印任务
     *
     * @param outputStream 输出流，用于发送结束打印任务的指令。
     * @param inputStream  输入流，用于获取打印任务的状态。
     * @return 如果任务成功结束，则返回true；否则返回false。
     */
    boolean endJob(OutputStream outputStream, InputStream inputStream);


    /**
     * 将毫米转换为像素
     *
     * @param mm 要转换的毫米数
     * @return 转换后的像素数
     */
    int mm2Pix(double mm);

    /**
     * 生成指定页码的打印数据
     *
     * @param pageIndex     页码
     * @param bitmap        图像数据，通常为位图格式
     * @param pageWidth     页面宽度
     * @param pageHeight    页面高度
     * @param mRotation     旋转角度
     * @param paddingLeft   左边距
     * @param paddingTop    上边距
     * @param cuttingNumber 分页打印时每页的数量
     * @param density       预热密度
     * @return 生成的打印数据，具体格式取决于实现
     */
    Object generatePageData(int pageIndex, byte[] bitmap, int pageWidth, int pageHeight, int mRotation, int paddingLeft,
                            int paddingTop, int cuttingNumber, int density);

    /**
     * 提交打印任务数据
     *
     * @param pagePrintTask 打印任务的数据或配置
     * @param density       打印密度
     * @param speed         打印速度
     */
    void commitData(PagePrintTask pagePrintTask, String density, String speed);

    /**
     * 暂停打印任务
     *
     * @param inputStream 输入流，用于获取打印任务的状态。
     * @param outputStream 输出流，用于发送暂停打印任务的指令。
     */
    void pause(InputStream inputStream, OutputStream outputStream);

    /**
     * 继续打印任务
     *
     * @param inputStream 输入流，用于获取打印任务的状态。
     * @param outputStream 输出流，用于发送继续打印任务的指令。
     */
    void resume(InputStream inputStream, OutputStream outputStream);

    /**
     * 获取当前页面的打印任务
     *
     * @return 当前页面的打印任务对象
     */
    PagePrintTask getPagePrintTask();

    /**
     * 获取当前页面索引
     *
     * @return 当前页面索引
     */
    int getPageIndex();
}
