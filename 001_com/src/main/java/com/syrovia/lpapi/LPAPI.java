/*
 * Wraps a label-printer object and a drawing canvas behind one facade whose lengths are in
 * millimetres, for use from Java or from JavaScript in a WebView. The constructor picks the
 * printer (the one given, or the factory instance), builds the canvas on it and initialises the
 * printer with the callback. Connection calls go straight to the printer. Drawing calls convert
 * every length to hundredths of a millimetre before reaching the canvas, and turn its int result
 * into a boolean where 0 means success. A job runs startJob, then startPage, drawing and endPage
 * one or more times, then commitJob, which ends the job and hands the canvas to the printer.
 */
package com.syrovia.lpapi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.view.MainHandler;

import java.io.InputStream;
import java.util.List;

/**
 * 用于在Java平台上操作标签打印机。
**/
public class LPAPI 
{
    /**
     * These re-export the printer and canvas nested types under LPAPI names, so callers can use
     * constants such as PrintParamName without importing IDzPrinter or IAtBitmap; they add no
     * members of their own.
     */
    public interface Callback       extends IDzPrinter.IDzPrinterCallback {}
    public static class BarcodeType extends IAtBitmap.BarcodeType1D {}
    public interface ItemAlignment  extends IAtBitmap.ItemAlignment {}
    public interface FontStyle      extends IAtBitmap.FontStyle {}
    public interface PenAlignment   extends IAtBitmap.PenAlignment {}
    public interface PrintParamName  extends IDzPrinter.PrintParamName {}
    public interface PrintParamValue extends IDzPrinter.PrintParamValue {}
    
    /**
     * Printer used for every connection, state and print call; it is set once in the constructor,
     * and the canvas below is built on it.
     */
    public final IDzPrinter mPrinter;
    /**
     * Canvas whose item settings and pages persist between calls; only startJob resets its item
     * orientation and alignments, back to 0.
     */
    public final IAtBitmap mBitmap;
    
    /**
     * Static entry points; every createInstance overload ends in the LPAPI(Callback) constructor,
     * and the WebView overloads also register the new object with the page.
     */
    public static class Factory
    {
        public static LPAPI createInstance()
        {
            // The cast selects the Callback overload, because a bare null would be ambiguous
            // against createInstance(WebView).
            return createInstance((Callback) null);
        }
        
        public static LPAPI createInstance(Callback callback)
        {
            return new LPAPI(callback);
        }
        
        public static LPAPI createInstance(WebView webView)
        {
            return createInstance(webView, null);
        }
        
        public static LPAPI createInstance(WebView webView, Callback callback)
        {
            // Default name under which page script sees the object, for example
            // DzLPAPI.openPrinter("") from JavaScript.
            return createInstance(webView, "DzLPAPI", callback);
        }
        
        @SuppressLint("SetJavaScriptEnabled")
		public static LPAPI createInstance(WebView webView, String interfaceName, Callback callback)
        {
            // The LPAPI is built and returned even when the WebView is null or registration
            // throws, so callers always get an object usable from Java.
            LPAPI lpapi = new LPAPI(callback);

            if (webView == null)
            {
                // 无法调用
            }
            else
            {
                try
                {
                    int sdk = android.os.Build.VERSION.SDK_INT;
                    // From API 17 only methods marked @JavascriptInterface are reachable from
                    // script, and the bridge is added only at that level or above.
                    final boolean useJavaScriptInterfaces = sdk >= 17;
                    if (useJavaScriptInterfaces)
                    {
						// Script must be enabled or the page could not call the bridge; this
						// overwrites whatever setting the WebView had.
						webView.getSettings().setJavaScriptEnabled(true);
						webView.addJavascriptInterface(lpapi, interfaceName);
                    }
                    else if (sdk > 10 && sdk < 17)
                    {
						// On API 11 to 16 no bridge is added at all; instead these three named
						// interfaces are removed from the WebView, so the returned object is
						// usable from Java only.
						webView.removeJavascriptInterface("searchBoxJavaBridge_");
						webView.removeJavascriptInterface("accessibility");
						webView.removeJavascriptInterface("accessibilityTraversal");
                    }
                }
                catch (Exception e)
                {
                }
            }

            return lpapi;
        }
        
        /**
         * Converts a paired Bluetooth device into the address form that openPrinterByAddress
         * accepts.
         */
        public static IDzPrinter.PrinterAddress getPrinterAddress(BluetoothDevice device)
        {
            return BluetoothUtils.toPrinterAddress(device);
        }
    }
    
    public LPAPI()
    {
        this(null);
    }
    
    public LPAPI(Callback callback)
    {
        this(null, callback);
    }
    
