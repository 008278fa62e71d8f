package com.melbebex.www.jcapi.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.List;

/**
 * Thin facade over JCPrinter. Every override below only forwards its arguments unchanged to the
 * same method of the superclass, so all behaviour lives in JCPrinter. These signatures form the
 * public surface callers compile against.
 */
public class JCAPI extends JCPrinter {

    /**
     * The single shared instance. getInstance sets it once, and nothing in this class resets it.
     */
    private static JCAPI api = null;//单例模式

    /**
     * 单例模式创建唯一实例
     * @param context 上下文
     * @param callBack 回调接口
     * @return api
     */
    public static JCAPI getInstance(Context context, CallBack callBack) {
        // Only the first call builds the instance. Later calls return that same instance and
        // ignore their context and callBack, so a callback passed after the first call is never
        // registered.
        if (api == null) {
            // The lock is taken only while api is still null, so every call after the first skips
            // synchronization.
            synchronized (JCAPI.class) {
                // Checked again under the lock because another thread may have built the instance
                // between the outer check and taking the lock. Without this second check two
                // instances could be created.
                if (api == null) {
                    api = new JCAPI(context, callBack);
                }
            }
        }
        return api;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private JCAPI(Context context, CallBack callBack) {
        super(context, callBack);
    }






    /**
     * 判断蓝牙是否连接
     * @return true 已连接蓝牙, 反之未连接
     */
    @Override
    public boolean isConnection() {
        return super.isConnection();
    }

    /**
     * 打开打印机
     * @param bluetoothDevice 蓝牙设备实体
     * @return true 开启成功, 反之失败
     */
    @Override
    public boolean openPrinter(BluetoothDevice bluetoothDevice) {
        return super.openPrinter(bluetoothDevice);
    }


    /**
     * 通过打印机mac地址连接打印机
     * @param address mac地址
     * @return true 成功 false 失败
     */
    @Override
    public boolean openPrinterByAddress(String address) {
        return super.openPrinterByAddress(address);
    }

    /**
     * 通过地址连接打印机，连接成功和失败
     * 回调onConnectSuccess、onConnectFail接口方法
     * @param address 打印机地址
     */
    @Override
    public void openPrinterByAddressAsync(String address) {
        super.openPrinterByAddressAsync(address);
    }


    /**
     * 关闭打印机连接
     */
    @Override
    public void close() {
        super.close();
    }


    /**
     * 设置打印浓度
     * @param type 浓度
     * @return 是否成功
     */
    @Override
    public boolean setPrintDensity(int type) {
        return super.setPrintDensity(type);
    }

    /**
     * 设置打印速度
     * @param type 速度
     * @return 是否成功
     */
    @Override
    public boolean setPrintSpeed(int type) {
        return super.setPrintSpeed(type);
    }

    /**
     * 设置标签类型
     * @param type 标签类型
     * @return 是否成功
     */
    @Override
    public boolean setLabelType(int type) {
        return super.setLabelType(type);
    }

    /**
     * 设置打印语言
     * @param type 语言类型
     * @return 是否成功
     */
    @Override
    public boolean setPrintLanguage(int type) {
        return super.setPrintLanguage(type);
    }

    /**
     * 设置自动关机时间
     * @param type 关机时间
     * @return 是否成功
     */
    @Override
    public boolean setPrinterAutoShutdownTime(int type) {
        return super.setPrinterAutoShutdownTime(type);
    }

    /**
     * 恢复出厂设置
     * @return 是否成功
     */
    @Override
    public boolean setPrinterReset() {
        return super.setPrinterReset();
    }


    /**
     * 获取打印浓度
     * @return 打印浓度
     */
    @Override
    public int getPrintDensity() {
        return super.getPrintDensity();
    }

    /**
     * 获取打印速度
     * @return 速度值
     */
    @Override
    public int getPrintSpeed() {
        return super.getPrintSpeed();
    }

    /**
     * 获取标签类型
     * @return 标签类型值
     */
    @Override
    public int getLabelType() {
        return super.getLabelType();
    }

    /**
     * 语言类型
     * @return 语言类型值
     */
    @Override
    public int getLanguageType() {
        return super.getLanguageType();
    }

    /**
     * 获取打印机自动关机时间
     * @return 关机时间值
     */
    @Override
    public int getAutoShutDownTime() {
        return super.getAutoShutDownTime();
    }

    /**
     * 获取打印机类型
     * @return 打印机类型值
     */
    @Override
    public int getDeviceType() {
        return super.getDeviceType();
    }

    /**
     * 获取打印机软件版本
     * @return 打印机软件版本
     */
    @Override
    public double getSoftWareVersion() {
        return super.getSoftWareVersion();
    }

    /**
     * 获取打印机电量
     * @return 电量
     */
    @Override
    public int getElectricity() {
        return super.getElectricity();
    }

    /**
     * 获取打印机序列号
     * @return 打印机序列号
     */
    @Override
    public String getDeviceSn() {
        return super.getDeviceSn();
    }

    /**
     * 获取硬件版本
     * @return 硬件版本
     */
    @Override
    public double getHardWareVersion() {
        return super.getHardWareVersion();
    }

    /**
     * 获取打印机参数
     * @param type 参数类型
     * @return PrinterParams
     */
    @Override
    public PrinterParams getPrinterAdvancedParameters(int type) {
        return super.getPrinterAdvancedParameters(type);
    }




    /**
     * 生成光电纠正数据2维list 第一维代表每页的list
     * @return 光电纠正数据
     */
    @Override
    public List<List<Integer>> generatePhotoelectricData() {
        return super.generatePhotoelectricData();
    }


    /**
     * 发送固件升级请求
     * @param deviceSoftWareVersion 软件版本号
     * @param path 固件路径
     * @return 升级结果信息
     */
    @Override
    public int sendUpdateFirmwareRequest(String deviceSoftWareVersion, String path) {
        // Returns an int result code rather than the boolean used by the other commands.
        return super.sendUpdateFirmwareRequest(deviceSoftWareVersion, path);
    }

    /**
     * 发送停止升级
     */
    @Override
    public void stopUpdateFirmwareRequest() {
        super.stopUpdateFirmwareRequest();
    }


    /**
     * 绘制文本
     * @param text 文本
     * @param x 横坐标
     * @param y 纵坐标
     * @param width 文字宽度
     * @param height 文字高度
     * @param fontSize 文字大小
     * @param characterSpacing 字符间距
     * @param lineSpacing 行间距
     * @param fontStyle 字体样式
     * @param align 对齐方式
     * @param direction 旋转方向
     * @param breakWord 是否换行
     * @param fontFamily 字体
     */
    @Override
    public void drawText(String text, double x, double y, double width, double height, double fontSize, double characterSpacing, float lineSpacing, int fontStyle, int align, int direction, boolean breakWord, String fontFamily) {
        // The two drawText overloads differ only in the last argument, a font family name here or
        // a Typeface object below. Everything else is forwarded identically.
        super.drawText(text, x, y, width, height, fontSize, characterSpacing, lineSpacing, fontStyle, align, direction, breakWord, fontFamily);
    }


    /**
     * 绘制文本
     * @param text 文本
     * @param x 横坐标
     * @param y 纵坐标
     * @param width 文字宽度
     * @param height 文字高度
     * @param fontSize 文字大小
     * @param characterSpacing 字符间距
     * @param lineSpacing 行间距
     * @param fontStyle 字体样式
     * @param align 对齐方式
     * @param direction 旋转方向
     * @param breakWord 是否换行
     * @param font typeface对象
     */
    @Override
    public void drawText(String text, double x, double y, double width, double height, double fontSize, double characterSpacing, float lineSpacing, int fontStyle, int align, int direction, boolean breakWord, Typeface font) {
        super.drawText(text, x, y, width, height, fontSize, characterSpacing, lineSpacing, fontStyle, align, direction, breakWord, font);
    }


    /**
     * 绘制二维码
     * @param text 内容
     * @param x 横坐标
     * @param y 纵坐标
     * @param width 长宽
     * @param direction 旋转方向
     */
    @Override
    public void drawQrCode(String text, double x, double y, double width, int direction) {
        super.drawQrCode(text, x, y, width, direction);
    }

    /**
     * 获取二维码的标准长宽
     * @param text 二维码内容
     * @return 二维码长宽
     */
    @Override
    public int getQrCodeStandardWidth(String text) {
        return super.getQrCodeStandardWidth(text);
    }


    /**
     * 绘制条码
     * @param text 内容
     * @param barCodeType 条码类型
     * @param x 横坐标
     * @param y 纵坐标
     * @param width 长
     * @param height  高
     * @param fontSize 字体大小
     * @param characterSpacing 文字位置
     * @param direction 旋转方向
     */
    @Override
    public void drawBarCode(String text, int barCodeType, double x, double y, double width, double height, double fontSize, int characterSpacing, int direction) {
        // characterSpacing is an int here, while drawText takes a double for the parameter of the
        // same name.
        super.drawBarCode(text, barCodeType, x, y, width, height, fontSize, characterSpacing, direction);
    }



    /**
     * 获取条码标准长宽
     * @param text 条码内容
     * @param barCodeType 条码类型
     * @return 标准长宽
     */
    @Override
    public int getBarCodeStandardWidth(String text,int barCodeType) {
        return super.getBarCodeStandardWidth(text, barCodeType);
    }


    /**
     * 绘制位图
     * @param bitmap 位图
     * @param x 横坐标
     * @param y 纵坐标
     * @param width 宽
     * @param height 高
     * @param direction 旋转方向
     */
    @Override
    public void drawBitmap(Bitmap bitmap, double x, double y, double width, double height, int direction) {
        super.drawBitmap(bitmap, x, y, width, height, direction);
    }


    /**
     * 画实心直线
     * @param startX 起始点x
     * @param startY 起始点y
     * @param endX 终点x
     * @param endY 终点y
     * @param width 宽
     * @param direction 方向
     * @param orientation 是否偏移
     */
    @Override
    public void drawLine(double startX, double startY, double endX, double endY, double width, int direction, boolean orientation) {
        super.drawLine(startX, startY, endX, endY, width, direction, orientation);
    }


    /**
     * 画虚线
     * @param startX 起始点x
     * @param startY 起始点y
     * @param endX 终点x
     * @param endY 终点y
     * @param offsetX 虚线宽度
     * @param offsetY 间隔宽度
     * @param width 宽
     * @param direction 方向
     * @param orientation 是否偏移
     */
    @Override
    public void drawLine(double startX, double startY, double endX, double endY, double offsetX, double offsetY, double width, int direction, boolean orientation) {
        // The dashed overload puts dash and gap lengths between endY and width. Because the
        // parameters are adjacent doubles, a swapped argument compiles and changes the drawing
        // without any error.
        super.drawLine(startX, startY, endX, endY, offsetX, offsetY, width, direction, orientation);
    }


    /**
     * 画矩形
     * @param startX 起始点x
     * @param startY 起始点y
     * @param width 宽
     * @param height 高
     * @param strokeWidth 描边宽度
     * @param direction 方向
     * @param style 样式
     */
    @Override
    public void drawRectangle(double startX, double startY, double width, double height, double strokeWidth, int direction, int style) {
        super.drawRectangle(startX, startY, width, height, strokeWidth, direction, style);
    }


    /**
     * 画虚线矩形
     * @param startX 起始点x
     * @param startY 起始点y
     * @param width 宽
     * @param height 高
     * @param dottedSize 虚线大小
     * @param spaceSize 间隔大小
     * @param strokeWidth 描边宽度
     * @param direction 方向
     * @param style 样式
     */
    @Override
    public void drawRectangle(double startX, double startY, double width, double height, double dottedSize, double spaceSize, double strokeWidth, int direction, int style) {
        // Same risk as the dashed line: dottedSize, spaceSize and strokeWidth are adjacent
        // doubles, so an argument in the wrong place is not caught by the compiler.
        super.drawRectangle(startX, startY, width, height, dottedSize, spaceSize, strokeWidth, direction, style);
    }


    /**
     * 画圆角矩形
     * @param startX 起始点x
     * @param startY 起始点y
     * @param width 宽
     * @param height 高
     * @param radius 半径
     * @param strokeWidth 线宽
     * @param direction 方向
     * @param style 样式
     */
    @Override
    public void drawRoundRect(double startX, double startY, double width, double height, double radius, double strokeWidth, int direction, int style) {
        super.drawRoundRect(startX, startY, width, height, radius, strokeWidth, direction, style);
    }


    /**
     * 画圆角虚线矩形
     * @param startX 起始点x
     * @param startY 起始点y
     * @param width 宽
     * @param height 高
     * @param radius 半径
     * @param dottedSize 虚线大小
     * @param spaceSize 间隔大小
     * @param strokeWidth 描边宽度
     * @param direction 方向
     * @param style 样式
     */
    @Override
    public void drawRoundRect(double startX, double startY, double width, double height, double radius, double dottedSize, double spaceSize, double strokeWidth, int direction, int style) {
        super.drawRoundRect(startX, startY, width, height, radius, dottedSize, spaceSize, strokeWidth, direction, style);
    }

    /**
     * 画圆
     * @param startX 起始点x
     * @param startY 起始点y
     * @param radius 半径
     * @param strokeWidth 描边宽度
     * @param style 样式
     */
    @Override
    public void drawCircle(double startX, double startY, double radius, double strokeWidth, int style) {
        super.drawCircle(startX, startY, radius, strokeWidth, style);
    }


    /**
     * 画虚线圆
     * @param startX 起始点x
     * @param startY 起始点y
     * @param radius 半径
     * @param dottedSize 虚线大小
     * @param spaceSize 间隔大小
     * @param strokeWidth 描边宽度
     * @param style 样式
     */
    @Override
    public void drawCircle(double startX, double startY, double radius, double dottedSize, double spaceSize, double strokeWidth, int style) {
        super.drawCircle(startX, startY, radius, dottedSize, spaceSize, strokeWidth, style);
    }


    /**
     * 画椭圆
     * @param startX 起始点x
     * @param startY 起始点y
     * @param width 宽
     * @param height 高
     * @param strokeWidth 描边宽度
     * @param direction 方向
     * @param style 样式
     */
    @Override
    public void drawOval(double startX, double startY, double width, double height, double strokeWidth, int direction, int style) {
        super.drawOval(startX, startY, width, height, strokeWidth, direction, style);
    }


    /** 画虚线椭圆
     * @param startX 起始点x
     * @param startY 起始点y
     * @param width 宽
     * @param height 高
     * @param dottedSize 虚线大小
     * @param spaceSize 间隔大小
     * @param strokeWidth 描边宽度
     * @param direction 方向
     * @param style 样式
     */
    @Override
    public void drawOval(double startX, double startY, double width, double height, double dottedSize, double spaceSize, double strokeWidth, int direction, int style) {
        super.drawOval(startX, startY, width, height, dottedSize, spaceSize, strokeWidth, direction, style);
    }


    /**
     * 开始绘制标签任务
     * @param labelOrientation 标签方向
     * @param labelType 标签类型
     * @param labelWidth 标签宽度
     * @param labelHeight 标签高度
     * @param printDensity 打印浓度
     */
    @Override
    public void startJob(double labelWidth, double labelHeight, int labelOrientation, int labelType, int printDensity) {
        // Arguments go in the order width, height, orientation, type, density, as the signature
        // declares and as they are forwarded.
        super.startJob(labelWidth,labelHeight,labelOrientation, labelType, printDensity);
    }

    /**
     * 开始绘制标签任务
     * @param labelOrientation 标签方向
     * @param labelType 标签类型
     * @param labelWidth 标签宽度
     * @param labelHeight 标签高度
     */
    @Override
    public void startJob(double labelWidth, double labelHeight, int labelOrientation, int labelType) {
        // Passes no density. Which density then applies is decided by JCPrinter, not here.
        super.startJob(labelWidth,labelHeight,labelOrientation, labelType);
    }


    /**
     * 取消标签打印任务
     * @return 是否成功
     */
    @Override
    public boolean cancelJob() {
        return super.cancelJob();
    }


    /**
     * 结束页面绘制
     */
    @Override
    public void endPage() {
        super.endPage();
    }


    /**
     * 获取位图预览
     * @param mRotateType 方向
     * @return 位图预览
     */
    @Override
    public Bitmap printPreview(int mRotateType) {
        return super.printPreview(mRotateType);
    }


    /**
     * 提交打印任务
     * @param printQty 份数
     * @return 是否成功
     */
    @Override
    public boolean commitJob(int printQty) {
        return super.commitJob(printQty);
    }


    /**
     * 提交打印任务，传入打印回调函数
     * @param printQty 份数
     * @param printCallBack 回调函数 printStart()、printPageCompleted()、printProgress(int current)、pageNumberReceivingTimeout()
     * @return 是否成功
     */
    @Override
    public boolean commitJob(int printQty, PrintCallBack printCallBack) {
        // The callback reaches JCPrinter as given. commitJob(int) above supplies none, so progress
        // and page events are only available through this overload.
        return super.commitJob(printQty, printCallBack);
    }


    /**
     * 结束任务
     * @return 是否成功
     */
    @Override
    public boolean endJob() {
        return super.endJob();
    }


    /**
     * 开始页面绘制
     */
    @Override
    public void startPage() {
        super.startPage();
    }


    /**
     * Declared here so callers implement JCAPI.PrintCallBack. This class only hands it on to
     * JCPrinter and never calls it itself.
     */
    public interface PrintCallBack {
        void printStart();
        void printProgress(int current);
        void printPageCompleted();
        void pageNumberReceivingTimeout();
    }

    /**
     * Connection and status events go to the CallBack fixed by the first getInstance call. Any
     * later callback is dropped, so a screen that needs these events must not rely on passing its
     * own.
     */
    public interface CallBack {
        //蓝牙连接成功
        void onConnectSuccess();

        //蓝牙连接失败
        void onConnectFail();

        //蓝牙断开连接
        void disConnect();

        //打印机返回的异常错误回调
        void onAbnormalResponse(int code);

        //电量变化
        void electricityChange(int electricity);
    }

}
