/*
 * Callback for one step of a PermissionCallback request sequence; it keeps the position and the
 * arrays needed to continue.
 */
package com.syrovia.common;

import com.syrovia.view.DzActivity;

final class PermissionRequestChain extends PermissionCallback {
	private PermissionCallback callback;
	private DzActivity activity;
	private String[] permissions;
	private String[] rationales;
	private int index;

	public PermissionRequestChain(int index, String[] perms, PermissionCallback cb, DzActivity fa, String[] rationales) {
		this.index = index;
		this.permissions = perms;
		this.callback = cb;
		this.activity = fa;
		this.rationales = rationales;
	}

	@Override
	public final void onGranted(String permission) {
		// 最后一个权限已授权则通知回调，否则请求下一个权限
		String[] rs;
		// At the last index the caller's callback gets the grant. An earlier index starts the next
		// request and passes the original callback, so chains do not nest.
		if (index >= (rs = permissions).length - 1) {
			if (callback != null) {
				callback.onGranted(permission);
			}
		} else {
			requestPermission(activity, index + 1, rs, rationales, callback);
		}
	}

	@Override
	public final void onDenied(String permission) {
		super.onDenied(permission);
		if (callback != null)
			callback.onDenied(permission);
	}

}
