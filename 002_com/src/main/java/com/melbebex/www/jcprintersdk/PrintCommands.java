package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.HeartStatus;

/**
 * 打印的指令
 */
public class PrintCommands {
	/**
	 * These fields are static, non-final and unsynchronized. Every connection and thread in the
	 * process reads and writes the same printerStatus, openHeartBeat and heartStatus. heartStatus
	 * stays null until something stores a value, so readers must allow for null.
	 */
	public static int printerStatus = 0;

	/**
	 * 是否开启打印机心跳包
	 */
	public static boolean openHeartBeat = false;
	
	/**
	 * 打印机心跳包返回的状态数据
	 */
	public static HeartStatus heartStatus = null;
	
	
	/**
	 * 打印查询机状态
	 */
	public static final byte[] CMD_STATUS = new byte[]{0x03,0x55,0x55,(byte)0xc1,0x01,0x01,(byte)0xc1,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印查询版本
	 */
	public static final byte[] CMD_VER = new byte[]{0x55,0x55,(byte)0xc2,0x01,0x01,(byte)0xc2,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印查询模式
	 */
	public static final byte[] CMD_MODE = new byte[]{0x55,0x55,(byte)0xc2,0x01,0x00,(byte)0xc3,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印查询模式（热敏）
	 */
	public static final byte[] CMD_MODE_HEATING = new byte[]{0x55,0x55,(byte)0xc2,0x01,0x02,(byte)0xc1,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印查询模式（碳带）
	 */
	public static final byte[] CMD_MODE_CARBON = new byte[]{0x55,0x55,(byte)0xc2,0x01,0x03,(byte)0xc0,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机校准
	 */
	public static final byte[] CMD_CALIBRATION = new byte[]{0x55,0x55,(byte)0xa5,0x01,0x01,(byte)0xa5,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机走纸
	 */
	public static final byte[] CMD_WALK_PAPER = new byte[]{0x55,0x55,(byte)0xaf,0x01,0x01,(byte)0xaf,(byte)0xaa,(byte)0xaa};
	/**
	 * 心跳包回复
	 */
	public static final byte[] CMD_HEART_BEAT = new byte[]{0x55,0x55,(byte)0xbf};
	/**
	 * 打印开始
	 */
	public static final byte[] CMD_START_PRINT = new byte[]{0x55,0x55,0x59,0x01,0x01,(byte)0x59,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印摄取的指令
	 */
	public static final byte[] CMD_PHOTOGRAPH_PRINT = new byte[]{0x55,0x55,0x69};
	/**
	 * 打印取消
	 */
	public static final byte[] CMD_STOP_PRINT = new byte[]{0x55,0x55,'Z',0x01,0x01,'Z',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印摄取的指令取消
	 */
	public static final byte[] CMD_PHOTOGRAPH_STOP_PRINT = new byte[]{0x55,0x55,0x6A};
	/**
	 * 打印机暂停
	 */
	public static final byte[] CMD_PAUSE_TOGGLE = new byte[]{0x55,0x55,(byte)0xc2,0x01,'Z',(byte)0x99,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机浓度1
	 */
	public static final byte[] CMD_DENSITY1 = new byte[]{0x55,0x55,0x31,0x01,0x01,0x31,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机浓度2
	 */
	public static final byte[] CMD_DENSITY2 = new byte[]{0x55,0x55,0x31,0x01,0x00,0x30,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机速度10mm/s
	 */
	public static final byte[] CMD_SPEED_10 = new byte[]{0x55,0x55,' ',0x01,0x01,0x20,(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机速度20mm/s
	 */
	public static final byte[] CMD_SPEED_20 = new byte[]{0x55,0x55,'0',0x01,0x01,'0',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机速度30mm/s
	 */
	public static final byte[] CMD_SPEED_30 = new byte[]{0x55,0x55,'2',0x01,0x01,'2',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机速度40mm/s
	 */
	public static final byte[] CMD_SPEED_40 = new byte[]{0x55,0x55,'2',0x01,0x00,'3',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机速度50mm/s
	 */
	public static final byte[] CMD_SPEED_50 = new byte[]{0x55,0x55,'3',0x01,0x01,'3',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机速度60mm/s
	 */
	public static final byte[] CMD_SPEED_60 = new byte[]{0x55,0x55,'3',0x01,0x00,'2',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机偏移正
	 */
	public static final byte[] CMD_OFFSET_POSITIVE = new byte[]{0x55,0x55,'>',0x01,0x01,'>',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机偏移0
	 */
	public static final byte[] CMD_OFFSET_ZERO = new byte[]{0x55,0x55,'>',0x01,0x00,'?',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机偏移负
	 */
	public static final byte[] CMD_OFFSET_NEGATIVE = new byte[]{0x55,0x55,'?',0x01,0x01,'?',(byte)0xaa,(byte)0xaa};
	/**
	 * 打印机偏移负
	 */
	public static final byte[] CMD_OFFSET_NEGATIVE_ZERO = new byte[]{0x55,0x55,'?',0x01,0x00,'>',(byte)0xaa,(byte)0xaa};
	/**
	 * 标签纸尺寸
	 */
	public static final byte[] CMD_LABEL_PAPER_SIZE = new byte[]{0x55,0x55,'p',0x01,0x01,'p',(byte)0xaa,(byte)0xaa};
	/**
	 * 条码A
	 */
	public static final byte[] CMD_BARCODE_1 = new byte[]{0x55,0x55,'h',0x03,0x01,0x02,0x01,'i',(byte)0xaa,(byte)0xaa};
	/**
	 * 条码A
	 */
	public static final byte[] CMD_BARCODE_2 = new byte[]{0x55,0x55,'h',0x03,0x01,0x02,0x00,'h',(byte)0xaa,(byte)0xaa};
	/**
	 * 条码B
	 */
	public static final byte[] CMD_BARCODE_B = new byte[]{0x55,0x55,'h'};
	/**
	 * 条码C
	 */
	public static final byte[] CMD_BARCODE_3 = new byte[]{0x55,0x55,'h',0x03,0x01,0x01,0x01,'j',(byte)0xaa,(byte)0xaa};
	/**
	 * 条码C
	 */
	public static final byte[] CMD_BARCODE_4 = new byte[]{0x55,0x55,'h',0x03,0x01,0x01,0x00,'j',(byte)0xaa,(byte)0xaa};
	/**
	 * 条码C
	 */
	public static final byte[] CMD_BARCODE_5 = new byte[]{0x55,0x55,'h'};
	/**
	 * 结束打印任务
	 */
	public static final byte[] CMD_END_JOB = new byte[]{0x55,0x55,'q'};
	/**
	 * 方向1
	 */
	public static final byte[] CMD_DIRECTION_1 = new byte[]{0x55,0x55,'7',0x01,0x01,'7',(byte)0xaa,(byte)0xaa};
	/**
	 * 方向2
	 */
	public static final byte[] CMD_DIRECTION_2 = new byte[]{0x55,0x55,'7',0x01,0x00,'6',(byte)0xaa,(byte)0xaa};
	/**
	 * 方向3
	 */
	public static final byte[] CMD_DIRECTION_3 = new byte[]{0x55,0x55,'6',0x01,0x01,'6',(byte)0xaa,(byte)0xaa};
	/**
	 * 方向4
	 */
	public static final byte[] CMD_DIRECTION_4 = new byte[]{0x55,0x55,'6',0x01,0x00,'7',(byte)0xaa,(byte)0xaa};
	/**
	 * 方向1
	 */
	public static final byte[] CMD_DIRECTION_HEATING_1 = new byte[]{0x55,0x55,'(',0x01,0x01,'(',(byte)0xaa,(byte)0xaa};
	/**
	 * 方向3
	 */
	public static final byte[] CMD_DIRECTION_HEATING_2 = new byte[]{0x55,0x55,'8',0x01,0x01,'8',(byte)0xaa,(byte)0xaa};
	/**
	 * 方向4
	 */
	public static final byte[] CMD_DIRECTION_HEATING_3 = new byte[]{0x55,0x55,'8',0x01,0x00,'9',(byte)0xaa,(byte)0xaa};
	/**
	 * A类型打印机
	 */
	public static final byte[] CMD_DEVICE_A = new byte[]{0x55,0x55,'A'};
	/**
	 * B类型打印机
	 */
	public static final byte[] CMD_DEVICE_B = new byte[]{0x55,0x55,'B'};
	/**
	 * C类型打印机
	 */
	public static final byte[] CMD_DEVICE_C = new byte[]{0x55,0x55,'C'};
	/**
	 * F类型打印机
	 */
	public static final byte[] CMD_DEVICE_F = new byte[]{0x55,0x55,'F'};
	/**
	 * G类型打印机
	 */
	public static final byte[] CMD_DEVICE_G = new byte[]{0x55,0x55,'G'};
	/**
	 * H类型打印机
	 */
	public static final byte[] CMD_DEVICE_H = new byte[]{0x55,0x55,'H'};
	/**
	 * I类型打印机
	 */
	public static final byte[] CMD_DEVICE_I = new byte[]{0x55,0x55,'I'};
	/**
	 * J类型打印机
	 */
	public static final byte[] CMD_DEVICE_J = new byte[]{0x55,0x55,'J'};
	/**
	 * L类型打印机
	 */
	public static final byte[] CMD_DEVICE_L = new byte[]{0x55,0x55,'L'};
	/**
	 * M类型打印机
	 */
	public static final byte[] CMD_DEVICE_M = new byte[]{0x55,0x55,'M'};
	/**
	 * O类型打印机
	 */
	public static final byte[] CMD_DEVICE_O = new byte[]{0x55,0x55,'O'};
	/**
	 * final fixes only the array reference, not its contents. Writing an element changes this
	 * command for every user in the process. (byte)-12 is the byte 0xF4, since 256 - 12 = 244.
	 */
	public static final byte[] CMD_DEVICE_0D = new byte[]{0x55,0x55,(byte)-12};
	/**
	 * (byte)-48 is 0xD0 (256 - 48 = 208).
	 */
	public static final byte[] CMD_DEVICE_33 = new byte[]{0x55,0x55,(byte)-48};
	public static final byte[] CMD_DEVICE_20 = new byte[]{0x55,0x55,(byte)-32};
	public static final byte[] CMD_DEVICE_28 = new byte[]{0x55,0x55,(byte)-36,0x01,0x03,(byte)-34,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_DEVICE_13 = new byte[]{0x55,0x55,(byte)-34};
	/**
	 * 0x05类型打印机
	 */
	public static final byte[] CMD_DEVICE_05 = new byte[]{0x55,0x55,0x05,0x01,0x01,0x05,(byte)0xaa,(byte)0xaa};
	/**
	 * 0x06类型打印机
	 */
	public static final byte[] CMD_DEVICE_06 = new byte[]{0x55,0x55,0x06};
	public static final byte[] CMD_DEVICE_03 = new byte[]{0x55,0x55,0x06,0x00};
	/**
	 * N类型打印机
	 */
	public static final byte[] CMD_DEVICE_N = new byte[]{0x55,0x55,'N'};
	/**
	 * K类型打印机
	 */
	public static final byte[] CMD_DEVICE_K = new byte[]{0x55,0x55,'K'};
	public static final byte[] CMD_DEVICE_23 = new byte[]{0x55,0x55,(byte)-35};
	public static final byte[] CMD_DEVICE_D = new byte[]{0x55,0x55,(byte)-39};
	public static final byte[] CMD_1A_1 = new byte[]{0x55,0x55,0x1A,0x01,0x01,0x1A,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_1B_0 = new byte[]{0x55,0x55,0x1B,0x01,0x00,0x1A,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_1B = new byte[]{0x55,0x55,0x1B};
	public static final byte[] CMD_1C_1 = new byte[]{0x55,0x55,0x1C,0x01,0x01,0x1C,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_1D_0 = new byte[]{0x55,0x55,0x1D,0x01,0x00,0x1C,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_1D = new byte[]{0x55,0x55,0x1D};
	public static final byte[] CMD_DC_1 = new byte[]{0x55,0x55,(byte)0xdc,0x01,0x01,(byte)0xdc,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_DC_4 = new byte[]{0x55,0x55,(byte)0xdc,0x01,0x04,(byte)0xd9,(byte)0xaa,(byte)0xaa};
	/**
	 * (byte)-86 is the same byte as (byte)0xaa used above: 256 - 86 = 170 = 0xAA. The cast is
	 * required for 0xaa because 170 is outside byte's range of -128 to 127.
	 */
	public static final byte[] CMD_DEVICE_31 = new byte[]{0x55,0x55,0x01,0x01,0x01,0x01,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_04 = new byte[]{0x55,0x55,0x02,0x01,0x01,0x02,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_25 = new byte[]{0x55,0x55,0x02,0x01,0x00,0x03,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_0F = new byte[]{0x55,0x55,0x03,0x01,0x01,0x03,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_27 = new byte[]{0x55,0x55,0x04,0x01,0x01,0x04,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_34 = new byte[]{0x55,0x55,0x04,0x01,0x00,0x05,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_08 = new byte[]{0x55,0x55,0x06,0x01,0x01,0x06,(byte)-86,(byte)-86};
	public static final byte[] CMD_1F_1 = new byte[]{0x55,0x55,0x1F,0x01,0x01,0x1F,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_20_ = new byte[]{0x55,0x55,0x14,0x01,0x01,0x14,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_1D = new byte[]{0x55,0x55,0x14,0x02,0x01,0x00,0x17,(byte)-86,(byte)-86};
	/**
	 * 0x16类型打印机
	 */
	public static final byte[] CMD_DEVICE_16 = new byte[]{0x55,0x55,0x16,0x01,0x01,0x16,(byte)-86,(byte)-86};
	/**
	 * Negative literals here are signed bytes, e.g. (byte)-29 is 0xE3 (256 - 29 = 227).
	 */
	public static final byte[] CMD_DEVICE_E5 = new byte[]{0x55,0x55,(byte)-29,0x01,0x01,(byte)-29,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_E6 = new byte[]{0x55,0x55,(byte)-28,0x01,0x00,(byte)-27,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_E7 = new byte[]{0x55,0x55,(byte)-28,0x01,0x01,(byte)-28,(byte)-86,(byte)-86};
	/**
	 * 0xF3类型打印机
	 */
	public static final byte[] CMD_DEVICE_F3 = new byte[]{0x55,0x55,(byte)-13,0x01,0x01,(byte)-13,(byte)-86,(byte)-86};
	/**
	 * 0xF4类型打印机
	 */
	public static final byte[] CMD_DEVICE_F4 = new byte[]{0x55,0x55,(byte)-12,0x01,0x01,(byte)-12,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_F5 = new byte[]{0x55,0x55,(byte)-12,0x01,0x00,(byte)-11,(byte)-86,(byte)-86};
	/**
	 * 0xDA类型打印机
	 */
	public static final byte[] CMD_DEVICE_DA = new byte[]{0x55,0x55,(byte)-38,0x01,0x01,(byte)-38,(byte)-86,(byte)-86};
	/**
	 * 0xD0类型打印机
	 */
	public static final byte[] CMD_DEVICE_D0 = new byte[]{0x55,0x55,(byte)-48,0x01,0x01,(byte)-48,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_D1 = new byte[]{0x55,0x55,(byte)-48,0x01,0x00,(byte)-47,(byte)-86,(byte)-86};
	/**
	 * 0xC3类型打印机
	 */
	public static final byte[] CMD_DEVICE_C3 = new byte[]{0x55,0x55,(byte)-61,0x01,0x01,(byte)-61,(byte)-86,(byte)-86};
	/**
	 * 0xC4类型打印机
	 */
	public static final byte[] CMD_DEVICE_C4 = new byte[]{0x55,0x55,(byte)-60};
	/**
	 * 0xC4类型打印机
	 */
	public static final byte[] CMD_DEVICE_C4_ = new byte[]{0x55,0x55,(byte)-60,0x01,0x01,(byte)-60,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_C3_ = new byte[]{0x55,0x55,(byte)-60,0x01,0x00,(byte)-59,(byte)-86,(byte)-86};
	/**
	 * 0x8F类型打印机
	 */
	public static final byte[] CMD_DEVICE_8F = new byte[]{0x55,0x55,(byte)-113,0x01,0x01,(byte)-113,(byte)-86,(byte)-86};
	public static final byte[] CMD_DEVICE_8E = new byte[]{0x55,0x55,(byte)-113,0x01,0x00,(byte)-114,(byte)-86,(byte)-86};
	/**
	 * 字母表
	 */
	public static final byte[] LETTER_TABLE = new byte[]{'A','B','C','D','E','F','G','H','I','J','K','L','M','N'};
	public static final byte[] CMD_DEVICE_L_TYPE = new byte[]{0x55,0x55,(byte)'b'};
	public static final byte[] CMD_DEVICE_L_TYPE_INIT = new byte[]{0x55,0x55,(byte)'c',1};
	public static final byte[] CMD_DEVICE_F01 = new byte[]{0x55,0x55,(byte)'T',1,1,(byte)'T',(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_DEVICE_F01_DATA = new byte[]{0x55,0x55,(byte)'d'};
	public static final byte[] CMD_A2_1 = new byte[]{0x55,0x55,(byte)0xa2,0x01,0x01,(byte)0xa2,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_B2 = new byte[]{0x55,0x55,(byte)0xb2};
	public static final byte[] CMD_A1 = new byte[]{0x55,0x55,(byte)0xa1};
	public static final byte[] CMD_B1_1 = new byte[]{0x55,0x55,(byte)0xb1,0x01,0x01,(byte)0xb1,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_B1_0 = new byte[]{0x55,0x55,(byte)0xb1,0x01,0x00,(byte)0xb0,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_71_1 = new byte[]{0x55,0x55,'q',0x01,0x01,'q',(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_71_0 = new byte[]{0x55,0x55,'q',0x01,0x00,'p',(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_2C_1 = new byte[]{0x55,0x55,0x2C,0x01,0x01,0x2C,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_2C_2 = new byte[]{0x55,0x55,0x2C,0x01,0x02,0x2F,(byte)0xaa,(byte)0xaa};
	/**
	 * 允许打印清除指令
	 */
	public static final byte[] CMD_ALLOW_PRINT_CLEAR = new byte[]{0x55,0x55,'<',0x01,0x01,'<',(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_3C_0 = new byte[]{0x55,0x55,0x3C,0x01,0x00,0x3D,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_3D_1 = new byte[]{0x55,0x55,0x3D,0x01,0x01,0x3D,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_3D_0 = new byte[]{0x55,0x55,0x3D,0x01,0x00,0x3C,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_A3_1 = new byte[]{0x55,0x55,(byte)0xa3,0x01,0x01,(byte)0xa3,(byte)0xaa,(byte)0xaa};
	public static final byte[] CMD_B3_4 = new byte[]{0x55,0x55,(byte)0xb3,0x04};
	public static final byte[] CMD_B3 = new byte[]{0x55,0x55,(byte)0xb3};
	public static final byte[] CMD_B6 = new byte[]{0x55,0x55,(byte)0xb6,0x01};
	public static final byte[] CMD_DB = new byte[]{0x55,0x55,(byte)0xdb,0x01};
	public static final byte[] CMD_00_1 = new byte[]{0x55,0x55,0x00,0x01,0x01,0x00,(byte)0xaa,(byte)0xaa};


	/**
	 * These four limits are declared in one statement and are non-final, so any assignment changes
	 * them for every user in the process.
	 */
	public static int widthLimit = 17, heightLimit = 27, rowLimit = 26, columnLimit = 20;

	
	// -- added constants begin --
    // -- added constants end --
}
