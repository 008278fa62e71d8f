/*
 * Decodes printer configuration payloads into the fields of a ConfigBean and renders them as text.
 * Each call to printConfig receives the bean to fill, a numeric code that picks one field, and
 * that field's raw bytes; it sets only that field and logs it. Filling the whole bean therefore
 * takes one call per code, and any field whose code never arrives stays null or 0. Capability
 * fields become bit strings built with getBinaryString and then reversed, so character i is bit i.
 * toString treats supportGetPauseTime (code 21) as proof that decoding happened.
 */
package com.melbebex.www.jcprintersdk.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.DebugLog;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.TreeMap;

public class ConfigBean {
    /**
     * Set by codes 1 and 2 as an 8-character string of '0' and '1', with bit 0 of the byte first;
     * the other single-byte String flags use the same layout.
     */
    public String language;   //打印机语言
    public String printerModel; //打印机模式
    public String superRfid;//超高频rfid
    /**
     * Set by code 4 from two bytes read big-endian; printerWidth (code 10) and printerHeight (code
     * 11) are decoded the same way.
     */
    public int printerDpi;//打印头DPI
    public String rfidSupport; //支持的rfid
    /**
     * Set by code 6; index 0 comes from the first payload byte and index 1 from the second.
     * density (7), speed (8) and supportAutoClose (17) follow the same pattern.
     */
    public int[] electric;//最大电量，最小电量
    public int[] density;//最大浓度，最小浓度
    public int[] speed;//最大速度，最小速度
    /**
     * Set by code 9 as a 32-character bit string covering four bytes, with byte 3 as the low-order
     * byte.
     */
    public String lableType;//支持的纸张类型
    public int printerWidth;//打印头宽度
    public int printerHeight;//最大打印高度
    public int cutHeight;//标签高度与缝隙
    public int printerPosition;//打印头位置
    public String voiceSupport;// 打印机音量
    public String styleSupport;  //打印主机
    public String supportProtocol;//打印协议
    public int[] supportAutoClose;//最大关机时间，最小关机时间
    public String slicer;//切刀功能
    public int[] slicerHigh;//最大切刀深度，最小切刀深度
    public String printerControl;//打印控制
    public String supportGetPauseTime;//暂停时间
    public int testPageMaxTime;     //测纸功能
    public String currentTime;//实时时间功能
    /**
     * Set by code 24 and rebuilt from scratch on each call; its values are 32-character bit
     * strings, and a TreeMap keeps the keys in ascending order.
     */
    public TreeMap<Integer, String> keyBeans;//按键功能
    public String supportColor; //打印颜色
    public String speedQuality;//速度/质量模式
    public String pipeCalibration;//走管长度校准

