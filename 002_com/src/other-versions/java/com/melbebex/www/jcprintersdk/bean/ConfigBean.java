/*
 * Decodes printer configuration entries into one mutable object. printConfig is called once per
 * entry with a type code and payload bytes, stores the decoded value in the matching field and
 * logs it, so a full set is built up over a sequence of calls. Capability masks are kept as
 * strings of '0' and '1' from getBinaryString, reversed so that character i is bit i. Numeric
 * entries become ints or two-element arrays. toString renders every field once the pause-time
 * entry has been decoded.
 */
package com.melbebex.www.jcprintersdk.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

public class ConfigBean {
    /**
     * 打印机语言，低位在左
     */
    public String language;
    /**
     * 打印模式，低位在左
     */
    public String printerModel;
    /**
     * 超高频rfid，低位在左
     */
    public String superRfid;
    /**
     * 打印头DPI
     */
    public int printerDpi;
    /**
     * 支持的rfid，低位在左
     */
    public String rfidSupport;
    /**
     * 最大电量与最小电量
     */
    public int[] electric;
    /**
     * 最大浓度与最小浓度
     */
    public int[] density;
    /**
     * 最大速度与最小速度
     */
    public int[] speed;
    /**
     * 支持的纸张类型，低位在左
     */
    public String labelType;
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
     * 打印机音量，低位在左
     */
    public String voiceSupport;
    /**
     * 打印主机，低位在左
     */
    public String styleSupport;
    /**
     * 打印协议，低位在左
     */
    public String supportProtocol;
    /**
     * 最大关机时间与最小关机时间
     */
    public int[] supportAutoClose;
    /**
     * 切刀功能，低位在左
     */
    public String slicer;
    /**
     * 最大切刀深度与最小切刀深度
     */
    public int[] slicerHigh;
    /**
     * 打印控制，低位在左
     */
    public String printerControl;
    /**
     * 暂停时间，低位在左
     */
    public String supportGetPauseTime;
    /**
     * 测纸功能
     */
    public int testPageMaxTime;

