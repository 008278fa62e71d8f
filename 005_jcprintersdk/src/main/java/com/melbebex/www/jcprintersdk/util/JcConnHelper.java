/*
 * Opens a Bluetooth or TCP link to a printer, runs a handshake and returns a ready Printer; on
 * failure it closes the link and returns null. The handshake asks for the protocol version, then
 * the printer type, and then, only for version 2 or higher, the hardware info, whose color and
 * protocol can override the defaults. A protocol of 4 or higher selects AutoPrinter and anything
 * lower selects OldPrinter. Both receive the shared callback and must pass conn before they are
 * returned.
 */
package com.melbebex.www.jcprintersdk.util;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.PrintCommands;
import com.melbebex.www.jcprintersdk.bean.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.bean.GetResultBean;
import com.melbebex.www.jcprintersdk.bean.HardWareInfoBean;
import com.melbebex.www.jcprintersdk.bean.OnFirmError;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.controller.AutoPrinter;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.controller.Printer;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.BluetoothConnection2;
import com.melbebex.www.jcprintersdk.SocketPrinterConnection;
import com.melbebex.www.jcprintersdk.PrintLog;

public class JcConnHelper {
    public static final String TAG = "JcConnHelper";

    /**
     * Handed to every Printer built here; also used to report OnFirmError after a connection whose
     * handshake flagged a firmware error.
     */
    public GlobalCallback globalCallback;

    public JcConnHelper(GlobalCallback globalCallback) {
        this.globalCallback = globalCallback;
    }

    /**
     * 检查打印机连接及型号，并返回打印机实例
     */
    private Printer checkPrinterConnect(PrinterConnection printerConnection) {
        // The handshake replies are tested in order and the first match wins. A firmware-error
        // reply carries on as protocol 0, while a busy reply (-3) or an unrecognized one (-1)
        // returns null at once.
        int state = -1;
        // Type flags for setsPrinterType: s[0] is 1, s[1] takes the hardware color when that query
        // runs, and the rest stay 0.
        int[] s = new int[8];
        s[0] = 1;
        s[1] = 0;
        s[2] = 0;
        s[3] = 0;
        s[4] = 0;
        s[5] = 0;
        s[6] = 0;
        s[7] = 0;
        int protocol = 0;
        // 获取协议号
        byte[] connect = DataSend.getConnectProtocol(printerConnection.getOutputStream(), printerConnection.getInputStream());
        if (DataCheck.isContainData(connect, PrintCommands.CONNECT_RESPONSE_V0)) {
            state = 0;
            protocol = 0;
        } else if (DataCheck.isContainData(connect, PrintCommands.CONNECT_RESPONSE_V1)) {
            state = 0;
            protocol = 1;
        } else if (DataCheck.isContainData(connect, PrintCommands.CONNECT_RESPONSE_V2)) {
            state = 0;
            protocol = 2;
        } else if (DataCheck.isContainData(connect, PrintCommands.CONNECT_RESPONSE_FIRM_ERROR)) {
            state = -4;
            protocol = 0;
        } else if (DataCheck.isContainData(connect, PrintCommands.BUSY_RESPONSE_HEAD)) {
            state = -3;
        }

        if (state != 0 && state != -4) {
            return null;
        }
        int printerId = getPrinterId(printerConnection);
        if (printerId == -1) {
            return null;
        }
        HardWareInfoBean hardWareInfoBean = null;
        // 协议版本≥2时才进行打印机信息查询
        if (protocol >= 2) {
            // 打印机信息查询
            byte[] b = DataSend.getPrinterStatusData(printerConnection.getOutputStream(), printerConnection.getInputStream());
            hardWareInfoBean = HardWareInfoBean.resloveHardWareInfo(b, printerConnection);
            if (hardWareInfoBean == null) {
                return null;
            }
            s[1] = hardWareInfoBean.color;

            // The handshake alone yields at most 2, so only a positive protocol from the hardware
            // info can reach 4 and select AutoPrinter.
            if (hardWareInfoBean.protocol > 0) {
                protocol = hardWareInfoBean.protocol;
            }
        }
        Printer printer = null;
        if (protocol >= 4) {
            printer = new AutoPrinter(protocol, globalCallback);
            // 设置打印机类型
            ((AutoPrinter) printer).setsPrinterType(printerId, s);
        } else {
            printer = new OldPrinter(protocol, globalCallback);
            // 设置打印机类型
            ((OldPrinter) printer).setsPrinterType(printerId, s, printerConnection);
        }
        if (!printer.conn(printerConnection, hardWareInfoBean)) {
            return null;
        }
        // Sent only after conn succeeds, so a firmware-error printer that fails to connect never
        // triggers it.
        if (state == -4) {
            globalCallback.sdkCallback(new OnFirmError());
        }
        return printer;
    }

    /**
     * Returns -1 when the type query reports a nonzero state or the reply lacks the expected head;
     * otherwise it returns whatever DataCheck.checkPrinterType makes of the payload.
     */
    private int getPrinterId(PrinterConnection printerConnection) {
        // 发送获取打印机类型指令
        GetResultBean getResultBean = DataSend.printerTypeGetterInstructionSend(printerConnection.getOutputStream(), printerConnection.getInputStream(), PrintCommands.QUERY_PRINTER_TYPE);
        // 状态非0时返回-1
        if (getResultBean.state != 0) {
            return -1;
        }

        byte[] b = getResultBean.data;
        b = DataCheck.parseContainHeadData(b, PrintCommands.QUERY_PRINTER_TYPE);
        if (b == null) {
            return -1;
        }
        return DataCheck.checkPrinterType(b);
    }

    /**
     * blue connect and get printerId
     *
     * @param bluetoothPrinter bluetoothPrinter
     * @return null -> fail
     */
    public Printer jcConnBluetooth(BluetoothPrinter bluetoothPrinter) {
        BluetoothConnection2 bluetoothConnection = new BluetoothConnection2(bluetoothPrinter.macAddress);

        try {
            if (!bluetoothConnection.connect()) {
                return null;
            }
            // The handshake starts only one second after the Bluetooth link opens; the TCP path
            // has no such pause.
            SystemClock.sleep(1000);
            Printer printer;
            // A failed handshake closes the link here and returns null; an exception also closes
            // the link, is logged and ends in null.
            if ((printer = checkPrinterConnect(bluetoothConnection)) == null) {
                bluetoothConnection.close();
            }
            return printer;
        } catch (Exception e) {
            bluetoothConnection.close();
            PrintLog.logError(TAG, "jcConnBluetooth", e.getMessage());
        }

        return null;
    }

    /**
     * wifi connect and get printerId
     *
     * @return null-fail
     */
    public Printer jcConnWifi(String ip, int port) {
        // 建立连接
        SocketPrinterConnection sc = new SocketPrinterConnection(ip, port);

        try {
            if (!sc.connect()) {
                return null;
            }
            Printer printer;
            // Follows the same close-on-failure and log-on-exception rules as the Bluetooth path.
            if ((printer = checkPrinterConnect(sc)) == null) {
                sc.close();
            }
            return printer;
        } catch (Exception e) {
            sc.close();
            PrintLog.logError(TAG, "jcConnWifi", e.getMessage());
        }

        return null;
    }

}
