/*
 * Searches a view tree for the first view whose class is, or extends, a requested View type.
 * findView tests the starting view itself and then hands its children to findChildView.
 */
package com.syrovia.view;

import android.view.View;
import android.view.ViewGroup;

import com.syrovia.common.Logger;

/**
 * Provides static functions that work with views.
 */
public abstract class ViewFinder {
    static {
        Logger.getLogger("DzView");
        new NoOpClickListener();
    }

    /**
     * With useDepthFirst each child is tested and then searched into before its next sibling is
     * checked. In a tree root -> [X -> [Button], Button2], a search for Button returns the nested
     * Button. Without useDepthFirst only direct children are tested.
     */
    private static <V extends View> V findChildView(View parent, Class<V> classOfV, boolean useDepthFirst) {
        if (parent == null || classOfV == null) {
            return null;
        }

        if (!(parent instanceof ViewGroup)) {
            return null;
        }

        ViewGroup vgParent = (ViewGroup) parent;
        int childCount = vgParent.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View child = vgParent.getChildAt(i);
            if (child == null) {
                continue;
            }

            if (classOfV.isAssignableFrom(child.getClass())) {
                return (V) child;
            }

            if (useDepthFirst) {
                child = findChildView(child, classOfV, true);
                if (child != null) {
                    return (V) child;
                }
            }
        }

        return null;
    }

    public static <V extends View> V findView(View parent, Class<V> classOfV) {
        if (parent == null || classOfV == null) {
            return null;
        }

        if (classOfV.isAssignableFrom(parent.getClass())) {
            return (V) parent;
        }

        return findChildView(parent, classOfV, true);
    }
}
