/*
 * Drives a Bluetooth serial printer. It connects over RFCOMM, trades small checksummed frames to
 * read and change settings, draws label content given in millimetres on a shared Canvas, turns
 * finished page bitmaps into run-length row frames sent in blocks of 200 rows, and can stream a
 * firmware file block by block. A job runs in order: startJob, then startPage, draw calls and
 * endPage, then commitJob, then endJob; drawing before startPage or committing before endPage
 * finds no page. Most requests go through a retry loop that drains old input, writes a frame,
 * polls the input stream in 50 ms steps and then searches the bytes read for expected reply
 * frames. For any device type other than 1, a background thread reads copy-progress frames after
 * each page is sent, and clearCatch makes every later request wait for that thread to end. Most
 * state is static and shared by every instance: the canvas, the page list, the page size and the
 * printer settings.
 */
package com.melbebex.www.jcapi.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.melbebex.www.jcapi.constant.Constant;
import com.melbebex.www.jcapi.util.BarCodeUtils;
import com.melbebex.www.jcapi.util.BitmapUtils;
import com.melbebex.www.jcapi.util.DataUtils;
import com.melbebex.www.jcapi.util.FirmwareFileParsingUtil;
import com.melbebex.www.jcapi.util.StreamUtils;
import com.melbebex.www.jcapi.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.EncodeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 条码打印机
 */
class JCPrinter {
    private static final String TAG = "JCPrinter";
    /**
     * Bitmap of the page being drawn. startPage creates it and binds mCanvas to it. endPage moves
     * it, rotated if needed, into sPrintBitmaps and sets it back to null, so a second endPage
     * without a new startPage adds nothing.
     */
    private static Bitmap sPageBitmap;
    /**
     * Page size in pixels, set by startJob through mm2Pix after one side is capped. Page bitmap
     * creation, endPage's rotation, the barcode size check, the preview and the commit sizes all
     * read these two values.
     */
    private static double sWidth, sHeight;
    /**
     * Millimetre offsets subtracted from every drawing coordinate before scaling. Set 2 is used
     * when sLabelType is 2 and set 1 otherwise. Every branch of both startJob methods sets all
     * four to 0, so with the shown code they shift nothing.
     */
    private static double sOffsetX1, sOffsetY1, sOffsetX2, sOffsetY2;
    /**
     * Pixel width and height of the bitmaps being sent, set by commitJob just before sendData. For
     * orientation 90 or 270 they are sHeight and sWidth swapped, which matches the rotation
     * endPage applied to the page.
     */
    private static double mCommitJobWidth, mCommitJobHeight;
    /**
     * Canvas that every draw method paints on. startJob creates a fresh one per job and startPage
     * binds it to the new page bitmap, so draw calls made before startPage have no page bitmap to
     * land on.
     */
    private static Canvas mCanvas;
    private final JCAPI.CallBack mCallBack;//连接设备回调接口
    private final Context mContext;
    /**
     * Socket and its two streams. The streams are taken from the socket only after connect
     * succeeds, and isConnection and cancelJob treat any of the three being null as having no
     * link.
     */
    private BluetoothSocket mBluetoothSocket = null;
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;
    /**
     * Firmware transfer flag. sendUpdateFirmwareRequest sets it when it starts,
     * stopUpdateFirmwareRequest clears it, and the transfer loop returns code 8 at its next pass
     * once it reads false.
     */
    private boolean isSendData;
    /**
     * Outcome of the settings exchange in startJob. Both commitJob variants refuse to send and
     * return false while it is false, so a job whose settings were not acknowledged prints
     * nothing.
     */
    private static boolean isSetSuccess;
    /**
     * startJob sets it; the first commitJob clears it before the start-print handshake, even when
     * that handshake then fails, so later commits in the same job go straight to sending.
     */
    private boolean isPrintFirstPage;//页面打印标志（true代表是页面打印的第一页，false代表非页面打印的第一页）
    /**
     * Running total of copies over this job's commitJob calls. startJob resets it for every device
     * type, and each progress thread finishes when the printer reports the total of its commit.
     */
    private int printCopies;//打印份数
    /**
     * Set only by the two-argument commitJob and kept afterwards, so later one-argument commits
     * still report through it. sendData and the progress thread call it only when it is non-null.
     */
    private JCAPI.PrintCallBack mPrintCallBack = null;//打印回调接口
    /**
     * Result of the latest commitJob. endJob returns true only when this is true and its own
     * end-print exchange also succeeds.
     */
    private boolean isPagePrintSuccess = false;//页面打印是否成功
    /**
     * Set by cancelJob when a progress thread exists. The label path of sendData clears it before
     * sending a page, and the progress loop in waitReceivePrintTimesData stops at its next pass
     * once it is true.
     */
    private boolean isCancelJob = false;//取消打印作业标志

    /**
     * Progress thread of the latest page on the label path. clearCatch joins it before any new
     * exchange that drains input, so settings, commits and cancels wait until it has finished
     * reading.
     */
    ReceivePrintTimesDataThread mReceivePrintTimesDataThread = null;//接收剩余打印张数数据

    /**
     * Index of the 200-row block whose check reply is expected. Each page send resets it to 1 and
     * raises it after every block that passes; generateSendCheck200 turns it into the block's last
     * row, 1 into 199 and 2 into 399.
     */
    private static int mNumberOfCheck200 = 1;//发送消息次数标志
    private static final int CHECK_FOR_200 = 200;// 接收数据所需标志参数
    /**
     * Attempts made by each retry loop before it gives up.
     */
    private static final int REPEAT_REQUEST_COUNTS = 5;//超时请求重发次数
    /**
     * Polls of the input stream per attempt; each poll that finds nothing sleeps 50 ms, which is
     * where the attempt's time limit comes from.
     */
    private static final int TIME_OUT = 10;//超时常量(0.5s)
    /**
     * Defaults to 1 until getDeviceType parses a reply. Value 2 caps density at 3, caps the page
     * at 12 mm, and uses 6 as the point threshold in dealRowBtPostData. Only value 1 takes the
     * per-copy barcode send path; any other value takes the label path.
     */
    private static int sDeviceType = 1;//1：条码打印机 2：标签打印机
    /**
     * This and the statics below stay at -1, 0 or "" until a matching reply is parsed. Each getter
     * returns the stored value even when its own request fails, so a reader cannot tell a fresh
     * value from one left by an earlier call.
     */
    private static int sPrintDensity = -1;
    private static int sPrintSpeed = -1;
    private static int sLabelType = -1;
    private static int sLanguageType = -1;
    private static int sAutoShutDownTime = -1;
    /**
     * Both versions are stored as the first data byte plus the second over 100, so the byte2int
     * values 2 and 5 give 2.05.
     */
    private static double sSoftWareVersion = -1;
    private static double sHardWareVersion = -1;
    private static String sDeviceSn = "";
    /**
     * Battery level 0 to 4 as read by getElectricity. The battery callbacks fired by
     * electricityChangeCheck on other replies do not update it.
     */
    private static int sElectricity = -1;
    /**
     * Run-length state of pointProcessing, kept in statics between calls: the first point list of
     * the run's row, all point lists of that row, the run's first row, and how many consecutive
     * rows matched it. A null sLastLine means no run is open; it is set to null after every
     * 200-row boundary and after a page's last row.
     */
    private static List<BitmapUtils.ImageData> sLastLine = null;//暂存上一行数据对比数据
    private static List<List<BitmapUtils.ImageData>> sLastGrayPointInLine;
    private static int sRow;//暂存上一行数据对比行数
    private static int sReCount = 1;//暂存上一行数据相同次数
    /**
     * Rotation in degrees from startJob. 0, 90, 180 and 270 are handled throughout; startPage
     * creates no page bitmap for any other value.
     */
    private static int sOrientation = 0;
    /**
     * Finished page bitmaps. startJob makes a new list, startPage clears it, endPage appends to
     * it, and sendData sends every bitmap in it using one stored size.
     */
    private static List<Bitmap> sPrintBitmaps;

    /**
     * Last known connection result, written by isConnection, checkConnect, close and the open
     * methods; openPrinter and openPrinterByAddress return it.
     */
    private static boolean sIsConnection = false;

    /**
     * 条码打印机构造
     *
     * @param context
     * @param callBack
     */
    JCPrinter(Context context, JCAPI.CallBack callBack) {
        mContext = context;
        mCallBack = callBack;
    }

    /**
     * 获取打印机连接状态
     *
     * @return true/false
     */
    protected boolean isConnection() {
        // With any of the three link objects missing, no probe is sent and false is returned at
        // once.
        if (mBluetoothSocket == null || mOutputStream == null || mInputStream == null) {
            return false;
        }
        try {
            // Cleared first so that an IOException or an unrecognised reply leaves the stored
            // result false.
            sIsConnection = false;
            byte[] bytes = new byte[20];
            // Only two attempts are made here, so a silent printer costs about 1 s. Every setter,
            // getter, commit and endJob makes this probe before its own request, so each of them
            // costs at least one extra round trip.
            bytes = repeatRequestAndTimeoutProcessing(2, bytes, Constant.CONNECT);
            if (isContainData(bytes, Constant.RESPONSE)) {
                sIsConnection = true;
            } else {
                // A battery-level frame in place of the expected reply also counts as proof of a
                // live link; electricityChangeCheck reports that level through the callback on the
                // way.
                if (electricityChangeCheck(bytes)) {
                    sIsConnection = true;
                }
            }
        } catch (IOException e) {
            sIsConnection = false;
        }
        // Also false when the Bluetooth adapter is switched off, even after a good reply;
        // sIsConnection keeps the reply result either way.
        return BluetoothAdapter.getDefaultAdapter().isEnabled() && sIsConnection;
    }

    /**
     * 电量变化检测
     * @param bytes
     * @return
     */
    private boolean electricityChangeCheck(byte[] bytes) {
        //电量变化检测
        boolean flag = false;
        // Tests the five battery frames generateCheck(9, 0) to generateCheck(9, 4) in order and
        // reports only the first one found anywhere in the buffer. Level 2, for instance, is the
        // frame with data 0x02 and checksum 0x4A ^ 0x01 ^ 0x02 = 0x49. It only reports a level and
        // never stores it in sElectricity.
        if (isContainData(bytes, generateCheck(9, 0))) {
            mCallBack.electricityChange(0);
            flag = true;
        } else if (isContainData(bytes, generateCheck(9, 1))) {
            mCallBack.electricityChange(1);
            flag = true;
        } else if (isContainData(bytes, generateCheck(9, 2))) {
            mCallBack.electricityChange(2);
            flag = true;
        } else if (isContainData(bytes, generateCheck(9, 3))) {
            mCallBack.electricityChange(3);
            flag = true;
        } else if (isContainData(bytes, generateCheck(9, 4))) {
            mCallBack.electricityChange(4);
            flag = true;
        }
        // True when any battery frame was found; isConnection uses this as proof of a link, the
        // other callers ignore it.
        return flag;
    }

