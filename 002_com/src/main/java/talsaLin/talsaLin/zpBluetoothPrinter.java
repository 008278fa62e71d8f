/*
 * Drives a Bluetooth label printer over an RFCOMM serial socket kept in static fields, so every
 * instance shares one connection, opened by openPrinterSync and closed by close. Text, barcodes,
 * QR codes, lines and boxes are given in millimetres, scaled to dots at 8 per mm and handed to the
 * shared _PrinterPageImpl. startPage creates its page, and startJob writes the bytes from
 * impl.GetData to the socket. Bitmaps take a separate path: drawBitmap paints onto a temporary
 * Android canvas, and zp_page_print turns it into one-bit raster rows and sends them at once.
 * Status is read back by polling the input stream.
 */
package talsaLin.talsaLin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class zpBluetoothPrinter implements PrinterInterface {

	/**
	 * Static, so all instances draw into and send from the same page object.
	 */
	private static _PrinterPageImpl impl = new _PrinterPageImpl();
	
	private Context context;
	
	private byte[] data;
	
	public zpBluetoothPrinter(Context host)
	{
		context = host;
	}

	/**
	 * Name and Bluetooth address of one bonded device, as collected by getAllPrinters.
	 */
	public class print
	{
		public String name;
		public String mac;
		
		public String GetName()
		{
			return name;
		}
		
		public String Getmac()
		{
			return mac;
		}
	}
	
	public class _fontstyle
	{
    	public int bold = 0;
	}
	

	/**
	 * Adapter, device, socket and streams are static, so a second openPrinterSync replaces the
	 * connection for every instance. SPPWrite and SPPReadTimeout use the streams without null
	 * checks, so a connection must be opened first.
	 */
	public static BluetoothAdapter myBluetoothAdapter;
	
	private static BluetoothDevice myDevice;
	private static OutputStream myOutStream;
	private static InputStream myInStream;
	private static BluetoothSocket mySocket;
	private UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Dots per millimetre; every mm coordinate is multiplied by it, so 10 mm becomes 80 dots.
	 */
	private static int 	PrinterDotPerMM =8 ;
	/**
	 * Address of the last successful openPrinterSync, reused by reOpenPrinterSync and
	 * getConnectedPrinterInfo; it is empty until then.
	 */
	private static String _mac = "";
	/**
	 * Set only by openPrinterSync and close; getPrintersState reports from it without touching the
	 * socket.
	 */
	private static boolean isConnect=false;

	/**
	 * Canvas page used only by drawBitmap: created by zp_page_create, rasterised by zp_page_print
	 * and released by zp_page_free.
	 */
	private static Bitmap myBitmap=null;
	private static Canvas myCanvas=null;
	private static Paint myPaint=null;
	private static int myBitmapHeight=0;
	private static int myBitmapWidth=0;

	/**
	 * zp_page_print crops wider pages to this many dots, which is below the 600-dot limit of
	 * zp_page_create.
	 */
	private static int PrinterDotWidth=576;  // 打印机要裁切到的最大宽度

	/**
	 * Rebuilt from scratch by every getAllPrinters call.
	 */
	public List<print> prints = new ArrayList<print>();

	/**
	 * Width is capped at 600 but height is not, and the int casts truncate fractions. The page
	 * starts white with a black, size 36, left-aligned paint, and the method always returns true.
	 */
	public static boolean zp_page_create(double width,double height )
	{
		        /////不允许创建宽度超过600dot 的图片
		    	if ( width > 600 )
		    	    width = 600;
		        myBitmapWidth = (int) width;
				myBitmapHeight = (int) height;
		        myBitmap=Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.RGB_565);		
				myCanvas=new Canvas(myBitmap);	
				myPaint=new Paint();
				myPaint.setColor(Color.BLACK);		
				myPaint.setTextSize(36);	
				myPaint.setTextAlign(Paint.Align.LEFT);
				myPaint.setStrokeWidth(1);		
				myCanvas.drawColor(Color.WHITE);		
				return true;
	}
	
	/**
	 * Must follow zp_page_create, since it recycles the bitmap without a null check; it resets the
	 * sizes so the next page starts from zero.
	 */
	public static void zp_page_free()
	{
		myBitmap.recycle();
			myBitmap=null;
			myCanvas=null;
			myPaint=null;
	myBitmapHeight=0;
	myBitmapWidth=0;
	}
	
	/**
	 * Does nothing when no page exists, which is the case after zp_page_free.
	 */
	public static void zp_page_clear()
	{
		if ( myCanvas != null )
			myCanvas.drawColor(Color.WHITE);
	}
	

	
	/**
	 * Stores the adapter and device in the static fields. It returns false when Bluetooth is off,
	 * when the socket cannot be made or connected, or when either stream cannot be obtained.
	 */
	private boolean SPPOpen(BluetoothAdapter BA,BluetoothDevice BD)
	{
		myBluetoothAdapter = BA;
		myDevice = BD;
		if (!myBluetoothAdapter.isEnabled())
		{
			return false;
		}
		// Stops any device scan so that the connect attempt does not run alongside it.
		myBluetoothAdapter.cancelDiscovery();
		
		try 
		{
			mySocket = myDevice.createRfcommSocketToServiceRecord(SPP_UUID);
		}catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}
		try
		{
			mySocket.connect();
		}
		catch (IOException e)
		{
			return false;
		}
		try {
			myOutStream = mySocket.getOutputStream(); 
		}catch (IOException e) {

			try {
				mySocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;			
		}
		
		try {
			myInStream  = mySocket.getInputStream();
		}catch (IOException e) {

			try {
				mySocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;			
		}
		
		try {
			Thread.sleep(100);
		}catch (InterruptedException e) {}
		
		return true;
	}
	
	/**
	 * Closes the socket if one was made; the stream fields are left as they are, and errors are
	 * swallowed.
	 */
	private void SPPClose()
	{
		try {
			if (mySocket != null) {
				mySocket.close();
			}
		}catch (IOException e) {}
	}
	
	/**
	 * Writes the first len bytes of data and returns false on an IO error, a result most callers
	 * ignore.
	 */
	private static boolean SPPWrite(byte[] data,int len)
	{
		try {
			myOutStream.write(data,0,len);
		} catch (IOException e) {

			return false;
		}
		return true;
	}
	
	/**
	 * Polls available() every 5 ms and reads only once at least len bytes are waiting, so timeout
	 * is roughly in milliseconds: 2000 gives 400 polls. A timeout below 5 gives zero polls and
	 * fails at once, and an interrupt or IO error also returns false.
	 */
	private static boolean SPPReadTimeout(byte[] data,int len,int timeout)
	{
		int timeleft = 0;
		int received_len;
		
		while(true)
		{
 			if ( timeleft >= timeout/5)
			{
				return false;
			}
			 
			try 
			{
				received_len = myInStream.available();
			} 
			catch (IOException e1) 
			{
				return false;
			}
			
			if ( received_len >= len )
			{
				try {
					myInStream.read(data, 0, len);
				} catch (IOException e) {
					return false;
				}
				
				return true;
			}
			
 			try {
 				 Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
 			
 			timeleft++;
		}
		
	}
	
	/**
	 * Wraps a name and an address into a print entry and appends it to prints.
	 */
	public void AddPrints(String n,String m)
	{
		print p = new print();
		p.name = n;
		p.mac = m;
		prints.add(p);
		
	}
	
	/**
	 * Lists bonded devices only, without scanning, and keeps those whose name part before the
	 * first underscore passes the check against the listed strings. The cast at the end is valid
	 * because prints is created as an ArrayList and never reassigned.
	 */
	@Override
	public ArrayList<print> getAllPrinters() 
	{
		prints.clear();
		myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    Set<BluetoothDevice> pairedDevices = myBluetoothAdapter.getBondedDevices();
			
		if (pairedDevices.size() > 0)
		{
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices)
			{
				{
					String[] name = device.getName().split("_");
					if (name[0].equals("") || name[0].equals("") || name[0].equals("") ||
							name[0].equals("") || name[0].equals("") || name[0].equals("") || name[0].equals("") ||
							name[0].equals(""))
					{
						AddPrints(device.getName(), device.getAddress());
					}
				}
			}
		}
		
		return (ArrayList<print>) prints;
	}
	
	@Override
	public ArrayList<String> getAllPrintersName() {

		return null;
	}

	/**
	 * Expects a Bluetooth MAC address. On any failure isConnect becomes false and _mac keeps its
	 * previous value; only a successful open records the address.
	 */
	@Override
	public boolean openPrinterSync(String printernamemac) {

		if ( "".equals(printernamemac) )
		{
			isConnect = false;
			return false;
		}
		myBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
		if ( myBluetoothAdapter == null )
		{
			isConnect = false;
			return false;
		}
		
		myDevice = myBluetoothAdapter.getRemoteDevice(printernamemac);
		if ( myDevice == null )
		{
			isConnect = false;
			return false; 
		}
        if ( false == SPPOpen(myBluetoothAdapter, myDevice) )
        {
        	isConnect = false;
        	return false;
        }
        
		_mac = printernamemac;
		isConnect = true;
		return true;
	}

	@Override
	public void cancel() {
		
		
	}

	@Override
	public void close() {
		isConnect = false;
		SPPClose();
	}

	@Override
	public String getConnectedPrinterName() {
		return _mac;
	}

	/**
	 * Reconnects to _mac; if no earlier open succeeded, _mac is empty and this returns false.
	 */
	@Override
	public boolean reOpenPrinterSync() {

		if ( false == openPrinterSync(_mac) )
			return false;

		return true;
	}

	@Override
	public boolean onPrintProgress() {

		return false;
	}

	/**
	 * Sends the status query and waits up to about 2000 ms for the reply. A failed or malformed
	 * reply maps to 1 and any valid one to 3, the same codes getPrintersState uses.
	 */
	@Override
	public int onStateChange() {
		zp_printer_status_detect();
		int ret = zp_printer_status_get(2000);
		if ( ret == -1 )
			return 1;
		else
			return 3;
	}

	/**
	 * Calls getAllPrinters on every loop pass, which rebuilds the list each time. The last entry
	 * whose address equals _mac supplies the name, which stays empty if none matches, and
	 * printerState is always "0".
	 */
	@Override
	public Map<String, String> getConnectedPrinterInfo() {
		Map<String, String> job = new HashMap<String, String>();
		int total = getAllPrinters().size();
		String name = "";
		for ( int i = 0 ; i < total ; i ++ )
		{
			if ( _mac.equals(getAllPrinters().get(i).Getmac()) )
			{
				name = getAllPrinters().get(i).GetName();
			}
		}
		job.put("printerName", name);
		job.put("printerMac", _mac);
		job.put("printerState", "0");
		return job;
	}

	/**
	 * Returns 1 when not connected and 3 when connected, from isConnect alone.
	 */
	@Override
	public int getPrintersState() {

		if ( isConnect == false )
			return 1;
		else
			return 3;

	}

	/**
	 * Writes the bytes from impl.GetData(size) to the socket and returns true whatever the write
	 * result.
	 */
	@Override
	public boolean startJob(int size) {
		SPPWrite(impl.GetData(size), impl.GetData(size).length);
		return true;
	}
	
	/**
	 * Creates the shared page with width and height converted from mm to dots, so 60 x 40 mm
	 * becomes 480 x 320 dots.
	 */
	@Override
	public boolean startPage(int x, int y, int rotation) {
		impl.Create(x*PrinterDotPerMM,y*PrinterDotPerMM,rotation);
		return false;
	}

	@Override
	public boolean endPage() {
	
		return false;
	}

	/**
	 * Lays out text in a box given in mm. WintCurWidth is the number of characters per line and
	 * WintCurHeight the number of lines, each found by dividing the box size in dots by the font
	 * size. Example: a 30 x 6 mm box at font 24 is 240 x 48 dots, so 10 characters on 2 lines.
	 */
	@Override
	public boolean drawText(String text, int x, int y, int width, int height, int fontStyle, boolean isLeft,
			boolean isTop, int col) {
		int _x = x*PrinterDotPerMM;
		int _y = y*PrinterDotPerMM;
		int _width = width*PrinterDotPerMM;
		int _height = height*PrinterDotPerMM;
		int _FontWidth = 24; // a size not listed below prints in font 24, as _PrinterPageImpl.DrawText draws it
		// Only these sizes are accepted, and the font size also serves as the assumed width and
		// height of each character in dots.
		if (fontStyle == 16)
		{
					_FontWidth = 16;
		}
		if (fontStyle == 24)
		{
					_FontWidth = 24;
		}
		if (fontStyle == 32)
		{
					_FontWidth = 32;
		}
		if (fontStyle == 48)
		{
					_FontWidth = 48;
		}
		if (fontStyle == 64)
		{
					_FontWidth = 64;
		}

		if (fontStyle == 72)
		{
					_FontWidth = 72;
		}
		if (fontStyle == 96)
		{
					_FontWidth = 96;
		}

				
		int xxx = _x;
		int yyy = _y;

		int WintCurWidth = _width/_FontWidth;
		int WintCurHeight = _height/_FontWidth;
		// 根据单行情况多行情况设置打印
		String textMode = "";
		int offset = 0;
		int  initOffWidth = WintCurWidth;
		int c = text.length();

		// One-line box: text as long as the line or longer is cut to the first WintCurWidth
		// characters and drawn at the box corner, while shorter text may be centred.
		if (WintCurHeight == 1){

			if (c >= WintCurWidth) {

				textMode = text.substring(offset, WintCurWidth);
				impl.DrawText(_x, _y, textMode, fontStyle, 0, false, col);
			} else {

				if (isLeft) { // 左右

					// isLeft centres horizontally: 4 characters at font 24 in 240 dots start (240
					// - 96) / 2 = 72 dots in.
					xxx = _x + (_width - (c * _FontWidth)) / 2;
				}

				if (isTop) { // 上下

					yyy = _y + _height /2;
				}
				impl.DrawText(xxx, yyy, text, fontStyle, 0, false, col);
			}
		}

		// 多行情况
		else{

			int len = text.length();
			// 设置注意特殊一个字符的情况 必须单独处理
			if (WintCurWidth == 1) {

				// One character per line: WintCurWidth and offset both advance by one per pass, so
				// each substring is the single character at pos, drawn one font size lower each
				// time, starting one line below y, for all len characters. Which y formula applies
				// is decided on every pass by comparing WintCurWidth * WintCurHeight with len.
				int pos = 0;
				while (pos < len) {

					if ((WintCurWidth * WintCurHeight) > len) {

						textMode = text.substring(offset, WintCurWidth);

						impl.DrawText(_x, _y + (pos + 1) * _FontWidth,
								textMode, fontStyle, 0, false, col);
						offset++;
						WintCurWidth++;
					} else {

						textMode = text.substring(offset, WintCurWidth);

						impl.DrawText(_x, _y + (pos + 1) * _FontWidth
										- (_height - (len / WintCurWidth * _FontWidth))
										/ 2, textMode, fontStyle, 0, false, col);
						offset++;
						WintCurWidth++;
					}
					pos++;
				}
				return true;
			}
			// The text fits on one line of a multi-line box, so it is drawn once, placed by isLeft
			// and isTop as in the one-line case; this path returns false.
			if ((initOffWidth - len) >= 0)
			// 设置如果字不多于 格子文字数时候 则单行居中 如果需要顶行打印，请降低x 或是 减少字体
			{

				if ( isLeft==true&& isTop==false) {
					xxx = _x + (_width - (len * _FontWidth)) / 2;
					yyy = _y; // 不变
				}
				if (isTop==true&& isLeft==false) {
					yyy = _y + _height/2;
					xxx = _x; // 不变
				}
				if (isLeft==true&& isTop==true) {
					xxx = _x + (_width - (len * _FontWidth)) / 2;
					yyy = _y + _height / 2;
				}
				if (isLeft==false&& isTop==false) {
					yyy = _y;
					xxx = _x;
				}

				impl.DrawText(xxx, yyy, text, fontStyle, 0, false, col);
				return false;

			} else if ((initOffWidth - len) < 0) {
				// Wrapping: index counts the full lines and is used with isTop to centre the block
				// vertically.
				int index = len / WintCurWidth;
				// 默认如果自动换行 每页以顶部紧贴文字 为准 不居中
				if (isTop)
					_y += (_height - (index * _FontWidth)) / 2;// 居上居中
				int offHieght = initOffWidth;
				// Draws initOffWidth characters per line while c tracks what is left; once the
				// rest fits on one line it is drawn on the next line and the loop stops. Example
				// at 10 per line and 2 lines: 25 characters give 0-10, 10-20, then 20-25 on a
				// third line, while 35 characters stop after two lines and 20-35 are not drawn.
				for (int i = 0; i < WintCurHeight; i++) {

					textMode = text.substring(offset, offHieght);

					impl.DrawText(_x, _y + i * _FontWidth, textMode,
							fontStyle, 0, false, col);
					// 索引一直在加
					offset += initOffWidth;
					c -= initOffWidth;
					offHieght += initOffWidth;
					if (initOffWidth - c >= 0) {

						textMode = text.substring(offset, text.length());
						impl.DrawText(_x, _y + (i + 1) * _FontWidth, textMode,
								fontStyle, 0, false, col);
						break;
					}
				}
				return true;
			}
		}

		return true;
	}

	@Override
	public boolean drawTextRegular(String text, int x, int y, int width, int height, int fontSize, int col) {

		return true;
	}

	/**
	 * Maps the caller's type code to the name handed to impl.DrawBarcode1D, and codes with no
	 * branch keep "128". Position and height are scaled to dots, while barcodeLineWidth is passed
	 * unchanged.
	 */
	@Override
	public boolean drawBarcode(String text, int bcodeType, int x, int y, int barcodeLineWidth, int height, int col) {
		
		String _type = "128";
		if (bcodeType == 20 )
			_type = "";
		if (bcodeType == 21)
			_type = "";
		if (bcodeType == 22)
			_type = "";
		if (bcodeType == 23)
			_type = "";		
		if (bcodeType == 24)
			_type = "39";		
		if (bcodeType == 25)
			_type = "";
		
		if (bcodeType == 26 )
			_type = "CODABAR";
		
		if (bcodeType == 27 )
			_type = "93";
		if (bcodeType == 28 )
			_type = "128";
		if (bcodeType == 60 )
			_type = "128";
		int _x = x*PrinterDotPerMM;
		int _y = y*PrinterDotPerMM;
		int _height = height*PrinterDotPerMM;
		impl.DrawBarcode1D(_type, _x, _y, text, barcodeLineWidth, _height, false);
		return true;
	}

	/**
	 * Only the position is scaled; wideness goes to impl as given.
	 */
	@Override
	public boolean drawQrCode(String text, int x,int y, int wideness) {
		
		int _x = x*PrinterDotPerMM;
		int _y = y*PrinterDotPerMM;
		int _wideness = wideness;
		impl.DrawBarcodeQRcode(_x, _y, text, _wideness,"", false);
		return true;
	}

	/**
	 * Unlike the impl-based methods, x, y, width and height here are in pixels, not mm. The bitmap
	 * is scaled, rotated, drawn at (x, y) on a fresh canvas page, sent, and then the page is
	 * freed, so each call is a whole print of its own.
	 */
	@Override
	public boolean drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int rotation, int mirrorMode) {
		
	  
		Bitmap bmpTmp=Bitmap.createScaledBitmap(bitmap, width, height, true);
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		Bitmap bmpRevolve= Bitmap.createBitmap(bmpTmp,0,0, bmpTmp.getWidth(), bmpTmp.getHeight(),matrix, true);
		// Only 0, 90, 180 and 270 create a page, and 90 and 270 swap the sides. Example: a 200 x
		// 100 bitmap at (10, 5) rotated 90 gives a 105 x 210 page.
		if ( rotation == 90 )
		{
		   zp_page_create(height+y,width+x);
		}
		if ( rotation == 180 )
		{
			zp_page_create(width+x,height+y);
		}
		if ( rotation == 270 )
		{
			zp_page_create(height+y,width+x);
		}
		if ( rotation == 0 )
		{
			zp_page_create(width+x,height+y);
		}
		myCanvas.drawBitmap(bmpRevolve, x, y, myPaint);
		zp_page_print();
		// The mirror bytes go out after the image. Modes 1, 4 and 5 send the same two bytes, modes
		// 2 and 3 the same single byte, and other values send nothing.
		if ( mirrorMode == 1 )
		{
			byte MirrorX[]={0x1D, 0x0C};
			SPPWrite(MirrorX,2);
		}
		if ( mirrorMode == 2 )
		{
			byte MirrorY[]={0x0C};
			SPPWrite(MirrorY,1);	
			
		}
		if ( mirrorMode == 3 )
		{
			byte MirrorX[]={0x0C};
			SPPWrite(MirrorX,1);
		}
		if ( mirrorMode == 4 )
		{
			byte MirrorX[]={0x1D, 0x0C};
			SPPWrite(MirrorX,2);
		}
		if ( mirrorMode == 5 )
		{
			byte MirrorX[]={0x1D, 0x0C};
			SPPWrite(MirrorX,2);
		}
		zp_page_free();
		zp_page_clear();
		
		
		return true;
	}

	// function for bitmap
	public void zp_page_print() {
	
				// Cropping keeps the leftmost 576 columns, since getPixels below reads only that
				// width. It changes the static width until zp_page_free resets it.
				if ((myBitmapWidth) > PrinterDotWidth) {
					myBitmapWidth = PrinterDotWidth;  // 打印时要裁切到的最大宽度576
				}

		// Each row is the two bytes 0x1F 0x10, then the byte count wline with the low byte first,
		// then wline bytes with the leftmost pixel in the top bit. Example: 576 dots give wline 72
		// and 76 bytes per row.
		int wline = (myBitmapWidth + 7) / 8;
				int output_bytes = wline + 4;
		byte[] buf = new byte[output_bytes * myBitmapHeight];
		int buf_ptr = 0;

		int[] pixels = new int[myBitmapWidth * myBitmapHeight];
		myBitmap.getPixels(pixels, 0, myBitmapWidth, 0, 0, myBitmapWidth, myBitmapHeight);

		for (int yy = 0; yy < myBitmapHeight; yy++) {
			buf[buf_ptr + 0] = (byte) 0x1F;
			buf[buf_ptr + 1] = (byte) 0x10;
			buf[buf_ptr + 2] = (byte) (wline % 256);
			buf[buf_ptr + 3] = (byte) (wline / 256);

			for (int i = 0; i < wline; i++) {
				buf[buf_ptr + 4 + i] = (byte) 0x00;
			}
			for (int x = 0; x < myBitmapWidth; x++) {
				int color = pixels[yy * myBitmapWidth + x];

				int R = (color >> 16) & 255;
				int G = (color >> 8) & 255;
				int B = (color >> 0) & 255;

				// A pixel prints black when the plain average of R, G and B is under 128.
				int luma = (R + G + B) / 3;

				if (luma < 128) {
					buf[buf_ptr + 4 + (x / 8)] = (byte) (buf[buf_ptr + 4 + (x / 8)] | (byte) (0x80 >> (x % 8)));
				}
			}

			buf_ptr += output_bytes;
		}

		// buf_ptr now equals buf.length, and the bytes returned by GZIPFrame.codec are what gets
		// sent.
		byte[] gzipdata = GZIPFrame.codec(buf, buf_ptr);	
		SPPWrite(gzipdata, gzipdata.length);

		}


	/**
	 * Both endpoints are scaled to dots, while lineWidth is passed unchanged.
	 */
	@Override
	public boolean drawLine(int x0, int y0, int x1, int y1, int lineWidth) {
		
		int _x0 = x0*PrinterDotPerMM;
		int _y0 = y0*PrinterDotPerMM;
		int _x1 = x1*PrinterDotPerMM;
		int _y1 = y1*PrinterDotPerMM;
		impl.DrawLine(_x0, _y0, _x1, _y1, lineWidth);
		return true;
	}
	@Override
	public int printselftest()
	{
		byte[] buf={};
		SPPWrite(buf, 26);
		return 0;
	}
	/**
	 * Turns the size into an end corner in dots: x 2 with width 10 spans 16 to 96.
	 */
	@Override
	public boolean drawRectangle(int x, int y, int width, int height, int lineWidth) {
		int _x = x*PrinterDotPerMM;
		int _y = y*PrinterDotPerMM;
		int _width = width*PrinterDotPerMM;
		int _height = height*PrinterDotPerMM;
		int _endx = _x+_width;
		int _endy = _y+_height;
		impl.DrawBox(_x, _y, _endx, _endy, lineWidth);
		return true;
	}

	@Override
	public int mmToPixel(int mm) {
		
		return mm * PrinterDotPerMM;
	}

	/**
	 * Integer division truncates, so 15 pixels give 1 mm.
	 */
	@Override
	public int pixelToMm(int pixel) {
		
		return pixel / PrinterDotPerMM;
	}
	@Override
	public void zp_printer_status_detect()
	{
		// 设置需要发送的数据
		byte GS_I_1[] = {};
		SPPWrite(GS_I_1, 4);
	}
	/**
	 * Expects a 4-byte reply in which bytes 0, 1 and 3 must match fixed values, or the result is
	 * -1. Byte 2 holds flags: bit 0x01 gives 1, bit 0x02 gives 2 and wins when both are set, and
	 * neither gives 0.
	 */
	@Override
	public int zp_printer_status_get(int timeout)
	{
		int x = 0;
		int ret = 0;
		byte[] responses = new byte[4];
		
		if (zpBluetoothPrinter.SPPReadTimeout(responses, 4, timeout) == false)
			return -1;
		//反馈数据格式效验
		if (responses[x++] != (byte) 0x1d)
			return -1;
		if (responses[x++] != (byte) 0x99)
			return -1;			
		if (responses[3] != (byte) 0xff)
			return -1;

		
		byte status = responses[x];
		if ((status & (byte) 0x01) != 0x00)
			ret = 1;
		if ((status & (byte) 0x02) != 0x00)
			ret = 2;
		return ret;
	}
	
	/**
	 * Reads the whole file, sized by available(), in a single read and writes it straight to the
	 * printer; a missing file is only logged before returning.
	 */
	@Override
	public void SetFirmware(String path) {

		         FileInputStream in = null;
		  
		 try {
		 in = new FileInputStream(path);
		 } catch (FileNotFoundException e) {
		 e.printStackTrace();
		 return;
		 }
		 byte[] buffer = null;
		 try {
		 buffer = new byte[in.available()];
		 } catch (IOException e) {
		 e.printStackTrace();
		 } // 一次读取
		 try {
		 in.read(buffer);
		 } catch (IOException e) {
		 e.printStackTrace();
		 }
		 SPPWrite(buffer, buffer.length);
		 try {
		 in.close();
		 } catch (IOException e) {
		 e.printStackTrace();
		 }
		 }

	@Override
	public void setFontFamily(int fontFamilyType) {

		
	}


	/**
	 * Levels 0 to 5 send the same three-byte command with the level as its last byte, and any
	 * other value sends nothing.
	 */
	@Override
	public void settingblackness(int blacknessvalue) {
		if (blacknessvalue==1){
			byte[] buffer1={0x12, 0x23, 1};
			SPPWrite(buffer1, 3);
			
		}else if (blacknessvalue==2){
			byte[] buffer1={0x12, 0x23, 2};
			SPPWrite(buffer1, 3);
		}else if (blacknessvalue==3){
			byte[] buffer1={0x12, 0x23, 3};
			SPPWrite(buffer1, 3);
		}else if (blacknessvalue==4){
			byte[] buffer1={0x12, 0x23, 4};
			SPPWrite(buffer1, 3);
		}else if (blacknessvalue==5){
			byte[] buffer1={0x12, 0x23, 5};
			SPPWrite(buffer1, 3);
		}else if (blacknessvalue==0){
			byte[] buffer1={0x12, 0x23, 0};
			SPPWrite(buffer1, 3);
		}
	}


}