    public LPAPI(IDzPrinter printer, Callback callback)
    {
        // Called before the printer is chosen; the returned handler is not kept.
        MainHandler.getMainHandler();
        // A null printer argument falls back to IDzPrinter.Factory.getInstance().
        mPrinter = printer != null ? printer : IDzPrinter.Factory.getInstance();
        // The canvas is created only after mPrinter is settled, because it is built on that
        // printer.
        mBitmap = IAtBitmap.Factory.createInstance(mPrinter);
        // The callback given to any constructor or createInstance overload ends up here, null
        // included.
        mPrinter.init(null, callback);
    }
    
    /**
     * 将单位为毫米的数值转变为单位为0.01毫米的数值。
     * @param d 单位为毫米的数值
     * @return 乘以100转变为int型后的数值
     */
    private static int MM_2_01MM(double d)
    {
    	// The cast truncates toward zero instead of rounding: 1.239 mm becomes 123.9 and then 123,
    	// and -0.005 mm becomes 0. Values too large for an int are clamped to Integer.MAX_VALUE by
    	// the cast.
    	return (int) (d * 100);
    }
    
    // //////////////////////////////////////////////////////////////////////////////////////
    // 
    //  打印机连接和状态相关的基本接口。
    //  由于这些接口可能会在JavaScript代码中被调用，我们需要在这里提供对应的接口。
    // 
    // //////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * 获取所有已安装的打印机的名称，用于JavaScript接口。
     * @param printer
     * @return String 如果没有获取到打印机，返回一个长度为0的字符串""。<br/>
     * 否则返回一个以英文逗号分隔的字符串，例："MyPrinter1,MyPrinter2"。
     */
    @JavascriptInterface
    public String getAllPrinters(String printer)
    {
        // Stays empty when the factory returns null or an empty list, so script always receives a
        // string.
        String printers = "";

        // The argument is passed to the factory unchanged; each returned address is read only for
        // its shownName.
        List<IDzPrinter.PrinterAddress> addressList = IDzPrinter.Factory.getAllPrinters(printer);
        if (addressList != null && !addressList.isEmpty())
        {
            for (IDzPrinter.PrinterAddress address : addressList)
            {
                // Every name gets a leading comma; names A and B build ",A,B".
                printers += "," + address.shownName;
            }

            // Dropping the first character gives "A,B"; this runs only after at least one comma
            // was appended, so index 1 is always in range.
            printers = printers.substring(1);
        }

        return printers;
    }
    
    /**
     * 获取所有已安装的打印机。
     * @param printer
     * @return List PrinterAddress列表。
     */
    public List<IDzPrinter.PrinterAddress> getAllPrinterAddresses(String printer)
    {
        // Returns the factory's list directly, without the null or empty handling that
        // getAllPrinters applies.
        return IDzPrinter.Factory.getAllPrinters(printer);
    }
    
    /**
     * 获取第一个已安装的打印机。
     * @return PrinterAddress 第一个打印机的地址。
     */
    public IDzPrinter.PrinterAddress getFirstPrinter()
    {
        return IDzPrinter.Factory.getFirstPrinter();
    }
    
    /**
     * 通过打印机名字连接打印机。名字为空时连接第一个打印机。
     * @param printer
     * @return boolean 是否连接成功。
     */
    @JavascriptInterface
    public boolean openPrinter(String printer)
    {
        // Null and empty names both take this branch and connect to the first printer the factory
        // reports.
        if (TextUtils.isEmpty(printer))
        {
            return mPrinter.connect(IDzPrinter.Factory.getFirstPrinter());
        }
        else
        {
            return mPrinter.connect(printer);
        }
    }
    
    /**
     * 通过打印机的地址，连接一个打印机。
     * @param address
     * @return boolean 是否连接成功。
     */
    public boolean openPrinterByAddress(IDzPrinter.PrinterAddress address)
    {
        return mPrinter.connect(address);
    }
    
    /**
     * 通过一个手机蓝牙设备对象连接一个打印机。
     * @param device
     * @return boolean 是否连接成功。
     */
    public boolean openPrinter(BluetoothDevice device)
    {
        return mPrinter.connect(device);
    }
    
    /**
     * 同步通过打印机名字连接打印机。名字为空时连接第一个打印机。
     * @param printer
     * @return boolean 是否连接成功。
     */
    @JavascriptInterface
    public boolean openPrinterSync(String printer)
    {
        // Same name selection as openPrinter, but both branches go through connectSync instead of
        // connect.
        if (TextUtils.isEmpty(printer))
        {
            return mPrinter.connectSync(IDzPrinter.Factory.getFirstPrinter());
        }
        else
        {
            return mPrinter.connectSync(printer);
        }
    }
    
