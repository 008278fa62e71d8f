package com.syrovia.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovia.view.DzWindow;
import com.syrovia.view.MainHandler;
import com.syrovia.view.ViewFinder;

/******************************************************
 * Toast显示辅助类，同一时间只保留一个Toast。
 ******************************************************/

@SuppressLint("ShowToast")
public class ReportSender {

    public static final Logger logger = Logger.getLogger("DzCommon");

    public static Toast currentToast = null;
    public static Object currentTag = null;

    /**
     * Starts 1 s after show and then polls every 200 ms. currentToast is cleared once the toast
     * has vanished, so a later cancel does not hit a finished toast. It gives up after 50 checks,
     * about 10 s.
     */
    public static final class ToastChecker implements Runnable {

        private Toast toast;
        private boolean wasShown = false;
        private int checkCount = 0;

        public ToastChecker(Toast toast) {
            this.toast = toast;
        }

        @Override
        public final void run() {
            synchronized (ReportSender.class) {
                // A newer toast replaced this one, so polling stops.
                if (toast != currentToast) {
                    toast.cancel();
                    return;
                }

                // There is no view to watch, so the toast is left to run and the fields are
                // cleared once the check limit is reached.
                if (toast.getView() == null) {
                    if (++checkCount > 50) {
                        currentToast = null;
                        currentTag = null;
                    } else {
                        MainHandler.getMainHandler().postDelayed(this, 200);
                    }
                    return;
                }

                boolean isShown = toast.getView().isShown();
                if (++checkCount > 50) {
                    toast.cancel();
                    currentToast = null;
                    currentTag = null;
                    logger.warn("Toast checking timeout.");
                } else if (wasShown && !isShown) {
                    currentToast = null;
                    currentTag = null;
                    logger.verbose("Toast is hided.");
                } else {
                    wasShown = isShown;
                    MainHandler.getMainHandler().postDelayed(this, 200);
                }
            }
        }

    }

    public static Toast makeToast(CharSequence text) {
        Context ac = DzWindow.getActiveActivity();
        // Falls back to the app context, and returns null if neither context exists.
        if ((ac == null) && (ac = AppUtils.getActiveContext()) == null)
            return null;

        return showToast(Toast.makeText(ac, text, Toast.LENGTH_LONG), null);
    }

    /**
     * 显示一个Toast
     *
     * @param toast 即将显示的Toast
     * @param tag 与当前Toast一起保存的标记
     */
    private static Toast showToast(Toast toast, Object tag) {
        if (toast == null) {
            return null;
        } else {
            // 加synchronized同步锁，以确保线程安全
            synchronized (ReportSender.class) {
                // Only one toast is kept: the previous one is cancelled before this one is
                // recorded.
                cancelToast(null); // 取消当前的Toast
                currentToast = toast;
                currentTag = tag;

                TextView tv = ViewFinder.findView(toast.getView(), TextView.class);
                if (tv != null) {
                    tv.setGravity(Gravity.CENTER);
                }

                // A thread without a Looper cannot run the toast, so the show goes to the main
                // thread.
                if (Looper.myLooper() == null) {
                    // 当前线程没有Looper时，在主线程中显示Toast
                    MainHandler.getMainHandler().post(new ShowToastRunnable(toast));
                } else {
                    toast.show(); //显示Toast通知;
                }

                MainHandler.getMainHandler().postDelayed(new ToastChecker(toast), 1000);
                return toast;
            }
        }
    }

    /**
     * 取消当前的Toast通知
     *
     * @param tag 未使用
     * @return 没有当前Toast时返回false
     */
    private static boolean cancelToast(Object tag) {
        Toast t = null;
        // 加synchronized同步锁，以确保线程安全
        synchronized (ReportSender.class) {
            // Fields are cleared under the lock, but the cancel itself runs outside it, on the
            // main thread.
            if ((t = currentToast) == null)
                return false;
            currentToast = null;
            currentTag = null;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            t.cancel(); //当前如果在主线程则直接调用这个方法取消Toast通知
        } else {
            //否则在主线程中取消Toast
            MainHandler.getMainHandler().post(new CancelToastRunnable(t));
        }

        return true;
    }

}
