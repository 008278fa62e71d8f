package com.melbebex.www.jcprintersdk.bean;

/**
 * 获取SDK版本
 */
public class SdkVersionResult extends BaseResult {
    // 版本号
    public String version;
}
