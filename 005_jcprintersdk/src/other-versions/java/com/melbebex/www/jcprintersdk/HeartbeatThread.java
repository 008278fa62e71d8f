/*
 * Runs a background poll that sends heartbeat requests to a connected printer every two seconds
 * and reports OnDisconnect through the GlobalCallback when the link drops or replies stop. run()
 * hands off to sendHeartBeat, which picks one of two loops. Version 3 and above, and version below
 * 3 for printer types other than 256, 257, 258, 260 and 262, use heartbeatLoop, which sends a
 * packet and parses framed replies. The five listed types below version 3 use
 * listenSocketConnection, which only checks whether any reply byte is non-zero. Both loops run
 * only while the shared running flag is true, so setRunning(true) must come before start();
 * clearing it ends either loop after its current pass.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnDisconnect;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.util.Arrays;

public class HeartbeatThread extends Thread {
    /**
     * Consecutive polls without a usable reply, shared by both loops. Each check for 5 runs before
     * the increment, so starting from 0 the sixth empty poll in a row triggers the disconnect.
     */
    public int missedCount = 0;
    public GlobalCallback callback;
    /**
     * Passed unchanged to the DataCheck reply parsers; this class does not use it itself.
     */
    public int retryLimit = 4;
    /**
     * Starts false, so a thread started without setRunning(true) exits both loops at once without
     * sending anything.
     */
    public boolean running;
    public PrinterConnection connection;
    public int printerVersion;
    public int printerType;
    public byte[] heartbeatPacket;

    public HeartbeatThread(PrinterConnection connection, GlobalCallback callback, int printerType, int printerVersion) {
        this.callback = callback;
        this.connection = connection;
        this.printerType = printerType;
        this.printerVersion = printerVersion;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        if (connection.isConnected()) {
            sendHeartBeat(callback);
        }
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public final void sendHeartBeat(GlobalCallback callback) {
        try {
            if (printerVersion >= 3) {
                heartbeatPacket = PrinterCommand.HEARTBEAT_V3;
                heartbeatLoop(callback);
            } else {
                if (printerType == 256 || printerType == 260 ||
                        printerType == 262 || printerType == 257 || printerType == 258) {
                    listenSocketConnection();
                } else {
                    heartbeatPacket = PrinterCommand.HEARTBEAT_LEGACY;
                    heartbeatLoop(callback);
                }
            }
            // A normal return means a loop has already ended, so the flag is cleared here to
            // match.
            running = false;
        } catch (InterruptedException interrupted) {
            running = false;
            LogUtil.info("HeartbeatThread", "sendHeartBeat", "回调onDisConnect");
            callback.sdkCallback(new OnDisconnect());
        } catch (Exception e) {
            LogUtil.info("HeartbeatThread", "createHeartBeatSocket:", "exception:" + e.getMessage());
            // A close stops the loop first, and is not reported as a lost link.
            if (running) {
                running = false;
                callback.sdkCallback(new OnDisconnect());
            }
        }
    }

    public final void heartbeatLoop(GlobalCallback callback) throws InterruptedException {
        while (running) {
            // While the global flag is off, polling pauses in two-second steps and no misses are
            // counted.
            if (!EnabledFlag.getInstance().isEnabled()) {
                Thread.sleep(2000);
                continue;
            }

            if (!connection.isConnected()) {
                running = false;
                LogUtil.info("HeartbeatThread", "sendHeartBeat", "回调onDisConnect");
                callback.sdkCallback(new OnDisconnect());
                return;
            }

            // A reply equal to this all-zero 40-byte array is treated as no reply: its length is
            // forced to 0, so the frame scan below does nothing.
            byte[] emptyBytes = new byte[40];
            byte[] buffer = new byte[40];

            byte[] heartbeatBytes = DataSend.repeatRequestAndTimeoutProcessingForHeart(connection.getOutputStream(), connection.getInputStream(), buffer, heartbeatPacket);

            int length = heartbeatBytes.length;
            if (Arrays.equals(heartbeatBytes, emptyBytes)) {
                length = 0;
            }

            // The scan looks for a frame at every offset. A frame starts with the packet's first
            // two bytes and has a length byte at offset +3. Its last two bytes sit at +3+len+3 and
            // one before, and must match the packet's last two bytes. For example, at index 0 with
            // length byte 4, realEndIndex is 10 and bytes 9 and 10 are compared.
            boolean isExistHeartPan = false;
            for (int index = 0; index < length; index++) {
                // Stops before the length byte or the computed end would lie past the reply.
                if (index + 3 >= length) {
                    break;
                }
                int realEndIndex = index + 3 + (heartbeatBytes[index + 3] & 0xFF) + 3;
                if (realEndIndex >= length) {
                    break;
                }
                if (heartbeatPacket[0] == heartbeatBytes[index] && heartbeatPacket[1] == heartbeatBytes[index + 1] && heartbeatPacket[heartbeatPacket.length - 1] == heartbeatBytes[realEndIndex] && heartbeatPacket[heartbeatPacket.length - 2] == heartbeatBytes[realEndIndex - 1]) {
                    isExistHeartPan = true;
                    missedCount = 0;
                    // The command byte at offset +2 selects the parser: 0xDD, or 0xD9 for the V4
                    // layout.
                    if (heartbeatBytes[index + 2] == (byte) 0xDD) {
                        DataCheck.parsePrinterAdvancedData(printerType, index, heartbeatBytes, retryLimit, callback);
                    } else if (heartbeatBytes[index + 2] == (byte) 0xC4) {
                        // 0xC4 responses are ignored
                    } else if (heartbeatBytes[index + 2] == (byte) 0xD9) {
                        DataCheck.parsePrinterAdvancedDataV4(heartbeatBytes, retryLimit, callback);
                    }
                }
            }

            // No valid frame was found. Any non-zero byte still counts as a sign of life: it
            // resets the count and adds an extra two-second wait. The increment below then leaves
            // missedCount at 1, not 0.
            if (!isExistHeartPan) {
                if (!Arrays.equals(heartbeatBytes, emptyBytes)) {
                    for (byte b : heartbeatBytes) {
                        if (b != 0) {
                            missedCount = 0;
                            Thread.sleep(2000);
                            break;
                        }
                    }
                }
                // After five misses, the connection is reopened and a disconnect is reported.
                // Clearing running ends the loop after the sleep at the bottom.
                if (missedCount == 5) {
                    running = false;
                    LogUtil.info("HeartbeatThread", "sendHeartBeat", "SDK-功能测试-心跳断开");
                    connection.open();
                    callback.sdkCallback(new OnDisconnect());
                }
                missedCount++;
            }
            Thread.sleep(2000);
        }
    }

    public final void listenSocketConnection() throws InterruptedException {
        while (running) {
            if (!EnabledFlag.getInstance().isEnabled()) continue;
            if (connection.isConnected()) {
                try {
                    boolean existHeartPan = false;
                    // Any non-zero byte in the reply counts as a heartbeat; the content is not
                    // parsed.
                    byte[] heartResponse = DataSend.getHeartConnect(connection.getOutputStream(), connection.getInputStream());
                    for (byte b : heartResponse) {
                        if (b != 0x00) {
                            missedCount = 0;
                            existHeartPan = true;
                            break;
                        }
                    }
                    if (missedCount == 5) {
                        running = false;
                        LogUtil.debug(HeartbeatThread.class.getSimpleName(), "listenSocketConnection", "onDisConnect for no response");
                        connection.open();
                        callback.sdkCallback(new OnDisconnect());
                        break;
                    }
                    if (!existHeartPan)
                        missedCount++;
                } catch (JCPrinter.PrinterException e) {
                    // An exception ends polling only when a callback is set; with a null callback
                    // the loop sleeps and tries again.
                    if (callback != null) {
                        running = false;
                        LogUtil.debug(HeartbeatThread.class.getSimpleName(), "listenSocketConnection", "onDisConnect for exception");
                        callback.sdkCallback(new OnDisconnect());
                        break;
                    }
                }
            } else {
                // A dropped connection ends the loop straight away, without waiting for missed
                // replies.
                running = false;
                LogUtil.info("HeartbeatThread", "sendHeartBeat", "回调onDisConnect");
                callback.sdkCallback(new OnDisconnect());
                break;
            }
            Thread.sleep(2000);
        }
    }
}