    /**
     * 获取UUID
     *
     * @return
     */
    private static UUID getUUID() {
        // The standard Bluetooth Serial Port Profile UUID, used as the RFCOMM service record by
        // all three connect paths.
        return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    /**
     * 连接条码打印机
     *
     * @param device
     * @return
     */
    protected boolean openPrinter(BluetoothDevice device) {
        // Only bonded devices are tried. For an unbonded device no socket is opened and the stored
        // sIsConnection is returned unchanged, which may still be true from an earlier link.
        int bondState = device.getBondState();
        boolean flag = bondState != BluetoothDevice.BOND_NONE;
        if (flag) {
            try {
                // A socket from an earlier connection is closed first, so reconnecting replaces
                // the link; the streams are replaced from the new socket below.
                if (mBluetoothSocket != null) {
                    mBluetoothSocket.close();
                }
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(getUUID());
                // connect blocks until the link is up or throws; a throw lands in the catch, which
                // reports onConnectFail and stores false.
                mBluetoothSocket.connect();
                flag = mBluetoothSocket.isConnected();
                if (!flag) {
                    mCallBack.onConnectFail();
                    return false;
                }
                mOutputStream = mBluetoothSocket.getOutputStream();
                mInputStream = mBluetoothSocket.getInputStream();
                // A connected socket is not enough: checkConnect runs the protocol handshake and
                // sets sIsConnection, and that is the value this method returns.
                checkConnect();
            } catch (Exception e) {
                mCallBack.onConnectFail();
                sIsConnection = false;
                e.printStackTrace();
            }
        }
        return sIsConnection;
    }

    /**
     * 连接条码打印机-通过MAC地址
     *
     * @param address
     * @return
     */
    protected boolean openPrinterByAddress(String address) {
        // Same steps as openPrinter after resolving the address through the default adapter.
        // getRemoteDevice rejects a malformed address with an IllegalArgumentException, which is
        // raised before the try block.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        int bondState = device.getBondState();
        boolean flag = bondState != BluetoothDevice.BOND_NONE;
        if (flag) {
            try {
                if (mBluetoothSocket != null) {
                    mBluetoothSocket.close();
                }
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(getUUID());
                mBluetoothSocket.connect();
                flag = mBluetoothSocket.isConnected();
                if (!flag) {
                    mCallBack.onConnectFail();
                    return false;
                }
                mOutputStream = mBluetoothSocket.getOutputStream();
                mInputStream = mBluetoothSocket.getInputStream();
                checkConnect();
            } catch (Exception e) {
                mCallBack.onConnectFail();
                sIsConnection = false;
                e.printStackTrace();
            }
        }
        return sIsConnection;
    }

    /**
     * 多线程连接条码打印机-通过MAC地址
     *
     * @param address
     */
    protected void openPrinterByAddressAsync(final String address) {
        // The bond check runs on the caller's thread; connecting and the handshake run on the pool
        // thread, and results arrive only through the CallBack methods, never as a return value.
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        boolean flag = device.getBondState() != BluetoothDevice.BOND_NONE;
        if (flag) {
            // 创建单线程池
            ThreadPoolExecutor singleThreadPool = ThreadUtil.getSingleThreadPool();
            singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mBluetoothSocket != null) {
                            mBluetoothSocket.close();
                        }
                        mBluetoothSocket = device.createRfcommSocketToServiceRecord(getUUID());
                        mBluetoothSocket.connect();
                        boolean flag = mBluetoothSocket.isConnected();
                        if (!flag) {
                            mCallBack.onConnectFail();
                        }
                        mOutputStream = mBluetoothSocket.getOutputStream();
                        mInputStream = mBluetoothSocket.getInputStream();
                        // Looper.prepare and Looper.loop give the pool thread a message queue
                        // around the callbacks. loop blocks that thread until its looper is quit,
                        // so the statements after it run only then.
                        Looper.prepare();
                        checkConnect();
                        Looper.loop();
                    } catch (Exception e) {
                        Looper.prepare();
                        mCallBack.onConnectFail();
                        Looper.loop();
                        e.printStackTrace();
                    }
                }
            });
            // shutdown stops the pool from taking new tasks but still lets the task queued just
            // above run.
            singleThreadPool.shutdown();//创建完线程后关闭线程池
        }
    }

    /**
     * 关闭打印机
     */
    protected void close() {
        // With no socket only the flag is cleared and disConnect is not called. The socket and
        // stream fields keep their references after closing.
        try {
            if (mBluetoothSocket == null) {
                sIsConnection = false;
                return;
            }
            mBluetoothSocket.close();
            mCallBack.disConnect();
            sIsConnection = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接失败时关闭打印机
     */
    private void connectFailclose() {
        // Closes the socket without the disConnect callback; it is used only when the handshake
        // fails, and its callers report onConnectFail themselves.
        try {
            if (mBluetoothSocket == null) {
                sIsConnection = false;
                return;
            }
            mBluetoothSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除输入流信息数据
     *
     * @param bytes
     * @return
     * @throws IOException
     */
    private byte[] clearCatch(byte[] bytes) throws IOException {
        // Drains stale input with one read of at most bytes.length bytes, and anything beyond that
        // stays in the stream. After a drain a fresh 20-byte buffer is returned, so callers must
        // use the return value. A progress thread still reading the stream ends first, so it takes
        // no reply of the exchange that follows.
        if (mReceivePrintTimesDataThread != null && mReceivePrintTimesDataThread != Thread.currentThread()) {
            try {
                mReceivePrintTimesDataThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // available is read once, so bytes that arrive after this check are left for the next read
        // and can be taken as part of the next reply.
        if (mInputStream.available() > 0) {
            mInputStream.read(bytes);
            bytes = new byte[20];
        }
        return bytes;
    }

    /**
     * 校验连接是否成功
     * 连接成功时回调连接成功，不成功时关闭连接并回调连接失败
     */
    private void checkConnect() {
        try {
            byte[] bytes = new byte[20];
            // Uses the full five attempts, unlike the two in isConnection, so a slow first reply
            // after connecting still counts.
            bytes = repeatRequestAndTimeoutProcessing(bytes, Constant.CONNECT);
            if (isContainData(bytes, Constant.RESPONSE)) {
                sIsConnection = true;
                mCallBack.onConnectSuccess();
                // The handshake reply is also searched for a battery frame, reported after
                // onConnectSuccess. getDeviceType follows, which runs another isConnection probe
                // and an info request, and stores sDeviceType so later calls pick the right limits
                // and send path.
                electricityChangeCheck(bytes);
                //获取设备类型
                getDeviceType();
            } else {
                // The socket is closed without disConnect, and failure is reported before the flag
                // is cleared.
                connectFailclose();
                mCallBack.onConnectFail();
                sIsConnection = false;
            }
        } catch (IOException e) {
            connectFailclose();
            mCallBack.onConnectFail();
            sIsConnection = false;
        }
    }

    /**
     * 设置打印浓度
     *
     * @param type 档位 1-5
     * @return
     */
    protected boolean setPrintDensity(int type) {

        // Levels above 3 are lowered to 3 when sDeviceType is 2: a requested 5 is sent as data
        // 0x03 with checksum 0x23.
        if (sDeviceType == 2) {
            //标签打印机没有5档精度
            if (type > 3) {
                type = 3;
            }
        }

        Log.d(TAG, "测试打印自检页后无法打印-设置打印浓度档位: " + type);

        // Each choice is a fixed frame: two 0x55 bytes, command 0x21, length 1, the level, the XOR
        // of command, length and level, then two 0xAA bytes. Level 2 gives 0x21 ^ 0x01 ^ 0x02 =
        // 0x22.
        byte[] set;
        switch (type) {
            case 1:
                set = new byte[]{0x55, 0x55, 0x21, 0x01, 0x01, 0x21, (byte) 0xAA, (byte) 0xAA};
                break;
            case 2:
                set = new byte[]{0x55, 0x55, 0x21, 0x01, 0x02, 0x22, (byte) 0xAA, (byte) 0xAA};
                break;
            case 3:
                set = new byte[]{0x55, 0x55, 0x21, 0x01, 0x03, 0x23, (byte) 0xAA, (byte) 0xAA};
                break;
            case 4:
                set = new byte[]{0x55, 0x55, 0x21, 0x01, 0x04, 0x24, (byte) 0xAA, (byte) 0xAA};
                break;
            case 5:
                set = new byte[]{0x55, 0x55, 0x21, 0x01, 0x05, 0x25, (byte) 0xAA, (byte) 0xAA};
                break;
            default:
                // A level outside 1 to 5 returns false without touching the link.
                return false;
        }
        try {
            // A failed probe returns false before the setting is sent.
            if (!isConnection()) {
                return false;
            }
            byte[] bytes = new byte[20];
            bytes = repeatRequestAndTimeoutProcessing(bytes, set);
            // Any battery frame in the reply is reported first; success then requires the density
            // acknowledgement somewhere in the bytes read.
            electricityChangeCheck(bytes);
            return isContainData(bytes, Constant.SET_PRINT_DENCITY_SUCCESS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置打印速度
     *
     * @param type 1.1档位 2.2档位 3.3档位 4.4档位 5.5档位
     * @return
     */
    protected boolean setPrintSpeed(int type) {
        // Same frame layout with command 0x22; level 4 gives checksum 0x22 ^ 0x01 ^ 0x04 = 0x27.
        // Unlike density there is no device-type cap here.
        byte[] set;
        switch (type) {
            case 1:
                set = new byte[]{0x55, 0x55, 0x22, 0x01, 0x01, 0x22, (byte) 0xAA, (byte) 0xAA};
                break;
            case 2:
                set = new byte[]{0x55, 0x55, 0x22, 0x01, 0x02, 0x21, (byte) 0xAA, (byte) 0xAA};
                break;
            case 3:
                set = new byte[]{0x55, 0x55, 0x22, 0x01, 0x03, 0x20, (byte) 0xAA, (byte) 0xAA};
                break;
            case 4:
                set = new byte[]{0x55, 0x55, 0x22, 0x01, 0x04, 0x27, (byte) 0xAA, (byte) 0xAA};
                break;
            case 5:
                set = new byte[]{0x55, 0x55, 0x22, 0x01, 0x05, 0x26, (byte) 0xAA, (byte) 0xAA};
                break;
            default:
                return false;
        }
        try {
            if (!isConnection()) {
                return false;
            }
            byte[] bytes = new byte[20];
            bytes = repeatRequestAndTimeoutProcessing(bytes, set);
            electricityChangeCheck(bytes);
            return isContainData(bytes, Constant.SET_PRINT_SPEED_SUCCESS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置标签类型
     *
     * @param type 1.间隙纸 2.孔位纸 3.黑标纸
     * @return
     */
    protected boolean setLabelType(int type) {
        // Command 0x23 for the three label kinds; kind 2 gives checksum 0x23 ^ 0x01 ^ 0x02 = 0x20.
        // startJob calls this for every device other than type 2 and stores sLabelType only after
        // this returns true.
        byte[] set;
        switch (type) {
            case 1:
                set = new byte[]{0x55, 0x55, 0x23, 0x01, 0x01, 0x23, (byte) 0xAA, (byte) 0xAA};
                break;
            case 2:
                set = new byte[]{0x55, 0x55, 0x23, 0x01, 0x02, 0x20, (byte) 0xAA, (byte) 0xAA};
                break;
            case 3:
                set = new byte[]{0x55, 0x55, 0x23, 0x01, 0x03, 0x21, (byte) 0xAA, (byte) 0xAA};
                break;
            default:
                return false;
        }
        try {
            if (!isConnection()) {
                return false;
            }
            byte[] bytes = new byte[20];
            bytes = repeatRequestAndTimeoutProcessing(bytes, set);
            electricityChangeCheck(bytes);
            return isContainData(bytes, Constant.SET_LABEL_TYPE_SUCCESS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置打印语言
     *
     * @param type 1.TSPL 2.Z-Plus
     * @return
     */
    protected boolean setPrintLanguage(int type) {
        // Command 0x26; values other than 1 and 2 return false without any exchange.
        byte[] set;
        switch (type) {
            case 1:
                set = new byte[]{0x55, 0x55, 0x26, 0x01, 0x01, 0x26, (byte) 0xAA, (byte) 0xAA};
                break;
            case 2:
                set = new byte[]{0x55, 0x55, 0x26, 0x01, 0x02, 0x25, (byte) 0xAA, (byte) 0xAA};
                break;
            default:
                return false;
        }
        try {
            if (!isConnection()) {
                return false;
            }
            byte[] bytes = new byte[20];
            bytes = repeatRequestAndTimeoutProcessing(bytes, set);
            electricityChangeCheck(bytes);
            return isContainData(bytes, Constant.SET_PRINT_LANGUAGE_SUCCESS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置打印机休眠时间
     *
     * @param type 1.10 Min 2.20 min 3.40 min 4.Never
     * @return
     */
    protected boolean setPrinterAutoShutdownTime(int type) {
        // Command 0x27 with four choices; choice 4 gives checksum 0x27 ^ 0x01 ^ 0x04 = 0x22.
        byte[] set;
        switch (type) {
            case 1:
                set = new byte[]{0x55, 0x55, 0x27, 0x01, 0x01, 0x27, (byte) 0xAA, (byte) 0xAA};
                break;
            case 2:
                set = new byte[]{0x55, 0x55, 0x27, 0x01, 0x02, 0x24, (byte) 0xAA, (byte) 0xAA};
                break;
            case 3:
                set = new byte[]{0x55, 0x55, 0x27, 0x01, 0x03, 0x25, (byte) 0xAA, (byte) 0xAA};
                break;
            case 4:
                set = new byte[]{0x55, 0x55, 0x27, 0x01, 0x04, 0x22, (byte) 0xAA, (byte) 0xAA};
                break;
            default:
                return false;
        }
        try {
            if (!isConnection()) {
                return false;
            }
            byte[] bytes = new byte[20];
            bytes = repeatRequestAndTimeoutProcessing(bytes, set);
            electricityChangeCheck(bytes);
            return isContainData(bytes, Constant.SET_PRINTER_AUTO_SHUTDOWN_TIME_SUCCESS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 打印机复位
     *
     * @return
     */
    protected boolean setPrinterReset() {
        // One fixed frame with command 0x28 and data 1. The result is true only when the reset
        // acknowledgement is found in the reply.
        byte[] set = new byte[]{0x55, 0x55, 0x28, 0x01, 0x01, 0x28, (byte) 0xAA, (byte) 0xAA};
        try {
            if (!isConnection()) {
                return false;
            }
            byte[] bytes = new byte[20];
            bytes = repeatRequestAndTimeoutProcessing(bytes, set);
            electricityChangeCheck(bytes);
            return isContainData(bytes, Constant.SET_PRINTER_RESET_SUCCESS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取打印浓度档位
     *
     * @return
     */
    protected int getPrintDensity() {
        // Each getter runs getPrintInfo with its type code and returns the static that call fills.
        // When the probe, the request or the reply check fails, the previous value comes back,
        // which is -1 or "" if no reply was ever parsed.
        getPrintInfo(0);
        return sPrintDensity;
    }

    /**
     * 获取打印速度档位
     *
     * @return
     */
    protected int getPrintSpeed() {
        // checkPrintInfo recognises only speed levels 1 to 3 in the reply; any other reply leaves
        // the stored value as it was.
        getPrintInfo(1);
        return sPrintSpeed;
    }

    /**
     * 获取标签类型
     *
     * @return
     */
    protected int getLabelType() {
        getPrintInfo(2);
        return sLabelType;
    }

    /**
     * 获取打印语言
     *
     * @return
     */
    protected int getLanguageType() {
        // Type 5 is sent as request data 0x06 by generateGetPrinterInfoType, since each type is
        // sent as type plus one.
        getPrintInfo(5);
        return sLanguageType;
    }

    /**
     * 获取打印机自动休眠时间
     *
     * @return
     */
    protected int getAutoShutDownTime() {
        getPrintInfo(6);
        return sAutoShutDownTime;
    }

    /**
     * 获取支持的设备类型
     *
     * @return
     */
    protected int getDeviceType() {
        // Also called by checkConnect right after the handshake, so a connected printer normally
        // has sDeviceType set before any job starts.
        getPrintInfo(7);
        return sDeviceType;
    }

    /**
     * 获取打印机软件版本
     *
     * @return
     */
    protected double getSoftWareVersion() {
        // Parsed in getPrintInfo itself from fixed offsets, not by pattern search, so the reply
        // must start at index 0 of the buffer.
        getPrintInfo(8);
        return sSoftWareVersion;
    }

    /**
     * 获取打印机电池电量
     *
     * @return 0 没电/1 电池电量低/2 电池电量一般/3 电池电量高/4 外接电源供电
     */
    protected int getElectricity() {
        // The battery request skips the electricityChange callback; the level is stored in
        // sElectricity instead.
        getPrintInfo(9);
        return sElectricity;
    }

    /**
     * 获取打印机SN码
     *
     * @return
     */
    protected String getDeviceSn() {
        getPrintInfo(10);
        return sDeviceSn;
    }

    /**
     * 获取打印机硬件版本
     *
     * @return
     */
    protected double getHardWareVersion() {
        getPrintInfo(11);
        return sHardWareVersion;
    }

    /**
     * 获取打印机信息
     *
     * @param type
     */
    private void getPrintInfo(int type) {
        // Needs a live probe; when it fails nothing is sent and every static keeps its value.
        if (isConnection()) {
            try {
                byte[] bytes = new byte[20];
                // The reply is read once, up to 20 bytes, so a reply split across two reads is not
                // matched.
                bytes = repeatRequestAndTimeoutProcessing(bytes, generateGetPrinterInfoType(type));
                //电量变化检测
                if (type != 9) {
                    electricityChangeCheck(bytes);
                }
                switch (type) {
                    // Read only when the frame starts at index 0: two 0x55 bytes, command 0x49,
                    // two data bytes, the XOR of bytes 2 to 5 at index 6, then 0xAA at 7 and 8. If
                    // byte2int gives 2 and 5, the version is 2 + 5 / 100.00 = 2.05.
                    case 8:
                        //软件版本
                        if (bytes[0] == 0x55 && bytes[1] == 0x55 && bytes[2] == 0x49 && bytes[7] == (byte) 0xAA && bytes[8] == (byte) 0xAA) {
                            if (bytes[6] == (bytes[2] ^ bytes[3] ^ bytes[4] ^ bytes[5])) {
                                sSoftWareVersion = ByteUtil.byte2int(bytes[4]) + (ByteUtil.byte2int(bytes[5]) / 100.00);
                            }
                        }
                        break;
                    // The SN frame is 12 bytes with five data bytes at indexes 4 to 8 and their
                    // XOR with bytes 2 and 3 at index 9; byte2int values 1, 2, 3, 4 and 5 give
                    // "1-2-3-4-5".
                    case 10:
                        //SN码
                        if (bytes[0] == 0x55 && bytes[1] == 0x55 && bytes[2] == 0x4B && bytes[10] == (byte) 0xAA && bytes[11] == (byte) 0xAA) {
                            if (bytes[9] == (bytes[2] ^ bytes[3] ^ bytes[4] ^ bytes[5] ^ bytes[6] ^ bytes[7] ^ bytes[8])) {
                                sDeviceSn = ByteUtil.byte2int(bytes[4]) + "-" + ByteUtil.byte2int(bytes[5]) + "-" + ByteUtil.byte2int(bytes[6]) + "-" + ByteUtil.byte2int(bytes[7]) + "-" + ByteUtil.byte2int(bytes[8]);
                            }
                        }
                        break;
                    // Same layout and arithmetic as the software version, with command 0x4C.
                    case 11:
                        //硬件版本
                        if (bytes[0] == 0x55 && bytes[1] == 0x55 && bytes[2] == 0x4C && bytes[7] == (byte) 0xAA && bytes[8] == (byte) 0xAA) {
                            if (bytes[6] == (bytes[2] ^ bytes[3] ^ bytes[4] ^ bytes[5])) {
                                sHardWareVersion = ByteUtil.byte2int(bytes[4]) + (ByteUtil.byte2int(bytes[5]) / 100.00);
                            }
                        }
                        break;
                    default:
                        // Every other type is matched by pattern search anywhere in the buffer.
                        checkPrintInfo(type, bytes);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检测打印机信息
     *
     * @param type
     * @param bytes
     */
    private void checkPrintInfo(int type, byte[] bytes) {
        // For each type, tries the expected frames generateCheck(type, value) in turn and stores
        // the first value found; with no match the static is left unchanged. A type without a case
        // here stores nothing.
        switch (type) {
            case 0:
                if (isContainData(bytes, generateCheck(type, 1))) {
                    sPrintDensity = 1;
                } else if (isContainData(bytes, generateCheck(type, 2))) {
                    sPrintDensity = 2;
                } else if (isContainData(bytes, generateCheck(type, 3))) {
                    sPrintDensity = 3;
                } else if (isContainData(bytes, generateCheck(type, 4))) {
                    sPrintDensity = 4;
                } else if (isContainData(bytes, generateCheck(type, 5))) {
                    sPrintDensity = 5;
                }
                break;
            case 1:
                if (isContainData(bytes, generateCheck(type, 1))) {
                    sPrintSpeed = 1;
                } else if (isContainData(bytes, generateCheck(type, 2))) {
                    sPrintSpeed = 2;
                } else if (isContainData(bytes, generateCheck(type, 3))) {
                    sPrintSpeed = 3;
                }
                break;
            case 2:
                if (isContainData(bytes, generateCheck(type, 1))) {
                    sLabelType = 1;
                } else if (isContainData(bytes, generateCheck(type, 2))) {
                    sLabelType = 2;
                } else if (isContainData(bytes, generateCheck(type, 3))) {
                    sLabelType = 3;
                }
                break;
            case 5:
                if (isContainData(bytes, generateCheck(type, 1))) {
                    sLanguageType = 1;
                } else if (isContainData(bytes, generateCheck(type, 2))) {
                    sLanguageType = 2;
                }
                break;
            case 6:
                if (isContainData(bytes, generateCheck(type, 1))) {
                    sAutoShutDownTime = 1;
                } else if (isContainData(bytes, generateCheck(type, 2))) {
                    sAutoShutDownTime = 2;
                } else if (isContainData(bytes, generateCheck(type, 3))) {
                    sAutoShutDownTime = 3;
                } else if (isContainData(bytes, generateCheck(type, 4))) {
                    sAutoShutDownTime = 4;
                }
                break;
            // Type 3 is stored as well. Code that tests for 1 or 2 treats it as neither, so
            // sendData sends it on the label path while startJob sizes it like type 1.
            case 7:
                if (isContainData(bytes, generateCheck(type, 1))) {
                    sDeviceType = 1;
                } else if (isContainData(bytes, generateCheck(type, 2))) {
                    sDeviceType = 2;
                } else if (isContainData(bytes, generateCheck(type, 3))) {
                    sDeviceType = 3;
                }
                break;
            case 9:
                //电量
                if (isContainData(bytes, generateCheck(type, 0))) {
                    sElectricity = 0;
                } else if (isContainData(bytes, generateCheck(type, 1))) {
                    sElectricity = 1;
                } else if (isContainData(bytes, generateCheck(type, 2))) {
                    sElectricity = 2;
                } else if (isContainData(bytes, generateCheck(type, 3))) {
                    sElectricity = 3;
                } else if (isContainData(bytes, generateCheck(type, 4))) {
                    sElectricity = 4;
                }
                break;
        }
    }

    /**
     * 获取打印机高级参数
     *
     * @param type 0.获取电压模式 1.获取打印机计数信息
     * @return
     */
    protected PrinterParams getPrinterAdvancedParameters(int type) {
        // The returned PrinterParams keeps its defaults when there is no link, the exchange
        // throws, or an abnormal frame is found.
        PrinterParams printerParams = new PrinterParams();
        if (isConnection()) {
            try {
                byte[] bytes = new byte[20];
                bytes = repeatRequestAndTimeoutProcessing(bytes, generatePrinterAdvanceParameters(type));
                //电量变化检测
                electricityChangeCheck(bytes);
                // Abnormal frames are checked before any parsing, and only the first one found is
                // reported.
                if (isContainData(bytes, generateAbnormalResponse(0))) {
                    mCallBack.onAbnormalResponse(0);
                } else if (isContainData(bytes, generateAbnormalResponse(1))) {
                    mCallBack.onAbnormalResponse(1);
                } else if (isContainData(bytes, generateAbnormalResponse(2))) {
                    mCallBack.onAbnormalResponse(2);
                } else if (isContainData(bytes, generateAbnormalResponse(3))) {
                    mCallBack.onAbnormalResponse(3);
                } else if (isContainData(bytes, generateAbnormalResponse(4))) {
                    mCallBack.onAbnormalResponse(4);
                } else if (isContainData(bytes, generateAbnormalResponse(5))) {
                    mCallBack.onAbnormalResponse(5);
                } else if (isContainData(bytes, generateAbnormalResponse(6))) {
                    mCallBack.onAbnormalResponse(6);
                } else if (isContainData(bytes, generateAbnormalResponse(7))) {
                    mCallBack.onAbnormalResponse(7);
                } else if (type == 0) {
                    // Fields are read at fixed offsets from index 0 without checking the frame's
                    // start bytes or checksum. Each voltage is two bytes, high first, divided by
                    // 100: byte2int values 4 and 176 give (4 * 256 + 176) / 100.0 = 12.0.
                    double batteryVoltage = (ByteUtil.byte2int(bytes[4]) * 256 + ByteUtil.byte2int(bytes[5])) / 100.0;
                    double reflectionVoltage = (ByteUtil.byte2int(bytes[6]) * 256 + ByteUtil.byte2int(bytes[7])) / 100.0;
                    double penetrationVoltage = (ByteUtil.byte2int(bytes[8]) * 256 + ByteUtil.byte2int(bytes[9])) / 100.0;
                    // 50 is subtracted from each temperature byte, so a byte2int value of 75 reads
                    // as 25.
                    int ambientTemperature = ByteUtil.byte2int(bytes[10]) - 50;
                    int movementTemperature = ByteUtil.byte2int(bytes[11]) - 50;
                    int closingState = ByteUtil.byte2int(bytes[12]);
                    int powerLevel = ByteUtil.byte2int(bytes[13]);

                    printerParams.batteryVoltage = batteryVoltage;
                    printerParams.reflectionVoltage = reflectionVoltage;
                    printerParams.penetrationVoltage = penetrationVoltage;
                    printerParams.ambientTemperature = ambientTemperature;
                    printerParams.movementTemperature = movementTemperature;
                    printerParams.closingState = closingState;
                    printerParams.powerLevel = powerLevel;
                } else if (type == 1) {
                    // Each counter is four bytes, high first, built with int arithmetic; a first
                    // byte of 128 or more wraps the result to a negative number.
                    int printQuantity = ByteUtil.byte2int(bytes[4]) * 256 * 256 * 256 + ByteUtil.byte2int(bytes[5]) * 256 * 256 + ByteUtil.byte2int(bytes[6]) * 256 + ByteUtil.byte2int(bytes[7]);
                    int paperDistance = ByteUtil.byte2int(bytes[8]) * 256 * 256 * 256 + ByteUtil.byte2int(bytes[9]) * 256 * 256 + ByteUtil.byte2int(bytes[10]) * 256 + ByteUtil.byte2int(bytes[11]);
                    int printDistance = ByteUtil.byte2int(bytes[12]) * 256 * 256 * 256 + ByteUtil.byte2int(bytes[13]) * 256 * 256 + ByteUtil.byte2int(bytes[14]) * 256 + ByteUtil.byte2int(bytes[15]);

                    printerParams.printQuantity = printQuantity;
                    printerParams.paperDistance = paperDistance;
                    printerParams.printDistance = printDistance;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return printerParams;
    }

    /**
     * 打印机高级参数获取实体类
     */
    public class PrinterParams {
        /**
         * Written only by getPrinterAdvancedParameters, which sets these private fields directly.
         * Type 0 fills the first seven and type 1 the last three; the others keep their defaults,
         * 1 for closingState, 4 for powerLevel and 0 elsewhere.
         */
        private double batteryVoltage = 0;//电池电压
        private double reflectionVoltage = 0;//反射电压
        private double penetrationVoltage = 0;//穿透电压
        private int ambientTemperature = 0;//环境温度
        private int movementTemperature = 0;//机芯温度
        private int closingState = 1;//开盖状态
        private int powerLevel = 4;//电量状态

        private int printQuantity = 0;//获取打印张数
        private int paperDistance = 0;//纸张位置差
        private int printDistance = 0;//打印走纸距离

        public double getBatteryVoltage() {
            return batteryVoltage;
        }

        public double getReflectionVoltage() {
            return reflectionVoltage;
        }

        public double getPenetrationVoltage() {
            return penetrationVoltage;
        }

        public int getAmbientTemperature() {
            return ambientTemperature;
        }

        public int getMovementTemperature() {
            return movementTemperature;
        }

        public int getClosingState() {
            return closingState;
        }

        public int getPowerLevel() {
            return powerLevel;
        }

        public int getPrintQuantity() {
            return printQuantity;
        }

        public int getPaperDistance() {
            return paperDistance;
        }

        public int getPrintDistance() {
            return printDistance;
        }
    }

    /**
     * 生成获取打印机参数值预置代码
     *
     * @param type 0.获取电压模式 1.获取打印机计数信息
     * @return code
     */
    private static byte[] generatePrinterAdvanceParameters(int type) {
        // Builds an 8-byte request with command 220 (0xDC). Type 0 sends data 1, type 1 sends data
        // 2, and any other type leaves data 0; type 1 gives checksum 0xDC ^ 0x01 ^ 0x02 = 0xDF.
        byte[] printerAdvanceParameters = new byte[8];

        printerAdvanceParameters[0] = 0x55;
        printerAdvanceParameters[1] = 0x55;
        printerAdvanceParameters[2] = (byte) 220;
        printerAdvanceParameters[3] = 1;
        if (type == 0) {
            printerAdvanceParameters[4] = 1;
        } else if (type == 1) {
            printerAdvanceParameters[4] = 2;
        }
        printerAdvanceParameters[5] = (byte) (printerAdvanceParameters[2] ^ printerAdvanceParameters[3] ^ printerAdvanceParameters[4]);
        printerAdvanceParameters[6] = (byte) 0xAA;
        printerAdvanceParameters[7] = (byte) 0xAA;
        return printerAdvanceParameters;
    }


    /**
     * 生成自检指令码
     *
     * @param checkType //校验类型 （0：打印浓度档位校验 1：打印速度档位校验 2：标签类型产品校验 3：校验蓝牙连接状态 4：校验打印机蓝牙MAC码 5：打印语言切换 6：打印机休眠时间 7：设备类型 9：设备电量检测）
     * @param infoType  //对应信息的取值
     * @return code
     */
    private static byte[] generateCheck(int checkType, int infoType) {
        // Builds the 8-byte frame a reply must contain. The command is 0x41 plus the check type
        // for 0 to 7, or 0x4A for 9, and the value becomes the data byte. An unlisted check type
        // such as 8 leaves command 0, and an unlisted value leaves data 0. For (9, 2) the checksum
        // is 0x4A ^ 0x01 ^ 0x02 = 0x49.
        byte[] checkPrintInfo = new byte[8];
        checkPrintInfo[0] = 0x55;
        checkPrintInfo[1] = 0x55;
        switch (checkType) {
            case 0:
                checkPrintInfo[2] = 0x41;
                switch (infoType) {
                    case 1:
                        checkPrintInfo[4] = 0x01;
                        break;
                    case 2:
                        checkPrintInfo[4] = 0x02;
                        break;
                    case 3:
                        checkPrintInfo[4] = 0x03;
                        break;
                    case 4:
                        checkPrintInfo[4] = 0x04;
                        break;
                    case 5:
                        checkPrintInfo[4] = 0x05;
                        break;
                }
                break;
            case 1:
                checkPrintInfo[2] = 0x42;
                switch (infoType) {
                    case 1:
                        checkPrintInfo[4] = 0x01;
                        break;
                    case 2:
                        checkPrintInfo[4] = 0x02;
                        break;
                    case 3:
                        checkPrintInfo[4] = 0x03;
                        break;
                }
                break;
            case 2:
                checkPrintInfo[2] = 0x43;
                switch (infoType) {
                    case 1:
                        checkPrintInfo[4] = 0x01;
                        break;
                    case 2:
                        checkPrintInfo[4] = 0x02;
                        break;
                    case 3:
                        checkPrintInfo[4] = 0x03;
                        break;
                }
                break;
            case 3:
                checkPrintInfo[2] = 0x44;
                switch (infoType) {
                    case 1:
                        checkPrintInfo[4] = 0x01;
                        break;
                    case 2:
                        checkPrintInfo[4] = 0x02;
                        break;
                }
                break;
            case 4:
                checkPrintInfo[2] = 0x45;
                switch (infoType) {
                    case 1:
                        checkPrintInfo[4] = 0x01;
                        break;
                    case 2:
                        checkPrintInfo[4] = 0x02;
                        break;
                }
                break;
            case 5:
                checkPrintInfo[2] = 0x46;
                switch (infoType) {
                    case 1:
                        checkPrintInfo[4] = 0x01;
                        break;
                    case 2:
                        checkPrintInfo[4] = 0x02;
                        break;
                }
                break;
            case 6:
                checkPrintInfo[2] = 0x47;
                switch (infoType) {
                    case 1:
                        checkPrintInfo[4] = 0x01;
                        break;
                    case 2:
                        checkPrintInfo[4] = 0x02;
                        break;
                    case 3:
                        checkPrintInfo[4] = 0x03;
                        break;
                    case 4:
                        checkPrintInfo[4] = 0x04;
                        break;
                }
                break;
            case 7:
                checkPrintInfo[2] = 0x48;
                switch (infoType) {
                    case 1:
                        checkPrintInfo[4] = 0x01;
                        break;
                    case 2:
                        checkPrintInfo[4] = 0x02;
                        break;
                    case 3:
                        checkPrintInfo[4] = 0x03;
                        break;
                }
                break;
            case 9:
                checkPrintInfo[2] = 0x4A;
                switch (infoType) {
                    case 0:
                        checkPrintInfo[4] = 0x00;
                        break;
                    case 1:
                        checkPrintInfo[4] = 0x01;
                        break;
                    case 2:
                        checkPrintInfo[4] = 0x02;
                        break;
                    case 3:
                        checkPrintInfo[4] = 0x03;
                        break;
                    case 4:
                        checkPrintInfo[4] = 0x04;
                        break;
                }
        }
        // Length and checksum are set after the switch, so every branch gets them computed from
        // whatever the switch stored.
        checkPrintInfo[3] = 0x01;
        checkPrintInfo[5] = (byte) (checkPrintInfo[2] ^ checkPrintInfo[3] ^ checkPrintInfo[4]);
        checkPrintInfo[6] = (byte) 0xAA;
        checkPrintInfo[7] = (byte) 0xAA;
        return checkPrintInfo;
    }

    /**
     * 请求打印机采集几组光电数据（循环输出数据，接口停止为止）
     *
     * @return
     */
    private List<Byte> getPhotoelectricData() {
        // Collects every byte the printer streams after the request. It returns only when the
        // bytes received so far contain the whole end marker; there is no time limit.
        List<Byte> byteList = new ArrayList<>();
        // The request is written once, with no clearCatch before it, so bytes already waiting are
        // collected along with the reply.
        byte[] bytes = null;
        try {
            mOutputStream.write(Constant.REQUEST_PHOTOELECTRIC_DATA);
            // The loop does not sleep, so it spins on available while nothing is arriving.
            while (true) {
                //循环输出数据，接口停止为止
                if (mInputStream.available() > 0) {
                    int count = mInputStream.available();
                    bytes = new byte[count];
                    mInputStream.read(bytes);
                    for (int i = 0; i < count; i++) {
                        byteList.add(bytes[i]);
                    }
                    // After each read the whole list is copied again, so the end marker is found
                    // even when it arrives split across two reads.
                    byte[] received = new byte[byteList.size()];
                    for (int k = 0; k < received.length; k++) {
                        received[k] = byteList.get(k);
                    }
                    if (isContainData(received, Constant.REQUEST_PHOTOELECTRIC_DATA_END)) {
                        return byteList;
                    }
                }
            }
        } catch (IOException e) {
            // On an IOException the bytes gathered so far are returned.
            e.printStackTrace();
        }
        return byteList;
    }

    /**
     * 打印机光电数据处理
     *
     * @return
     */
    protected List<List<Integer>> generatePhotoelectricData() {

        // Parses 15-byte frames: two 0x55 bytes, command 0x60, length 8, four 16-bit values high
        // byte first, the XOR of bytes 2 to 11, two 0xAA bytes. The result holds four lists in the
        // order first reflection, second reflection, first penetration, second penetration.
        List<List<Integer>> photoelectricDataList = new ArrayList<>();

        // Blocks until getPhotoelectricData sees the end marker, which has no time limit.
        List<Byte> photoelectricData = getPhotoelectricData();
        List<Integer> firstReflectionData = new ArrayList<>();
        List<Integer> twoReflectionData = new ArrayList<>();
        List<Integer> firstPenetrateData = new ArrayList<>();
        List<Integer> twoPenetrateData = new ArrayList<>();

        int photoelectricDataLength = photoelectricData.size();

        if (photoelectricDataLength != 0) {
            //已处理的数据从表头移除，始终检查第一个字节
            int i = 0;
            // i stays 0 throughout: every step removes bytes from the head and shrinks the length,
            // so the loop ends when the list is empty.
            while (i < photoelectricDataLength) {
                // A frame start needs 15 bytes still left; a shorter tail is dropped one byte at a
                // time.
                if (photoelectricData.get(i) == 0x55 && i + 15 <= photoelectricDataLength) {
                    byte commandWord = photoelectricData.get(i + 2);//命令字
                    byte dataLength = photoelectricData.get(i + 3);//数据长度
                    byte firstReflectionDataH = photoelectricData.get(i + 4);
                    byte firstReflectionDataL = photoelectricData.get(i + 5);
                    byte twoReflectionDataH = photoelectricData.get(i + 6);
                    byte twoReflectionDataL = photoelectricData.get(i + 7);
                    byte firstPenetrateDataH = photoelectricData.get(i + 8);
                    byte firstPenetrateDataL = photoelectricData.get(i + 9);
                    byte twoPenetrateDataH = photoelectricData.get(i + 10);
                    byte twoPenetrateDataL = photoelectricData.get(i + 11);
                    // check is an int XOR of sign-extended bytes; the boxed Byte at index 12 is
                    // unboxed and widened the same way, so the comparison agrees byte for byte.
                    int check = commandWord ^ dataLength ^ firstReflectionDataH ^ firstReflectionDataL
                            ^ twoReflectionDataH ^ twoReflectionDataL ^ firstPenetrateDataH ^ firstPenetrateDataL
                            ^ twoPenetrateDataH ^ twoPenetrateDataL;
                    if (photoelectricData.get(i + 1) == 0x55
                            && commandWord == 0x60
                            && dataLength == 8
                            && photoelectricData.get(i + 12) == check
                            && photoelectricData.get(i + 13) == (byte) 0xAA
                            && photoelectricData.get(i + 14) == (byte) 0xAA) {
                        //校验通过查询特征值
                        firstReflectionData.add(ByteUtil.byte2int(firstReflectionDataH) * 256 + ByteUtil.byte2int(firstReflectionDataL));
                        // byte2int values 1 and 44 give 1 * 256 + 44 = 300; the four lists grow
                        // together, one entry per valid frame.
                        twoReflectionData.add(ByteUtil.byte2int(twoReflectionDataH) * 256 + ByteUtil.byte2int(twoReflectionDataL));
                        firstPenetrateData.add(ByteUtil.byte2int(firstPenetrateDataH) * 256 + ByteUtil.byte2int(firstPenetrateDataL));
                        twoPenetrateData.add(ByteUtil.byte2int(twoPenetrateDataH) * 256 + ByteUtil.byte2int(twoPenetrateDataL));

                        // j only counts; index 0 is removed each time, 15 removals for the matched
                        // frame.
                        for (int j = i; j < i + 15; j++) {
                            photoelectricData.remove(0);
                        }

                        photoelectricDataLength = photoelectricDataLength - 15;
                    } else {
                        // A failed check drops only the first byte, so a valid frame starting one
                        // byte later is still found.
                        photoelectricData.remove(0);
                        photoelectricDataLength = photoelectricDataLength - 1;
                    }
                } else {
                    photoelectricData.remove(0);
                    photoelectricDataLength = photoelectricDataLength - 1;
                }
            }
        }
        photoelectricDataList.add(firstReflectionData);
        photoelectricDataList.add(twoReflectionData);
        photoelectricDataList.add(firstPenetrateData);
        photoelectricDataList.add(twoPenetrateData);

        return photoelectricDataList;
    }

    /**
     * 超时请求重发处理
     *
     * @param repeatRequestCounts 指定重发请求次数
     * @param bytes               响应输入流
     * @param sendCode            指定发送的代码
     * @return 响应输入流
     * @throws IOException
     */
    private byte[] repeatRequestAndTimeoutProcessing(int repeatRequestCounts, byte[] bytes, byte[] sendCode) throws IOException {
        // Each attempt drains stale input, writes the request and polls up to TIME_OUT times 50 ms
        // apart; the first attempt that sees data reads once, up to bytes.length bytes, and
        // returns. With 2 attempts a silent printer costs about 1 s.
        boolean flag;
        for (int i = 0; i < repeatRequestCounts; i++) {
            bytes = clearCatch(bytes);
            flag = false;
            mOutputStream.write(sendCode);
            for (int j = 0; j < TIME_OUT; j++) {
                if (mInputStream.available() > 0) {
                    flag = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (flag) {
                // One read may hold only part of a reply, or more than one frame; callers search
                // whatever arrived for their patterns.
                mInputStream.read(bytes);
                return bytes;
            }
        }
        // After every attempt times out, the returned buffer holds no reply, so the callers'
        // pattern checks fail.
        return bytes;
    }

    /**
     * 超时请求重发处理
     *
     * @param bytes    响应输入流
     * @param sendCode 指定发送的代码
     * @return 响应输入流
     * @throws IOException
     */
    private byte[] repeatRequestAndTimeoutProcessing(byte[] bytes, byte[] sendCode) throws IOException {
        // Same steps as the counted overload with REPEAT_REQUEST_COUNTS attempts, so a silent
        // printer costs about 2.5 s.
        boolean flag;
        for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
            bytes = clearCatch(bytes);
            flag = false;
            mOutputStream.write(sendCode);
            for (int j = 0; j < TIME_OUT; j++) {
                if (mInputStream.available() > 0) {
                    flag = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (flag) {
                mInputStream.read(bytes);
                return bytes;
            }
        }
        return bytes;
    }

    /**
     * 发送打印数据
     *
     * @param printQuantity
     * @return
     */
    private Boolean sendData(int printQuantity) {
        // Sends the pages in sPrintBitmaps with the size commitJob stored; an IOException anywhere
        // gives false.
        try {
            Boolean isPrintSuccess = false;

            // Only device type 1 takes this path: each page is encoded once and then sent as a
            // full print exchange per copy, so 3 copies of 2 pages make 6 exchanges. The first
            // failed exchange stops both loops.
            if (sDeviceType == 1) {
                //条码打印机数据发送
                boolean isBreak = false;
                int printBitmapsLength = sPrintBitmaps.size();
                for (int i = 0; i < printBitmapsLength; i++) {

                    // Each page starts a new run because pointProcessing set sLastLine to null at
                    // the last row of the page before.
                    List<List<List<Byte>>> printData = processingData(sPrintBitmaps.get(i), (int) mCommitJobWidth, (int) mCommitJobHeight);
                    for (int j = 0; j < printQuantity; j++) {
                        isPrintSuccess = sendData((int) mCommitJobHeight, printData);
                        if (!isPrintSuccess) {
                            isBreak = true;
                            break;
                        }
                    }
                    if (isBreak) {
                        break;
                    }
                }
            } else {
                //标签打印机数据发送
                isCancelJob = false;
                // isCancelJob was cleared on the line above so that a cancel left over from an
                // earlier page does not stop this one.
                int printBitmapsLength = sPrintBitmaps.size();
                for (int i = 0; i < printBitmapsLength; i++) {
                    if (isCancelJob) {
                        break;
                    }
                    List<List<List<Byte>>> printData = processingData(sPrintBitmaps.get(i), (int) mCommitJobWidth, (int) mCommitJobHeight);
                    // The copy count travels inside the exchange, so the printer repeats the page
                    // and it is sent only once.
                    isPrintSuccess = sendData((int) mCommitJobHeight, printData, printQuantity);
                    if (!isPrintSuccess) {
                        break;
                    }
                    // The loop ends after the first page in every case, so one call sends one
                    // page. A successful send starts a progress thread that reads copy counts
                    // after this method has already returned true.
                    mReceivePrintTimesDataThread = new ReceivePrintTimesDataThread(isPrintSuccess);
                    mReceivePrintTimesDataThread.start();
                    break;
                }
            }
            return isPrintSuccess;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 接收剩余打印份数数据线程
     */
    public class ReceivePrintTimesDataThread extends Thread {

        /**
         * Reads copy-count frames after sendData has returned. Any other request made in the
         * meantime waits in clearCatch until this thread ends.
         */
        boolean printSuccess;
        // The job's total when this page was committed; a later commit or startJob changes
        // printCopies.
        final int copies = printCopies;

        public ReceivePrintTimesDataThread(boolean printSuccess) {
            this.printSuccess = printSuccess;
        }

        @Override
        public void run() {
            // Thread.run without a target does nothing; the work is the code after it.
            super.run();
            try {
                if (waitReceivePrintTimesData(printSuccess, copies) && mPrintCallBack != null) {
                    // Called only on full completion, with mPrintCallBack set. Timeouts and
                    // errors are reported inside waitReceivePrintTimesData.
                    mPrintCallBack.printPageCompleted();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 等待接收打印过程中剩余的打印张数
     *
     * @param isPrintSuccess
     * @return
     * @throws IOException
     */
    private Boolean waitReceivePrintTimesData(Boolean isPrintSuccess, int copies) throws IOException {
        // Reads progress frames until the printer reports copies, an abnormal frame arrives,
        // cancelJob sets isCancelJob, or the input stays empty too long.
        while (!isCancelJob) {
            int count = 0;
            int timeout = 0;
            // Waits up to 100 polls of 20 ms, about 2 s, for any input to arrive.
            while (count == 0) {
                count = mInputStream.available();
                try {
                    if (++timeout <= 100) {
                        Thread.sleep(20);
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Silence reports pageNumberReceivingTimeout and returns false, which ends the thread
            // without printPageCompleted.
            if (count == 0) {
                if (mPrintCallBack != null) {
                    mPrintCallBack.pageNumberReceivingTimeout();
                }
                isPrintSuccess = false;
                return isPrintSuccess;
            }
            // Reads up to 20 bytes; a progress frame split across two reads is not matched and the
            // loop waits for the next one.
            byte[] bytes = new byte[20];
            mInputStream.read(bytes);

            //电量变化检测
            electricityChangeCheck(bytes);

            // Any of the eight abnormal frames is reported through mCallBack and ends the wait
            // with false.
            if (isContainData(bytes, generateAbnormalResponse(0))) {
                mCallBack.onAbnormalResponse(0);
                isPrintSuccess = false;
                break;
            } else if (isContainData(bytes, generateAbnormalResponse(1))) {
                mCallBack.onAbnormalResponse(1);
                isPrintSuccess = false;
                break;
            } else if (isContainData(bytes, generateAbnormalResponse(2))) {
                mCallBack.onAbnormalResponse(2);
                isPrintSuccess = false;
                break;
            } else if (isContainData(bytes, generateAbnormalResponse(3))) {
                mCallBack.onAbnormalResponse(3);
                isPrintSuccess = false;
                break;
            } else if (isContainData(bytes, generateAbnormalResponse(4))) {
                mCallBack.onAbnormalResponse(4);
                isPrintSuccess = false;
                break;
            } else if (isContainData(bytes, generateAbnormalResponse(5))) {
                mCallBack.onAbnormalResponse(5);
                isPrintSuccess = false;
                break;
            } else if (isContainData(bytes, generateAbnormalResponse(6))) {
                mCallBack.onAbnormalResponse(6);
                isPrintSuccess = false;
                break;
            } else if (isContainData(bytes, generateAbnormalResponse(7))) {
                mCallBack.onAbnormalResponse(7);
                isPrintSuccess = false;
                break;
            } else {
                // -1 means no progress frame was found in this read; it is not reported and the
                // loop reads again.
                int receivePrintQuantity = checkPrintQuantity(bytes);
                if (mPrintCallBack != null) {
                    if (receivePrintQuantity != -1) {
                        //发送剩余打印份数回调
                        mPrintCallBack.printProgress(receivePrintQuantity);
                    }
                    // Done when the printer's count reaches copies, the running total over this
                    // job's commitJob calls up to this page.
                    if (receivePrintQuantity == copies) {
                        return isPrintSuccess;
                    }
                } else if (receivePrintQuantity == copies) {
                    return isPrintSuccess;
                }
            }
        }
        // Reached after a cancel or an abnormal frame, both of which give false.
        return false;
    }

    /**
     * 检测指定打印张数
     *
     * @param sources
     * @return
     */
    private int checkPrintQuantity(byte[] sources) {
        // Scans for a 9-byte frame: two 0x55 bytes, command 0xE0, length 2, count high and low,
        // the XOR of bytes 2 to 5, two 0xAA bytes. The scan continues past a match, so the last
        // valid frame in the buffer wins; byte2int values 1 and 44 give 300. Returns -1 when none
        // is found.
        int receivePrintQuantity = -1;
        int sourcesLength = sources.length;
        if (sourcesLength != 0) {
            for (int i = 0; i < sourcesLength; i++) {
                //查询特征值A
                if (sources[i] == 0x55 && i + 9 <= sourcesLength) {
                    if (sources[i + 1] == 0x55
                            && sources[i + 2] == (byte) 0xE0
                            && sources[i + 3] == 0x02
                            && sources[i + 6] == (sources[i + 2] ^ sources[i + 3] ^ sources[i + 4] ^ sources[i + 5])
                            && sources[i + 7] == (byte) 0xAA
                            && sources[i + 8] == (byte) 0xAA) {
                        //校验通过
                        receivePrintQuantity = ByteUtil.byte2int(sources[i + 4]) * 256 + ByteUtil.byte2int(sources[i + 5]);
                    }
                }
            }
        }
        return receivePrintQuantity;
    }

    /**
     * 发送打印数据（标签打印机）
     *
     * @param height
     * @param printData
     * @param printQuantity 打印份数
     * @return
     * @throws IOException
     */
    private Boolean sendData(int height, List<List<List<Byte>>> printData, int printQuantity) throws IOException {
        // Resets the block index so the first 200-row check expects row 199.
        mNumberOfCheck200 = 1;
        boolean flag;
        boolean answer = false;
        byte[] bytes = new byte[20];
        //请求打印
        for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
            // Print request: a refusal waits 500 ms and retries, any other unexpected reply goes
            // to exceptionHanding and ends the attempts, and silence retries until five attempts
            // are spent.
            bytes = clearCatch(bytes);
            flag = false;
            mOutputStream.write(Constant.REQUEST_PRINT);
            for (int j = 0; j < TIME_OUT; j++) {
                if (mInputStream.available() > 0) {
                    flag = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (flag) {
                mInputStream.read(bytes);
                //解析允许打印
                answer = isContainData(bytes, Constant.ALLOW_PRINTING);
                if (answer) {
                    break;
                } else {
                    if (isContainData(bytes, Constant.REFUSE_PRINTING)) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //异常响应处理
                        exceptionHanding(bytes);
                        break;
                    }
                }
            }
        }
        if (answer) {
            answer = false;
            // The page height goes in two bytes: 450 rows give 1 and 194, with checksum 0x13 ^
            // 0x02 ^ 0x01 ^ 0xC2 = 0xD2.
            byte pageH = (byte) (height / 256);
            byte pageL = (byte) (height % 256);
            // 发送页高
            byte[] pageHeight = new byte[]{0x55, 0x55, 0x13, 0x02, pageH, pageL, (byte) (0x13 ^ 0x02 ^ pageH ^ pageL), (byte) 0xAA, (byte) 0xAA};
            bytes = new byte[20];
            try {
                for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
                    bytes = clearCatch(bytes);
                    flag = false;
                    mOutputStream.write(pageHeight);
                    for (int j = 0; j < TIME_OUT; j++) {
                        if (mInputStream.available() > 0) {
                            flag = true;
                            break;
                        }
                        Thread.sleep(50);
                    }
                    if (flag) {
                        mInputStream.read(bytes);
                        //解析发送页高
                        answer = isContainData(bytes, Constant.RECEIVED_PAGE_HEIGHT);
                        // Any reply other than the height acknowledgement waits 500 ms before the
                        // next attempt. An InterruptedException ends the loop with answer as it
                        // stood.
                        if (answer) {
                            break;
                        } else {
                            Thread.sleep(500);
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (answer) {
                answer = false;
                bytes = new byte[20];
                //发送打印份数
                for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
                    bytes = clearCatch(bytes);
                    flag = false;
                    // The acknowledgement is a fixed frame that does not echo the count, so any
                    // count is confirmed by the same reply.
                    mOutputStream.write(generateSendPrintQuantity(printQuantity, 0));
                    for (int j = 0; j < TIME_OUT; j++) {
                        if (mInputStream.available() > 0) {
                            flag = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (flag) {
                        mInputStream.read(bytes);
                        //解析发送打印份数特征值
                        answer = isContainData(bytes, generateSendPrintQuantity(printQuantity, 1));
                        if (answer) {
                            break;
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            if (answer) {
                // Blocks follow processingData's split: 450 rows give 3 blocks covering rows 0 to
                // 199, 200 to 399 and 400 to 449.
                if (height > 0) {
                    int sendTimes = 0;
                    if (height % 200 == 0) {
                        sendTimes = height / 200;
                    } else {
                        sendTimes = (height / 200) + 1;
                    }
                    // A single block has no intermediate check; a page of exactly 200 rows still
                    // waits for its block check before the end-page check.
                    if (sendTimes == 1) {
                        //直接发送（不需要发送200行开始打印检查标识）
                        sendData(printData.get(0));//发送打印数据
                        if (height % 200 == 0) {
                            return checkResponseData(3) && checkResponseData(1);
                        } else {
                            return checkResponseData(1);
                        }
                    } else {
                        // Every block but the last must pass its 200-row check before the next is
                        // sent; a failed check abandons the page with false.
                        for (int i = 0; i < sendTimes - 1; i++) {
                            sendData(printData.get(i));//发送打印数据
                            boolean checkData200 = false;
                            checkData200 = checkResponseData(3);//校验是否是200行结尾
                            if (checkData200) {
                                mNumberOfCheck200++;
                                continue;
                            } else {
                                return false;
                            }
                        }
                        sendData(printData.get(sendTimes - 1));//发送打印数据
                        // When the height is a multiple of 200 the last block ends on a boundary
                        // and gets its check too; && skips the end-page check if that check fails.
                        if (height % 200 == 0) {
                            return checkResponseData(3) && checkResponseData(1);
                        } else {
                            return checkResponseData(1);
                        }
                    }
                } else {
                    return false;
                }

            }
        }
        return false;
    }

    /**
     * 发送打印数据（条码打印机用）
     *
     * @param height
     * @param printData
     * @return
     * @throws IOException
     */
    private Boolean sendData(int height, List<List<List<Byte>>> printData) throws IOException {
        // Same exchange as the label version without the copy count, which is why sendData(int)
        // repeats it once per copy.
        mNumberOfCheck200 = 1;
        boolean flag;
        boolean answer = false;
        byte[] bytes = new byte[20];
        //请求打印
        for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
            // This request loop reads without calling clearCatch first, so any bytes already
            // waiting are taken as the reply.
            flag = false;
            mOutputStream.write(Constant.REQUEST_PRINT);
            for (int j = 0; j < TIME_OUT; j++) {
                if (mInputStream.available() > 0) {
                    flag = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (flag) {
                mInputStream.read(bytes);
                //解析允许打印
                answer = isContainData(bytes, Constant.ALLOW_PRINTING);
                if (answer) {
                    break;
                } else {
                    // A refusal or an unrecognised reply waits 500 ms and retries; only the eight
                    // abnormal frames stop the attempts early.
                    if (isContainData(bytes, Constant.REFUSE_PRINTING)) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //异常拒绝
                        if (isContainData(bytes, generateAbnormalResponse(0))) {
                            mCallBack.onAbnormalResponse(0);
                            break;
                        } else if (isContainData(bytes, generateAbnormalResponse(1))) {
                            mCallBack.onAbnormalResponse(1);
                            break;
                        } else if (isContainData(bytes, generateAbnormalResponse(2))) {
                            mCallBack.onAbnormalResponse(2);
                            break;
                        } else if (isContainData(bytes, generateAbnormalResponse(3))) {
                            mCallBack.onAbnormalResponse(3);
                            break;
                        } else if (isContainData(bytes, generateAbnormalResponse(4))) {
                            mCallBack.onAbnormalResponse(4);
                            break;
                        } else if (isContainData(bytes, generateAbnormalResponse(5))) {
                            mCallBack.onAbnormalResponse(5);
                            break;
                        } else if (isContainData(bytes, generateAbnormalResponse(6))) {
                            mCallBack.onAbnormalResponse(6);
                            break;
                        } else if (isContainData(bytes, generateAbnormalResponse(7))) {
                            mCallBack.onAbnormalResponse(7);
                            break;
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        if (answer) {
            // 发送页高
            byte pageH = (byte) (height / 256);
            byte pageL = (byte) (height % 256);
            // Same height frame as the label path: 450 rows are sent as 1 and 194.
            byte[] pageHeight = new byte[]{0x55, 0x55, 0x13, 0x02, pageH, pageL, (byte) (0x13 ^ 0x02 ^ pageH ^ pageL), (byte) 0xAA, (byte) 0xAA};
            bytes = new byte[20];
            try {
                for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
                    bytes = clearCatch(bytes);
                    flag = false;
                    mOutputStream.write(pageHeight);
                    for (int j = 0; j < TIME_OUT; j++) {
                        if (mInputStream.available() > 0) {
                            flag = true;
                            break;
                        }
                        Thread.sleep(50);
                    }
                    if (flag) {
                        mInputStream.read(bytes);
                        //解析发送页高
                        answer = isContainData(bytes, Constant.RECEIVED_PAGE_HEIGHT);
                        if (answer) {
                            break;
                        } else {
                            Thread.sleep(500);
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (answer) {
                if (height > 0) {
                    int sendTimes = 0;
                    if (height % 200 == 0) {
                        sendTimes = height / 200;
                    } else {
                        sendTimes = (height / 200) + 1;
                    }

                    // printStart is reported before the end-page check in both branches, even when
                    // the block check of a 200-row page fails; the end-page check then decides the
                    // result.
                    if (sendTimes == 1) {
                        //直接发送（不需要发送200行开始打印检查标识）
                        sendData(printData.get(0));//发送打印数据
                        if (height % 200 == 0 && checkResponseData(3)) {
                            if (mPrintCallBack != null) {
                                mPrintCallBack.printStart();
                            }
                            return checkResponseData(1);
                        }
                        if (mPrintCallBack != null) {
                            mPrintCallBack.printStart();
                        }
                        return checkResponseData(1);
                    } else {
                        for (int i = 0; i < sendTimes - 1; i++) {
                            sendData(printData.get(i));//发送打印数据
                            boolean checkData200 = false;
                            checkData200 = checkResponseData(3);//校验是否是200行结尾
                            if (checkData200) {
                                // printStart is reported once, after the first block's check
                                // passes and before the remaining blocks are sent.
                                if (i == 0) {
                                    if (mPrintCallBack != null) {
                                        mPrintCallBack.printStart();
                                    }
                                }
                                mNumberOfCheck200++;
                                continue;
                            } else {
                                return false;
                            }
                        }
                        sendData(printData.get(sendTimes - 1));//发送打印数据
                        // The end-page check runs whether or not the final block check passes;
                        // both branches return its result.
                        if (height % 200 == 0 && checkResponseData(3)) {
                            return checkResponseData(1);
                        }
                        return checkResponseData(1);
                    }
                } else {
                    return false;
                }

            }
        }
        return false;
    }

    /**
     * 发送打印数据
     *
     * @param printData
     * @throws IOException
     */
    private void sendData(List<List<Byte>> printData) throws IOException {
        try {
            // Each entry is one encoded row frame, written in a single write with a 1 ms pause
            // after it. An interrupt ends the loop and the method returns normally with the rest
            // unsent.
            int printDataSize = printData.size();
            for (int j = 0; j < printDataSize; j++) {
                int rowDataSize = printData.get(j).size();
                byte[] data = new byte[rowDataSize];
                for (int i = 0; i < rowDataSize; i++) {
                    data[i] = printData.get(j).get(i);
                }
                mOutputStream.write(data);
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 异常处理
     *
     * @param bytes
     */
    private void exceptionHanding(byte[] bytes) {
        // Reports the first of the eight abnormal frames found, so at most one callback; anything
        // else is ignored.
        if (isContainData(bytes, generateAbnormalResponse(0))) {
            mCallBack.onAbnormalResponse(0);
        } else if (isContainData(bytes, generateAbnormalResponse(1))) {
            mCallBack.onAbnormalResponse(1);
        } else if (isContainData(bytes, generateAbnormalResponse(2))) {
            mCallBack.onAbnormalResponse(2);
        } else if (isContainData(bytes, generateAbnormalResponse(3))) {
            mCallBack.onAbnormalResponse(3);
        } else if (isContainData(bytes, generateAbnormalResponse(4))) {
            mCallBack.onAbnormalResponse(4);
        } else if (isContainData(bytes, generateAbnormalResponse(5))) {
            mCallBack.onAbnormalResponse(5);
        } else if (isContainData(bytes, generateAbnormalResponse(6))) {
            mCallBack.onAbnormalResponse(6);
        } else if (isContainData(bytes, generateAbnormalResponse(7))) {
            mCallBack.onAbnormalResponse(7);
        }
    }

    /**
     * 发送校验数据
     *
     * @param type //type: 1.结束打印检查标识 | 2.结束打印检查命令 | 3.200行一次检查 | 其他.结束打印
     * @throws IOException
     */
    private boolean checkResponseData(int type) throws IOException {
        // Each case writes or waits for one frame and returns whether the expected reply arrived;
        // the retry loops make REPEAT_REQUEST_COUNTS attempts, each waiting up to about 500 ms.
        List<Byte> byteList = new ArrayList<>();
        boolean flag;
        boolean answer = false;
        byte[] bytes = new byte[20];
        switch (type) {
            // End-page frame: command 0xE3, data 1, checksum 0xE3 ^ 0x01 ^ 0x01 = 0xE3. It is
            // written one byte at a time and the input is not drained first, so a late reply to
            // the previous block can be read here.
            case 1:
                //结束打印检查标识
                byteList.clear();
                byteList.add((byte) 0x55);
                byteList.add((byte) 0x55);
                byteList.add((byte) 0xE3);
                byteList.add((byte) 0x01);
                byteList.add((byte) 0x01);
                byteList.add((byte) 0xE3);
                byteList.add((byte) 0xAA);
                byteList.add((byte) 0xAA);
                try {
                    for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
                        flag = false;
                        bytes = new byte[20];
                        for (byte data : byteList) {
                            mOutputStream.write(data);
                        }
                        for (int j = 0; j < TIME_OUT; j++) {
                            if (mInputStream.available() > 0) {
                                flag = true;
                                break;
                            }
                            Thread.sleep(50);
                        }
                        if (flag) {
                            mInputStream.read(bytes);
                            answer = isContainData(bytes, Constant.END_PAGE);
                            if (answer) {
                                return answer;
                            } else {
                                // A refusal or an unrecognised reply waits 500 ms and sends again;
                                // an abnormal frame is reported and ends with false.
                                if (isContainData(bytes, Constant.REFUSE_END_PAGE)) {
                                    Thread.sleep(500);
                                } else {
                                    if (isContainData(bytes, generateAbnormalResponse(0))) {
                                        mCallBack.onAbnormalResponse(0);
                                        return answer;
                                    } else if (isContainData(bytes, generateAbnormalResponse(1))) {
                                        mCallBack.onAbnormalResponse(1);
                                        return answer;
                                    } else if (isContainData(bytes, generateAbnormalResponse(2))) {
                                        mCallBack.onAbnormalResponse(2);
                                        return answer;
                                    } else if (isContainData(bytes, generateAbnormalResponse(3))) {
                                        mCallBack.onAbnormalResponse(3);
                                        return answer;
                                    } else if (isContainData(bytes, generateAbnormalResponse(4))) {
                                        mCallBack.onAbnormalResponse(4);
                                        return answer;
                                    } else if (isContainData(bytes, generateAbnormalResponse(5))) {
                                        mCallBack.onAbnormalResponse(5);
                                        return answer;
                                    } else if (isContainData(bytes, generateAbnormalResponse(6))) {
                                        mCallBack.onAbnormalResponse(6);
                                        return answer;
                                    } else if (isContainData(bytes, generateAbnormalResponse(7))) {
                                        mCallBack.onAbnormalResponse(7);
                                        return answer;
                                    } else {
                                        Thread.sleep(500);
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            // End-print frame with command 0xF3, used by endJob. Any reply other than the allow
            // frame waits 500 ms and retries; five failures give false.
            case 2:
                //结束打印检查命令
                byteList.clear();
                byteList.add((byte) 0x55);
                byteList.add((byte) 0x55);
                byteList.add((byte) 0xF3);
                byteList.add((byte) 0x01);
                byteList.add((byte) 0x01);
                byteList.add((byte) 0xF3);
                byteList.add((byte) 0xAA);
                byteList.add((byte) 0xAA);
                for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
                    flag = false;
                    bytes = new byte[20];
                    bytes = clearCatch(bytes);
                    // Sized to the eight bytes in the list and filled from it, so the frame goes
                    // out in one write.
                    byte[] endPrint = new byte[8];
                    int byteListLength = byteList.size();
                    for (int k = 0; k < byteListLength; k++) {
                        endPrint[k] = byteList.get(k);
                    }
                    mOutputStream.write(endPrint);
                    for (int j = 0; j < TIME_OUT; j++) {
                        if (mInputStream.available() > 0) {
                            flag = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (flag) {
                        mInputStream.read(bytes);
                        //响应允许结束打印特征值
                        answer = isContainData(bytes, Constant.END_PRINT);
                        if (answer) {
                            return answer;
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            // Sends nothing at first: it waits up to about 500 ms for the check reply to the block
            // just sent, which must name row mNumberOfCheck200 * 200 - 1.
            case 3:
                //200行一次检查
                try {
                    flag = false;
                    for (int j = 0; j < TIME_OUT; j++) {
                        if (mInputStream.available() > 0) {
                            flag = true;
                            break;
                        }
                        Thread.sleep(50);
                    }
                    if (flag) {
                        mInputStream.read(bytes);
                        answer = isContainData(bytes, generateSendCheck200(mNumberOfCheck200, 0));
                        if (answer) {
                            return true;
                        } else {
                            // A reply with the failure byte resends the block's check frame
                            // (command 0x86) up to five times, 500 ms apart. It stops at success,
                            // keeps going on another failure, and gives false on any other reply.
                            if (isContainData(bytes, generateSendCheck200(mNumberOfCheck200, 1))) {
                                //发送数据不正确
                                //发送校验码
                                for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
                                    Thread.sleep(500);
                                    flag = false;
                                    byteList.clear();
                                    bytes = generateSendCheck200(mNumberOfCheck200, 3);
                                    mOutputStream.write(bytes);
                                    bytes = new byte[20];
                                    for (int j = 0; j < TIME_OUT; j++) {
                                        if (mInputStream.available() > 0) {
                                            flag = true;
                                            break;
                                        }
                                        Thread.sleep(50);
                                    }
                                    if (flag) {
                                        mInputStream.read(bytes);
                                        answer = isContainData(bytes, generateSendCheck200(mNumberOfCheck200, 0));
                                        if (answer) {
                                            return true;
                                        } else {
                                            if (isContainData(bytes, generateSendCheck200(mNumberOfCheck200, 1))) {
                                                continue;
                                            } else {
                                                exceptionHanding(bytes);
                                                return false;
                                            }
                                        }

                                    }
                                }
                                return false;
                            } else {
                                //异常拒绝
                                if (isContainData(bytes, generateAbnormalResponse(0))) {
                                    mCallBack.onAbnormalResponse(0);
                                    return false;
                                } else if (isContainData(bytes, generateAbnormalResponse(1))) {
                                    mCallBack.onAbnormalResponse(1);
                                    return false;
                                } else if (isContainData(bytes, generateAbnormalResponse(2))) {
                                    mCallBack.onAbnormalResponse(2);
                                    return false;
                                } else if (isContainData(bytes, generateAbnormalResponse(3))) {
                                    mCallBack.onAbnormalResponse(3);
                                    return false;
                                } else if (isContainData(bytes, generateAbnormalResponse(4))) {
                                    mCallBack.onAbnormalResponse(4);
                                    return false;
                                } else if (isContainData(bytes, generateAbnormalResponse(5))) {
                                    mCallBack.onAbnormalResponse(5);
                                    return false;
                                } else if (isContainData(bytes, generateAbnormalResponse(6))) {
                                    mCallBack.onAbnormalResponse(6);
                                    return false;
                                } else if (isContainData(bytes, generateAbnormalResponse(7))) {
                                    mCallBack.onAbnormalResponse(7);
                                    return false;
                                } else {
                                    // An unrecognised reply also resends the check frame. After
                                    // that only success, a failure reply (which waits and retries)
                                    // or an abnormal frame are recognised; anything else ends with
                                    // false.
                                    flag = false;
                                    for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
                                        byteList.clear();
                                        mOutputStream.write(generateSendCheck200(mNumberOfCheck200, 3));
                                        bytes = new byte[20];
                                        for (int j = 0; j < TIME_OUT; j++) {
                                            if (mInputStream.available() > 0) {
                                                flag = true;
                                                break;
                                            }
                                            Thread.sleep(50);
                                        }
                                        if (flag) {
                                            mInputStream.read(bytes);
                                            answer = isContainData(bytes, generateSendCheck200(mNumberOfCheck200, 0));
                                            if (answer) {
                                                return true;
                                            } else {
                                                if (isContainData(bytes, generateAbnormalResponse(0))) {
                                                    mCallBack.onAbnormalResponse(0);
                                                    return false;
                                                } else if (isContainData(bytes, generateAbnormalResponse(1))) {
                                                    mCallBack.onAbnormalResponse(1);
                                                    return false;
                                                } else if (isContainData(bytes, generateAbnormalResponse(2))) {
                                                    mCallBack.onAbnormalResponse(2);
                                                    return false;
                                                } else if (isContainData(bytes, generateAbnormalResponse(3))) {
                                                    mCallBack.onAbnormalResponse(3);
                                                    return false;
                                                } else if (isContainData(bytes, generateAbnormalResponse(4))) {
                                                    mCallBack.onAbnormalResponse(4);
                                                    return false;
                                                } else if (isContainData(bytes, generateAbnormalResponse(5))) {
                                                    mCallBack.onAbnormalResponse(5);
                                                    return false;
                                                } else if (isContainData(bytes, generateAbnormalResponse(6))) {
                                                    mCallBack.onAbnormalResponse(6);
                                                    return false;
                                                } else if (isContainData(bytes, generateAbnormalResponse(7))) {
                                                    mCallBack.onAbnormalResponse(7);
                                                    return false;
                                                } else {
                                                    if (isContainData(bytes, generateSendCheck200(mNumberOfCheck200, 1))) {
                                                        //发送数据不正确
                                                        Thread.sleep(500);
                                                    } else {
                                                        return false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    return false;

                                }
                            }
                        }
                    } else {
                        // No reply at all: the check frame is sent up to five times, and a reply
                        // other than success or failure is passed to exceptionHanding.
                        for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
                            byteList.clear();
                            mOutputStream.write(generateSendCheck200(mNumberOfCheck200, 3));
                            bytes = new byte[20];
                            for (int j = 0; j < TIME_OUT; j++) {
                                if (mInputStream.available() > 0) {
                                    flag = true;
                                    break;
                                }
                                Thread.sleep(50);
                            }
                            if (flag) {
                                mInputStream.read(bytes);
                                answer = isContainData(bytes, generateSendCheck200(mNumberOfCheck200, 0));
                                if (answer) {
                                    return true;
                                } else if (!isContainData(bytes, generateSendCheck200(mNumberOfCheck200, 1))) {
                                    exceptionHanding(bytes);
                                    return false;
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
                return false;
            // Sends the same end-print frame as case 2, byte by byte, but compares the reply with
            // StreamUtils.isEqual instead of the substring search.
            default:
                //结束打印
                byteList.clear();
                byteList.add((byte) 0x55);
                byteList.add((byte) 0x55);
                byteList.add((byte) 0xF3);
                byteList.add((byte) 0x01);
                byteList.add((byte) 0x01);
                byteList.add((byte) 0xF3);
                byteList.add((byte) 0xAA);
                byteList.add((byte) 0xAA);
                for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
                    flag = false;
                    bytes = new byte[20];
                    bytes = clearCatch(bytes);
                    for (byte data : byteList) {
                        mOutputStream.write(data);
                    }
                    for (int j = 0; j < TIME_OUT; j++) {
                        if (mInputStream.available() > 0) {
                            flag = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (flag) {
                        mInputStream.read(bytes);
                        answer = StreamUtils.isEqual(Constant.END_PRINT, bytes);
                        if (answer) {
                            return answer;
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
        }
        return answer;
    }

    /**
     * 特征值校验
     *
     * @param sources 数据源
     * @param src     样本数据
     * @return 是否包含
     */
    private boolean isContainData(byte[] sources, byte[] src) {
        // Substring search for src in sources. A match must lie fully inside sources, and an empty
        // array on either side never matches. Because the search covers the whole buffer, a reply
        // still matches when other frames share the same read.
        int sourcesLength = sources.length;
        int srcLength = src.length;
        if (sourcesLength != 0 && srcLength != 0) {
            for (int i = 0; i < sourcesLength; i++) {
                if (sources[i] == src[0] && i + srcLength <= sourcesLength) {
                    int j = 1;
                    while (j < srcLength) {
                        if (sources[i + j] != src[j]) {
                            break;
                        }
                        j++;
                    }
                    if (j == srcLength) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 打印数据处理
     *
     * @param bitmap
     * @param width
     * @param height
     * @return List<List < Byte>>打印数据
     */
    protected List<List<List<Byte>>> processingData(Bitmap bitmap, int width, int height) {

        // Splits the page into blocks of 200 rows and encodes each row through pointProcessing;
        // each block's list holds the frames of its rows. A height of 0 or less gives an empty
        // list.
        List<List<List<Byte>>> printData = new ArrayList<>();

        if (height > 0) {
            int sendTimes = 0;
            // The block count is height / 200 rounded up: 400 rows give 2 blocks, 450 give 3.
            if (height % 200 == 0) {
                sendTimes = height / 200;
            } else {
                sendTimes = (height / 200) + 1;
            }
            if (sendTimes == 1) {
                List<List<Byte>> byteList = new ArrayList<>();
                for (int i = 0; i < height; i++) {
                    List<List<Byte>> byteListNow = pointProcessing(bitmap, i, width, height);
                    int byteListNowSize = byteListNow.size();
                    for (int j = 0; j < byteListNowSize; j++) {
                        byteList.add(byteListNow.get(j));
                    }
                }
                printData.add(byteList);
            } else {
                for (int i = 0; i < sendTimes - 1; i++) {
                    List<List<Byte>> byteList = new ArrayList<>();
                    // Block i covers rows i * 200 to i * 200 + 199; the last block takes whatever
                    // rows are left.
                    for (int j = i * 200; j <= i * 200 + 199; j++) {
                        List<List<Byte>> byteListNow = pointProcessing(bitmap, j, width, height);
                        int byteListNowSize = byteListNow.size();
                        for (int k = 0; k < byteListNowSize; k++) {
                            byteList.add(byteListNow.get(k));
                        }
                    }
                    printData.add(byteList);
                }
                List<List<Byte>> byteList = new ArrayList<>();
                for (int i = (sendTimes - 1) * 200; i < height; i++) {
                    List<List<Byte>> byteListNow = pointProcessing(bitmap, i, width, height);
                    int byteListNowSize = byteListNow.size();
                    for (int j = 0; j < byteListNowSize; j++) {
                        byteList.add(byteListNow.get(j));
                    }
                }
                printData.add(byteList);
            }
            return printData;
        }
        return printData;
    }

    /**
     * 打印点数据处理
     *
     * @param bitmap
     * @param row
     * @param width
     * @param height
     * @return
     */
    private static List<List<Byte>> pointProcessing(Bitmap bitmap, int row, int width, int height) {

        // Gets the row's point lists from BitmapUtils and keeps the first one as blackList for
        // comparing rows.
        List<List<BitmapUtils.ImageData>> grayPointInLine = BitmapUtils.getGrayPointInLine(bitmap, width, row);
        List<BitmapUtils.ImageData> blackList = grayPointInLine.get(0);

        List<List<Byte>> data = new ArrayList<>();

        // No run is open: this row starts one, and nothing is emitted yet.
        if (sLastLine == null) {
            sLastGrayPointInLine = new ArrayList<>();
            sLastGrayPointInLine = grayPointInLine;
            sLastLine = new ArrayList<>();
            sLastLine = blackList;
            sReCount = 1;
            sRow = row;
        } else {
            // Same size and containsAll count as an identical row and extend the run; whether two
            // points are equal is decided by ImageData.
            if (blackList.size() == sLastLine.size() && blackList.containsAll(sLastLine)) {
                sReCount++;
            } else {
                // A different row closes the previous run: its frame is built from the run's start
                // row and sReCount before the count is reset. For rows 0 to 9 identical and row 10
                // different, row 10 emits one frame for row 0 with count 10.
                List<Byte> list = dealRowBtPostData(sRow, sLastGrayPointInLine, sLastLine);
                sLastGrayPointInLine = new ArrayList<>();
                sLastGrayPointInLine = grayPointInLine;
                sLastLine = new ArrayList<>();
                sLastLine = blackList;
                sReCount = 1;
                sRow = row;
                data.add(list);

                // If the new row is itself a block end or the page's last row, its one-row run is
                // emitted at once and closed.
                boolean isLastLineOrCheck200 = (row % 200 == 199) || (row == height - 1);
                if (isLastLineOrCheck200) {
                    List<Byte> listCheck200 = dealRowBtPostData(sRow, sLastGrayPointInLine, sLastLine);
                    sLastLine = null;
                    data.add(listCheck200);
                }
                return data;
            }
        }

        // At row 199 of each block and at the last row, the open run is emitted and closed. Runs
        // therefore never cross blocks and count at most 200 rows, which fits the one-byte repeat
        // field.
        boolean isLastLineOrCheck200 = (row % 200 == 199) || (row == height - 1);
        if (isLastLineOrCheck200) {
            List<Byte> list = dealRowBtPostData(sRow, sLastGrayPointInLine, sLastLine);
            sLastLine = null;
            data.add(list);
        }

        return data;
    }

    /**
     * 处理指令拼接发送数据
     *
     * @param row
     * @param grayPointInLine
     * @param blackList
     * @return
     */
    private static List<Byte> dealRowBtPostData(int row, List<List<BitmapUtils.ImageData>> grayPointInLine, List<BitmapUtils.ImageData> blackList) {
        // pointH, pointL and pointM are the sizes of lists 2, 3 and 4 of the row's point lists,
        // each sent as one byte.
        int pointH = grayPointInLine.get(2).size();
        int pointL = grayPointInLine.get(3).size();
        int pointM = grayPointInLine.get(4).size();
        // The start row goes in two bytes: row 300 is sent as 1 and 44.
        byte rowH = (byte) (row / 256);
        byte rowL = (byte) (row % 256);
        List<Byte> byteList = new ArrayList<>();

        // Rows with fewer black points than this use the coordinate frame: 36 by default, 6 when
        // sDeviceType is 2.
        int mode4Point = 36;
        if (sDeviceType == 2) {
            mode4Point = 6;
        }

        // No black points: a frame with command 0x84 and length 3 carrying only the start row and
        // the repeat count.
        if (blackList.size() == 0) {
            //H) 指定位置重复当前行数据
            int repeatCount = sReCount;
            int length = 3;
            byteList.add((byte) 0x55);
            byteList.add((byte) 0x55);
            byteList.add((byte) 0x84);
            byteList.add((byte) length);
            byteList.add(rowH);
            byteList.add(rowL);
            byteList.add((byte) repeatCount);
            // For row 0 repeated 5 times: 0x84 ^ 3 ^ 0 ^ 0 ^ 5 = 0x82.
            int result = (0x84 ^ length ^ rowH ^ rowL ^ repeatCount);
            byteList.add((byte) result);
            byteList.add((byte) 0xAA);
            byteList.add((byte) 0xAA);
            return byteList;
        }
        if (blackList.size() < mode4Point) {
            //D) 多个坐标公式运算压缩传输
            byte[] pointByCoordinates = DataUtils.getPointByCoordinates(blackList);
            int repeatCount = sReCount;
            // Length counts the six fixed bytes (row high and low, three point counts, repeat)
            // plus the coordinate bytes from DataUtils, cast to one byte.
            int length = 6 + pointByCoordinates.length;
            byteList.add((byte) 0x55);
            byteList.add((byte) 0x55);
            byteList.add((byte) 0x83);
            byteList.add((byte) length);
            byteList.add(rowH);
            byteList.add(rowL);
            byteList.add((byte) pointH);
            byteList.add((byte) pointL);
            byteList.add((byte) pointM);
            byteList.add((byte) repeatCount);
            int result = (0x83 ^ length ^ rowH ^ rowL ^ pointH ^ pointL ^ pointM ^ repeatCount);
            int pointByCoordinatesLength = pointByCoordinates.length;
            for (int i = 0; i < pointByCoordinatesLength; i++) {
                byteList.add(pointByCoordinates[i]);
                // The checksum uses int arithmetic on sign-extended bytes; the final cast keeps
                // the XOR of the low eight bits.
                result = result ^ pointByCoordinates[i];
            }
            byteList.add((byte) result);
            byteList.add((byte) 0xAA);
            byteList.add((byte) 0xAA);
            return byteList;
        }
        //C) 固定长度数据串压缩传输
        byte[] pointByCoordinates = DataUtils.getPointByData(grayPointInLine.get(1));
        // Rows at or above the threshold use a frame with command 0x85 whose data comes from list
        // 1 through DataUtils and ByteUtil, one byte per entry taken from element 3 of
        // int2ByteArray.
        List<Integer> pointInteger = ByteUtil.getString(pointByCoordinates);
        int repeatCount = sReCount;
        int length = 6 + pointInteger.size();
        // The checksum starts from the fixed bytes before the data is appended and takes in each
        // data byte as it is added.
        int result = (0x85 ^ length ^ rowH ^ rowL ^ pointH ^ pointL ^ pointM ^ repeatCount);
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x55);
        byteList.add((byte) 0x85);
        byteList.add((byte) length);
        byteList.add(rowH);
        byteList.add(rowL);
        byteList.add((byte) pointH);
        byteList.add((byte) pointL);
        byteList.add((byte) pointM);
        byteList.add((byte) repeatCount);
        int pointIntegerSize = pointInteger.size();
        for (int i = 0; i < pointIntegerSize; i++) {
            byteList.add(ByteUtil.int2ByteArray(pointInteger.get(i))[3]);
            result = result ^ ByteUtil.int2ByteArray(pointInteger.get(i))[3];
        }
        byteList.add((byte) result);
        byteList.add((byte) 0xAA);
        byteList.add((byte) 0xAA);
        return byteList;
    }

    /**
     * PageStartNumber 发送打印份数
     *
     * @param printQuantity 打印份数
     * @param type          //操作事件 0.发送打印份数 其他.等待打印机返回是否设置成功
     * @return
     */
    private static byte[] generateSendPrintQuantity(int printQuantity, int type) {
        // Type 0 builds the 9-byte count frame; 3 copies give 0 and 3 with checksum 0x15 ^ 0x02 ^
        // 0x00 ^ 0x03 = 0x14. Any other type builds the fixed acknowledgement, command 0x16 and
        // data 1, that the printer must return.
        byte[] sendPrintQuantity;
        if (type == 0) {
            sendPrintQuantity = new byte[9];
            sendPrintQuantity[0] = 0x55;
            sendPrintQuantity[1] = 0x55;
            sendPrintQuantity[2] = 0x15;
            sendPrintQuantity[3] = 0x02;
            // The count goes in two bytes, so 256 copies are sent as 1 and 0 and counts above
            // 65535 wrap.
            byte printQuantityH = (byte) (printQuantity / 256);
            byte printQuantityL = (byte) (printQuantity % 256);
            sendPrintQuantity[4] = printQuantityH;
            sendPrintQuantity[5] = printQuantityL;
            sendPrintQuantity[6] = (byte) (sendPrintQuantity[2] ^ sendPrintQuantity[3] ^ sendPrintQuantity[4] ^ sendPrintQuantity[5]);
            sendPrintQuantity[7] = (byte) 0xAA;
            sendPrintQuantity[8] = (byte) 0xAA;
        } else {
            sendPrintQuantity = new byte[8];
            sendPrintQuantity[0] = 0x55;
            sendPrintQuantity[1] = 0x55;
            sendPrintQuantity[2] = 0x16;
            sendPrintQuantity[3] = 0x01;
            sendPrintQuantity[4] = 0x01;
            sendPrintQuantity[5] = (byte) (sendPrintQuantity[2] ^ sendPrintQuantity[3] ^ sendPrintQuantity[4]);
            sendPrintQuantity[6] = (byte) 0xAA;
            sendPrintQuantity[7] = (byte) 0xAA;
        }
        return sendPrintQuantity;
    }

    /**
     * 构建 200 行打印数据校验码
     *
     * @param sendTimes
     * @param type      1.校验码检验失败 | 0.校验码检验成功 | 3.发送校验码
     * @return
     */
    private byte[] generateSendCheck200(int sendTimes, int type) {

        // Type 3 builds the check frame sent to the printer, with command 0x86. Types 0 and 1
        // build the expected success and failure replies, with command 0xD3, which differ only in
        // byte 6.
        byte[] sendCheck200 = new byte[10];
        sendCheck200[0] = 0x55;
        sendCheck200[1] = 0x55;

        if (type == 3) {
            sendCheck200[2] = (byte) 0x86;
            sendCheck200[3] = 0x03;
        } else {
            sendCheck200[2] = (byte) 0xD3;
            sendCheck200[3] = 0x03;
        }

        // The row is the block's last: block 2 gives 399, sent as 1 and 143. Type 0 then has
        // checksum 0xD3 ^ 0x03 ^ 0x01 ^ 0x8F ^ 0x01 = 0x5F.
        byte rowH = (byte) ((sendTimes * 200 - 1) / 256);
        byte rowL = (byte) ((sendTimes * 200 - 1) % 256);

        sendCheck200[4] = rowH;
        sendCheck200[5] = rowL;

        if (type == 1) {
            sendCheck200[6] = 0x00;
        } else {
            sendCheck200[6] = 0x01;
        }

        sendCheck200[7] = (byte) (sendCheck200[2] ^ sendCheck200[3] ^ sendCheck200[4] ^ sendCheck200[5] ^ sendCheck200[6]);
        sendCheck200[8] = (byte) 0xAA;
        sendCheck200[9] = (byte) 0xAA;

        return sendCheck200;
    }

    /**
     * 构建异常响应特征值
     *
     * @param type 异常类型 0-7
     * @return
     */
    private byte[] generateAbnormalResponse(int type) {
        // Expected abnormal frame for types 0 to 7, with data byte type + 1: type 2 gives data 3
        // and checksum 0xDB ^ 0x01 ^ 0x03 = 0xD9. Any other type leaves data 0.
        byte[] abnormalResponse = new byte[8];
        abnormalResponse[0] = 0x55;
        abnormalResponse[1] = 0x55;
        abnormalResponse[2] = (byte) 0xDB;
        abnormalResponse[3] = 0x01;
        switch (type) {
            case 0:
                abnormalResponse[4] = 0x01;
                break;
            case 1:
                abnormalResponse[4] = 0x02;
                break;
            case 2:
                abnormalResponse[4] = 0x03;
                break;
            case 3:
                abnormalResponse[4] = 0x04;
                break;
            case 4:
                abnormalResponse[4] = 0x05;
                break;
            case 5:
                abnormalResponse[4] = 0x06;
                break;
            case 6:
                abnormalResponse[4] = 0x07;
                break;
            case 7:
                abnormalResponse[4] = 0x08;
                break;
        }
        abnormalResponse[5] = (byte) (abnormalResponse[2] ^ abnormalResponse[3] ^ abnormalResponse[4]);
        abnormalResponse[6] = (byte) 0xAA;
        abnormalResponse[7] = (byte) 0xAA;
        return abnormalResponse;
    }

    /**
     * 构建获取打印机信息类型指令
     *
     * @param type
     * @return
     */
    private static byte[] generateGetPrinterInfoType(int type) {
        // Info request with command 0x40 and data type + 1 for types 0 to 11; unknown types ask
        // for data 1, as type 0 does. Type 7 gives data 8 and checksum 0x40 ^ 0x01 ^ 0x08 = 0x49.
        byte[] getPrintInfoType = new byte[8];
        getPrintInfoType[0] = 0x55;
        getPrintInfoType[1] = 0x55;
        getPrintInfoType[2] = 0x40;
        getPrintInfoType[3] = 0x01;
        switch (type) {
            case 0:
                getPrintInfoType[4] = 0x01;
                break;
            case 1:
                getPrintInfoType[4] = 0x02;
                break;
            case 2:
                getPrintInfoType[4] = 0x03;
                break;
            case 3:
                getPrintInfoType[4] = 0x04;
                break;
            case 4:
                getPrintInfoType[4] = 0x05;
                break;
            case 5:
                getPrintInfoType[4] = 0x06;
                break;
            case 6:
                getPrintInfoType[4] = 0x07;
                break;
            case 7:
                getPrintInfoType[4] = 0x08;
                break;
            case 8:
                getPrintInfoType[4] = 0x09;
                break;
            case 9:
                getPrintInfoType[4] = 0x0A;
                break;
            case 10:
                getPrintInfoType[4] = 0x0B;
                break;
            case 11:
                getPrintInfoType[4] = 0x0C;
                break;
            default:
                getPrintInfoType[4] = 0x01;
                break;
        }
        getPrintInfoType[5] = (byte) (getPrintInfoType[2] ^ getPrintInfoType[3] ^ getPrintInfoType[4]);
        getPrintInfoType[6] = (byte) 0xAA;
        getPrintInfoType[7] = (byte) 0xAA;
        return getPrintInfoType;
    }

    /**
     * 停止升级固件请求
     */
    protected void stopUpdateFirmwareRequest() {
        // Only clears the flag. A transfer already looping sees it at its next pass and returns 8,
        // and one that has not yet reached its first check returns 8 before sending the request.
        isSendData = false;
    }

    /**
     * 请求固件数据
     *
     * @param deviceSoftWareVersion
     * @param path
     * @return
     */
    protected int sendUpdateFirmwareRequest(String deviceSoftWareVersion, String path) {
        // Return codes: 0 done, 1 no firmware file, 3 refused, 4 other reply to the request, 5 no
        // block request within about 5 s, 6 the loop stopped for any other reason, 7 no link or an
        // IOException, 8 stopped by stopUpdateFirmwareRequest.
        if (isConnection()) {
            isSendData = true;
            boolean flag;
            byte[] bytes;
            // The whole firmware file is loaded into memory before any request is sent.
            byte[] firmware = FirmwareFileParsingUtil.FileParsing(mContext, path);
            if (firmware == null) {
                //文件不存在
                return 1;
            }
            int firmwareLength = firmware.length;
            try {
                byte[] updateFirmwareInstruction = generateUpdateFirmwareInstruction(deviceSoftWareVersion);
                bytes = new byte[20];
                if (updateFirmwareInstruction == null) {
                    return 2;
                }
                if (isSendData) {
                    // The instruction is built a second time here from the same version string,
                    // which must have the form major.minor with integer parts.
                    bytes = repeatRequestAndTimeoutProcessing(bytes, generateUpdateFirmwareInstruction(deviceSoftWareVersion));
                    // Permission is checked with StreamUtils.isEqual against the whole reply
                    // buffer, not by substring search.
                    if (StreamUtils.isEqual(generateUpdateFirmwareInstructionCheck(0), bytes)) {
                        //允许升级请求
                        flag = false;
                        bytes = clearCatch(bytes);
                        // Waits up to 100 polls of 50 ms, about 5 s, for the printer's first block
                        // request.
                        for (int i = 0; i < 100; i++) {
                            if (mInputStream.available() > 0) {
                                flag = true;
                                break;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (flag) {
                            mInputStream.read(bytes);
                            int tag = 0;
                            // Each pass answers the last reply. A block request is served and the
                            // next reply read, and a request past the end sends the done frame.
                            // The switch on tag returns unless a case continued.
                            while (true) {
                                if (!isSendData) {
                                    tag = 2;
                                } else {
                                    int type;
                                    type = updateFirmwareRequestProcessing(bytes, firmwareLength);
                                    switch (type) {
                                        case 0:
                                            //请求固件数据
                                            List<Byte> updateFirmwareData = generateSendInstruction(bytes, 0, firmware);
                                            int updateFirmwareDataSize = updateFirmwareData.size();
                                            byte[] sendData = new byte[updateFirmwareDataSize];
                                            for (int i = 0; i < updateFirmwareDataSize; i++) {
                                                sendData[i] = updateFirmwareData.get(i);
                                            }
                                            mOutputStream.write(sendData);

                                            flag = false;
                                            bytes = clearCatch(bytes);
                                            for (int i = 0; i < TIME_OUT; i++) {
                                                if (mInputStream.available() > 0) {
                                                    flag = true;
                                                    break;
                                                }
                                                try {
                                                    Thread.sleep(50);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (flag) {
                                                mInputStream.read(bytes);
                                            }
                                            // continue goes back to parse the reply just read as
                                            // the next block request.
                                            continue;
                                        case 1:
                                            //响应传输完成
                                            List<Byte> updateDone = generateSendInstruction(bytes, 1, firmware);
                                            int updateDoneSize = updateDone.size();
                                            byte[] data = new byte[updateDoneSize];
                                            for (int i = 0; i < updateDoneSize; i++) {
                                                data[i] = updateDone.get(i);
                                            }
                                            mOutputStream.write(data);
                                            flag = false;
                                            bytes = clearCatch(bytes);
                                            for (int i = 0; i < TIME_OUT; i++) {
                                                if (mInputStream.available() > 0) {
                                                    flag = true;
                                                    break;
                                                }
                                                try {
                                                    Thread.sleep(50);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (flag) {
                                                mInputStream.read(bytes);
                                                // Only the success frame ends with 0; another reply
                                                // goes back to be parsed, and no reply at all breaks
                                                // out, which returns 6.
                                                if (StreamUtils.isEqual(Constant.UPDATE_SUCCESS, bytes)) {
                                                    //升级成功
                                                    tag = 1;
                                                    break;
                                                } else {
                                                    continue;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                switch (tag) {
                                    case 1:
                                        return 0;
                                    case 2:
                                        return 8;
                                    default:
                                        return 6;
                                }
                            }
                        } else {
                            return 5;
                        }
                    } else {
                        //未收到允许升级
                        if (StreamUtils.isEqual(generateUpdateFirmwareInstructionCheck(1), bytes)) {
                            return 3;
                        } else {
                            //异常返回
                            exceptionHanding(bytes);
                            return 4;
                        }
                    }
                } else {
                    return 8;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return 7;
            }
        } else {
            return 7;
        }
    }

    /**
     * 构建请求升级指令
     *
     * @param deviceSoftWareVersion
     * @return
     */
    private byte[] generateUpdateFirmwareInstruction(String deviceSoftWareVersion) {
        byte[] updateFirmwareInstruction = new byte[9];
        updateFirmwareInstruction[0] = (byte) 0x55;
        updateFirmwareInstruction[1] = (byte) 0x55;
        updateFirmwareInstruction[2] = (byte) 0xF5;
        updateFirmwareInstruction[3] = (byte) 0x02;
        // The string is split at the dot and each part parsed as an integer: "1.23" sends 1 and
        // 23, and "1.5" sends 1 and 5. A string without a dot or with non-numeric parts throws,
        // and the caller's IOException handler does not catch that.
        String[] version = String.valueOf(deviceSoftWareVersion).split("\\.");
        int versionH = Integer.parseInt(version[0]);
        int versionL = Integer.parseInt(version[1]);
        updateFirmwareInstruction[4] = (byte) versionH;
        updateFirmwareInstruction[5] = (byte) versionL;
        updateFirmwareInstruction[6] = (byte) (updateFirmwareInstruction[2] ^ updateFirmwareInstruction[3] ^ updateFirmwareInstruction[4] ^ updateFirmwareInstruction[5]);
        updateFirmwareInstruction[7] = (byte) 0xAA;
        updateFirmwareInstruction[8] = (byte) 0xAA;
        return updateFirmwareInstruction;
    }

    /**
     * 构建响应升级请求指令（0.允许升级 1.不允许升级）
     *
     * @param type
     * @return
     */
    private byte[] generateUpdateFirmwareInstructionCheck(int type) {
        // Expected reply to the upgrade request: data 1 when allowed (type 0), 0 otherwise.
        // Allowed gives checksum 0xF6 ^ 0x01 ^ 0x01 = 0xF6.
        byte[] updateFirmwareInstructionCheck = new byte[8];
        updateFirmwareInstructionCheck[0] = (byte) 0x55;
        updateFirmwareInstructionCheck[1] = (byte) 0x55;
        updateFirmwareInstructionCheck[2] = (byte) 0xF6;
        updateFirmwareInstructionCheck[3] = (byte) 0x01;
        if (type == 0) {
            updateFirmwareInstructionCheck[4] = (byte) 0x01;
        } else {
            updateFirmwareInstructionCheck[4] = (byte) 0x00;
        }
        updateFirmwareInstructionCheck[5] = (byte) (updateFirmwareInstructionCheck[2] ^ updateFirmwareInstructionCheck[3] ^ updateFirmwareInstructionCheck[4]);
        updateFirmwareInstructionCheck[6] = (byte) 0xAA;
        updateFirmwareInstructionCheck[7] = (byte) 0xAA;
        return updateFirmwareInstructionCheck;
    }

    /**
     * 请求升级回应处理
     *
     * @param bytes
     * @return
     */
    private int updateFirmwareRequestProcessing(byte[] bytes, int firmwareLength) {
        int type;
        // Accepts only a 10-byte frame at index 0 with command 0x9A and the XOR of bytes 2 to 6 at
        // index 7; anything else goes to exceptionHanding and gives -1.
        if (bytes[0] == 0x55 && bytes[1] == 0x55 && bytes[2] == (byte) 0x9A && bytes[8] == (byte) 0xAA && bytes[9] == (byte) 0xAA) {
            if (bytes[7] == (bytes[2] ^ bytes[3] ^ bytes[4] ^ bytes[5] ^ bytes[6])) {
                // Bytes 3 and 4 name a block of 200 bytes. For a 1000-byte file, block 4 starts at
                // 800 and is served, while block 5 starts at 1000 and means the transfer is done.
                int needReadBits = (ByteUtil.byte2int(bytes[3]) * 256 + ByteUtil.byte2int(bytes[4])) * 200;
                if (needReadBits < firmwareLength) {
                    //请求固件数据
                    type = 0;
                } else {
                    //响应传输完成
                    type = 1;
                }
            } else {
                exceptionHanding(bytes);
                type = -1;
            }
        } else {
            exceptionHanding(bytes);
            type = -1;
        }
        return type;
    }

    /**
     * 构建固件升级发送指令
     *
     * @param bytes        打印机发送的指令
     * @param operatonCode 操作码（0：请求固件数据 1：响应传输完成）
     * @param firmware     固件
     * @return 需要发送的数据帧
     */
    private List<Byte> generateSendInstruction(byte[] bytes, int operatonCode, byte[] firmware) {
        List<Byte> updateFirmwareData = new ArrayList<>();
        // The block index from bytes 3 and 4 of the printer's request is echoed back in the reply.
        int needReadBits = ByteUtil.byte2int(bytes[3]) * 256 + ByteUtil.byte2int(bytes[4]);
        int bytesCount;//需要发送的字节
        int firmwareLength = firmware.length;
        updateFirmwareData.add((byte) 0x55);
        updateFirmwareData.add((byte) 0x55);
        if (operatonCode == 0) {
            //请求固件数据
            updateFirmwareData.add((byte) 0x9B);
            updateFirmwareData.add(bytes[3]);
            updateFirmwareData.add(bytes[4]);
            // A full block carries 200 bytes (length byte 0xC8) and the last one carries what is
            // left. A 1050-byte file sends block 5 as bytes 1000 to 1049 with length byte 50.
            if ((needReadBits + 1) * 200 < firmwareLength) {
                bytesCount = (needReadBits + 1) * 200;
                updateFirmwareData.add((byte) 0xC8);
            } else {
                bytesCount = firmwareLength;
                updateFirmwareData.add((byte) (firmwareLength - needReadBits * 200));
            }
            // The checksum covers the echoed index, the length byte and every data byte; the final
            // cast keeps the low eight bits.
            int result = (0x9B ^ bytes[3] ^ bytes[4] ^ updateFirmwareData.get(5));
            for (int i = needReadBits * 200; i < bytesCount; i++) {
                updateFirmwareData.add(firmware[i]);
                result = result ^ firmware[i];
            }
            updateFirmwareData.add((byte) result);
        } else {
            //响应传输完成
            updateFirmwareData.add((byte) 0x9C);
            // The transfer-done frame is fixed and does not depend on the request or the file.
            updateFirmwareData.add((byte) 0x00);
            updateFirmwareData.add((byte) 0x00);
            updateFirmwareData.add((byte) 0x01);
            updateFirmwareData.add((byte) 0x01);
            updateFirmwareData.add((byte) 0x9C);
        }
        updateFirmwareData.add((byte) 0xAA);
        updateFirmwareData.add((byte) 0xAA);
        return updateFirmwareData;
    }

    /**
     * 打印文字(使用本地字体文件)
     *
     * @param message
     * @param x
     * @param y
     * @param width
     * @param height
     * @param fontSize
     * @param letterSpacing
     * @param lineSpacing
     * @param fontStyle
     * @param align
     * @param rotate
     * @param isWrap
     */
    protected void drawText(String message, double x, double y, double width, double height, double fontSize, double letterSpacing, float lineSpacing, int fontStyle, int align, int rotate, boolean isWrap, String fontFamilyPath) {
        // Needs startJob and startPage first; without a canvas the call does nothing, and a box of
        // zero or negative width or height is skipped.
        if (mCanvas != null) {
            if (height <= 0 || width <= 0) {
                return;
            }
            final int minFontSize = 16;
            // Positions are millimetres minus the offsets for the label type, times 8 pixels per
            // millimetre, so 5 mm becomes 40 px.
            if (sLabelType == 2) {
                x = mm2Pix(x - sOffsetX2);
                y = mm2Pix(y - sOffsetY2);
            } else {
                x = mm2Pix(x - sOffsetX1);
                y = mm2Pix(y - sOffsetY1);
            }
            // Sizes are rounded up to whole pixels: 2.3 mm is 18.4 px and becomes 19.
            width = getLineWidth(mm2Pix(width));
            height = getLineWidth(mm2Pix(height));
            fontSize = getLineWidth(mm2Pix(fontSize));
            TextPaint paint = new TextPaint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            // Anti-aliasing and dithering are off, so glyph edges come out pure black on white,
            // with no grey pixels.
            paint.setAntiAlias(false);
            paint.setDither(false);
            paint.setHinting(Paint.HINTING_ON);

            Typeface tf;
            // A missing or empty font path falls back to the default typeface; otherwise the font
            // file is loaded on every call.
            if (isHasFontFamilyFile(fontFamilyPath)) {
                tf = Typeface.createFromFile(fontFamilyPath);
            } else {
                tf = Typeface.DEFAULT;
            }
            paint.setTypeface(tf);


            /*
             *	0.粗体、斜体、下划线全部取消
             *	1.粗体 2.斜体 3.下划线 4.粗体+斜体 5.粗体+下划线
             *	6.斜体+下划线 7.粗体+斜体+下划线
             */
            switch (fontStyle) {
                // Style codes outside 0 to 7 draw plain text. Bold is simulated with fake bold,
                // and italic is a -0.25 horizontal skew.
                case 0:
                    break;
                case 1:
                    paint.setFakeBoldText(true);//模拟加粗效果
                    break;
                case 2:
                    paint.setTextSkewX(-0.25f);//斜体
                    break;
                case 3:
                    paint.setUnderlineText(true);//下划线
                    break;
                case 4:
                    paint.setFakeBoldText(true);
                    paint.setTextSkewX(-0.25f);//斜体
                    break;
                case 5:
                    paint.setFakeBoldText(true);
                    paint.setUnderlineText(true);
                    break;
                case 6:
                    paint.setTextSkewX(-0.25f);//斜体
                    paint.setUnderlineText(true);
                    break;
                case 7:
                    paint.setFakeBoldText(true);
                    paint.setUnderlineText(true);
                    paint.setTextSkewX(-0.25f);//斜体
                    break;
            }
            paint.setTextSize((float) fontSize);
            // Letter spacing is applied only on API 21 and later; older devices draw without it.
            if (Build.VERSION.SDK_INT >= 21) {
                paint.setLetterSpacing((float) letterSpacing);
            }

            StaticLayout layout;

            // Wrapped text is laid out to the box width. The box height is not applied, so extra
            // lines run below the box.
            if (isWrap) {
                //自动换行
                switch (align) {
                    case 1:
                        layout = new StaticLayout(message, paint, (int) width, Layout.Alignment.ALIGN_CENTER, lineSpacing, 0, true);
                        break;
                    case 2:
                        layout = new StaticLayout(message, paint, (int) width, Layout.Alignment.ALIGN_OPPOSITE, lineSpacing, 0, true);
                        break;
                    default:
                        layout = new StaticLayout(message, paint, (int) width, Layout.Alignment.ALIGN_NORMAL, lineSpacing, 0, true);
                        break;
                }
                mCanvas.save();
                mCanvas.translate((float) x, (float) y);
                // Rotation turns about the centre of the laid-out text; angles other than 0, 90,
                // 180 and 270 become 0.
                rotate = checkRotate(rotate);
                if (rotate != 0) {
                    mCanvas.rotate(rotate, layout.getWidth() / 2, layout.getHeight() / 2);
                }
                layout.draw(mCanvas);
                mCanvas.restore();
            } else {
                int w = (int) paint.measureText(message);
                Paint.FontMetrics fm = paint.getFontMetrics();
                int h = (int) (fm.bottom - fm.top);
                //非自动换行，截断超出宽度的文字
                int l = message.length();
                // Characters are dropped from the end until the measured width fits, so a 200 px
                // string in a 150 px box loses characters one at a time.
                while (w > width) {
                    w = (int) paint.measureText(message.substring(0, --l));
                }
                switch (align) {
                    case 1:
                        layout = new StaticLayout(message.substring(0, l), paint, (int) width, Layout.Alignment.ALIGN_CENTER, lineSpacing, 0, true);
                        break;
                    case 2:
                        layout = new StaticLayout(message.substring(0, l), paint, (int) width, Layout.Alignment.ALIGN_OPPOSITE, lineSpacing, 0, true);
                        break;
                    default:
                        layout = new StaticLayout(message.substring(0, l), paint, (int) width, Layout.Alignment.ALIGN_NORMAL, lineSpacing, 0, true);
                        break;
                }
                mCanvas.save();
                // A line shorter than the box is centred vertically: an 80 px box with a 40 px
                // line is shifted 20 px down.
                if (h < height) {
                    //自动居中
                    mCanvas.translate((float) x, (float) (y + (height - h) / 2));
                } else {
                    mCanvas.translate((float) x, (float) y);
                }
                rotate = checkRotate(rotate);
                if (rotate != 0) {
                    mCanvas.rotate(rotate, layout.getWidth() / 2, layout.getHeight() / 2);
                }
                layout.draw(mCanvas);
                mCanvas.restore();
            }
        }
    }

    /**
     * 打印文字(使用系统字体)
     *
     * @param message
     * @param x
     * @param y
     * @param width
     * @param height
     * @param fontSize
     * @param letterSpacing
     * @param lineSpacing
     * @param fontStyle
     * @param align
     * @param rotate
     * @param isWrap
     * @param tf
     */
    protected void drawText(String message, double x, double y, double width, double height, double fontSize, double letterSpacing, float lineSpacing, int fontStyle, int align, int rotate, boolean isWrap, Typeface tf) {
        // Same steps as the font-file version but with the given typeface; a fontStyle of 0 or any
        // unlisted value draws plain text.
        if (mCanvas != null) {
            if (height <= 0 || width <= 0) {
                return;
            }
            final int minFontSize = 16;
            if (sLabelType == 2) {
                x = mm2Pix(x - sOffsetX2);
                y = mm2Pix(y - sOffsetY2);
            } else {
                x = mm2Pix(x - sOffsetX1);
                y = mm2Pix(y - sOffsetY1);
            }
            width = getLineWidth(mm2Pix(width));
            height = getLineWidth(mm2Pix(height));
            fontSize = getLineWidth(mm2Pix(fontSize));
            TextPaint paint = new TextPaint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(false);
            paint.setDither(false);
            paint.setHinting(Paint.HINTING_ON);
            paint.setTypeface(tf);
            /*
             *	0.粗体、斜体、下划线全部取消
             *	1.粗体 2.斜体 3.下划线 4.粗体+斜体 5.粗体+下划线
             *	6.斜体+下划线 7.粗体+斜体+下划线
             */
            switch (fontStyle) {
                case 1:
                    paint.setFakeBoldText(true);//模拟加粗效果
                    break;
                case 2:
                    paint.setTextSkewX(-0.25f);//斜体
                    break;
                case 3:
                    paint.setUnderlineText(true);//下划线
                    break;
                case 4:
                    paint.setFakeBoldText(true);
                    paint.setTextSkewX(-0.25f);//斜体
                    break;
                case 5:
                    paint.setFakeBoldText(true);
                    paint.setUnderlineText(true);
                    break;
                case 6:
                    paint.setTextSkewX(-0.25f);//斜体
                    paint.setUnderlineText(true);
                    break;
                case 7:
                    paint.setFakeBoldText(true);
                    paint.setUnderlineText(true);
                    paint.setTextSkewX(-0.25f);//斜体
                    break;
            }
            paint.setTextSize((float) fontSize);
            if (Build.VERSION.SDK_INT >= 21) {
                paint.setLetterSpacing((float) letterSpacing);
            }

            StaticLayout layout;

            if (isWrap) {
                //自动换行
                switch (align) {
                    case 1:
                        layout = new StaticLayout(message, paint, (int) width, Layout.Alignment.ALIGN_CENTER, lineSpacing, 0, true);
                        break;
                    case 2:
                        layout = new StaticLayout(message, paint, (int) width, Layout.Alignment.ALIGN_OPPOSITE, lineSpacing, 0, true);
                        break;
                    default:
                        layout = new StaticLayout(message, paint, (int) width, Layout.Alignment.ALIGN_NORMAL, lineSpacing, 0, true);
                        break;
                }
                mCanvas.save();
                mCanvas.translate((float) x, (float) y);
                rotate = checkRotate(rotate);
                if (rotate != 0) {
                    mCanvas.rotate(rotate, layout.getWidth() / 2, layout.getHeight() / 2);
                }
                layout.draw(mCanvas);
                mCanvas.restore();
            } else {
                int w = (int) paint.measureText(message);
                Paint.FontMetrics fm = paint.getFontMetrics();
                int h = (int) (fm.bottom - fm.top);
                //非自动换行，截断超出宽度的文字
                int l = message.length();
                while (w > width) {
                    w = (int) paint.measureText(message.substring(0, --l));
                }
                switch (align) {
                    case 1:
                        layout = new StaticLayout(message.substring(0, l), paint, (int) width, Layout.Alignment.ALIGN_CENTER, lineSpacing, 0, true);
                        break;
                    case 2:
                        layout = new StaticLayout(message.substring(0, l), paint, (int) width, Layout.Alignment.ALIGN_OPPOSITE, lineSpacing, 0, true);
                        break;
                    default:
                        layout = new StaticLayout(message.substring(0, l), paint, (int) width, Layout.Alignment.ALIGN_NORMAL, lineSpacing, 0, true);
                        break;
                }
                mCanvas.save();
                if (h < height) {
                    //自动居中
                    mCanvas.translate((float) x, (float) (y + (height - h) / 2));
                } else {
                    mCanvas.translate((float) x, (float) y);
                }
                rotate = checkRotate(rotate);
                if (rotate != 0) {
                    mCanvas.rotate(rotate, layout.getWidth() / 2, layout.getHeight() / 2);
                }
                layout.draw(mCanvas);
                mCanvas.restore();
            }
        }
    }

    /**
     * 纠错旋转角度
     *
     * @param rotate
     * @return
     */
    private int checkRotate(int rotate) {
        // Only right angles are kept; 45 or -90 become 0.
        if (rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270) {
            rotate = 0;
        }
        return rotate;
    }

    /**
     * 获取指定字体是否存在
     *
     * @param path
     * @return
     */
    private boolean isHasFontFamilyFile(String path) {
        // False for a null or empty path; otherwise true only when the file exists.
        if (TextUtils.isEmpty(path) || path == null) {
            return false;
        }
        File fontFamilyFile = new File(path);
        return fontFamilyFile.exists();
    }

    /**
     * 获取二维码标准宽度
     *
     * @param content 生成二维码的内容
     * @return 返回二维码标准宽度
     */
    protected int getQrCodeStandardWidth(String content) {
        // -1 for null or empty content. Otherwise the width comes from EncodeUtil.
        if (content == null || TextUtils.isEmpty(content)) {
            return -1;
        }
        return EncodeUtil.getQrCodeStandardWidth(content);
    }


    /**
     * 打印二维码
     *
     * @param contents 生成二维码的内容
     * @param x        二维码坐标参考为左上角
     * @param y        二维码坐标参考为左上角
     * @param width    二维码的宽度
     * @param rotate   二维码旋转角度（顺时针）
     */
    protected void drawQrCode(String contents, double x, double y, double width, int rotate) {
        // Zero or negative width and empty contents draw nothing.
        if (width <= 0) {
            return;
        }
        if (TextUtils.isEmpty(contents)) {
            return;
        }
        if (sLabelType == 2) {
            x = mm2Pix(x - sOffsetX2);
            y = mm2Pix(y - sOffsetY2);
        } else {
            x = mm2Pix(x - sOffsetX1);
            y = mm2Pix(y - sOffsetY1);
        }
        // The width is converted but not rounded up, and it is truncated to int when the code is
        // encoded.
        width = mm2Pix(width);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setDither(false);

        rotate = checkRotate(rotate);
        // The code is rotated as a bitmap rather than through the canvas, so it is still drawn
        // from the given top-left corner.
        Bitmap qrCodeBitmap = generateQrCode(contents, width, rotate);
        if (qrCodeBitmap != null) {
            mCanvas.drawBitmap(qrCodeBitmap, (int) x, (int) y, paint);
        }
        mCanvas.save();
    }

    /**
     * 获取一维码标准宽度
     *
     * @param content 生成条形码的内容
     * @param type    条形码格式
     *                QR_CODE=1,CODE_39=2,CODE_93=3,CODE_128=4,EAN_8=5,EAN_13=6,
     *                CODABAR(NW7)=7,UPC_A=8
     * @return 返回条形码标准宽度
     */
    protected int getBarCodeStandardWidth(String content, int type) {
        // A check result of 0 measures the content as given, 1 reformats it first with
        // barcodeContentFormat, and anything else gives -1.
        int barcodeFormatCheckResult = BarCodeUtils.barcodeFormatCheck(type, content);
        int barCodeStandardWidth;
        switch (barcodeFormatCheckResult) {
            case 0:
                barCodeStandardWidth = EncodeUtil.getBarCodeStandardWidth(content, type);
                break;
            case 1:
                content = BarCodeUtils.barcodeContentFormat(type, content);
                barCodeStandardWidth = EncodeUtil.getBarCodeStandardWidth(content, type);
                break;
            default:
                barCodeStandardWidth = -1;
                break;
        }
        return barCodeStandardWidth;
    }

    /**
     * 打印条码
     *
     * @param contents 生成条形码的内容
     * @param type     条形码格式
     *                 QR_CODE=1,CODE_39=2,CODE_93=3,CODE_128=4,EAN_8=5,EAN_13=6,
     *                 CODABAR(NW7)=7,UPC_A=8
     * @param x        条形码坐标参考为左上角
     * @param y        条形码坐标参考为左上角
     * @param width    条形码的宽度(mm)
     * @param height   条形码的高度(mm)
     * @param fontSize 条形码中数字显示的大小(mm)
     * @param position 条形码中数字显示的位置
     *                 Barcodes=0，Number=1
     * @param rotate   条形码旋转角度（顺时针）
     */
    protected void drawBarCode(String contents, int type, double x, double y, double width, double height, double fontSize, int position, int rotate) {
        if (height <= 0 || width <= 0) {
            return;
        }
        // The same check decides: 0 draws the content as given, 1 draws the reformatted content,
        // and any other result draws nothing.
        int barcodeFormatCheckResult = BarCodeUtils.barcodeFormatCheck(type, contents);
        //条码格式判断代码
        if (barcodeFormatCheckResult == 0) {
            if (sLabelType == 2) {
                x = mm2Pix(x - sOffsetX2);
                y = mm2Pix(y - sOffsetY2);
            } else {
                x = mm2Pix(x - sOffsetX1);
                y = mm2Pix(y - sOffsetY1);
            }
            width = mm2Pix(width);
            height = mm2Pix(height);
            // The barcode is drawn only when its pixel width and height are both below the longer
            // page side: on a 576 × 240 px page, a code 600 px wide is skipped.
            boolean flag = (sWidth >= sHeight && width < sWidth && height < sWidth) || (sWidth < sHeight && width < sHeight && height < sHeight);
            if (flag) {
                fontSize = mm2Pix(fontSize);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(false);
                paint.setDither(false);

                rotate = checkRotate(rotate);

                if (position != 0 && position != 1) {
                    position = 0;
                }

                // Positions other than 0 and 1 were forced to 0 above; the font size is passed as
                // both size arguments to EncodeUtil.createBarcode.
                Bitmap barcodeBitmap = generateBarCode(contents, type, width, height, fontSize, position);
                if (barcodeBitmap != null) {
                    float barcodeHeight = barcodeBitmap.getHeight();
                    mCanvas.save();
                    // Rotates about the centre of the requested width and of the generated
                    // bitmap's real height.
                    mCanvas.rotate(rotate, (float) (x + width / 2), (float) (y + barcodeHeight / 2));
                    mCanvas.drawBitmap(barcodeBitmap, (float) x, (float) y, paint);
                    mCanvas.restore();
                }
                mCanvas.save();
            }
        } else if (barcodeFormatCheckResult == 1) {
            contents = BarCodeUtils.barcodeContentFormat(type, contents);
            if (sLabelType == 2) {
                x = mm2Pix(x - sOffsetX2);
                y = mm2Pix(y - sOffsetY2);
            } else {
                x = mm2Pix(x - sOffsetX1);
                y = mm2Pix(y - sOffsetY1);
            }
            width = mm2Pix(width);
            height = mm2Pix(height);
            boolean flag = (sWidth >= sHeight && width < sWidth && height < sWidth) || (sWidth < sHeight && width < sHeight && height < sHeight);
            if (flag) {
                fontSize = mm2Pix(fontSize);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(false);
                paint.setDither(false);

                rotate = checkRotate(rotate);

                if (position != 0 && position != 1) {
                    position = 0;
                }

                Bitmap barcodeBitmap = generateBarCode(contents, type, width, height, fontSize, position);
                if (barcodeBitmap != null) {
                    float barcodeHeight = barcodeBitmap.getHeight();
                    mCanvas.save();
                    mCanvas.rotate(rotate, (float) (x + width / 2), (float) (y + barcodeHeight / 2));
                    mCanvas.drawBitmap(barcodeBitmap, (float) x, (float) y, paint);
                    mCanvas.restore();
                }
                mCanvas.save();
            }
        }
    }

    /**
     * 打印图片
     *
     * @param bitmap 打印图片数据
     * @param x      要绘制的图片的x坐标(左上角顶点)
     * @param y      要绘制的图片的y坐标(左上角顶点)
     * @param width  要绘制的图片的宽度
     * @param height 要绘制的图片的高度
     * @param rotate 图片旋转角度
     */
    protected void drawBitmap(Bitmap bitmap, double x, double y, double width, double height, int rotate) {
        // A null bitmap is ignored.
        if (bitmap != null) {
            if (sLabelType == 2) {
                x = mm2Pix(x - sOffsetX2);
                y = mm2Pix(y - sOffsetY2);
            } else {
                x = mm2Pix(x - sOffsetX1);
                y = mm2Pix(y - sOffsetY1);
            }
            width = mm2Pix(width);
            height = mm2Pix(height);
            mCanvas.save();

            rotate = checkRotate(rotate);

            // A width and height of 0 draw the bitmap at its own pixel size. With one side 0 it is
            // derived from the other to keep the aspect ratio: a 200 × 100 bitmap given a height
            // of 10 mm (80 px) gets a width of 160 px.
            if (width == 0 && height == 0) {
                if (rotate != 0) {
                    mCanvas.rotate(rotate, (float) (x + bitmap.getWidth() / 2), (float) (y + bitmap.getHeight() / 2));
                }
                mCanvas.drawBitmap(bitmap, (int) x, (int) y, null);
            } else if (height != 0 && width == 0) {
                double ratio = height / bitmap.getHeight();
                width = bitmap.getWidth() * ratio;
                if (rotate != 0) {
                    mCanvas.rotate(rotate, (float) (x + width / 2), (float) (y + height / 2));
                }
                mCanvas.drawBitmap(BitmapUtils.resizeImage(bitmap, (int) width, (int) height), (int) x, (int) y, null);
            } else if (height == 0 && width != 0) {
                double ratio = width / bitmap.getWidth();
                height = bitmap.getHeight() * ratio;
                if (rotate != 0) {
                    mCanvas.rotate(rotate, (float) (x + width / 2), (float) (y + height / 2));
                }
                mCanvas.drawBitmap(BitmapUtils.resizeImage(bitmap, (int) width, (int) height), (int) x, (int) y, null);
            } else {
                // With both sides given, the bitmap is resized to exactly that box, and its aspect
                // ratio is not kept.
                if (rotate != 0) {
                    mCanvas.rotate(rotate, (float) (x + width / 2), (float) (y + height / 2));
                }
                mCanvas.drawBitmap(BitmapUtils.resizeImage(bitmap, (int) width, (int) height), (int) x, (int) y, null);
            }
            mCanvas.restore();
        }
    }


    /**
     * 创建条形码
     *
     * @param message 条形码内容
     * @param type    条形码类型
     * @param width   条形码宽度
     * @param height  条形码高度
     * @param size    条形码字体大小
     * @param mode    条形码字符模式
     * @return
     */
    private static Bitmap generateBarCode(String message, int type, double width, double height, double size, int mode) {
        // The pixel sizes are truncated to int; the font size fills both size arguments.
        return EncodeUtil.createBarcode(message, type, (int) width, (int) height, (int) size, (int) size, mode);
    }

    /**
     * 创建二维码
     *
     * @param message 二维码内容
     * @param width   二维码宽度
     * @param rotate  二维码旋转角度
     * @return
     */
    private static Bitmap generateQrCode(String message, double width, int rotate) {
        // EncodeUtil may give null; the rotation is applied only to a non-null bitmap, with
        // filtering on.
        Bitmap qrCodeBitmap = EncodeUtil.createQrCode(message, (int) width, null);
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate);
            if (qrCodeBitmap != null) {
                qrCodeBitmap = Bitmap.createBitmap(qrCodeBitmap, 0, 0, qrCodeBitmap.getWidth(), qrCodeBitmap.getHeight(), matrix, true);
            }
        }
        return qrCodeBitmap;
    }

    /**
     * 打印直线
     *
     * @param startX   直线起点x坐标
     * @param startY   直线起点y坐标
     * @param endX     直线终点x坐标
     * @param endY     直线终点y坐标
     * @param width    直线宽度
     * @param rotate   旋转角度
     * @param isOffset 旋转后位置是否需要偏移
     */
    protected void drawLine(double startX, double startY, double endX, double endY, double width, int rotate, boolean isOffset) {
        // All four points are shifted and scaled like the other shapes; the stroke is centred on
        // the line.
        if (sLabelType == 2) {
            startX = mm2Pix(startX - sOffsetX2);
            startY = mm2Pix(startY - sOffsetY2);
            endX = mm2Pix(endX - sOffsetX2);
            endY = mm2Pix(endY - sOffsetY2);
        } else {
            startX = mm2Pix(startX - sOffsetX1);
            startY = mm2Pix(startY - sOffsetY1);
            endX = mm2Pix(endX - sOffsetX1);
            endY = mm2Pix(endY - sOffsetY1);
        }
        width = getLineWidth(mm2Pix(width));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setStrokeWidth((float) width);
        paint.setDither(false);
        mCanvas.save();

        rotate = checkRotate(rotate);
        if (rotate != 0) {
            // Rotation turns about the midpoint of the line.
            mCanvas.rotate(rotate, (float) ((startX + endX) / 2), (float) ((startY + endY) / 2));
            if (isOffset && rotate == 90) {
                mCanvas.translate((float) (width / 2), (float) -(width / 2));
            } else if (isOffset && rotate == 180) {
                mCanvas.translate((float) (0), (float) -(width));
            } else if (isOffset && rotate == 270) {
                mCanvas.translate((float) (-width / 2), (float) -(width / 2));
            }
        }
        // isOffset moves the line down by half its width so the stroke's top edge lies on the
        // given y: a 1 mm line is 8 px and is shifted 4 px. For 90, 180 and 270 an extra translate
        // is applied after the rotation.
        if (isOffset) {
            mCanvas.drawLine((float) startX, (float) (startY + width / 2), (float) endX, (float) (endY + width / 2), paint);
        } else {
            mCanvas.drawLine((float) startX, (float) startY, (float) endX, (float) endY, paint);
        }
        mCanvas.restore();
    }

    /**
     * 打印虚线
     *
     * @param startX      直线起点x坐标
     * @param startY      直线起点y坐标
     * @param endX        直线终点x坐标
     * @param endY        直线终点y坐标
     * @param dottedWidth 点的长度
     * @param offsetWidth 点之间的间距
     * @param width       直线宽度
     * @param rotate      旋转角度
     * @param isOffset    旋转后位置是否需要偏移
     */
    protected void drawLine(double startX, double startY, double endX, double endY, double dottedWidth, double offsetWidth, double width, int rotate, boolean isOffset) {
        if (sLabelType == 2) {
            startX = mm2Pix(startX - sOffsetX2);
            startY = mm2Pix(startY - sOffsetY2);
            endX = mm2Pix(endX - sOffsetX2);
            endY = mm2Pix(endY - sOffsetY2);
        } else {
            startX = mm2Pix(startX - sOffsetX1);
            startY = mm2Pix(startY - sOffsetY1);
            endX = mm2Pix(endX - sOffsetX1);
            endY = mm2Pix(endY - sOffsetY1);
        }
        dottedWidth = mm2Pix(dottedWidth);
        offsetWidth = mm2Pix(offsetWidth);
        width = getLineWidth(mm2Pix(width));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setStrokeWidth((float) width);
        paint.setDither(false);
        // Dash and gap lengths are converted to pixels but not rounded: a 1 mm dash with a 0.5 mm
        // gap gives an 8 px and 4 px pattern starting at phase 0.
        paint.setPathEffect(new DashPathEffect(new float[]{(float) dottedWidth, (float) offsetWidth}, 0));
        mCanvas.save();

        rotate = checkRotate(rotate);
        if (rotate != 0) {
            mCanvas.rotate(rotate, (float) ((startX + endX) / 2), (float) ((startY + endY) / 2));
            if (isOffset && rotate == 90) {
                mCanvas.translate((float) (width / 2), (float) -(width / 2));
            } else if (isOffset && rotate == 180) {
                mCanvas.translate((float) (0), (float) -(width));
            } else if (isOffset && rotate == 270) {
                mCanvas.translate((float) (-width / 2), (float) -(width / 2));
            }
        }
        if (isOffset) {
            mCanvas.drawLine((float) startX, (float) (startY + width / 2), (float) endX, (float) (endY + width / 2), paint);
        } else {
            mCanvas.drawLine((float) startX, (float) startY, (float) endX, (float) endY, paint);
        }
        mCanvas.restore();
    }

    /**
     * 打印矩形
     *
     * @param startX   点x坐标（矩形的左上角）
     * @param startY   点y坐标（矩形的左上角）
     * @param width    矩形宽度
     * @param height   矩形高度
     * @param weight   矩形线宽
     * @param rotate   旋转角度
     * @param fillType 填充类型
     *                 0:空心 1:实心
     */
    protected void drawRectangle(double startX, double startY, double width, double height, double weight, int rotate, int fillType) {
        // A zero or negative width or height draws nothing.
        if (height <= 0 || width <= 0) {
            return;
        }
        if (sLabelType == 2) {
            startX = mm2Pix(startX - sOffsetX2);
            startY = mm2Pix(startY - sOffsetY2);
        } else {
            startX = mm2Pix(startX - sOffsetX1);
            startY = mm2Pix(startY - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        weight = getLineWidth(mm2Pix(weight));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        // Fill types other than 0 and 1 become 0, an outline.
        if (fillType != 0 && fillType != 1) {
            fillType = 0;
        }

        // The outline stroke is centred on the edge, so half the line width lies outside the given
        // box.
        if (fillType == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) weight);
        mCanvas.save();

        rotate = checkRotate(rotate);
        if (rotate != 0) {
            // Rotation turns about the rectangle's centre.
            mCanvas.rotate(rotate, (float) (startX + width / 2), (float) (startY + height / 2));
        }
        mCanvas.drawRect((float) startX, (float) startY, (float) (startX + width), (float) (startY + height), paint);
        mCanvas.restore();
    }

    /**
     * 打印虚线矩形
     *
     * @param startX      点x坐标（矩形的左上角）
     * @param startY      点y坐标（矩形的左上角）
     * @param width       矩形宽度
     * @param height      矩形高度
     * @param dottedWidth 虚线中点的宽度
     * @param offsetWidth 虚线中点间的间隔宽度
     * @param lineWidth   线宽
     * @param rotate      旋转角度
     * @param fillType    填充类型
     */
    protected void drawRectangle(double startX, double startY, double width, double height, double dottedWidth, double offsetWidth, double lineWidth, int rotate, int fillType) {
        if (height <= 0 || width <= 0) {
            return;
        }
        if (sLabelType == 2) {
            startX = mm2Pix(startX - sOffsetX2);
            startY = mm2Pix(startY - sOffsetY2);
        } else {
            startX = mm2Pix(startX - sOffsetX1);
            startY = mm2Pix(startY - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        dottedWidth = mm2Pix(dottedWidth);
        offsetWidth = mm2Pix(offsetWidth);
        lineWidth = getLineWidth(mm2Pix(lineWidth));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        if (fillType != 0 && fillType != 1) {
            fillType = 0;
        }

        if (fillType == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);
        // The dash pattern also applies to the edge of a filled rectangle.
        paint.setPathEffect(new DashPathEffect(new float[]{(float) dottedWidth, (float) offsetWidth}, 0));
        mCanvas.save();

        rotate = checkRotate(rotate);
        if (rotate != 0) {
            mCanvas.rotate(rotate, (float) (startX + width / 2), (float) (startY + height / 2));
        }
        mCanvas.drawRect((float) startX, (float) startY, (float) (startX + width), (float) (startY + height), paint);
        mCanvas.restore();
    }

    /**
     * 打印圆角矩形
     *
     * @param startX   点x坐标（圆角矩形的左上角）
     * @param startY   点y坐标（圆角矩形的左上角）
     * @param width    圆角矩形宽度
     * @param height   圆角矩形高度
     * @param radius   圆角半径
     * @param lineWidth   矩形线宽
     * @param rotate   旋转角度
     * @param fillType 填充类型
     *                 0:空心 1:实心
     */
    protected void drawRoundRect(double startX, double startY, double width, double height, double radius, double lineWidth, int rotate, int fillType) {
        if (height <= 0 || width <= 0) {
            return;
        }
        if (sLabelType == 2) {
            startX = mm2Pix(startX - sOffsetX2);
            startY = mm2Pix(startY - sOffsetY2);
        } else {
            startX = mm2Pix(startX - sOffsetX1);
            startY = mm2Pix(startY - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        radius = mm2Pix(radius);
        lineWidth = getLineWidth(mm2Pix(lineWidth));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        // Any non-zero fillType fills, since there is no normalisation here as in drawRectangle.
        if (fillType == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);
        mCanvas.save();

        rotate = checkRotate(rotate);
        if (rotate != 0) {
            mCanvas.rotate(rotate, (float) (startX + width / 2), (float) (startY + height / 2));
        }
        // The same radius is used for both corner axes.
        mCanvas.drawRoundRect(new RectF((float) startX, (float) startY, (float) (startX + width), (float) (startY + height)), (float) radius, (float) radius, paint);
        mCanvas.restore();
    }

    /**
     * 打印虚线圆角矩形
     *
     * @param startX      点x坐标（圆角矩形的左上角）
     * @param startY      点y坐标（圆角矩形的左上角）
     * @param width       圆角矩形宽度
     * @param height      圆角矩形高度
     * @param radius      圆角半径
     * @param dottedWidth 虚线中点的宽度
     * @param offsetWidth 虚线中点间的间隔宽度
     * @param lineWidth   虚线的线宽
     * @param rotate      旋转角度
     * @param fillType    填充类型
     */
    protected void drawRoundRect(double startX, double startY, double width, double height, double radius, double dottedWidth, double offsetWidth, double lineWidth, int rotate, int fillType) {
        if (height <= 0 || width <= 0) {
            return;
        }
        if (sLabelType == 2) {
            startX = mm2Pix(startX - sOffsetX2);
            startY = mm2Pix(startY - sOffsetY2);
        } else {
            startX = mm2Pix(startX - sOffsetX1);
            startY = mm2Pix(startY - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        radius = mm2Pix(radius);
        dottedWidth = mm2Pix(dottedWidth);
        offsetWidth = mm2Pix(offsetWidth);
        lineWidth = getLineWidth(mm2Pix(lineWidth));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        if (fillType == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);
        paint.setPathEffect(new DashPathEffect(new float[]{(float) dottedWidth, (float) offsetWidth}, 0));
        mCanvas.save();

        rotate = checkRotate(rotate);
        if (rotate != 0) {
            mCanvas.rotate(rotate, (float) (startX + width / 2), (float) (startY + height / 2));
        }
        mCanvas.drawRoundRect(new RectF((float) startX, (float) startY, (float) (startX + width), (float) (startY + height)), (float) radius, (float) radius, paint);
        mCanvas.restore();
    }

    /**
     * 打印圆
     *
     * @param startX   点x坐标（圆心的x坐标）
     * @param startY   点y坐标（圆心的y坐标）
     * @param radius   圆的半径
     * @param lineWidth   圆的线宽
     * @param fillType 填充类型
     *                 0:空心 1:实心
     */
    protected void drawCircle(double startX, double startY, double radius, double lineWidth, int fillType) {
        // Coordinates are the centre, shifted and scaled like the others; circles take no
        // rotation.
        if (radius <= 0) {
            return;
        }
        if (sLabelType == 2) {
            startX = mm2Pix(startX - sOffsetX2);
            startY = mm2Pix(startY - sOffsetY2);
        } else {
            startX = mm2Pix(startX - sOffsetX1);
            startY = mm2Pix(startY - sOffsetY1);
        }
        radius = mm2Pix(radius);
        lineWidth = getLineWidth(mm2Pix(lineWidth));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        if (fillType == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);
        mCanvas.drawCircle((float) startX, (float) startY, (float) radius, paint);
        mCanvas.save();
    }

    /**
     * 打印虚线圆
     *
     * @param startX      点x坐标（圆心的x坐标）
     * @param startY      点y坐标（圆心的y坐标）
     * @param radius      圆的半径
     * @param dottedWidth 虚线中点的宽度
     * @param offsetWidth 虚线中点间的间隔宽度
     * @param lineWidth   虚线的线宽
     * @param fillType    填充类型
     */
    protected void drawCircle(double startX, double startY, double radius, double dottedWidth, double offsetWidth, double lineWidth, int fillType) {
        if (radius <= 0) {
            return;
        }
        if (sLabelType == 2) {
            startX = mm2Pix(startX - sOffsetX2);
            startY = mm2Pix(startY - sOffsetY2);
        } else {
            startX = mm2Pix(startX - sOffsetX1);
            startY = mm2Pix(startY - sOffsetY1);
        }
        radius = mm2Pix(radius);
        dottedWidth = mm2Pix(dottedWidth);
        offsetWidth = mm2Pix(offsetWidth);
        lineWidth = getLineWidth(mm2Pix(lineWidth));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        if (fillType == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);
        paint.setPathEffect(new DashPathEffect(new float[]{(float) dottedWidth, (float) offsetWidth}, 0));
        mCanvas.drawCircle((float) startX, (float) startY, (float) radius, paint);
        mCanvas.save();
    }

    /**
     * 绘制椭圆
     *
     * @param startX   点x坐标（椭圆的左上角）
     * @param startY   点y坐标（椭圆的左上角）
     * @param width    椭圆的宽度
     * @param height   椭圆的高度
     * @param lineWidth   椭圆的线宽
     * @param rotate   椭圆的旋转角度
     * @param fillType 椭圆的填充类型
     */
    protected void drawOval(double startX, double startY, double width, double height, double lineWidth, int rotate, int fillType) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (sLabelType == 2) {
            startX = mm2Pix(startX - sOffsetX2);
            startY = mm2Pix(startY - sOffsetY2);
        } else {
            startX = mm2Pix(startX - sOffsetX1);
            startY = mm2Pix(startY - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        lineWidth = getLineWidth(mm2Pix(lineWidth));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        if (fillType == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);
        mCanvas.save();

        rotate = checkRotate(rotate);
        if (rotate != 0) {
            // Rotation turns about the oval's centre, which only matters when width and height
            // differ.
            mCanvas.rotate(rotate, (float) (startX + width / 2), (float) (startY + height / 2));
        }
        mCanvas.drawOval(new RectF((float) startX, (float) startY, (float) (startX + width), (float) (startY + height)), paint);
        mCanvas.restore();
    }

    /**
     * 绘制虚线椭圆
     *
     * @param startX      点x坐标（椭圆的左上角）
     * @param startY      点y坐标（椭圆的左上角）
     * @param width       椭圆的宽度
     * @param height      椭圆的高度
     * @param dottedWidth 虚线中点的宽度
     * @param offsetWidth 虚线中点间的间隔宽度
     * @param lineWidth   虚线的线宽
     * @param rotate      椭圆的旋转角度
     * @param fillType    椭圆的填充类型
     */
    protected void drawOval(double startX, double startY, double width, double height, double dottedWidth, double offsetWidth, double lineWidth, int rotate, int fillType) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (sLabelType == 2) {
            startX = mm2Pix(startX - sOffsetX2);
            startY = mm2Pix(startY - sOffsetY2);
        } else {
            startX = mm2Pix(startX - sOffsetX1);
            startY = mm2Pix(startY - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        dottedWidth = mm2Pix(dottedWidth);
        offsetWidth = mm2Pix(offsetWidth);
        lineWidth = getLineWidth(mm2Pix(lineWidth));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        if (fillType == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStrokeWidth((float) lineWidth);
        paint.setPathEffect(new DashPathEffect(new float[]{(float) dottedWidth, (float) offsetWidth}, 0));
        mCanvas.save();

        rotate = checkRotate(rotate);
        if (rotate != 0) {
            mCanvas.rotate(rotate, (float) (startX + width / 2), (float) (startY + height / 2));
        }
        mCanvas.drawOval(new RectF((float) startX, (float) startY, (float) (startX + width), (float) (startY + height)), paint);
        mCanvas.restore();
    }

    /**
     * 像素宽度向上取整
     *
     * @param width
     * @return
     */
    private double getLineWidth(double width) {
        // Rounds up to the next whole pixel unless the fraction is below 1e-10: 18.4 becomes 19,
        // 16.0 stays 16, and 16 + 1e-12 is returned unrounded.
        double eps = 1e-10;
        if (width - Math.floor(width) >= eps) {
            width = (int) width + 1;
        }
        return width;
    }

    /**
     * 打印预览
     *
     * @param whichPage 打印预览的哪一页
     * @return 返回打印预览的图片
     */
    protected Bitmap printPreview(int whichPage) {
        Bitmap bitmap;
        // With no finished page a blank bitmap is returned, with its width and height swapped for
        // 0 and 180 degrees.
        if (sPrintBitmaps.size() == 0) {
            if (sOrientation == 0 || sOrientation == 180) {
                bitmap = Bitmap.createBitmap((int) sHeight, (int) sWidth, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap((int) sWidth, (int) sHeight, Bitmap.Config.ARGB_8888);
            }
        } else {
            // The page is drawn on white at the page size after undoing the rotation endPage
            // applied and shifting by the offsets times 8; with all offsets 0, only the rotation
            // remains.
            bitmap = Bitmap.createBitmap((int) sWidth, (int) sHeight, Bitmap.Config.ARGB_8888);
            // whichPage must index a page in sPrintBitmaps.
            Bitmap pageBitmap = sPrintBitmaps.get(whichPage);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.save();

            if (sLabelType == 2) {
                switch (sOrientation) {
                    case 0:
                        canvas.translate((float) (sOffsetX2 * 8), (float) (sOffsetY2 * 8));
                        break;
                    case 90:
                        // For 90 the canvas turns back by -90 about the origin and moves left by
                        // the page width, so the rotated bitmap lands inside the preview.
                        canvas.rotate(-sOrientation, 0, 0);
                        canvas.translate(-pageBitmap.getWidth(), 0);
                        canvas.translate((float) (-sOffsetY2 * 8), 0);
                        break;
                    case 180:
                        // For 180 the canvas turns about the page centre, so the bitmap stays in
                        // place.
                        canvas.rotate(-sOrientation, (float) (sWidth / 2), (float) (sHeight / 2));
                        canvas.translate((float) (-sOffsetX2 * 8), (float) (-sOffsetY2 * 8));
                        break;
                    case 270:
                        canvas.rotate(-sOrientation, 0, 0);
                        canvas.translate(0, -pageBitmap.getHeight());
                        canvas.translate((float) (sOffsetY2 * 8), 0);
                        break;
                }
            } else {
                switch (sOrientation) {
                    case 0:
                        canvas.translate((float) (sOffsetX1 * 8), (float) (sOffsetY1 * 8));
                        break;
                    case 90:
                        canvas.rotate(-sOrientation, 0, 0);
                        canvas.translate(-pageBitmap.getWidth(), 0);
                        canvas.translate((float) (-sOffsetY1 * 8), (float) (sOffsetX1 * 8));
                        break;
                    case 180:
                        canvas.rotate(-sOrientation, (float) (sWidth / 2), (float) (sHeight / 2));
                        canvas.translate((float) (-sOffsetX1 * 8), (float) (-sOffsetY1 * 8));
                        break;
                    case 270:
                        canvas.rotate(-sOrientation, 0, 0);
                        canvas.translate(0, -pageBitmap.getHeight());
                        canvas.translate((float) (sOffsetY1 * 8), (float) (-sOffsetX1 * 8));
                        break;
                }
            }
            canvas.drawBitmap(pageBitmap, 0, 0, null);
            canvas.restore();
        }
        return bitmap;
    }

    /**
     * 开始绘制页面
     */
    protected void startPage() {
        // Does nothing before startJob, while the list is still null.
        if (sPrintBitmaps != null) {
            // Clearing the list drops pages ended earlier in the job, so each commit sends only
            // the page drawn after the latest startPage.
            sPrintBitmaps.clear();
            if (sOrientation == 0 || sOrientation == 90 || sOrientation == 180 || sOrientation == 270) {
                // For 0 and 180 the width is capped at 576 px (72 × 8), and for 90 and 270 the
                // height is capped instead; the bitmap starts white. Other orientations create no
                // bitmap.
                sPageBitmap = sOrientation == 0 || sOrientation == 180 ? Bitmap.createBitmap((int) (sWidth > 72 * 8 ? 72 * 8 : sWidth), (int) sHeight, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap((int) sWidth, (int) (sHeight > 72 * 8 ? 72 * 8 : sHeight), Bitmap.Config.ARGB_8888);
                mCanvas.setBitmap(sPageBitmap);
                mCanvas.drawColor(Color.WHITE);
            }
        }
    }

    /**
     * 结束绘制页面
     */
    protected void endPage() {
        if (sPageBitmap != null) {
            Bitmap bitmap;
            // For 0 the drawn bitmap is kept as it is. Otherwise it is rotated by sOrientation, so
            // a 90-degree page drawn 240 × 576 becomes 576 × 240.
            if (sOrientation == 0) {
                bitmap = sPageBitmap;
            } else {
                Matrix m = new Matrix();
                m.setRotate(sOrientation);
                bitmap = Bitmap.createBitmap(sPageBitmap, 0, 0, (int) sWidth, (int) sHeight, m, true);
            }
            sPrintBitmaps.add(bitmap);
            // Setting it to null makes a repeated endPage add nothing.
            sPageBitmap = null;
        }
    }

    /**
     * 下发打印任务(非页面打印)
     *
     * @param copies 打印份数
     * @return 打印任务是否成功
     */
    protected boolean commitJob(int copies) {
        // printCopies grows by the raw copies before the clamp below, so a copies of 0 adds
        // nothing to the total while one copy is still sent.
        printCopies += copies;
        // Nothing is sent unless the settings exchange in startJob succeeded.
        if (isSetSuccess) {
            // Only the first commit after startJob probes the link and sends the start-print
            // request. The flag is cleared before that, so a failed first commit does not repeat
            // the handshake.
            if (isPrintFirstPage) {
                isPrintFirstPage = false;
                if (!isConnection()) {
                    isPagePrintSuccess = false;
                    return false;
                }
                byte[] bytes = new byte[20];
                try {
                    bytes = repeatRequestAndTimeoutProcessing(bytes, Constant.START_PRINT);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The allow reply may appear anywhere in the bytes. A refusal returns false; any
                // other reply, silence included, passes through exceptionHanding first.
                if (isContainData(bytes, Constant.ALLOW_START_PRINT)) {

                    if (copies <= 0) {
                        copies = 1;
                    }

                    if (sPrintBitmaps.size() == 0) {
                        isPagePrintSuccess = false;
                        return false;
                    } else {
                        // For 90 and 270 the sent width and height are swapped to match endPage's
                        // rotated bitmap: a page with sWidth 240 and sHeight 576 is sent 576 wide
                        // and 240 high.
                        if (sOrientation != 90 && sOrientation != 270) {
                            mCommitJobHeight = sHeight;
                            mCommitJobWidth = sWidth;
                        } else {
                            mCommitJobWidth = sHeight;
                            mCommitJobHeight = sWidth;
                        }
                        // On the label path this returns once the page has been sent; completion
                        // is reported later by the progress thread.
                        isPagePrintSuccess = sendData(copies);
                        return isPagePrintSuccess;
                    }
                } else {
                    if (isContainData(bytes, Constant.REFUSE_START_PRINT)) {
                        isPagePrintSuccess = false;
                        return false;
                    } else {
                        exceptionHanding(bytes);
                        isPagePrintSuccess = false;
                        return false;
                    }
                }
            } else {

                // Later commits in the same job skip the probe and handshake and go straight to
                // sending.
                if (copies <= 0) {
                    copies = 1;
                }

                if (sPrintBitmaps.size() == 0) {
                    isPagePrintSuccess = false;
                    return false;
                } else {
                    if (sOrientation != 90 && sOrientation != 270) {
                        mCommitJobHeight = sHeight;
                        mCommitJobWidth = sWidth;
                    } else {
                        mCommitJobWidth = sHeight;
                        mCommitJobHeight = sWidth;
                    }
                    isPagePrintSuccess = sendData(copies);
                    return isPagePrintSuccess;
                }
            }
        }
        isPagePrintSuccess = false;
        return false;
    }

    /**
     * 下发打印任务(页面打印)
     *
     * @param copies 打印份数
     * @return 打印任务是否成功
     */
    protected boolean commitJob(int copies, JCAPI.PrintCallBack printCallBack) {
        // Same steps as commitJob(int), with the callback stored first so that sendData and the
        // progress thread can report printStart, progress and completion.
        mPrintCallBack = printCallBack;
        // The running total is the count this commit's progress thread waits for the printer to
        // report.
        printCopies += copies;
        if (isSetSuccess) {
            if (isPrintFirstPage) {
                isPrintFirstPage = false;
                if (!isConnection()) {
                    isPagePrintSuccess = false;
                    return false;
                }
                byte[] bytes = new byte[20];
                try {
                    bytes = repeatRequestAndTimeoutProcessing(bytes, Constant.START_PRINT);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (isContainData(bytes, Constant.ALLOW_START_PRINT)) {

                    if (copies <= 0) {
                        copies = 1;
                    }

                    if (sPrintBitmaps.size() == 0) {
                        isPagePrintSuccess = false;
                        return false;
                    } else {
                        if (sOrientation != 90 && sOrientation != 270) {
                            mCommitJobHeight = sHeight;
                            mCommitJobWidth = sWidth;
                        } else {
                            mCommitJobWidth = sHeight;
                            mCommitJobHeight = sWidth;
                        }
                        isPagePrintSuccess = sendData(copies);
                        return isPagePrintSuccess;
                    }
                } else {
                    if (isContainData(bytes, Constant.REFUSE_START_PRINT)) {
                        isPagePrintSuccess = false;
                        return false;
                    } else {
                        exceptionHanding(bytes);
                        isPagePrintSuccess = false;
                        return false;
                    }
                }
            } else {

                if (copies <= 0) {
                    copies = 1;
                }

                if (sPrintBitmaps.size() == 0) {
                    isPagePrintSuccess = false;
                    return false;
                } else {
                    if (sOrientation != 90 && sOrientation != 270) {
                        mCommitJobHeight = sHeight;
                        mCommitJobWidth = sWidth;
                    } else {
                        mCommitJobWidth = sHeight;
                        mCommitJobHeight = sWidth;
                    }
                    isPagePrintSuccess = sendData(copies);
                    return isPagePrintSuccess;
                }
            }
        }
        isPagePrintSuccess = false;
        return false;
    }

    /**
     * 开始打印作业
     *
     * @param width        标签宽度
     * @param height       标签高度
     * @param orientation  打印方向
     * @param labelType    标签类型
     * @param printDensity 打印浓度
     */
    protected void startJob(double width, double height, int orientation, int labelType, int printDensity) {
        // Resets the job state, sizes the page and sends the settings; isSetSuccess records
        // whether commits may proceed.
        isPrintFirstPage = true;
        printCopies = 0;
        // A new canvas per job; startPage binds it to each page bitmap.
        mCanvas = new Canvas();
        sOrientation = orientation;
        sPrintBitmaps = new ArrayList<>();

        //设备是否为标签打印机
        if (sDeviceType == 2) {
            printCopies = 0;//标签打印机每页使用页面打印的方式，所以此时printCopies设置为0
            // sLabelType is stored without asking the printer, since this branch sends only the
            // density.
            sLabelType = labelType;
            // One side is capped at 12 mm (96 px): the height for 90 and 270, the width otherwise.
            // A 15 mm width at 0 degrees becomes 96 px.
            if (sOrientation != 0 && sOrientation != 180) {
                sOffsetX1 = 0;
                sOffsetX2 = 0;
                sOffsetY1 = 0;
                sOffsetY2 = 0;

                sWidth = mm2Pix(width);
                if (height >= 12) {
                    sHeight = mm2Pix(12);//纠正宽高为最大宽高避免面板溢出
                } else {
                    sHeight = mm2Pix(height);
                }
            } else {
                sOffsetX1 = 0;
                sOffsetX2 = 0;
                sOffsetY1 = 0;
                sOffsetY2 = 0;
                if (width >= 12) {
                    sWidth = mm2Pix(12);//纠正宽高为最大宽高避免面板溢出
                } else {
                    sWidth = mm2Pix(width);
                }

                sHeight = mm2Pix(height);
            }
            // setPrintDensity caps the level at 3 on this device type, so a requested 5 is sent as
            // 3.
            isSetSuccess = setPrintDensity(printDensity);
        } else {
            // Other devices cap the same side at 72 mm (576 px): 80 mm wide at 0 degrees gives 576
            // px, and 30 mm high gives 240 px. 0, 180 and unlisted angles share one rule; 90 and
            // 270 share the other.
            switch (sOrientation) {
                case 0:
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    if (width >= 72) {
                        sWidth = mm2Pix(72);//纠正宽高为最大宽高避免面板溢出
                    } else {
                        sWidth = mm2Pix(width);
                    }

                    sHeight = mm2Pix(height);
                    break;
                case 90:
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    sWidth = mm2Pix(width);
                    if (height >= 72) {
                        sHeight = mm2Pix(72);//纠正宽高为最大宽高避免面板溢出
                    } else {
                        sHeight = mm2Pix(height);
                    }
                    break;
                case 180:
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    if (width >= 72) {
                        sWidth = mm2Pix(72);//纠正宽高为最大宽高避免面板溢出
                    } else {
                        sWidth = mm2Pix(width);
                    }

                    sHeight = mm2Pix(height);
                    break;
                case 270:
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    sWidth = mm2Pix(width);
                    if (height >= 72) {
                        sHeight = mm2Pix(72);//纠正宽高为最大宽高避免面板溢出
                    } else {
                        sHeight = mm2Pix(height);
                    }
                    break;
                default:
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    if (width >= 72) {
                        sWidth = mm2Pix(72);//纠正宽高为最大宽高避免面板溢出
                    } else {
                        sWidth = mm2Pix(width);
                    }

                    sHeight = mm2Pix(height);
                    break;
            }
            //设置标签类型与打印浓度
            if (setLabelType(labelType) && setPrintDensity(printDensity)) {
                // Reached only when the label type and then the density were acknowledged. &&
                // skips the density request when the label type fails, and sLabelType keeps its
                // old value.
                sLabelType = labelType;
                isSetSuccess = true;
            } else {
                isSetSuccess = false;
            }
        }
    }


    /**
     * 开始打印作业
     *
     * @param width       标签宽度
     * @param height      标签高度
     * @param orientation 打印方向
     * @param labelType   标签类型
     */
    protected void startJob(double width, double height, int orientation, int labelType) {
        // Same sizing as the five-argument startJob without a density. Label printers are marked
        // ready with no exchange at all; other devices only after setLabelType succeeds.
        isPrintFirstPage = true;
        printCopies = 0;
        mCanvas = new Canvas();
        sOrientation = orientation;
        sPrintBitmaps = new ArrayList<>();

        //设备是否为标签打印机
        if (sDeviceType == 2) {
            printCopies = 0;//标签打印机每页使用页面打印的方式，所以此时printCopies设置为0
            sLabelType = labelType;
            if (sOrientation != 0 && sOrientation != 180) {
                sOffsetX1 = 0;
                sOffsetX2 = 0;
                sOffsetY1 = 0;
                sOffsetY2 = 0;

                sWidth = mm2Pix(width);
                if (height >= 12) {
                    sHeight = mm2Pix(12);//纠正宽高为最大宽高避免面板溢出
                } else {
                    sHeight = mm2Pix(height);
                }
            } else {
                sOffsetX1 = 0;
                sOffsetX2 = 0;
                sOffsetY1 = 0;
                sOffsetY2 = 0;
                if (width >= 12) {
                    sWidth = mm2Pix(12);//纠正宽高为最大宽高避免面板溢出
                } else {
                    sWidth = mm2Pix(width);
                }

                sHeight = mm2Pix(height);
            }
            // No request is sent here, so the first commit's probe is the first exchange of the
            // job.
            isSetSuccess = true;
        } else {
            switch (sOrientation) {
                case 0:
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    if (width >= 72) {
                        sWidth = mm2Pix(72);//纠正宽高为最大宽高避免面板溢出
                    } else {
                        sWidth = mm2Pix(width);
                    }

                    sHeight = mm2Pix(height);
                    break;
                case 90:
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    sWidth = mm2Pix(width);
                    if (height >= 72) {
                        sHeight = mm2Pix(72);//纠正宽高为最大宽高避免面板溢出
                    } else {
                        sHeight = mm2Pix(height);
                    }
                    break;
                case 180:
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    if (width >= 72) {
                        sWidth = mm2Pix(72);//纠正宽高为最大宽高避免面板溢出
                    } else {
                        sWidth = mm2Pix(width);
                    }

                    sHeight = mm2Pix(height);
                    break;
                case 270:
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    sWidth = mm2Pix(width);
                    if (height >= 72) {
                        sHeight = mm2Pix(72);//纠正宽高为最大宽高避免面板溢出
                    } else {
                        sHeight = mm2Pix(height);
                    }
                    break;
                default:
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    if (width >= 72) {
                        sWidth = mm2Pix(72);//纠正宽高为最大宽高避免面板溢出
                    } else {
                        sWidth = mm2Pix(width);
                    }

                    sHeight = mm2Pix(height);
                    break;
            }
            //设置标签类型
            if (setLabelType(labelType)) {
                sLabelType = labelType;
                isSetSuccess = true;
            } else {
                isSetSuccess = false;
            }
        }
    }


    /**
     * 取消作业
     *
     * @return 是否取消成功 true/false
     */
    protected boolean cancelJob() {
        //线程不为空说明当前是页面打印，置取消打印作业标志位为true
        if (mReceivePrintTimesDataThread != null) {
            // Set before any frame is sent; the progress loop reads it at its next pass.
            isCancelJob = true;
        }

        // With no link there is nothing to cancel, which counts as success.
        if (mBluetoothSocket == null || mOutputStream == null || mInputStream == null) {
            return true;
        }
        //标签打印机可以取消作业
        if (sDeviceType == 2) {
            // Only device type 2 gets a cancel frame; every other type returns false.
            try {
                byte[] bytes = new byte[20];
                boolean flag;
                for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
                    // clearCatch joins the progress thread, which ends on the flag set above or
                    // after its 2 s timeout, so cancelling can wait that long.
                    bytes = clearCatch(bytes);
                    flag = false;
                    mOutputStream.write(Constant.CANCEL_PRINT_JOB);
                    for (int j = 0; j < TIME_OUT; j++) {
                        if (mInputStream.available() > 0) {
                            flag = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (flag) {
                        mInputStream.read(bytes);
                        boolean cancelAllow = isContainData(bytes, Constant.ALLOW_CANCEL_PRINT_JOB);
                        if (cancelAllow) {
                            // After an allowed cancel, isConnection runs a probe, which also
                            // reports any battery frame in its reply.
                            isConnection();
                            return true;
                        } else {
                            Thread.sleep(500);
                        }
                    }
                }
                // Five attempts without the allow reply give false.
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 结束作业
     *
     * @return 是否结束成功 true/false
     */
    protected boolean endJob() {
        try {
            // Probes the link, then sends the end-print frame through checkResponseData(2). The
            // frame is sent even when the last commit failed, and true needs both.
            if (!isConnection()) {
                return false;
            }

            return checkResponseData(2) && isPagePrintSuccess;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 将毫米转换为像素
     */
    private double mm2Pix(double mm) {
        // 8 pixels per millimetre: 72 mm is 576 px and 12 mm is 96 px.
        return mm * 8;
    }

}
