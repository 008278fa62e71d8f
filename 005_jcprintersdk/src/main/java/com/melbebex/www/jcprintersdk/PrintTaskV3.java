/*
 * Supplies two-side cutting settings for a printer 384 dots wide at 8 dots per mm to
 * ProtocolV4PrinterTask. getMargins asks BitmapFileUtils for the skip offset with the cut on both
 * sides and uses it as the second and fourth margin. The third margin is mm2Pix of a ratio that
 * depends on the printer type. One shared instance is created on the first getInstance call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 打印机单张切法策略-两边切割
 */
public class PrintTaskV3 extends ProtocolV4PrinterTask {

    /**
     * Created lazily once; every later getInstance call returns this same object.
     */
    public static PrintTaskV3 instance;

    /**
     * 获取单例
     */
    public static PrintTaskV3 getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (PrintTaskV3.class) {
                if (instance == null) {
                    instance = new PrintTaskV3();
                }
            }
        }
        return instance;
    }

    /**
     * 两边切计算边距像素
     *
     * @param printerType 打印机类型
     * @param density     打印密度
     * @param width       标签宽
     * @param height      标签高
     * @return 边距像素
     */
    @Override
    public int[] getMargins(int printerType, int density, double width, double height) {
        //两侧切需要计算跳纸位置
        int tIndex = BitmapFileUtils.getTrimming(density, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());//边距，像素
        if (tIndex > 0) {//设置顶部边距和底部边距
            // The skip offset fills the second and fourth entries. The third entry is mm2Pix of
            // the ratio, which is only 1 for printer type 2.
            return new int[]{0, tIndex, mm2Pix(getMmRatio(printerType)), tIndex};
        } else {//等于0表示不跳纸
            // A zero or negative offset leaves every margin but the third at 0.
            return new int[]{0, 0, mm2Pix(getMmRatio(printerType)), 0};
        }
    }

    /**
     * 获取毫米系数
     *
     * @param printerType 打印机类型
     * @return 毫米系数
     */
    public double getMmRatio(int printerType) {
        // Only printer type 2 gets a ratio of 1; every other type gets 0.
        if (printerType == 2) {
            return 1;
        }
        return 0;
    }

    /**
     * 获取打印机宽度
     *
     * @return 打印机宽度
     */
    @Override
    public int getPrintWidth() {
        // This width is passed to getTrimming when computing the margins.
        return 384;
    }

    /**
     * 获取密度因子
     *
     * @return 密度因子
     */
    @Override
    public float getDotsPerMm() {
        // At 8 dots per mm, the 384-dot print width is 48 mm.
        return 8;
    }
}
