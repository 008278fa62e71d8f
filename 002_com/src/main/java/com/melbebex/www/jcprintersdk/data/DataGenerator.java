/*
 * Builds the byte frames sent to the printer. Each frame starts with 0x55 0x55, then a function
 * code and its fields, then a check value, then 0xaa 0xaa. Fixed-size command frames end with a
 * one-byte XOR of every byte from the function code through the last payload byte. The chunked
 * image-data builders use either that XOR byte or a four-byte CRC32, depending on which method is
 * called. CRC32 values pass from generateCyclicRedundancyCheckValue through the zero padding of
 * getCheckDataValue into cyclicRedundancyCheckStringToInstruction, which yields four big-endian
 * bytes. Every method is static and keeps no state, so calls need no particular order.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

/**
 * @Description: 具体的指令生成
 */
public class DataGenerator {


    /**
     * 生成异常响应指令
     *
     * @param status 异常状态码
     */
    public static byte[] generateAbnormalResponse(int status) {
        // Frame layout: 55 55, function code 0xdb, payload length 1, the status byte, the XOR
        // check, then aa aa.
        byte[] sendData = new byte[8];
        sendData[0] = (byte) 0x55;
        sendData[1] = (byte) 0x55;
        sendData[2] = (byte) 0xdb;
        sendData[3] = 0x01;
        // Only the listed status values are copied into byte 4; any other value leaves it at 0,
        // and the frame still goes out with a zero status.
        switch (status) {
            case 1:
                sendData[4] = 1;
                break;
            case 2:
                sendData[4] = 2;
                break;
            case 3:
                sendData[4] = 3;
                break;
            case 4:
                sendData[4] = 4;
                break;
            case 5:
                sendData[4] = 5;
                break;
            case 6:
                sendData[4] = 6;
                break;
            case 7:
                sendData[4] = 7;
                break;
            case 8:
                sendData[4] = 8;
                break;
            case 10:
                sendData[4] = 10;
                break;
            case 14:
                sendData[4] = 14;
                break;
            case 15:
                sendData[4] = 15;
                break;
            case 17:
                sendData[4] = 17;
                break;
            default:
                break;
        }
        // The check is the XOR of function code, length and status; for status 3 that is 0xdb ^
        // 0x01 ^ 0x03 = 0xd9.
        sendData[5] = (byte) (sendData[2] ^ sendData[3] ^ sendData[4]);
        sendData[6] = (byte) 0xaa;
        sendData[7] = (byte) 0xaa;
        return sendData;
    }


    /**
     * 告诉打印机数量
     */
    public static byte[] generateSendPrintQuantity(int pageQuantity) {
        // Nine-byte frame: 55 55, function code 0x15, payload length 2, the two count bytes, the
        // XOR check, then aa aa.
        byte[] sendData = new byte[9];
        sendData[0] = (byte) 0x55;
        sendData[1] = (byte) 0x55;
        sendData[2] = (byte) 0x15;
        sendData[3] = 0x02;
        byte[] quantityBytes = new byte[2];
        // The count is split big-endian into two bytes: 300 gives 300 / 256 = 1 and 300 % 256 =
        // 44, that is 0x01 0x2C. The high byte is cast to 8 bits, so counts above 65535 wrap;
        // 65536 sends 0x00 0x00.
        quantityBytes[0] = (byte) (pageQuantity / 256);
        quantityBytes[1] = (byte) (pageQuantity % 256);
        sendData[4] = quantityBytes[0];
        sendData[5] = quantityBytes[1];
        // For 300 the check is 0x15 ^ 0x02 ^ 0x01 ^ 0x2C = 0x3A.
        sendData[6] = (byte) (sendData[2] ^ sendData[3] ^ sendData[4] ^ sendData[5]);
        sendData[7] = (byte) 0xaa;
        sendData[8] = (byte) 0xaa;
        return sendData;
    }

