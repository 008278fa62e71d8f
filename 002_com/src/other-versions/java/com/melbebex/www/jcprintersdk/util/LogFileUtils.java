/*
 * Keeps static logging settings: a master switch that starts off, a file-write flag, a level
 * letter, a log directory, two date formats, a file name and a shared buffer. init and logSwitch
 * are the methods that change them.
 */
package com.melbebex.www.jcprintersdk.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogFileUtils {
    private static Boolean LOG_SWITCH = false; // 日志文件总开关
    private static Boolean LOG_WRITE_TO_FILE = true;// 日志写入文件开关
    private static char LOG_TYPE = 'v';// 输入日志类型，v代表输出所有信息,w则只输出警告...
    private static String LOG_PATH_SDCARD_DIR = "../sdcard/log";// 日志文件在sdcard中的路径
    private static SimpleDateFormat myLogSdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss:SSS", Locale.US);// 日志的输出格式
    private static SimpleDateFormat logfile = new SimpleDateFormat("yyyy-MM-dd",
            Locale.US);// 日志文件格式
    private static String MYLOGFILEName = "PrintErrorLog.txt";// 本类输出的日志文件名称
    private static CopyOnWriteArrayList<String> logBuffer = new CopyOnWriteArrayList();
    private static long charCount = 0;

    public static void init(Context context) {
        // Replaces the default relative directory with the absolute path of the app's external
        // files directory, so call init with a Context before relying on that path.
        LOG_PATH_SDCARD_DIR = context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * 设置日志总开关
     */
    public static void logSwitch(boolean logSwitch) {
        // Sets the master switch, which starts as false.
        LOG_SWITCH = logSwitch;
    }

}
