/*
 * Checks and repairs barcode text for nine barcode types, chosen by the integer type codes below.
 * barcodeFormatCheck sends the data to a per-type check that returns a status: 0 for valid; 1 for
 * allowed characters but a wrong length, check digit or leading digit; 2 for bad characters; 3 for
 * bad characters and a wrong length; 4 for null or blank input. barcodeContentFormat runs the same
 * check and, guided by that status, cuts, zero-pads, swaps illegal characters and appends a fresh
 * check digit so the text fits the type. Check digits come from getCheckNumber, which uses the
 * ZXing UPC/EAN checksum. Every method is static and no state is shared between calls.
 */
package com.melbebex.www.jcprintersdk.util;

import com.google.zxing.FormatException;
import com.google.zxing.oned.UPCEANChecksum;
import com.google.zxing.oned.UPCEReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 条形码工具类
 */
public class BarCodeUtil {

    /**
     * Type codes are the switch keys of barcodeFormatCheck and barcodeContentFormat. Any other
     * value gets -1 from the check and only the 80-character cut from the formatter.
     */
    public static final int BARCODE_TYPE_CODE128 = 20;

    public static final int BARCODE_TYPE_UPC_A = 21;

    public static final int BARCODE_TYPE_UPC_E = 22;

    public static final int BARCODE_TYPE_EAN13 = 23;

    public static final int BARCODE_TYPE_EAN8 = 24;

    public static final int BARCODE_TYPE_CODE39 = 25;

    public static final int BARCODE_TYPE_CODE93 = 26;

    public static final int BARCODE_TYPE_CODE_BAR = 27;

    public static final int BARCODE_TYPE_ITF25 = 28;

    /**
     * CODE93格式检测
     *
     * @param barData 条形码数据
     * @return 0为符合，1为长度超过80，2多格式，3未知格式
     */
    private static int code93FormatCheck(String barData) {
        // Null or blank input gives 4. Upper-case letters, digits, space, whitespace and $%+-/.
        // are allowed. For example, "ab" gives 2 because lower-case letters are outside the set.
        if (barData != null && !"".equals(barData.trim())) {
            String reg = "[A-Z0-9 $%+\\-/.\\s]*";
            int length = barData.length();
            // Over 80 characters gives 1 if every character is allowed and 3 if not.
            if (length == 0 || length > 80) {
                if (Pattern.compile(reg).matcher(barData).matches()) {
                    return 1;
                } else {
                    return 3;
                }
            }
            if (Pattern.compile(reg).matcher(barData).matches()) {
                return 0;
            } else {
                return 2;
            }
        }
        return 4;
    }

    /**
     * CODE93内容处理
     *
     * @param barData 条形码数据
     * @return String 处理后合格的条形码数据
     */
    private static String code93ContentFormat(String barData) {
        // Null or blank input yields "0". Each character outside the Code 93 set is replaced by
        // "0" one at a time, so "ab-1" becomes "00-1", and anything longer than 80 characters is
        // then cut to 80.
        String defaultStr = "0";
        String replaceStr = "0";
        String preFormatReg = "[^A-Z0-9 $%+\\-/.\\s]{1,1}";
        if (barData == null || "".equals(barData.trim())) {
            return defaultStr;
        }
        int checkCode = code93FormatCheck(barData);
        return getRegularFormatString(barData, defaultStr, checkCode, preFormatReg, replaceStr);
    }

    /**
     * CODE39 CODE93内容处理
     *
     * @param barData         条形码数据
     * @param defaultStr      以空白内容返回的默认条形码数据
     * @param checkCode       条形码合法性格式检测码
     * @param preFormatReg    修改预格式正则表达式
     * @param replacementCode 修改预格式替换内容
     * @return String 处理后合格的条形码数据
     */
    private static String getRegularFormatString(String barData, String defaultStr, int checkCode, String preFormatReg, String replacementCode) {
        // Shared by Code 39 and Code 93. Status 0 keeps the data, status 1 only cuts it to 80
        // characters, and statuses 2 and 3 first replace disallowed characters and then cut. Any
        // other status returns the default.
        switch (checkCode) {
            case 0:
                return barData;
            case 1:
                return codeContentFormat(barData);
            case 2:
            case 3:
                return codeContentFormat(regReplace(barData, preFormatReg, replacementCode));
            default:
                break;
        }
        return defaultStr;
    }

