/*
 * Bundles the settings given when a print job starts: colour mode, paper type, a quality value
 * used by lower layers, and the copy count.
 */
package com.melbebex.www.jcprintersdk.bean;

import androidx.annotation.IntRange;

/**
 * 启动任务构造参数
 */
public class StartJobParameter {
    // 色彩模式 0 黑白 3 四色
    @IntRange(from = 0, to = 255)
    public int colorType;
    // 纸质类型  0无间隙标签纸 1间隙标签纸 2洞洞标签纸,(T50系列支持无间隙纸和间隙纸切换)
    @IntRange(from = 0, to = 255)
    public int paperType;
    // 底层使用
    @IntRange(from = 0, to = 255)
    public int qualityType;
    // 打印份数
    @IntRange(from = 0)
    public int printCount;

    public StartJobParameter(@IntRange(from = 0, to = 255) int colorType,
                             @IntRange(from = 0, to = 255) int paperType,
                             @IntRange(from = 0, to = 255) int qualityType,
                             @IntRange(from = 0) int printCount) {
        this.colorType = colorType;
        this.paperType = paperType;
        this.qualityType = qualityType;
        this.printCount = printCount;
    }
}
