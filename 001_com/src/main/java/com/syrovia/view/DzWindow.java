/*
 * Finds the window roots the process has open by reading framework fields through reflection and
 * wraps each root in a ViewInfo. It answers queries over that list: counts, matches by Activity
 * class, simple name or title, the active or main Activity, and finishing the Activities listed
 * after the main one. Every query calls getViewInfos afresh, which calls getWindowManager, so
 * nothing is cached and each result reflects the roots at that moment. The searches keep the list
 * order of the mRoots field, scanning from the end for the active window and from the start for
 * the main one.
 */
package com.syrovia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.common.Logger;
import com.syrovia.common.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 窗体管理
 */
@SuppressLint("DefaultLocale")
public abstract class DzWindow {
    public static final Logger Log = Logger.getLogger("DzWindow");

    /**
     * Looks up the global window manager object by reflection, using
     * WindowManagerGlobal.getInstance() when that class exists and WindowManagerImpl.getDefault()
     * otherwise. A missing class or method or a failed invoke is logged and yields null, and a
     * null return value is logged too.
     */
    public static Object getWindowManager() {
        Object wm = null;
        Class<?> windowManagerClass = null;

        try {
            windowManagerClass = Class.forName("android.view.WindowManagerGlobal");
            Log.info("DzWindow.getWindowManager() with android.view.WindowManagerGlobal");
        } catch (ClassNotFoundException e) {
            Log.info("DzWindow.getWindowManager() without android.view.WindowManagerGlobal");
        }

        if (windowManagerClass != null) {
            Method method = Reflection.findMethod(windowManagerClass, "getInstance", null);

            if (method == null) {
                Log.error("DzWindow.getWindowManager() failed for getInstance failed.");
                return null;
            }

            try {
                wm = method.invoke(null);
            } catch (IllegalArgumentException e) {
                Log.error("DzWindow.getWindowManager() failed for getInstance failed for IllegalArgumentException.");
                return null;
            } catch (IllegalAccessException e) {
                Log.error("DzWindow.getWindowManager() failed for getInstance failed for IllegalAccessException.");
                return null;
            } catch (InvocationTargetException e) {
                Log.error("DzWindow.getWindowManager() failed for getInstance failed for InvocationTargetException.");
                return null;
            }
        } else {
            try {
                windowManagerClass = Class.forName("android.view.WindowManagerImpl");
            } catch (ClassNotFoundException e) {
                Log.error("DzWindow.getWindowManager() failed for android.view.WindowManagerImpl class not found.");
                return null;
            }

            Method method = Reflection.findMethod(windowManagerClass, "getDefault", null);

            if (method == null) {
                Log.error("DzWindow.getWindowManager() failed for getDefault failed.");
                return null;
            }

            try {
                wm = method.invoke(null);
            } catch (IllegalArgumentException e) {
                Log.error("DzWindow.getWindowManager() failed for getDefault failed for IllegalArgumentException.");
                return null;
            } catch (IllegalAccessException e) {
                Log.error("DzWindow.getWindowManager() failed for getDefault failed for IllegalAccessException.");
                return null;
            } catch (InvocationTargetException e) {
                Log.error("DzWindow.getWindowManager() failed for getDefault failed for InvocationTargetException.");
                return null;
            }
        }

        if (wm == null) {
            Log.error("DzWindow.getWindowManager() failed for return value is null.");
        }

        return wm;
    }

    /**
     * Returns null when the window manager cannot be obtained or any error escapes, and an empty
     * list when mRoots has no value. mRoots may be an Iterable or an array; anything else fails
     * the array cast and is caught. A root whose ViewInfo constructor throws is logged and left
     * out, so the list can be shorter than mRoots.
     */
    public static ArrayList<ViewInfo> getViewInfos() {
        try {
            Object wm = getWindowManager();
            if (wm == null) {
                return null;
            }

            ArrayList<ViewInfo> viewInfos = new ArrayList<ViewInfo>();
            Object roots = Reflection.getField(wm, "mRoots");
            if (roots == null) {
                return viewInfos;
            }

            if (roots instanceof Iterable) {
                for (Object root : (Iterable<?>) roots) {
                    try {
                        viewInfos.add(new ViewInfo(root));
                    } catch (Throwable e) {
                        Log.infof("DzWindow.getViewInfos() new ViewInfo(%s) failed.", root);
                    }
                }
            } else {
                for (Object root : (Object[]) roots) {
                    try {
                        viewInfos.add(new ViewInfo(root));
                    } catch (Throwable e) {
                        Log.infof("DzWindow.getViewInfos() new ViewInfo(%s) failed.", root);
                    }
                }
            }

            return viewInfos;
        } catch (ClassCastException e) {
            Log.errorf("DzWindow.getViewInfos() failed for %s", e.toString());
            return null;
        } catch (Throwable e) {
            Log.errorf("DzWindow.getViewInfos() failed for %s", e.toString());
            return null;
        }
    }

