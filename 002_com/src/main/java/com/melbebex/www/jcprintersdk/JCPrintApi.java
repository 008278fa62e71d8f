package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.bean.ImageDataInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.jingchen.jcimagesdk.ImageParam;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.util.List;

/**
 * 主接口
 */
public final class JCPrintApi {

    /**
     * Static, so every JCPrintApi shares one JCPrinterSdk. It is set only in getInstance, so that
     * must run before any instance method here, or jcapi is still null.
     */
    private static JCPrinterSdk jcapi;

    private static JCPrintApi jcPrint = null;

    /**
     * 单例实现
     */
    private JCPrintApi() {

    }

    /**
     * The callback reaches JCPrinterSdk only on a call made while jcPrint is null. Later calls
     * return the existing instance and do not pass on their callback.
     */
    public static JCPrintApi getInstance(Callback callback) {
        if (jcPrint == null) {
            synchronized (JCPrintApi.class) {
                jcapi = JCPrinterSdk.getInstance(callback);
                jcPrint = new JCPrintApi();
            }
        }
        return jcPrint;
    }

    /**
     * 获取SDK版本
     *
     * @return 版本名称
     */
    public String getSdkVersion() {
        return jcapi.getVersionName();
    }

    /**
     * 初始化SDK
     *
     * @param application 应用程序的Application对象
     * @deprecated 请使用 initSdk(Application)
     */
    @Deprecated
    public boolean init(Application application) {
        return initSdk(application);
    }

    public boolean initSdk(Application application) {
        return jcapi.initSdk(application);
    }

    /**
     * 初始化图片处理默认值
     *
     * @param json        参数json字符串
     * @param packageName 本应用包名
     */
    public int initDefaultImageLibrarySettings(String json, String packageName) {
        return jcapi.setExtraParam(json, packageName);
    }

    /**
     * 初始化图片处理默认值
     *
     * @param json        参数json
     * @param packageName 包名
     * @see {@link #initDefaultImageLibrarySettings(String, String)}
     * @deprecated 请使用initDefaultImageLibrarySettings(@String s, @String s2)
     */
    @Deprecated()
    public int initImageProcessingDefault(String json, String packageName) {
        return initDefaultImageLibrarySettings(json, packageName);
    }

    /**
     * 根据蓝牙模块mac地址连接打印机
     *
     * @param printerName 打印机蓝牙地址
     * @deprecated 请使用 connectBluetoothPrinter(@String s)
     */
    @Deprecated
    public int openPrinterByAddress(String printerName) {
        return connectBluetoothPrinter(printerName);
    }

    /**
     * 根据蓝牙地址连接打印机
     *
     * @param mac 打印机蓝牙地址
     */
    public int connectBluetoothPrinter(String mac) {
        return jcapi.connectPrinter(mac);
    }

    /**
     * 连接wifi打印机
     *
     * @param ip   ip
     * @param port 端口号
     */
    public int connectWifiPrinter(String ip, int port) {
        return jcapi.setPrinterIntSetting(ip, port);
    }

    /**
     * 配置打印机wifi
     *
     * @param setting 配置参数
     * @param data    配置数据
     */
    public int configurationWifi(String setting, String data) {
        return jcapi.setPrinterSetting(setting, data);
    }

    /**
     * 获取配置的wifi名称
     */
    public String getConfigurationWifiName() {
        return jcapi.getPrinterName();
    }

    /**
     * 搜索wifi打印机
     *
     * @param callback 搜索回调
     */
    public void scanWifiPrinter(final ScanCallback callback) {
        jcapi.searchPrinters(callback);
    }

    /**
     * 设置打印机自动关机时间
     *
     * @param paramType 参数
     */
    public int setPrinterAutoShutdownTime(int paramType) {
        // paramType goes unchanged to queryPrinterParam, and that call's int result is returned as
        // is.
        return jcapi.queryPrinterParam(paramType);
    }

    /**
     * 设置打印总份数
     *
     * @param mode 总份数
     */
    public void setTotalPrintQuantity(int mode) {
        // The quantity is passed through as the mode argument of setPrinterMode.
        jcapi.setPrinterMode(mode);
    }

