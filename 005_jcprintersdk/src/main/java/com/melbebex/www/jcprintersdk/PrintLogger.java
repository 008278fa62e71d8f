/*
 * Static logging that formats each message once per target and passes it to two callbacks, one for
 * a file and one for the console. Nothing is logged unless both loggingEnabled and verbose are
 * true. Both callbacks must be assigned before logging is turned on, since they are called with no
 * null check. A SimpleDateFormat is kept per thread because SimpleDateFormat is not thread-safe.
 */
package com.melbebex.www.jcprintersdk;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志类 Logger
 */
public class PrintLogger {

    /**
     * Filled lazily in formatMessage, so each thread builds its formatter once and reuses it.
     */
    public static ThreadLocal<SimpleDateFormat> dateFormatCache = new ThreadLocal<>();

    public static boolean verbose = false;
    public static LogCallback consoleLogger;
    public static LogCallback fileLogger;
    public static boolean loggingEnabled = false;

    public static boolean isVerbose() {
        return verbose;
    }

    public static void info(String fromWhere, String what, String msg) {
        if (!loggingEnabled) {
            return;
        }

        if (!verbose) {
            return;
        }

        // Unlike error and debug, an exception from either callback here is not caught, and a
        // failure in the file logger skips the console call.
        fileLogger.log("INFO", formatMessage("INFO", fromWhere, what, msg));
        consoleLogger.log("INFO", formatMessage("INFO", fromWhere, what, msg));
    }

    public static void error(String fromWhere, String what, String msg) {
        if (!loggingEnabled) {
            return;
        }

        if (!verbose) {
            return;
        }

        // Each callback has its own try, so an IllegalArgumentException from the file logger still
        // lets the console logger run.
        try {
            fileLogger.log("ERROR", formatMessage("ERROR", fromWhere, what, msg));
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }

        try {
            consoleLogger.log("ERROR", formatMessage("ERROR", fromWhere, what, msg));
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
    }

    public static void debug(String fromWhere, String what, String msg) {
        if (!loggingEnabled) {
            return;
        }

        if (!verbose) {
            return;
        }

        // The console is called first here, while error calls the file logger first.
        try {
            consoleLogger.log("DEBUG", formatMessage("DEBUG", fromWhere, what, msg));
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
        try {
            fileLogger.log("DEBUG", formatMessage("DEBUG", fromWhere, what, msg));
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
    }

    /**
     * A null message gives an empty string, and info or debug would still pass that on. Otherwise
     * the line holds the PrintSDK prefix, the level, the time to the millisecond, the thread name,
     * then where#what(): and the trimmed message.
     */
    public static String formatMessage(String level, String where, String what, String msg) {
        if (msg == null) {
            return "";
        }
        msg = msg.trim();
        Date nowtime = new Date();
        SimpleDateFormat formatter = dateFormatCache.get();
        if (formatter == null) {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            dateFormatCache.set(formatter);
        }

        String strNowTime = formatter.format(nowtime);
        StringBuilder sb = new StringBuilder("PrintSDK").append(": ").append(level).append(": ").append(strNowTime).append(": ")
                .append(Thread.currentThread().getName()).append(": ").append(where).append("#").append(what)
                .append("(): ").append(msg);
        return sb.toString();
    }


    public static void logException(String where, String what, Exception e)
    {
        // Only verbose is checked here. error then also needs loggingEnabled before anything is
        // written.
        if (verbose) {
            String stackTrace = Log.getStackTraceString(e);
            error(where, what, stackTrace);
        }
    }

}
