/*
 * Print task for a 192-dot-wide printer, used as one shared instance. It sends the page size to
 * the device and fails with an exception on a nonzero reply. It also works out trimming margins
 * from label height, margin type and spacing, using that width.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class Printer192PrintTask extends PrintTaskB16 {

    public static Printer192PrintTask instance;

    /**
     * The instance is created lazily. The second null check inside the class lock keeps two racing
     * threads from each building one.
     */
    public static Printer192PrintTask getInstance8() {
        if (instance == null) {
            synchronized (Printer192PrintTask.class) {
                if (instance == null) {
                    instance = new Printer192PrintTask();
                }
            }
        }
        return instance;
    }


    @Override
    public void sendPageSize(PageData data) { //发送printTask数据

        int lenght = DataSend.sendPageSize(data.widthDots, data.heightDots, outputStream, inputStream, callback);
        // DataSend returns 0 on success; any other value aborts the page with error code 5642.
        if (lenght == 0) {
        } else {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /**
     * 修剪的偏移
     */
    @Override
    public int[] getMargins(int printerDirection, int labelHeight, double marginsType, double labelSpacing) {
        int tape = BitmapFileUtils.getTrimming(
                labelHeight,
                (int) marginsType,
                (int) labelSpacing,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getPrintWidth()
        );//头.尾
        // Both sides are cut, so the same trim goes at positions 1 and 3. A trim of zero or less
        // gives all-zero margins.
        if (tape > 0) {
            return new int[]{0, tape, 0, tape};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }


    /**
     * 打印宽度
     */
    @Override
    public int getPrintWidth() {
        return 192;
    }

}
