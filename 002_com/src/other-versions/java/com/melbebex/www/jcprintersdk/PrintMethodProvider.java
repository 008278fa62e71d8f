package com.melbebex.www.jcprintersdk;

import com.ralvedex.sdk.barcode.enumeration.PrintMethod;
import com.ralvedex.sdk.exception.BarFunctionNoSupportException;

import java.io.IOException;

/**
 * 提供打印配置
 */
public interface PrintMethodProvider {
    /**
     * 获取打印机打印配置
     */
    PrintMethod getPrintMethod() throws BarFunctionNoSupportException, IOException;

}
