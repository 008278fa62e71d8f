/*
 * Static hub for the host application. It finds the application context by reflection and caches
 * it, and reads package, debug and Bluetooth facts from it. It also works out whether the app is
 * hidden, in front but locked, or visible. prepare must run once to start the work thread and the
 * periodic check on the main thread, and refresh asks for extra checks after a change. Messages
 * the work thread receives are handed unchanged, by what and obj, to the registered dispatcher,
 * and countdown is read and set under lock.
 */
package com.syrovia.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.syrovia.view.DzWindow;
import com.syrovia.view.MainHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * The application the SDK runs in: its context, version and visibility. Changes of the visibility
 * (message 2) and of the active activity (message 3) go from {@link #workThread} to the handlers
 * added to {@link #handlers}.
 */
public final class AppUtils {
    /** Hidden: in the background; Locked: in front but behind the lock screen or screen off. */
    public enum Visibility {
        Hidden,
        Locked,
        Visible,
    }

    public static final Logger logger = Logger.getLogger("DzAppUtils");
    /**
     * refresh reads and sets countdown only while holding this object.
     */
    public static final Object lock = new Object();
    /** Runs of the visibility check still to come, 300 ms apart. */
    public static int countdown = 0;
    /**
     * Starts Hidden; nothing in this class assigns it, since getVisibility computes a fresh value
     * on each call.
     */
    public static Visibility visibility = Visibility.Hidden;
    public static Activity activity = null;
    /**
     * Receives every work thread message.
     */
    public static final MessageDispatcher handlers = new MessageDispatcher();
    public static final WorkThread workThread = new WorkThread() {
        @Override
        public boolean handleMessage(Message msg) {
            // what and obj pass straight to the dispatcher, whose answer tells the thread whether
            // the message was handled.
            return handlers.sendIntent(msg.what, msg.obj);
        }
    };

    private static Context context = null;
    private static boolean prepared = false;

    private AppUtils() {
    }

    /** The application, from the running ActivityThread. */
    public static Context getContext() {
        // A failed lookup leaves context null, so the lookup is tried again on every call until a
        // Context is found.
        if (context == null) {
            try {
                // currentApplication is a static method of the framework's ActivityThread, so no
                // instance is passed.
                Object app = Reflection.invokeMethod(
                        Reflection.findMethod(Class.forName("android.app.ActivityThread"), "currentApplication"), null);
                // The application context is cached, so no activity is held by this field.
                if (app instanceof Context) context = ((Context) app).getApplicationContext();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context;
    }

    public static Context getAppContext() {
        return getContext();
    }

    /** The active activity, else the application. */
    public static Context getActiveContext() {
        // Prefers the activity DzWindow reports and falls back to the application context, which
        // may itself be null.
        Activity a = DzWindow.getActiveActivity();
        return (a != null ? a : getContext());
    }

    public static int getSdkLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDefaultCharsetName() {
        // Charset of the running JVM, which writeFile uses to turn text into bytes.
        return Charset.defaultCharset().name();
    }

    /**
     * @param withCode whether the version code follows the version name, as "1.2.0(12)"
     */
    public static String getVersionInfo(boolean withCode) {
        Context ctx = getContext();
        // Gives an empty string, not null, both here and when the package lookup throws.
        if (ctx == null) return "";
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // E.g. versionName 1.2.0 with versionCode 12 gives "1.2.0(12)".
            return withCode ? info.versionName + "(" + info.versionCode + ")" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isDebuggable() {
        Context ctx = getContext();
        // True only when the app's flags carry FLAG_DEBUGGABLE.
        return ctx != null && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Whether this process runs in the foreground. */
    public static boolean isAppVisible() {
        Context ctx = getContext();
        if (ctx == null) return false;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // No manager or no process list counts as not visible.
        List<ActivityManager.RunningAppProcessInfo> processes = (am != null ? am.getRunningAppProcesses() : null);
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Processes are matched by pid, and if this process is missing from the list the
            // result is false.
            if (process.pid == Process.myPid())
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }

    /** Whether the device has Bluetooth LE. */
    public static boolean isBleAvailable() {
        Context ctx = getContext();
        // Checks the system feature, not whether Bluetooth is on; isBluetoothEnabled covers that.
        return ctx != null && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothEnabled() {
        // A device with no adapter gives false.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static Visibility getVisibility() {
        // Checked first, so a hidden app is never reported as Locked and ctx is known non-null
        // below.
        if (!isAppVisible()) return Visibility.Hidden;
        Context ctx = getContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        // A screen that is off or a shown lock screen gives Locked, even while the process is in
        // the foreground.
        if ((pm != null && !pm.isInteractive()) || (km != null && km.isKeyguardLocked())) return Visibility.Locked;
        return Visibility.Visible;
    }

    /**
     * Checks the visibility three times, 300 ms apart, the first after delayMillis.
     */
    public static void refresh(long delayMillis) {
        synchronized (lock) {
            // A positive countdown means checks are already pending, so the count is only reset to
            // 3 and no second VisibilityUpdater is posted. E.g. two refresh calls 100 ms apart
            // give one chain of checks.
            boolean idle = countdown <= 0;
            countdown = 3;
            if (idle) MainHandler.getMainHandler().postDelayed(new VisibilityUpdater(), delayMillis);
        }
    }

    /** Starts the work thread and the check of the visibility every second. */
    public static synchronized void prepare() {
        // The method is synchronized on the class, so two callers cannot both pass this test.
        if (prepared) return;
        prepared = true;
        // start is skipped when the thread is already ready.
        if (!workThread.isReady()) workThread.start(Thread.NORM_PRIORITY);
        MainHandler.getMainHandler().post(new PeriodicTask());
    }

    public static void exitApp() {
        // Kills this process at once; no activity callbacks run.
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /** Writes text to a file of the application's files directory. */
    public static boolean writeFile(String fileName, String text) {
        Context ctx = getContext();
        // Null text or no context returns false without creating the file.
        if (ctx == null || text == null) return false;
        // A plain FileOutputStream overwrites any file of that name, and try-with-resources closes
        // it on every path.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), fileName))) {
            // The bytes follow the device's default charset.
            out.write(text.getBytes(getDefaultCharsetName()));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
