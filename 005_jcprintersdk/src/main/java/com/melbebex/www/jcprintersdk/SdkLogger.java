/*
 * Static logging switches and a line formatter. Messages go out only when both logEnabled and
 * fileLogEnabled are true; they are then formatted and handed to both infoLogger and errorLogger.
 * Each thread keeps its own SimpleDateFormat, because that class must not be shared between
 * threads.
 */
package com.melbebex.www.jcprintersdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SdkLogger {

    public static boolean fileLogEnabled = false;
    public static LogCallback infoLogger;
    public static LogCallback errorLogger;
    public static ThreadLocal<SimpleDateFormat> dateFormatCache = new ThreadLocal<>();
    public static boolean logEnabled = false;

    public static void logInfo(String className, String methodName, String logMessage) {
        if (!logEnabled) {
            return;
        }
        if (!fileLogEnabled) {
            return;
        }
        // Both loggers receive INFO lines with no null check, so both must be set before logging
        // is enabled.
        infoLogger.log("INFO", formatLog("INFO", className, methodName, logMessage));
        errorLogger.log("INFO", formatLog("INFO", className, methodName, logMessage));
    }

    public static void logError(String className, String methodName, String logMessage) {
        if (!logEnabled) {
            return;
        }
        if (!fileLogEnabled) {
            return;
        }
        // Each call is wrapped on its own so an IllegalArgumentException from one logger does not
        // stop the other.
        try {
            infoLogger.log("ERROR", formatLog("ERROR", className, methodName, logMessage));
        } catch (IllegalArgumentException ignored) {

        }
        try {
            errorLogger.log("ERROR", formatLog("ERROR", className, methodName, logMessage));
        } catch (IllegalArgumentException ignored) {

        }
    }

    public static String formatLog(String logLevel, String className, String methodName, String logMessage) {
        // A null message yields an empty string, which is still passed to the loggers.
        if (logMessage == null) {
            return "";
        }
        logMessage = logMessage.trim();

        Date date = new Date();
        SimpleDateFormat dateFormat = dateFormatCache.get();
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            dateFormatCache.set(dateFormat);
        }
        String logDateTime = dateFormat.format(date);
        StringBuilder sb = new StringBuilder();
        // Layout: PrintSDK: LEVEL: yyyy-MM-dd HH:mm:ss:SSS: thread: Class#method(): message, with
        // a colon before the milliseconds and the message trimmed.
        sb.append("PrintSDK").append(": ").append(logLevel).append(": ").append(logDateTime).append(": ").append(Thread.currentThread().getName()).append(": ")
                .append(className).append("#").append(methodName).append("(): ").append(logMessage);
        return sb.toString();
    }
}
