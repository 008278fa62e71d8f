/*
 * Supplies the printer components: the info setter and info getter are created on first request
 * and then reused by this instance, while the print task always comes from a shared singleton.
 * applyConfig hands one config bean to all three, fetching each through its getter so that the
 * lazily created objects exist first.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class BasePrinterImpl extends PrinterComponentFactory {

    public ConfigAwarePrinterInfoGetter infoGetterImpl;
    public ConfigurablePrinterSetter infoSetterImpl;

    public BasePrinterImpl(int version){
        // version is a field of the superclass, not of this class.
        this.version = version;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        if (infoSetterImpl == null) {
            infoSetterImpl = new ConfigurablePrinterSetter();
        }
        return infoSetterImpl;
    }

    @Override
    public PrinterInfoGetter getInfoGetter(){
        if (infoGetterImpl == null) {
            infoGetterImpl = new ConfigAwarePrinterInfoGetter();
        }
        return infoGetterImpl;
    }

    @Override
    public PrintTask getPrintTask(){
        return SingletonPrinterTask.getInstance();
    }

    /**
     * The casts hold only while the getters return these concrete types.
     */
    public void applyConfig(ConfigBean configBean) {
        ((SingletonPrinterTask)getPrintTask()).setConfigBean(configBean);
        ((ConfigAwarePrinterInfoGetter)getInfoGetter()).setConfigBean(configBean);
        ((ConfigurablePrinterSetter)getInfoSetter()).setConfigBean(configBean);
    }
}
