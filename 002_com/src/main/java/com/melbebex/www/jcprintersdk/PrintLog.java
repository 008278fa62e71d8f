/*
 * Central logging for the SDK: each message gets a fixed prefix, a level, a timestamp, the thread
 * name and the caller, then goes to two registered callbacks. Nothing is written unless
 * loggingEnabled and verbose are both true. logErrorCode turns a numeric code into hex plus a text
 * from ErrorCodeUtil, logException writes a stack trace, and both go through logError.
 */
package com.melbebex.www.jcprintersdk;

import android.util.Log;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.util.ErrorCodeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PrintLog {

    public static boolean loggingEnabled = false;
    public static boolean verbose = false;
    public static LogCallback secondaryLogger;
    public static LogCallback primaryLogger;

    /**
     * One formatter per thread, since SimpleDateFormat keeps mutable state; formatMessage creates
     * it on first use.
     */
    public static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<>();

    public static void logInfo(String callingClassName,
                               String methodName, String text) {
        if (!loggingEnabled) {
            return;
        }
        if (!verbose) {
            return;
        }

        // Unlike the error and debug paths, these calls are not wrapped, so an
        // IllegalArgumentException from a logger reaches the caller, and one from the primary
        // logger also skips the secondary.
        primaryLogger.log("INFO", formatMessage("INFO",
                callingClassName, methodName, text));
        secondaryLogger.log("INFO", formatMessage("INFO",
                callingClassName, methodName, text));

    }

    public static void logError(String callingClassName,
                                String methodName, String text) {
        if (!loggingEnabled) {
            return;
        }
        if (!verbose) {
            return;
        }

        // Each logger has its own try, so an IllegalArgumentException from the primary still lets
        // the secondary run; the caught exception is discarded.
        try {
            primaryLogger.log("ERROR", formatMessage("ERROR",
                    callingClassName, methodName, text));
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }

        try {
            secondaryLogger.log("ERROR", formatMessage("ERROR",
                    callingClassName, methodName, text));
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }


    }

    public static void logDebug(String callingClassName,
                                String methodName, String text) {
        if (!loggingEnabled) {
            return;
        }
        if (!verbose) {
            return;
        }

        try {
            // Debug goes to the secondary logger first, the reverse of the error order.
            secondaryLogger.log("DEBUG", formatMessage("DEBUG",
                    callingClassName, methodName, text));
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
        try {
            primaryLogger.log("DEBUG", formatMessage("DEBUG",
                    callingClassName, methodName, text));
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
    }

    public static void logErrorCode(@NonNull String callingClassName,
                                    @NonNull String methodName, int errorCode) {
        // In verbose mode a stack trace of the current call is logged first, to show where the
        // code was reported.
        if (verbose) {
            logError(callingClassName, methodName, Log.getStackTraceString(new Throwable()));
        }
        // E.g. 5637 becomes "0x1605", and the message is looked up with 5637 >> 8 = 0x16, which is
        // 22.
        String code = "0x" + Integer.toHexString(errorCode);
        String message = ErrorCodeUtil.errorCodeToMsg(errorCode >> 8);
        logError(callingClassName, methodName, String.format(Locale.getDefault(), "onError code: %s, msg: %s", code, message));
    }

    public static String formatMessage(String priority, String className,
                                       String methodName, String text) {
        // A null text gives an empty string, which callers still pass on to the loggers.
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

        result.append("PrintSDK").append(": ");
        result.append(priority).append(": ");
        result.append(date).append(": ");
        result.append(Thread.currentThread().getName()).append(": ");
        result.append(className).append("#").append(methodName).append("(): ");

        result.append(text);
        return result.toString();
    }

    public static void logException(String callingClassName,
                                    String methodName, Exception exception) {
        // Logged only in verbose mode, and logError also requires loggingEnabled.
        if (verbose) {
            logError(callingClassName,
                    methodName, Log.getStackTraceString(exception));
        }

    }
}
