/*
 * Permission callback that works through the parts array one entry at a time. A grant for the
 * current entry passes index + 1, parts, the same view, args and next to
 * PermissionCallback.requestPermission. Only a grant for the last entry is forwarded to next. A
 * denial at any step runs the base handling and goes to next at once, which ends the chain.
 */
package com.syrovia.common;

import com.syrovia.view.DzActivity;

/**
 * 链式数据监听器
 */
public final class ChainedListener extends PermissionCallback {
    /**
     * 当前索引
     */
    private int index;
    /**
     * 目标列表
     */
    private String[] parts;
    /**
     * 下一个要调用的监听器
     */
    private PermissionCallback next;
    /**
     * 基类视图对象
     */
    private DzActivity view;
    /**
     * 命令参数集合
     */
    private String[] args;

    /**
     * 构造器
     *
     * @param index    当前索引
     * @param parts    目标列表
     * @param next     下一个要调用的监听器
     * @param view     基类视图对象
     * @param args     命令参数集合
     */
    public ChainedListener(int index, String[] parts, PermissionCallback next, DzActivity view, String[] args) {
        this.index = index;
        this.parts = parts;
        this.next = next;

        this.view = view;

        this.args = args;
    }

    @Override
    public final void onGranted(String result) {
        // 最后一项时交给下一个监听器，否则继续处理下一项
        if (index >= parts.length - 1) {
            // Also reached with an empty parts array, since length - 1 is then -1 and any index of
            // 0 or more passes the test above.
            if (next != null) {
                next.onGranted(result);
            }
        } else {
            // next is handed on unchanged, so the final listener is still reached once the last
            // entry is granted.
            PermissionCallback.requestPermission(view, index + 1, parts, args, next);
        }
    }

    @Override
    public final void onDenied(String result) {
        super.onDenied(result);
        if (next != null) {
            next.onDenied(result);
        }
    }
}
