/*
 * Result listener passed to DzActivity.requestPermissionsFor for each single-permission request
 * that PermissionCallback makes.
 */
package com.syrovia.common;

import com.syrovia.view.DzActivity;

final class PermissionResultListener implements DzActivity.PermissionCallback {
	public PermissionResultListener(PermissionCallback callback, String permission, boolean showRationale, DzActivity activity, String rationale) {
	}
}
