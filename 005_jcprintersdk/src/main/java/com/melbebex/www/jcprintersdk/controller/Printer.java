package com.melbebex.www.jcprintersdk.controller;

import com.melbebex.www.jcprintersdk.bean.AntiCounterfeiKeyResult;
import com.melbebex.www.jcprintersdk.bean.AreaCodeResult;
import com.melbebex.www.jcprintersdk.bean.AutoShutDownTimeResult;
import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.BluetoothAddressResult;
import com.melbebex.www.jcprintersdk.bean.BluetoothVoiceResult;
import com.melbebex.www.jcprintersdk.bean.ColorSupportResult;
import com.melbebex.www.jcprintersdk.bean.CommitJobParameter;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.CurrentTimeFormatResult;
import com.melbebex.www.jcprintersdk.bean.DeviceSnResult;
import com.melbebex.www.jcprintersdk.bean.DeviceVoiceResult;
import com.melbebex.www.jcprintersdk.bean.ElectricityResult;
import com.melbebex.www.jcprintersdk.bean.HalfCutResult;
import com.melbebex.www.jcprintersdk.bean.HalfCutSupportResult;
import com.melbebex.www.jcprintersdk.bean.HardWareInfoBean;
import com.melbebex.www.jcprintersdk.bean.KeyFunctionResult;
import com.melbebex.www.jcprintersdk.bean.LabelTypeResult;
import com.melbebex.www.jcprintersdk.bean.LanguageTypeResult;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateHistoryResult;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateSettings;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateSupportResult;
import com.melbebex.www.jcprintersdk.bean.OutNetParameter;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.PrintDensityResult;
import com.melbebex.www.jcprintersdk.bean.PrintModeResult;
import com.melbebex.www.jcprintersdk.bean.PrintQualityResult;
import com.melbebex.www.jcprintersdk.bean.PrintQualitySupportResult;
import com.melbebex.www.jcprintersdk.bean.PrintSpeedResult;
import com.melbebex.www.jcprintersdk.bean.PrinterHistoryResult;
import com.melbebex.www.jcprintersdk.bean.PrinterLogResult;
import com.melbebex.www.jcprintersdk.bean.PrinterPropertyResult;
import com.melbebex.www.jcprintersdk.bean.PrinterTime;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeResult;
import com.melbebex.www.jcprintersdk.bean.RfidParameterResult;
import com.melbebex.www.jcprintersdk.bean.RfidSuccessResult;
import com.melbebex.www.jcprintersdk.bean.StartJobParameter;
import com.melbebex.www.jcprintersdk.bean.TemplateInfoResult;
import com.melbebex.www.jcprintersdk.bean.TubeInfoResult;
import com.melbebex.www.jcprintersdk.bean.VersionResult;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.bean.WifiResult;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.util.PrinterManufacturer;

import java.util.List;

/**
 * 函数名称: Printer
 * 功能描述: 打印机对象统一接口
 */
public interface Printer {
    /**
     * 设备相关参数获取
     * 获取打印模式
     */
    PrintModeResult getPrintMode();

    /**
     * 设备相关参数设置
     * 设置打印模式
     *
     * @param printModel 0 热感打印 1 热转印
     */
    BaseResult setPrintMode(int printModel);

    /**
     * 设备相关参数获取
     * 获取打印浓度
     */
    PrintDensityResult getPrintDensity();

    /**
     * 设备相关参数设置
     * 设置打印浓度
     *
     * @param printDensity 打印浓度
     */
    BaseResult setPrintDensity(int printDensity);

    /**
     * 设备相关参数获取
     * 获取标签类型
     */
    LabelTypeResult getLabelType();

    /**
     * 设备相关参数设置
     * 设置标签类型
     *
     * @param labelType 0间隙标签纸 1黑标标签纸 2定孔标签纸 3 连续纸 4 透明(间隙)标签纸 5 透明(黑标)标签纸 6 透明(洞洞)标签纸
     */
    BaseResult setLabelType(int labelType);

    /**
     * 设备相关参数获取
     * 获取打印机打印速度
     */
    PrintSpeedResult getPrintSpeed();

    /**
     * 设备相关参数设置
     * 设置打印速度
     *
     * @param printSpeed 打印速度
     */
    BaseResult setPrintSpeed(int printSpeed);

    /**
     * 设备相关参数获取
     * 获取打印机当前打印语言
     */
    LanguageTypeResult getLanguageType();

    /**
     * 设备相关参数设置
     * 打印语言
     *
     * @param languageType 语言类型
     */
    BaseResult setLanguageType(int languageType);

    /**
     * 设备相关参数获取
     * 获取打印机自动关机时长，单位分钟
     */
    AutoShutDownTimeResult getAutoShutDownTime();

    /**
     * 设备相关参数设置
     * 设置打印机自动关机时间
     *
     * @param shutDownTime 自动关机时间(长度2)，单位为分钟
     */
    BaseResult setAutoShutDownTime(int shutDownTime);

    /**
     * 设备相关参数获取
     * 打印机时间
     */
    PrinterTimeResult getPrinterTime();

    /**
     * 设备相关参数设置
     * 设置打印机时间
     * PrinterTime 包含年月日时分秒
     */
    BaseResult setPrinterTime(PrinterTime printerTime);

    /**
     * 设备相关参数获取
     * 打印机按键功能
     */
    KeyFunctionResult getKeyFunction();

    /**
     * 设备相关参数设置
     * 设置打印机按键功能
     */
    BaseResult setKeyFunction(KeyFunctionResult.KeyFunction keyFunction);

    /**
     * 设备相关参数获取
     * 获取打印机硬件设置属性
     */
    PrinterPropertyResult getPrinterProperty();

