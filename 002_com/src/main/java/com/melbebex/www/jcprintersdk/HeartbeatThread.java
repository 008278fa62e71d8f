/*
 * A background thread that keeps checking a printer connection and reports loss through
 * Callback.onDisConnect. run probes only if the connection is ready at start, then picks a loop:
 * protocol version 3 and above, and models outside a fixed list, use heartbeatLoop, which sends
 * the stored heartbeat command and parses status records from the reply. Older listed models use
 * listenSocketConnection, which only checks for a non-empty connect reply. Both loops run while
 * connected is true, so setConnected(true) is needed before start, and both skip probing while
 * PrintStateHolder is disabled, as it is during printing.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.IOException;
import java.util.Arrays;

public class HeartbeatThread extends Thread {
    public PrinterConnection connection;

    public Callback callback;
    public byte[] request;
    public int model;
    public int protocolVersion;
    /**
     * Counts heartbeat rounds in a row with no matching record; a match or any non-zero reply
     * resets it.
     */
    public int failCount = 0;
    /**
     * Battery levels the power byte counts in; DataCheck reports the level as a percentage of it.
     */
    public int electricLevel = 4;

    /**
     * Loop condition for both probe loops; cleared on every disconnect, and clearing it from
     * outside stops the loop after its current sleep.
     */
    public boolean connected;

    /**
     * @param connection 连接
     * @param callback   心跳回调
     * @param data       心跳命令
     * @param model      打印机类型
     */
    public HeartbeatThread(PrinterConnection connection, Callback callback, byte[] data, int model, int version, int protocolVersion) {
        this.callback = callback;
        this.connection = connection;
        this.request = data;
        this.model = model;
        this.protocolVersion = protocolVersion;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }


    @Override
    public void run() {
        // Readiness is checked once; if the connection is not ready the thread ends without any
        // callback.
        if (connection.isReady()) {
            sendHeartBeat(callback);
        }
    }

    public boolean getConnected() {
        return connected;
    }

    public final void sendHeartBeat(Callback callback) {
        try {
            // Version 3 and above always use heartbeatLoop; below 3, models 256, 257, 258, 260 and
            // 262 use listenSocketConnection.
            if (protocolVersion >= 3) {
                heartbeatLoop(callback);
            } else {
                switch (model) {
                    case 256:
                    case 260:
                    case 262:
                    case 257:
                    case 258:
                        listenSocketConnection();
                        break;
                    default:
                        heartbeatLoop(callback);
                        break;
                }
            }
            // A loop that ends normally leaves connected false.
            connected = false;
        } catch (InterruptedException | IOException e) {
            // An interrupt during a sleep, or a heartbeat the link no longer carries while still
            // connected (a close clears connected first), is reported as a disconnect; other
            // exceptions are only logged.
            if (e instanceof IOException && !connected) {
                return;
            }
            connected = false;
            PrintLog.logInfo("HeartbeatThread", "sendHeartBeat", "回调onDisConnect");
            callback.onDisConnect();
        } catch (Exception e) {
            PrintLog.logInfo("HeartbeatThread", "createHeartBeatSocket:", "exception:" + e.getMessage());
        }
    }

    public final void listenSocketConnection() throws InterruptedException {
        while (connected) {
            //阻塞等待
            if (!PrintStateHolder.getInstance().isEnabled()) {
                // While the holder is disabled this loop returns to the check at once, without the
                // 2 s sleep, until printing re-enables it.
                continue;
            }
            if (!connection.isReady()) {
                connected = false;
                PrintLog.logInfo("HeartbeatThread", "sendHeartBeat", "回调onDisConnect");
                callback.onDisConnect();
                break;
            }
            boolean isNotEmpty = false;
            try {
                // An all-zero or empty reply counts as no response and reports a disconnect; with
                // connected now false the loop ends after the 2 s sleep.
                byte[] data = DataSend.getConnectData(connection.getOutputStream(), connection.getInputStream());
                for (byte datum : data) {
                    if (datum != (byte) 0x00) {
                        isNotEmpty = true;
                        break;
                    }
                }
                if (!isNotEmpty) {
                    connected = false;
                    PrintLog.logDebug(HeartbeatThread.class.getSimpleName(), "listenSocketConnection", "onDisConnect for no response");
                    callback.onDisConnect();
                }
            } catch (JCPrinter.PrinterException e) {
                if (callback != null) {
                    connected = false;
                    PrintLog.logDebug(HeartbeatThread.class.getSimpleName(), "listenSocketConnection", "onDisConnect for exception");

                    callback.onDisConnect();
                }
            }
            Thread.sleep(2000);
        }
    }

    public final void heartbeatLoop(Callback callback) throws InterruptedException, IOException {
        while (connected) {
            if (!PrintStateHolder.getInstance().isEnabled()) {
                Thread.sleep(2000);
                continue;
            }
            if (!connection.isReady()) {
                connected = false;
                PrintLog.logInfo("HeartbeatThread", "sendHeartBeat", "回调onDisConnect");
                callback.onDisConnect();
                break;
            }
            // noData is the 40-byte all-zero reference; a reply equal to it is treated as holding
            // no records.
            byte[] noData = new byte[40];
            byte[] request = new byte[40];
            byte[] response = DataSend.repeatRequestAndTimeoutProcessingForHeart
                    (connection.getOutputStream(), connection.getInputStream(), request, this.request);

            boolean isSuccessPositive = false;
            int recordLen = response.length;
            if (Arrays.equals(response, noData)) {
                recordLen = 0;
            }
            // Tries every offset as a record start: the length byte is at i+3 and the record ends
            // at i+3+length+3, so length 5 at offset 0 ends at 11; a record matches when its first
            // two and last two bytes equal those of the heartbeat command.
            for (int i = 0; i < recordLen; i++) {
                if (i + 3 >= recordLen) {
                    break;
                }
                int recordEndIndex = i + 3 + (response[i + 3] & 0xff) + 3;
                if (recordEndIndex >= recordLen) {
                    break;
                }
                //响应头部判断
                if (!(this.request[0] == response[i] && this.request[1] == response[i + 1] && this.request[this.request.length - 1] == response[recordEndIndex]
                        && this.request[this.request.length - 2] == response[recordEndIndex - 1])) {
                    continue;
                } else {
                    failCount = 0;
                    isSuccessPositive = true;
                    // The type byte at i+2 selects the parser: 0xDD for model-specific status,
                    // 0xD9 for the version 4 layout, and 0xC4 resets the busy flag.
                    if (response[i + 2] == (byte) 0xdd) {
                        DataCheck.parsePrinterAdvancedData(model, i, response, electricLevel, callback);
                    } else if (response[i + 2] == (byte) 0xc4) {
                        //脱机、联机
                        if (HeartStatus.lastFreeOrBusy != 0) {
                            HeartStatus.lastFreeOrBusy = 0;
                        }
                    } else if (response[i + 2] == (byte) 0xd9) {
                        DataCheck.parsePrinterAdvancedDataV4(response, electricLevel, callback);
                    }
                }
            }
            if (!isSuccessPositive) {
                // A non-zero reply that matched no record still shows the link carries data, so
                // failCount resets and the loop waits an extra 2 s.
                if (!Arrays.equals(response, noData)) {
                    boolean noDataMatch = false;
                    for (byte b : response) {
                        if (b != (byte) 0x00) {
                            noDataMatch = true;
                            break;
                        }
                    }
                    if (noDataMatch) {
                        failCount = 0;
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // The check comes before the increment, so failCount reaches 5 after five silent
                // rounds and the sixth in a row disconnects; an all-zero reply of another length
                // also counts as silent.
                if (failCount == 5) {
                    connected = false;
                    PrintLog.logInfo("HeartbeatThread", "sendHeartBeat", "SDK-功能测试-心跳断开");
                    this.callback.onDisConnect();
                }
                failCount++;
            }
            Thread.sleep(2000);
        }
    }

}
