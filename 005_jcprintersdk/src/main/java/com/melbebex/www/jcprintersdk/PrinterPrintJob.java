/*
 * Prints a whole page bitmap on a zpBluetoothPrinter. startJob must come first, because it stores
 * the callback and sets state to 1, which printPages needs. commitData then stores the page task
 * and prints on the calling thread until the task reports it is finished or cancelJob resets
 * state. setLabelType sets totalQuantityOfPrints, and that value is both the label argument passed
 * to drawBitmap and the selector for the first trimming margin.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;

import talsaLin.talsaLin.zpBluetoothPrinter;

public class PrinterPrintJob extends AbstractPrintTask2 {
    public final zpBluetoothPrinter printer;
    public PagePrintTask printTask;


    public PrinterPrintJob(@NonNull zpBluetoothPrinter printer, @NonNull Context context) {
        this.printer = printer;
    }



    public int getMaxCopies(){
        return 8;
    }

    @Override
    public void startJob(@NonNull GlobalCallback globalCallback, InputStream inputStream, OutputStream outputStream) {
        this.callback = globalCallback;
        state = 1;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream) {
        return true;
    }

    /**
     * Converts millimetres to dots at 8 per millimetre and rounds any fraction up. Fractions under
     * 1e-10 count as whole, so 2.5 mm gives 20, while 2.3 mm gives 18.4 and then 19.
     */
    @Override
    public int mm2Pix(double d) {
        double mmw = 8.0f * d;
        if(mmw - Math.floor(mmw) >= 1e-10)
            mmw =  ((int)mmw) + 1;

        return (int) mmw;
    }

    @Override
    public void commitData(PagePrintTask task, String taskId, String pageName) {
        printTask = task;
        printPages();
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public PagePrintTask getPagePrintTask() {
        return printTask;
    }


    /**
     * Maps a label code to the value drawBitmap receives: 1 gives 1, 2 gives 5, 3 gives 0 and 4
     * gives 4, each returning 0. Any other code stores -3 and also returns -3.
     */
    public int setLabelType(int labelType){
        switch (labelType) {
            case 1:
                totalQuantityOfPrints = 1;
                break;
            case 2:
                totalQuantityOfPrints = 5;
                break;
            case 3:
                totalQuantityOfPrints = 0;
                break;
            case 4:
                totalQuantityOfPrints = 4;
                break;
            default:
                totalQuantityOfPrints = -3;
                return -3;

        }
        return 0;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        // Holding stateLock makes cancellation wait for a drawBitmap in progress, after which the
        // printPages loop sees state 0 and stops.
        synchronized (stateLock) {
            state = 0;
            cancel();
        }
        printTask = null;
        return true;

   }
    @Override
    public int getMaxWidth(){
        return getMaxCopies() * 74;
    }

    @Override
    public int[] getTrimmingMargins(int width, int height, int thresholdPercent, int density) {
        int top = BitmapFileUtils.getTrimming(width, height, thresholdPercent, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        // The first entry is 40 only when the stored value is 5, which code 2 sets, and 0
        // otherwise. The fourth entry is the right-side trimming from BitmapFileUtils.
        return new int[] { (int) getLabelHeight(totalQuantityOfPrints), 0, 0, top };
    }

    public double getLabelHeight(int labelType) {
        if(labelType == 5){
            return 40;
        }
        return 0;
    }

    public final void printPages() {
        final PagePrintTask task = printTask;
        Bitmap paint = (Bitmap)task.content;
        // The condition reads the field, so cancelJob nulling printTask ends the loop after the
        // current page, while the local task keeps that page usable.
        while(printTask != null && !task.isFinished() && state == 1) {
            PrintLog.logDebug(PrinterPrintJob.class.getSimpleName(),"printPage","drawBitmap begin");
            synchronized (stateLock) {
                PrintLog.logDebug(PrinterPrintJob.class.getSimpleName(),"printPage","bitmap width:"+paint.getWidth()+" ,height: "+paint.getHeight()+"labelType:"+totalQuantityOfPrints);
                printer.drawBitmap(paint, 0, 0, paint.getWidth(), paint.getHeight(), 0, totalQuantityOfPrints);
                SystemClock.sleep((int)task.delayFactor * 32) ;
                try {
                    // The timed wait briefly releases stateLock so cancelJob can step in between
                    // pages. An interrupt is re-flagged on the thread.
                    stateLock.wait(10);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
            PrintLog.logDebug(PrinterPrintJob.class.getSimpleName(),"printPage","drawBitmap end");
            task.onPagePrinted();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    OnPrintProgress onPrintProgress = new OnPrintProgress();
                    onPrintProgress.pageIndex = task.getPageIndex();
                    onPrintProgress.quantityIndex = task.getQuantityIndex() ;
                    callback.sdkCallback(onPrintProgress);
                }
            });
        }
    }

}