    /**
     * 通过打印机的地址，同步连接一个打印机。
     * @param address
     * @return boolean 是否连接成功。
     */
    public boolean openPrinterByAddressSync(IDzPrinter.PrinterAddress address)
    {
        return mPrinter.connectSync(address);
    }

    /**
     * 获取当前连接的打印机的名字。
     * @return String 如果当前没有打印机信息返回一个长度为0的字符串""。<br/>
     */
    @JavascriptInterface
    public String getPrinterName()
    {
        IDzPrinter.PrinterInfo info = mPrinter.getPrinterInfo();
        // Gives "" rather than null when no printer info is available, so script gets a string
        // either way.
        return info == null ? "" : info.deviceName;
    }
    
    /**
     * 获取打印机的信息。
     * @return 当前已连接的打印机的信息。
     */
    public IDzPrinter.PrinterInfo getPrinterInfo()
    {
        return mPrinter.getPrinterInfo();
    }

    /**
     * 获取打印机的基本状态
     * @return
     */
    public IDzPrinter.PrinterState getPrinterState()
    {
        return mPrinter.getPrinterState();
    }

    /**
     * 判断打印机是否已经打开。
     * @return boolean 如果打印机未连接或正在连接中返回false，否则返回true。<br/>
     */
    @JavascriptInterface
    public boolean isPrinterOpened()
    {
        IDzPrinter.PrinterState state = mPrinter.getPrinterState();
        // Only Disconnected and Connecting count as not open; every other state value reports
        // true.
        switch (state)
        {
            case Disconnected:
            case Connecting:
                return false;
            default:
                return true;
        }
    }

    /**
     * 取消打印机当前的操作（包括连接打印机或打印）。
     */
    @JavascriptInterface
    public void cancel()
    {
        mPrinter.cancel();
    }

    /**
     * 关闭打印机连接。
     */
    @JavascriptInterface
    public void closePrinter()
    {
    	mPrinter.disconnect();
    }

    /**
     * 重新连接当前打印机。
     * @return boolean 是否连接成功。
     */
    @JavascriptInterface
    public boolean reopenPrinter()
    {
        return mPrinter.reconnect();
    }
    
    /**
     * 重新同步连接当前打印机。
     * @return boolean 是否连接成功。
     */
    @JavascriptInterface
    public boolean reopenPrinterSync()
    {
        return mPrinter.reconnectSync();
    }
    
    /**
     * 退出打印机对象。
     */
    @JavascriptInterface
    public void quit()
    {
        mPrinter.quit();
    }

    /**
     * 打印一幅位图，需要设置打印参数。
     * @param bitmap
     * @param printParam 打印参数，请参考PrintParamName和PrintParamValue定义的键值，可以为null。
     * @return boolean 是否成功提交打印任务。
     */
    public boolean printBitmap(Bitmap bitmap, Bundle printParam)
    {
        // The bitmap goes straight to the printer; the current drawing job is neither used nor
        // ended.
        return mPrinter.print(bitmap, printParam);
    }

    /**
     * 打印一位图绘图对象，与本类的绘图接口紧密结合。需要设置打印参数。
     * @param bitmap
     * @param printParam 打印参数，请参考PrintParamName和PrintParamValue定义的键值，可以为null。
     * @return boolean 是否成功提交打印任务。
     */
    public boolean printATBitmap(IAtBitmap bitmap, Bundle printParam)
    {
        // Prints the given canvas as it stands; unlike commitJobWithParam, endJob is not called
        // first.
        return mPrinter.print(bitmap, printParam);
    }

    /**
     * 等待打印机进入指定状态。 
     * @param printerState 等待的状态。
     * @param timeout 超时时间。
     * @return boolean 是否等到了指定状态。
     */
    public boolean waitPrinterState(IDzPrinter.PrinterState printerState, int timeout)
    {
        return mPrinter.waitPrinterState(printerState, timeout);
    }
    
    // //////////////////////////////////////////////////////////////////////////////////////
    // 
    //  批量绘图的相关接口
    // 
    // //////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * 创建一个新的打印任务。 
     * 对于一个打印任务，至少需要执行一次startPage()，然后执行所期望的绘图方法，然后执行endPage()。
     * 如果想要执行多页打印，只需要执行startPage()到endPage()多次即可。
     * 如果想要取消当前绘图过程，可以调用abortJob()。
     * @param width 标签宽度，单位毫米。
     * @param height 标签高度，单位毫米。
     * @param direction 打印方向。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean startJob(double width, double height, int direction)
    {
        // 恢复图形绘制的缺省参数
        mBitmap.setItemOrientation(0);
        // All four item settings return to 0 before the job starts, so orientation and alignment
        // chosen for an earlier job do not carry over; values set through setDrawParam are not
        // reset here.
        mBitmap.setItemHorizontalAlignment(0);
        mBitmap.setItemVerticalAlignment(0);
        mBitmap.setItemPenAlignment(0);

        // Width and height reach the canvas in hundredths of a millimetre, so a 40 x 30 mm label
        // becomes 4000 x 3000; the other arguments are fixed. Any non-zero result is reported as
        // false.
        int lpret = mBitmap.startJob(MM_2_01MM(width), MM_2_01MM(height), 0, direction, 1, null);
        return lpret == 0;
    }
    
