/*
 * Implements DzActivity.PermissionCallback with a constructor that takes a callback, title
 * settings, a view and a command.
 */
package com.syrovia.common;

import com.syrovia.view.DzActivity;

/**
 * View事件回调适配
 */
public final class ViewCallbackAdapter implements DzActivity.PermissionCallback {
    public ViewCallbackAdapter(final PermissionCallback onCallback, final String sTitle, final boolean showTitle, final DzActivity view, final String command) {
    }
}
