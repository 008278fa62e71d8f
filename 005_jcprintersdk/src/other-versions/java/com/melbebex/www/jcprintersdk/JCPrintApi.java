/*
 * Exposes label printing as one singleton API made of three parts. NBCanvasImageApiSzwy builds a
 * label from drawLabel* calls and serialises it with generateLabelJson. NBCanvasImageApi renders a
 * label string into raster data with margins, offsets and orientation. The shared PrinterManager
 * connects to printers and runs jobs. getInstance must come first, because it alone sets the
 * static printerManager and installs the global listener that routes device events to the static
 * Callback and job events to the static PrintCallback. A print runs as startPrintJob, then
 * commitData or commitImageData for the pages, then endPrintJob.
 */
package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.bean.CommitJobParameter;
import com.melbebex.www.jcprintersdk.bean.ImageDataInfo;
import com.melbebex.www.jcprintersdk.bean.OnBaseData;
import com.melbebex.www.jcprintersdk.bean.OnCoverStatus;
import com.melbebex.www.jcprintersdk.bean.OnDisconnect;
import com.melbebex.www.jcprintersdk.bean.OnElectricity;
import com.melbebex.www.jcprintersdk.bean.OnFirmError;
import com.melbebex.www.jcprintersdk.bean.OnPaperRfidStatus;
import com.melbebex.www.jcprintersdk.bean.OnPaperStatus;
import com.melbebex.www.jcprintersdk.bean.OnPrintBuffer;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.bean.OnPrintResume;
import com.melbebex.www.jcprintersdk.bean.OnRibbonRfidStatus;
import com.melbebex.www.jcprintersdk.bean.OnRibbonStatus;
import com.melbebex.www.jcprintersdk.bean.PaperInfo;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.bean.ThirdJobParam;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.bean.WifiPrinter;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.callback.SearchCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.FileUtil;
import com.niimbot.canvas.image.NBCanvasImage;
import com.niimbot.canvas.image.NBCanvasImageApi;
import com.niimbot.canvas.image.NBCanvasImageApiSzwy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JCPrintApi {
    /**
     * Receives connection and device-state events. It is assigned only while the first instance is
     * being created, so later getInstance calls with a different Callback leave this one in place.
     */
    public static Callback callback;
    /**
     * Receives buffer, progress, error and cancel events. startPrintJob replaces it, and it stays
     * set after a job ends until the next startPrintJob.
     */
    public static PrintCallback printCallback;
    public static PrinterManager printerManager;
    /**
     * Font directory under the app's external files area. It is empty until initSdk computes it,
     * and initDefaultImageLibrarySettings uses it when both of its paths are empty.
     */
    public String fontDir = "";
    /**
     * Read only when startPrintJob builds its ThirdJobParam, so it must be set before that call to
     * affect the job.
     */
    public int totalPrintQuantity = 0;

    public static JCPrintApi instance;

    /**
     * The callback, the PrinterManager and the listener are set up only while no instance exists;
     * after that, every call returns the same instance and its argument has no effect.
     */
    public static JCPrintApi getInstance(@NonNull Callback callback) {
        if (instance == null) {
            synchronized (JCPrintApi.class) {
                JCPrintApi.callback = callback;
                printerManager = PrinterManager.getInstance();
                // The listener reads the static callback fields when each event arrives, not when
                // it is registered, so a PrintCallback installed later by startPrintJob still gets
                // job events. A null target simply drops the event.
                printerManager.registerGlobalCallback(new GlobalCallback() {
                    @Override
                    public void sdkCallback(OnBaseData data) {
                        if (data instanceof OnDisconnect) {
                            //断开连接
                            if (JCPrintApi.callback != null) {
                                JCPrintApi.callback.onDisConnect();
                            }
                        } else if (data instanceof OnElectricity) {
                            // 电量变化
                            if (JCPrintApi.callback != null) {
                                JCPrintApi.callback.onElectricityChange(((OnElectricity) data).powerValue);
                            }
                        } else if (data instanceof OnCoverStatus) {
                            //盖子状态
                            if (JCPrintApi.callback != null) {
                                JCPrintApi.callback.onCoverStatus(((OnCoverStatus) data).coverStatus);
                            }
                        } else if (data instanceof OnPaperStatus) {
                            //纸张状态
                            if (JCPrintApi.callback != null) {
                                JCPrintApi.callback.onPaperStatus(((OnPaperStatus) data).paperStatus);
                            }
                        } else if (data instanceof OnPaperRfidStatus) {
                            //纸张电子标签读取监测
                            if (JCPrintApi.callback != null) {
                                JCPrintApi.callback.onRfidReadStatus(((OnPaperRfidStatus) data).paperRfidStatus);
                            }
                        } else if (data instanceof OnRibbonRfidStatus) {
                            //色带电子标签读取监测
                            if (JCPrintApi.callback != null) {
                                JCPrintApi.callback.onRibbonRfidReadStatus(((OnRibbonRfidStatus) data).ribbonRfidStatus);
                            }
                        } else if (data instanceof OnRibbonStatus) {
                            //色带状态
                            if (JCPrintApi.callback != null) {
                                JCPrintApi.callback.onRibbonStatus(((OnRibbonStatus) data).ribbonStatus);
                            }
                        } else if (data instanceof OnFirmError) {
                            //固件内部错误
                            if (JCPrintApi.callback != null) {
                                JCPrintApi.callback.onFirmErrors();
                            }
                        } else if (data instanceof OnPrintBuffer) {
                            //打印缓冲区
                            if (printCallback != null) {
                                // The free buffer is reported with the event's index and a fixed
                                // second argument of 1.
                                printCallback.onBufferFree(((OnPrintBuffer) data).index, 1);
                            }
                        } else if (data instanceof OnPrintProgress) {
                            //进入打印准备阶段或者出纸成功
                            OnPrintProgress output = (OnPrintProgress) data;
                            //将waitTime和rfid返回到onProgress中
                            HashMap<String, Object> dataMap = new HashMap<>();
                            if (output.waitTime != 0) {
                                dataMap.put("time", output.waitTime);
                            }
                            if (!TextUtils.isEmpty(output.rfid)) {
                                dataMap.put("rfid", output.rfid);
                            }
                            if (printCallback != null) {
                                printCallback.onProgress(output.pageIndex, output.quantityIndex, dataMap);
                            }
                        } else if (data instanceof OnPrintError) {
                            //错误
                            OnPrintError error = (OnPrintError) data;
                            if (printCallback != null) {
                                printCallback.onError(error.errorCode, error.printState);
                            }
                        } else if (data instanceof OnPrintPause) {
                            //暂停：不转发
                        } else if (data instanceof OnPrintResume) {
                            //恢复：不转发
                        }
                    }
                });
                instance = new JCPrintApi();
            }
        }
        return instance;
    }

    /**
     * 创建空的标签画布
     *
     * @param width  宽(毫米)
     * @param height 高(毫米)
     * @param dpi    分辨率
     * @param args   字符串通道
     */
    public void drawEmptyLabel(float width, float height, int dpi, List<String> args) {
        // The list is copied into a String array for the drawing board. commitImageData shows the
        // order these calls follow: drawEmptyLabel first, then the drawLabel* calls, then
        // generateLabelJson.
        NBCanvasImageApiSzwy.InitDrawingBoard(width, height, dpi, args.toArray(new String[0]));
    }

    /**
     * 创建空的标签画布
     *
     * @param width       宽(毫米)
     * @param height      高(毫米)
     * @param dpi         分辨率
     * @param customParam 自定义参数
     */
    @Deprecated
    public void drawEmptyLabel(float width, float height, int dpi, String customParam) {
        NBCanvasImageApiSzwy.InitDrawingBoard(width, height, dpi, new String[]{customParam});
    }

    /**
     * 绘制标签文字
     *
     * @param xMm            文字基准点x坐标(左上角，单位毫米)
     * @param yMm            文字基准点y坐标(左上角，单位毫米)
     * @param widthMm        文字区域宽度(单位毫米)
     * @param heightMm       文字区域高度(单位毫米)
     * @param content        文字内容
     * @param fontFamily     字体族
     * @param fontSizePt     字体大小(单位 pt 字号)
     * @param fontStyle      字体风格
     * @param align          文字对齐
     * @param lineSpacing    行间距
     * @param words          文字间距
     * @param rotateDg       旋转角度
     * @param batchPrynumber 批量打印起始位
     * @param customParam    自定义参数
     */
    public void drawLabelText(float xMm, float yMm, float widthMm, float heightMm, String content, String fontFamily, float fontSizePt, int fontStyle, int align, int lineSpacing, int words, float rotateDg, float batchPrynumber, boolean[] customParam) {
        // Behaves like the overload that takes customParam2, with 1 passed in its place.
        NBCanvasImageApiSzwy.DrawLableText(xMm, yMm, widthMm, heightMm, content, fontFamily, fontSizePt, fontStyle, align, lineSpacing, words, rotateDg, batchPrynumber, customParam, 1);
    }

    /**
     * 绘制标签文字
     *
     * @param xMm            文字基准点x坐标(左上角，单位毫米)
     * @param yMm            文字基准点y坐标(左上角，单位毫米)
     * @param widthMm        文字区域宽度(单位毫米)
     * @param heightMm       文字区域高度(单位毫米)
     * @param content        文字内容
     * @param fontFamily     字体族
     * @param fontSizePt     字体大小(单位 pt 字号)
     * @param fontStyle      字体风格
     * @param align          文字对齐
     * @param lineSpacing    行间距
     * @param words          文字间距
     * @param rotateDg       旋转角度
     * @param batchPrynumber 批量打印起始位
     * @param customParam    自定义参数
     * @param customParam2   自定义参数
     */
    public void drawLabelText(float xMm, float yMm, float widthMm, float heightMm, String content, String fontFamily, float fontSizePt, int fontStyle, int align, int lineSpacing, int words, float rotateDg, float batchPrynumber, boolean[] customParam, int customParam2) {
        NBCanvasImageApiSzwy.DrawLableText(xMm, yMm, widthMm, heightMm, content, fontFamily, fontSizePt, fontStyle, align, lineSpacing, words, rotateDg, batchPrynumber, customParam, customParam2);
    }

    /**
     * 绘制标签条形码
     *
     * @param xMm            条形码基准点x坐标(左上角，单位毫米)
     * @param yMm            条形码基准点y坐标(左上角，单位毫米)
     * @param widthMm        条形码区域宽度(单位毫米)
     * @param heightMm       条形码区域高度(单位毫米)
     * @param codeSpacing    条码间隔
     * @param content        条形码内容
     * @param rotateDg       旋转角度，单位：度
     * @param typeMathine    条形码类型
     * @param widthIncreased 条码宽度增量
     * @param batchPrynumber 批量打印起始位
     */
    public void drawLabelBarCode(float xMm, float yMm, float widthMm, float heightMm, int codeSpacing, String content, float rotateDg, int typeMathine, float widthIncreased, int batchPrynumber) {
        NBCanvasImageApiSzwy.DrawLableBarCode(xMm, yMm, widthMm, heightMm, codeSpacing, content, rotateDg, typeMathine, widthIncreased, batchPrynumber);
    }

    /**
     * 绘制标签二维码
     *
     * @param xMm      二维码基准点x坐标(左上角，单位毫米)
     * @param yMm      二维码基准点y坐标(左上角，单位毫米)
     * @param widthMm  二维码区域宽度(单位毫米)
     * @param heightMm 二维码区域高度(单位毫米)
     * @param content  二维码内容
     * @param rotateDg 二维码旋转角度
     * @param version  二维码版本
     */
    public void drawLabelQrCode(float xMm, float yMm, float widthMm, float heightMm, String content, int rotateDg, int version) {
        NBCanvasImageApiSzwy.DrawLableQrCode(xMm, yMm, widthMm, heightMm, content, rotateDg, version);
    }

    /**
     * 绘制带图片的标签二维码
     *
     * @param xMm      二维码基准点x坐标(左上角，单位毫米)
     * @param yMm      二维码基准点y坐标(左上角，单位毫米)
     * @param widthMm  二维码区域宽度(单位毫米)
     * @param heightMm 二维码区域高度(单位毫米)
     * @param content  二维码内容
     * @param rotateDg 二维码旋转角度
     * @param version  二维码版本
     */
    public void drawLabelQrCode(float xMm, float yMm, float widthMm, float heightMm, String content, int rotateDg, int version, int sizeMaxDpi, String logoImage, int quantityValue, float logoPersent) {
        NBCanvasImageApiSzwy.DrawLableQrCodeWithImage(xMm, yMm, widthMm, heightMm, content, rotateDg, version, sizeMaxDpi, logoImage, quantityValue, logoPersent);
    }

    /**
     * 绘制标签图形
     *
     * @param xMm            图形基准点x坐标(左上角，单位毫米)
     * @param yMm            图形基准点y坐标(左上角，单位毫米)
     * @param widthMm        图形区域宽度(单位毫米)
     * @param heightMm       图形区域高度(单位毫米)
     * @param lineStyle      线形
     * @param radiusPixel    矩形的圆角半径
     * @param lineWidthPoint 线宽
     * @param rotateDg       图形旋转角度
     * @param typeGraph      图形类型
     * @param extraPraam     其他特殊参数
     */
    public void drawLabelGraph(float xMm, float yMm, float widthMm, float heightMm, int lineStyle, int radiusPixel, float lineWidthPoint, float rotateDg, int typeGraph, float[] extraPraam) {
        NBCanvasImageApiSzwy.DrawLableGraph(xMm, yMm, widthMm, heightMm, lineStyle, radiusPixel, lineWidthPoint, rotateDg, typeGraph, extraPraam);
    }

    /**
     * 绘制标签图片
     *
     * @param xMm      图片基准点x坐标(左上角，单位毫米)
     * @param yMm      图片基准点y坐标(左上角，单位毫米)
     * @param widthMm  图片区域宽度(单位毫米)
     * @param heightMm 图片区域高度(单位毫米)
     * @param rotateDg 图片旋转角度
     */
    public void drawLabelImage(String content, float xMm, float yMm, float widthMm, float heightMm, int isMetal, int rotateDg, float ditherMetal) {
        NBCanvasImageApiSzwy.DrawLableImage(content, xMm, yMm, widthMm, heightMm, isMetal, rotateDg, ditherMetal);
    }

    /**
     * 绘制标签线
     *
     * @param xMm               线条基准点x坐标(左上角，单位毫米)
     * @param yMm               线条基准点y坐标(左上角，单位毫米)
     * @param widthMm           线条区域宽度(单位毫米)
     * @param heightMm          线条区域高度(单位毫米)
     * @param lineStyle         线条样式
     * @param lineWidthPixel    线宽像素数
     * @param pattern           虚线模式参数
     */
    public void drawLabelLine(float xMm, float yMm, float widthMm, float heightMm, int lineStyle, int lineWidthPixel, float[] pattern) {
        NBCanvasImageApiSzwy.DrawLableLine(xMm, yMm, widthMm, heightMm, lineStyle, lineWidthPixel, pattern);
    }

    /**
     * 获取标签Json
     */
    public byte[] generateLabelJson() {
        // commitImageData turns these bytes into a String and passes it to nPrintDrawMargin as the
        // label to render.
        return NBCanvasImageApiSzwy.GenerateLableJson();
    }

    /**
     * 生成打印预览图（方向固定为0，无边距、无位移）
     *
     * @param imagePath 画布内容
     * @param ratioW    横向倍数
     * @param ratioH    纵向倍数
     */
    public static NBCanvasImage generatePrintPreviewImage(String imagePath, final float ratioW, final float ratioH, int type) {
        // Renders with orientation 0 and the fifth argument true, where commitData,
        // commitImageData and generatePreviewImage pass false. Padding and moves are all zero, and
        // the move array here has four entries.
        float[] paddingValuesMm = {0.0f, 0.0f, 0.0f, 0.0f};
        float[] moveValuesMm = {0.0f, 0.0f, 0.0f, 0.0f};
        int[] whiteBGR = {0xff, 0x00, 0x00, 0x00};
        NBCanvasImage outimage = NBCanvasImageApi.nPrintDrawMargin(0, imagePath, ratioW, ratioH, true, paddingValuesMm, moveValuesMm, whiteBGR);
        return outimage;
    }

    /**
     * 毫米转换为像素
     *
     * @param mm         毫米
     * @param densityDpi 分辨率
     * @return 像素
     */
    public static int mmToPixel(float mm, float densityDpi) {
        return NBCanvasImageApi.mmToPixel(mm, densityDpi);
    }

    /**
     * 像素转换为毫米
     *
     * @param pixel      像素
     * @param densityDpi 分辨率
     * @return mm
     */
    public static float pixelToMm(int pixel, float densityDpi) {
        return NBCanvasImageApi.pixelToMm(pixel, densityDpi);
    }

    /**
     * These conversions, like getDisplayMultiple, only forward to NBCanvasImageApi and keep no
     * state of their own.
     */
    public static float mmToInch(float mm) {
        return NBCanvasImageApi.mmToInch(mm);
    }

    public static float inchToMm(float inch) {
        return NBCanvasImageApi.inchToMm(inch);
    }

    public static float getDisplayMultiple(float dpi, int printDirection) {
        return NBCanvasImageApi.getDisplayRatio(dpi, printDirection);
    }

    /**
     * SDK初始化
     * 备注：返回true 表示初始化成功
     */
    @Deprecated
    public boolean init(Application application) {
        // Kept for old callers; it does exactly what initSdk does.
        return initSdk(application);
    }

    /**
     * SDK初始化，并将字体资源复制到外部存储的font目录
     * 备注：返回true 表示初始化成功
     */
    public boolean initSdk(Application application) {
        // A null application fails before the printer is touched.
        if (application == null) {
            return false;
        }
        try {
            // The return value of printer initialisation is not checked; only an exception thrown
            // by it makes initSdk return false.
            printerManager.init(application);

            // getExternalFilesDir can return null when external storage is unavailable; the
            // resulting NullPointerException is caught below and gives false. fontDir keeps the
            // new path even if a later step fails.
            fontDir = application.getExternalFilesDir(null).getPath() + File.separator + "font";
            File dir = new File(fontDir);
            // An existing directory is reused. mkdir creates only the last level, which is enough
            // because its parent is the app's own external files directory.
            if (dir.exists() || dir.mkdir()) {
                // language.json is copied first, and if that fails the font is never copied.
                // Otherwise the font copy's result becomes the return value, so true means both
                // files were copied.
                boolean state = FileUtil.copyAssetFile(application.getApplicationContext(), "font", "language.json", fontDir);
                if (state) {
                    state = FileUtil.copyAssetFile(application.getApplicationContext(), "font", "ZT001.ttf", fontDir);
                } else {
                    return false;
                }
                return state;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 连接打印机蓝牙打印机
     *
     * @param macAddress 蓝牙打印机蓝牙地址
     * @return 0 表示连接成功，-1 表示连接失败
     */
    public int connectBluetoothPrinter(@NonNull String macAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed address. Nothing here
        // catches it, so a bad address ends in an exception rather than -1.
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        BluetoothPrinter bluetoothPrinter = new BluetoothPrinter(device.getName(), device.getAddress(), -50);
        // This connection blocks, since connectBluetooth is marked WorkerThread, so call this
        // method off the main thread.
        boolean state = printerManager.connectBluetooth(bluetoothPrinter);
        int result = state ? 0 : -1;
        // Only success is reported to the Callback; a failure shows up only as -1. The second
        // argument is 0 for Bluetooth here and 1 for Wi-Fi in connectWifiPrinter.
        if (result == 0 && callback != null) {
            //连接成功
            callback.onConnectSuccess(macAddress, 0);
        }
        return result;
    }

    /**
     * 连接打印机wifi打印机
     *
     * @param printerIp   wifi打印机ip
     * @param printerPort wifi打印机端口号
     * @return 0 表示连接成功，-1 表示连接失败
     */
    public int connectWifiPrinter(String printerIp, int printerPort) {
        WifiPrinter wifiPrinter = new WifiPrinter();
        wifiPrinter.ipAddress = printerIp;
        wifiPrinter.port = printerPort;
        // Only the IP address and port are used to open the connection, and like the Bluetooth
        // path this call blocks.
        boolean state = printerManager.connectWifi(wifiPrinter);
        int result = state ? 0 : -1;
        if (result == 0 && callback != null) {
            //连接成功
            callback.onConnectSuccess(printerIp, 1);
        }
        return result;
    }

    /**
     * 配置wifi打印机网络参数
     *
     * @param ssid     路由名称
     * @param password 路由密码
     * @return 结果码
     */
    public int configurationWifi(String ssid, String password) {
        // Returns the code field of the BaseResult. configureWifi is marked WorkerThread, so this
        // call blocks too.
        return printerManager.configureWifi(new WifiConfigureParameter(ssid, password)).code;
    }

    /**
     * 初始化图像库字体路径，两个路径都为空时使用默认字体目录
     *
     * @param internalPath 内部存储中的路径地址
     * @param externalPath 外部存储中的路径地址
     * @return 0 成功，-1 失败
     */
    public int initDefaultImageLibrarySettings(String internalPath, String externalPath) {
        try {
            // Precedence: when both are empty fontDir is used, otherwise a non-empty internalPath
            // wins over externalPath. For ("", "/sdcard/fonts") the external path is used; for
            // ("/data/f", "/sdcard/fonts") the internal one is. Any exception from initFontPath
            // gives -1.
            if (TextUtils.isEmpty(internalPath) && TextUtils.isEmpty(externalPath)) {
                NBCanvasImageApi.initFontPath(fontDir);
            } else if (!TextUtils.isEmpty(internalPath)) {
                NBCanvasImageApi.initFontPath(internalPath);
            } else if (!TextUtils.isEmpty(externalPath)) {
                NBCanvasImageApi.initFontPath(externalPath);
            } else {
                NBCanvasImageApi.initFontPath(fontDir);
            }
            return 0;
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * 条形码验证
     *
     * @param qrcodeStr   当前内容
     * @param codeMachine 检测的条形码类型
     */
    public int checkBarcodeContent(String qrcodeStr, int codeMachine) {
        return NBCanvasImageApi.checkBarcodeContent(qrcodeStr, codeMachine);
    }

    /**
     * 二维码验证
     *
     * @param qrcodeStr   当前内容
     * @param codeMachine 检测的二维码类型
     */
    public int checkQrcodeContent(String qrcodeStr, int codeMachine) {
        return NBCanvasImageApi.checkBarcodeContent(qrcodeStr, codeMachine);
    }

    public void setTotalPrintQuantity(int quantity) {
        this.totalPrintQuantity = quantity;
    }

    /**
     * 请求打印任务（第三方打印）
     */
    public void startPrintJob(int density, int copies, int model, PrintCallback callback) {
        // Same as the full overload with mirrorPrinting set to 0.
        startPrintJob(density, copies, model, 0, callback);
    }

    /**
     * 请求打印任务（第三方打印）
     */
    public void startPrintJob(int density, int copies, int model, int mirrorPrinting, PrintCallback callback) {
        // The callback is installed before the job starts, so events raised while startJob runs
        // already reach it.
        printCallback = callback;
        // The third constructor argument is fixed at 0 and the fourth comes from
        // totalPrintQuantity; density and model are set afterwards as fields.
        ThirdJobParam thirdJobParam = new ThirdJobParam(mirrorPrinting, copies, 0, totalPrintQuantity);
        thirdJobParam.density = density;
        thirdJobParam.model = model;
        printerManager.startJob(thirdJobParam);
    }

    /**
     * 提交任务数据（第三方）
     */
    public void commitData(List<String> imageBase64, List<String> jsonStr) {
        // imageBase64 and jsonStr are paired by index, and jsonStr needs at least as many entries
        // as imageBase64. The first exception stops the loop: pages committed before it stay
        // committed, and the error is logged and sent to printCallback.
        int printQuantity = 0;
        // Declared outside the loop, so a page whose JSON has no orientation reuses the previous
        // page's orientation. Only the first page falls back to 0.
        int printDirection = 0;
        try {
            for (int i = 0; i < imageBase64.size(); i++) {
                JSONObject jsonStrContent = new JSONObject(jsonStr.get(i));
                JSONObject printerImageProcessingInfo = jsonStrContent.getJSONObject("printerImageProcessingInfo");
                // getInt throws if printQuantity is missing or not a number, which ends the loop
                // before this page is committed.
                printQuantity = printerImageProcessingInfo.getInt("printQuantity");
                // 宽高必须存在，否则抛出异常
                printerImageProcessingInfo.getDouble("width");
                printerImageProcessingInfo.getDouble("height");
                if (printerImageProcessingInfo.has("orientation")) {
                    printDirection = printerImageProcessingInfo.getInt("orientation");
                }
                float[] paddingValuesMm = {0.0f, 0.0f, 0.0f, 0.0f};
                if (printerImageProcessingInfo.has("margin")) {
                    JSONArray margin = printerImageProcessingInfo.getJSONArray("margin");
                    // margin must hold exactly four non-negative numbers; otherwise
                    // PrinterException 5376 is thrown, and the catch reports it as error 5376 >> 8
                    // = 21. Without margin, all four paddings stay 0.
                    if (margin.length() != 4) {
                        throw new JCPrinter.PrinterException(5376);
                    }
                    for (int j = 0; j < margin.length(); j++) {
                        if (margin.getDouble(j) < 0) {
                            throw new JCPrinter.PrinterException(5376);
                        }
                        paddingValuesMm[j] = (float) margin.getDouble(j);
                    }
                }
                float[] marginsMm = {paddingValuesMm[0], paddingValuesMm[1], paddingValuesMm[2], paddingValuesMm[3]};
                // optInt gives 0 when the key is missing or not a number, so missing offsets mean
                // no shift.
                final int horizontalOffset = printerImageProcessingInfo.optInt("horizontalOffset");
                final int verticalOffset = printerImageProcessingInfo.optInt("verticalOffset");

                int[] whiteBGR = {};
                // The same printer ratio scales both axes.
                float ratioH = printerManager.getRatio();
                float ratioW = printerManager.getRatio();
                // The move array lists the vertical offset first and the horizontal offset second.
                float[] moveValuesMm = {verticalOffset, horizontalOffset};

                NBCanvasImage nbCanvasImage = NBCanvasImageApi.nPrintDrawMargin(printDirection, imageBase64.get(i), ratioW, ratioH, false, marginsMm, moveValuesMm, whiteBGR);
                // optString yields an empty string when epc is absent. Each page's own
                // printQuantity is sent along with its raster data.
                CommitJobParameter commitJobParameter = new CommitJobParameter(nbCanvasImage.data, nbCanvasImage.width, nbCanvasImage.height, printQuantity, printerImageProcessingInfo.optString("epc"), 0);
                // Each page is committed as soon as it is rendered, so pages before a failing one
                // have already been sent to the printer.
                printerManager.commitJob(commitJobParameter);
            }

        } catch (Exception e) {
            // The exception is logged and reported but not rethrown, so commitData returns
            // normally after a failure.
            PrintLogger.error("PrintLog", "第三方错误", e.getMessage());
            // As the built JCPrinter tells it: a printer code >> 8, anything else 6 (1540 >> 8).
            if (printCallback != null) {
                printCallback.onError(e instanceof JCPrinter.PrinterException ? ((JCPrinter.PrinterException) e).errorCode >> 8 : 6, 3);
            }
        }
    }

    /**
     * 结束打印任务（第三方）
     */
    public boolean endPrintJob() {
        return printerManager.endJob();
    }

    /**
     * 扫描wifi打印机
     */
    public void scanWifiPrinter(final ScanCallback callback) {
        // Each WifiPrinter found is mapped to a PrinterDevice, with available stored as connNum.
        // onFinish does nothing, so the ScanCallback is never told that scanning has ended.
        printerManager.scanWifi(new SearchCallback<WifiPrinter>() {
            @Override
            public void onScan(WifiPrinter wifiPrinter) {
                PrinterDevice printerDevice = new PrinterDevice();
                printerDevice.port = wifiPrinter.port;
                printerDevice.setDeviceName(wifiPrinter.printerName);
                printerDevice.setDeviceAddress(wifiPrinter.ipAddress);
                printerDevice.connNum = wifiPrinter.available;
                callback.onScan(printerDevice);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 取消当前任务
     */
    public boolean cancelJob() {
        // The result is both reported to the PrintCallback, if one is set, and returned.
        boolean state = printerManager.cancelJob();
        if (printCallback != null) {
            printCallback.onCancelJob(state);
        }
        return state;
    }

    /**
     * 关闭设备
     */
    public void close() {
        // Exceptions during disconnect are swallowed, so close never throws.
        try {
            printerManager.disconnect();
        } catch (Exception ignored) {
        }
    }

    /**
     * 获取纸张信息
     */
    public PaperInfo getPaperInfo() {
        PaperInfoResult paperInfoResult = printerManager.getPaperInfo();
        // Copies each field of the PaperInfoResult, including its code, into the public PaperInfo
        // type.
        return new PaperInfo(paperInfoResult.code, paperInfoResult.gapHeightPixel, paperInfoResult.totalHeightPixel, paperInfoResult.paperType, paperInfoResult.gapHeight, paperInfoResult.totalHeight, paperInfoResult.paperWidthPixel, paperInfoResult.paperWidth, paperInfoResult.direction, paperInfoResult.tailLengthPixel, paperInfoResult.tailLength);
    }

    /**
     * 判断当前是否连接 0：已连接   ，-1：断开连接
     */
    public int isConnection() {
        // Uses the same convention as the connect methods: 0 for yes and -1 for no.
        if (printerManager.isConnected()) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * 获取当前分辨率下的多倍
     */
    public float getMultiple() {
        return printerManager.getRatio();
    }

    public void commitImageData(int commitAlter, Bitmap printBitmap, float widthMm, float heightMm, int quality, int horizontalOffset, int verticalOffset, int brightness, int builder, String rfid) {
        // The canvas size is the millimetre size rounded up to printer pixels. With a ratio of 8,
        // 50 mm gives 400 pixels, and 50.1 mm gives 400.8, rounded up to 401. The canvas is filled
        // white first, so a smaller bitmap leaves white at the right and bottom, and a larger one
        // is cut off.
        Bitmap bg = Bitmap.createBitmap(printerManager.toPixelCeil(widthMm), printerManager.toPixelCeil(heightMm), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bg);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(printBitmap, 0f, 0f, null);
        // The white-backed bitmap then takes the same path as a drawn label: an empty label, one
        // image filling it, then the generated label JSON.
        drawEmptyLabel(widthMm, heightMm, commitAlter, new ArrayList<String>());
        drawLabelImage(Base64BitmapUtil.bitmapToBase64(bg), 0, 0, widthMm, heightMm, 0, 1, 127.0f);
        byte[] labelJson = generateLabelJson();
        String str = new String(labelJson);

        float ratioH = printerManager.getRatio();
        float ratioW = printerManager.getRatio();
        float[] marginsMm = {horizontalOffset, verticalOffset, brightness, builder};         // 纸张边距(单位毫米)
        float[] moveValuesMm = {0.0f, 0.0f}; // 内容位移量(单位毫米)
        int[] whiteBGR = {0xff, 0x00, 0x00, 0x00};

        // The rendered raster uses the same ratio on both axes and no content moves, and it is
        // committed as a single page.
        NBCanvasImage nbCanvasImage = NBCanvasImageApi.nPrintDrawMargin(commitAlter, str, ratioW, ratioH, false, marginsMm, moveValuesMm, whiteBGR);
        CommitJobParameter commitJobParameter = new CommitJobParameter(nbCanvasImage.data, nbCanvasImage.width, nbCanvasImage.height, quality, rfid, 0);
        printerManager.commitJob(commitJobParameter);
    }

    /**
     * 生成打印预览图
     *
     * @param path        画布内容
     * @param printParams 打印参数(json)
     */
    public Bitmap generatePreviewImage(String path, String printParams) {
        NBCanvasImage canvasImage = null;
        // Any parse or rendering exception returns null instead of a bitmap.
        try {
            JSONObject jsonStrContent = new JSONObject(printParams);
            JSONObject printerImageProcessingInfo = jsonStrContent.getJSONObject("printerImageProcessingInfo");
            float[] paddingValuesMm = {0, 0, 0, 0};
            int printDirection = 0;
            if (printerImageProcessingInfo.has("orientation")) {
                printDirection = printerImageProcessingInfo.getInt("orientation");
            }
            // Unlike commitData, a negative margin entry is clamped to 0 instead of failing. A
            // margin array whose length is not four still throws, so the method returns null.
            if (printerImageProcessingInfo.has("margin")) {
                JSONArray margin = printerImageProcessingInfo.getJSONArray("margin");
                if (margin.length() != 4) {
                    throw new JCPrinter.PrinterException(5376);
                }
                for (int j = 0; j < margin.length(); j++) {
                    if (margin.getDouble(j) < 0) {
                        paddingValuesMm[j] = 0;
                    } else {
                        paddingValuesMm[j] = (float) margin.getDouble(j);
                    }
                }
            }
            // Missing offsets default to 0, and as in commitData the move array holds the vertical
            // offset first and the horizontal offset second.
            final int horizontalOffset = printerImageProcessingInfo.optInt("horizontalOffset");
            final int verticalOffset = printerImageProcessingInfo.optInt("verticalOffset");

            float ratioH = getMultiple();
            float ratioW = getMultiple();
            float[] marginsMm = {paddingValuesMm[0], paddingValuesMm[1], paddingValuesMm[2], paddingValuesMm[3]};
            float[] moveValuesMm = {verticalOffset, horizontalOffset}; // 内容位移量(单位毫米)
            int[] whiteBGR = {0xff, 0x00, 0x00, 0x00};
            canvasImage = NBCanvasImageApi.nPrintDrawMargin(printDirection, path, ratioW, ratioH, false, marginsMm, moveValuesMm, whiteBGR);
        } catch (Exception ignored) {
            return null;
        }
        if (canvasImage == null) {
            return null;
        }
        if (canvasImage.data != null) {
            // Each pixel takes channels bytes. The bytes at offsets 1, 2 and 3 become red, green
            // and blue, and offset 0 is skipped. With 4 channels, pixel 2 reads data[9], data[10]
            // and data[11].
            int[] pixels = new int[canvasImage.data.length / canvasImage.channels];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = Color.rgb(ByteUtil.byte2int(canvasImage.data[i * canvasImage.channels + 1]), ByteUtil.byte2int(canvasImage.data[i * canvasImage.channels + 2]), ByteUtil.byte2int(canvasImage.data[i * canvasImage.channels + 3]));
            }
            Bitmap bmp = Bitmap.createBitmap(pixels, canvasImage.width, canvasImage.height, Bitmap.Config.ARGB_8888);
            ImageDataInfo outImageInfo = new ImageDataInfo(bmp, canvasImage.errorCode, canvasImage.errorInfo);
            return outImageInfo.getBitmap();
        } else {
            // Without raster data, the error code and text are still wrapped, but the bitmap
            // passed in is null.
            ImageDataInfo outImageInfo = new ImageDataInfo(null, canvasImage.errorCode, canvasImage.errorInfo);
            return outImageInfo.getBitmap();
        }
    }
}