    public static int getViewCount() {
        return getViewCount(ViewInfoType.Visible);
    }

    /**
     * With All every root counts, because matches stays true when no case applies. Valid counts
     * roots backed by an Activity, and Visible counts those that are also marked mAppVisible.
     * Returns 0 when the roots cannot be read.
     */
    public static int getViewCount(ViewInfoType vt) {
        ArrayList<ViewInfo> viewInfos = getViewInfos();
        if (viewInfos == null) {
            return 0;
        }

        int count = 0;
        for (ViewInfo vi : viewInfos) {
            boolean matches = true;
            switch (vt) {
                case Valid:
                    matches = vi.mActivity != null;
                    break;
               case Visible:
                    matches = vi.mActivity != null && vi.mAppVisible;
                    break;
            }

            if (matches) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Keeps roots whose Activity's runtime class is exactly clazz, so subclasses do not match.
     * Returns null for a null class or unreadable roots.
     */
    public static ArrayList<ViewInfo> getViewInfos(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }

        ArrayList<ViewInfo> viewInfos = getViewInfos();
        if (viewInfos == null) {
            return null;
        }

        ArrayList<ViewInfo> result = new ArrayList<ViewInfo>();

        for (ViewInfo vi : viewInfos) {
            if (vi.mActivity != null && vi.mActivity.getClass() == clazz) {
                result.add(vi);
            }
        }

        return result;
    }

    public static ArrayList<ViewInfo> getViewInfos(String className) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }

        // A name containing a dot is treated as a fully qualified class name, resolved with
        // Class.forName and matched exactly. A name without a dot is compared with each Activity's
        // simple class name, so "MainActivity" matches that class in any package.
        if (className.indexOf('.') >= 0) {
            try {
                return getViewInfos(Class.forName(className));
            } catch (ClassNotFoundException e) {
                Log.errorf("DzWindow.getViewInfos(%s) failed for %s", className, e.toString());
            }

            return null;
        }

        ArrayList<ViewInfo> viewInfos = getViewInfos();
        if (viewInfos == null) {
            return null;
        }

        ArrayList<ViewInfo> result = new ArrayList<ViewInfo>();

        for (ViewInfo vi : viewInfos) {
            if (vi.mActivity != null && className.equals(vi.mActivity.getClass().getSimpleName())) {
                result.add(vi);
            }
        }