    /**
     * 设置打印总份数
     *
     * @param sudu 总份数
     * @deprecated 请使用 setTotalPrintQuantity(int)
     */
    @Deprecated
    public void setTotalQuantityOfPrints(int sudu) {
        setTotalPrintQuantity(sudu);
    }

    /**
     * 开始打印作业
     *
     * @param num       打印参数
     * @param counting  打印参数
     * @param increment 打印参数
     * @param task      打印回调
     */
    public void startPrintJob(int num, int counting, int increment, final PrintCallback task) {
        // The fourth argument is always 0, so callers of this method cannot set it.
        jcapi.startPrintJob(num, counting, increment, 0, task);
    }

    /**
     * 传递图形数据
     *
     * @param jsondata 排版json数组
     * @param imgpath  图像的路径数组
     */
    public void commitData(final List<String> jsondata, final List<String> imgpath) {
        jcapi.commitData(jsondata, imgpath);
    }

    /**
     * 结束打印作业
     *
     * @deprecated 请使用 endPrintJob()
     */
    @Deprecated
    public boolean endJob() {
        return endPrintJob();
    }

    /**
     * 结束打印作业
     */
    public boolean endPrintJob() {
        return jcapi.endJob();
    }

    /**
     * 取消打印作业
     */
    public boolean cancelJob() {
        return jcapi.cancelJob();
    }

    /**
     * 关闭连接
     */
    public void close() {
        // Any Exception from disconnectPrinter is discarded, so close reports no failure and none
        // escapes to the caller.
        try {
            jcapi.disconnectPrinter();
        } catch (Exception e) {
        }
    }

    /**
     * 获取是否连接打印机
     */
    public int isConnection() {
        return jcapi.getPrinterState();
    }

    /**
     * 获取打印缩放倍数
     *
     * @return 缩放倍数
     */
    public float getPrintScaleMultiplier() {
        return jcapi.getPrinterMetric();
    }

    /**
     * 创建空白画板
     *
     * @param width  —— 宽   标签纸的宽度
     * @param height —— 高   标签纸的高度
     * @param dpi    —— 画板参数
     * @param color  —— 颜色
     */
    public void drawEmptyLabel(float width, float height, int dpi, String color) {
        // The drawing methods call the static JcImageSdkApi directly and never touch jcapi or the
        // printer connection.
        JcImageSdkApi.InitDrawingBoard(width, height, dpi, color);
    }

    /**
     * 绘制文字
     *
     * @param x      —— 左上角坐标x
     * @param y      —— 左上角坐标y
     * @param width  —— 宽度
     * @param height —— 高度
     * @param text   —— 文字内容
     * @param font   —— 文字字体
     * @param size   —— 字体大小
     * @param styles —— 文字样式开关
     */
    public void drawLabelText(float x, float y, float width, float height, String text, String font, float size, int rotate, int align, int interval, int selevation, float watermarking, float fillblack, boolean[] styles) {
        JcImageSdkApi.DrawLableText(x, y, width, height, text, font, size, rotate, align, interval, selevation, watermarking, fillblack, styles);
    }

    /**
     * 绘制一维码
     *
     * @param X
     * @param Y
     * @param Width
     * @param Height
     * @param code_type   一维码种类
     * @param data        内容
     * @param code_height 一维码高度
     * @param narrowness
     * @param code_ratio
     * @param rotate      旋转角度
     */
    public void drawLabelBarCode(float X, float Y, float Width, float Height, int code_type, String data, float code_height, int narrowness, float code_ratio, int rotate) {
        JcImageSdkApi.DrawLableBarCode(X, Y, Width, Height, code_type, data, code_height, narrowness, code_ratio, rotate);
    }

    /**
     * 绘制二维码
     *
     * @param X
     * @param Y
     * @param Width
     * @param Height
     * @param data        内容
     * @param code_height
     * @param backup_per
     */
    public void drawLabelQrCode(float X, float Y, float Width, float Height, String data, int code_height, int backup_per) {
        JcImageSdkApi.DrawLableQrCode(X, Y, Width, Height, data, code_height, backup_per);
    }

