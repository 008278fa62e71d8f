/*
 * Lazily creates one shared AltPrinterSingleton; all of its printing behaviour is inherited from
 * VersionGatedPrinter.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 打印机单例管理类
 */
public class AltPrinterSingleton extends VersionGatedPrinter
{
    public static AltPrinterSingleton instance;

    /**
     * 获取单例
     *
     * @return 单例
     */
    public static AltPrinterSingleton getInstance10()
    {
        if (instance == null)
        {
            synchronized (AltPrinterSingleton.class)
            {
                // Rechecked under the lock so that racing first callers build only one object.
                if(instance == null)
                {
                    instance = new AltPrinterSingleton();
                }
            }
        }

        return instance;
    }
}
