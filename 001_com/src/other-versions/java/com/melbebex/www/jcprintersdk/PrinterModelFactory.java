/*
 * Builds the components for one printer model: each create call returns a new info setter or
 * getter, while createPrintTask returns a shared task picked by the modelType given to the
 * constructor.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 *
 * 具体工厂
 */
public class PrinterModelFactory extends AbstractModelFactory {

    public PrinterModelFactory(int modelType) {
        super();
        // modelType is inherited from AbstractModelFactory and read later by createPrintTask.
        this.modelType = modelType;
    }

    /**
     * 创建打印机配置
     */
    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new DefaultPrinterInfoSetter();
    }

    /**
     * 创建打印机配置信息
     */
    @Override
    public PrinterInfoGetter createInfoGetter() {
         return new FullFeaturePrinterInfoGetter();
    }

    /**
     * 创建打印任务
     */
    @Override
    public PrintTask createPrintTask() {
        // 1 selects ModelPrintTask, 2 selects B21PrintTask, and every other value selects
        // FixedWidthPrintTask.
        if(modelType == 1){
            return ModelPrintTask.getInstance();
        }else if(modelType == 2){
            return B21PrintTask.getInstance4();
        }
        return FixedWidthPrintTask.getInstance();
    }
}
