package com.melbebex.www.jcprintersdk.bean;

/**
 * Plain holder with no defaults; every field is 0 until the caller sets it.
 */
public class LocalTemplateSettings {
    public int columnIndex;//x 坐标
    public int rowIndex;//y 坐标
    public int width;
    public int height;
    public int expirationValue;
    public int expirationUnit;
    public int expirationDate;
    public int dateFormat;//日期格式
    public int timeFormat;//时间显示格式
    public int hourFormat;//小时制
    public int languageCode;//语言码
    public int add;
    public int displayWeek;//是否显示星期
    public int isInverse;//是否反白
    public int weekColumnIndex;//星期的x坐标
    public int weekRowIndex;//星期的y坐标
    public int timeSequence;//时间序列
    public int showX;
    public int showY;
    public int fontSize;
    public int orientation;
    public int align;//对齐
    public int bold;//加粗
    public int underline;//下划线
}
