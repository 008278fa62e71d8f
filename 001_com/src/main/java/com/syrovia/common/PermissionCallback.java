/*
 * Requests Android permissions one at a time in array order. requestPermissions turns rationale
 * resource ids into strings, requestNext starts at index 0, and requestPermission wraps the
 * caller's callback in a PermissionRequestChain that moves to the next index on each grant. The
 * caller's onGranted runs only once the last permission is granted and receives that permission;
 * the first denial calls onDenied and ends the chain.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.content.PermissionChecker;
import android.text.TextUtils;

import com.syrovia.view.DzActivity;
import com.syrovia.view.ResourceStrings;

@SuppressLint("NewApi")
public abstract class PermissionCallback {
	// 请求权限成功
	public abstract void onGranted(String permission);

	// 权限请求失败
	public void onDenied(String permission) {
	}

	/**
	 * 按次序请求权限，如果授权就请求下一个权限。
	 * 
	 * @param activity 需要申请权限的Activity
	 * @param permissions 需要申请的权限数组
	 * @param rationales 权限说明
	 * @param pocb 请求回调函数
	 */
	private static void requestNext(final DzActivity activity, String[] permissions, String[] rationales, PermissionCallback pocb) {
		if (permissions != null && permissions.length > 0) {
			final PermissionCallback cb = pocb;
			requestPermission(activity, 0, permissions, rationales, cb);
		}
	}

	/**
	 * 申请权限数组中序号为index的权限，授权后继续申请下一个。
	 * 
	 * @param fa 需要申请权限的Activity
	 * @param index 当前申请的权限序号
	 * @param permissions 需要申请的权限数组
	 * @param rationales 权限说明
	 * @param cb 请求回调函数
	 */
	public static void requestPermission(DzActivity fa, int index, String[] permissions, String[] rationales, PermissionCallback cb) {
		final DzActivity activity = fa;
		String rational = null;
		// Rationales may be null or shorter than permissions; a missing entry means no toast on
		// denial. index must be a valid position in permissions.
		if (rationales != null && index < rationales.length)
			rational = rationales[index];
		final String tempPermission = permissions[index];
		final PermissionCallback callback = new PermissionRequestChain(index, permissions, cb, activity, rationales);
		final String rationallx = rational;
		try {
			// Below M a permission is fixed at install time, so it is only checked and the result
			// is reported at once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				if (activity.checkCallingOrSelfPermission(tempPermission) == PackageManager.PERMISSION_GRANTED) {
					callback.onGranted(tempPermission);
				} else {
					callback.onDenied(tempPermission);
					if (!TextUtils.isEmpty(rationallx)) {
						ReportSender.makeToast(ResourceStrings.getFormattedResourceString(R.string.permission_denied, rationallx));
					}
				}
				return;
			} else if (AppUtils.getSdkLevel() < Build.VERSION_CODES.M) {
				if (PermissionChecker.checkSelfPermissionForPreflight(activity, tempPermission) == PackageManager.PERMISSION_GRANTED) {
					callback.onGranted(tempPermission);
					return;
				}
			} else if (activity.checkSelfPermission(tempPermission) == PackageManager.PERMISSION_GRANTED) {
				callback.onGranted(tempPermission);
				return;
			}

			// The rationale flag is read before the request and passed to the listener along with
			// the wrapped callback.
			boolean deny = activity.shouldShowRequestPermissionRationale(tempPermission);
			activity.requestPermissionsFor(new String[] { tempPermission }, new PermissionResultListener(callback, tempPermission, deny, activity, rationallx));
		} catch (Throwable t) {
			t.printStackTrace();
			callback.onDenied(tempPermission);
		}
	}

	/**
	 * 按次序申请权限数组中的全部权限。
	 * 
	 * @param fa 需要申请权限的Activity
	 * @param permissions 需要申请的权限数组
	 * @param tipResIds 权限说明的资源ID
	 * @param cb 请求回调函数
	 */
	public static void requestPermissions(DzActivity fa, String[] permissions, int[] tipResIds, PermissionCallback cb) {
		if (tipResIds != null && tipResIds.length > 0) {
			String[] rs = new String[tipResIds.length];
			// Each id becomes its resolved string at the same index, which keeps rationales
			// aligned with permissions.
			for (int i = rs.length - 1; i >= 0; i--) {
				rs[i] = ResourceStrings.getResourceString(tipResIds[i]);
			}
			requestNext(fa, permissions, rs, cb);
		} else {
			requestNext(fa, permissions, null, cb);
		}
	}
}
