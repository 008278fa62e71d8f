/*
 * Collects connection log lines in a shared in-memory buffer and, on flush, writes them to a
 * per-day text file in a configurable directory. init points the directory at the app's external
 * files folder, and logSwitch turns file output on or off. flush writes only while file output is
 * on. Each write clears the buffer and resets the character count whether or not it succeeded.
 */
package com.melbebex.www.jcprintersdk.util;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConnLogFileUtils {
    private static Boolean LOG_WRITE_TO_FILE = true;
    private static String LOG_PATH_SDCARD_DIR = "../sdcard/conn_log";
    /**
     * A size cap of 1 MiB (1024 * 1024 bytes): a file larger than this is overwritten instead of
     * appended on the next write.
     */
    private static long LIMIT_WRITE = 1024 * 1024L;
    private static String MYLOGFILEName = "ConnLog.txt";
    private static SimpleDateFormat myLogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
    private static SimpleDateFormat logfile = new SimpleDateFormat("yyyy-MM-dd", Locale.US);//日志名称
    /**
     * Iterating a copy-on-write list works on a snapshot, so lines added during a write do not
     * throw ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<String> logBuffer = new CopyOnWriteArrayList<>();
    private static final long BUFFER_SIZE = 1024;
    private static long charCount = 0;
    /**
     * With an unbounded LinkedBlockingQueue, tasks wait in the queue once 2 threads are busy, so
     * the pool never grows to its maximum of 3.
     */
    public static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
            2, 3,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>()
    );

    public static void init(Context context) {
        // Must run before flush for logs to go to app storage; until then the relative default
        // directory is used.
        LOG_PATH_SDCARD_DIR = context.getExternalFilesDir(null).getAbsolutePath();
    }

    public static void logSwitch(boolean logSwitch) {
        LOG_WRITE_TO_FILE = logSwitch;
    }


    private static void writeLogToFile() {
        Date nowtime = new Date();
        // The file name is the local date plus the fixed suffix, so a new file starts each
        // calendar day.
        String needWriteFile = logfile.format(nowtime);// 日志名称
        // 如果文件夹不存在，则创建文件夹
        File dir = new File(LOG_PATH_SDCARD_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // 日志文件
        File file = new File(dir.toString(), needWriteFile + "_" + MYLOGFILEName);

        // 创建TXT文件
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        FileWriter filerWriter = null;
        try {
            /**文件大小超出限制则覆盖文件内容**/
            boolean append = getFileSize(file) <= LIMIT_WRITE;
            // 后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
            filerWriter = new FileWriter(file, append);
            BufferedWriter bufWriter = new BufferedWriter(filerWriter);
            for (String str : logBuffer) {
                bufWriter.write(str);
                bufWriter.newLine();
            }
            bufWriter.close();
            filerWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This runs even after an IOException, so a failed batch is discarded, not retried.
            logBuffer.clear();
            charCount = 0;
        }
    }

    public static void flush() {
        // With the switch off, the buffer is left as it is and keeps its lines.
        if (LOG_WRITE_TO_FILE) {
            writeLogToFile();
        }
    }

    /**
     * 获取文件大小
     *
     * @param f 文件
     * @return 返回取得的文件大小
     */
    public static long getFileSize(File f) {
        long size = 0;
        // A missing file or a directory counts as size 0, so a newly created file is opened in
        // append mode.
        if (f.exists() && f.isFile()) {
            size = f.length();
        }
        return size;
    }

}
