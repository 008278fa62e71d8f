package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 分辨率96，两侧修边
 */
public class BothSidesTrimmer extends ProtocolV3PrinterTask {
    /**
     * 单例实例
     */
    public static BothSidesTrimmer instance;

    /**
     * 双重校验锁实现单例模式
     *
     * @return {@link BothSidesTrimmer}
     */
    public static BothSidesTrimmer getInstance() {
        // Created lazily once. Later calls return the same instance.
        if (instance == null) {
            synchronized (BothSidesTrimmer.class) {
                if (instance == null) {
                    instance = new BothSidesTrimmer();
                }
            }
        }
        return instance;
    }

    /**
     * 获取分辨率
     *
     * @return 分辨率
     */
    @Override
    public int getPrintWidth() {
        // 设置96分辨率
        return 96;
    }

    /**
     * 计算裁剪边框
     *
     * @param index        索引
     * @param trimningType 切割方式
     * @param width        宽度
     * @param height       高度
     * @return 四边的裁剪量
     */
    @Override
    public int[] getMargins(int index, int trimningType, double width, double height) {
        // 计算两侧修边宽度
        int trimning = BitmapFileUtils.getTrimming(trimningType, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        // Trim goes to the second and fourth entries only (both sides). Zero or negative trim
        // means no margin. Width and height are truncated first, e.g. 50.9 becomes 50.
        if (trimning > 0) {
            return new int[]{0, trimning, 0, trimning};
        }

        // 默认
        return new int[]{0, 0, 0, 0};
    }

    /**
     * 获取修边比例
     *
     * @return 修边比例
     */
    @Override
    public float getDotsPerMm() {
        return 8.0f;
    }
}
