package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.bean.CurrentTimeFormatResult;
import com.melbebex.www.jcprintersdk.bean.HalfCutResult;
import com.melbebex.www.jcprintersdk.bean.HalfCutSupportResult;
import com.melbebex.www.jcprintersdk.bean.KeyFunctionBean;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateHistoryResult;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.PrintQualityResult;
import com.melbebex.www.jcprintersdk.bean.PrintQualitySupportResult;
import com.melbebex.www.jcprintersdk.bean.PrinterLogResult;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeBean;
import com.melbebex.www.jcprintersdk.bean.TemplateInfoResult;
import com.melbebex.www.jcprintersdk.bean.TubeInfoResult;
import com.melbebex.www.jcprintersdk.bean.WifiResult;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机扩展信息获取
 */
public interface AutoPrinterInfoGetter extends PrinterInfoGetter, PrinterSupportrWriteRfid {

    /**
     * 获取打印机日志信息
     *
     * @param outputStream 输出
     * @param inputStream  输入
     */
    PrinterLogResult getPrinterLog(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 获取打印测试页
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 返回结果
     */
    int getTestPage(OutputStream outputStream, InputStream inputStream);

    /**
     * 获取WiFi SSID和密码
     *
     * @param outputStream 输出
     * @param inputStream  输入
     */
    WifiResult getWifiConfig(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 获取打印质量
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return PrintQualityResult 打印质量实体类
     */
    PrintQualityResult getPrintQuality(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 获取是否支持打印质量控制
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return PrintQualitySupportResult 是否支持打印质量控制参数实体类
     */
    PrintQualitySupportResult getPrintQualitySupport(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 获取打印机时间
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return PrinterTimeBean 打印机当前时间
     */
    PrinterTimeBean getPrinterTime(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 获取打印机按键功能
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return KeyFunctionBean {@link KeyFunctionBean}
     */
    KeyFunctionBean getKeyFunction(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 设置机器是否支持半切能力
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return HalfCutResult {@link HalfCutResult}
     */
    HalfCutResult getHalfCut(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 获取打印机管种信息
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return TubeInfoResult {@link TubeInfoResult}
     */
    TubeInfoResult getTubeTypeAndWidth(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 获取是否导出模板数据
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return HalfCutSupportResult {@link HalfCutSupportResult}
     */
    HalfCutSupportResult getHalfSupport(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 获取设备支持打印纸张类型
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return paperInfoResult {@link PaperInfoResult}
     */
    PaperInfoResult getPaperInfo(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 获取打印机当前日期和时间格式
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return currentTimeFormatResult {@link CurrentTimeFormatResult}
     */
    CurrentTimeFormatResult getCurrentTimeFormat(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 获取打印机nand容量
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return TemplateInfoResult {@link TemplateInfoResult}
     */
    TemplateInfoResult getTemplateInfo(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 获取模板历史信息
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return LocalTemplateHistoryResult {@link LocalTemplateHistoryResult}
     */
    LocalTemplateHistoryResult getTemplateHistory(OutputStream outputStream, InputStream inputStream);
}