    /**
     * 获取打印机音量信息
     */
    DeviceVoiceResult getDeviceVoice();

    /**
     * 设置打印机音量
     *
     * @param volume 音量
     */
    BaseResult setDeviceVoice(int volume);

    /**
     * 蓝牙模块音量
     */
    BluetoothVoiceResult getBluetoothDeviceVoice();

    /**
     * 蓝牙模块音量
     */
    BaseResult setBluetoothVoice(int volume);

    /**
     * 获取打印机电量
     */
    ElectricityResult getElectricity();

    /**
     * 获取序列号
     */
    DeviceSnResult getDeviceSn();

    /**
     * 获取打印机软件版本号
     */
    VersionResult getSoftWareVersion();

    /**
     * 获取打印机硬件版本号
     */
    VersionResult getHardWareVersion();

    /**
     * 获取打印机开关机状态
     */
    PrinterHistoryResult getPrinterHistory();

    /**
     * 获取RFID开机成功次数
     */
    RfidSuccessResult getRfidSuccessTimes();

    /**
     * 获取彩色打印支持状态
     */
    ColorSupportResult getColorSupport();

    /**
     * 打印前的校验
     */
    PaperInfoResult paperCalibration(int type);

    /**
     * 获取信息
     */
    ConfigBean getConfigBean();

    /**
     * 打印机日志
     */
    PrinterLogResult getPrinterLog();

    /**
     * 打印机防伪码信息
     */
    AntiCounterfeiKeyResult getAntiCounterfeiKey();

    /**
     * 设置wifi
     */
    BaseResult setDeviceWifi(WifiConfigureParameter parameter);

    /**
     * 获取wifi
     */
    WifiResult getDeviceWifi();

    /**
     * 关闭连接
     */
    void close();

    /**
     * 日志功能
     */
    void switchClose(PrinterManufacturer manufacturer);

    /**
     * 定位孔校准设置
     *
     * @param type 0 关闭，1开启
     */
    BaseResult setPositioningCalibration(int type);

    /**
     * 半切支持
     */
    HalfCutSupportResult getHalfCutSupport();

    /**
     * 获取半切状态
     */
    HalfCutResult getHalfCut();

    /**
     * 半切设置
     */
    BaseResult setHalfCut(int type);

    /**
     * 纸管校准
     */
    BaseResult setTubeCalibration();

    /**
     * 纸管调整
     */
    BaseResult setTubeAdjustLength(float length);

    /**
     * 获取纸管信息
     */
    TubeInfoResult getTubeInfo();

    /**
     * 纸管设置
     */
    BaseResult setTubeInfo(TubeInfoResult tubeInfoResult);

    /**
     * 耗材信息
     */
    PaperInfoResult getPaperInfo();

    /**
     * rfid耗材信息
     */
    RfidParameterResult getRfidParameter();

    /**
     * 本地模板地区码
     */
    AreaCodeResult getAreaCode();

    /**
     * 打印机重置
     */
    BaseResult setPrinterReset();

    /**
     * 防伪码
     */
    BaseResult setAnti(int status);

    /**
     * 获取打印质量
     * 0 2K模式, 1 4k模式, 2 2K高速模式,  3 4K高速打印
     */
    PrintQualityResult getPrintQuality();


    /**
     * 打印质量支持
     */
    PrintQualitySupportResult getQualitySupport();

    /**
     * 蓝牙地址查询
     */
    BluetoothAddressResult getBluetoothAddress();

    /**
     * 本地模板业务支持接口
     */
    LocalTemplateSupportResult getLocalTemplateSupport();

    /**
     * 本地模板批量设置
     */
    BaseResult setLocalTemplateSettings(List<LocalTemplateSettings> localTemplateSettings);

    /**
     * 本地模板数据设置
     */
    BaseResult setLocalTemplateData(byte[] identifier, int length, int firmwareVersion, String version);

    /**
     * 设置时间格式
     * 0 24小时制 1 12小时制
     */
    BaseResult setCurrentTimeFormat(int timeStatus);

    /**
     * 打印机时间格式获取
     */
    CurrentTimeFormatResult getCurrentTimeFormat();

    /**
     * 数量模板查询
     */
    TemplateInfoResult getTemplateInfo();

    /**
     * 本地模板历史记录
     */
    LocalTemplateHistoryResult getTemplateHistory();

    /**
     * 外网功能
     */
    BaseResult setOutNet(OutNetParameter outNetParameter);

    /*******************************************************************************************************************
     *
     * 辅助方法区
     */

    /**
     * 标签浓度计算
     */
    float getMultiple();

    /**
     * 启动打印任务
     */
    void startJob(StartJobParameter parameter);

    /**
     * 提交打印数据
     */
    void commitData(CommitJobParameter parameter);

    /**
     * 暂停当前任务
     */
    void pausePrint();

    /**
     * 恢复
     */
    void resumePrint();

    /**
     * 结束打印
     */
    boolean endJob();

    /**
     * 取消任务
     */
    boolean cancelJob();

    /**
     * 固件
     */
    void setUpdateFirmwareRequest(float maxPage, byte[] firmware, String version);

    /**
     * 取消发送版本请求
     */
    void cancelFirmwareRequest();

    /**
     * 是否连接
     */
    boolean isConnection();

    /**
     * 是否支持获取RFID
     */
    boolean isSupportRFID();

    /**
     * 是否打印机支持写RFID
     */
    boolean isPrinterSupportWriteRfid();

    /**
     * 连接打印机
     */
    boolean conn(PrinterConnection connectParam, HardWareInfoBean hardWareInfoBean);

    /**
     * 获取打印机类型
     **/
    int getPrinterType();
}
