/*
 * Reads the process's window roots by reflection on Android's internal window manager singleton,
 * and wraps each root as a ViewInfo holding its view, context, owning Activity, title and
 * app-visibility flag. getWindowManager locates the singleton, and getViewInfos reads its mRoots
 * into a new list on every call. Each query method filters or scans that list. List order is
 * treated as stacking order: active-activity lookups scan from the end and main-activity lookups
 * scan from the start. Nothing besides the logger is kept between calls, so each result reflects
 * the windows present at that moment.
 */
package com.syrovia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.common.Logger;
import com.syrovia.common.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * View窗口管理类，使用静态反射方式，获取窗口View信息
 */
@SuppressLint("DefaultLocale")
public abstract class DzWindow {
    /**
     * 日志输出实例
     */
    public static final Logger Log = Logger.getLogger("DzWindow");

    /**
     * Returns the WindowManagerGlobal singleton from its static getInstance. When that class
     * cannot be loaded, it returns the object from WindowManagerImpl.getDefault instead. Every
     * failure is logged and yields null.
     */
    public static Object getWindowManager() {
        Class<?> WindowManagerGlobal = null;

        try {
            WindowManagerGlobal = Class.forName("android.view.WindowManagerGlobal");
            Log.info("DzWindow.getWindowManager() with android.view.WindowManagerGlobal");
        } catch (ClassNotFoundException ex) {
            Log.info("DzWindow.getWindowManager() without android.view.WindowManagerGlobal");
            // eat it
        }
        Object windowManager = null;
        if (WindowManagerGlobal != null) {
            Method getInstance = ReflectionUtils.getMethod(WindowManagerGlobal, "getInstance", null);
            // A failed lookup here ends with null; the older WindowManagerImpl path is not tried.
            if (getInstance == null) {
                Log.error("DzWindow.getWindowManager() failed for getInstance failed.");
                return null;
            }

            try {
                // getInstance is static, so no receiver is passed.
                windowManager = getInstance.invoke(null);
            } catch (IllegalArgumentException ex) {
                Log.error("DzWindow.getWindowManager() failed for getInstance failed for IllegalArgumentException.");
                return null;
            } catch (IllegalAccessException ex) {
                Log.error("DzWindow.getWindowManager() failed for getInstance failed for IllegalAccessException.");
                return null;
            } catch (InvocationTargetException ex) {
                Log.error("DzWindow.getWindowManager() failed for getInstance failed for InvocationTargetException.");
                return null;
            }
        } else {
            // Reached only when WindowManagerGlobal is missing; then WindowManagerImpl must exist
            // or the result is null.
            Class<?> WindowManagerImpl = null;

            try {
                WindowManagerImpl = Class.forName("android.view.WindowManagerImpl");
            } catch (ClassNotFoundException ex) {
                Log.error("DzWindow.getWindowManager() failed for android.view.WindowManagerImpl class not found.");
                return null;
            }

            Method getDefault = ReflectionUtils.getMethod(WindowManagerImpl, "getDefault", null);
            if (getDefault == null) {
                Log.error("DzWindow.getWindowManager() failed for getDefault failed.");
                return null;
            }

            try {
                windowManager = getDefault.invoke(null);
            } catch (IllegalArgumentException ex) {
                Log.error("DzWindow.getWindowManager() failed for getDefault failed for IllegalArgumentException.");
                return null;
            } catch (IllegalAccessException ex) {
                Log.error("DzWindow.getWindowManager() failed for getDefault failed for IllegalAccessException.");
                return null;
            } catch (InvocationTargetException ex) {
                Log.error("DzWindow.getWindowManager() failed for getDefault failed for InvocationTargetException.");
                return null;
            }
        }
        // A null result is logged but still returned, so callers see null either way.
        if (windowManager == null) {
            Log.error("DzWindow.getWindowManager() failed for return value is null.");
        }
        return windowManager;
    }

    /**
     * Selects which roots getViewCount counts; Valid and Visible both require an Activity, and
     * Visible also needs mAppVisible.
     */
    public enum ViewInfoType {
        /**
         * 所有View
         */
        All,
        /**
         * 有效的View<br>
         * <p/>
         * 备注：关联了Activity的View
         */
        Valid,
        /**
         * 界面可见的View<br>
         * <p/>
         * 备注：mAppVisible == true
         */
        Visible,
    }

    /**
     * Snapshot of one window root taken in the constructor; its fields are not refreshed if the
     * window later changes.
     */
    public static class ViewInfo {
        public final Object mRoot;
        public final View mView;
        public final Context mContext;
        public final boolean mAppVisible;
        public final Activity mActivity;
        public final CharSequence mTitle;

