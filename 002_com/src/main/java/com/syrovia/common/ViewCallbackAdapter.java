package com.syrovia.common;

import com.syrovia.view.BaseView;

/**
 * View事件回调适配
 */
public final class ViewCallbackAdapter implements BaseView.Listener {
    public ViewCallbackAdapter(final StringCallback onCallback, final String sTitle, final boolean showTitle, final BaseView view, final String command) {
    }
}
