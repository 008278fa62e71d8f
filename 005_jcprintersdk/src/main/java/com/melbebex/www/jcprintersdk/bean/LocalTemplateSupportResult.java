/*
 * Result object reporting two support flags, both false until set.
 */
package com.melbebex.www.jcprintersdk.bean;

public class LocalTemplateSupportResult extends BaseResult {

    //是否支持本地模板
    public boolean isSupportTemplate;
    //是否支持模板历史记录
    public boolean isSupportHistory;
}