    /**
     * 生成查询打印机信息的指令
     *
     * @param type 查询的信息类型
     */
    public static byte[] generateGetPrinterInfoType(int type) {
        // Same eight-byte layout as the abnormal response, but with function code 0x40 and the
        // info type as payload.
        byte[] sendData = new byte[8];
        sendData[0] = (byte) 0x55;
        sendData[1] = (byte) 0x55;
        sendData[2] = (byte) 0x40;
        sendData[3] = 0x01;
        // Types 1 to 15 are copied; any other value leaves the type byte at 0.
        switch (type) {
            case 1:
                sendData[4] = 1;
                break;
            case 2:
                sendData[4] = 2;
                break;
            case 3:
                sendData[4] = 3;
                break;
            case 4:
                sendData[4] = 4;
                break;
            case 5:
                sendData[4] = 5;
                break;
            case 6:
                sendData[4] = 6;
                break;
            case 7:
                sendData[4] = 7;
                break;
            case 8:
                sendData[4] = 8;
                break;
            case 9:
                sendData[4] = 9;
                break;
            case 10:
                sendData[4] = 10;
                break;
            case 11:
                sendData[4] = 11;
                break;
            case 12:
                sendData[4] = 12;
                break;
            case 13:
                sendData[4] = 13;
                break;
            case 14:
                sendData[4] = 14;
                break;
            case 15:
                sendData[4] = 15;
                break;
            default:
                break;
        }
        // For type 8 the check is 0x40 ^ 0x01 ^ 0x08 = 0x49.
        sendData[5] = (byte) (sendData[2] ^ sendData[3] ^ sendData[4]);
        sendData[6] = (byte) 0xaa;
        sendData[7] = (byte) 0xaa;
        return sendData;
    }

    /**
     * Builds a ten-byte frame whose two-byte big-endian field holds pageNum * 200 - 1, the last
     * index of pageNum chunks of 200 bytes. ifData picks the function code and the flag byte: 2
     * gives 0x86 with flag 0x01, 1 gives 0xd3 with flag 0x00, and any other value gives 0xd3 with
     * flag 0x01.
     */
    public static byte[] generateCheckData200(int pageNum, int ifData) {
        byte[] requestData = new byte[10];
        requestData[0] = (byte) 0x55;
        requestData[1] = (byte) 0x55;
        if (ifData == 2) {
            requestData[2] = (byte) 0x86;
            requestData[3] = 0x03;
        } else {
            requestData[2] = (byte) 0xd3;
            requestData[3] = 0x03;
        }
        // For pageNum 3, len is 599, sent as 0x02 0x57 (2 * 256 + 87).
        int len = pageNum * 200 - 1;
        byte[] byteslength = new byte[2];
        byteslength[0] = (byte) (len / 256);
        byteslength[1] = (byte) (len % 256);
        requestData[4] = byteslength[0];
        requestData[5] = byteslength[1];
        if (ifData == 1) {
            requestData[6] = 0x00;
        } else {
            requestData[6] = 0x01;
        }
        // The XOR covers the function code, the length byte, both field bytes and the flag.
        requestData[7] = (byte) (requestData[2] ^ requestData[3] ^ requestData[4] ^ requestData[5] ^ requestData[6]);
        requestData[8] = (byte) 0xaa;
        requestData[9] = (byte) 0xaa;
        return requestData;
    }

    /**
     * Like generateCheckData200, but always with function code 0xd3 and flag byte 0x02; the field
     * is dataFormat * 200 - 1 for every dataFormat.
     */
    public static byte[] generateCheckData200DataResend(int dataFormat) {
        byte[] requestData = new byte[10];
        requestData[0] = (byte) 0x55;
        requestData[1] = (byte) 0x55;
        requestData[2] = (byte) 0xd3;
        requestData[3] = 0x03;
        int len;
        byte[] byteslength = new byte[2];
        if (dataFormat == 0) {
            len = dataFormat * 200 - 1;
            byteslength[0] = (byte) (len / 256);
            byteslength[1] = (byte) (len % 256);
        } else {
            len = dataFormat * 200 - 1;
            byteslength[0] = (byte) (len / 256);
            byteslength[1] = (byte) (len % 256);
        }
        requestData[4] = byteslength[0];
        requestData[5] = byteslength[1];
        requestData[6] = 0x02;
        requestData[7] = (byte) (requestData[2] ^ requestData[3] ^ requestData[4] ^ requestData[5] ^ requestData[6]);
        requestData[8] = (byte) 0xaa;
        requestData[9] = (byte) 0xaa;
        return requestData;
    }

