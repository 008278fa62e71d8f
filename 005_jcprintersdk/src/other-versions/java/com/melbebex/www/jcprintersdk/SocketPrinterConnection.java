/*
 * Keeps a TCP link to a printer at an ip and port. connect opens a socket with Nagle's algorithm
 * turned off and an 8 s connect timeout and keeps its streams, which getInputStream and
 * getOutputStream hand out. The socket is static, so every instance shares it, while each instance
 * holds its own streams. close shuts all three and nulls them. open shuts them but keeps the
 * references.
 */
package com.melbebex.www.jcprintersdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketPrinterConnection extends PrinterConnection {

    public static final String TAG = "i";
    public String ip;
    public int port;
    public int connectTimeout;
    public static Socket sharedSocket;
    public OutputStream outputStream;
    public InputStream inputStream;

    public SocketPrinterConnection(String ip, int port) {
        this.ip = ip;
        this.port = port;
        this.connectTimeout = 8 * 1000;
    }

    public boolean connect() {
        PrintLogger.info(TAG, "createSocket", "创建socket:ip      port   "+ port);
        // 已有可用连接时不再重建
        if (sharedSocket != null && !sharedSocket.isClosed() && sharedSocket.isConnected()) {
            return false;
        }
        sharedSocket = new Socket();
        try {
            // Binding to null picks an ephemeral local port on any local address.
            sharedSocket.bind(null);
            sharedSocket.setTcpNoDelay(true);
            sharedSocket.connect(new InetSocketAddress(ip, port), connectTimeout);

            if (sharedSocket.isConnected()) {
                inputStream = sharedSocket.getInputStream();
                outputStream = sharedSocket.getOutputStream();
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Succeeds only when both streams were obtained.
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
    public void open() {
        // The fields are closed but not nulled, so connect will still see the old shared socket
        // object.
        try {
            SdkLogger.logInfo(TAG, "onlyCloseSocket", "断开连接");
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (sharedSocket != null) {
                sharedSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isConnected() {
        if ((sharedSocket != null) && sharedSocket.isConnected() && outputStream != null && inputStream != null) {
            try {
                // Socket.isConnected stays true after close, but getKeepAlive throws
                // SocketException on a closed socket. That makes this call the liveness probe:
                // after open or close on the socket, this method returns false.
                sharedSocket.getKeepAlive();
                return true;
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void close() {
        // Nulling sharedSocket lets connect build a new socket. Because the socket is static, this
        // also drops the link for every other instance.
        PrintLogger.info(TAG, "closeSocket", "销毁socket");
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (sharedSocket != null) {
                sharedSocket.close();
                sharedSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