    /**
     * 绘制图形
     *
     * @param X
     * @param Y
     * @param Width
     * @param Height
     * @param graph_type 图形种类
     * @param bold       线条粗度
     * @param round_r    圆角半径
     * @param gradient
     * @param pen_type   线条样式
     * @param lines
     */
    public void drawLabelGraph(float X, float Y, float Width, float Height, int graph_type, int bold, float round_r, float gradient, int pen_type, float lines[]) {
        JcImageSdkApi.DrawLableGraph(X, Y, Width, Height, graph_type, bold, round_r, gradient, pen_type, lines);
    }

    /**
     * 绘制图片
     *
     * @param path_or_url
     * @param X
     * @param Y
     * @param Width
     * @param Height
     * @param gray
     * @param brightness_adjustment
     * @param contrast_adjustment
     */
    public void drawLabelImage(String path_or_url, float X, float Y, float Width, float Height, int gray, int brightness_adjustment, float contrast_adjustment) {
        JcImageSdkApi.DrawLableImage(path_or_url, X, Y, Width, Height, gray, brightness_adjustment, contrast_adjustment);
    }

    /**
     * 绘制线段
     *
     * @param x          起始点X坐标
     * @param y          起始点Y坐标
     * @param end_x      终点X坐标
     * @param end_y      终点Y坐标
     * @param gradation
     * @param line_width
     * @param dashed
     */
    public void drawLabelLine(float x, float y, float end_x, float end_y, int gradation, int line_width, final float[] dashed) {
        JcImageSdkApi.DrawLableLine(x, y, end_x, end_y, gradation, line_width, dashed);
    }

    /**
     * 绘制完成之后生成标签数据json
     *
     * @return 标签数据json
     */
    public byte[] generateLabelJson() {
        return JcImageSdkApi.GenerateLableJson();
    }

    /**
     * 提交位图打印数据
     *
     * @param copies           打印份数
     * @param bitmap           位图
     * @param offsetX          偏移量X
     * @param offsetY          偏移量Y
     * @param rotate
     * @param density
     * @param edmondsonSpacing
     * @param margin
     * @param barcode
     * @param showProgress
     */
    public void commitImageData(int copies, Bitmap bitmap, float offsetX, float offsetY, final int rotate, final int density, final int edmondsonSpacing, final int margin, final int barcode, String showProgress) {
        jcapi.commitPrintData(copies, bitmap, offsetX, offsetY, rotate, density, edmondsonSpacing, margin, barcode, showProgress);
    }

    /**
     * 根据标签json生成黑白预览图
     *
     * @param json
     * @param appid
     * @return 预览位图
     */
    public Bitmap generatePreviewImage(final String json, final String appid) {
        // createBitmap reads width * height entries, so param.data must hold at least that many
        // values or the call throws.
        ImageParam param = JcImageSdkApi.generatePrintData(json, appid);
        int[] pixels = new int[param.data.length];
        for (int i = 0; i < pixels.length; i++) {
            int MASK;
            // A zero value becomes opaque black 0xFF000000 and any other value becomes opaque
            // white. For white, 255<<16 | 255<<8 | 255 = 0x00FFFFFF, and OR-ing in the alpha gives
            // 0xFFFFFFFF.
            if (param.data[i] == 0) {
                MASK = 0xff000000 | 0 << 16 | 0 << 8 | 0;
            } else {
                MASK = 0xff000000 | 255 << 16 | 255 << 8 | 255;
            }
            pixels[i] = MASK;
        }
        // Only the bitmap is returned. errorCode and errorInfo from generatePrintData are held in
        // ImageDataInfo and do not reach the caller.
        ImageDataInfo info = new ImageDataInfo(Bitmap.createBitmap(pixels, param.width, param.height, Bitmap.Config.ARGB_8888), param.errorCode, param.errorInfo);
        return info.getBitmap();
    }
}