    /**
     * Resend variant where dataFormat is already a byte count. The field is dataFormat - 1, so
     * 1000 gives 999 = 0x03 0xE7; the function code is 0xd3 and the flag is 0x02.
     */
    public static byte[] generateCheckDataDataResend(int dataFormat) {
        byte[] requestData = new byte[10];
        requestData[0] = (byte) 0x55;
        requestData[1] = (byte) 0x55;
        requestData[2] = (byte) 0xd3;
        requestData[3] = 0x03; //数据总长度
        int len = dataFormat - 1;
        byte[] byteslength = new byte[2];
        byteslength[0] = (byte) (len / 256);
        byteslength[1] = (byte) (len % 256);
        requestData[4] = byteslength[0];
        requestData[5] = byteslength[1];
        requestData[6] = 0x02;
        requestData[7] = (byte) (requestData[2] ^ requestData[3] ^ requestData[4] ^ requestData[5] ^ requestData[6]);
        requestData[8] = (byte) 0xaa;
        requestData[9] = (byte) 0xaa;
        return requestData;
    }

    /**
     * Chooses function code and flag from ifData the same way generateCheckData200 does. The field
     * here is dataFormat - 1 rather than a multiple of 200, so 1000 sends 0x03 0xE7.
     */
    public static byte[] generateCheckData(int dataFormat, int ifData) {
        byte[] requestData = new byte[10];
        requestData[0] = (byte) 0x55;
        requestData[1] = (byte) 0x55;
        if (ifData == 2) {
            requestData[2] = (byte) 0x86;
            requestData[3] = 0x03;
        } else {
            requestData[2] = (byte) 0xd3;
            requestData[3] = 0x03;
        }
        int len = dataFormat - 1;
        byte[] byteslength = new byte[2];
        byteslength[0] = (byte) (len / 256);
        byteslength[1] = (byte) (len % 256);
        requestData[4] = byteslength[0];
        requestData[5] = byteslength[1];
        if (ifData == 1) {
            requestData[6] = 0x00;
        } else {
            requestData[6] = 0x01;
        }
        requestData[7] = (byte) (requestData[2] ^ requestData[3] ^ requestData[4] ^ requestData[5] ^ requestData[6]);
        requestData[8] = (byte) 0xaa;
        requestData[9] = (byte) 0xaa;
        return requestData;
    }

    /**
     * 生成发送固件升级的指令
     *
     * @param isBootSelector   是否为bootSelector固件的升级操作
     * @param firmwareVersion  固件版本号
     */
    public static byte[] generateUpdateFirmwareInstruction(boolean isBootSelector, String firmwareVersion) {
        byte[] sendData = new byte[9];

        sendData[0] = (byte) 0x55;
        sendData[1] = (byte) 0x55;
        if (isBootSelector) {
            //bootSelector固件采用0xF7
            sendData[2] = (byte) 0xF7;
        } else {
            //app固件升级采用0xF5
            sendData[2] = (byte) 0xF5;
        }
        sendData[3] = 0x02;
        // Only the first two dot-separated parts are used, each cast to one byte: "3.12" sends
        // 0x03 0x0C, and "1.2.7" drops the 7. A version with no dot throws
        // ArrayIndexOutOfBoundsException. A non-numeric part throws NumberFormatException, and so
        // does a null version, which String.valueOf turns into "null".
        String[] version = String.valueOf(firmwareVersion).split("\\.");
        int firstNum = Integer.parseInt(version[0]);
        int secondNum = Integer.parseInt(version[1]);
        sendData[4] = (byte) firstNum;
        sendData[5] = (byte) secondNum;
        sendData[6] = (byte) (sendData[2] ^ sendData[3] ^ sendData[4] ^ sendData[5]);
        sendData[7] = (byte) 0xaa;
        sendData[8] = (byte) 0xaa;

        return sendData;
    }

