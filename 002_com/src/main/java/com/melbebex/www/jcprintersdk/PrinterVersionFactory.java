package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 打印机协议版本工厂类
 *
 */
public class PrinterVersionFactory extends PrinterFactoryByModel {

    /**
     * @param version 版本号
     */
    public PrinterVersionFactory(int version) {
        super(version);
    }

    /**
     * 获取打印机支持的指令配置
     *
     * @return 参数配置接口
     */
    @Override
    public PrinterInfoSetter getInfoSetter() {
        // Each call returns a new setter built with this factory's version.
        return new PrinterModelB(version);
    }

    /**
     * 获取打印机信息查询接口
     *
     * @return 打印机信息查询接口
     */
    @Override
    public PrinterInfoGetter getInfoGetter() {
        // Each call returns a new getter. Print tasks below are shared singletons instead.
        return new VersionedPrinterInfoGetter3(version);
    }

    /**
     * 获取打印机打印任务
     *
     * @return 打印任务实现
     */
    @Override
    public PrintTask getPrintTask() {
        // Version 1 and version 2 get their own tasks. Any other value, including 0 or a negative,
        // falls back to LabelModelA.
        if (version == 1) {
            return NarrowLabelLayout.getInstance15();
        } else if (version == 2) {
            return LabelModelB.getInstance();
        } else {
            return LabelModelA.getInstance();
        }
    }
}