        return result;
    }

    /**
     * An empty or null title returns every root, including roots with no Activity. Otherwise the
     * title is compared case-insensitively with each Activity's title text.
     */
    public static ArrayList<ViewInfo> getViewInfosByTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return getViewInfos();
        }

        ArrayList<ViewInfo> viewInfos = getViewInfos();
        if (viewInfos == null) {
            return null;
        }

        ArrayList<ViewInfo> result = new ArrayList<ViewInfo>();

        for (ViewInfo vi : viewInfos) {
            if (vi.mActivity != null && vi.mTitle != null && title.equalsIgnoreCase(vi.mTitle.toString())) {
                result.add(vi);
            }
        }

        return result;
    }

    /**
     * Scans from the last root back and returns the first Activity root marked mAppVisible; if
     * none is visible it returns the last Activity root in the list. For roots [A visible, B
     * hidden] it returns A, and for [A hidden, B hidden] it returns B.
     */
    public static ViewInfo getActiveViewInfo() {
        ArrayList<ViewInfo> viewInfos = getViewInfos();
        if (viewInfos == null || viewInfos.size() <= 0) {
            return null;
        }

        ViewInfo activeInfo = null;

        for (int i = viewInfos.size() - 1; i >= 0; --i) {
            ViewInfo vi = viewInfos.get(i);
            if (vi.mActivity == null) {
                continue;
            }
            if (vi.mAppVisible) {
                return vi;
            }
            if (activeInfo == null) {
                activeInfo = vi;
            }
        }

        return activeInfo;
    }

    public static Activity getActiveActivity() {
        ViewInfo vi = getActiveViewInfo();
        return vi != null ? vi.mActivity : null;
    }

    /**
     * Mirrors getActiveViewInfo but scans from the first root: the first visible Activity root
     * wins, and otherwise the first Activity root is returned.
     */
    public static ViewInfo getMainViewInfo() {
        ArrayList<ViewInfo> viewInfos = getViewInfos();
        if (viewInfos == null || viewInfos.size() <= 0) {
            return null;
        }

        ViewInfo mainInfo = null;

        for (int i = 0; i < viewInfos.size(); ++i) {
            ViewInfo vi = viewInfos.get(i);
            if (vi.mActivity == null) {
                continue;
            }
            if (vi.mAppVisible) {
                return vi;
            }
            if (mainInfo == null) {
                mainInfo = vi;
            }
        }

        return mainInfo;
    }

    public static Activity getMainActivity() {
        ViewInfo vi = getMainViewInfo();
        return vi != null ? vi.mActivity : null;
    }

    /**
     * Chooses the same root as getMainViewInfo, then finishes every Activity root after it,
     * starting from the end, and returns how many it finished. For roots [A visible, B, C] it
     * finishes C then B and returns 2. Returns 0 when no root has an Activity. The count includes
     * Activities whose finish() threw, since the exception is only printed.
     */
    public static int backToMainActivity() {
        ArrayList<ViewInfo> viewInfos = getViewInfos();
        if (viewInfos == null || viewInfos.size() <= 0) {
            return 0;
        }

        int matched = -1;

        for (int i = 0; i < viewInfos.size(); ++i) {
            ViewInfo vi = viewInfos.get(i);
            if (vi.mActivity == null) {
                continue;
            }
            if (vi.mAppVisible) {
                matched = i;
                break;
            }
            if (matched < 0) {
                matched = i;
            }
        }

        if (matched < 0) {
            return 0;
        }

        int result = 0;

        for (int i = viewInfos.size() - 1; i > matched; --i) {
            ViewInfo vi = viewInfos.get(i);
            if (vi.mActivity == null) {
                continue;
            }

            // 从最后一个向前遍历，都设置为finish()
            try {
                vi.mActivity.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ++result;
        }

        return result;
    }

    /**
     * When several roots match, the last one in the list is returned; the name and title variants
     * below follow the same rule.
     */
    public static Activity getActivity(Class<?> clazz) {
        ArrayList<ViewInfo> viewInfos = getViewInfos(clazz);
        if (viewInfos != null && viewInfos.size() > 0) {
            return viewInfos.get(viewInfos.size() - 1).mActivity;
        }
        return null;
    }

    public static Activity getActivity(String className) {
        ArrayList<ViewInfo> viewInfos = getViewInfos(className);
        if (viewInfos != null && viewInfos.size() > 0) {
            return viewInfos.get(viewInfos.size() - 1).mActivity;
        }
        return null;
    }

    public static Activity getActivityByTitle(String title) {
        ArrayList<ViewInfo> viewInfos = getViewInfosByTitle(title);
        if (viewInfos != null && viewInfos.size() > 0) {
            return viewInfos.get(viewInfos.size() - 1).mActivity;
        }
        return null;
    }

    /**
     * Filter for getViewCount; All applies no condition.
     */
    public static enum ViewInfoType {
        All,
        Valid,
        Visible,
    }

    /**
     * Snapshot of one window root taken at construction. The visibility flag and root view are
     * read by reflection, and the Context and Activity come from the root view's first child, or
     * from the root view itself when it has no children. The fields are final, so later changes to
     * the window do not show in an existing instance.
     */
    public static class ViewInfo {
        public final Object mRoot;

        public final CharSequence mTitle;

        public final boolean    mAppVisible;
        public final View       mView;
        public final Context    mContext;
        public final Activity   mActivity;

        public ViewInfo(Object root) {
            mRoot = root;

            mAppVisible = Reflection.getBoolean(root, "mAppVisible");

            mView = (View) Reflection.getField(root, "mView");

            // The Context comes from the first child when the root is a ViewGroup with children. A
            // null mView leaves firstView null, so getContext() throws and getViewInfos skips this
            // root.
            View firstView = mView instanceof ViewGroup && ((ViewGroup) mView).getChildCount() > 0 ? ((ViewGroup) mView).getChildAt(0) : null;
            if (firstView == null) {
                firstView = mView;
            }

            mContext = firstView.getContext();
            mActivity =  mContext instanceof Activity ? (Activity) mContext : null;
            mTitle = mActivity == null ? null : mActivity.getTitle();
        }

        /**
         * Returns 0 when the root has no Activity.
         */
        public int getTaskId() {
            return mActivity == null ? 0 : mActivity.getTaskId();
        }

        @Override
        public String toString() {
            return String.format("ViewInfo.%s [TaskId=%d, mTitle=%s, mAppVisible=%s]", mContext == null ? null : mContext.getClass().getSimpleName(), getTaskId(), mTitle, mAppVisible);
        }
    }
}
