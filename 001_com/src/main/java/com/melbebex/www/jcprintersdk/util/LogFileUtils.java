/*
 * Collects timestamped log lines in a shared in-memory buffer on a background pool and writes them
 * to one text file per day. The directory comes from init. Each log task adds its line to
 * logBuffer and its length to charCount. When the total passes BUFFER_SIZE, writeLogToFile writes
 * and empties both; flush forces the same write at any time. The same class also saves bitmaps as
 * PNG files and formats send, receive and error data for the tag-based level methods.
 */
package com.melbebex.www.jcprintersdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 存储日志
 */
public class LogFileUtils {

    private static Boolean LOG_SWITCH = false;           // 日志文件总开关
    private static Boolean LOG_WRITE_TO_FILE = true;    // 日志写入文件开关
    /**
     * Once the day's file is larger than 1024 * 1024 = 1048576 bytes, the next write opens it
     * without append, so the file is truncated and restarts with that batch.
     */
    private static long LIMIT_WRITE = 1024 * 1024;  //日志文件的大小
    private static char LOG_TYPE = 'v';                 // 输入日志类型，w代表只输出告警信息等，v代表输出所有信息
    /**
     * Relative default used only until init replaces it.
     */
    private static String LOG_PATH_SDCARD_DIR = "../sdcard/log";// 日志文件在sdcard中的路径
    private static String MYLOGFILEName = "PrintErrorLog.txt";// 本类输出的日志文件名称
    private static SimpleDateFormat myLogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US); // 日志的输出格式
    private static SimpleDateFormat logfile = new SimpleDateFormat("yyyy-MM-dd", Locale.US); // 日志文件格式
    /**
     * Shared between the pool tasks that fill it and writeLogToFile, which writes it out and
     * clears it.
     */
    private static CopyOnWriteArrayList<String> logBuffer = new CopyOnWriteArrayList<>();
    /**
     * Characters, not bytes, buffered since the last write. A 64-character line (23-char
     * timestamp, 4 spaces, level, 2 spaces, 12-char tag, 2 spaces, 20-char message) takes 16 lines
     * to reach 1024, so the 17th line (1088) triggers a write.
     */
    private static long charCount = 0;
    private static final long BUFFER_SIZE = 1024;
    private static final String TAG = "JCPrinterSDK";
    /**
     * The LinkedBlockingQueue is unbounded, so the pool never grows past its 2 core threads and
     * extra tasks wait in the queue.
     */
    public static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
            2, 3, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Call before any write so that log files go under the app-specific external files directory
     * instead of the relative default.
     */
    public static void init(Context context) {
        LOG_PATH_SDCARD_DIR = context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * 日志写入文件开关
     *
     * @param isLogWrite is write log
     */
    public static void logWriteToFileSwitch(boolean isLogWrite) {
        LOG_WRITE_TO_FILE = isLogWrite;
    }

    /**
     * 日志文件总开关
     *
     * @param isLogOn is log on
     */
    public static void logSwitch(boolean isLogOn) {
        LOG_SWITCH = isLogOn;
    }

    /**
     * warn日志
     *
     * @param tag tag
     * @param msg msg
     */
    public static void w(String tag, String msg) {
    }

    /**
     * error日志
     *
     * @param tag tag
     * @param msg msg
     */
    public static void e(String tag, String msg) {
    }

    /**
     * debug日志
     *
     * @param tag tag
     * @param msg msg
     */
    public static void d(String tag, String msg) {
    }

    /**
     * info日志
     *
     * @param tag tag
     * @param msg msg
     */
    public static void i(String tag, String msg) {
    }

    /**
     * verbose日志
     *
     * @param tag tag
     * @param msg msg
     */
    public static void v(String tag, String msg) {
    }

    /**
     * The level checks below contain no statements, so the task is submitted for every level
     * whenever LOG_SWITCH is true.
     */
    private static void log(final String tag, final String msg, final char level) {
        if (LOG_SWITCH) {
            if ('e' == level && ('e' == LOG_TYPE || 'v' == LOG_TYPE)) {
            } else if ('w' == level && ('w' == LOG_TYPE || 'v' == LOG_TYPE)) {
            } else if ('d' == level && ('d' == LOG_TYPE || 'v' == LOG_TYPE)) {
            } else if ('i' == level && ('d' == LOG_TYPE || 'v' == LOG_TYPE)) {
            } else {
            }
            threadPoolExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        Date date = new Date();
                        String sLevel = String.valueOf(level);
                        // Line layout is timestamp, four spaces, level letter, two spaces, tag,
                        // two spaces, message.
                        String log = myLogSdf.format(date) + "    " + sLevel + "  " + tag + "  " + msg;
                        charCount += log.length();
                        logBuffer.add(log);
                        // Writing is deferred until the buffered text exceeds BUFFER_SIZE
                        // characters; with LOG_WRITE_TO_FILE off, lines stay in logBuffer.
                        if (LOG_WRITE_TO_FILE && charCount > BUFFER_SIZE) {
                            writeLogToFile();
                        }
                    }
                }
            });

        }
    }

    /**
     * Write to file.
     */
    private static void writeLogToFile() {
        // Writes every buffered line as one batch to the file for the current day.
        Date date = new Date();
        String needWriteFiel = logfile.format(date);
        File file = new File(LOG_PATH_SDCARD_DIR); // 日志目录
        if (!file.exists()) {
            file.mkdirs();// 创建目录
        }
        // The file name is the date in yyyy-MM-dd form followed by _PrintErrorLog.txt, so a new
        // file starts each calendar day.
        File mylogfile = new File(file.toString(), needWriteFiel + "_" + MYLOGFILEName);// 在指定的文件夹中创建文件
        if (!mylogfile.exists()) {
            try {
                mylogfile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileWriter filerWriter = null;
        BufferedWriter bufWriter = null;
        try {
            // The size is checked before opening, because FileWriter with append false empties the
            // file at once.
            if (getFileSize(mylogfile) > LIMIT_WRITE) {
                filerWriter = new FileWriter(mylogfile, false);

            } else {
                filerWriter = new FileWriter(mylogfile, true);
            }
            bufWriter = new BufferedWriter(filerWriter);
            for (String log : logBuffer) {
                bufWriter.write(log);// 写入文件
                bufWriter.newLine();
            }
            bufWriter.close();
            filerWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This runs even when writing fails, so lines from a failed write are dropped and the
            // counter restarts from zero.
            logBuffer.clear();
            charCount = 0;
        }
    }

    public static void flush() {
        // Writes whatever is buffered, even below BUFFER_SIZE, on the calling thread rather than
        // the pool.
        if (LOG_WRITE_TO_FILE) {
            writeLogToFile();
        }
    }

    /**
     * Same directory, file name and size rule as the batch writer, but it formats and writes a
     * single line at once without touching logBuffer or charCount.
     */
    private static void writeLogToFile(String mylogtype, String tag, String text) { // 新建或打开日志文件
        Date date = new Date();
        String needWriteFiel = logfile.format(date);
        String needWriteMessage =
                myLogSdf.format(date) + "    " + mylogtype + "  " + tag + "  " + text;
        File file = new File(LOG_PATH_SDCARD_DIR);
        if (!file.exists()) {
            file.mkdirs();// 创建目录
        }
        File mylogfile = new File(file.toString(), needWriteFiel + "_" + MYLOGFILEName);
        if (!mylogfile.exists()) {
            try {
                mylogfile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileWriter filerWriter = null;
        BufferedWriter bufWriter = null;
        try {
            if (getFileSize(mylogfile) > LIMIT_WRITE) {
                filerWriter = new FileWriter(mylogfile, false);

            } else {
                filerWriter = new FileWriter(mylogfile, true);
            }
            bufWriter = new BufferedWriter(filerWriter);
            bufWriter.write(needWriteMessage);// 写入文件
            bufWriter.newLine();
            bufWriter.close();
            filerWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * @param file is the file
     * @return size in bytes, 0 if it is not an existing file
     */
    public static long getFileSize(File file) {
        long size = 0;
        if (file.exists() && file.isFile()) {
            size = file.length();
        }
        return size;
    }

    /**
     * 保存图片到图库
     *
     * @param bitmap image to save as PNG
     * @return 2 on success, -1 on failure
     */
    public static int saveImageToGallery(Bitmap bitmap) {
        // Uses the public external storage root, not the app directory set by init.
        String storePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File appDir = new File(storePath, "JingChenImageCache");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Names have one-second resolution, so two saves within the same second write to the same
        // file and the second one replaces the first.
        String dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(currentTimeMillis));
        String fileName = dateFormat + ".png";
        File file = new File(appDir, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            return 2;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void logSendData(byte[] data) {
        if (data != null) {
            // Null arrays are skipped without logging anything.
            d(TAG, String.format("send data %s", ByteUtil.toHexLog(data)));
        }
    }

    public static void logReceiveData(byte[] data) {
        if (data != null) {
            // The thread name is appended to show which thread delivered the data.
            d(TAG, String.format("receive data %s", ByteUtil.toHexLog(data))+"所在线程："+Thread.currentThread().getName());
        }
    }

    public static void logError(int error) {
        // A new Throwable captures the stack at this call, which records where the error was
        // reported.
        d(TAG, Log.getStackTraceString(new Throwable()));
        String hex = "0x" + Integer.toHexString(error);
        // The full code is printed in hex, but the message lookup uses only the bits above the low
        // byte; for error 0x1234 the text shows 0x1234 and the lookup uses 0x12.
        String errorCodeToMsg = ErrorCodeUtil.errorCodeToMsg(error >> 8);
        w(TAG, String.format(Locale.getDefault(), "onError code: %s, msg: %s", hex, errorCodeToMsg));
    }

    public static void logException(Exception e) {
        d(TAG, Log.getStackTraceString(e));
    }
}
