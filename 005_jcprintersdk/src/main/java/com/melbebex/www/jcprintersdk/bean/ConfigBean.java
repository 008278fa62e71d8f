/*
 * Decodes a printer's configuration report into one object, one item at a time. printConfig is
 * called with an item number and that item's bytes; it writes the matching field and logs it. An
 * item is a flag byte turned into a bit string, a big-endian number of two or four bytes, a
 * max/min byte pair, or a list of five-byte key entries. Fields whose item never arrives keep
 * their defaults: null for the early strings and arrays, zero for numbers, and "00000000" for the
 * later flag strings. toString renders the collected fields as text only once the pause-time item
 * has been decoded.
 */
package com.melbebex.www.jcprintersdk.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.TreeMap;

/**
 * @program: jcprintersdk
 * @description: 打印机配置参数
 */
public class ConfigBean {

    /**
     * 打印机语言
     */
    public String language;

    /**
     * 打印模式
     */
    public String printerModel;

    /**
     * 是否支持超高频 RFID
     */
    public String superRfid;

    /**
     * 打印头 DPI
     */
    public int printerDpi;

    /**
     * 打印机支持的 RFID
     */
    public String rfidSupport;

    /**
     * 最大电量与最小电量
     */
    public int[] electric;

    /**
     * 打印机浓度
     */
    public int[] density;

    /**
     * 打印机速度
     */
    public int[] speed;

    /**
     * 打印机纸张类型
     */
    public String lableType;

    /**
     * 打印头宽度
     */
    public int printerWidth;

    /**
     * 最大打印高度
     */
    public int printerHeight;

    /**
     * 标签高度与缝隙
     */
    public int cutHeight;

    /**
     * 打印头位置
     */
    public int printerPosition;

    /**
     * 打印机音量
     */
    public String voiceSupport;

    /**
     * 打印主机
     */
    public String styleSupport;

    /**
     * 打印机支持协议
     */
    public String supportProtocol;

    /**
     * 最大关机时间和最小关机时间
     */
    public int[] supportAutoClose;

    /**
     * 切刀功能
     */
    public String slicer;

    /**
     * 切刀最大深度和最小深度
     */
    public int[] slicerHigh;

    /**
     * 打印机支持的打印功能
     */
    public String printerControl;

    /**
     * 是否支持暂停时间
     */
    public String supportGetPauseTime;

    /**
     * 测纸最大时间
     */
    public int testPageMaxTime;

    /**
     * 当前时间（时间格式）
     */
    public String currentTime;

    /**
     * 按键功能（按键功能）
     */
    public TreeMap<Integer, String> keyBeans;

    /**
     * 是否支持打印颜色
     */
    public String supportColor;

    /**
     * 速度或质量调节
     */
    public String speedQuality;

    /**
     * 是否支持走管长度校准
     */
    public String pipeCalibration;

    /**
     * 是否支持部分重传
     */
    public String partSupport = "00000000";

    /**
     * 最大压缩行
     */
    public int maxCompress = 00;

    /**
     * 是否支持套管
     */
    public String supportTube = "00000000";

    /**
     * 16 阶灰阶最大缓存包
     */
    public int sixteenGrayPacket = 00;

    /**
     * 是否支持图片压缩
     */
    public String supportImageCompress = "00000000";

    /**
     * 图片压缩最大压缩字节数
     */
    public Long maxImageCompress = 00L;

    /**
     * 是否支持本地模版
     */
    public String localTemplate = "00000000";

    /**
     * 本地模版支持的最大时间个数
     */
    public int maxTimeCount = 00;