    /**
     * CODE39内容处理
     *
     * @param barData 条形码数据
     * @return String 处理后合格的条形码数据
     */
    private static String code39ContentFormat(String barData) {
        // Follows the same path as the Code 93 formatter, using the Code 39 character class.
        String defaultStr = "0";
        String replaceStr = "0";
        String preFormatReg = "[^A-Z0-9$%+\\-/.\\s]{1,1}";
        if (barData == null || "".equals(barData.trim())) {
            return defaultStr;
        }
        int checkCode = code39FormatCheck(barData);
        return getRegularFormatString(barData, defaultStr, checkCode, preFormatReg, replaceStr);
    }

    /**
     * CODE128格式检测
     *
     * @param barData 条形码数据
     * @return 0为符合，1为长度超过80，2含非ASCII字符，3长度超过80且含非ASCII字符，4为空
     */
    private static int code128FormatCheck(String barData) {
        // For Code 128, any character above 0x7F is illegal. Over 80 characters gives 3 if such a
        // character exists and 1 otherwise. Within 80 characters it gives 2 if one exists and 0
        // otherwise.
        if (barData != null && !"".equals(barData.trim())) {
            int length = barData.length();
            boolean flag = false;
            if (length < 1 || length > 80) {
                for (int i = 0; i < length; i++) {
                    if (barData.charAt(i) > 0x7F) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    return 3;
                } else {
                    return 1;
                }
            } else {
                for (int i = 0; i < length; i++) {
                    if (barData.charAt(i) > 0x7F) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    return 2;
                }
            }
        } else {
            return 4;
        }
        return 0;
    }

    /**
     * CODE128内容处理
     *
     * @param barData 条形码数据
     * @return String 处理后合格的条形码数据
     */
    private static String code128ContentFormat(String barData) {
        // Characters above 0x7F become "?" before the 80-character cut, so "café" becomes "caf?".
        String defaultStr = "0";
        String replaceDelCode = "?";
        if (barData == null || "".equals(barData.trim())) {
            return defaultStr;
        }
        int checkCode = code128FormatCheck(barData);
        switch (checkCode) {
            case 0:
                return barData;
            case 1:
                return codeContentFormat(barData);
            case 2:
            case 3:
                barData = replaceToString(barData, replaceDelCode.charAt(0));
                return codeContentFormat(barData);
            default:
                return defaultStr;
        }
    }

