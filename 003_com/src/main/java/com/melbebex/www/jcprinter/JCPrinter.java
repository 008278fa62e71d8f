/*
 * Routes label printing to one of two printer SDKs, LPAPI or zpBluetoothPrinter, chosen from the
 * printer's Bluetooth name. isSupported classifies the name and stores the result in the static
 * mPrinterType, which openPrinter, printerLabel and isPrinterConnected then switch on. isSupported
 * must therefore run first; with type 0, opening and printing return false. init creates each SDK
 * object once, and the open and connection checks call it again, so the selection and instances
 * are shared across the process.
 */
package com.melbebex.www.jcprinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;

import java.io.InputStream;
import java.util.regex.Pattern;

import talsaLin.talsaLin.zpBluetoothPrinter;

public class JCPrinter {

    public static LPAPI mDzAPI;
    private static zpBluetoothPrinter mZpAPI;
    // 0 = 不支持，1 = LPAPI，2 = zpBluetoothPrinter
    private static int mPrinterType = 0;

    private static final String RESULT__PRINTER_SUCCESS = "SUCCESS";
    private static final String RESULT_PRINTER_FAILED = "PRINTER_FAILED";
    private static final String TAG = "JCPrinter";


    // 初始化打印机api
    public static void init(Context context) {
        // The null checks make repeated init calls reuse the same instances.
        if (mDzAPI == null) {
            mDzAPI = LPAPI.Factory.createInstance();
        }

        if (mZpAPI == null) {
            mZpAPI = new zpBluetoothPrinter(context);
        }
    }

    /**
     * 判断是否支持以及打印设备类型
     * @param printerName 打印机名称
     * @return 0:不支持,1:LPAPI,2:zpBluetoothPrinter
     */
    public static int isSupported(String printerName) {
        // Null or empty names give type 0 and also clear any earlier selection.
        if (TextUtils.isEmpty(printerName)) {
            mPrinterType = 0;
            return mPrinterType;
        }

        // Patterns are tried in order and the first match wins; "B21-12345678" and
        // "B21S-123456789012" match here, but a serial shorter than 8 or longer than 12 digits
        // does not.
        Pattern pattern1 = Pattern.compile("^B\\d{2}[A-Za-z]?-\\d{8,12}$");
        if (pattern1.matcher(printerName).matches()) {
            mPrinterType = 1;
            return mPrinterType;
        }

        // Case-insensitive, so "t2-12345678" matches like "T2-12345678"; the letter must be A, S
        // or T followed by one digit.
        Pattern pattern2 = Pattern.compile("^[AST]\\d-\\d{8,12}$", Pattern.CASE_INSENSITIVE);
        if (pattern2.matcher(printerName).matches()) {
            mPrinterType = 1;
            return mPrinterType;
        }

        // Any non-empty middle part is accepted, e.g. "JC-X1-1234567890".
        Pattern pattern3 = Pattern.compile("^JC-.+-\\d{8,12}$", Pattern.CASE_INSENSITIVE);
        if (pattern3.matcher(printerName).matches()) {
            mPrinterType = 1;
            return mPrinterType;
        }

        // The only rule that selects zpBluetoothPrinter, and case-sensitive: "B_1234", "B3_1234"
        // and "B3_1234L" match, "b3_1234" does not.
        Pattern pattern4 = Pattern.compile("^B[3]?_\\d{4}[L]?$");
        if (pattern4.matcher(printerName).matches()) {
            mPrinterType = 2;
            return mPrinterType;
        }

        mPrinterType = 0;
        return mPrinterType;
    }

    /**
     * 连接打印机
     * @param printerName 打印机
     * @return true or false
     */
    public static boolean openPrinter(String printerName, String printerAddress, Context context) {
        // LPAPI connects by name and zpBluetoothPrinter by address, so callers pass both and the
        // last isSupported result picks which one is used.
        init(context);
        switch (mPrinterType) {
            case 1:
                return mDzAPI.openPrinterSync(printerName);
            case 2:
                return mZpAPI.openPrinterSync(printerAddress);
            default:
                return false;
        }
    }

