/*
 * Base class for barcode and QR writers. It keeps a string-keyed settings map and turns it into
 * the typed hint map that encoders read. It also offers static helpers to turn a BitMatrix into a
 * Bitmap, rotate or re-configure bitmaps, compute gray levels, read string resources and register
 * broadcast receivers by reflection. Subclasses supply encode() and preprocessContents().
 * createHints() calls preprocessContents() only when no CHARACTER_SET is given, so it can pick a
 * charset from the text. rotateBitmap, convertConfig and registerReceiver return null for a null
 * input.
 */
package com.syrovia.barcode.writer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.syrovia.encoding.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.syrovia.common.LenientBoolean;
import com.syrovia.common.Reflection;
import com.syrovia.common.Rotation;
import com.syrovia.view.ResourceStrings;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 一维、二维码 Writer 的基类，负责 encode() 和参数合法性的转换
 */
public abstract class AbstractBarcodeWriter {
    /**
     * 生成条码或二维码时可选的附加设置
     */
    public final Map<String, Object> hints;

    /**
     * 根据指定的参数创建一个 Writer
     *
     * @param hints 转换时可选的附加设置
     */
    public AbstractBarcodeWriter(Map<String, Object> hints) {
        // The caller's map is kept by reference, not copied, so later changes to it show up in
        // createHints(). A null map becomes an empty one, so lookups never need a null check.
        this.hints = (hints != null ? hints : new HashMap<String, Object>());
    }

