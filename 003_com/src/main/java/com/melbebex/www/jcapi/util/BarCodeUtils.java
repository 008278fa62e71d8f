/*
 * Validates and normalizes the text of one-dimensional barcodes, and an integer type code picks
 * the rules. The dispatchers send 20 to the Code 128 rules, 21 to UPC-A, 22 to UPC-E, 23 to
 * EAN-13, 24 to EAN-8, 25 to Code 39, 26 to Code 93, 27 to Codabar and 28 to ITF. Each check
 * method returns a grade: 0 for acceptable content, 1 when the characters are allowed but the
 * length, check digit or (for UPC-E) leading digit is wrong, 2 when the length is fine but a
 * character is not, and 3 when both fail. The format methods pad, truncate or drop a wrong check
 * digit so the text fits its type. The EAN and UPC paths share getCheckNumber to compare an
 * existing final digit, and every method is static with no shared state.
 */
package com.melbebex.www.jcapi.util;

import com.google.zxing.FormatException;
import com.google.zxing.oned.UPCEANChecksum;
import com.google.zxing.oned.UPCEReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BarCodeUtils {

    //获取条码格式数据校验位值
    public static int getCheckNumber(int barType, String contents) {
        // -1 stays whenever the length is not 7, 11 or 12 or the library rejects the digits.
        // Callers compare String.valueOf of the result with a one-character substring, and "-1"
        // can never equal a single character, so a failure reads as a wrong check digit.
        int check = -1;
        int contentslen = contents.length();
        // The accepted lengths are data lengths without a check digit: 7 for EAN-8 or UPC-E, 11
        // for UPC-A and 12 for EAN-13.
        if (contentslen == 7 || contentslen == 11 || contentslen == 12) {
            try {
                if (barType == 22) { //UPC_E
                    // UPC-E digits are first expanded to their UPC-A form, and the checksum is
                    // computed over that expansion instead of the short digits.
                    String codea = UPCEReader.convertUPCEtoUPCA(contents);
                    check = UPCEANChecksum.getStandardUPCEANChecksum(codea);
                } else {
                    check = UPCEANChecksum.getStandardUPCEANChecksum(contents);
                }
            } catch (FormatException e) {
                // A FormatException is only printed, leaving check at -1.
                e.printStackTrace();
            }
        }
        return check;
    }

    //条码内容格式校验
    public static int barcodeFormatCheck(int barcodeType, String contents) {

        // Every branch returns at once, so each type code reaches exactly one checker, and codes
        // outside 20 to 28 reach the Code 128 check at the end.
        if (barcodeType == 20) {

            return code128FormatCheck(contents);
        }

        if (barcodeType == 21) {

            return upcAFormatCheck(contents);
        }

        if (barcodeType == 22) {

            return upcEFormatCheck(contents);
        }

        if (barcodeType == 23) {

            return ean13FormatCheck(contents);
        }

        if (barcodeType == 24) {

            return ean8FormatCheck(contents);
        }

        if (barcodeType == 25) {

            return code39FormatCheck(contents);
        }

        if (barcodeType == 26) {

            return code93FormatCheck(contents);
        }

        if (barcodeType == 27) {

            return codeBarFormatCheck(contents);
        }

        if (barcodeType == 28) {

            return itf25FormatCheck(contents);
        }

        return code128FormatCheck(contents);
    }

    //条码内容格式校正
    public static String barcodeContentFormat(int barcodeType, String contents) {

        // Types 20, 25, 26 and any unknown code share codeContentFormat, which only bounds the
        // length; the order of the tests has no effect because every branch returns.
        if (barcodeType == 21) {

            return upcAContentFormat(contents);
        }

        if (barcodeType == 22) {

            return upcEContentFormat(contents);
        }

        if (barcodeType == 23) {

            return ean13ContentFormat(contents);
        }

        if (barcodeType == 24) {

            return ean8ContentFormat(contents);
        }

        if (barcodeType == 27) {

            return codeBarContentFormat(contents);
        }

        if (barcodeType == 28) {

            return itf25ContentFormat(contents);
        }

        if (barcodeType == 20) {

            return codeContentFormat(contents);
        }

        if (barcodeType == 25) {

            return codeContentFormat(contents);
        }

        if (barcodeType == 26) {

            return codeContentFormat(contents);
        }

        return codeContentFormat(contents);
    }

    //EAN13格式校验
    private static int ean13FormatCheck(String contents) {

        // -1 is only an initial value; every branch below overwrites it, so the method returns 0
        // to 3.
        int checkWeight = -1;
        int contentlen = contents.length();
        String ean13Rex = "[0-9]+";

        // Twelve digits are data without a check digit and pass as they are: "400638133393" grades
        // 0, while "40063813339A" grades 2.
        if (contentlen == 12) {

            Pattern p = Pattern.compile(ean13Rex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (m.matches()) {

                checkWeight = 0;
            } else {

                checkWeight = 2;
            }
        } else if (contentlen == 13) {

            Pattern p = Pattern.compile(ean13Rex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (m.matches()) {

                // The thirteenth character must equal the checksum of the first twelve; a mismatch
                // grades 1, the same grade as a wrong length, so the grade alone does not tell the
                // two apart.
                String ser = contents.substring(12, 13);
                if (ser.equals(String.valueOf(BarCodeUtils.getCheckNumber(23, contents.substring(0, 12))))) {

                    checkWeight = 0;
                } else {

                    checkWeight = 1;
                }
            } else {

                checkWeight = 2;
            }
        } else {

            // Any other length is graded only by content: all digits gives 1, anything else gives
            // 3, and the empty string gives 3 because "+" needs at least one digit.
            Pattern p = Pattern.compile(ean13Rex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (!m.matches()) {
                checkWeight = 3;
            } else {
                checkWeight = 1;
            }

        }
        return checkWeight;
    }

    //EAN13内容格式校正
    private static String ean13ContentFormat(String contents) {

        int contentlen = contents.length();

        if (contentlen == 12) {

            // String.format with "%s" yields the same text, so these returns pass the content
            // through unchanged.
            return String.format("%s", contents);
        } else if (contentlen == 13) {

            String ser = contents.substring(12, 13);
            if (ser.equals(String.valueOf(BarCodeUtils.getCheckNumber(23, contents.substring(0, 12))))) {

                return String.format("%s", contents);
            } else {

                // A wrong thirteenth digit is dropped, not replaced, leaving the twelve data
                // digits.
                return String.format("%s", contents.substring(0, 12));
            }
        } else if (contentlen > 13) {

            // Longer input keeps only its first twelve characters, discarding any check digit it
            // carried.
            return String.format("%s", contents.substring(0, 12));
        } else {

            // Short input is padded with zeros on the right to twelve characters: "12345" gives
            // count 7 and returns "123450000000". Characters are not checked here.
            int count = 12 - contentlen;
            StringBuilder temp = new StringBuilder();
            for (int i = 0; i < count; i++) {

                temp.append("0");
            }

            return String.format("%s", contents + temp.toString());
        }
    }

    //EAN8格式校验
    private static int ean8FormatCheck(String contents) {

        int checkWeight = -1;
        int contentlen = contents.length();
        String ean8Rex = "[0-9]+";

        // Same grading as the EAN-13 check, with 7 data digits and an optional eighth check digit.
        if (contentlen == 7) {

            Pattern p = Pattern.compile(ean8Rex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (m.matches()) {

                checkWeight = 0;
            } else {

                checkWeight = 2;
            }
        } else if (contentlen == 8) {

            Pattern p = Pattern.compile(ean8Rex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (m.matches()) {

                // The eighth character must match the checksum of the first seven digits, computed
                // with type 24 so no UPC-E expansion takes place.
                String ser = contents.substring(7, 8);
                if (ser.equals(String.valueOf(BarCodeUtils.getCheckNumber(24, contents.substring(0, 7))))) {

                    checkWeight = 0;
                } else {

                    checkWeight = 1;
                }
            } else {

                checkWeight = 2;
            }
        } else {

            Pattern p = Pattern.compile(ean8Rex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (!m.matches()) {
                checkWeight = 3;
            } else {
                checkWeight = 1;
            }

        }
        return checkWeight;
    }

    //EAN8内容格式校正
    private static String ean8ContentFormat(String contents) {

        String code;
        int contentlen = contents.length();

        // Follows the EAN-13 rules with seven data digits: exactly 7 is kept, a correct eighth
        // digit is kept, and a wrong one or any longer text is cut to seven.
        if (contentlen == 7) {

            return String.format("%s", contents);
        } else if (contentlen == 8) {

            String ser = contents.substring(7, 8);
            if (ser.equals(String.valueOf(BarCodeUtils.getCheckNumber(24, contents.substring(0, 7))))) {

                return String.format("%s", contents);
            } else {

                return String.format("%s", contents.substring(0, 7));
            }
        } else if (contentlen > 8) {

            return String.format("%s", contents.substring(0, 7));
        } else {

            code = String.format("%s", contents);
            // Padding goes on the right, so "123" becomes "1230000".
            int count = 7 - contentlen;
            StringBuilder temp = new StringBuilder();
            for (int i = 0; i < count; i++) {

                temp.append("0");
            }
            code = code + temp.toString();
        }
        return code;
    }

    //UPCA格式校验
    private static int upcAFormatCheck(String contents) {

        int checkWeight = -1;
        int contentlen = contents.length();
        String ean13Rex = "[0-9]+";

        // Same grading as the EAN checks, with 11 data digits and an optional twelfth check digit.
        if (contentlen == 11) {

            Pattern p = Pattern.compile(ean13Rex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (m.matches()) {

                checkWeight = 0;
            } else {

                checkWeight = 2;
            }
        } else if (contentlen == 12) {

            Pattern p = Pattern.compile(ean13Rex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (m.matches()) {

                String ser = contents.substring(11, 12);
                if (ser.equals(String.valueOf(BarCodeUtils.getCheckNumber(21, contents.substring(0, 11))))) {

                    checkWeight = 0;
                } else {

                    checkWeight = 1;
                }
            } else {

                checkWeight = 2;
            }
        } else {

            Pattern p = Pattern.compile(ean13Rex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (!m.matches()) {
                checkWeight = 3;
            } else {
                checkWeight = 1;
            }

        }
        return checkWeight;
    }

    //UPCA内容格式校正
    private static String upcAContentFormat(String contents) {

        int contentlen = contents.length();

        if (contentlen == 11) {

            return String.format("%s", contents);
        } else if (contentlen == 12) {

            String ser = contents.substring(11, 12);
            // Type 24 takes the same standard-checksum path in getCheckNumber as every type other
            // than 22, so this compares against the plain checksum of the eleven digits.
            if (ser.equals(String.valueOf(BarCodeUtils.getCheckNumber(24, contents.substring(0, 11))))) {

                return String.format("%s", contents);
            } else {

                return String.format("%s", contents.substring(0, 11));
            }
        } else if (contentlen > 12) {

            return String.format("%s", contents.substring(0, 11));
        } else {

            // Unlike the EAN paths, zeros go on the left: "123" gives count 8 and returns
            // "00000000123".
            int count = 11 - contentlen;
            StringBuilder temp = new StringBuilder();
            for (int i = 0; i < count; i++) {

                temp.append("0");
            }
            return String.format("%s", temp.toString() + contents);
        }
    }

    //UPCE格式校验
    private static int upcEFormatCheck(String contents) {

        int checkWeight = -1;
        int contentlen = contents.length();
        String upcERex = "[0-9]+";

        // Seven digits are accepted only when the leading digit is 0 or 1; any other leading digit
        // grades 1, like a length error.
        if (contentlen == 7) {

            Pattern p = Pattern.compile(upcERex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (m.matches()) {

                char first = contents.charAt(0);
                if (first == '1' || first == '0') {

                    checkWeight = 0;
                } else {

                    checkWeight = 1;
                }
            } else {

                checkWeight = 2;
            }
        } else if (contentlen == 8) {

            Pattern p = Pattern.compile(upcERex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (m.matches()) {

                // With eight digits, the last must match the checksum of the UPC-A expansion of
                // the first seven, and the leading-digit rule still applies.
                String ser = contents.substring(7, 8);
                if (ser.equals(String.valueOf(BarCodeUtils.getCheckNumber(22, contents.substring(0, 7))))) {

                    char first = contents.charAt(0);
                    if (first == '1' || first == '0') {

                        checkWeight = 0;
                    } else {

                        checkWeight = 1;
                    }
                } else {

                    checkWeight = 1;
                }
            } else {

                checkWeight = 2;
            }
        } else {

            Pattern p = Pattern.compile(upcERex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (!m.matches()) {
                checkWeight = 3;
            } else {
                checkWeight = 1;
            }

        }
        return checkWeight;
    }

    //UPCE内容格式校正
    private static String upcEContentFormat(String contents) {

        // Empty contents count as a leading 0 and are padded below to "0000000".
        char first = contents.isEmpty() ? '0' : contents.charAt(0);
        // A leading character other than 0 or 1 gets a "0" prefixed, which lengthens the text
        // before the length rules run. "5123456" becomes "05123456", now eight characters, and is
        // kept only if its last digit 6 matches the checksum of "0512345"; otherwise it is cut to
        // "0512345".
        if (first != '1' && first != '0') {

            contents = "0" + contents;
        }
        int contentlen = contents.length();
        if (contentlen == 7) {

            return String.format("%s", contents);
        } else if (contentlen == 8) {

            String ser = contents.substring(7, 8);
            if (ser.equals(String.valueOf(BarCodeUtils.getCheckNumber(22, contents.substring(0, 7))))) {

                return String.format("%s", contents);
            } else {

                return String.format("%s", contents.substring(0, 7));
            }
        } else if (contentlen > 8) {

            return String.format("%s", contents.substring(0, 7));
        } else {

            // Short text is padded with zeros on the left to seven characters.
            int count = 7 - contentlen;
            StringBuilder temp = new StringBuilder();
            for (int i = 0; i < count; i++) {

                temp.append("0");
            }
            return String.format("%s", temp.toString() + contents);
        }
    }

    //ITF25格式检验
    private static int itf25FormatCheck(String contents) {

        int checkWeight = -1;
        int contentlen = contents.length();
        String itf25Rex = "[0-9]+";
        // Acceptable content is a non-empty, even count of at most 80 digits. An odd length such
        // as "123" grades 1, and empty text grades 3 because the pattern needs at least one digit.
        if (contentlen == 0 || contentlen % 2 != 0 || contentlen > 80) {

            Pattern p = Pattern.compile(itf25Rex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (!m.matches()) {
                checkWeight = 3;
            } else {
                checkWeight = 1;
            }

        } else {

            Pattern p = Pattern.compile(itf25Rex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (m.matches()) {

                checkWeight = 0;
            } else {

                checkWeight = 2;
            }
        }
        return checkWeight;
    }

    //ITF25条码内容校正
    private static String itf25ContentFormat(String contents) {

        int contentlen = contents.length();
        if (contentlen == 0) {

            // Empty text becomes "00", the shortest even-length content.
            return String.format("%s", "00");
        } else if (contentlen % 2 != 0 && contentlen < 80) {

            // Odd lengths under 80 get a leading zero to make them even, so "123" becomes "0123".
            return String.format("%s", "0" + contents);
        } else if (contentlen > 80) {

            // Longer text is cut to 80 characters; an odd length over 80 is cut to the even 80, so
            // it needs no padding.
            return String.format("%s", contents.substring(0, 80));
        } else {

            return String.format("%s", contents);
        }
    }

    //CODE39格式校验
    private static int code39FormatCheck(String contents) {

        int checkWeight = -1;
        int contentlen = contents.length();
        // Allowed characters are uppercase letters, digits, whitespace and $ % + - / .; the
        // pattern has no case-insensitive flag, so lowercase letters grade 2.
        String code39ERex = "[A-Z0-9$%+\\-/.\\s]*";

        // Because the pattern uses "*", empty text matches and grades 1, so only its length counts
        // as wrong.
        if (contentlen == 0 || contentlen > 80) {

            Pattern p = Pattern.compile(code39ERex);
            Matcher m = p.matcher(contents);
            if (!m.matches()) {
                checkWeight = 3;
            } else {
                checkWeight = 1;
            }

        } else {

            Pattern p = Pattern.compile(code39ERex);
            Matcher m = p.matcher(contents);
            if (m.matches()) {

                checkWeight = 0;
            } else {

                checkWeight = 2;
            }
        }
        return checkWeight;
    }

    //CODE39\CODE93\CODE128内容格式校正
    private static String codeContentFormat(String contents) {

        int contentlen = contents.length();
        // Empty text becomes "0" and text over 80 characters keeps its first 80; characters are
        // not filtered.
        if (contentlen == 0) {

            return String.format("%s", "0");
        } else if (contentlen > 80) {

            return String.format("%s", contents.substring(0, 80));
        } else {

            return String.format("%s", contents);
        }
    }

    //CODE93格式校验
    private static int code93FormatCheck(String contents) {

        int checkWeight = -1;
        int contentlen = contents.length();
        // Uses the same pattern, flags and 1-to-80 length range as the Code 39 check, so both give
        // any text the same grade.
        String code93Rex = "[A-Z0-9$%+\\-/.\\s]*";

        if (contentlen == 0 || contentlen > 80) {

            Pattern p = Pattern.compile(code93Rex);
            Matcher m = p.matcher(contents);
            if (!m.matches()) {
                checkWeight = 3;
            } else {
                checkWeight = 1;
            }

        } else {


            Pattern p = Pattern.compile(code93Rex);
            Matcher m = p.matcher(contents);
            if (m.matches()) {

                checkWeight = 0;
            } else {

                checkWeight = 2;
            }
        }
        return checkWeight;
    }

    //CODEBAR格式校验
    private static int codeBarFormatCheck(String contents) {

        int checkWeight = -1;
        int contentlen = contents.length();
        // Allowed characters are digits and $ + - / . :. The class holds no letters, so the
        // case-insensitive flag changes nothing and any letter grades 2 or 3.
        String codeBarRex = "[0-9$+\\-/.:]*";
        // Lengths of 2 to 80 are accepted; a single valid character such as "5" grades 1, and
        // empty text also grades 1 because "*" matches it.
        if (contentlen < 2 || contentlen > 80) {

            Pattern p = Pattern.compile(codeBarRex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (!m.matches()) {
                checkWeight = 3;
            } else {
                checkWeight = 1;
            }

        } else {


            Pattern p = Pattern.compile(codeBarRex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contents);
            if (m.matches()) {

                checkWeight = 0;
            } else {

                checkWeight = 2;
            }
        }
        return checkWeight;
    }

    //CODEBAR条码内容校正
    private static String codeBarContentFormat(String contents) {

        int contentlen = contents.length();
        if (contentlen == 0) {

            return String.format("%s", "00");
        } else if (contentlen == 1) {

            // A single character gets a trailing "0" to reach the minimum length of 2, so "5"
            // becomes "50".
            return String.format("%s", contents + "0");
        } else if (contentlen > 80) {

            return String.format("%s", contents.substring(0, 80));
        } else {

            return String.format("%s", contents);
        }
    }

    //CODE128格式校验
    private static int code128FormatCheck(String contents) {

        int checkWeight = -1;
        int contentlen = contents.length();

        // Only characters above 127 are rejected, so any text of 1 to 80 ASCII characters grades
        // 0, control characters included. Empty text grades 1 because the loop finds nothing.
        if (contentlen < 1 || contentlen > 80) {

            boolean flag = false;

            for (int i = 0; i < contentlen; i++) {
                char ch = contents.charAt(i);
                if (ch > 127) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                checkWeight = 1;
            } else {
                checkWeight = 3;
            }

        } else {

            // The scan stops at the first character above 127, and one such character in text of
            // valid length grades 2.
            boolean hasNonAscii = false;
            for (int i = 0; i < contentlen; i++) {
                char c = contents.charAt(i);
                if (c > 127) {
                    hasNonAscii = true;
                    break;
                }
            }
            if (!hasNonAscii) {
                checkWeight = 0;
            } else {
                checkWeight = 2;
            }
        }
        return checkWeight;
    }
}
