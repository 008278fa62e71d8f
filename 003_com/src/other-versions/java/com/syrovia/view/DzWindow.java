/*
 * Finds the app's live windows by reflection on Android's hidden window-manager singleton and
 * wraps each root it holds in a ViewInfo recording the root's view, Context, Activity, title and
 * mAppVisible. getViewInfos is the single source: every other method calls it afresh, then filters
 * by Activity class, simple class name or title, or picks by position. The first root with an
 * Activity is treated as the main one and the last as the active one, and backToMainActivity
 * finishes every Activity above the first. Reflection failures give null, which the count and
 * lookup methods turn into 0 or null.
 */
package com.syrovia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.common.l;
import com.syrovia.common.u;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public abstract class DzWindow
{
	public static final u Log = u.a("DzWindow");

	/**
	 * Tries android.view.WindowManagerGlobal.getInstance first and falls back to
	 * android.view.WindowManagerImpl.getDefault only when that class is absent; each reflection
	 * failure is logged and gives null, and a null from the invoked method is logged but still
	 * returned.
	 */
	public static Object getWindowManager()
	{
		Class<?> WindowManagerGlobal = null;
		try {
			WindowManagerGlobal = Class.forName("android.view.WindowManagerGlobal");
			Log.c("DzWindow.getWindowManager() with android.view.WindowManagerGlobal");
		} catch (ClassNotFoundException e) {
			Log.c("DzWindow.getWindowManager() without android.view.WindowManagerGlobal");
		}

		Object wm;
		if (WindowManagerGlobal != null) {
			Method getInstance = l.a(WindowManagerGlobal, "getInstance", null);
			if (getInstance == null) {
				Log.f("DzWindow.getWindowManager() failed for getInstance failed.");
				return null;
			}

			try {
				wm = getInstance.invoke(null);
			} catch (IllegalArgumentException e) {
				Log.f("DzWindow.getWindowManager() failed for getInstance failed for IllegalArgumentException.");
				return null;
			} catch (IllegalAccessException e) {
				Log.f("DzWindow.getWindowManager() failed for getInstance failed for IllegalAccessException.");
				return null;
			} catch (InvocationTargetException e) {
				Log.f("DzWindow.getWindowManager() failed for getInstance failed for InvocationTargetException.");
				return null;
			}
		} else {
			Class<?> WindowManagerImpl = null;
			try {
				WindowManagerImpl = Class.forName("android.view.WindowManagerImpl");
			} catch (ClassNotFoundException e) {
				Log.f("DzWindow.getWindowManager() failed for android.view.WindowManagerImpl class not found.");
				return null;
			}

			Method getDefault = l.a(WindowManagerImpl, "getDefault", null);
			if (getDefault == null) {
				Log.f("DzWindow.getWindowManager() failed for getDefault failed.");
				return null;
			}

			try {
				wm = getDefault.invoke(null);
			} catch (IllegalArgumentException e) {
				Log.f("DzWindow.getWindowManager() failed for getDefault failed for IllegalArgumentException.");
				return null;
			} catch (IllegalAccessException e) {
				Log.f("DzWindow.getWindowManager() failed for getDefault failed for IllegalAccessException.");
				return null;
			} catch (InvocationTargetException e) {
				Log.f("DzWindow.getWindowManager() failed for getDefault failed for InvocationTargetException.");
				return null;
			}
		}

		if (wm == null) {
			Log.f("DzWindow.getWindowManager() failed for return value is null.");
		}

		return wm;
	}

	/**
	 * Built from one window root object; all fields are final and set once, so a ViewInfo does not
	 * follow later changes to the window or its title.
	 */
	public static class ViewInfo
	{
		public final Object mRoot;
		public final View mView;
		public final Context mContext;
		public final Activity mActivity;
		public final boolean mAppVisible;
		public final CharSequence mTitle;

		public ViewInfo(Object root)
		{
			mRoot = root;
			mAppVisible = l.a(mRoot, "mAppVisible");
			mView = (View) l.b(mRoot, "mView");
			// The first child of a ViewGroup root supplies the Context, falling back to the root
			// view itself; if mView is null, getContext throws and getViewInfos drops that root.
			View v0 = (mView instanceof ViewGroup) ? ((ViewGroup) mView).getChildAt(0) : null;
			if (v0 == null) v0 = mView;
			mContext = v0.getContext();
			// Windows whose Context is not an Activity keep mActivity and mTitle null, which the
			// filters below use to skip them.
			mActivity = (mContext instanceof Activity) ? (Activity) mContext : null;
			mTitle = (mActivity == null) ? null : mActivity.getTitle();
		}

		public int getTaskId()
		{
			// 0 marks a window without an Activity.
			return (mActivity == null) ? 0 : mActivity.getTaskId();
		}

		@Override
		public String toString()
		{
			return String.format("ViewInfo.%s [TaskId=%d, mTitle=%s, mAppVisible=%s]"
					, mContext == null ? null : mContext.getClass().getSimpleName()
					, getTaskId()
					, mTitle
					, mAppVisible
			);
		}
	}

	public static ArrayList<ViewInfo> getViewInfos()
	{
		final Object wm = getWindowManager();
		// null means the window manager could not be reached, while a null mRoots gives an empty
		// list, so callers can tell the two apart.
		if (wm == null) return null;

		try {
			final Object mRoots = l.b(wm, "mRoots");
			if (mRoots == null) return new ArrayList<ViewInfo>();

			final ArrayList<ViewInfo> viewInfos = new ArrayList<ViewInfo>();
			// Both the Iterable and the array form are handled; any other type fails the cast,
			// reaches the ClassCastException handler and yields null.
			if (mRoots instanceof Iterable) {
				// mRoots成员变量可能是Iterable
				for (final Object root : (Iterable<?>) mRoots) {
					try {
						// Each root is wrapped on its own, so a failing root drops only itself,
						// not the whole list.
						viewInfos.add(new ViewInfo(root));
					} catch (Throwable e) {
						Log.c("DzWindow.getViewInfos() new ViewInfo(%s) failed.", root);
					}
				}
			} else {
				// mRoots成员变量可能是Object[]
				for (final Object root : (Object[]) mRoots) {
					try {
						viewInfos.add(new ViewInfo(root));
					} catch (Throwable e) {
						Log.c("DzWindow.getViewInfos() new ViewInfo(%s) failed.", root);
					}
				}
			}
			return viewInfos;
		} catch (ClassCastException e) {
			// 可能是不支持的Android版本，反射出来的成员变量类型不是我们预期的类型
			Log.d("DzWindow.getViewInfos() failed for %s", e.toString());
		} catch (Throwable e) {
			// 也有可能是其他Android系统实现异常
			Log.d("DzWindow.getViewInfos() failed for %s", e.toString());
		}

		return null;
	}

	public static int getViewCount(boolean removeNoActivity)
	{
		ArrayList<ViewInfo> viewInfos = getViewInfos();
		if (viewInfos == null) return 0;

		int ret = 0;
		for (ViewInfo viewInfo : viewInfos) {
			// With removeNoActivity true only roots backed by an Activity are counted; the
			// no-argument overload passes true.
			if (removeNoActivity && viewInfo.mActivity == null) continue;
			++ret;
		}

		return ret;
	}

	public static int getViewCount()
	{
		return getViewCount(true);
	}

	public static ArrayList<ViewInfo> getViewInfos(Class<?> clazz)
	{
		if (clazz == null) return null;
		ArrayList<ViewInfo> viewInfos = getViewInfos();
		if (viewInfos == null) return null;

		ArrayList<ViewInfo> ret = new ArrayList<ViewInfo>();
		for (ViewInfo viewInfo : viewInfos) {
			// Exact class comparison, so subclasses of clazz do not match.
			if (viewInfo.mActivity == null || viewInfo.mActivity.getClass() != clazz) continue;
			ret.add(viewInfo);
		}

		return ret;
	}

	public static ArrayList<ViewInfo> getViewInfos(String clazzName)
	{
		if (TextUtils.isEmpty(clazzName)) return null;

		// A name containing a dot, e.g. "app.ui.MainActivity", is loaded as a full class name and
		// must match exactly; otherwise, e.g. "MainActivity", it is compared with each Activity's
		// simple name, so equal simple names in different packages all match.
		if (clazzName.indexOf('.') >= 0) {
			try {
				return getViewInfos(Class.forName(clazzName));
			} catch (ClassNotFoundException e) {
				Log.d("DzWindow.getViewInfos(%s) failed for %s", clazzName, e.toString());
				return null;
			}
		}

		ArrayList<ViewInfo> viewInfos = getViewInfos();
		if (viewInfos == null) return null;

		ArrayList<ViewInfo> ret = new ArrayList<ViewInfo>();
		for (ViewInfo viewInfo : viewInfos) {
			if (viewInfo.mActivity == null || !viewInfo.mActivity.getClass().getSimpleName().equals(clazzName)) continue;
			ret.add(viewInfo);
		}

		return ret;
	}

	public static ArrayList<ViewInfo> getViewInfosByTitle(String title)
	{
		// An empty title returns every root, including those without an Activity; otherwise titles
		// are compared ignoring case.
		if (TextUtils.isEmpty(title)) return getViewInfos();

		ArrayList<ViewInfo> viewInfos = getViewInfos();
		if (viewInfos == null) return null;

		ArrayList<ViewInfo> ret = new ArrayList<ViewInfo>();
		for (ViewInfo viewInfo : viewInfos) {
			if (viewInfo.mActivity == null || viewInfo.mTitle == null || !title.equalsIgnoreCase(viewInfo.mTitle.toString())) continue;
			ret.add(viewInfo);
		}

		return ret;
	}

	public static ViewInfo getActiveViewInfo()
	{
		ArrayList<ViewInfo> viewInfos = getViewInfos();
		if (viewInfos != null && viewInfos.size() > 0) {
			// Scans from the end, so the last root with an Activity is returned.
			for (int i = viewInfos.size() - 1; i >= 0; i--) {
				ViewInfo viewInfo = viewInfos.get(i);
				if (viewInfo.mActivity != null) return viewInfo;
			}
		}

		return null;
	}

	public static Activity getActiveActivity()
	{
		ViewInfo viewInfo = getActiveViewInfo();
		return (viewInfo == null) ? null : viewInfo.mActivity;
	}

	public static ViewInfo getMainViewInfo()
	{
		ArrayList<ViewInfo> viewInfos = getViewInfos();
		if (viewInfos != null && viewInfos.size() > 0) {
			// Scans from the start, so the first root with an Activity is returned.
			for (int i = 0; i < viewInfos.size(); i++) {
				ViewInfo viewInfo = viewInfos.get(i);
				if (viewInfo.mActivity != null) return viewInfo;
			}
		}

		return null;
	}

	public static Activity getMainActivity()
	{
		ViewInfo viewInfo = getMainViewInfo();
		return (viewInfo == null) ? null : viewInfo.mActivity;
	}

	public static int backToMainActivity()
	{
		ArrayList<ViewInfo> viewInfos = getViewInfos();
		if (viewInfos == null || viewInfos.size() <= 0) return 0;

		int firstIndex = -1;
		for (int i = 0; i < viewInfos.size(); i++) {
			ViewInfo viewInfo = viewInfos.get(i);
			if (viewInfo.mActivity != null) {
				firstIndex = i;
				break;
			}
		}
		if (firstIndex < 0) return 0;

		int ret = 0;
		// Walks backwards down to just above firstIndex. Example: roots [no Activity, A, no
		// Activity, B, C] give firstIndex 1, so C and then B are finished and 2 is returned; an
		// exception from finish is printed and still counted.
		for (int i = viewInfos.size() - 1; i > firstIndex; i--) {
			ViewInfo viewInfo = viewInfos.get(i);
			if (viewInfo.mActivity != null) {
				try {
					viewInfo.mActivity.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				++ret;
			}
		}

		return ret;
	}

	public static Activity getActivity(Class<?> clazz)
	{
		ArrayList<ViewInfo> viewInfos = getViewInfos(clazz);
		if (viewInfos != null && viewInfos.size() > 0) {
			// Of several matches, the last in root order is returned.
			return viewInfos.get(viewInfos.size() - 1).mActivity;
		}

		return null;
	}

	public static Activity getActivity(String clazzName)
	{
		ArrayList<ViewInfo> viewInfos = getViewInfos(clazzName);
		if (viewInfos != null && viewInfos.size() > 0) {
			return viewInfos.get(viewInfos.size() - 1).mActivity;
		}

		return null;
	}

	public static Activity getActivityByTitle(String title)
	{
		ArrayList<ViewInfo> viewInfos = getViewInfosByTitle(title);
		if (viewInfos != null && viewInfos.size() > 0) {
			return viewInfos.get(viewInfos.size() - 1).mActivity;
		}

		return null;
	}
}
