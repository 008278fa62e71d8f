/*
 * Formats info messages with a timestamp, the thread name and the caller, and passes each message
 * to two registered log callbacks. Output happens only when loggingEnabled and verbose are both
 * true, and both loggers must be set by then.
 */
package com.melbebex.www.jcprintersdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InfoLog {

    public static boolean loggingEnabled = false;
    public static boolean verbose = false;
    public static LogCallback secondaryLogger;
    public static LogCallback primaryLogger;

    /**
     * One formatter per thread, because SimpleDateFormat keeps mutable state; formatMessage
     * creates it on first use.
     */
    public static ThreadLocal<SimpleDateFormat> dateFormat =
            new ThreadLocal<SimpleDateFormat>();

    public static void logInfo(String callingClassName,
                               String methodName, String text) {
        if (!loggingEnabled) {
            return;
        }
        if (!verbose) {
            return;
        }

        // Both loggers must be non-null here, since neither is checked before the call.
        primaryLogger.log("INFO", formatMessage("INFO",
                callingClassName, methodName, text));
        secondaryLogger.log("INFO", formatMessage("INFO",
                callingClassName, methodName, text));

    }

    public static String formatMessage(String priority, String className,
                                       String methodName, String text) {
        // A null text gives an empty string, which is still passed to the loggers.
        if (text == null) {
            return "";
        }

        text = text.trim();

        Date currentDate = new Date();
        SimpleDateFormat format = dateFormat.get();
        if (format == null) {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS",
                    Locale.US);
            dateFormat.set(format);
        }

        String date = format.format(currentDate);

        StringBuilder result = new StringBuilder();

        // The result reads "PrintSDK: level: time: thread: Class#method(): text", with the text
        // trimmed.
        result.append("PrintSDK").append(": ");
        result.append(priority).append(": ");
        result.append(date).append(": ");
        result.append(Thread.currentThread().getName()).append(": ");
        result.append(className).append("#").append(methodName).append("(): ");

        result.append(text);
        return result.toString();
    }
}
