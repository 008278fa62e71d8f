package com.melbebex.www.jcprintersdk.bean;

/**
 * 启动任务构造参数 D35二代
 */
public class ThirdJobParam extends StartJobParameter {
    // 模式 纸张打印0，碳带打印1
    public int model;
    // 浓度 1-15
    public int density;

    /**
     * @param colorType  色彩模式 0 黑白 3 四色
     * @param paperType  纸质类型  0无间隙标签纸 1间隙标签纸 2洞洞标签纸,(T50系列支持无间隙纸和间隙纸切换)
     * @param qualityType 底层使用
     * @param printCount 打印份数
     */
    public ThirdJobParam(int colorType, int paperType, int qualityType, int printCount) {
        // model and density are not set here. They stay 0 until assigned, and 0 is below density's
        // 1–15 range.
        super(colorType, paperType, qualityType, printCount);
    }
}
