/*
 * Singleton print API that checks the RFID paper state before starting a print job. Label drawing
 * calls go straight to JcImageSdkApi, and image commits go to the inherited executor so they run
 * off the caller's thread. startPrintJob runs the RFID check synchronously and passes its result
 * to startJob as the copy count.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.util.HashMap;

public class JCPrintApi extends PrinterApi {

    private static JCPrintApi jcPrint;

    private JCPrintApi(Callback callback) {
        super(callback);
    }

    /**
     * Created once under the class lock. Only the first call's callback reaches the PrinterApi
     * constructor; later calls get the same instance and their callback argument has no effect.
     */
    public static JCPrintApi getInstance(Callback callback) {
        if (jcPrint == null) {
            synchronized (JCPrintApi.class) {
                if (jcPrint == null) {
                    jcPrint = new JCPrintApi(callback);
                }
            }
        }
        return jcPrint;
    }

    /**
     * Returns quantity unchanged in three cases: the printer has no RFID support, the chip reports
     * a usable state with used metres below the total, or any step throws. It returns -2 when the
     * state stays -1, -2 or -3 after the retries, or when the paper is used up.
     */
    private int antiCounterfeit(int quantity){
        if (isSupportRFID()) {
            try {
                int defaultState = -1;
                int fetchCount = 0;
                HashMap<String, Object> rfidParameter;
                // Reads the parameters up to three times while the state is -1, -2 or -3. A null
                // RfidDefaultState keeps the previous value, starting at -1, so a map without that
                // key counts as not ready.
                do {
                    rfidParameter = getPrinterRfidParameter();
                    Object curDefaultState = rfidParameter.get("RfidDefaultState");
                    if (curDefaultState != null) {
                        defaultState = (int) curDefaultState;
                    }
                    fetchCount++;
                } while ((defaultState == -1 || defaultState == -3 || defaultState == -2) && fetchCount < 3);

                if (!(defaultState == -1 || defaultState == -3 || defaultState == -2)) {
                    // Example: used 40 of 50 keeps the requested count, while used 50 of 50 falls
                    // through to -2.
                    int usedPaperMetres = (int) rfidParameter.get("RfidUsedPaperMetres");
                    int allPaperMetres = (int) rfidParameter.get("RfidAllPaperMetres");
                    if(usedPaperMetres < allPaperMetres){
                        return quantity;
                    }
                }
                quantity = -2;
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return quantity;
    }

    public void startPrintJob(int printCount, int min, int max, PrintCallback callback) {
        // A -2 from the check is passed to startJob as the count itself.
        startJob(antiCounterfeit(printCount), min, max, callback);
    }

    @Override
    public boolean cancelJob() {
        return super.cancelJob();
    }

    public void drawEmptyLabel(float w, float h, int dpi, String labelType) {
        // Each draw method forwards its arguments unchanged to the matching static JcImageSdkApi
        // call and keeps no state in this class.
        JcImageSdkApi.InitDrawingBoard(w, h, dpi, labelType);
    }

    public void drawLabelText(float x, float y, float w, float h, String labelID, String text, float fontSize, int alignH, int alignV, int orientation, int rotation, float lineSpace, float letterSpace, boolean[] styleFlag) {
        JcImageSdkApi.DrawLableText(x, y, w, h, labelID, text, fontSize, alignH, alignV, orientation, rotation, lineSpace, letterSpace, styleFlag);
    }

    public void drawLabelBarCode(float x, float y, float w, float h, int codeType, String text, float codeWH, int textBottomPadding, int rotation, int graduation) {
        JcImageSdkApi.DrawLableBarCode(x, y, w, h, codeType, text, codeWH, textBottomPadding, rotation, graduation);
    }

    public void drawLabelQrCode(float x, float y, float w, float h, String text, int errLevel, int margin) {
        JcImageSdkApi.DrawLableQrCode(x, y, w, h, text, errLevel, margin);
    }

    public void drawLabelGraph(float x, float y, float w, float h, int graphType, int graphStyle, float keyLineWidth, float keyRadius, int RGBColor, float[] DashSize) {
        JcImageSdkApi.DrawLableGraph(x, y, w, h, graphType, graphStyle, keyLineWidth, keyRadius, RGBColor, DashSize);
    }

    public void drawLabelImage(String labelID, float x, float y, float w, float h, int brightness, int lineType, float colorDepth) {
        JcImageSdkApi.DrawLableImage(labelID, x, y, w, h, brightness, lineType, colorDepth);
    }

    public void drawLabelLine(float x0, float y0, float x1, float y1, int RGBColor, int lineWidth, float[] DashSize) {
        JcImageSdkApi.DrawLableLine(x0, y0, x1, y1, RGBColor, lineWidth, DashSize);
    }

    public byte[] generateLabelJson() {
        return JcImageSdkApi.GenerateLableJson();
    }

    public void commitImageData(int mode, Bitmap bitmap, int rate, int printDirection, int density, int type, int offsetTop, int offsetInterval, int addHeight, String tsplCommand) {
        // Queued on the inherited executorService, so this method returns before jcPrinter
        // receives the bitmap.
        executorService.execute(
                () -> jcPrinter.commitImageData(mode, bitmap, rate, printDirection, density, type, offsetTop, offsetInterval, addHeight, tsplCommand)
        );
    }

}
