/*
 * Hands out the printer components for one series: a fresh info setter and info getter on every
 * call, and a shared print task chosen by the seriesType given to the constructor.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * @Description 打印机Series 工厂
 */
public class PrinterSeriesFactory extends AbstractPrinterFactory {

    public int seriesType;

    public PrinterSeriesFactory(int seriesType) {
        super();
        this.seriesType = seriesType;
    }

    /**
     * 设置打印机配置
     */
    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterInfoSetterImpl5();
    }

    /**
     * 获取打印机配置信息
     */
    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new D11PrinterInfoGetter();
    }

    /**
     * 创建打印任务管理
     */
    @Override
    public PrintTask getPrintTask() {
        // Series 1 gets SeriesOnePrintTask's shared instance; any other value, including 0 or
        // negatives, gets BitmapPagePrintTask's.
        if(seriesType == 1){
            return SeriesOnePrintTask.getInstance();
        }else{
            return BitmapPagePrintTask.getInstance7();
        }

    }
}