        public ViewInfo(Object root) {
            mRoot = root;
            // mAppVisible and mView are read from the root object's fields by name.
            mAppVisible = ReflectionUtils.getBooleanField(mRoot, "mAppVisible");
            mView = (View) ReflectionUtils.getFieldValue(root, "mView");
            View v = null;
            // The first child's context is preferred; v falls back to mView when it is not a
            // ViewGroup or has no children. A null mView makes getContext throw, and getViewInfos
            // then skips that root.
            if (mView instanceof ViewGroup) {
                v = ((ViewGroup) mView).getChildAt(0);
            }
            if (v == null) v = mView;
            mContext = v.getContext();
            // Roots whose context is not an Activity keep mActivity and mTitle null, and the
            // filtering methods below skip them.
            mActivity = mContext instanceof Activity ? (Activity) mContext : null;
            mTitle = mActivity == null ? null : mActivity.getTitle();
        }

        public int getTaskId() {
            return mActivity == null ? 0 : mActivity.getTaskId();
        }

        @Override
        public String toString() {
            return String.format("ViewInfo.%s [TaskId=%d, mTitle=%s, mAppVisible=%s]",
                    mContext == null ? null : mContext.getClass().getSimpleName(), getTaskId(), mTitle, mAppVisible);
        }
    }

    /**
     * Builds a list with one ViewInfo per readable root, in mRoots order. Returns null when the
     * window manager cannot be obtained or mRoots is neither Iterable nor an Object array, and an
     * empty list when mRoots is null.
     */
    public static ArrayList<ViewInfo> getViewInfos() {
        try {
            Object windowManager = getWindowManager();
            if (windowManager == null) return null;

            ArrayList<ViewInfo> ret = new ArrayList<>();
            Object roots = ReflectionUtils.getFieldValue(windowManager, "mRoots");
            if (roots == null) return ret;
            // mRoots is either a collection or an array, depending on the system version
            if (roots instanceof Iterable) {
                for (Object root : (Iterable<?>) roots) {
                    // A root whose ViewInfo cannot be built is logged and left out, so the list
                    // may be shorter than mRoots.
                    try {
                        ret.add(new ViewInfo(root));
                    } catch (Throwable t) {
                        Log.info("DzWindow.getViewInfos() new ViewInfo(%s) failed.", root);
                        // eat it
                    }
                }
            } else {
                // Any other non-Iterable type fails this cast and ends in the ClassCastException
                // branch.
                Object[] array = (Object[]) roots;
                for (Object root : array) {
                    try {
                        ret.add(new ViewInfo(root));
                    } catch (Throwable t) {
                        Log.info("DzWindow.getViewInfos() new ViewInfo(%s) failed.", root);
                        // eat it
                    }
                }
            }
            return ret;
        } catch (ClassCastException ex) {
            Log.warn("DzWindow.getViewInfos() failed for %s", ex.toString());
            return null;
        } catch (Throwable t) {
            Log.warn("DzWindow.getViewInfos() failed for %s", t.toString());
            return null;
        }
    }

    /**
     * 获取View数量
     */
    public static int getViewCount() {
        // Counts only app-visible roots that belong to an Activity.
        return getViewCount(ViewInfoType.Visible);
    }

    /**
     * 获取View数量
     *
     * @param infoType 指定计算的View种类
     */
    public static int getViewCount(ViewInfoType infoType) {
        ArrayList<ViewInfo> infos = getViewInfos();
        if (infos == null) return 0;

        int ret = 0;
        // For roots [non-Activity, hidden Activity, visible Activity], All gives 3, Valid gives 2
        // and Visible gives 1. A failed getViewInfos gives 0 for every type.
        for (ViewInfo info : infos) {
            switch (infoType) {
                case All:
                    ret++;
                    break;
                case Valid:
                    if (info.mActivity != null) ret++;
                    break;
                case Visible:
                    if (info.mActivity != null && info.mAppVisible) ret++;
                    break;
            }
        }
        return ret;
    }

    public static ArrayList<ViewInfo> getViewInfos(Class<?> cls) {
        if (cls == null) return null;

        ArrayList<ViewInfo> infos = getViewInfos();
        if (infos == null) return null;

        ArrayList<ViewInfo> ret = new ArrayList<>();
        for (ViewInfo info : infos) {
            // Exact class comparison, so a subclass of cls does not match.
            if (info.mActivity != null && info.mActivity.getClass() == cls) {
                ret.add(info);
            }
        }
        return ret;
    }

    public static ArrayList<ViewInfo> getViewInfos(String clsName) {
        if (TextUtils.isEmpty(clsName)) return null;

        // A name containing a dot is resolved as a fully qualified class and matched exactly.
        // Otherwise only the simple name is compared, so "MainActivity" matches an Activity of
        // that simple name in any package.
        if (clsName.indexOf('.') >= 0) {
            try {
                return getViewInfos(Class.forName(clsName));
            } catch (ClassNotFoundException ex) {
                Log.warn("DzWindow.getViewInfos(%s) failed for %s", clsName, ex.toString());
                return null;
            }
        }

        ArrayList<ViewInfo> infos = getViewInfos();
        if (infos == null) return null;

        ArrayList<ViewInfo> ret = new ArrayList<>();
        for (ViewInfo info : infos) {
            if (info.mActivity != null && clsName.equals(info.mActivity.getClass().getSimpleName())) {
                ret.add(info);
            }
        }
        return ret;
    }