    /**
     * 获取打印机参数
     *
     * @param configBean                 对象
     * @param num                        类型
     * @param configBytes                数据流
     */
    public static void printConfig(ConfigBean configBean, int num, byte[] configBytes) {
        // Except for item 24, each branch reads a fixed number of leading bytes (one, two or
        // four). configBytes must be at least that long or indexing throws, and any extra bytes
        // are ignored. A num with no branch, such as 25 or anything above 36, changes nothing and
        // logs nothing. Flag items become eight characters where character i is bit i of the byte:
        // 0x05 gives "00000101", which is reversed to "10100000", so charAt(0) and charAt(2) are
        // '1'.
        if (num == 1) {
            configBean.language = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            // Each branch assigns its field first and then logs that field's value under the tag
            // ConfigBean and the method name printConfig.
            PrintLog.logInfo("ConfigBean", "printConfig", "打印机语言   " + configBean.language + "");
        } else if (num == 2) {
            configBean.printerModel = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "打印模式   " + configBean.printerModel + "");
        } else if (num == 3) {
            configBean.superRfid = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "超高频rfid：" + configBean.superRfid + "");
        } else if (num == 4) {
            // Two-byte values are big-endian, first byte high. Bytes 0x01, 0x2C give 1 * 256 + 44
            // = 300.
            configBean.printerDpi = ByteUtil.byte2int(configBytes[0]) * 256 + ByteUtil.byte2int(configBytes[1]);
            PrintLog.logInfo("ConfigBean", "printConfig", "打印头DPI：" + configBean.printerDpi + "");
        } else if (num == 5) {
            configBean.rfidSupport = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "支持的rfid：" + configBean.rfidSupport);
        } else if (num == 6) {
            // Pairs keep byte order: the first byte is stored as the maximum and the second as the
            // minimum, matching the log text and toString.
            configBean.electric = new int[]{ByteUtil.byte2int(configBytes[0]), ByteUtil.byte2int(configBytes[1])};
            PrintLog.logInfo("ConfigBean", "printConfig", "最大电量：" + configBean.electric[0] + "最小电量：" + configBean.electric[1] + "");
        } else if (num == 7) {
            configBean.density = new int[]{ByteUtil.byte2int(configBytes[0]), ByteUtil.byte2int(configBytes[1])};
            PrintLog.logInfo("ConfigBean", "printConfig", "最大浓度：" + configBean.density[0] + "最小浓度：" + configBean.density[1] + "");
        } else if (num == 8) {
            configBean.speed = new int[]{ByteUtil.byte2int(configBytes[0]), ByteUtil.byte2int(configBytes[1])};
            PrintLog.logInfo("ConfigBean", "printConfig", "最大速度：" + configBean.speed[0] + "最小速度：" + configBean.speed[1] + "");
        } else if (num == 9) {
            // 纸张类型
            configBean.lableType = new StringBuffer(getBinaryString(configBytes[0]) + getBinaryString(configBytes[1]) + getBinaryString(configBytes[2]) + getBinaryString(configBytes[3])).reverse().toString();
            // The four bytes were joined first to last and reversed as one string. lableType
            // therefore has 32 characters: character 0 is bit 0 of configBytes[3] and character 31
            // is bit 7 of configBytes[0], as if the bytes were one big-endian 32-bit word.
            PrintLog.logInfo("ConfigBean", "printConfig", "支持的纸张类型：" + configBean.lableType);
        } else if (num == 10) {
            // 打印头宽度
            configBean.printerWidth = ByteUtil.byte2int(configBytes[0]) * 256 + ByteUtil.byte2int(configBytes[1]);
            PrintLog.logInfo("ConfigBean", "printConfig", "打印头宽度：" + configBean.printerWidth + "");
        } else if (num == 11) {
            // 最大打印高度
            configBean.printerHeight = ByteUtil.byte2int(configBytes[0]) * 256 + ByteUtil.byte2int(configBytes[1]);
            PrintLog.logInfo("ConfigBean", "printConfig", "最大打印高度：" + configBean.printerHeight + "");
        } else if (num == 12) {
            // 标签高度与缝隙
            configBean.cutHeight = ByteUtil.byte2int(configBytes[0]);
            PrintLog.logInfo("ConfigBean", "printConfig", "标签高度与缝隙：" + configBean.cutHeight + "");
        } else if (num == 13) {
            // 打印头位置
            configBean.printerPosition = ByteUtil.byte2int(configBytes[0]);
            PrintLog.logInfo("ConfigBean", "printConfig", "打印头位置：" + configBean.printerPosition + "");
        } else if (num == 14) {
            // 音量
            configBean.voiceSupport = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "打印机音量：" + configBean.voiceSupport + "");
        } else if (num == 15) {
            // 打印主机
            configBean.styleSupport = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "打印主机：" + configBean.styleSupport + "");
        } else if (num == 16) {
            // 打印协议
            configBean.supportProtocol = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "打印协议：" + configBean.supportProtocol + "");
        } else if (num == 17) {
            // 支持的自动关机时间 最大时间 最小时间
            configBean.supportAutoClose = new int[]{ByteUtil.byte2int(configBytes[0]), ByteUtil.byte2int(configBytes[1])};
            PrintLog.logInfo("ConfigBean", "printConfig", "最大关机时间：" + configBean.supportAutoClose[0] + "最小关机时间：" + configBean.supportAutoClose[1] + "");
        } else if (num == 18) {
            // 支持的切刀功能
            configBean.slicer = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "切刀功能：" + configBean.slicer + "");
        } else if (num == 19) {
            // Follows the same max-then-min order as the other pairs.
            configBean.slicerHigh = new int[]{configBytes[0], configBytes[1]};
            PrintLog.logInfo("ConfigBean", "printConfig", "最大切刀深度：" + configBean.slicerHigh[0] + "最小切刀深度：" + configBean.slicerHigh[1] + "");
        } else if (num == 20) {
            // 打印机支持的打印功能
            configBean.printerControl = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "打印控制：" + configBean.printerControl + "");
        } else if (num == 21) {
            // 是否支持主动获取暂停时间
            configBean.supportGetPauseTime = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "暂停时间：" + configBean.supportGetPauseTime + "");
        } else if (num == 22) {
            // 测纸最大时间
            configBean.testPageMaxTime = ByteUtil.byte2int(configBytes[0]);
            PrintLog.logInfo("ConfigBean", "printConfig", "测纸功能：" + configBean.testPageMaxTime + "");
        } else if (num == 23) {
            // 实时时间格式
            configBean.currentTime = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "实时时间功能：" + configBean.currentTime + "");
        } else if (num == 24) {
            /**
             * 按键功能（按键功能）
             */
            String enCodeString = "";
            // A fresh map replaces any earlier key table, so a second item 24 does not merge with
            // the first. TreeMap keeps entries sorted by key code, and a repeated code keeps only
            // its last value.
            configBean.keyBeans = new TreeMap<>();
            // Each entry is five bytes, and integer division drops a trailing partial entry. For
            // example, 12 bytes give two entries and the last two bytes go unused.
            for (int j = 0; j < configBytes.length / 5; j++) {
                // The key code is the raw byte widened to int, so it keeps its sign.
                int code = configBytes[j * 5];
                // enCodeString only feeds the log line, in the form code,bits& for each entry.
                enCodeString += configBytes[j * 5] + ",";
                // Bytes 4 down to 1 are joined and then reversed, so the four bytes act as a
                // little-endian flag word. Character 0 is bit 0 of byte 1 and character 31 is bit
                // 7 of byte 4.
                String value = new StringBuffer(getBinaryString(configBytes[(j * 5) + 4]) + getBinaryString(configBytes[(j * 5) + 3]) + getBinaryString(configBytes[(j * 5) + 2]) + getBinaryString(configBytes[(j * 5) + 1])).reverse().toString();
                enCodeString += value + "&";
                configBean.keyBeans.put(code, value);
            }

            PrintLog.logInfo("ConfigBean", "printConfig", "按键功能：" + enCodeString + "");
        } else if (num == 26) {
            // Items 26 to 28 are single flag bytes, decoded like the earlier flag items.
            configBean.supportColor = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "打印颜色：" + configBean.supportColor + "");
        } else if (num == 27) {
            configBean.speedQuality = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "速度/质量模式：" + configBean.speedQuality + "");
        } else if (num == 28) {
            configBean.pipeCalibration = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "走管长度校准：" + configBean.pipeCalibration + "");
        } else if (num == 29) {
            // From item 29 on, the fields written here start as "00000000" or zero. If the printer
            // never sends them, they hold all-zero flags or zero rather than null.
            configBean.partSupport = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "是否支持部分重传：" + configBean.partSupport + "");
        } else if (num == 30) {
            // Uses the same big-endian pair as item 4: 0x00, 0x80 gives 128.
            configBean.maxCompress = ByteUtil.byte2int(configBytes[0]) * 256 + ByteUtil.byte2int(configBytes[1]);
            PrintLog.logInfo("ConfigBean", "printConfig", "最大压缩行：" + configBean.maxCompress + "");
        } else if (num == 31) {
            configBean.supportTube = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "是否支持套管：" + configBean.supportTube + "");
        } else if (num == 32) {
            configBean.sixteenGrayPacket = ByteUtil.byte2int(configBytes[0]) * 256 + ByteUtil.byte2int(configBytes[1]);
            PrintLog.logInfo("ConfigBean", "printConfig", "16阶灰阶最大缓存和：" + configBean.sixteenGrayPacket + "");
        } else if (num == 33) {
            configBean.localTemplate = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "16阶灰阶最大缓存和：" + configBean.sixteenGrayPacket + "");
        } else if (num == 34) {
            configBean.supportImageCompress = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo("ConfigBean", "printConfig", "是否支持图片压缩：" + configBean.supportImageCompress + "");
        } else if (num == 35) {
            // Four bytes form a big-endian value built in int arithmetic and then widened to long.
            // For example, 00 01 00 00 gives 1 << 16 = 65536.
            configBean.maxImageCompress =
                    (long) ((ByteUtil.byte2int(configBytes[0]) << 24)
                            + (ByteUtil.byte2int(configBytes[1]) << 16)
                            + (ByteUtil.byte2int(configBytes[2]) << 8)
                            + ByteUtil.byte2int(configBytes[3]));
            PrintLog.logInfo("ConfigBean", "printConfig", "图片压缩最大压缩字节数：" + configBean.maxImageCompress + "");
        } else if (num == 36) {
            configBean.maxTimeCount = ByteUtil.byte2int(configBytes[0]);
            PrintLog.logInfo("ConfigBean", "printConfig", "本地模板支持的最大时间个数：" + configBean.maxTimeCount + "");
        }
    }

    /**
     * Adding 0x100 forces a nine-bit number, so toBinaryString always starts with a 1 that
     * substring(1) drops, keeping leading zeros. 0x05 gives 261, then "100000101", then
     * "00000101". A negative byte such as 0xF0 is first masked to 240, giving "11110000".
     */
    public static String getBinaryString(byte b) {
        return Integer.toBinaryString((b & 0xFF) + 0x100).substring(1);
    }

    /**
     * 重写 toString 方法
     */
    @NonNull
    @Override
    public String toString() {
        // TextUtils.isEmpty is true for null or an empty string, so until item 21 has been decoded
        // the whole dump is replaced by the failure text. Only this one field is checked.
        if (TextUtils.isEmpty(supportGetPauseTime)) {
            return "获取失败";
        }
        // Builds one labelled line per field, each ending in a newline.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("打印机语言   " + language + "\n");
        stringBuffer.append("打印模式   " + printerModel + "\n");
        stringBuffer.append("超高频rfid：" + superRfid + "\n");
        stringBuffer.append("打印头DPI：" + printerDpi + "\n");
        stringBuffer.append("支持的rfid：" + rfidSupport + "\n");
        // The array fields stay null until their item arrives, so they print only when present.
        // Other missing fields print as null or 0.
        if (electric != null)
            stringBuffer.append("最大电量：" + electric[0] + "最小电量：" + electric[1] + "\n");
        if (density != null)
            stringBuffer.append("最大浓度：" + density[0] + "最小浓度：" + density[1] + "\n");

        if (speed != null)
            stringBuffer.append("最大速度：" + speed[0] + "最小速度：" + speed[1] + "\n");
        stringBuffer.append("纸张类型：" + lableType + "\n");

        stringBuffer.append("打印头宽度：" + printerWidth + "\n");

        stringBuffer.append("最大打印高度：" + printerHeight + "\n");

        stringBuffer.append("标签高度与缝隙：" + cutHeight + "\n");

        stringBuffer.append("打印头位置：" + printerPosition + "\n");

        stringBuffer.append("打印机音量：" + voiceSupport + "\n");

        stringBuffer.append("打印主机：" + styleSupport + "\n");

        stringBuffer.append("打印协议：" + supportProtocol + "\n");

        if (supportAutoClose != null)
            stringBuffer.append("最大关机时间：" + supportAutoClose[0] + "最小关机时间：" + supportAutoClose[1] + "\n");

        stringBuffer.append("切刀功能：" + slicer + "\n");

        if (slicerHigh != null)
            stringBuffer.append("最大切刀深度：" + slicerHigh[0] + "最小切刀深度：" + slicerHigh[1] + "\n");

        stringBuffer.append("打印控制：" + printerControl + "\n");
        stringBuffer.append("暂停时间：" + supportGetPauseTime + "\n");
        stringBuffer.append("测纸功能：" + testPageMaxTime + "\n");
        stringBuffer.append("实时时间功能：" + currentTime + "\n");
        // keyBeans prints through TreeMap's toString, as {code=bits, ...} in ascending key order,
        // or as null if item 24 never arrived.
        stringBuffer.append("按键功能：" + keyBeans + "\n");
        stringBuffer.append("打印颜色：" + supportColor + "\n");
        stringBuffer.append("速度/质量模式：" + speedQuality + "\n");
        stringBuffer.append("走管长度校准：" + pipeCalibration + "\n");
        stringBuffer.append("是否支持部分重传：" + partSupport + "\n");
        stringBuffer.append("最大压缩行：" + maxCompress + "\n");
        stringBuffer.append("是否支持套管：" + supportTube + "\n");
        stringBuffer.append("16阶最大缓存行：" + sixteenGrayPacket + "\n");
        stringBuffer.append("是否支持图片压缩：" + supportImageCompress + "\n");
        stringBuffer.append("图片压缩最大压缩字节数：" + maxImageCompress + "\n");
        stringBuffer.append("是否支持本地模版：" + localTemplate + "\n");
        stringBuffer.append("本地模板支持的最大时间个数：" + maxTimeCount + "\n");
        return stringBuffer.toString();
    }
}
