/*
 * Print settings for one printer model on top of AbstractPrintTask: a shared lazily created
 * instance, a 576-dot maximum width, a value of 8 from getDpi, and margins that join a
 * mode-dependent leading margin with trimming on the right. Setting the copy count does nothing
 * here, and starting a page sends command 16, throwing when the printer rejects it.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class B3sPrintTask extends AbstractPrintTask {

    public static B3sPrintTask instance;

    /**
     * The first call creates the shared instance under the class lock, and later calls return that
     * same object.
     */
    public static B3sPrintTask getInstance() {
        if (instance == null) {
            synchronized (B3sPrintTask.class) {
                if (instance == null) {
                    instance = new B3sPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void setTotalQuantityOfPrints(int quantity)
    {
        // B3s 不需要再设置份数
    }


    /**
     * Only mode 2 gets a 6 mm margin; any other value, including 0 or a negative one, gets 0 mm.
     */
    public double getPaperMarginMm(int paperMode)
    {
        if (paperMode == 2 )
        {
            return 6;
        }

        return 0;
    }

    @Override
    public int[] getMargins(int copies, int angle, double positionX, double positionY) {
        int width  = (int)positionX;
        int height  = (int)positionY;
        int tailTrimmingLengthMm = BitmapFileUtils.getTrimming(angle, width, height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        // The copies argument is used as the paper mode, so copies 2 gives a 6 mm leading margin
        // and any other value gives 0 mm.
        double blackMarkMm = getPaperMarginMm(copies);
        // 检查打印宽度
        if (angle == 90 || angle == 270) {
            if (positionX < blackMarkMm) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else if (positionY < blackMarkMm) {
            throw new JCPrinter.PrinterException(6145);
        }

        // Gives the leading margin in dots, two zeros, and the right-side trimming from
        // getTrimming.
        return new int[]{mm2Pix(blackMarkMm), 0, 0, tailTrimmingLengthMm};
    }

    @Override
    public float getDpi() {
        return 8;
    }

    @Override
    public void sendPageStart()
    {
        int result = DataSend.printPageStartInstructionSend(outputStream,inputStream , 16, callback);
        if (result == 0)
        {
            PrintLog.logInfo("B3SPrintTask", "sendPageStart", "页开始成功");
        }
        else
        {
            // The state is set to 4 before throwing, so it stays set after the exception.
            state.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }

    @Override
    public int getMaxWidth() {
        return  576;
    }

    @Override
    public boolean needsReset()
    {
        return true;
    }
}
