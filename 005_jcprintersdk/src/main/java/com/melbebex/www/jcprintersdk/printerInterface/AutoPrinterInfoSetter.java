package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateSettings;
import com.melbebex.www.jcprintersdk.bean.OutNetParameter;
import com.melbebex.www.jcprintersdk.bean.TubeInfoResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 打印机扩展信息设置
 */
public interface AutoPrinterInfoSetter extends PrinterInfoSetter {

    /**
     * 功能描述: 蓝牙分销网络
     *
     * @param ssid         ssid号码
     * @param password     密码
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设置结果
     */
    int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 设置打印机时间
     *
     * @param calendar     指定时间
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设置结果
     */
    int setPrinterTime(int[] calendar, OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 设置打印机按键功能
     *
     * @param key          按键 2功能键 4电源键
     * @param function     功能 0无效 1打印测试标签 2停止打印 3关机 4清洗 5进纸 6 送后切一刀
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设置结果
     */
    int setKeyFunction(int key, int function, OutputStream outputStream, InputStream inputStream);

     /**
     * 功能描述: 打印机启动气管校准
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设置结果
     */
    int setTrachealCalibration(OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 设置打气气管定位调试
     *
     * @param length       长度
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设置结果
     */
    int setTrachealLength(float length, OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 设置半切功能
     *
     * @param length       长度
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设置结果
     */
    int setHalfCut(int length, OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 设置管种信息
     *
     * @param tubeInfo     管种信息
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设置结果
     */
    int setTubeTypeAndWidth(TubeInfoResult tubeInfo, OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 删除/打印nand模板
     *
     * @param settings     模板信息
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设置结果
     */
    int setLocalTemplate(List<LocalTemplateSettings> settings, OutputStream outputStream, InputStream inputStream);

    /**
     * 功能描述: 设置当前模板时间格式
     *
     * @param format       模板格式
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设置结果
     */
    int setCurrentTimeFormat(int format, OutputStream outputStream, InputStream inputStream);

    /**
     * Unlike the other setters here, this one reports its outcome as a BaseResult rather than an
     * int code. The parameter has the same name as its type, so inside an implementation a bare
     * OutNetParameter used as an expression refers to the argument, not the class.
     */
    BaseResult setOutNet(OutNetParameter OutNetParameter, OutputStream outputStream, InputStream inputStream);
}
