/*
 * Implements a bitmap-rendered print task. startJob converts the page size and margins from
 * millimetres to pixels through mm2Pix and keeps them in fields. The draw methods convert their
 * own millimetre arguments the same way and hand them to CommonDraw, and endPage captures the
 * drawn page as the preview bitmap, which getPreview runs through the image SDK's margin, crop and
 * threshold steps. On the protocol side, printer replies are read as byte arrays, frame headers
 * are located with indexOf, and page progress and completed-page counts are taken from them.
 * Cancelling sets the shared printState to 3, sends cancel and then repeated end instructions, and
 * resets counters and flags whatever the outcome; state 4 marks an error and stops
 * waitForAvailableData.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class BitmapPagePrintTask extends PrintTask3{
    /**
     * Page size in pixels, set by startJob. drawBarCode, startPage, endPage and computeCropOffset
     * all read it, so startJob must run before drawing or building a preview.
     */
    public int pageWidth2 = 0;
    public int pageHeight2 = 0;
    /**
     * Margins in pixels from startJob. getPreview passes them to the image SDK's margin step.
     */
    public int marginLeft2;
    public int marginRight2;
    public int marginTop2;
    public int marginBottom2;
    /**
     * Holds only the latest page, because endPage clears the list before adding to it.
     */
    public List<Bitmap> previewBitmaps=new ArrayList<Bitmap>();
    public Bitmap previewBitmap2;
    /**
     * Rotation as given to startJob. computeCropOffset treats only 90 and 270 differently from the
     * other angles.
     */
    public int rotation2;
    public static BitmapPagePrintTask instance = null;

    /**
     * Creates the shared instance lazily, using a double-checked lock on the class. Every caller
     * then shares the page fields and preview list above.
     */
    public static BitmapPagePrintTask getInstance7() {
        if (instance == null) {
            synchronized (BitmapPagePrintTask.class) {
                if (instance == null) {
                    instance = new BitmapPagePrintTask();
                }
            }
        }
        return instance;
    }

    // 等待输入流中有数据可读，超时抛出异常
    private void waitForAvailableData(InputStream inputStream, int waitCount, int availableBytes) throws IOException {
        // Polls in 10 ms steps. The loop ends when state is 4, or when nothing is buffered while
        // state is 2 or 3, or one step after bytes appear, since availableBytes takes the last
        // available count. After 1000 steps, about 10 seconds, it throws 5644. An interrupt only
        // cuts one step short.
        int state;
        int available;
        while (availableBytes == 0 && (state = printState.get()) != 4
                && ((available = inputStream.available()) != 0 || state != 2 && state != 3)) {
            if (++waitCount > 1000) {
                throw new JCPrinter.PrinterException(5644);
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                // 继续等待
            }
            availableBytes = available;
        }
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // The flag is set before delegating, so it is already 1 while the inherited endJob runs.
        jobEndFlag = 1;
        return super.endJob(outputStream, inputStream, callback);
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantity) {
        // 无需设置总页码数
    }

    @Override
    public void commitJob(boolean isLastJob, int quantity, int copies, String jobData, OutputStream outputStream, InputStream inputStream,
            PrintCallback callback) {
    }

    @Override
    public float getDotsPerMm() {
        return 8f;
    }
    @Override
    public int getPrintWidth() {
        // Width in dots that computeCropOffset and getMargins compare with page sizes in pixels.
        return 96;
    }

    /**
     * Parses the version as a decimal. For example, "2.9" returns 0 without sending anything,
     * while "3.0" sends the clear instruction and returns its result. A non-numeric version throws
     * NumberFormatException.
     */
    @Override
    public int clearPrintInstructionIfSupported(String software_version, OutputStream outputStream, InputStream inputStream, PrintCallback mPrintCallback) {
        // 清空打印指令
        if(Double.parseDouble(software_version) >= 3.0) {
            return DataSend.allowPrintClearInstructionSend(outputStream, inputStream, mPrintCallback);
        }
        return 0;
    }

    @Override
    public void checkCancelResult() {
        int result = clearPrintInstructionIfSupported(softwareVersion, outputStream, inputStream, printCallback);
        // Only -3 and -1 are raised as PrinterException; 0 and every other code return normally.
        if(result == -3 || result == -1) {
            throw new JCPrinter.PrinterException(result);
        }
    }

    @Override
    public int indexOf(byte[] inputBytes, byte[] compareBytes, int fromIndex, int toIndex) {
        // Null or empty arrays give -1 rather than an exception.
        if(inputBytes == null || compareBytes == null || inputBytes.length == 0 || compareBytes.length == 0) {
            return -1;
        }

        // toIndex is capped at the array length; fromIndex is used as given.
        if(toIndex > inputBytes.length) {
            toIndex = inputBytes.length;
        }

        for (int i = fromIndex; i < toIndex ; i++) {
            // The length test also keeps every inputBytes[i + j] read inside the array.
            if(inputBytes[i] == compareBytes[0] && i + compareBytes.length < toIndex) {
                int j = 1;
                while(j < compareBytes.length){
                    if(inputBytes[i+j] == compareBytes[j]){
                        j++;
                    }else{
                        break;
                    }
                }
                if(j == compareBytes.length){
                    return i;
                }
            }
        }
        // 说明有循环没有匹配到
        return -1;
    }

    /**
     * Lets the InterruptedException from Thread.sleep leave undeclared; cancelJob catches it and
     * rethrows it as 5632.
     */
    @SneakyThrows
    @Override
    public boolean endPrintWait(OutputStream outputStream, InputStream inputStream) {
        PrintLog.info(("D11PrintTask"), ("endPrintWaitPage"), ("begin"));

        boolean isSuccess = false;

        // 发送取消打印任务指令循环
        for (int i = 0; i < 2; i++) {
            // This is one of at most two cancel attempts, and a null reply simply moves on to the
            // next attempt.
            byte[] cancel_result = DataSend.printCancelInstructionSendWaitPageNumber(outputStream, inputStream);

            if(cancel_result == null) {
                continue;
            }
            // 打印进度处理
            int offset1 = indexOf(cancel_result, ProtocolConstants.PAGE_NUMBER_HEAD, 0, cancel_result.length);

            // One reply can carry both a page-number frame and a cancel response, so both are
            // checked. The page frame must start 0x55 0x55 0xE0, and each one found raises the
            // progress count by one.
            if(offset1 != -1) {
                if(cancel_result[offset1] == 0x55 && cancel_result[offset1 + 1] == 0x55 && cancel_result[offset1 + 2] == (byte) 0xe0) {
                    // 打印进度
                    pageProgress.increment();
                    PrintLog.info(("D11PrintTask"), ("endPrintWaitPage"), ("onProgress:") + pageProgress.getCurrent());
                    notifyProgress(pageProgress.getTotal(), pageProgress.getCurrent());
                }
            }
            int offset2 = indexOf(cancel_result, ProtocolConstants.CANCEL_PRINT_RESPONSE_HEAD, 0, cancel_result.length);
            if(offset2 != -1) {
                // Cancel succeeds only when the frame starts 0x55 0x55 0xD0 and its fifth byte is
                // 1. A reply too short to hold that byte is caught and counts as no success yet.
                try {
                    if(cancel_result[offset2] == 0x55 && cancel_result[offset2 + 1] == 0x55 && cancel_result[offset2 + 2] == (byte) 0xd0 && cancel_result[offset2 + 4] == (byte) 0x01) {
                        // 取消打印成功指令
                        isSuccess = true;
                        break;
                    }
                } catch (Exception e) {
                    // 数据不完整时忽略
                }
            }
        }

        // A failed cancel is only logged; the end instructions below are sent either way.
        if(!isSuccess) {
            // 取消打印任务发送失败
            PrintLog.info(("D11PrintTask"), ("endPrintWaitPage"), ("取消失败:"));
        }

        // 发送结束打印指令
        isSuccess = false;
        // Makes up to 100 end attempts, each after a 100 ms sleep, so about 10 seconds in all.
        // Success needs a frame starting 0x55 0x55 0xF4 whose fifth byte is 1.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);

            byte[] result = DataSend.printEndInstructionSendWaitPageNumber(outputStream, inputStream);
            if(result == null) {
                continue;
            }

            // 打印进度处理
            int offset1 = indexOf(result, ProtocolConstants.PAGE_NUMBER_HEAD, 0, result.length);

            if(offset1 != -1) {
                if(result[offset1] == 0x55 && result[offset1 + 1] == 0x55 && result[offset1 + 2] == (byte) 0xe0) {
                    // 打印进度
                    pageProgress.increment();
                    PrintLog.info(("D11PrintTask"), ("endPrintWaitPage"), ("onProgress:") + pageProgress.getCurrent());
                    notifyProgress(pageProgress.getTotal(), pageProgress.getCurrent());
                }
            }

            int offset2 = indexOf(result, ProtocolConstants.END_PRINT_RESPONSE_HEAD, 0, result.length);
            if(offset2 != -1) {
                if(result[offset2] == 0x55 && result[offset2 + 1] == 0x55 && result[offset2 + 2] == (byte) 0xf4 && result[offset2 + 4] == (byte) 0x01) {
                    // 结束打印成功指令
                    isSuccess = true;
                    break;
                }
            }
        }
        if(!isSuccess) {
            // 发送结束打印任务发送失败
            PrintLog.info(("D11PrintTask"), ("endPrintWaitPage"), ("end"));
            // When state is already 4, no callback is made. Otherwise 5632 and the current state
            // go to the printCallback field, not to a parameter.
            if(printState.get() != 4) {
                printCallback.onError(5632, printState.get());
            }
            return false;
        } else {
            PrintLog.info(("D11PrintTask"), ("endPrintWaitPage"), ("end"));
            return true;
        }
    }

    @Override
    public void sendPageStart() {
        // On failure, state is set to 4 before 5637 is thrown, so waitForAvailableData stops
        // waiting and endPrintWait skips its error callback.
        int result =  DataSend.printPageStartInstructionSend(outputStream, inputStream, 16, printCallback);
        if(result == 0) {
            PrintLog.debug(("D11PrintTask"), ("sendPageStart"), ("页开始成功"));
        }else{
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }
    @Override
    public int[] getMargins(int x_pos_mm, int trimMarginMm, double bitmapWidth, double bitmapHeight) {
        // A positive trim fills the second and fourth slots. Zero or a negative value gives four
        // zeros.
        int trimming = BitmapFileUtils.getTrimming(trimMarginMm, (int) bitmapWidth, (int) bitmapHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimming > 0) {
            return new int[]{0, trimming, 0, trimming};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public void startJob(double totalWidth, double totalheight, int rotation, double marginLeft, double marginTop, double marginRight, double marginBottom) {

        // Resets the shared cancel flag that cancelJob sets to true.
        DataSend.sCancelJob = false;

        // 记录边距
        rotation2=rotation;
        // Each millimetre value goes through mm2Pix once here, and later steps use these pixel
        // fields directly.
        marginLeft2 = mm2Pix(marginLeft);
        marginRight2 = mm2Pix(marginRight);
        marginTop2 = mm2Pix(marginTop);
        marginBottom2 = mm2Pix(marginBottom);
        // 实际的页宽度
        pageWidth2 = mm2Pix(totalWidth);
        pageHeight2 = mm2Pix(totalheight);
        copyCount = 0;
        pageCount = 0;

    }
    @Override
    public void startPage(Canvas canvas, int canvasrotation) {
        // Uses the pixel page size recorded by startJob.
        CommonDraw.startPage(canvas, pageWidth2, pageHeight2,canvasrotation);
    }
    @Override
    public void endPage(int rotation) {
        // The finished page becomes both previewBitmap2, which getPreview reads, and the only
        // entry of previewBitmaps.
        previewBitmap2=CommonDraw.endPage(pageWidth2,pageHeight2,rotation);
        previewBitmaps.clear();
        previewBitmaps.add(previewBitmap2);
    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double width, double height, double marginTop, double marginLeft, float textSize, byte alignment, int rotation, int styleFlag, boolean continuity, String textType2){
        // Positions and sizes go through mm2Pix, while textSize is passed unchanged.
        CommonDraw.drawText(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(marginTop), mm2Pix(marginLeft), textSize, alignment, rotation, styleFlag, continuity, textType2);
    }


    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double width, double height, double marginTop, double marginLeft, float textSize, byte alignment, int rotation, int styleFlag, boolean continuity, Typeface textType1) {
        CommonDraw.drawText(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(marginTop), mm2Pix(marginLeft), textSize, alignment, rotation, styleFlag, continuity, textType1);
    }

    @Override
    public void drawBarCode(Canvas canvas, String content, int type, double x, double y, double width, double height, double marginTop, double marginLeft, int hri_place, int rotation) {
        // Also hands over the pixel page size from startJob.
        CommonDraw.drawBarCode(canvas, content, type, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(marginTop), mm2Pix(marginLeft), hri_place, rotation, pageWidth2, pageHeight2);
    }
    @Override
    public void drawQrCode(Canvas canvas, String content, double x, double y, double width, int errorLevel) {
        CommonDraw.drawQrCode(canvas, content, mm2Pix(x), mm2Pix(y), mm2Pix(width), errorLevel);
    }
    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double width, double height, int rotation) {
        CommonDraw.drawBitmap(canvas, bitmap, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), rotation);
    }

    @Override
    public void drawLine(Canvas canvas, double startx, double starty, double endX, double endY, double lineThickness, int borderColor) {
        // 两个坐标直接画线
        CommonDraw.drawLine(canvas, mm2Pix(startx), mm2Pix(starty), mm2Pix(endX), mm2Pix(endY), mm2Pix(lineThickness), borderColor);
    }

    @Override
    public void drawLine(Canvas canvas, double firstX, double firstY, double secondX, double secondY, double thirdX,
                            double thirdY, double borderThickness, int borderColorStr) {
        // 三个坐标才能画线
        CommonDraw.drawLine(canvas, mm2Pix(firstX), mm2Pix(firstY), mm2Pix(secondX), mm2Pix(secondY), mm2Pix(thirdX), mm2Pix(thirdY), mm2Pix(borderThickness), borderColorStr);
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineThickness, int borderColor, int fillColor) {
        // 横纵坐标 矩形的宽度高度
        CommonDraw.drawRectangle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(lineThickness), borderColor, fillColor);
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double borderLineThickness,
                                 double rotation, double degree, int borderColor, int fillColor) {
        // 横坐标纵坐标和宽度高度
        CommonDraw.drawRectangle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(borderLineThickness), mm2Pix(rotation), mm2Pix(degree), borderColor, fillColor);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double rotation, double degree, int borderColor, int fillColor) {
        // 两个圆角定点
        CommonDraw.drawRoundRect(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(rotation), mm2Pix(degree), borderColor, fillColor);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double rotation, double degree, double borderLineThickness,
                                 double borderRounded, int borderColor, int fillColor) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(rotation), mm2Pix(degree), mm2Pix(borderLineThickness), mm2Pix(borderRounded), borderColor, fillColor);
    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double radius, double borderThickness, int borderColor) {
        // 圆心坐标 半径
        CommonDraw.drawCircle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(radius), mm2Pix(borderThickness), borderColor);
    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double radius, double fillColor, double borderThickness, double rotation, int borderColor) {
        // 圆心坐标 半径 填充色 边框粗细
        CommonDraw.drawCircle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(radius), mm2Pix(fillColor), mm2Pix(borderThickness), mm2Pix(rotation), borderColor);
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double rotation, double degree, double borderLineThickness,
                            int borderColor, int fillColor) {
        CommonDraw.drawOval(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(rotation), mm2Pix(degree), mm2Pix(borderLineThickness), borderColor, fillColor);
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double rotation, double degree, double borderLineThickness,
                            double borderAngle, double fillAngle, int borderColor, int fillColor) {
        CommonDraw.drawOval(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(rotation), mm2Pix(degree), mm2Pix(borderLineThickness), mm2Pix(borderAngle), mm2Pix(fillAngle), borderColor, fillColor);
    }

    @Override
    public int requestPageQuantity(InputStream inputStream) {

        byte[] checkRsp = null;
        try {
            // Waits for bytes, then sizes the buffer to whatever is available at that moment. If
            // the wait ended because of the state, the buffer can be empty.
            waitForAvailableData(inputStream, 0, 0);
            checkRsp = new byte[inputStream.available()];
            DataSend.readData(inputStream, checkRsp);

            // Searches for each of the eight abnormal responses. The first one found sets the
            // shared abnormal flag and state 4, then throws its index shifted left by 8, so
            // response 3 gives code 768.
            for(int i = 1 ; i <= 8 ; i++) {
                byte[] errStatus = DataGenerator.generateAbnormalResponse(i);
                if(DataCheck.isContainData(checkRsp,errStatus)) {
                    ProtocolConstants.hasAbnormalStatus = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(i << 8);
                }
            }

            return parsePrintQuantity(checkRsp);

        } catch (IOException e) {
            // An IOException while waiting or reading becomes code 5632.
            throw new JCPrinter.PrinterException(5632);
        }
    }

    @Override
    public int parsePrintQuantity(byte[] checkRsp) {

        PrintLog.debug(("D11PrintTask"), ("checkPrintQuantity"), ("SDK-功能测试-解析页码数据-数据为:") + ByteUtil.toHexLog(checkRsp));
        // 根据解析结果返回对应的完成页数
        int completePage = -1;
        int offset = checkRsp.length;
        int offset1 = indexOf(checkRsp, ProtocolConstants.PAGE_NUMBER_HEAD,0, checkRsp.length);
        // The count is read big-endian from the fifth and sixth bytes counted from the header
        // start. If byte2int gives 1 and 44, the result is 1 * 256 + 44 = 300. A missing header,
        // or a reply that ends before the sixth byte, gives -1.
        if(offset1 != -1) {
            int offset2 = offset1 + 5;
            if(offset2 < checkRsp.length) {
                completePage = ByteUtil.byte2int(checkRsp[offset1+4]) * 256 + ByteUtil.byte2int(checkRsp[offset2]);
            }
        }
        PrintLog.debug(("D11PrintTask"), ("checkPrintQuantity"), ("SDK-功能测试-解析页码数据-解析完成页码为:") + completePage);
        return completePage;
    }
    @Override
    public Bitmap getPreview() {
      // Relies on the rotation and pixel margins from startJob and the bitmap from endPage, so
      // both must have run first.
      byte[]  data=  buildPreviewImage( rotation2, marginLeft2, marginTop2, marginRight2, marginBottom2, previewBitmap2,true);
      if (data == null) {
          return null;
      }
     // The SDK returns Base64 text as bytes, which become a String in the platform charset before
     // decoding.
     return Base64BitmapUtil.base64ToBitmap(new String(data));
    }

    private byte[] buildPreviewImage(int rotateAngle, int marLeft, int marTop, int marRight, int marBottom, Bitmap previewBmp, boolean isFirstLayer) {
        //边距处理
        byte[] imgBytes = JcImageSdkApi.imageMarginPro(Base64BitmapUtil.bitmapToBase64(previewBmp), marLeft, marTop, marRight, marBottom);
        // Any SDK step that returns null makes the whole preview null.
        if (imgBytes == null) {

            return null;
        }
        // 裁切处理
        int cut = computeCropOffset(rotateAngle);
        // The crop offset is based on the page size from startJob, not on the image the margin
        // step returned, and it is removed from the second and fourth sides.
        if (cut != 0) {
            //裁切图像数据：根据传入的裁切参数对图像数据进行裁切，输出裁切后的图像
            imgBytes = JcImageSdkApi.imageCrop(new String(imgBytes), 0, cut, 0, cut);
            if (imgBytes == null) {

                return null;
            }
        }
        //图像二值化处理：先将彩色图像进行灰度处理，然后进行二值化处理，最后输出二值化后的图像。当输出图像参数中的isFirstLayer参数为true时，进行第一版图像处理，否则为进行第二版图像处理。
        return JcImageSdkApi.thresholdImageProcess(new String(imgBytes), false, 1.0, 127, isFirstLayer);

    }
    /**
     * Rotations of 90 and 270 crop against the page height, and all other angles against the
     * width. The offset is half the excess over getPrintWidth(), for example a height of 400 gives (400 -
     * 96) / 2 = 152. A page no larger than getPrintWidth() gives 0, which skips the crop.
     */
    private int computeCropOffset(int degrees) {
        // Integer division rounds an odd excess down, so a width of 401 gives (401 - 96) / 2 =
        // 152.
        int offset;
        if (degrees == 90 || degrees == 270) {
            offset = (pageHeight2 > getPrintWidth()) ? (pageHeight2 - getPrintWidth()) / 2 : 0;
        } else {
            offset = (pageWidth2 > getPrintWidth()) ? (pageWidth2 - getPrintWidth()) / 2 : 0;
        }
        return offset;
    }
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.info(BitmapPagePrintTask.class.getSimpleName(), "cancelJob", "begin");
        boolean isSuccess;
        try {
            // State 3 and the cancel flag are set under lock before endPrintWait runs, so the
            // handshake sees a cancel in progress and any failure still reaches the error
            // callback.
            synchronized (lock) {
                printState.set(3);
                DataSend.sCancelJob = true;
                try {
                    isSuccess = endPrintWait(outputStream, inputStream);
                } catch (Exception e) {
                    PrintLog.info(("D11PrintTask"), ("cancelJob"), ("取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION"));
                    throw new JCPrinter.PrinterException(5632);
                }
                pageCount = 0;
                copyCount = 0;
            }
        } finally {
            // 恢复
            DataProcess.setIgnoredErrors(new byte[0]);
            pageProgress = null;
            PrinterStatusFlag.getInstance().setEnabled(true);

            pageCount = 0;
            copyCount = 0;

            PrintLog.info(BitmapPagePrintTask.class.getSimpleName(), "cancelJob", "end");
        }
        return isSuccess;
    }
}