    public static ArrayList<ViewInfo> getViewInfosByTitle(String title) {
        // An empty or null title returns every root unfiltered, including roots without an
        // Activity.
        if (TextUtils.isEmpty(title)) return getViewInfos();

        ArrayList<ViewInfo> infos = getViewInfos();
        if (infos == null) return null;

        ArrayList<ViewInfo> ret = new ArrayList<>();
        for (ViewInfo info : infos) {
            if (info.mActivity == null) continue;
            if (info.mTitle == null) continue;

            // The comparison ignores case, so "Settings" matches a title of "SETTINGS".
            if (title.equalsIgnoreCase(info.mTitle.toString())) {
                ret.add(info);
            }
        }
        return ret;
    }

    public static ViewInfo getActiveViewInfo() {
        ArrayList<ViewInfo> infos = getViewInfos();
        if ((infos == null) || (infos.size() <= 0)) return null;

        ViewInfo ret = null;
        // Scanning from the end, the first app-visible Activity root is returned at once;
        // otherwise the last Activity root in the list is returned. For [A visible, B hidden, C
        // non-Activity], C is skipped, B is kept as the fallback, and A is returned.
        for (int i = infos.size() - 1; i >= 0; --i) {
            ViewInfo info = infos.get(i);
            if (info.mActivity != null) {
                if (info.mAppVisible) return info;
                if (ret == null) ret = info;
            }
        }
        return ret;
    }

    public static Activity getActiveActivity() {
        ViewInfo info = getActiveViewInfo();
        return info == null ? null : info.mActivity;
    }

    public static ViewInfo getMainViewInfo() {
        ArrayList<ViewInfo> infos = getViewInfos();
        if ((infos == null) || (infos.size() <= 0)) return null;

        ViewInfo ret = null;
        // Same rule as getActiveViewInfo but scanning from the start, so the earliest visible
        // Activity root wins, else the earliest Activity root.
        for (int i = 0; i < infos.size(); ++i) {
            ViewInfo info = infos.get(i);
            if (info.mActivity != null) {
                if (info.mAppVisible) return info;
                if (ret == null) ret = info;
            }
        }
        return ret;
    }

    public static Activity getMainActivity() {
        ViewInfo info = getMainViewInfo();
        return info == null ? null : info.mActivity;
    }

    /**
     * Finishes every Activity root listed after the main root, which is chosen by the
     * getMainViewInfo rule, and returns how many finish calls were made. Returns 0 when there is
     * no Activity root.
     */
    public static int backToMainActivity() {
        ArrayList<ViewInfo> infos = getViewInfos();
        if ((infos == null) || (infos.size() <= 0)) return 0;

        int mainIx = -1, firstIx = -1;
        for (int i = 0; i < infos.size(); ++i) {
            ViewInfo info = infos.get(i);
            if (info.mActivity != null) {
                if (info.mAppVisible) {
                    mainIx = i;
                    break;
                }
                if (firstIx < 0) firstIx = i;
            }
        }

        if (mainIx < 0) {
            mainIx = firstIx;
            if (mainIx < 0) return 0;
        }

        int count = 0;
        // Finishing runs from the end of the list down to mainIx. For [A hidden, B visible, C, D]
        // with C and D Activity roots, mainIx is 1, D and then C are finished, and 2 is returned.
        // The count grows per root even when finish throws.
        for (int i = infos.size() - 1; i > mainIx; --i) {
            ViewInfo info = infos.get(i);
            if (info.mActivity != null) {
                try {
                    info.mActivity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                count++;
            }
        }
        return count;
    }

    public static Activity getActivity(Class<?> cls) {
        ArrayList<ViewInfo> infos = getViewInfos(cls);
        if ((infos == null) || (infos.size() <= 0)) return null;

        // The last matching root in list order supplies the Activity.
        return infos.get(infos.size() - 1).mActivity;
    }

    public static Activity getActivity(String clsName) {
        ArrayList<ViewInfo> infos = getViewInfos(clsName);
        if ((infos == null) || (infos.size() <= 0)) return null;

        return infos.get(infos.size() - 1).mActivity;
    }

    public static Activity getActivityByTitle(String title) {
        ArrayList<ViewInfo> infos = getViewInfosByTitle(title);
        if ((infos == null) || (infos.size() <= 0)) return null;

        // With an empty title every root matches, so this gives the last root's Activity, which is
        // null if that root has none.
        return infos.get(infos.size() - 1).mActivity;
    }
}