    /**
     * Picks its branch by type code from 0x01 to 0x16; any other code changes nothing and logs
     * nothing. Each branch reads only the leading one, two or four payload bytes it needs, so
     * configBytes must be at least that long or indexing throws ArrayIndexOutOfBoundsException.
     * Calling again with the same type overwrites the earlier value.
     */
    public static void printConfig(ConfigBean configBean, int type, byte[] configBytes) {
        if (type == 0x01) {
            // Reversing the high-bit-first string puts bit 0 at index 0: a byte 0x05 gives
            // "00000101", reversed "10100000", so charAt(0) and charAt(2) are '1'. Every one-byte
            // mask branch below uses the same pattern.
            configBean.language = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "打印机语言   " + configBean.language + "");
        } else if (type == 0x02) {
            configBean.printerModel = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "打印模式   " + configBean.printerModel + "");
        } else if (type == 0x03) {
            configBean.superRfid = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "超高频rfid：" + configBean.superRfid + "");
        } else if (type == 0x04) {
            // Two bytes form one value with the first byte as the high part: bytes 0x01 and 0x2C
            // give 1*256+44 = 300. The width and height branches combine bytes the same way.
            configBean.printerDpi = ByteUtil.byte2int(configBytes[0]) * 256 + ByteUtil.byte2int(configBytes[1]);
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "打印头DPI：" + configBean.printerDpi + "");
        } else if (type == 0x05) {
            configBean.rfidSupport = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "支持的rfid：" + configBean.rfidSupport);
        } else if (type == 0x06) {
            // Index 0 holds the maximum and index 1 the minimum, matching the log text; density,
            // speed and auto-close use the same layout.
            configBean.electric = new int[]{ByteUtil.byte2int(configBytes[0]), ByteUtil.byte2int(configBytes[1])};
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "最大电量：" + configBean.electric[0] + "最小电量：" + configBean.electric[1] + "");
        } else if (type == 0x07) {
            configBean.density = new int[]{ByteUtil.byte2int(configBytes[0]), ByteUtil.byte2int(configBytes[1])};
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "最大浓度：" + configBean.density[0] + "最小浓度：" + configBean.density[1] + "");
        } else if (type == 0x08) {
            configBean.speed = new int[]{ByteUtil.byte2int(configBytes[0]), ByteUtil.byte2int(configBytes[1])};
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "最大速度：" + configBean.speed[0] + "最小速度：" + configBean.speed[1] + "");
        } else if (type == 0x09) {
            // The four bytes are joined before reversal, so the 32-character string is indexed by
            // bit position of a big-endian value. Characters 0 to 7 are bits 0 to 7 of
            // configBytes[3], and characters 24 to 31 are bits 0 to 7 of configBytes[0].
            configBean.labelType = new StringBuffer(getBinaryString(configBytes[0]) + getBinaryString(configBytes[1]) + getBinaryString(configBytes[2]) + getBinaryString(configBytes[3])).reverse().toString();
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "支持的纸张类型：" + configBean.labelType);
        } else if (type == 0x0a) {
            configBean.printerWidth = ByteUtil.byte2int(configBytes[0]) * 256 + ByteUtil.byte2int(configBytes[1]);
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "打印头宽度：" + configBean.printerWidth + "");
        } else if (type == 0x0b) {
            configBean.printerHeight = ByteUtil.byte2int(configBytes[0]) * 256 + ByteUtil.byte2int(configBytes[1]);
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "最大打印高度：" + configBean.printerHeight + "");
        } else if (type == 0x0c) {
            // Only the first byte is read here, unlike the two-byte width and height.
            configBean.cutHeight = ByteUtil.byte2int(configBytes[0]);
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "标签高度与缝隙：" + configBean.cutHeight + "");
        } else if (type == 0x0d) {
            configBean.printerPosition = ByteUtil.byte2int(configBytes[0]);
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "打印头位置：" + configBean.printerPosition + "");
        } else if (type == 0x0e) {
            configBean.voiceSupport = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "打印机音量：" + configBean.voiceSupport + "");
        } else if (type == 0x0f) {
            configBean.styleSupport = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "打印主机：" + configBean.styleSupport + "");
        } else if (type == 0x10) {
            configBean.supportProtocol = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "打印协议：" + configBean.supportProtocol + "");
        } else if (type == 0x11) {
            configBean.supportAutoClose = new int[]{ByteUtil.byte2int(configBytes[0]), ByteUtil.byte2int(configBytes[1])};
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "最大关机时间：" + configBean.supportAutoClose[0] + "最小关机时间：" + configBean.supportAutoClose[1] + "");
        } else if (type == 0x12) {
            configBean.slicer = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "切刀功能：" + configBean.slicer + "");
        } else if (type == 0x13) {
            // Unlike the other pairs, the raw signed bytes are widened without byte2int, so a byte
            // above 0x7F becomes negative: 0xC8 gives -56.
            configBean.slicerHigh = new int[]{configBytes[0], configBytes[1]};
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "最大切刀深度：" + configBean.slicerHigh[0] + "最小切刀深度：" + configBean.slicerHigh[1] + "");
        } else if (type == 0x14) {
            configBean.printerControl = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "打印控制：" + configBean.printerControl + "");
        } else if (type == 0x15) {
            configBean.supportGetPauseTime = new StringBuffer(getBinaryString(configBytes[0])).reverse().toString();
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "暂停时间：" + configBean.supportGetPauseTime + "");
        } else if (type == 0x16) {
            // A single byte, so the stored value is taken from configBytes[0] alone.
            configBean.testPageMaxTime = ByteUtil.byte2int(configBytes[0]);
            PrintLog.logInfo(ConfigBean.class.getSimpleName(), "printConfig", "测纸功能：" + configBean.testPageMaxTime + "");
        }
    }

    /**
     * 将字节转换为8位二进制字符串，高位在左
     */
    public static String getBinaryString(byte mByte) {
        // Masking to 0..255 and adding 0x100 forces a nine-digit binary string whose leading 1 is
        // dropped, which always yields exactly eight digits with leading zeros. For 0x05, 261
        // becomes "100000101" and then "00000101". For byte -1, 511 gives "11111111".
        return Integer.toBinaryString((mByte & 0xFF) + 0x100).substring(1);
    }

    @NonNull
    @Override
    public String toString() {
        // An empty or null pause-time mask is treated as a failed read, and only the fixed failure
        // text is returned. When it is set, every array below is indexed without checks, so
        // electric, density, speed, supportAutoClose and slicerHigh must already hold two entries
        // each, or this throws.
        if (TextUtils.isEmpty(supportGetPauseTime)) {
            return "获取失败";
        }
        return "打印机语言   " + language + "\n" +
                "打印模式   " + printerModel + "\n" +
                "超高频rfid：" + superRfid + "\n" +
                "打印头DPI：" + printerDpi + "\n" +
                "支持的rfid：" + rfidSupport + "\n" +
                "最大电量：" + electric[0] + "最小电量：" + electric[1] + "\n" +
                "最大浓度：" + density[0] + "最小浓度：" + density[1] + "\n" +
                "最大速度：" + speed[0] + "最小速度：" + speed[1] + "\n" +
                "支持的纸张类型：" + labelType + "\n" +
                "打印头宽度：" + printerWidth + "\n" +
                "最大打印高度：" + printerHeight + "\n" +
                "标签高度与缝隙：" + cutHeight + "\n" +
                "打印头位置：" + printerPosition + "\n" +
                "打印机音量：" + voiceSupport + "\n" +
                "打印主机：" + styleSupport + "\n" +
                "打印协议：" + supportProtocol + "\n" +
                "最大关机时间：" + supportAutoClose[0] + "最小关机时间：" + supportAutoClose[1] + "\n" +
                "切刀功能：" + slicer + "\n" +
                "最大切刀深度：" + slicerHigh[0] + "最小切刀深度：" + slicerHigh[1] + "\n" +
                "打印控制：" + printerControl + "\n" +
                "暂停时间：" + supportGetPauseTime + "\n" +
                "测纸功能：" + testPageMaxTime + "\n";
    }
}