    /**
     * Fills exactly one field chosen by code and leaves every other field untouched, so calls can
     * arrive in any order. Code 25 and any unlisted code do nothing. byteData must hold at least
     * as many bytes as its branch reads: two for codes 4, 6, 7, 8, 10, 11, 17 and 19, four for
     * code 9, and one for the rest. A shorter array throws ArrayIndexOutOfBoundsException, and a
     * null array throws NullPointerException.
     */
    public static void printConfig(ConfigBean configBean, int code, byte[] byteData) {
        if (code == 1) {
            // Reversing puts the least significant bit first. For example, byte 0x05 gives
            // "00000101", which becomes "10100000", so character 0 is bit 0.
            StringBuffer stringBuffer = new StringBuffer(getBinaryString(byteData[0])).reverse();
            configBean.language = stringBuffer.toString(); /*   打印机语言*/
            DebugLog.log("ConfigBean", "printConfig", "打印机语言   " + configBean.language + "");
        } else if (code == 2) {
            configBean.printerModel = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*   打印模式*/
            DebugLog.log("ConfigBean", "printConfig", "打印模式   " + configBean.printerModel + "");
        } else if (code == 3) {
            configBean.superRfid = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*  超高频rfid*/
            DebugLog.log("ConfigBean", "printConfig", "超高频rfid：" + configBean.superRfid + "");
        } else if (code == 4) {
            // Combines two bytes with the first byte high: the bytes 0x01 and 0x2C give 1*256 + 44
            // = 300.
            configBean.printerDpi = ByteUtil.byte2int(byteData[0]) * 256 + ByteUtil.byte2int(byteData[1]);/*  打印头DPI*/
            DebugLog.log("ConfigBean", "printConfig", "打印头DPI：" + configBean.printerDpi + "");
        } else if (code == 5) {
            configBean.rfidSupport = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*  支持的rfid*/
            DebugLog.log("ConfigBean", "printConfig", "支持的rfid：" + configBean.rfidSupport);
        } else if (code == 6) {
            configBean.electric = new int[]{ByteUtil.byte2int(byteData[0]), ByteUtil.byte2int(byteData[1])};/*  最大电量，最小电量*/
            DebugLog.log("ConfigBean", "printConfig", "最大电量：" + configBean.electric[0] + "" + "最小电量：" + configBean.electric[1] + "");
        } else if (code == 7) {
            configBean.density = new int[]{ByteUtil.byte2int(byteData[0]), ByteUtil.byte2int(byteData[1])};/*  最大浓度，最小浓度*/
            DebugLog.log("ConfigBean", "printConfig", "最大浓度：" + configBean.density[0] + "" + "最小浓度：" + configBean.density[1] + "");
        } else if (code == 8) {
            configBean.speed = new int[]{ByteUtil.byte2int(byteData[0]), ByteUtil.byte2int(byteData[1])};/*  最大速度，最小速度*/
            DebugLog.log("ConfigBean", "printConfig", "最大速度：" + configBean.speed[0] + "最小速度：" + configBean.speed[1] + "");
        } else if (code == 9) {
            // The four bytes are joined with byte 0 first, each written most significant bit
            // first, and the whole string is reversed. The result begins with bit 0 of byte 3 and
            // ends with bit 7 of byte 0. Character i is therefore bit i of the 32-bit big-endian
            // value.
            StringBuffer stringBuffer = new StringBuffer(getBinaryString(byteData[0]) + getBinaryString(byteData[1]) + getBinaryString(byteData[2]) + getBinaryString(byteData[3])).reverse();
            configBean.lableType = stringBuffer.toString();/*  支持的纸张类型*/
            DebugLog.log("ConfigBean", "printConfig", "支持的纸张类型：" + configBean.lableType);
        } else if (code == 10) {
            configBean.printerWidth = ByteUtil.byte2int(byteData[0]) * 256 + ByteUtil.byte2int(byteData[1]);/*  打印头宽度*/
            DebugLog.log("ConfigBean", "printConfig", "打印头宽度：" + configBean.printerWidth + "");
        } else if (code == 11) {
            configBean.printerHeight = ByteUtil.byte2int(byteData[0]) * 256 + ByteUtil.byte2int(byteData[1]);/*  最大打印高度*/
            DebugLog.log("ConfigBean", "printConfig", "最大打印高度：" + configBean.printerHeight + "");
        } else if (code == 12) {
            configBean.cutHeight = ByteUtil.byte2int(byteData[0]);/*  标签高度与缝隙*/
            DebugLog.log("ConfigBean", "printConfig", "标签高度与缝隙：" + configBean.cutHeight + "");
        } else if (code == 13) {
            configBean.printerPosition = ByteUtil.byte2int(byteData[0]);/*  打印头位置*/
            DebugLog.log("ConfigBean", "printConfig", "打印头位置：" + configBean.printerPosition + "");
        } else if (code == 14) {
            configBean.voiceSupport = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*  打印机音量*/
            DebugLog.log("ConfigBean", "printConfig", "打印机音量：" + configBean.voiceSupport + "");
        } else if (code == 15) {
            configBean.styleSupport = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*  打印主机*/
            DebugLog.log("ConfigBean", "printConfig", "打印主机：" + configBean.styleSupport + "");
        } else if (code == 16) {
            configBean.supportProtocol = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*  打印协议*/
            DebugLog.log("ConfigBean", "printConfig", "打印协议：" + configBean.supportProtocol + "");
        } else if (code == 17) {
            configBean.supportAutoClose = new int[]{ByteUtil.byte2int(byteData[0]), ByteUtil.byte2int(byteData[1])};/*  最大关机时间，最小关机时间*/
            DebugLog.log("ConfigBean", "printConfig", "最大关机时间：" + configBean.supportAutoClose[0] + "" + "最小关机时间：" + configBean.supportAutoClose[1] + "");
        } else if (code == 18) {
            configBean.slicer = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*  切刀功能*/
            DebugLog.log("ConfigBean", "printConfig", "切刀功能：" + configBean.slicer + "");
        } else if (code == 19) {
            configBean.slicerHigh = new int[]{byteData[0], byteData[1]};/*  最大切刀深度，最小切刀深度*/
            DebugLog.log("ConfigBean", "printConfig", "最大切刀深度：" + configBean.slicerHigh[0] + "" + "最小切刀深度：" + configBean.slicerHigh[1] + "");
        } else if (code == 20) {
            configBean.printerControl = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*  打印控制*/
            DebugLog.log("ConfigBean", "printConfig", "打印控制：" + configBean.printerControl + "");
        } else if (code == 21) {
            configBean.supportGetPauseTime = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*  暂停时间*/
            DebugLog.log("ConfigBean", "printConfig", "暂停时间：" + configBean.supportGetPauseTime + "");
        } else if (code == 22) {
            configBean.testPageMaxTime = ByteUtil.byte2int(byteData[0]);/*  测纸功能*/
            DebugLog.log("ConfigBean", "printConfig", "测纸功能：" + configBean.testPageMaxTime + "");
        } else if (code == 23) {
            configBean.currentTime = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*  实时时间功能*/
            DebugLog.log("ConfigBean", "printConfig", "实时时间功能：" + configBean.currentTime + "");
        } else if (code == 24) {
            // s is used only to build the log line; the decoded values go into the map.
            String s = "";
            configBean.keyBeans = new TreeMap<>();
            // Integer division drops a trailing partial entry. For example, 12 bytes give 2
            // entries and the last 2 bytes are ignored. Fewer than 5 bytes leaves the map empty.
            for (int i = 0; i < byteData.length / 5; i++) {
                // each entry: one key byte followed by four function bytes
                int offset = i * 5;
                byte key = byteData[offset];
                s += key + ",";
                // The order here is the reverse of code 9: bytes 4, 3, 2, 1 are joined and then
                // reversed, so the string begins with bit 0 of byte 1. That makes byte 1 the
                // low-order byte of a little-endian 32-bit value, and character i is bit i.
                String functionHex = new StringBuffer(getBinaryString(byteData[offset + 4]) + getBinaryString(byteData[offset + 3]) + getBinaryString(byteData[offset + 2]) + getBinaryString(byteData[offset + 1])).reverse().toString();
                s += functionHex + "&";
                // The key is a signed byte, so 0x80 to 0xFF become negative map keys. A repeated
                // key replaces the earlier map entry, while s still lists both.
                configBean.keyBeans.put((int) key, functionHex);
            }
            DebugLog.log("ConfigBean", "printConfig", "按键功能：" + s + "");/*  按键功能*/
        } else if (code == 26) {
            configBean.supportColor = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*  打印颜色*/
            DebugLog.log("ConfigBean", "printConfig", "打印颜色：" + configBean.supportColor + "");
        } else if (code == 27) {
            configBean.speedQuality = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*  速度/质量模式*/
            DebugLog.log("ConfigBean", "printConfig", "速度/质量模式：" + configBean.speedQuality + "");
        } else if (code == 28) {
            configBean.pipeCalibration = new StringBuffer(getBinaryString(byteData[0])).reverse().toString();/*  走管长度校准*/
            DebugLog.log("ConfigBean", "printConfig", "走管长度校准：" + configBean.pipeCalibration + "");
        }
    }

