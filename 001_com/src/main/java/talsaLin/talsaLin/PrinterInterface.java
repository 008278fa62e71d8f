/*
 * Declares, without implementation, the operations a label printer driver exposes: finding and
 * opening printers by name, reading state and info, a job and page lifecycle, drawing primitives
 * for text, barcodes, QR codes, lines, boxes and bitmaps in integer coordinates, and conversion
 * between millimetres and pixels. Callers depend only on these signatures, so any implementing
 * class must provide every method listed.
 */
package talsaLin.talsaLin;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Map;

/**
 * Interfaces are implicitly abstract, and every method here is public and abstract whether or not
 * it says so, so the extra modifiers change nothing.
 */
public abstract interface PrinterInterface{

	public int printselftest();
	public void settingblackness(int value);
		
	/** 写固件*/
	public void SetFirmware(String filepath);
	
	//获取连接的打印机列表
	public abstract ArrayList<zpBluetoothPrinter.print> getAllPrinters();
	
	//获取连接的打印机列表The list of printers connected，返回打印机名称
	public abstract ArrayList<String> getAllPrintersName();
	
	//打开指定打印机
	public boolean openPrinterSync(String name);
	//关闭打印机
	public void close();
	//获取已连接的打印机
	public String getConnectedPrinterName();
	//获取已连接的打印机信息
	public Map<String, String> getConnectedPrinterInfo();
	//获取打印机状态
	public int getPrintersState();
	
	// 取消打印进度
	public void cancel();
	// 再次打开已连接的打印机
	public boolean reOpenPrinterSync();
	//正在打印中
	public boolean onPrintProgress();
	//获取打印机当前状态
	public int onStateChange();
	// 打印作业的开始
	public abstract boolean startJob(int totalPages);		// Job Start
	public abstract boolean startPage(int nPages, int mode, int Orientation);
	// 打印作业的结束
	public abstract boolean endPage(); 
	// 打印文字
	public boolean drawText(String content, int x, int y, int width, int height, int fontSize, boolean bold, boolean italic, int nDegree);
	/**
	 * Takes the same content, position, size and angle arguments as drawText but has no bold or
	 * italic flags.
	 */
	public boolean drawTextRegular(String content, int x, int y, int width, int height, int fontSize, int nDegree);
	/**
	 * Takes an integer style index rather than a font name.
	 */
	public void setFontFamily(int _styleIndex);
	// 打印条形码
	public boolean drawBarcode(String content, int x, int y, int type, int left, int right, int  nDegree);
	// 打印QR码
	public boolean drawQrCode(String content, int x, int y, int size);
	// 打印直线
	public boolean drawLine(int startX, int startY, int width, int height, int size);	
	// 打印方框
	public boolean drawRectangle(int x, int y, int width, int height, int size);
	// 打印位图
	public boolean drawBitmap(Bitmap image, int x, int y, int width, int height, int rotation, int mirrorMode);	
	// mm -> 像素
	public int mmToPixel(int mm);
	// Pixel -> 毫米
	public int pixelToMm(int pixel);
	
	public void zp_printer_status_detect();
	public int zp_printer_status_get(int index);
}
