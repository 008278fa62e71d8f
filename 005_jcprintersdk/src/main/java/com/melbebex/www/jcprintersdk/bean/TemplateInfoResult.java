package com.melbebex.www.jcprintersdk.bean;

/**
 * D35数量模板
 */
public class TemplateInfoResult extends BaseResult {
    // 模板json
    public String templateInfo;
}