    /**
     * Always returns eight characters, most significant bit first, including leading zeros.
     * Masking with 0xFF removes sign extension, and adding 0x100 forces a ninth leading 1 that
     * substring(1) then drops. For example, byte 5 becomes 0x105, which is "100000101" and then
     * "00000101"; byte -1 becomes 0x1FF, which is "111111111" and then "11111111".
     */
    public static String getBinaryString(byte paramByte) {
        String str = Integer.toBinaryString(0x100 + (0xFF & paramByte));
        return str.substring(1);

    }

    @Override
    @NonNull
    public String toString() {
        // If code 21 was never decoded, or decoded to an empty string, the only output is the
        // failure text, even when other fields are set.
        if (TextUtils.isEmpty(supportGetPauseTime)) {
            return "获取失败";
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("打印机语言   " + language + "\n");/*   打印机语言*/
        stringBuffer.append("打印模式   " + printerModel + "\n");/*   打印模式*/
        stringBuffer.append("超高频rfid：" + superRfid + "\n");/*  超高频rfid*/
        stringBuffer.append("打印头DPI：" + printerDpi + "\n");/*  打印头DPI*/
        stringBuffer.append("支持的rfid：" + rfidSupport + "\n");/*  支持的rfid*/
        // The array fields are null-checked because they stay null until their code arrives. An
        // unset String field prints as "null" instead, and an unset int field prints as 0.
        if (electric != null)
            stringBuffer.append("最大电量：" + electric[0] + "" + "最小电量：" + electric[1] + "\n");/*  最大电量，最小电量*/
        if (density != null)
            stringBuffer.append("最大浓度：" + density[0] + "" + "最小浓度：" + density[1] + "\n");/*  最大浓度，最小浓度*/
        if (speed != null) stringBuffer.append("最大速度：" + speed[0] + "最小速度：" + speed[1] + "\n");/*  最大速度，最小速度*/
        stringBuffer.append("纸张类型：" + lableType + "\n");/*  支持的纸张类型*/
        stringBuffer.append("打印头宽度：" + printerWidth + "\n");/*  打印头宽度*/
        stringBuffer.append("最大打印高度：" + printerHeight + "\n");/*  最大打印高度*/
        stringBuffer.append("标签高度与缝隙：" + cutHeight + "\n");/*  标签高度与缝隙*/
        stringBuffer.append("打印头位置：" + printerPosition + "\n");/*  打印头位置*/
        stringBuffer.append("打印机音量：" + voiceSupport + "\n");/*  打印机音量*/
        stringBuffer.append("打印主机：" + styleSupport + "\n");/*  打印主机*/
        stringBuffer.append("打印协议：" + supportProtocol + "\n");/*  打印协议*/
        if (supportAutoClose != null)
            stringBuffer.append("最大关机时间：" + supportAutoClose[0] + "" + "最小关机时间：" + supportAutoClose[1] + "\n");/*  最大关机时间，最小关机时间*/
        stringBuffer.append("切刀功能：" + slicer + "\n");/*  切刀功能*/
        if (slicerHigh != null)
            stringBuffer.append("最大切刀深度：" + slicerHigh[0] + "" + "最小切刀深度：" + slicerHigh[1] + "\n");/*  最大切刀深度，最小切刀深度*/
        stringBuffer.append("打印控制：" + printerControl + "\n");/*  打印控制*/
        stringBuffer.append("暂停时间：" + supportGetPauseTime + "\n");/*  暂停时间*/
        stringBuffer.append("测纸功能：" + testPageMaxTime + "\n");/*  测纸功能*/
        stringBuffer.append("实时时间功能：" + currentTime + "\n");/*  实时时间功能*/
        // Printed through TreeMap.toString, giving something like {1=..., 2=...} in ascending key
        // order, or "null" if code 24 never arrived.
        stringBuffer.append("按键功能：" + keyBeans + "\n");/*  按键功能*/
        stringBuffer.append("打印颜色：" + supportColor + "\n");/*  打印颜色*/
        stringBuffer.append("速度/质量模式：" + speedQuality + "\n");/*  速度/质量模式*/
        stringBuffer.append("走管长度校准：" + pipeCalibration + "\n");/*  走管长度校准*/
        return stringBuffer.toString();
    }
}