    /**
     * 取消当前正在进行的打印任务。
     */
    @JavascriptInterface
    public void abortJob()
    {
        mBitmap.abortJob();
    }

    /**
     * 按照默认打印参数提交打印任务进行打印。 
     * @return boolean 是否成功提交打印任务。
     */
    @JavascriptInterface
    public boolean commitJob()
    {
        // Same as commitJobWithParam(null), so no print parameters are supplied.
        return commitJobWithParam(null);
    }

    /**
     * 按照给定打印参数提交打印任务进行打印。 
     * @param printParam 打印参数，请参考PrintParamName和PrintParamValue定义的键值，可以为null。
     * @return boolean 是否成功提交打印任务。
     */
    public boolean commitJobWithParam(Bundle printParam)
    {
        // 先结束当前绘图任务
        mBitmap.endJob();
        // The canvas itself, now holding every ended page, is what gets printed; true says only
        // that the print task was submitted.
        return mPrinter.print(mBitmap, printParam);
    }
    
    /**
     * 开始一个新的打印页面。
     * @return 是否成功。
    **/
    @JavascriptInterface
    public boolean startPage()
    {
        // A zero result means the page opened; endPage closes it after drawing.
        int lpret = mBitmap.startPage();
        return lpret == 0;
    }
    
    /**
     * 结束当前打印页面。
     */
    @JavascriptInterface
    public void endPage()
    {
        mBitmap.endPage();
    }
    
    /**
     * 结束当前绘图任务。
     */
    @JavascriptInterface
    public void endJob()
    {
        mBitmap.endJob();
    }
    
