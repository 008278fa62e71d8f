/*
 * Handles uncaught exceptions by gathering device, app and stack details of the deepest cause,
 * storing them in a file or on the clipboard, optionally toasting a short report from a separate
 * thread, and then exiting the app. install registers an instance as the process-wide default
 * handler, and uncaughtException uses rootCause and stackTraceOf to build its text.
 */
package com.syrovia.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.syrovia.view.DzWindow;
import com.syrovia.view.ResourceStrings;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public interface CrashCallback {
    }

    private CrashCallback callback;
    private boolean exitOnCrash;
    private boolean showDialog;

    /**
     * Registers with both the dialog and exit turned on, so a crash is toasted for 4.5 seconds
     * before the app exits.
     */
    public static void install(CrashCallback callback) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(callback, true, true));
    }

    /**
     * With no callback, the dialog off and exit on, the crash text goes to the clipboard and the
     * app exits at once.
     */
    public CrashHandler() {
        this(null, false, true);
    }


    private CrashHandler(CrashCallback callback, boolean showDialog, boolean exitOnCrash) {
        this.callback = callback;
        this.showDialog = showDialog;
        this.exitOnCrash = exitOnCrash;
    }

    /**
     * Follows getCause links to the last throwable in the chain; for A caused by B caused by C it
     * returns C.
     */
    private static Throwable rootCause(Throwable throwable) {
        if (throwable == null)
            return null;

        Throwable cause = throwable;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause;
    }

    private static String stackTraceOf(Throwable throwable) {
        String ret = "";

        throwable = rootCause(throwable);
        ret += "\n" + throwable.toString() + "\n";
        StackTraceElement[] elements = throwable.getStackTrace();
        if (elements != null && elements.length > 0) {
            for (StackTraceElement element : elements) {
                ret += element.toString() + "\n";
            }
        }

        return ret;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Throwable rootCause = rootCause(throwable);
            rootCause.printStackTrace();

            String info = ResourceStrings.getEscapedFormattedString(
                    CrashConstants.CRASH_INFO_FORMAT, AppInfo.getSummary(),
                    Build.MODEL + "@" + Build.MANUFACTURER, Build.VERSION.SDK, Build.VERSION.RELEASE,
                    AppUtils.getVersionInfo(true), thread.toString(), stackTraceOf(rootCause),
                    ResourceStrings.getResourceString(CrashConstants.APP_NAME)
            );

            if (callback != null) {
                AppUtils.writeFile("DzCrashInfo.bin", info);
            } else {
                try {
                    ClipboardManager manager = (ClipboardManager) DzWindow.getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // ClipData and setPrimaryClip need API 11; older platforms use the plain
                    // setText call.
                    if (Build.VERSION.SDK_INT >= 11) {
                        manager.setPrimaryClip(ClipData.newPlainText("text", info));
                    } else {
                        manager.setText(info);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (showDialog) {
                String msg = ResourceStrings.getEscapedFormattedString(
                        CrashConstants.CRASH_REPORT_FORMAT, AppInfo.getSummary(),
                        ResourceStrings.getResourceString(CrashConstants.APP_NAME), AppUtils.getVersionInfo(true),
                        Build.MODEL + "@" + Build.MANUFACTURER, Build.VERSION.RELEASE,
                        rootCause.toString()
                );

                final CrashReportThread thread1 = new CrashReportThread(this, msg);
                thread1.start();

                // Keeps this crashing thread alive long enough for the toast to show before the
                // exit below.
                Thread.sleep(4500);
            }

            if (exitOnCrash)
                AppUtils.exitApp();
        } catch (Throwable t) {
            // Any failure while reporting still ends the app.
            AppUtils.exitApp();
        }

    }
}
