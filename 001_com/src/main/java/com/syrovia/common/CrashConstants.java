package com.syrovia.common;

public final class CrashConstants{

    /**
     * These are public and not final, so any code can reassign them at runtime.
     */
    public static int themeId1 = 2132082689;
    public static int themeId2 = 2132082692;
    public static int themeId3 = 2132082693;
    public static int themeId4 = 2132082694;
    public static int themeId5 = 2132082695;
    public static int themeId6 = 2132082696;
    public static int themeId7 = 2132082702;

    public static int themeId8 = 2132082703;
    public static int themeId9 = 2132082704;
    public static int themeId10 = 2132082745;

    /** String resources of the crash report. */
    public static final int APP_NAME = R.string.app_name;
    public static final int CRASH_INFO_FORMAT = R.string.crash_info_format;
    public static final int CRASH_REPORT_FORMAT = R.string.crash_report_format;

}