    /**
     * 生成发送固件升级的指令的检查指令
     *
     * @param isBootSelector   是否为bootSelector固件的升级操作
     */
    public static byte[] generateUpdateFirmwareInstructionCheck(int result, boolean isBootSelector) {
        byte[] sendData = new byte[8];

        sendData[0] = (byte) 0x55;
        sendData[1] = (byte) 0x55;
        if (isBootSelector) {
            //bootSelector固件采用0xF8
            sendData[2] = (byte) 0xF8;
        } else {
            //app固件升级采用0xF6
            sendData[2] = (byte) 0xF6;
        }
        sendData[3] = 0x01;
        // A result of 0 is sent as 0x01, and any other result as 0x00.
        if (result == 0) {
            sendData[4] = (byte) 0x01;
        } else {
            sendData[4] = (byte) 0x00;
        }
        sendData[5] = (byte) (sendData[2] ^ sendData[3] ^ sendData[4]);
        sendData[6] = (byte) 0xaa;
        sendData[7] = (byte) 0xaa;

        return sendData;
    }

    /**
     * 生成打印数据的指令集合
     */
    public static List<Byte> generateSendInstructionWithBbc(byte[] dataLength, int imgForm, byte[] resultList,int dataFormat) {
        // Bytes 3 and 4 of dataLength are combined as the high and low byte of a chunk index num.
        // The chunk starts at offset num * 200 in resultList, and dataFormat is the total number
        // of data bytes.
        int num = ByteUtil.byte2int(dataLength[3]) * 256 + ByteUtil.byte2int(dataLength[4]);
        List<Byte> sendListByte = new ArrayList<>();
        sendListByte.add((byte) 0x55);
        sendListByte.add((byte) 0x55);
        // With imgForm 0 the frame is 55 55 9b, index high, index low, chunk length, up to 200
        // data bytes, one XOR byte, aa aa. Any other imgForm sends the fixed frame 9c 00 00 01 01
        // with check 0x9c.
        if (imgForm == 0x00) {
            sendListByte.add((byte) 0x9b);
            sendListByte.add(dataLength[3]);
            sendListByte.add(dataLength[4]);
            int length;
            // Full chunks carry 200 bytes and the final chunk carries the remainder. With
            // dataFormat 450, index 0 sends bytes 0 to 199, while index 2 finds 600 not below 450
            // and sends 50 bytes, 400 to 449. When the data ends exactly on a chunk boundary, the
            // else branch still yields 200. (byte) 200 is stored as -56 but goes out as 0xC8.
            if ((num + 1) * 200 < dataFormat) {
                sendListByte.add((byte) 200);
                length = (num + 1) * 200;
            } else {
                byte lx = (byte) (dataFormat - (num * 200));
                sendListByte.add(lx);
                length = dataFormat;
            }
            // The XOR starts from the function code, both index bytes and the length byte at list
            // position 5, then folds in every data byte. resultList must hold at least length
            // bytes or the loop throws.
            byte bc = (byte) (0x9b ^ dataLength[3] ^ dataLength[4] ^ sendListByte.get(5));
            for (int i = num * 200; i < length; i++) {
                sendListByte.add(resultList[i]);
                bc = (byte) (resultList[i] ^ bc);
            }
            sendListByte.add(bc);
        } else {
            sendListByte.add((byte) 0x9c);
            sendListByte.add((byte) 0x0);
            sendListByte.add((byte) 0x0);
            sendListByte.add((byte) 0x1);
            sendListByte.add((byte) 0x1);
            // 0x9c here equals 0x9c ^ 0x00 ^ 0x00 ^ 0x01 ^ 0x01, the XOR of the preceding fields.
            sendListByte.add((byte) 0x9c);
        }
        sendListByte.add((byte) 0xaa);
        sendListByte.add((byte) 0xaa);
        return sendListByte;
    }