    /**
     * 获取任务对应的所有页面的位图列表。
     * @return
     */
    public List<Bitmap> getJobPages()
    {
        // Reads the pages from the same canvas that every draw call writes to.
        return mBitmap.getBitmaps();
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // 
    //  配置绘图参数
    // 
    // //////////////////////////////////////////////////////////////////////////////////////
    
    @JavascriptInterface
    public void setDrawParam(String name, Object value)
    {
        // Name and value go to the canvas untouched, with no millimetre conversion.
        mBitmap.setDrawParam(name, value);
    }

    /**
     * 获得绘制条目文字方向。 
     * @return 返回绘制条目文字方向。
    **/
    @JavascriptInterface
    public int getItemOrientation()
    {
        return mBitmap.getItemOrientation();
    }

    /**
     * 设置绘制条目文字方向。 
     * @param orientation 绘制条目文字方向。
    **/
    @JavascriptInterface
    public void setItemOrientation(int orientation)
    {
        // Stays in effect until changed here or until the next startJob sets it back to 0.
        mBitmap.setItemOrientation(orientation);
    }

    /**
     * 获得绘制条目水平对齐参数。 
     * @return 返回绘制条目水平对齐参数，值请参考ItemAlignment.xxx 。
    **/
    @JavascriptInterface
    public int getItemHorizontalAlignment()
    {
        return mBitmap.getItemHorizontalAlignment();
    }

    /**
     * 设置绘制条目水平对齐参数。 
     * @param alignment 绘制条目水平对齐参数，值请参考ItemAlignment.xxx 。
    **/
    @JavascriptInterface
    public void setItemHorizontalAlignment(int alignment)
    {
        mBitmap.setItemHorizontalAlignment(alignment);
    }

    /**
     * 获得绘制条目垂直对齐参数。 
     * @return 返回绘制条目垂直对齐参数，值请参考ItemAlignment.xxx 。
    **/
    @JavascriptInterface
    public int getItemVerticalAlignment()
    {
        return mBitmap.getItemVerticalAlignment();
    }

    /**
     * 设置绘制条目垂直对齐参数。 
     * @param alignment 绘制条目垂直对齐参数，值请参考ItemAlignment.xxx 。
    **/
    @JavascriptInterface
    public void setItemVerticalAlignment(int alignment)
    {
        mBitmap.setItemVerticalAlignment(alignment);
    }
    
    /**
     * 获得绘制条目画笔对齐参数。 
     * @return 返回绘制条目画笔对齐参数，值请参考PenAlignment.xxx 。
    **/
    @JavascriptInterface
    public int getItemPenAlignment()
    {
        return mBitmap.getItemPenAlignment();
    }

    /**
     * 设置绘制条目画笔对齐参数。 
     * @param penAlignment 绘制条目画笔对齐参数，值请参考PenAlignment.xxx 。
    **/
    @JavascriptInterface
    public void setItemPenAlignment(int penAlignment)
    {
        mBitmap.setItemPenAlignment(penAlignment);
    }

    /**
     * 设定绘制条目背景。
     * @param bgColor 绘制条目背景。
     */
    @JavascriptInterface
    public void setBackground(int bgColor)
    {
        mBitmap.setBackground(bgColor);
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // 
    //  绘制各种内容的方法（坐标和尺寸的单位均为毫米）
    // 
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * 绘制文本，缺省文本样式。
     * @param text 要绘制的文本。
     * @param left 绘制文本的矩形左边x坐标。
     * @param top 绘制文本的矩形上边y坐标。
     * @param width 绘制文本的矩形宽度。
     * @param height 绘制文本的矩形高度。
     * @param fontHeight 字体高度。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawText(String text, double left,double top,double width,double height, double fontHeight)
    {
        // Delegates with style 0 and zoom 0; the zero zoom is passed to the canvas as is.
        return drawTextRegular(text, left, top, width, height, fontHeight, 0, 0);
    }
    
    /**
     * 绘制文本，文本样式。
     * @param text 要绘制的文本。
     * @param left 绘制文本的矩形左边x坐标。
     * @param top 绘制文本的矩形上边y坐标。
     * @param width 绘制文本的矩形宽度。
     * @param height 绘制文本的矩形高度。
     * @param fontHeight 字体高度。
     * @param style 绘制文本的样式，见FontStyle.xxx。
     * @param zoom 缩放比例。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawTextRegular(String text, double left,double top,double width,double height, double fontHeight, int style, float zoom)
    {
        // 0.01毫米单位值
        int lpret = mBitmap.drawText(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(fontHeight), style, zoom);
        // Every length is converted, font height included, so a 2.5 mm font height reaches the
        // canvas as 250, while style and zoom pass unchanged.
        return lpret == 0;
    }
    
    /**
     * 绘制文本，带缩进。
     * @param text 要绘制的文本。
     * @param left 绘制文本的矩形左边x坐标。
     * @param top 绘制文本的矩形上边y坐标。
     * @param width 绘制文本的矩形宽度。
     * @param height 绘制文本的矩形高度。
     * @param fontHeight 字体高度。
     * @param style 绘制文本的样式，见FontStyle.xxx。
     * @param zoom 缩放比例。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawTextWithIndent(String text, double left,double top,double width,double height, double fontHeight, int style, float zoom)
    {
        // Both trailing flags are true here; drawTextWithScale passes its autoFit with false, and
        // drawTextRegular uses the overload without them.
        int lpret = mBitmap.drawText(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(fontHeight), style, zoom, true, true);
        return lpret == 0;
    }
    
    /**
     * 绘制文本，可以选择是否自适应缩放。
     * @param text 要绘制的文本。
     * @param left 绘制文本的矩形左边x坐标。
     * @param top 绘制文本的矩形上边y坐标。
     * @param width 绘制文本的矩形宽度。
     * @param height 绘制文本的矩形高度。
     * @param fontHeight 字体高度。
     * @param style 绘制文本的样式，见FontStyle.xxx。
     * @param zoom 缩放比例。
     * @param autoFit 是否自适应缩放。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawTextWithScale(String text, double left,double top,double width,double height, double fontHeight, int style, float zoom, boolean autoFit)
    {
        // autoFit becomes the first trailing flag and the second is always false, unlike
        // drawTextWithIndent where both are true.
        int lpret = mBitmap.drawText(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(fontHeight), style, zoom, autoFit, false);
        return lpret == 0;
    }
    
    /**
     * 绘制富文本。
     * @param richText 要绘制的富文本信息。
     * @param left 绘制文本的矩形左边x坐标。
     * @param top 绘制文本的矩形上边y坐标。
     * @param width 绘制文本的矩形宽度。
     * @param height 绘制文本的矩形高度。
     * @param fontHeight 字体高度。
     * @param format 绘制文本的格式。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawRichText(String richText, double left,double top,double width,double height, double fontHeight, int format)
    {
        // Only the box and font height are converted; format and the rich-text string pass
        // unchanged.
        int lpret = mBitmap.drawRichText(richText, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(fontHeight), format);
        return lpret == 0;
    }

    /**
     * 绘制一维条码。
     * @param text 要绘制的文字。
     * @param type 一维条码的样式。
     * @param left 绘制条码的矩形左边x坐标。
     * @param top 绘制条码的矩形上边y坐标。
     * @param width 绘制条码的矩形宽度。
     * @param height 绘制条码的矩形高度。
     * @param centerFontHeight 条码文字的字体高度。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean draw1DBarcode(String text, int type, double left,double top,double width,double height, double centerFontHeight)
    {
        // type is passed unchanged as an int, while centerFontHeight is converted like any other
        // length.
        int lpret = mBitmap.draw1DBarcode(text, type, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(centerFontHeight));
        return lpret == 0;
    }
    
    /**
     * 绘制二维码。
     * @param text 要绘制的文字。
     * @param left 要绘制的二维码左边x坐标。
     * @param top 要绘制的二维码上边y坐标。
     * @param cellSize 要绘制的二维码边长大小。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean draw2DQRCode(String text, double left,double top,double cellSize)
    {
        // cellSize is sent as both width and height, so the code area is always square: a 20 mm
        // cellSize becomes a 2000 x 2000 box.
        int lpret = mBitmap.draw2DQRCode(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(cellSize), MM_2_01MM(cellSize));
        return lpret == 0;
    }
    
    /**
     * 绘制 PDF417 二维码。
     * @param text 要绘制的文字。
     * @param left 要绘制的二维码左边x坐标。
     * @param top 要绘制的二维码上边y坐标。
     * @param width 绘制条码的宽度。
     * @param height 绘制条码的高度。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean draw2DPdf417(String text, double left,double top,double width,double height)
    {
        int lpret = mBitmap.draw2DPdf417(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height));
        return lpret == 0;
    }
    
    /**
     * 绘制一个矩形框。 
     * @param left,top 矩形左上角坐标。
     * @param width 矩形的宽。 
     * @param height 矩形的高。 
     * @param penWidth 画笔的宽度。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawRectangle(double left, double top, double width, double height, double penWidth)
    {
        // The rectangle is given by its corner and size, not by its right and bottom edges as
        // drawLine's points are.
        int lpret = mBitmap.drawRectangle(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(penWidth));
        return lpret == 0;
    }
    
    /**
     * 填充一个矩形区域。 
     * @param left,top 矩形左上角坐标。
     * @param width 矩形的宽。 
     * @param height 矩形的高。 
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean fillRectangle(double left, double top, double width, double height)
    {
        int lpret = mBitmap.drawFillRectangle(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height));
        return lpret == 0;
    }
    
    /**
     * 绘制一个圆角矩形 
     * @param left,top 矩形左上角坐标。
     * @param width 矩形的宽。 
     * @param height 矩形的高。 
     * @param topRx 圆角的水平尺寸。 
     * @param topRy 圆角的垂直尺寸。 
     * @param penWidth 画笔的宽度。 
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawRoundRectangle(double left, double top, double width, double height, double topRx, double topRy, double penWidth)
    {
        // The corner sizes are converted like any length, so 1.5 mm corners reach the canvas as
        // 150.
        int lpret = mBitmap.drawRoundRectangle(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(topRx), MM_2_01MM(topRy), MM_2_01MM(penWidth));
        return lpret == 0;
    }
    
    /**
     * 填充一个圆角矩形区域 
     * @param left,top 矩形左上角坐标。
     * @param width 矩形的宽。 
     * @param height 矩形的高。 
     * @param topRx 圆角的水平尺寸。 
     * @param topRy 圆角的垂直尺寸。 
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean fillRoundRectangle(double left, double top, double width, double height, double topRx, double topRy)
    {
        int lpret = mBitmap.drawFillRoundRectangle(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(topRx), MM_2_01MM(topRy));
        return lpret == 0;
    }
    
    /**
     * 绘制一个椭圆。 
     * @param left,top 椭圆外包矩形左上顶点坐标。
     * @param rx 椭圆外包矩形的宽。 
     * @param ry 椭圆外包矩形的高。 
     * @param penWidth 画笔的宽度。 
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawEllipse(double left, double top, double rx, double ry, double penWidth)
    {
        // rx and ry are sent as the bounding box's width and height, converted like other lengths.
        int lpret = mBitmap.drawEllipse(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(rx), MM_2_01MM(ry), MM_2_01MM(penWidth));
        return lpret == 0;
    }
    
    /**
     * 填充一个椭圆区域。 
     * @param left,top 椭圆外包矩形左上顶点坐标。
     * @param rx 椭圆外包矩形的宽。 
     * @param ry 椭圆外包矩形的高。 
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean fillEllipse(double left, double top, double rx, double ry)
    {
        int lpret = mBitmap.drawFillEllipse(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(rx), MM_2_01MM(ry));
        return lpret == 0;
    }
    
    /**
     * 绘制一个圆 
     * @param left,top 圆心坐标。
     * @param radius 圆的半径。 
     * @param penWidth 画笔的宽度。 
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawCircle(double left, double top, double radius, double penWidth)
    {
        // The centre is turned into the box's top-left corner: centre (10, 8) with radius 3 gives
        // a corner at (7, 5), sent as 700 and 500, and a 6 mm diameter, sent as 600.
        int lpret = mBitmap.drawEllipse(MM_2_01MM(left-radius), MM_2_01MM(top-radius), MM_2_01MM(radius*2), MM_2_01MM(penWidth));
        return lpret == 0;
    }
    
    /**
     * 填充一个圆形区域。 
     * @param left,top 圆心坐标。
     * @param radius 圆的半径。 
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean fillCircle(double left, double top, double radius)
    {
        // Same centre-to-corner conversion as drawCircle, passed to the fill call instead.
        int lpret = mBitmap.drawFillEllipse(MM_2_01MM(left-radius), MM_2_01MM(top-radius), MM_2_01MM(radius*2));
        return lpret == 0;
    }
    
    /**
     * 绘制一条直线。 
     * @param left,top 直线起始点坐标。
     * @param right,bottom 直线终点坐标。
     * @param penWidth 画线笔的宽度。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawLine(double left, double top, double right, double bottom, double penWidth)
    {
        // The second point is an end coordinate, not a size; all five values are converted.
        int lpret = mBitmap.drawLine(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(right), MM_2_01MM(bottom), MM_2_01MM(penWidth));
        return lpret == 0;
    }

    /**
     * 绘制一条带格式的虚线。 
     * @param left,top 直线起始点坐标。
     * @param right,bottom 直线终点坐标。
     * @param penWidth 画线笔的宽度。
     * @param pattern 控制虚线组成格式的数组。
     * @param offset 虚线格式的偏移。
     * @return 是否成功，pattern为null时返回false。
     */
    @JavascriptInterface
    public boolean drawDashLine(double left, double top, double right, double bottom, double penWidth, double[] pattern, int offset)
    {
    	// A null pattern returns false before the canvas is touched.
    	if (pattern == null)
    	{
    		return false;
    	}
    	else
    	{
	    	// Each dash length is converted separately, so a pattern of {1.0, 0.5} mm becomes
	    	// {100, 50}.
	    	int[] _pattern = new int[pattern.length];
	    	for (int i=0; i<_pattern.length; ++i)
	    	{
	    		_pattern[i] = MM_2_01MM(pattern[i]);
	    	}

	        // offset is passed as given, without the millimetre conversion applied to the other
	        // values.
	        int lpret = mBitmap.drawDashLine(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(right), MM_2_01MM(bottom), MM_2_01MM(penWidth), _pattern, offset);
	        return lpret == 0;
    	}
    }

    /**
     * 绘制一条虚线，两段虚实交替格式。 
     * @param left,top 直线起始点坐标。
     * @param right,bottom 直线终点坐标。
     * @param penWidth 画线笔的宽度。
     * @param dashDrawnWidth1 第一段虚线绘制长度。
     * @param dashIntervalWidth1 第一段虚线间隔长度。
     * @param dashDrawnWidth2 第二段虚线绘制长度。
     * @param dashIntervalWidth2 第二段虚线间隔长度。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawDashLine4(double left, double top, double right, double bottom, double penWidth, double dashDrawnWidth1, double dashIntervalWidth1, double dashDrawnWidth2, double dashIntervalWidth2)
    {
        // Both drawn and gap pairs are converted and passed in the order drawn1, gap1, drawn2,
        // gap2.
        int lpret = mBitmap.drawDashLine(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(right), MM_2_01MM(bottom), MM_2_01MM(penWidth), MM_2_01MM(dashDrawnWidth1), MM_2_01MM(dashIntervalWidth1), MM_2_01MM(dashDrawnWidth2), MM_2_01MM(dashIntervalWidth2));
        return lpret == 0;
    }
    
    /**
     * 绘制一条虚线。 
     * @param left,top 直线起始点坐标。
     * @param right,bottom 直线终点坐标。
     * @param penWidth 画线笔的宽度。
     * @param dashDrawnWidth 虚线绘制长度。
     * @param dashIntervalWidth 虚线间隔长度。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawDashLine2(double left, double top, double right, double bottom, double penWidth, double dashDrawnWidth, double dashIntervalWidth)
    {
        // A single drawn and gap pair: 2 mm dashes with 1 mm gaps reach the canvas as 200 and 100.
        int lpret = mBitmap.drawDashLine(MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(right), MM_2_01MM(bottom), MM_2_01MM(penWidth), MM_2_01MM(dashDrawnWidth), MM_2_01MM(dashIntervalWidth));
        return lpret == 0;
    }
    
    /**
     * 绘制一个给定URL路径或本地文件路径的图片。
     * @param url 图片的URL路径或本地文件路径。
     * @param left,top 图片左上角坐标。
     * @param width 图片的宽度。
     * @param height 图片的高度。
     * @param threshold 二值化阈值。
     * @return 是否成功。
     */
    @JavascriptInterface
    public boolean drawImageWithThreshold(String url, double left,double top,double width,double height,int threshold)
    {
        // The url string is handed over unchanged whether it is a web address or a file path;
        // threshold is an int passed without conversion.
        int lpret = mBitmap.drawImage(url, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), threshold);
        return lpret == 0;
    }
    
    /**
     * @see com.syrovia.lpapi.LPAPI#drawImageWithThreshold(String, double, double, double, double, int)
     */
    @JavascriptInterface
    public boolean drawImage(String url, double left,double top,double width,double height)
    {
        // Uses the canvas overload that takes no threshold.
        int lpret = mBitmap.drawImage(url, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height));
        return lpret == 0;
    }
    