    /**
     * 设置打印数据
     * @param width 标签纸宽度
     * @param height 标签纸高度
     * @param direction 方向
     * @param is Bitmap数据
     * @param gapType 0:无隙缝，1:间隙定位，2:标签黑标
     * @return SUCCESS 如果打印成功
     */
    public static String printerResources(int width, int height, int direction,
                                          InputStream is, int gapType, Context context) {
        boolean flag = false;

        flag = printerLabel(mDzAPI, width, height, direction, is, gapType, context);

        return flag ? RESULT__PRINTER_SUCCESS : RESULT_PRINTER_FAILED;
    }

    /**
     *
     * @param api 打印api
     * @param width 标签纸宽度
     * @param height 标签纸高度
     * @param direction 方向
     * @param is Bitmap数据
     * @param gType 0:无隙缝，1:间隙定位，2:标签黑标
     * @return true or false
     */
    private static boolean printerLabel(LPAPI api, int width, int height, int direction,
                                        InputStream is, int gType, Context context) {

        switch (mPrinterType) {
            case 1:
                // The job is opened with the label size and direction, the image is drawn at the
                // origin, and the commit carries the gap setting translated by setLabelType.
                api.startJob(width, height, direction);
                api.drawBitmapStreamWithThreshold(is, 0, 0, 0, 0, 257);
                return api.commitJobWithParam(setLabelType(gType));
            case 2:
                boolean isSuccess = false;
                // 将inputStream包装成drawable
                BitmapDrawable bmpDraw = new BitmapDrawable(is);
                // 再用BitmapDrawable来获取Bitmap即可
                Bitmap bmp = bmpDraw.getBitmap();
                // Width and height are multiplied by 8, so a 50 by 30 label is passed as 400 by
                // 240; gType is passed through untranslated, unlike the LPAPI path.
                isSuccess = mZpAPI.drawBitmap(bmp, 4, -8, width * 8, height * 8, 0, gType);
                return isSuccess;
            default:
                return false;
        }
    }

    /**
     * 设置纸张类型
     * @param type 0:无黑标，或者间隙,1:间隙，2:黑标
     * @return Bundle
     */
    private static Bundle setLabelType(int type) {
        // Maps the caller's gap codes to GAP_TYPE: 0 stays 0, 1 becomes 2, 2 becomes 3, and any
        // other code also becomes 2.
        Bundle bundle = new Bundle();
        switch (type) {
            case 0:
                bundle.putInt("GAP_TYPE",0);
                break;
            case 1:
                bundle.putInt("GAP_TYPE",2);
                break;
            case 2:
                bundle.putInt("GAP_TYPE",3);
                break;
            default:
                bundle.putInt("GAP_TYPE",2);
                break;
        }
        return bundle;
    }

    /**
     * 关闭连接
     */
    public static void closed() {
        // Closes both SDKs whatever the type, so init must have run before this call.
        mDzAPI.closePrinter();
        mZpAPI.close();
    }

    public static boolean isPrinterConnected(Context context) {
        // Any type other than 1, including 0 after an unmatched name, is checked through
        // zpBluetoothPrinter.
        if (mPrinterType == 1) {
            return DzPrinterConnected(context);
        } else {
            return ZkPrinterConnected(context);
        }
    }

    private static boolean DzPrinterConnected(Context context) {
        init(context);
        // Only a non-null state other than Disconnected and Connecting counts as connected.
        IDzPrinter.PrinterState state = mDzAPI.getPrinterState();
        if (state != null) {
            if (state.equals(IDzPrinter.PrinterState.Disconnected)) {
                return false;
            } else if (state.equals(IDzPrinter.PrinterState.Connecting)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private static boolean ZkPrinterConnected(Context context) {
        init(context);
        // Only a state value of 3 counts as connected.
        if (mZpAPI.getPrintersState() == 3) {
            return true;
        }
        return false;
    }
}
