/*
 * Builds a report line from the package name and the version with its code.
 */
package com.syrovia.common;

import android.content.Context;

/**
 * A line about the application for reports.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** Package name and version, as "com.example.app 1.2.0(12)". */
    public static String getSummary() {
        Context ctx = AppUtils.getContext();
        // With no context both parts are empty, leaving just the space.
        return (ctx != null ? ctx.getPackageName() : "") + " " + AppUtils.getVersionInfo(true);
    }
}
