/*
 * Discovers printers on the local network by listening for UDP datagrams on port 9999 and
 * reporting each new sender as a PrinterDevice through a ScanCallback. search closes the previous
 * scan's socket and replaces the static pool, because a pool that has been shut down accepts no
 * new tasks. It then runs one background task that binds the socket and makes totalCount + 1
 * receive attempts. Each datagram goes through processReceivedPacket, which drops repeat
 * addresses, and processDeviceData, which parses length-prefixed hex fields. onFinish follows in
 * every case.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.PrintLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UdpUtil {

    //单线程池，多余任务直接丢弃
    private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 1,
            0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Holds the socket of the latest scan, kept static so the next search call can close it; it is
     * assigned on the worker thread.
     */
    public static DatagramSocket sendDs = null;

    /**
     * 监听UDP广播搜索打印机
     *
     * @param listener   搜索回调
     * @param totalCount 接收尝试次数
     */
    public static void search(ScanCallback listener, int totalCount) {
        // 关闭上一次链接
        if (sendDs != null) {
            // Closing it makes that scan's pending and remaining receive calls fail at once, so
            // its loop runs out and its onFinish fires.
            sendDs.close();
        }
        // 停止所有线程
        threadPool.shutdownNow();
        // 重新创建线程池
        threadPool = new ThreadPoolExecutor(1, 1,
                0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.DiscardPolicy());
        //在9999端口监听
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramSocket ds;
                    // Publishes the socket before receiving so a later search can close it.
                    sendDs = ds = createAndBindDatagramSocket();
                    // A new list for each scan, so each IP is reported at most once per search.
                    List<String> printedIpAddress = new ArrayList<>();
                    receiveAndProcessPackets(ds, listener, totalCount, printedIpAddress);
                } catch (SocketException e) {
                    // A failure to bind or set the timeout ends the scan without any onScan call.
                    e.printStackTrace();
                } finally {
                    // Runs whether the loop finished or an exception left it.
                    listener.onFinish();
                }

            }
        });
    }

    private static DatagramSocket createAndBindDatagramSocket() throws SocketException {
        DatagramSocket ds = new DatagramSocket(null);
        // Reuse must be set before bind, which is why the socket is created unbound with null; it
        // lets port 9999 be bound again while an earlier socket still holds it.
        ds.setReuseAddress(true);
        ds.bind(new InetSocketAddress(9999));
        return ds;
    }

    private static void receiveAndProcessPackets(DatagramSocket ds, ScanCallback listener
            , int totalCount, List<String> printedIpAddress) throws SocketException {
        // Datagrams longer than 80 bytes are cut to the buffer size; the same packet object serves
        // every receive.
        byte[] buffer = new byte[80];
        DatagramPacket dp = new DatagramPacket(buffer, buffer.length);

        // Each receive waits at most two seconds. The timeout throws SocketTimeoutException, an
        // IOException caught below, so a quiet network still ends the scan.
        ds.setSoTimeout(2000);

        // Every attempt uses up one iteration, whether or not a packet arrives; totalCount 5 means
        // 6 attempts and at most about 12 seconds with no traffic.
        for (int i = 0; i <= totalCount; i++) {
            //尝试接收udp数据
            try {
                ds.receive(dp);
                processReceivedPacket(dp, listener, printedIpAddress);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ds.disconnect();
        ds.close();
    }

    private static void processReceivedPacket(DatagramPacket dp, ScanCallback listener,
                                              List<String> printedIpAddress) {
        // getHostString gives the sender address text without a reverse lookup.
        SocketAddress socketAddress = dp.getSocketAddress();
        if (socketAddress instanceof InetSocketAddress) {
            String ip = ((InetSocketAddress) socketAddress).getHostString();
            // Only the first datagram from an address is parsed; later ones from that IP are
            // skipped even if the first was malformed.
            if (!printedIpAddress.contains(ip)) {
                printedIpAddress.add(ip);
                // Decodes only the received length, using the platform default charset.
                String data = new String(dp.getData(), 0, dp.getLength());
                PrintLog.logInfo("UdpUtil", "search", "--------------------------------" + data + "   ip:" + ip);
                processDeviceData(data, ip, listener);
            }
        }
    }

    private static void processDeviceData(String data, String ip, ScanCallback listener) {
        // Fields start after a fixed 9-character prefix. Each field is a two-hex-digit length
        // followed by that many characters, with two characters between fields, and port and
        // connNum are hex. For example "03abc--04238c--012" after the prefix gives name "abc",
        // port 0x238c = 9100 and connNum 2.
        int offset = 9;
        String deviceName;
        int port;
        int connNum;

        try {
            int deviceNameLength = Integer.parseInt(data.substring(offset, offset + 2), 16);
            offset += 2;
            deviceName = data.substring(offset, offset + deviceNameLength);
            offset += deviceNameLength;
            // 跳过下一字段前的两个字符
            offset += 2;

            int portLength = Integer.parseInt(data.substring(offset, offset + 2), 16);
            offset += 2;
            port = Integer.parseInt(data.substring(offset, offset + portLength), 16);
            offset += portLength;
            // 跳过下一字段前的两个字符
            offset += 2;

            int connNumLength = Integer.parseInt(data.substring(offset, offset + 2), 16);
            offset += 2;
            connNum = Integer.parseInt(data.substring(offset, offset + connNumLength), 16);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            PrintLog.logInfo("UdpUtil", "search", "数据格式错误   ip:" + ip);
            return;
        }

        PrinterDevice printerDevice = new PrinterDevice();
        printerDevice.setDeviceIp(ip);
        printerDevice.setDeviceName(deviceName);
        printerDevice.port = port;
        printerDevice.connNum = connNum;
        // The address field is also set to the IP.
        printerDevice.setDeviceAddress(ip);
        PrintLog.logInfo("UdpUtil", "search", "回调ip:" + ip + "   connNum:" + printerDevice.connNum);
        listener.onScan(printerDevice);
    }

}
