package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机信息获取，硬件版本低于5时不查询蓝牙地址
 */
public class LegacyPrinter extends PrinterInfoGetterV1 {
	/**
	 * 获取打印机的网络状态
	 *
	 * @param outputStream  用以向socket输出指令
	 * @param instream      用以获取socket回复
	 * @param callback      Callback
	 */
	@Override
	public int getPrinterNetworkState(OutputStream outputStream, InputStream instream, Callback callback) {
		// Always -3 for this type; no command is sent and the streams and callback are unused.
		return -3;
	}

	/**
	 * 获取打印机的蓝牙mac地址
	 *
	 * @param outputStream  用以向socket输出指令
	 * @param instream      用以获取socket回复
	 * @param callback      Callback
	 * @return String
	 */
	@Override
	public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream instream, Callback callback) {
		String mac = "";
		// Hardware versions below 5 get the string "-3" without a query; version 5 and above use
		// the parent's query.
		if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber()<5) {
			mac = "-3";
		} else {
			mac = super.getPrinterBluetoothAddress(outputStream,instream,callback);
		}
		return mac;
	}

	
}
