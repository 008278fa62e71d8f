/*
 * Listens on UDP port 9999, on one worker thread, for datagrams sent by printers. It calls onScan
 * once for each new sender address, and onFinish from a finally block when the worker ends. The
 * static sendDs holds the current search's socket: a new search or cancel closes it, and the
 * worker stops once sendDs no longer refers to its own socket. Each receive waits up to 2 seconds,
 * and the worker stops after searchTimeout + 1 attempts, so on a silent network a search ends
 * after about 2 * (searchTimeout + 1) seconds.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.bean.WifiPrinter;
import com.melbebex.www.jcprintersdk.callback.SearchCallback;
import com.melbebex.www.jcprintersdk.PrintLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpUtil {

    /**
     * A one-thread pool that is replaced on every search, so new work always goes to a fresh
     * single worker.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Shared by search, its worker and cancel; null before the first search and after cancel.
     */
    public static DatagramSocket sendDs = null;

    /**
     * 监听局域网内打印机的UDP广播，每发现一台新打印机回调一次
     */
    public static void search(final SearchCallback<WifiPrinter> searchPrinterCallback, final int searchTimeout) {
        // Closing the previous socket makes that worker's blocked receive throw; shutdownNow then
        // interrupts it, and a new pool is made for this search.
        try {
            if (sendDs != null) {
                sendDs.close();
            }
        } catch (Exception e) {
            //nothing
        }
        try {
            executor.shutdownNow();
        } catch (Exception e) {
            //nothing
        }
        executor = Executors.newFixedThreadPool(1);

        // Hosts already reported in this search; it starts empty on each call.
        final List<String> scanResultList = new ArrayList<String>();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //创建socket，绑定端口9999接收打印机返回的信息
                    final DatagramSocket ownDs = new DatagramSocket(null);
                    sendDs = ownDs;
                    // 重用socket
                    sendDs.setReuseAddress(true);
                    //绑定监听的端口号9999
                    sendDs.bind(new InetSocketAddress(9999));
                    int len = 80;
                    // Datagrams longer than 80 bytes are cut to 80 here.
                    byte[] receMsg = new byte[len];
                    DatagramPacket receDP = new DatagramPacket(receMsg, len);// 用来存储数据包
                    //设置超时时间为2000毫秒
                    int searchCount = 0;
                    sendDs.setSoTimeout(2000);
                    while (true) {
                        try {
                            while (true) {
                                // Reads the shared field once, so the identity check and the
                                // receive below use the same socket.
                                DatagramSocket socket = sendDs;
                                // cancel() sets sendDs to null, or a newer search replaces it,
                                // which ends the worker at this check. onFinish still runs.
                                if (socket != ownDs) {
                                    return;
                                }
                                // searchCount lives outside the retry loop, so timeouts and parse
                                // errors count as attempts too: with searchTimeout 3 there are
                                // four receives.
                                if (searchCount > searchTimeout) {
                                    socket.disconnect();
                                    socket.close();
                                    break;
                                }
                                //开始接收返回信息
                                ++searchCount;
                                socket.receive(receDP);
                                //获得打印机的ip地址和端口
                                SocketAddress socketAddress = receDP.getSocketAddress();
                                if (socketAddress instanceof InetSocketAddress) {
                                    InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
                                    String hostString = inetSocketAddress.getHostString();
                                    String str_receive = new String(receDP.getData(), 0, receDP.getLength());
                                    PrintLogger.info("UdpUtil", "search", "--------------------------------" + str_receive + "   ip:" + hostString);
                                    // The host is recorded before its fields are parsed, so any
                                    // later datagram from the same address in this search is
                                    // skipped, even if this one fails to parse.
                                    if (!scanResultList.contains(hostString)) {
                                        scanResultList.add(hostString);
                                        WifiPrinter wifiPrinter = new WifiPrinter();
                                        // 每个字段前跳过2位，再读2位十六进制长度，其后为内容
                                        int ppp = 2;
                                        for (int i = 0; i < str_receive.length(); i++) {
                                        }
                                        // 名称长度位于第9-10位，名称从第11位开始
                                        int len_startIndex = 11;
                                        // Each field has a hex length prefix. Chars 9–10 give the
                                        // name length, so "05" means the name is chars 11–15 and
                                        // endIndex is 16. Each later field skips 2 chars, reads a
                                        // 2-char hex length and then that many hex chars of
                                        // content.
                                        int endIndex = len_startIndex + Integer.valueOf(str_receive.substring(9, len_startIndex), 16);
                                        wifiPrinter.printerName = str_receive.substring(len_startIndex, endIndex);
                                        int index = endIndex + ppp;
                                        len_startIndex = index + ppp;
                                        int b = len_startIndex + Integer.valueOf(str_receive.substring(index, len_startIndex), 16);
                                        wifiPrinter.ipAddress = hostString;
                                        // Port and available are both parsed as hex, while the IP
                                        // address comes from the datagram's sender rather than the
                                        // payload.
                                        wifiPrinter.port = Integer.valueOf(str_receive.substring(len_startIndex, b), 16);
                                        index = b + ppp;
                                        len_startIndex = index + ppp;
                                        int c = len_startIndex + Integer.valueOf(str_receive.substring(index, len_startIndex), 16);
                                        wifiPrinter.available = Integer.valueOf(str_receive.substring(len_startIndex, c), 16);
                                        PrintLogger.info("UdpUtil", "search", "回调ip:" + hostString + "   connNum:" + wifiPrinter.available);
                                        searchPrinterCallback.onScan(wifiPrinter);
                                    }

                                }
                            }
                        } catch (Exception e) {
                            // 接收或解析出错时记录后继续接收
                            PrintLogger.info("UdpUtil", "search", "--------------------------------:解析错误：" + e.getMessage());
                            // Returns to the inner loop, which rechecks the socket identity and
                            // the attempt count before the next receive.
                            continue;
                        }
                        // Reached only after the attempt limit; the socket is closed again and the
                        // worker ends, which runs onFinish.
                        ownDs.close();
                        break;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    searchPrinterCallback.onFinish();
                }
            }
        });

    }

    /**
     * Closing and clearing sendDs is what stops a running search: its worker's receive fails, it
     * sees the mismatch and returns. Does nothing when sendDs is null.
     */
    public static void cancel() {
        try {
            if (sendDs != null) {
                sendDs.close();
                sendDs = null;
            }
        } catch (Exception e) {
            //nothing
        }
    }


}
