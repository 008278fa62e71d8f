/*
 * Connects to a printer over TCP and exposes the socket's streams to the print code. isConnected
 * opens the socket and streams, isReady and connect test them, and disconnect closes them. The
 * Socket field is static and so shared by every instance, while each instance keeps its own host,
 * port and stream fields.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketPrinterConnection extends PrinterConnection {
    public static final String TAG = "f";
    /**
     * Static, so disconnect on any instance closes and clears it for all instances.
     */
    public static Socket socket;
    public final String host;
    public final int port;
    /**
     * Connect timeout in milliseconds, fixed at 8000.
     */
    public final int timeout;
    public InputStream inputStream;
    public OutputStream outputStream;

    /**
     * 构造函数
     */
    public SocketPrinterConnection(String host, int port) {
        this.host = host;
        this.port = port;
        this.timeout = 8000;
    }

    /**
     * getSocket
     */
    public Socket getSocket() {
        return socket;
    }

    @Override
    public boolean isConnected() {
        PrintLog.logInfo(TAG, "createSocket", "创建socket");
        // An already open, connected socket makes this return false without opening a new one.
        if (socket != null && !socket.isClosed() && socket.isConnected()) {
            return false;
        }
        socket = new Socket();
        try {
            // bind(null) takes an ephemeral local port, and setTcpNoDelay(true) turns off Nagle's
            // algorithm so small command packets go out at once.
            socket.bind(null);
            socket.setTcpNoDelay(true);
            // A connect that takes longer than timeout throws SocketTimeoutException, an
            // IOException, which is only printed.
            socket.connect(new InetSocketAddress(host, port), timeout);
            if (!socket.isConnected()) {
                return false;
            }
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        // True only when both stream fields are set.
        return outputStream != null && inputStream != null;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public boolean isReady() {
        if (socket != null && socket.isConnected() && outputStream != null && inputStream != null) {
            try {
                // only checks that the socket options can still be read
                socket.getKeepAlive();
            } catch (SocketException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean connect(Context context) {
        // Opens nothing: with Wi-Fi on it reports isReady, and with Wi-Fi off or no WifiManager it
        // returns false.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            return isReady();
        }
        return false;
    }

    @Override
    public void disconnect() {
        PrintLog.logInfo(TAG, "closeSocket", "销毁socket");
        try {
            // Output, input, then socket are closed and each field nulled; an IOException from one
            // close skips the later ones and is only printed.
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }
}