    /**
     * 将生成的 Bit 位图数组转换成 Bitmap 对象
     */
    public static Bitmap toBitmap(BitMatrix bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are row-major: row y starts at index y * width, which is the layout setPixels
            // expects with a stride equal to width. Set bits become opaque black and clear bits
            // opaque white.
            int dstIndex = y * width;
            for (int x = 0; x < width; x++)
                pixels[dstIndex + x] = (bmp.get(x, y) ? Color.BLACK : Color.WHITE);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * <p>Rotates the given Bitmap image around its center.</p>
     *
     * @param bitmap   The Bitmap image that shall be rotated.
     * @param rotation Preferred rotation.
     * @return Rotated Bitmap image, or {@code null} if the bitmap is {@code null} or the rotation failed.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, Rotation rotation) {
        if (bitmap == null) return null;

        Matrix matrix = new Matrix();
        // Pivoting at the centre, e.g. (50, 20) for a 100x40 bitmap, keeps the image centred.
        // createBitmap then sizes the result to the rotated bounds, so a 90-degree turn gives
        // 40x100.
        matrix.setRotate(rotation.getAngle(), bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
        try {
            // Filtering is on (the last argument), so rotations that are not right angles are
            // smoothed. Any Exception thrown here is logged and turned into null.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 把图片转换成另外一种 Config 类型
     */
    public static Bitmap convertConfig(Bitmap bitmap, Bitmap.Config config) {
        if (bitmap == null) return null;
        // When the config already matches, the same instance is returned, so callers must not
        // assume they own a new bitmap.
        if (bitmap.getConfig() == config) return bitmap;

        Canvas canvas = null;
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(false);
            paint.setSubpixelText(true);
            paint.setDither(true);

            canvas = new Canvas(output);
            // The white fill under the drawn bitmap makes transparent pixels come out white, which
            // matters when the target config has no alpha, e.g. RGB_565.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, paint);

            return output;
        } catch (Exception e) {
            // Any exception while allocating or drawing ends in null instead of a partial bitmap.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 根据指定的 ARGB 颜色获取对应的亮度值
     */
    public static int toGray(int color) {
        int alpha = Color.alpha(color);
        // A fully transparent pixel counts as white (255); any other alpha is ignored and only RGB
        // is weighed.
        if (alpha == 0) return 0xFF;
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // The weights sum to 65536, i.e. 0.30, 0.59 and 0.11 in 16-bit fixed point, so shifting
        // right by 16 yields 0..255. White gives exactly 255, and pure red (255, 0, 0) gives
        // 255*19661 >> 16 = 76.
        int gray = (red * 19661 + green * 38666 + blue * 7209);
        gray = (gray >> 16) & 0xFF;
        return gray;
    }

    /**
     * 解析一个布尔型的字符串资源
     *
     * @param resId        资源ID
     * @param defaultValue 资源不存在或者转换失败时的默认值
     * @return 从资源类型中转换得到的布尔值
     */
    public static boolean resolveBoolean(int resId, boolean defaultValue) {
        return LenientBoolean.parseBoolean(ResourceStrings.getResourceString(resId), defaultValue);
    }

    /**
     * 获取一个字符串资源
     *
     * @param resId        资源ID
     * @param defaultValue 资源不存在时的默认值
     * @return 从资源类型中得到的字符串
     */
    public static String resolveString(int resId, String defaultValue) {
        String text = ResourceStrings.getResourceString(resId);
        // Only a null lookup falls back to the default; an empty resource string is returned as
        // is.
        if (text == null) text = defaultValue;
        return text;
    }

    /**
     * 动态注册广播接收
     *
     * @param context  上下文对象
     * @param receiver 接收广播的Receiver
     * @param filter   过滤器，即指定要接收的广播类型的
     * @return 注册调用返回的 Intent，没有或失败时为 {@code null}
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (context == null || receiver == null) return null;

        // The method is looked up by name and parameter types on the context's runtime class and
        // invoked on it. If the lookup gives null, nothing is registered and null is returned.
        Method method = Reflection.findMethod(context.getClass(), "registerReceiver", new Class[]{BroadcastReceiver.class, IntentFilter.class});
        if (method == null) return null;
        Object result = Reflection.invokeMethod(method, context, new Object[]{receiver, filter});
        // A non-Intent result, including null, is reported as null. Android returns null when no
        // sticky broadcast matches the filter.
        return (result instanceof Intent ? (Intent) result : null);
    }

    /**
     * 注销广播接收器。
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) return;

        // Uses the same reflective lookup as registerReceiver and silently does nothing when the
        // context, receiver or method is missing.
        Method method = Reflection.findMethod(context.getClass(), "unregisterReceiver", new Class[]{BroadcastReceiver.class});
        if (method == null) return;
        Reflection.invokeMethod(method, context, new Object[]{receiver});
    }

    /**
     * 生成条码，此函数内会调用 {@link #preprocessContents(String)}
     *
     * @param contents 要转成条码或二维码的内容
     * @param width    宽度
     * @param height   高度
     * @return 生成的条码的参数信息
     */
    public abstract EncodeResult encode(String contents, int width, int height);

    /**
     * 预处理接口，以便子类转换对应的 content 参数
     *
     * @param contents 要转成条码或二维码的 Content 参数
     * @return 转换过后的 content
     */
    public abstract String preprocessContents(String contents);

    /**
     * 创建生成条码或二维码的配置参数
     *
     * @param contents 要转成条码或二维码的 Content 参数
     * @return 可选的附加设置
     */
    public Map<EncodeHintType, Object> createHints(String contents) {
        HashMap<EncodeHintType, Object> hints = new HashMap<>();

        // MARGIN defaults to 0 when the hint is absent; a given value is passed through unchecked.
        Object margin = this.hints.get("MARGIN");
        if (margin != null) {
            hints.put(EncodeHintType.MARGIN, margin);
        } else {
            hints.put(EncodeHintType.MARGIN, 0);
        }

        Object characterSet = this.hints.get("CHARACTER_SET");
        if (characterSet != null) {
            hints.put(EncodeHintType.CHARACTER_SET, characterSet);
        } else {
            // preprocessContents() runs only on this branch, so with an explicit CHARACTER_SET the
            // contents are never inspected here.
            contents = preprocessContents(contents);
            // Any char from U+0100 up rules out ISO-8859-1. For example, "café" (é is U+00E9)
            // stays ISO-8859-1, while "中" (U+4E2D) switches to UTF-8. Empty text also picks
            // ISO-8859-1.
            boolean isISO88591 = TextUtils.isEmpty(contents) || !Pattern.compile("[\u0100-\uffff]").matcher(contents).find();
            if (isISO88591) {
                hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            } else {
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            }
        }

        return hints;
    }

}