    /**
     * @see com.syrovia.lpapi.LPAPI#drawImageWithThreshold(String, double, double, double, double, int)
     */
    @JavascriptInterface
    public boolean drawImageWithActualSize(String url, double left,double top)
    {
        // No size is passed, only the converted position.
        int lpret = mBitmap.drawImage(url, MM_2_01MM(left), MM_2_01MM(top));
        return lpret == 0;
    }
    
    /**
     * @see com.syrovia.lpapi.LPAPI#drawImageWithThreshold(String, double, double, double, double, int)
     */
    public boolean drawBitmapWithThreshold(Bitmap bitmap, double left,double top,double width,double height, int threshold)
    {
        // Same conversions as the URL form, for a Bitmap already in memory.
        int lpret = mBitmap.drawBitmap(bitmap, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), threshold);
        return lpret == 0;
    }
    
    /**
     * @see com.syrovia.lpapi.LPAPI#drawImageWithThreshold(String, double, double, double, double, int)
     */
    public boolean drawBitmap(Bitmap bitmap, double left,double top,double width,double height)
    {
        int lpret = mBitmap.drawBitmap(bitmap, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height));
        return lpret == 0;
    }
    
    /**
     * @see com.syrovia.lpapi.LPAPI#drawImageWithThreshold(String, double, double, double, double, int)
     */
    public boolean drawBitmapWithActualSize(Bitmap bitmap, double left,double top)
    {
        int lpret = mBitmap.drawBitmap(bitmap, MM_2_01MM(left), MM_2_01MM(top));
        return lpret == 0;
    }
    
    /**
     * @see com.syrovia.lpapi.LPAPI#drawImageWithThreshold(String, double, double, double, double, int)
     */
    @JavascriptInterface
    public boolean drawBitmapStreamWithThreshold(InputStream inputStream, double left,double top,double width,double height, int threshold)
    {
        // The stream is handed to the canvas; this method neither opens nor closes it.
        int lpret = mBitmap.drawBitmap(inputStream, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), threshold);
        return lpret == 0;
    }
    
    /**
     * @see com.syrovia.lpapi.LPAPI#drawImageWithThreshold(String, double, double, double, double, int)
     */
    @JavascriptInterface
    public boolean drawBitmapStream(InputStream inputStream, double left,double top,double width,double height)
    {
        int lpret = mBitmap.drawBitmap(inputStream, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height));
        return lpret == 0;
    }
    
    /**
     * @see com.syrovia.lpapi.LPAPI#drawImageWithThreshold(String, double, double, double, double, int)
     */
    @JavascriptInterface
    public boolean drawBitmapStreamWithActualSize(InputStream inputStream, double left,double top)
    {
        int lpret = mBitmap.drawBitmap(inputStream, MM_2_01MM(left), MM_2_01MM(top));
        return lpret == 0;
    }
    
    /**
     * Inputs are converted to hundredths like the draw calls, and the canvas's int answer is
     * converted back by dividing by 100 in double, so 350 returns 3.5 mm and fractions of a
     * millimetre are kept.
     */
    @JavascriptInterface
    public double measureFontHeight(String text, double left,double top,double width,double height, double fontHeight, float zoom)
    {
        // 0.01毫米单位值
        int retHeight = mBitmap.measureFontHeight(text, MM_2_01MM(left), MM_2_01MM(top), MM_2_01MM(width), MM_2_01MM(height), MM_2_01MM(fontHeight), zoom);
        return (double)retHeight / 100;
    }
}
