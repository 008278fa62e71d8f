// Stand-in for the maker's closed image library (com.jingchen.jcimagesdk): a plain renderer that
// records the drawn label as JSON and draws it with the SDK's own CommonDraw (text in the font file
// of that name in the font directory it is given; barcodes and QR codes through zxing).
package com.jingchen.jcimagesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.melbebex.www.jcprintersdk.util.BarCodeUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class JcImageSdkApi {

    private static JSONObject board;
    private static String fontDir = "";

    public static int initImageProcessingDefault(String key, String value) {
        if ("fontFamilyPath".equals(key)) {
            fontDir = value;
        }
        return 0;
    }

    public static void InitDrawingBoard(float width, float height, int dpi, String color) {
        board = new JSONObject();
        try {
            board.put("width", width).put("height", height).put("dpi", dpi).put("color", color)
                    .put("elements", new JSONArray());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void add(String type, Object... keyValues) {
        try {
            JSONObject e = new JSONObject().put("type", type);
            for (int i = 0; i < keyValues.length; i += 2) {
                Object v = keyValues[i + 1];
                if (v instanceof float[]) {
                    JSONArray a = new JSONArray();
                    for (float f : (float[]) v) a.put(f);
                    v = a;
                } else if (v instanceof boolean[]) {
                    JSONArray a = new JSONArray();
                    for (boolean b : (boolean[]) v) a.put(b);
                    v = a;
                }
                e.put((String) keyValues[i], v == null ? JSONObject.NULL : v);
            }
            board.getJSONArray("elements").put(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void DrawLableText(float x, float y, float width, float height, String text, String font, float size,
                                     int rotate, int align, int interval, int elevation, float watermark, float fillBlack,
                                     boolean[] styles) {
        add("text", "x", x, "y", y, "width", width, "height", height, "value", text, "font", font, "size", size,
                "rotate", rotate, "align", align, "styles", styles);
    }

    public static void DrawLableBarCode(float x, float y, float width, float height, int codeType, String data,
                                        float codeHeight, int narrowness, float codeRatio, int rotate) {
        add("barcode", "x", x, "y", y, "width", width, "height", height, "codeType", codeType, "value", data,
                "rotate", rotate);
    }

    public static void DrawLableQrCode(float x, float y, float width, float height, String data, int codeType,
                                       int backup) {
        add("qrcode", "x", x, "y", y, "width", width, "height", height, "value", data, "rotate", 0);
    }

    public static void DrawLableGraph(float x, float y, float width, float height, int graphType, int bold,
                                      float radius, float gradient, int penType, float[] lines) {
        add("graph", "x", x, "y", y, "width", width, "height", height, "graphType", graphType, "bold", bold,
                "radius", radius, "rotate", 0);
    }

    public static void DrawLableImage(String path, float x, float y, float width, float height, int gray,
                                      int brightness, float contrast) {
        add("image", "x", x, "y", y, "width", width, "height", height, "value", path, "rotate", 0);
    }

    public static void DrawLableLine(float x, float y, float endX, float endY, int gradation, int lineWidth,
                                     float[] dashed) {
        add("line", "x", x, "y", y, "endX", endX, "endY", endY, "bold", lineWidth, "dash", dashed);
    }

    public static byte[] GenerateLableJson() {
        return board == null ? new byte[0] : board.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Draws the label JSON (as GenerateLableJson writes it) at its own dpi.
     */
    public static ImageParam generatePrintData(String json, String appId) {
        try {
            JSONObject label = new JSONObject(json);
            return toParam(render(label, (float) label.optDouble("width"), (float) label.optDouble("height"),
                    label.optInt("dpi", 203)));
        } catch (JSONException | RuntimeException e) {
            ImageParam param = new ImageParam();
            param.data = new byte[0];
            param.errorCode = -1;
            param.errorInfo = String.valueOf(e.getMessage());
            return param;
        }
    }

    public static ImageParam generatePrintPreviewImage(String printData, float width, float height, int dpi) {
        try {
            return toParam(render(new JSONObject(printData), width, height, dpi));
        } catch (JSONException | RuntimeException e) {
            ImageParam param = new ImageParam();
            param.data = new byte[0];
            param.errorCode = -1;
            param.errorInfo = String.valueOf(e.getMessage());
            return param;
        }
    }

    private static Bitmap render(JSONObject label, float widthMm, float heightMm, int dpi) throws JSONException {
        float scale = dpi / 25.4f;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(widthMm * scale)),
                Math.max(1, Math.round(heightMm * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        JSONArray elements = label.optJSONArray("elements");
        for (int i = 0; elements != null && i < elements.length(); i++) {
            JSONObject e = elements.getJSONObject(i);
            float x = (float) e.optDouble("x") * scale, y = (float) e.optDouble("y") * scale;
            float w = (float) e.optDouble("width", 0) * scale, h = (float) e.optDouble("height", 0) * scale;
            int bold = Math.max(1, e.optInt("bold"));
            canvas.save();
            canvas.rotate(e.optInt("rotate"), x + w / 2, y + h / 2);
            switch (e.getString("type")) {
                case "text":
                    JSONArray styles = e.optJSONArray("styles");
                    int style = 0;
                    for (int bit = 0; styles != null && bit < 3; bit++) {
                        style |= styles.optBoolean(bit) ? 1 << bit : 0;  // bold, italic, underline
                    }
                    String font = e.optString("font");
                    CommonDraw.drawText(canvas, e.optString("value"), x, y, w, h, e.optDouble("size") * scale, 0, 1f,
                            (byte) style, e.optInt("align"), 0, false,
                            new File(fontDir, font.endsWith(".ttf") ? font : font + ".ttf").getPath());
                    break;
                case "barcode":
                case "qrcode":
                    drawMatrix(canvas, e, x, y, w, h);
                    break;
                case "graph":
                    if (e.optInt("graphType") == 1) {
                        CommonDraw.drawOval(canvas, x, y, w, h, bold, 0, 0);
                    } else {
                        CommonDraw.drawRoundRect(canvas, x, y, w, h, e.optDouble("radius") * scale, bold, 0, 0);
                    }
                    break;
                case "image":
                    CommonDraw.drawBitmap(canvas, BitmapFactory.decodeFile(e.optString("value")), x, y, w, h, 0);
                    break;
                case "line":
                    float endX = (float) e.optDouble("endX") * scale, endY = (float) e.optDouble("endY") * scale;
                    JSONArray dash = e.optJSONArray("dash");
                    if (dash != null && dash.length() >= 2) {
                        CommonDraw.drawLine(canvas, x, y, endX, endY, dash.getDouble(0) * scale, dash.getDouble(1) * scale, bold, 0);
                    } else {
                        CommonDraw.drawLine(canvas, x, y, endX, endY, bold, 0);
                    }
                    break;
                default:
            }
            canvas.restore();
        }
        return bitmap;
    }

    private static void drawMatrix(Canvas canvas, JSONObject e, float x, float y, float w, float h) {
        BarcodeFormat format = "qrcode".equals(e.optString("type")) ? BarcodeFormat.QR_CODE
                : zxingFormat(e.optInt("codeType"));
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(e.optString("value"), format,
                    Math.max(1, (int) w), Math.max(1, (int) h));
            float cw = w / matrix.getWidth(), ch = h / matrix.getHeight();
            Paint paint = new Paint();
            for (int j = 0; j < matrix.getHeight(); j++) {
                for (int i = 0; i < matrix.getWidth(); i++) {
                    if (matrix.get(i, j)) {
                        canvas.drawRect(x + i * cw, y + j * ch, x + (i + 1) * cw, y + (j + 1) * ch, paint);
                    }
                }
            }
        } catch (Exception ignored) {
            // content the format cannot hold draws nothing, as barcodeFormatCheck reports
        }
    }

    private static BarcodeFormat zxingFormat(int type) {
        switch (type) {
            case BarCodeUtil.BARCODE_TYPE_UPC_A: return BarcodeFormat.UPC_A;
            case BarCodeUtil.BARCODE_TYPE_UPC_E: return BarcodeFormat.UPC_E;
            case BarCodeUtil.BARCODE_TYPE_EAN8: return BarcodeFormat.EAN_8;
            case BarCodeUtil.BARCODE_TYPE_EAN13: return BarcodeFormat.EAN_13;
            case BarCodeUtil.BARCODE_TYPE_CODE93: return BarcodeFormat.CODE_93;
            case BarCodeUtil.BARCODE_TYPE_CODE39: return BarcodeFormat.CODE_39;
            case BarCodeUtil.BARCODE_TYPE_CODE_BAR: return BarcodeFormat.CODABAR;
            case BarCodeUtil.BARCODE_TYPE_ITF25: return BarcodeFormat.ITF;
            default: return BarcodeFormat.CODE_128;
        }
    }

    private static ImageParam toParam(Bitmap bitmap) {
        ImageParam param = new ImageParam();
        param.width = bitmap.getWidth();
        param.height = bitmap.getHeight();
        int[] pixels = new int[param.width * param.height];
        bitmap.getPixels(pixels, 0, param.width, 0, 0, param.width, param.height);
        param.data = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            param.data[i] = (byte) (gray(pixels[i]) < 128 ? 0 : 0xFF);
        }
        return param;
    }

    private static int gray(int argb) {
        if (Color.alpha(argb) < 128) {
            return 255;
        }
        return (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000;
    }

    public static int barcodeFormatCheck(int type, String content) {
        return BarCodeUtil.barcodeFormatCheck(type, content);
    }

    public static int qrcodeFormatCheck(int type, String content) {
        if (content == null || content.isEmpty()) {
            return -1;
        }
        try {
            new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, 1, 1);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
