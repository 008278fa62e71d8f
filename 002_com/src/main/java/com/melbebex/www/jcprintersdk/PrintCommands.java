/*
 * Collects fixed byte arrays for the printer link, plus a few process-wide mutable values. Most
 * arrays begin with 0x55 0x55, and the longer ones end with 0xaa 0xaa. The short arrays of three
 * or four bytes hold only a leading part, such as the reply heads the comments note for the wifi
 * name and log replies. The class has no methods, so any matching or sending of these arrays
 * happens in the code that reads them.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.HeartStatus;

/**
 * 打印的指令
 */
public class PrintCommands {
	/**
	 * These fields are static, non-final and unsynchronized. Every connection and thread in the
	 * process reads and writes the same retryCount, heartbeatEnabled and heartStatus. heartStatus
	 * stays null until something stores a value, so readers must allow for null.
	 */
	public static int retryCount = 0;

	/**
	 * 是否开启打印机心跳包
	 */
	public static boolean heartbeatEnabled = false;
	
	/**
	 * 打印机心跳包返回的状态数据
	 */
	public static HeartStatus heartStatus = null;
	
	
	/**
	 * 打印查询机状态
	 */
	public static final byte[] cmdStatusQuery = new byte[]{0x03,0x55,0x55,(byte)0xc1,0x01,0x01,(byte)0xc1,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印查询版本
	 */
	public static final byte[] CONNECT_RESPONSE_V0 = new byte[]{0x55,0x55,(byte)0xc2,0x01,0x01,(byte)0xc2,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印查询模式
	 */
	public static final byte[] CONNECT_RESPONSE_FIRM_ERROR = new byte[]{0x55,0x55,(byte)0xc2,0x01,0x00,(byte)0xc3,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印查询模式（热敏）
	 */
	public static final byte[] CONNECT_RESPONSE_V1 = new byte[]{0x55,0x55,(byte)0xc2,0x01,0x02,(byte)0xc1,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印查询模式（碳带）
	 */
	public static final byte[] CONNECT_RESPONSE_V2 = new byte[]{0x55,0x55,(byte)0xc2,0x01,0x03,(byte)0xc0,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机校准
	 */
	public static final byte[] cmdCalibrate = new byte[]{0x55,0x55,(byte)0xa5,0x01,0x01,(byte)0xa5,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机走纸
	 */
	public static final byte[] cmdFeedPaper = new byte[]{0x55,0x55,(byte)0xaf,0x01,0x01,(byte)0xaf,(byte)0xaa,(byte)0xaa};
	/**
	 * 心跳包回复
	 */
	public static final byte[] PRINTER_CONFIG_HEAD = new byte[]{0x55,0x55,(byte)0xbf};
	/**
	 * 打印开始
	 */
	public static final byte[] cmdChinkHeightQuery = new byte[]{0x55,0x55,0x59,0x01,0x01,(byte)0x59,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印摄取的指令
	 */
	public static final byte[] cmdPrintShort = new byte[]{0x55,0x55,0x69};
	/**
	 * 打印取消
	 */
	public static final byte[] cmdPrintStop = new byte[]{0x55,0x55,'Z',0x01,0x01,'Z',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印摄取的指令取消
	 */
	public static final byte[] cmdPrintStopShort = new byte[]{0x55,0x55,0x6A};
	/**
	 * 打印机暂停
	 */
	public static final byte[] cmdPauseToggle = new byte[]{0x55,0x55,(byte)0xc2,0x01,'Z',(byte)0x99,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机浓度1
	 */
	public static final byte[] cmdDensityOne = new byte[]{0x55,0x55,0x31,0x01,0x01,0x31,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机浓度2
	 */
	public static final byte[] cmdDensityTwo = new byte[]{0x55,0x55,0x31,0x01,0x00,0x30,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机速度10mm/s
	 */
	public static final byte[] cmdSpeedOne = new byte[]{0x55,0x55,' ',0x01,0x01,0x20,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机速度20mm/s
	 */
	public static final byte[] cmdSpeedTwo = new byte[]{0x55,0x55,'0',0x01,0x01,'0',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机速度30mm/s
	 */
	public static final byte[] cmdSpeedThree = new byte[]{0x55,0x55,'2',0x01,0x01,'2',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机速度40mm/s
	 */
	public static final byte[] cmdSpeedFour = new byte[]{0x55,0x55,'2',0x01,0x00,'3',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机速度50mm/s
	 */
	public static final byte[] cmdSpeedFive = new byte[]{0x55,0x55,'3',0x01,0x01,'3',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机速度60mm/s
	 */
	public static final byte[] cmdSpeedSix = new byte[]{0x55,0x55,'3',0x01,0x00,'2',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机偏移正
	 */
	public static final byte[] cmdOffsetOne = new byte[]{0x55,0x55,'>',0x01,0x01,'>',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机偏移0
	 */
	public static final byte[] cmdOffsetTwo = new byte[]{0x55,0x55,'>',0x01,0x00,'?',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机偏移负
	 */
	public static final byte[] cmdOffsetThree = new byte[]{0x55,0x55,'?',0x01,0x01,'?',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机偏移负
	 */
	public static final byte[] cmdOffsetFour = new byte[]{0x55,0x55,'?',0x01,0x00,'>',(byte)0xaa,(byte)0xaa};
	/**
	 * 标签纸尺寸
	 */
	public static final byte[] cmdLabelSize = new byte[]{0x55,0x55,'p',0x01,0x01,'p',(byte)0xaa,(byte)0xaa};
	/**
	 * 条码A
	 */
	public static final byte[] cmdBarcodeOne = new byte[]{0x55,0x55,'h',0x03,0x01,0x02,0x01,'i',(byte)0xaa,(byte)0xaa};
	/**
	 * 条码A
	 */
	public static final byte[] cmdBarcodeTwo = new byte[]{0x55,0x55,'h',0x03,0x01,0x02,0x00,'h',(byte)0xaa,(byte)0xaa};
	/**
	 * 条码B
	 */
	public static final byte[] cmdBarcodeHeader = new byte[]{0x55,0x55,'h'};
	/**
	 * 条码C
	 */
	public static final byte[] cmdBarcodeThree = new byte[]{0x55,0x55,'h',0x03,0x01,0x01,0x01,'j',(byte)0xaa,(byte)0xaa};
	/**
	 * 条码C
	 */
	public static final byte[] cmdBarcodeFour = new byte[]{0x55,0x55,'h',0x03,0x01,0x01,0x00,'k',(byte)0xaa,(byte)0xaa};
	/**
	 * 条码C
	 */
	public static final byte[] cmdBarcodeFive = new byte[]{0x55,0x55,'h'};
	/**
	 * 结束打印任务
	 */
	public static final byte[] cmdCancelJob = new byte[]{0x55,0x55,'q'};
	/**
	 * 方向1
	 */
	public static final byte[] cmdRotateOne = new byte[]{0x55,0x55,'7',0x01,0x01,'7',(byte)0xaa,(byte)0xaa};
	/**
	 * 方向2
	 */
	public static final byte[] cmdRotateTwo = new byte[]{0x55,0x55,'7',0x01,0x00,'6',(byte)0xaa,(byte)0xaa};
	/**
	 * 方向3
	 */
	public static final byte[] cmdRotateThree = new byte[]{0x55,0x55,'6',0x01,0x01,'6',(byte)0xaa,(byte)0xaa};
	/**
	 * 方向4
	 */
	public static final byte[] cmdRotateFour = new byte[]{0x55,0x55,'6',0x01,0x00,'7',(byte)0xaa,(byte)0xaa};
	/**
	 * 方向1
	 */
	public static final byte[] cmdAlignOne = new byte[]{0x55,0x55,'(',0x01,0x01,'(',(byte)0xaa,(byte)0xaa};
	/**
	 * 方向3
	 */
	public static final byte[] cmdAlignTwo = new byte[]{0x55,0x55,'8',0x01,0x01,'8',(byte)0xaa,(byte)0xaa};
	/**
	 * 方向4
	 */
	public static final byte[] cmdAlignThree = new byte[]{0x55,0x55,'8',0x01,0x00,'9',(byte)0xaa,(byte)0xaa};
	/**
	 * A类型打印机
	 */
	public static final byte[] cmdDensityQuery = new byte[]{0x55,0x55,'A'};
	/**
	 * B类型打印机
	 */
	public static final byte[] cmdTypeB = new byte[]{0x55,0x55,'B'};
	/**
	 * C类型打印机
	 */
	public static final byte[] cmdTypeC = new byte[]{0x55,0x55,'C'};
	/**
	 * F类型打印机
	 */
	public static final byte[] cmdTypeF = new byte[]{0x55,0x55,'F'};
	/**
	 * G类型打印机
	 */
	public static final byte[] cmdTypeG = new byte[]{0x55,0x55,'G'};
	/**
	 * H类型打印机
	 */
	public static final byte[] QUERY_PRINTER_TYPE = new byte[]{0x55,0x55,'H'};
	/**
	 * I类型打印机
	 */
	public static final byte[] cmdTypeI = new byte[]{0x55,0x55,'I'};
	/**
	 * J类型打印机
	 */
	public static final byte[] cmdTypeJ = new byte[]{0x55,0x55,'J'};
	/**
	 * L类型打印机
	 */
	public static final byte[] cmdTypeL = new byte[]{0x55,0x55,'L'};
	/**
	 * M类型打印机
	 */
	public static final byte[] cmdTypeM = new byte[]{0x55,0x55,'M'};
	/**
	 * O类型打印机
	 */
	public static final byte[] cmdTypeO = new byte[]{0x55,0x55,'O'};
	/**
	 * From here on, some bytes are written as signed decimals: in Java, (byte)-12 is the same byte
	 * as 0xF4, (byte)-48 as 0xD0, and (byte)-86 as the 0xaa used above. So compare these arrays by
	 * value, not by how the literal is written.
	 */
	public static final byte[] cmdPrintEndPageNumber = new byte[]{0x55,0x55,(byte)-12};
	/**
	 * Its three bytes are the head of cmdPrintCancelSuccess and cmdPrintCancelRefuse below, so a
	 * prefix test against this array accepts both.
	 */
	public static final byte[] cmdPrintCancelPageNumber = new byte[]{0x55,0x55,(byte)-48};
	public static final byte[] cmdTypeFourteen = new byte[]{0x55,0x55,(byte)-32};
	/**
	 * (byte)-36 is 0xDC, the same third byte as STATUS_HEARTBEAT and cmdSettingEight further down,
	 * so these three arrays share a head and differ only after it.
	 */
	public static final byte[] IDLE_HEARTBEAT = new byte[]{0x55,0x55,(byte)-36,0x01,0x03,(byte)-34,(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdPauseResumeResponse = new byte[]{0x55,0x55,(byte)-34};
	/**
	 * 0x05类型打印机
	 */
	public static final byte[] RECOVERY_COMMAND = new byte[]{0x55,0x55,0x05,0x01,0x01,0x05,(byte)0xaa,(byte)0xaa};
	/**
	 * 0x06类型打印机
	 */
	public static final byte[] cmdVoiceResponse = new byte[]{0x55,0x55,0x06};
	/**
	 * Any buffer that starts with these four bytes also starts with the three of cmdVoiceResponse
	 * above, so a prefix test against that shorter array cannot tell the two apart.
	 */
	public static final byte[] BUSY_RESPONSE_HEAD = new byte[]{0x55,0x55,0x06,0x00};
	/**
	 * N类型打印机
	 */
	public static final byte[] cmdTypeTwenty = new byte[]{0x55,0x55,'N'};
	/**
	 * K类型打印机
	 */
	public static final byte[] cmdSnQuery = new byte[]{0x55,0x55,'K'};
	/**
	 * HEART_BEAT_HEAD and HEART_BEAT_HEAD_V4 are three-byte heads that differ only in their third
	 * byte.
	 */
	public static final byte[] HEART_BEAT_HEAD = new byte[]{0x55,0x55,(byte)-35};
	public static final byte[] HEART_BEAT_HEAD_V4 = new byte[]{0x55,0x55,(byte)-39};
	public static final byte[] cmdSettingOne = new byte[]{0x55,0x55,0x1A,0x01,0x01,0x1A,(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdSettingTwo = new byte[]{0x55,0x55,0x1B,0x01,0x00,0x1A,(byte)0xaa,(byte)0xaa};
	/**
	 * Same three bytes as the start of cmdSettingTwo, so a buffer holding cmdSettingTwo also
	 * matches this head.
	 */
	public static final byte[] cmdSettingThree = new byte[]{0x55,0x55,0x1B};
	public static final byte[] cmdSettingFour = new byte[]{0x55,0x55,0x1C,0x01,0x01,0x1C,(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdSettingFive = new byte[]{0x55,0x55,0x1D,0x01,0x00,0x1C,(byte)0xaa,(byte)0xaa};
	/**
	 * Same three bytes as the start of cmdSettingFive, so a buffer holding cmdSettingFive also
	 * matches this head.
	 */
	public static final byte[] cmdSettingSix = new byte[]{0x55,0x55,0x1D};
	public static final byte[] STATUS_HEARTBEAT = new byte[]{0x55,0x55,(byte)0xdc,0x01,0x01,(byte)0xdc,(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdSettingEight = new byte[]{0x55,0x55,(byte)0xdc,0x01,0x04,(byte)0xd9,(byte)0xaa,(byte)0xaa};
	/**
	 * final fixes only the reference: the elements of this or any other array here can still be
	 * written, and such a write would change the bytes for every user in the process.
	 */
	public static final byte[] cmdPrintStart = new byte[]{0x55,0x55,0x01,0x01,0x01,0x01,(byte)-86,(byte)-86};
	public static final byte[] cmdPrintStartSuccess = new byte[]{0x55,0x55,0x02,0x01,0x01,0x02,(byte)-86,(byte)-86};
	public static final byte[] cmdPrintStartRefuse = new byte[]{0x55,0x55,0x02,0x01,0x00,0x03,(byte)-86,(byte)-86};
	public static final byte[] cmdPrintPageStart = new byte[]{0x55,0x55,0x03,0x01,0x01,0x03,(byte)-86,(byte)-86};
	public static final byte[] cmdPrintPageStartSuccess = new byte[]{0x55,0x55,0x04,0x01,0x01,0x04,(byte)-86,(byte)-86};
	public static final byte[] cmdPrintPageStartRefuse = new byte[]{0x55,0x55,0x04,0x01,0x00,0x05,(byte)-86,(byte)-86};
	public static final byte[] cmdPrintPageNumberResponse = new byte[]{0x55,0x55,0x06,0x01,0x01,0x06,(byte)-86,(byte)-86};
	public static final byte[] cmdMarginTopResponse = new byte[]{0x55,0x55,0x1F,0x01,0x01,0x1F,(byte)-86,(byte)-86};
	public static final byte[] cmdPageHeightResponse = new byte[]{0x55,0x55,0x14,0x01,0x01,0x14,(byte)-86,(byte)-86};
	/**
	 * Nine bytes long, one more than its neighbours, so copy or compare it by its own length
	 * rather than a fixed size.
	 */
	public static final byte[] cmdPageSizeResponse = new byte[]{0x55,0x55,0x14,0x02,0x01,0x00,0x17,(byte)-86,(byte)-86};
	/**
	 * 0x16类型打印机
	 */
	public static final byte[] cmdPrintTimesResponse = new byte[]{0x55,0x55,0x16,0x01,0x01,0x16,(byte)-86,(byte)-86};
	public static final byte[] cmdPrintPageEnd = new byte[]{0x55,0x55,(byte)-29,0x01,0x01,(byte)-29,(byte)-86,(byte)-86};
	/**
	 * Differs from cmdPrintPageEndSuccess on the next line only in its fifth and sixth bytes, so
	 * the whole array has to be compared to tell the two apart.
	 */
	public static final byte[] cmdPrintPageEndRefuse = new byte[]{0x55,0x55,(byte)-28,0x01,0x00,(byte)-27,(byte)-86,(byte)-86};
	public static final byte[] cmdPrintPageEndSuccess = new byte[]{0x55,0x55,(byte)-28,0x01,0x01,(byte)-28,(byte)-86,(byte)-86};
	/**
	 * 0xF3类型打印机
	 */
	public static final byte[] cmdPrintEnd = new byte[]{0x55,0x55,(byte)-13,0x01,0x01,(byte)-13,(byte)-86,(byte)-86};
	/**
	 * 0xF4类型打印机
	 */
	public static final byte[] cmdPrintEndSuccess = new byte[]{0x55,0x55,(byte)-12,0x01,0x01,(byte)-12,(byte)-86,(byte)-86};
	/**
	 * Shares its first three bytes with cmdPrintEndSuccess and cmdPrintEndPageNumber; only the
	 * fifth and sixth bytes separate it from cmdPrintEndSuccess.
	 */
	public static final byte[] cmdPrintEndRefuse = new byte[]{0x55,0x55,(byte)-12,0x01,0x00,(byte)-11,(byte)-86,(byte)-86};
	/**
	 * 0xDA类型打印机
	 */
	public static final byte[] cmdPrintCancel = new byte[]{0x55,0x55,(byte)-38,0x01,0x01,(byte)-38,(byte)-86,(byte)-86};
	/**
	 * 0xD0类型打印机
	 */
	public static final byte[] cmdPrintCancelSuccess = new byte[]{0x55,0x55,(byte)-48,0x01,0x01,(byte)-48,(byte)-86,(byte)-86};
	/**
	 * Shares its first three bytes with cmdPrintCancelSuccess above; only the fifth and sixth
	 * bytes differ.
	 */
	public static final byte[] cmdPrintCancelRefuse = new byte[]{0x55,0x55,(byte)-48,0x01,0x00,(byte)-47,(byte)-86,(byte)-86};
	/**
	 * 0xC3类型打印机
	 */
	public static final byte[] cmdSettingTwentyNine = new byte[]{0x55,0x55,(byte)-61,0x01,0x01,(byte)-61,(byte)-86,(byte)-86};
	/**
	 * 0xC4类型打印机
	 */
	public static final byte[] cmdSettingThirty = new byte[]{0x55,0x55,(byte)-60};
	/**
	 * 0xC4类型打印机
	 */
	public static final byte[] cmdSettingThirtyOne = new byte[]{0x55,0x55,(byte)-60,0x01,0x01,(byte)-60,(byte)-86,(byte)-86};
	/**
	 * cmdSettingThirty is the three-byte head of both this array and cmdSettingThirtyOne, which
	 * differ only in their fifth and sixth bytes.
	 */
	public static final byte[] cmdSettingThirtyTwo = new byte[]{0x55,0x55,(byte)-60,0x01,0x00,(byte)-59,(byte)-86,(byte)-86};
	/**
	 * 0x8F类型打印机
	 */
	public static final byte[] cmdSettingThirtyThree = new byte[]{0x55,0x55,(byte)-113,0x01,0x01,(byte)-113,(byte)-86,(byte)-86};
	/**
	 * Differs from cmdSettingThirtyThree above only in its fifth and sixth bytes.
	 */
	public static final byte[] cmdSettingThirtyFour = new byte[]{0x55,0x55,(byte)-113,0x01,0x00,(byte)-114,(byte)-86,(byte)-86};
	/**
	 * 字母表
	 */
	public static final byte[] cmdAlphabetTable = new byte[]{'A','B','C','D','E','F','G','H','I','J','K','L','M','N'};
	public static final byte[] cmdTypeNinetyEight = new byte[]{0x55,0x55,(byte)'b'};
	/**
	 * Four bytes long: the third byte is followed by a fixed 1.
	 */
	public static final byte[] cmdTypeNinetyNineOne = new byte[]{0x55,0x55,(byte)'c',1};
	public static final byte[] cmdTypeEightyFour = new byte[]{0x55,0x55,(byte)'T',1,1,(byte)'T',(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdTypeOneHundred = new byte[]{0x55,0x55,(byte)'d'};
	public static final byte[] cmdTypeFifteen = new byte[]{0x55,0x55,(byte)0xa2,0x01,0x01,(byte)0xa2,(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdTypeSixteen = new byte[]{0x55,0x55,(byte)0xb2};
	public static final byte[] cmdTypeNinetyFive = new byte[]{0x55,0x55,(byte)0xa1};
	public static final byte[] cmdTypeSeventyNine = new byte[]{0x55,0x55,(byte)0xb1,0x01,0x01,(byte)0xb1,(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdTypeSeventyNineZero = new byte[]{0x55,0x55,(byte)0xb1,0x01,0x00,(byte)0xb0,(byte)0xaa,(byte)0xaa};
	/**
	 * Begins with the same three bytes as cmdCancelJob, so a prefix test on cmdCancelJob also
	 * accepts this array and the next one.
	 */
	public static final byte[] cmdTypeOneOneThree = new byte[]{0x55,0x55,'q',0x01,0x01,'q',(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdTypeOneOneTwo = new byte[]{0x55,0x55,'q',0x01,0x00,'p',(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdPrintModeOne = new byte[]{0x55,0x55,0x2C,0x01,0x01,0x2C,(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdPrintModeTwo = new byte[]{0x55,0x55,0x2C,0x01,0x02,0x2F,(byte)0xaa,(byte)0xaa};
	/**
	 * 允许打印清除指令
	 */
	public static final byte[] cmdTypeSixty = new byte[]{0x55,0x55,'<',0x01,0x01,'<',(byte)0xaa,(byte)0xaa};
	/**
	 * 0x3C is the character '<', so this array shares its head with cmdTypeSixty above even though
	 * the two are written differently.
	 */
	public static final byte[] cmdTypeSixtyOne = new byte[]{0x55,0x55,0x3C,0x01,0x00,0x3D,(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdTypeSixtyTwo = new byte[]{0x55,0x55,0x3D,0x01,0x01,0x3D,(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdTypeSixtyThree = new byte[]{0x55,0x55,0x3D,0x01,0x00,0x3C,(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdTypeNinetyThree = new byte[]{0x55,0x55,(byte)0xa3,0x01,0x01,(byte)0xa3,(byte)0xaa,(byte)0xaa};
	public static final byte[] cmdTypeSeventySeven = new byte[]{0x55,0x55,(byte)0xb3};
	/**
	 * Extends cmdTypeSeventySeven above by one byte, so a buffer matching this array also matches
	 * that one.
	 */
	public static final byte[] cmdTypeSeventySix = new byte[]{0x55,0x55,(byte)0xb3,0x04};
	public static final byte[] cmdSettingFifteen = new byte[]{0x55,0x55,(byte)0xb6,0x01};
	public static final byte[] cmdTypeThirtySeven = new byte[]{0x55,0x55,(byte)0xdb,0x01};
	public static final byte[] cmdTypeZero = new byte[]{0x55,0x55,0x00,0x01,0x01,0x00,(byte)0xaa,(byte)0xaa};


	/**
	 * Four public, static, non-final ints on one line; any assignment changes them for every user
	 * in the process.
	 */
	public static int widthLimit = 17, heightLimit = 27, rowLimit = 26, columnLimit = 20;

	
	/**
	 * 获取配置的wifi名称, 回复以 55 55 B4 开头
	 */
	public static final byte[] cmdTypeNinetyFour = new byte[]{0x55,0x55,(byte)0xa4,0x01,0x01,(byte)0xa4,(byte)0xaa,(byte)0xaa};
	/**
	 * Holds only the fixed three-byte reply head named in the comment above; the rest of the reply
	 * follows it.
	 */
	public static final byte[] cmdTypeSeventyEight = new byte[]{0x55,0x55,(byte)0xb4};
	/**
	 * 获取打印机日志, 回复以 55 55 B7 开头, 最后一段为 B7 01 00
	 */
	public static final byte[] cmdGetLog = new byte[]{0x55,0x55,(byte)0xa7,0x01,0x01,(byte)0xa7,(byte)0xaa,(byte)0xaa};
	/**
	 * Head shared by every log reply chunk, including the end marker on the next line.
	 */
	public static final byte[] cmdLogResponse = new byte[]{0x55,0x55,(byte)0xb7};
	/**
	 * Starts with cmdLogResponse, so only a comparison of the whole array separates the final
	 * chunk from the others.
	 */
	public static final byte[] cmdLogEnd = new byte[]{0x55,0x55,(byte)0xb7,0x01,0x00,(byte)0xb6,(byte)0xaa,(byte)0xaa};
}
