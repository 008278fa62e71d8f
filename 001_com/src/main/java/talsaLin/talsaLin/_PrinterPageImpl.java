/*
 * Builds a printer job as text commands: each Draw call formats one element and appends its
 * command bytes to _listData, and GetData wraps those chunks between a header carrying the page
 * height and a trailer, then joins them into one array. Create or Clear empties the list before a
 * new page; Create also sets the height h that GetData writes into the header. Text and 2D barcode
 * payloads are encoded as GBK, other lines with the platform default charset, and bitmaps go out
 * as hex digits.
 */
package talsaLin.talsaLin;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class _PrinterPageImpl {
	public int w;
	public int h;
	private Context _context;

	/**
	 * Maps a nibble value 0–15 to one uppercase hex digit; any other value yields an empty string.
	 */
	private String IntToHex(byte btData) {
		String strData = "";
		switch(btData) {
			case 0:
				strData = "0";
				break;
			case 1:
				strData = "1";
				break;
			case 2:
				strData = "2";
				break;
			case 3:
				strData = "3";
				break;
			case 4:
				strData = "4";
				break;
			case 5:
				strData = "5";
				break;
			case 6:
				strData = "6";
				break;
			case 7:
				strData = "7";
				break;
			case 8:
				strData = "8";
				break;
			case 9:
				strData = "9";
				break;
			case 10:
				return "A";
			case 11:
				return "B";
			case 12:
				return "C";
			case 13:
				return "D";
			case 14:
				return "E";
			case 15:
				return "F";
			default:
				break;
		}
		return strData;
	}
			
	private String ByteToString(byte btData) {
		String strData = "";
		byte bt;
		// The mask is needed because a byte shifts with sign extension: for (byte)0xA5 the shift
		// gives 0xFFFFFFFA, masked to 0x0A, so the pair becomes "A5".
		bt = (byte)((btData >> 4) & 0x0F);
		strData += IntToHex(bt);
		bt = (byte)(btData & 0x0F); 	
		strData += IntToHex(bt);
		return strData;
	}

	public _PrinterPageImpl() {
		
	}
	
	/**
	 * Only the height is kept; the list is emptied but begin and end are left, since GetData
	 * rebuilds them for upgrade values 0 to 3.
	 */
	public void Create(int width, int height, int type) {
		_listData.clear();
		h = height;
	}


	
	/**
	 * Also empties begin and end, so a later GetData with upgrade outside 0–3 emits no header or
	 * trailer.
	 */
	public void Clear() {
		begin = new byte[0];
		end = new byte[0];
		_listData.clear();
	}
	
	public void PageFree() {
	}
	/**
	 * Static, so it holds the total length from the most recent GetData call on any instance,
	 * which getlen returns.
	 */
	public static int dataLength = 0;
	public int  getlen(){

      return dataLength;
	}
	/**
	 * upgrade picks the sensing line and trailer: 0 none, 1 GAP-SENSE with FORM before PRINT, 2
	 * BAR-SENSE-LEFT, 3 BAR-SENSE. Any other value reuses begin and end from the previous call.
	 * With h=240 and upgrade 0 the header is "! 0 200 200 240 1" plus CRLF, 19 bytes, and the
	 * trailer PRINT plus CRLF, 7 bytes.
	 */
	public byte[] GetData(int upgrade) {
		if (upgrade == 1) {
			//先确定纸张和状态信息
			begin = String.format("! 0 200 200 %d 1\r\n"
					+"GAP-SENSE\r\n",
					h).getBytes();
			end = String.format("FORM\r\nPRINT\r\n").getBytes();
		}
		if (upgrade == 2) {
			begin = String.format("! 0 200 200 %d 1\r\n"
					+"BAR-SENSE-LEFT\r\n",
					h).getBytes();
			end = String.format("PRINT\r\n").getBytes();
		}
		if(upgrade == 3)
		{
			begin = String.format("! 0 200 200 %d 1\r\n"
					+"BAR-SENSE\r\n",
					h).getBytes();
			end = String.format("PRINT\r\n").getBytes();
		}
		if(upgrade == 0)
		{
			begin = String.format("! 0 200 200 %d 1\r\n",
					h).getBytes();
			end = String.format("PRINT\r\n").getBytes();
		}
		// The first pass sums all chunk lengths so the array is sized exactly; the second copies
		// header, chunks in insertion order, then trailer.
		int dataLen = begin.length + end.length;
		for (Iterator<byte[]> itor = _listData.iterator(); itor.hasNext();)
		{
			dataLen += itor.next().length;
		}
		byte[] bData = new byte[dataLen];
		dataLength= dataLen;
		int pData = 0;
		System.arraycopy(begin, 0, bData, 0, begin.length);
		pData += begin.length;
		for (Iterator<byte[]> itor = _listData.iterator(); itor.hasNext();)
		{
			byte[] buff = itor.next();
			System.arraycopy(buff, 0, bData, pData, buff.length);
			pData += buff.length;
		}
		System.arraycopy(end, 0, bData, pData, end.length);
		return bData;
	}

	public void DrawText(int x, int y, String strText) {
	}
	
	/**
	 * h selects font and magnification: 16→55, 24→24, 32→56, 48→24 at 2×, 64→56 at 2×, 72→24 at
	 * 3×, 96→56 at 3×; other heights use font 24 unmagnified. For h=48, cp=0, x=10, y=20 and "Hi"
	 * the list gains "SETMAG 2 2", "T 24 0 10 20 Hi" and "SETMAG 0 0".
	 */
	public void DrawText(int x, int y, String strText, int h, int w, boolean rot, int cp) {

		// 字体编号，未列出的字号使用24
		int font_size = 24;
		if(h==16) 	    font_size=55;
		if(h==24)		font_size=24;
		if(h==32)		font_size=56;
		if(h==48){
			font_size=24;
			String st = String.format("SETMAG %d %d\r\n", 2,2);
			_listData.add(st.getBytes());
		}
		if(h==64){
			font_size=56;
			String st = String.format("SETMAG %d %d\r\n", 2,2);
			_listData.add(st.getBytes());
		}
		
		if(h==72){
			font_size=24;
			String st = String.format("SETMAG %d %d\r\n", 3,3);
			_listData.add(st.getBytes());
		}
		if(h==96){
			font_size=56;
			String st = String.format("SETMAG %d %d\r\n", 3,3);
			_listData.add(st.getBytes());
		}

		// Any cp other than 90, 180 or 270 keeps the plain T command.
		String font = "T";
		if(cp==90)	//打印文本纵向打印（垂直向下）
			font = "VT";
		if(cp==180)	//打印文本第180度
			font = "T180";
		if(cp==270)	//打印文本纵向打印
			font = "T270";

		String tmpStr = String.format("%s %s %s %d %d %s\r\n",
				font,
				font_size,
				0,
				x,
				y,
				strText);
		byte[] bd = null;
		try {
			// If GBK is unavailable the text line is dropped, yet the magnification reset below is
			// still appended.
			bd = tmpStr.getBytes("gbk");
		} catch (UnsupportedEncodingException e) {
		}
		if(bd!=null)
			_listData.add(bd);
		_listData.add("SETMAG 0 0 \r\n".getBytes());
	}
	
	public void DrawLine(int x, int y, int width, int height, int nLineWidth) {

		String tmpStr = String.format("LINE %d %d %d %d %d\r\n",x,y,width,height,nLineWidth);
		_listData.add(tmpStr.getBytes());
	}

	
	public void DrawBox(int x, int y, int width, int height, int nLineWidth) {

		String tmpStr = String.format("BOX %d %d %d %d %d\r\n",x,y,width,height,nLineWidth);
		_listData.add(tmpStr.getBytes());
	}
	
	
	public void DrawBitmap(Bitmap bmp, int x, int y, boolean grey) {

		//以16进制方式打印二进制
		int nWidth = bmp.getWidth();
		int nHeight = bmp.getHeight();

		// Rows are padded to whole bytes: a 10-pixel width gives bytew 2, with the last 6 bits of
		// each row left 0.
		int bytew = (nWidth+7)/8;
		int[] pixels = new int[nWidth * nHeight];
		
		// byte buffer
		int bBuffLen = bytew*nHeight;
		byte[] bBuff = new byte[bBuffLen];
		bmp.copyPixelsToBuffer(IntBuffer.wrap(pixels));
		for(int i=0;i<nHeight;i++)
		{
		  for(int j=0;j<nWidth;j++)
		  {
			  int tmpPixel = pixels[i * nWidth + j];
			  // Weighted gray with +50 to round to nearest: bits 16–23 weigh 30, bits 8–15 weigh
			  // 59, bits 0–7 weigh 11. A value of 255 in only the top channel gives (7650+50)/100
			  // = 77, under 128, so that pixel becomes a set bit.
			  int tmpGray = (((tmpPixel >> 16) & 0xFF) * 30
						+ ((tmpPixel>> 8)& 0xFF) * 59
						+ (tmpPixel& 0xFF) * 11
						+ 50) / 100;
			  
			 if(tmpGray < 128)
			 {
				// Bits are packed most significant first: pixel j=10 lands in byte 1 of its row
				// with mask 0x80>>2 = 0x20.
				bBuff[bytew*i + (j/8)] |= (0x80>>(j%8));
			 }
		  }
		}
		
		String hex = "";
		// Each byte becomes two hex digits, so the hex text is twice bBuffLen characters long.
		for(int i=0;i<bBuffLen;i++)
		{
			hex += ByteToString(bBuff[i]);
		}
		// 打印二进制数据
		String eg = !grey?"EG":"VEG";
		String tmpStr = String.format("%s %d %d %d %d ",
				eg,
				bytew,
				nHeight,
				x,
				y);
		tmpStr +=hex;
		tmpStr +="\r\n";
		_listData.add(tmpStr.getBytes());
	
	}

	public void _drawbitmap(int x, int y, Bitmap bitmap, boolean q, boolean h) {
	}
	
	public void DrawBarcode1D(String type, int x, int y, String strData, int width, int height, boolean rot) {
		String bcmd="BARCODE";	
		if(rot) bcmd="VBARCODE";
		// The field after the width is fixed at 1, and the data is encoded with the platform
		// default charset, unlike the GBK text calls.
		String tmpStr = String.format("%s %s %d 1 %d %d %d %s\r\n",
				bcmd,
				type,
				width,
				height,
				x,
				y,
				strData);
		_listData.add(tmpStr.getBytes());
	}
	
	public void DrawBarcodePDF417(int x, int y, String strData, int xm, int ym, int column, int secureLv, boolean rot) {
		String bcmd="BARCODE";	
		if(rot) bcmd="VBARCODE";
		// The element spans three list entries: this header line, the GBK-encoded data, and the
		// ENDPDF terminator, which begins with CRLF to end the data line.
		String tmpStr = String.format("%s PDF-417 %d %d XD %d YD %d C %d S %d \r\n", 
				bcmd,
				x,
				y,
				xm,
				ym,
				column,
				secureLv);
		_listData.add(tmpStr.getBytes());

		byte[] bd=null;
		try {
			bd = strData.getBytes("gbk");
		} catch (UnsupportedEncodingException e) {
		}
		if(bd!=null)
			_listData.add(bd);
		_listData.add("\r\nENDPDF\r\n".getBytes());
	}
	
	public void DrawBarcodeQRcode(int x, int y, String strData, int nSize, String level, boolean rot) {
		String bcmd="BARCODE";	
		if(rot) bcmd="VBARCODE";
		// The field after M is fixed at 2 and U takes nSize. The next chunk puts level and "A,"
		// before the data, so level "M" gives "MA," then the data, then ENDQR on its own line.
		String tmpStr = String.format("%s QR %d %d M %d U %d\r\n", 
				bcmd,
				x,
				y,
				2,
				nSize
				);
		_listData.add(tmpStr.getBytes());
		tmpStr = String.format("%sA,", level);
		_listData.add(tmpStr.getBytes());
		byte[] bd=null;
		try {
			bd = strData.getBytes("gbk");
		} catch (UnsupportedEncodingException e) {
		}
		if(bd!=null)
			_listData.add(bd);
		_listData.add("\r\nENDQR\r\n".getBytes());
	}
	
		
	/**
	 * Command chunks in draw order; GetData reads them without changing the list, so calling it
	 * again yields the same body.
	 */
	private List<byte[]> _listData = new ArrayList<byte[]>();
	private byte[] begin = new byte[0];
	private byte[] end = new byte[0];
}
