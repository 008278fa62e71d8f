/*
 * Maps a numeric printer error code to a Chinese status message, such as lid open, out of paper or
 * low battery, and falls back to an unknown-error text.
 */
package com.melbebex.www.jcprintersdk.util;

public class ErrorCodeUtil {
    public static String errorCodeToMsg(int code) {
        // Shifting left by eight turns code n into n * 256, so code 1 matches 256 and code 34
        // matches 8704. Codes 1 to 27 and 29 to 34 have messages. The shift drops the top eight
        // bits, so a code such as 0x01000001 also matches 256.
        switch (code << 8) {
            case 256:
                return "盒盖打开";
            case 512:
                return "缺纸";
            case 768:
                return "电量不足";
            case 1024:
                return "电池异常";
            case 1280:
                return "手动停止";
            case 1536:
                return "数据错误";
            case 1792:
                return "温度过高";
            case 2048:
                return "出纸异常";
            case 2304:
                return "打印机忙碌";
            case 2560:
                return "没有检测到打印头";
            case 2816:
                return "环境温度过低";
            case 3072:
                return "打印头未锁紧";
            case 3328:
                return "未检测到碳带";
            case 3584:
                return "不匹配的碳带";
            case 3840:
                return "用完的碳带";
            case 4096:
                return "不支持的纸张类型";
            case 4352:
                return "设置纸张失败";
            case 4608:
                return "设置打印模式失败";
            case 4864:
                return "设置打印浓度失败";
            case 5120:
                return "写入Rfid失败";
            case 5376:
                return "边距设置失败";
            case 5632:
                return "通信异常";
            case 5888:
                return "连接断开";
            case 6144:
                return "画板参数错误";
            case 6400:
                return "角度错误";
            case 6656:
                return "JSON参数异常";
            case 6912:
                return "-出纸异常（关闭上盖检测）";
            case 7424:
                return "RFID标签未进行写入操作,RFID标签进行非RFID模式打印";
            case 7680:
                return "浓度设置失败";
            case 7936:
                return "不支持的打印模式";
            case 8192:
                return "设置材质失败";
            case 8448:
                return "不支持的材质";
            case 8704:
                return "不支持rfid写入";
            // Code 0, code 28, negative codes and codes above 34 end here, unless their shifted
            // value wraps onto a listed case.
            default:
                return "未知错误";
        }
    }
}