    /**
     * EAN13格式检测
     *
     * @param barData 条形码数据
     * @return 0为符合，1格式错误，2多格式，3未知格式
     */
    private static int ean13FormatCheck(String barData) {
        // Twelve digits pass as valid even without a check digit. Thirteen digits pass only when
        // the last digit equals the checksum of the first twelve: "4006381333931" gives 0 because
        // "400638133393" sums to check digit 1, while "4006381333932" gives 1. Other all-digit
        // lengths give 1. Non-digits give 2 at length 12 or 13 and 3 at other lengths.
        if (barData != null && !"".equals(barData.trim())) {
            String reg = "[0-9]+";
            int length = barData.length();
            if (length == 12) {
                if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                    return 0;
                } else {
                    return 2;
                }
            }
            if (length == 13) {
                if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                    String cutAfterCode = barData.substring(12, 13);
                    // getCheckNumber uses the plain UPC/EAN checksum for every type except UPC_E,
                    // so only the difference from UPC_E matters here.
                    int checkCode = getCheckNumber(BARCODE_TYPE_EAN8, barData.substring(0, 12));
                    if (cutAfterCode.equals(String.valueOf(checkCode))) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return 2;
                }
            }
            if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                return 1;
            } else {
                return 3;
            }

        }
        return 4;
    }

    /**
     * EAN13内容处理
     *
     * @param barData 条形码数据
     * @return String 处理后合格的条形码数据
     */
    private static String ean13ContentFormat(String barData) {
        // Null or blank input yields thirteen zeros. Input with status 0 is returned as given, and
        // other input is rebuilt as twelve digits plus a check digit through getFormatString.
        String defaultStr = "0000000000000";
        if (barData == null || "".equals(barData.trim())) {
            return defaultStr;
        }
        int length = 13;
        int checkCode = ean13FormatCheck(barData);
        return getFormatString(barData, defaultStr, checkCode, length, BARCODE_TYPE_EAN13);

    }

    /**
     * EAN8格式检测
     *
     * @param barData 条形码数据
     * @return 0为符合，1格式错误，2多格式，3未知格式
     */
    private static int ean8FormatCheck(String barData) {
        // Same scheme as EAN-13 at length 7/8. "12300006" gives 0 because the checksum of
        // "1230000" is 6.
        if (barData != null && !"".equals(barData.trim())) {
            String reg = "[0-9]+";
            int length = barData.length();
            if (length == 7) {
                if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                    return 0;
                } else {
                    return 2;
                }
            }
            if (length == 8) {
                if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                    String cutAfterCode = barData.substring(7, 8);
                    int checkCode = getCheckNumber(BARCODE_TYPE_EAN13, barData.substring(0, 7));
                    if (cutAfterCode.equals(String.valueOf(checkCode))) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return 2;
                }
            }
            if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                return 1;
            } else {
                return 3;
            }

        }
        return 4;
    }

    /**
     * EAN8内容处理
     *
     * @param barData 条形码数据
     * @return String 处理后合格的条形码数据
     */
    private static String ean8ContentFormat(String barData) {
        // For example, "123" has status 1, so it is padded to "1230000" and returned as
        // "12300006".
        String defaultStr = "00000000";
        if (barData == null || "".equals(barData.trim())) {
            return defaultStr;
        }
        int length = 8;
        int checkCode = ean8FormatCheck(barData);
        return getFormatString(barData, defaultStr, checkCode, length, BARCODE_TYPE_EAN13);
    }

    /**
     * UPCA格式检测
     *
     * @param barData 条形码数据
     * @return 0为符合，1格式错误，2多格式，3未知格式
     */
    private static int upcAFormatCheck(String barData) {
        // Same scheme at length 11/12: eleven digits pass as they are, and twelve digits pass only
        // when the last digit matches the checksum of the first eleven.
        if (barData != null && !"".equals(barData.trim())) {
            String reg = "[0-9]+";
            int length = barData.length();
            if (length == 11) {
                if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                    return 0;
                } else {
                    return 2;
                }
            }
            if (length == 12) {
                if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                    String cutAfterCode = barData.substring(11, 12);
                    int checkCode = getCheckNumber(BARCODE_TYPE_UPC_A, barData.substring(0, 11));
                    if (cutAfterCode.equals(String.valueOf(checkCode))) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return 2;
                }
            }
            if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                return 1;
            } else {
                return 3;
            }

        }
        return 4;
    }

    /**
     * UPCA内容处理
     *
     * @param barData 条形码数据
     * @return String 处理后合格的条形码数据
     */
    private static String upcAContentFormat(String barData) {
        // Null or blank input yields twelve zeros; otherwise the input is handled like EAN-13,
        // with a target length of 12.
        String defaultStr = "000000000000";
        if (barData == null || "".equals(barData.trim())) {
            return defaultStr;
        }
        int length = 12;
        int checkCode = upcAFormatCheck(barData);
        return getFormatString(barData, defaultStr, checkCode, length, BARCODE_TYPE_EAN13);

    }

    /**
     * UPCE格式检测
     *
     * @param barData 条形码数据
     * @return 0为符合，1格式错误，2多格式，3未知格式
     */
    private static int upcEFormatCheck(String barData) {
        // UPC-E data must be all digits and start with 0. Seven digits need nothing more. Eight
        // digits also need the last digit to equal the check digit that getCheckNumber computes
        // from the first seven through UPC-E to UPC-A conversion. A leading digit other than 0
        // gives 1.
        if (barData != null && !"".equals(barData.trim())) {
            String reg = "[0-9]+";
            int length = barData.length();
            if (length == 7) {
                if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                    String firstNumber = String.valueOf(barData.charAt(0));
                    if (firstNumber.equals("0")) {
                        return 0;
                    } else {
                        return 1;
                    }

                } else {
                    return 2;
                }
            }
            if (length == 8) {
                if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                    String cutAfterCode = barData.substring(7, 8);
                    String firstNumber = String.valueOf(barData.charAt(0));
                    int checkCode = getCheckNumber(BARCODE_TYPE_UPC_E, barData.substring(0, 7));
                    if (cutAfterCode.equals(String.valueOf(checkCode)) && firstNumber.equals("0")) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return 2;
                }
            }
            if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                return 1;
            } else {
                return 3;
            }

        }
        return 4;
    }

    /**
     * UPCE内容处理
     *
     * @param barData 条形码数据
     * @return String 处理后合格的条形码数据
     */
    private static String upcEContentFormat(String barData) {
        // Null or blank input yields eight zeros.
        String defaultStr = "00000000";
        if (barData == null || "".equals(barData.trim())) {
            return defaultStr;
        }
        int checkCode = upcEFormatCheck(barData);
        // The first character is read before any repair. A leading '0' keeps the first seven
        // characters, padding with zeros if fewer. Any other first character is kept behind a new
        // "0" together with the next five characters of the first six, padded to six. So "12345"
        // becomes "0123450" and "98765432" becomes "0987654".
        String firstStr = String.valueOf(barData.charAt(0));
        int length = barData.length();
        if (checkCode == 0) {
            return barData;
        } else {
            if (firstStr.equals("0")) {
                if (length > 7) {
                    barData = barData.substring(0, 7);
                } else {
                    int appendZeroTime = 7 - length;
                    StringBuilder appendStr = new StringBuilder();
                    if (appendZeroTime != 0) {
                        for (int i = 0; i < appendZeroTime; i++) {
                            appendStr.append("0");
                        }
                    }
                    barData = barData + appendStr.toString();
                }
            } else {
                if (length > 6) {
                    barData = "0" + barData.substring(0, 6);
                } else {
                    int appendZeroTime = 6 - length;
                    StringBuilder appendStr = new StringBuilder();
                    if (appendZeroTime != 0) {
                        for (int i = 0; i < appendZeroTime; i++) {
                            appendStr.append("0");
                        }
                    }
                    barData = "0" + barData + appendStr.toString();
                }
            }
        }

        // Non-digits become '0' only after sizing, so the length stays 7 before the check digit is
        // appended. Input with status 0 returned earlier without this step.
        barData = replaceToNumString(barData);
        int num = getCheckNumber(BARCODE_TYPE_UPC_E, barData);
        return barData + num;
    }

    /**
     * ITF25格式检测
     *
     * @param barData 条形码数据
     * @return 0为符合，1长度超过80或者长度是奇数，2多格式，3未知格式
     */
    private static int itf25FormatCheck(String barData) {
        // ITF data must be all digits, of even length and no longer than 80. An odd length or a
        // length over 80 gives 1 with all digits and 3 otherwise.
        if (barData != null && !"".equals(barData.trim())) {
            String reg = "[0-9]+";
            int length = barData.length();
            if (length == 0 || length % 2 != 0 || length > 80) {
                if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                    return 1;
                } else {
                    return 3;
                }
            }
            if (Pattern.compile(reg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                return 0;
            } else {
                return 2;
            }
        }
        return 4;
    }

    /**
     * ITF25内容处理
     *
     * @param barData 条形码数据
     * @return String 处理后合格的条形码数据
     */
    private static String itf25ContentFormat(String barData) {
        // Null or blank input yields "00". For example, "123" becomes "0123", "12a4" becomes
        // "1204", and 81 digits are cut to the first 80.
        String defaultStr = "00";
        if (barData == null || "".equals(barData.trim())) {
            return defaultStr;
        }
        int length = barData.length();
        int checkCode = itf25FormatCheck(barData);

        switch (checkCode) {
            case 0:
                // Status 0 runs on into the status 1 branch, which keeps the data as it is for an
                // even length of 80 or less.
                defaultStr = barData;
            case 1:
                if (length > 80) {
                    defaultStr = barData.substring(0, 80);
                } else {
                    if (length % 2 != 0) {
                        defaultStr = "0" + barData;
                    } else {
                        defaultStr = barData;
                    }
                }
                break;
            case 2:
            case 3:
                // replaceToNumString keeps the length, so the length measured before the
                // replacement still drives the cut or the padding.
                barData = replaceToNumString(barData);
                if (length > 80) {
                    defaultStr = barData.substring(0, 80);
                } else {
                    if (length % 2 != 0) {
                        defaultStr = "0" + barData;
                    } else {
                        defaultStr = barData;
                    }
                }
                break;
            default:
                break;
        }
        return defaultStr;
    }

    /**
     * CODE39格式检测
     *
     * @param barData 条形码数据
     * @return 0为符合，1长度超过80，2多格式，3未知格式
     */
    private static int code39FormatCheck(String barData) {
        // Same rules as the Code 93 check, using the Code 39 character class.
        if (barData != null && !"".equals(barData.trim())) {
            String reg = "[A-Z0-9$%+\\-/.\\s]*";
            int length = barData.length();
            if (length == 0 || length > 80) {
                if (Pattern.compile(reg).matcher(barData).matches()) {
                    return 1;
                } else {
                    return 3;
                }
            }
            if (Pattern.compile(reg).matcher(barData).matches()) {
                return 0;
            } else {
                return 2;
            }
        }

        return 4;
    }

    /**
     * 条形码内容截取
     *
     * @param barData 条形码数据
     * @return String 处理后合格的条形码数据
     */
    private static String codeContentFormat(String barData) {
        // Null or blank input yields "0"; otherwise only the first 80 characters are kept.
        if (barData == null || "".equals(barData.trim())) {
            return "0";
        }
        if (barData.length() > 80) {
            return barData.substring(0, 80);
        }
        return barData;
    }

    /**
     * CODE_BAR格式检测
     *
     * @param barData 条形码数据
     * @return 0为符合，2多格式，4为空
     */
    private static int codeBarFormatCheck(String barData) {
        // Null or blank input gives 4. Only 0 and 2 are returned otherwise. The body may hold
        // digits and $+-/.: only.
        if (barData != null && !"".equals(barData.trim())) {
            String numReg = "[0-9$+\\-/.:]*";
            String letterReg = "[ABCDTN*E]";
            int length = barData.length();
            String firstStr = barData.substring(0, 1);
            // A single character is tested alone against the body class, so a lone start/stop
            // letter gives 2.
            if (length == 1) {
                if (Pattern.compile(numReg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                    return 0;
                } else {
                    return 2;
                }
            }

            // A matching pair of start/stop letters is stripped before the body is tested, so
            // "A123A" gives 0. An unmatched letter stays in the text and makes the test fail, so
            // "A12B" gives 2.
            String endStr = barData.substring(length - 1, length);
            if (firstStr.equals(endStr)) {
                if (firstStr.matches(letterReg)) {
                    barData = barData.substring(1, length - 1);
                }
            }

            if (Pattern.compile(numReg, Pattern.CASE_INSENSITIVE).matcher(barData).matches()) {
                return 0;
            } else {
                return 2;
            }

        }

        return 4;
    }

    /**
     * CODE_BAR替换头和结尾
     *
     * @param barData 条形码数据
     * @return String 处理后合格的条形码数据
     */
    private static String codeBarReplaceHeadAndEnd(String barData, String startStr) {
        // Null or blank input yields "A00A". When the start character is T, N, * or E, every
        // occurrence of it, not just the ends, becomes A, B, C or D; for example, "T12T" becomes
        // "A12A". Any other start character leaves the data unchanged.
        String defaultStr = "A00A";
        if (barData == null || "".equals(barData.trim())) {
            return defaultStr;
        }
        if (startStr.equals("T")) {
            barData = barData.replace("T", "A");
        } else if (startStr.equals("N")) {
            barData = barData.replace("N", "B");
        } else if (startStr.equals("*")) {
            barData = barData.replace("*", "C");
        } else if (startStr.equals("E")) {
            barData = barData.replace("E", "D");
        }
        return barData;
    }

    /**
     * CODE_BAR条形码内容处理
     * A-D,T,N,*,E
     *
     * @param barData 条形码数据
     * @return String 处理后合格的条形码数据
     */
    private static String codeBarContentFormat(String barData) {
        String replacementStr = "0";
        String preFormatReg = "[^0-9$+\\-/.:]{1,1}";
        String letterReg = "[ABCDTN*E]";
        String defaultStr = "A00A";
        String result;
        int length = barData == null ? 0 : barData.length();
        if (barData == null || "".equals(barData.trim()))
            return defaultStr;
        else {
            length = barData.length();
            // A single letter is doubled around "00", so "T" returns "T00T" without the letter
            // mapping. A single other character is cleaned and gets a trailing 0, so "5" returns
            // "50" and "x" returns "00".
            if (length == 1) {
                if (barData.matches(letterReg)) {
                    result = barData + 0 + 0 + barData;
                } else {
                    result = regReplace(barData, preFormatReg, replacementStr) + 0;
                }
            } else {
                String startStr = barData.substring(0, 1);
                String endStr = barData.substring(length - 1, length);
                // With two letters, the first is kept on both sides: "TB" becomes "T00T" and then
                // "A00A". With a start letter only, "A5" becomes "A50A". With an end letter only,
                // the letter is replaced, so "5A" becomes "50". Two non-letters are left as they
                // are.
                if (length == 2) {
                    if (startStr.matches(letterReg) && endStr.matches(letterReg)) {
                        barData = "" + startStr + 0 + 0 + startStr;
                    } else if (startStr.matches(letterReg)) {
                        barData = startStr + endStr + replacementStr + startStr;
                    } else if (endStr.matches(letterReg)) {
                        barData = regReplace(barData, preFormatReg, replacementStr);
                    }
                    barData = codeBarReplaceHeadAndEnd(barData, startStr);

                } else {
                    // With three or more characters and a start letter but no end letter, the rest
                    // is cleaned and wrapped in the start letter: "A12" becomes "A12A". With
                    // letters at both ends and a single middle character, a 0 is inserted: "A5B"
                    // becomes "A50B".
                    if (startStr.matches(letterReg)) {
                        if (!endStr.matches(letterReg)) {
                            String replaceStr = barData.substring(1, length);
                            replaceStr = regReplace(replaceStr, preFormatReg, replacementStr);
                            barData = startStr + replaceStr + startStr;
                        } else {
                            String middleStr = barData.substring(1, length - 1);
                            if (middleStr.length() == 1) {
                                barData = startStr + middleStr + 0 + endStr;
                            }
                        }
                    }

                }

                // The start character and the length are read again because the shaping above may
                // have changed the text.
                int codeType = codeBarFormatCheck(barData);
                startStr = barData.substring(0, 1);
                length = barData.length();
                switch (codeType) {
                    case 0:
                        result = codeBarReplaceHeadAndEnd(barData, startStr);
                        break;
                    case 2:
                    case 3:
                        // A letter start rebuilds the text as start + cleaned middle + start,
                        // dropping the old end character; for example, "A1x2B" becomes "A102A".
                        // Without a letter start, every disallowed character in the whole text
                        // becomes "0".
                        if (startStr.matches(letterReg)) {
                            String replaceStr = barData.substring(1, length - 1);
                            replaceStr = regReplace(replaceStr, preFormatReg, replacementStr);
                            replaceStr = startStr + replaceStr + startStr;
                            replaceStr = codeBarReplaceHeadAndEnd(replaceStr, startStr);
                            result = replaceStr;
                        } else {
                            barData = regReplace(barData, preFormatReg, replacementStr);
                            result = barData;
                        }
                        break;
                    default:
                        result = defaultStr;
                }
            }
        }
        return result;
    }

    /**
     * 计算条形码校验位
     * 仅处理长度为7、11、12的数据，其他长度返回-1
     *
     * @param barcodeType 条形码类型
     * @param target      条形码数据
     * @return int 条形码检验位
     */
    public static int getCheckNumber(int barcodeType, String target) {
        // Returns -1 unless the target has 7, 11 or 12 characters, and also when ZXing throws
        // FormatException. The EAN/UPC check digit uses weight 3 on the rightmost data digit and
        // alternates: "400638133393" sums to 89, giving (10 - 9) % 10 = 1.
        int len = target.length();
        int checkNumber = -1;
        if (len != 7 && len != 11 && len != 12) {
            return -1;
        }
        try {
            if (barcodeType == BarCodeUtil.BARCODE_TYPE_UPC_E) {
                // UPC-E data is first expanded to UPC-A form by ZXing, and the checksum is taken
                // on that form.
                checkNumber = UPCEANChecksum.getStandardUPCEANChecksum(UPCEReader.convertUPCEtoUPCA(target));
            } else {
                checkNumber = UPCEANChecksum.getStandardUPCEANChecksum(target);
            }
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return checkNumber;
    }

    /**
     * 条形码格式检测
     * 自动化检测条形码格式
     *
     * @param formatName 条形码格式
     * @param barData    条形码数据
     * @return int 0为符合，1长度超过80或者奇数，2多格式，3未知格式 4条形码数据为空
     */
    public static int barcodeFormatCheck(int formatName, String barData) {
        // Null input gives 4 and an unknown type gives -1; blank but non-null input reaches the
        // per-type check, which also returns 4.
        if (barData == null) {
            return 4;
        }
        switch (formatName) {
            case BARCODE_TYPE_CODE128: {
                return code128FormatCheck(barData);
            }
            case BARCODE_TYPE_UPC_A: {
                return upcAFormatCheck(barData);
            }
            case BARCODE_TYPE_UPC_E: {
                return upcEFormatCheck(barData);
            }
            case BARCODE_TYPE_EAN8: {
                return ean8FormatCheck(barData);
            }
            case BARCODE_TYPE_EAN13: {
                return ean13FormatCheck(barData);
            }
            case BARCODE_TYPE_CODE93: {
                return code93FormatCheck(barData);
            }
            case BARCODE_TYPE_CODE39: {
                return code39FormatCheck(barData);
            }
            case BARCODE_TYPE_CODE_BAR: {
                return codeBarFormatCheck(barData);
            }
            case BARCODE_TYPE_ITF25: {
                return itf25FormatCheck(barData);
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * 条形码内容处理
     * 条形码内容预修改
     * 自动化格式化条形码字符串内容
     *
     * @param barData    条形码数据
     * @param formatName 条形码格式
     * @return String 处理后合格的条形码数据
     */
    public static String barcodeContentFormat(int formatName, String barData) {
        // Each per-type formatter handles null or blank input by returning its own default; an
        // unknown type only gets the 80-character cut.
        switch (formatName) {
            case BARCODE_TYPE_CODE128: {
                return code128ContentFormat(barData);
            }
            case BARCODE_TYPE_UPC_A: {
                return upcAContentFormat(barData);
            }
            case BARCODE_TYPE_UPC_E: {
                return upcEContentFormat(barData);
            }
            case BARCODE_TYPE_EAN8: {
                return ean8ContentFormat(barData);
            }
            case BARCODE_TYPE_EAN13: {
                return ean13ContentFormat(barData);
            }
            case BARCODE_TYPE_CODE93: {
                return code93ContentFormat(barData);
            }
            case BARCODE_TYPE_CODE39: {
                return code39ContentFormat(barData);
            }
            case BARCODE_TYPE_CODE_BAR: {
                return codeBarContentFormat(barData);
            }
            case BARCODE_TYPE_ITF25: {
                return itf25ContentFormat(barData);
            }
            default: {
                return codeContentFormat(barData);
            }
        }
    }

    /**
     * UPCA、ean8、ean13格式处理
     *
     * @param barData    条形码数据
     * @param formatName 条形码格式
     * @param codeLen    条形码长度限制
     * @return String 处理后合格的条形码数据
     */
    private static String getFormatString(String barData, String defaultStr, int checkCode, int codeLen, int formatName) {
        // Status 0 returns the data untouched. Status 1 fixes the length and check digit. Statuses
        // 2 and 3 also turn non-digits into '0'. Any other status yields the default.
        switch (checkCode) {
            case 0:
                return barData;
            case 1:
                return lengthInterceptStr(barData, codeLen, formatName);
            case 2:
            case 3:
                return getHandlingAbnormalDataStr(barData, codeLen, formatName);
            default:
        }
        return defaultStr;
    }

    /**
     * 处理含非法字符数据的内容并补齐校验位
     * 非数字字符替换为0，截取或以0补齐到codeLen-1位，再加上校验位
     *
     * @param barData    条形码数据
     * @param formatName 条形码格式
     * @param codeLen    条形码长度限制
     * @return 合规格条形码字符串
     */
    private static String getHandlingAbnormalDataStr(String barData, int codeLen, int formatName) {
        // Non-digits become '0', and the result is cut or zero-padded to codeLen-1 before the
        // check digit is added. For example, EAN-13 "12A4" becomes "1204", then "120400000000",
        // then "1204000000001".
        int length = barData.length();
        String numStr = replaceToNumString(barData);
        if (length >= codeLen) {
            numStr = numStr.substring(0, codeLen - 1);
        } else {
            int appendZeroTime = codeLen - 1 - length;
            StringBuilder sb = new StringBuilder();
            if (appendZeroTime != 0) {
                for (int i = 0; i < appendZeroTime; i++) {
                    sb.append("0");
                }
            }
            numStr = numStr + sb.toString();
        }
        int num = getCheckNumber(formatName, numStr);
        return numStr + num;
    }

    /**
     * 长度调节并补齐校验位
     * 例 ean8 条型码因数据长度不对，调节长度到规定的长度，并在条型码末尾补齐
     *
     * @param barData    条形码数据
     * @param formatName 条形码格式
     * @param codeLen    条形码长度限制
     * @return 合规格条形码字符串
     */
    private static String lengthInterceptStr(String barData, int codeLen, int formatName) {
        // At the full length, the data is kept if its last digit is right and otherwise that digit
        // is recomputed: EAN-8 "12345678" becomes "12345670". Longer data is cut to codeLen-1 and
        // shorter data is zero-padded to codeLen-1, then a check digit is appended.
        int length = barData.length();
        if (length == codeLen) {
            if (barData.substring(codeLen - 1, codeLen).equals(String.valueOf(getCheckNumber(formatName, barData.substring(0, codeLen - 1))))) {
                return barData;
            } else {
                barData = barData.substring(0, codeLen - 1);
                int num = getCheckNumber(formatName, barData);
                return barData + num;
            }
        } else if (length > codeLen) {
            barData = barData.substring(0, codeLen - 1);
            int num = getCheckNumber(formatName, barData);
            return barData + num;
        } else {
            int appendZeroTime = codeLen - 1 - length;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < appendZeroTime; i++) {
                sb.append("0");
            }
            barData = barData + sb.toString();
            int num = getCheckNumber(formatName, barData);
            return barData + num;

        }
    }

    /**
     * 正则格式化 替换条形码数据中的非法字符串
     * 例如将除数字以外的字符替换成 0 或 ?
     * 或 只允许某些数字或字母字符串作为 条形码数据
     *
     * @param barData      条形码数据
     * @param preformatReg 对条形码数据预格式正则表达式
     * @param replacement  替换不允许的字符
     * @return String 替换后的条形码数据
     */
    public static String regReplace(String barData, String preformatReg, String replacement) {
        String result;
        // The pattern is compiled on every call, and every match is replaced. The callers' {1,1}
        // classes therefore swap each disallowed character separately.
        Pattern pattern = Pattern.compile(preformatReg);
        Matcher m = pattern.matcher(barData);
        result = m.replaceAll(replacement);

        return result;
    }

    /**
     * 数据中如果不为数字，则数字0替换非法字符
     *
     * @param barData 条形码数据
     */
    public static String replaceToNumString(String barData) {
        // Null or blank input is returned as it is. Every character outside '0'..'9' (codes 48-57)
        // becomes '0', and the length is kept.
        if (barData == null || "".equals(barData.trim())) {
            return barData;
        }
        int b = 0;
        char[] chars = barData.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            b = chars[i];
            if (b < 48 || b > 57) {
                chars[i] = '0';
            }
        }
        return new String(chars);
    }

    /**
     * 替换条形码数据中的非法字符串
     * 例如将非ASCII码字符替换成 ？
     *
     * @param barData     条形码数据
     * @param replaceCode 替换不允许的字符
     * @return String 替换后的条形码数据
     */
    public static String replaceToString(String barData, char replaceCode) {
        // Null or blank input is returned as it is. Every character above 0x7F becomes
        // replaceCode, and the length is kept.
        if (barData == null || "".equals(barData.trim())) {
            return barData;
        }
        char[] chars = barData.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int b = chars[i];
            if (b > 0x7F) {
                chars[i] = replaceCode;
            }
        }
        return new String(chars);
    }
}