    /**
     * 生成打印数据的指令集合
     */
    public static List<Byte> generateSendInstructionWithCrc(byte[] dataLength, int imgForm, byte[] resultList,int dataFormat) {
        // Same chunking as generateSendInstructionWithBbc; only the check value differs.
        int num = ByteUtil.byte2int(dataLength[3]) * 256 + ByteUtil.byte2int(dataLength[4]);
        List<Byte> sendListByte = new ArrayList<>();
        sendListByte.add((byte) 0x55);
        sendListByte.add((byte) 0x55);
        if (imgForm == 0x00) {
            sendListByte.add((byte) 0x9b);
            sendListByte.add(dataLength[3]);
            sendListByte.add(dataLength[4]);
            int length;
            if ((num + 1) * 200 < dataFormat) {
                sendListByte.add((byte) 200);
                length = (num + 1) * 200;
            } else {
                byte lx = (byte) (dataFormat - (num * 200));
                sendListByte.add(lx);
                length = dataFormat;
            }
            // byteList holds the four header fields (function code, index high, index low, chunk
            // length) followed by the chunk. A 50-byte final chunk therefore gives 54 bytes to
            // checksum.
            int len = length - (num * 200) + 4;
            byte[] byteList = new byte[len];
            byteList[0] = (byte) 0x9b;
            byteList[1] = dataLength[3];
            byteList[2] = dataLength[4];
            byteList[3] = sendListByte.get(5);
            int index = num * 200;
            for (int i = num * 200; i < length; i++) {
                sendListByte.add(resultList[i]);
                // index - num * 200 + 4 always equals i - num * 200 + 4, so each data byte lands
                // after the four header fields.
                byteList[index - num * 200 + 4] = resultList[i];
                index += 1;
            }
            // Four big-endian CRC32 bytes take the place of the single XOR byte.
            byte[] crc = generateCyclicRedundancyCheckInstruction(byteList);
            sendListByte.add(crc[0]);
            sendListByte.add(crc[1]);
            sendListByte.add(crc[2]);
            sendListByte.add(crc[3]);
        } else {
            sendListByte.add((byte) 0x9c);
            sendListByte.add((byte) 0x0);
            sendListByte.add((byte) 0x0);
            sendListByte.add((byte) 0x1);
            sendListByte.add((byte) 0x1);
            // The fixed frame's CRC32 is computed over the same five bytes just added to the list.
            byte[] dataList = new byte[]{(byte) 0x9c, 0x00, 0x00, 0x01, 0x01};
            byte[] crc = generateCyclicRedundancyCheckInstruction(dataList);
            sendListByte.add(crc[0]);
            sendListByte.add(crc[1]);
            sendListByte.add(crc[2]);
            sendListByte.add(crc[3]);
        }
        sendListByte.add((byte) 0xaa);
        sendListByte.add((byte) 0xaa);
        return sendListByte;
    }

    /**
     * 生成循环冗余校验指令
     *
     * @param crc32Str CRC32校验字符串
     */
    public static byte[] generateCyclicRedundancyCheckSendInstruction(String crc32Str) {
        // Sixteen-byte frame: 55 55, function code 0x91, three length bytes 00 00 04, four check
        // bytes taken from crc32Str, four CRC32 bytes over bytes 2 to 9, then aa aa.
        byte[] sendData = new byte[16];

        sendData[0] = (byte) 0x55;
        sendData[1] = (byte) 0x55;
        sendData[2] = (byte) 0x91;

        sendData[3] = 0x00;
        sendData[4] = 0x00;
        sendData[5] = 0x04;

        String checkDataStr = getCheckDataValue(crc32Str);

        // After left padding, a string longer than eight characters fails this test. The frame is
        // then returned with only its first six bytes set and the rest zero. A non-hex string
        // throws NumberFormatException during parsing.
        if (checkDataStr.length() == 8) {
            //校验数据固定为8位十六进制字符，即4个字节
            byte[] checkDataBytes = cyclicRedundancyCheckStringToInstruction(checkDataStr);
            System.arraycopy(checkDataBytes, 0, sendData, 6, checkDataBytes.length);

            //从功能码到校验数据的内容参与CRC32校验
            byte[] bccContent = new byte[checkDataBytes.length + 4];
            // bccContent is 8 bytes: the function code, the three length bytes and the four check
            // bytes.
            System.arraycopy(sendData, 2, bccContent, 0, bccContent.length);

            //计算校验查询指令的CRC32结果
            byte[] crcBytes = generateCyclicRedundancyCheckInstruction(bccContent);
            // The CRC bytes land at offsets 10 to 13, just before the frame tail.
            System.arraycopy(crcBytes, 0, sendData, checkDataBytes.length + 6, 4);

            sendData[14] = (byte) 0xaa;
            sendData[15] = (byte) 0xaa;
        }
        return sendData;
    }


