/*
 * Describes one printer model for the shared print pipeline: a 576-dot print width at 8 dots per
 * mm, a minimum leading margin that depends on the direction, and a page-start step that fails the
 * job unless the device answers 0. getMargins combines the right-side trim from BitmapFileUtils
 * with that minimum and rejects pages smaller than it. The class is used through one lazily
 * created shared instance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class B3SPrintTask extends BasePrintTask {

    public static B3SPrintTask instance;

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test, made while holding the class lock, stops two racing threads from each creating
     * one.
     */
    public static B3SPrintTask getInstance() {
        if (B3SPrintTask.instance == null) {
            synchronized (B3SPrintTask.class) {
                if (B3SPrintTask.instance == null) {
                    B3SPrintTask.instance = new B3SPrintTask();
                }
            }
        }

        return B3SPrintTask.instance;
    }


    /**
     * Only direction 2 has a minimum, 6 mm; every other direction returns 0, so the size checks in
     * getMargins pass for any non-negative size.
     */
    public double getMinLength(int direction) {

        if (direction == 2) {
            return 6;
        }
        return 0;
    }

    @Override
    public int[] getMargins(int direction, int number, double length, double width) {

        // Trim for a right-hand cut against the 576-dot width; it becomes the fourth margin.
        int tailLength = BitmapFileUtils.getTrimming(number, (int) length, (int) width,
                BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth());
        double keepLength = getMinLength(direction);
        // For number 90 or 270 the length is compared with the minimum, otherwise the width, each
        // with its own error code; e.g. direction 2, number 0 and width 5 throws 6145.
        if (number == 90 || number == 270) {
            if (length < keepLength) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (width < keepLength) {
                throw new JCPrinter.PrinterException(6145);
            }
        }

        // The minimum, converted to dots, is the first margin and the trim the fourth; the middle
        // two are always 0.
        return new int[]{mm2Pix(keepLength), 0, 0, tailLength};
    }


    /**
     * 最大可打印区域
     *
     * @return 最大可打印区域
     */
    @Override
    public int getPrintWidth() {
        return 576;
    }

    /**
     * 每毫米点数
     *
     * @return 每毫米点数
     */
    @Override
    public float getDotsPerMm() {
        return 8;
    }

    @Override
    public void sendPageStart() {
        // Any nonzero response from the page-start instruction counts as failure.
        int responsePageStart = DataSend.printPageStartInstructionSend(outputStream, inputStream, 16, callback);
        // printState is set to 4 before the exception, so the failure stays recorded after
        // unwinding.
        if (responsePageStart != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        } else {
            PrintLog.logInfo("B3SPrintTask", "sendPageStart", "\u9875\u5f00\u59cb\u6210\u529f");
        }
    }

    /**
     * The total count is ignored; nothing is stored or sent.
     */
    @Override
    public void setTotalQuantityOfPrints(int value) {

    }

    @Override
    public boolean shouldHoldState() {
        return true;
    }
}
