/*
 * Lazily creates one shared BasePrinterSingleton; all of its printing behaviour is inherited from
 * WideLabelLayout.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 打印机单例管理类
 */
public class BasePrinterSingleton extends WideLabelLayout
{
    public static BasePrinterSingleton instance;

    /**
     * 获取单例
     *
     * @return 单例
     */
    public static BasePrinterSingleton getInstance8()
    {
        if (instance == null)
        {
            synchronized (BasePrinterSingleton.class)
            {
                // Rechecked under the lock so that racing first callers build only one object.
                if(instance == null)
                {
                    instance = new BasePrinterSingleton();
                }
            }
        }

        return instance;
    }
}