    /**
     * Left-pads with '0' to eight characters, so "1a2b" becomes "00001a2b". Strings of eight or
     * more characters come back unchanged because the loop does not run. A null input throws
     * NullPointerException.
     */
    @NotNull
    public static String getCheckDataValue(String crc32Str) {
        //将校验数值左补0到8位
        int strLength = crc32Str.length();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 8 - strLength; i++) {
            stringBuilder.append('0');
        }
        stringBuilder.append(crc32Str);
        return stringBuilder.toString();
    }

    /**
     * 为指令追加CRC32校验值和帧尾
     *
     * @param cmdData 打印相关指令
     */
    public static byte[] generateCyclicRedundancyCheck(byte[] cmdData) {
        // Copies cmdData, then appends the CRC32 of everything after its first two bytes, followed
        // by aa aa, so the result is six bytes longer. A null input returns null, and an input
        // shorter than two bytes makes Arrays.copyOfRange throw.
        byte[] cmdResultData = null;
        if (cmdData != null) {
            cmdResultData = new byte[cmdData.length + 6];
            //计算CRC32校验
            byte[] array = Arrays.copyOfRange(cmdData, 2, cmdData.length);
            byte[] bby = generateCyclicRedundancyCheckInstruction(array);

            System.arraycopy(cmdData, 0, cmdResultData, 0, cmdData.length);
            cmdResultData[cmdData.length] = bby[0];
            cmdResultData[cmdData.length + 1] = bby[1];
            cmdResultData[cmdData.length + 2] = bby[2];
            cmdResultData[cmdData.length + 3] = bby[3];
            cmdResultData[cmdData.length + 4] = (byte) 0xaa;
            cmdResultData[cmdData.length + 5] = (byte) 0xaa;
        } else {
            cmdResultData = null;
        }
        return cmdResultData;
    }


    /**
     * 计算CRC32
     *
     * @param contentBytes 文件内容的字节数据
     * @return 校验值的字节数组
     */
    public static byte[] generateCyclicRedundancyCheckInstruction(byte[] contentBytes) {
        // For a CRC value of 0x1A2B3C, the hex string "1a2b3c" is padded to "001a2b3c" and split
        // into 00 1A 2B 3C.
        return cyclicRedundancyCheckStringToInstruction(generateCyclicRedundancyCheckValue(contentBytes));
    }


    public static String generateCyclicRedundancyCheckValue(byte[] contentBytes) {
        // Long.toHexString gives lowercase hex without leading zeros, and a CRC32 value fits in 32
        // bits, so the padding always yields exactly eight characters.
        CRC32 crc32 = new CRC32();
        crc32.update(contentBytes);
        String resultValue = Long.toHexString(crc32.getValue()); //十六进制校验值
        resultValue = getCheckDataValue(resultValue);
        return resultValue;
    }

    /**
     * 将计算出来的CRC32校验字符串拆分为长度为4的指令字节数组
     *
     * @param checkDataStr 文件内容的CRC32校验字符串
     */
    private static byte[] cyclicRedundancyCheckStringToInstruction(String checkDataStr) {
        // Both callers pass eight-character strings, so the array holds four bytes, filled one per
        // character pair; the last pair is everything from index 6. Each pair is parsed as base 16
        // and cast, so "ff" becomes the byte -1 (0xFF).
        PrintLog.logDebug(DataGenerator.class.getSimpleName(), "cyclicRedundancyCheckStringToInstruction", "checkDataStr:" + checkDataStr);

        byte[] checkDataBytes = new byte[checkDataStr.length() / 2];

        String subStr1 = checkDataStr.substring(0, 2);
        String subStr2 = checkDataStr.substring(2, 4);
        String subStr3 = checkDataStr.substring(4, 6);
        String subStr4 = checkDataStr.substring(6);

        checkDataBytes[0] = (byte) Integer.parseInt(subStr1, 16);
        checkDataBytes[1] = (byte) Integer.parseInt(subStr2, 16);
        checkDataBytes[2] = (byte) Integer.parseInt(subStr3, 16);
        checkDataBytes[3] = (byte) Integer.parseInt(subStr4, 16);

        return checkDataBytes;
    }
}
