package com.syrovia.barcode;

import com.syrovia.encoding.BarcodeFormat;
import com.google.zxing.FormatException;
import com.syrovia.common.IntHolder;
import com.syrovia.common.Settings;

/**
 * The base class to generate digit barcode images.
 */
public class DigitBarcodeEncoder extends BarcodeEncoder {
  /**
   * Returns an array of ints storing the relative start sequence for the digit barcode patterns.
   *
   * @return an array of digit barcode start patterns
   */
  public static int[] getStartGuard() {
    // Returns the shared array itself, not a copy; ChinaPostEncoder reads the start guard through
    // here.
    return startGuard;
  }

  /**
   * Returns an array of ints storing the relative end sequence for the digit barcode patterns.
   *
   * @return an array of digit barcode end patterns
   */
  public static int[] getStopGuard() {
    return stopGuard;
  }

  /**
   * Digit barcodes are only capable of representing barcode values that are composed of
   * digits.
   *
   * @param contents to barcode content to encode
   * @return a {@code boolean[]} of horizontal pixels (false = white, true = black)
   */
  @Override
  public boolean[] encode(String contents) {
    int length = contents.length();
    // Digits are encoded in pairs, so an odd count cannot be laid out; buildResult pads odd
    // lengths with a leading zero.
    if (length % 2 != 0)  {
      throw new IllegalArgumentException("The lenght of the input should be even");
    }
    if (length > 80) {
      throw new IllegalArgumentException(
          "Requested contents should be less than 80 digits long, but got " + length);
    }

    // 4 modules each for the start and stop guards, 7 modules per digit
    boolean[] result = new boolean[7 * length + 8];
    // For "1234", 4 + 4 * 7 + 4 = 36 modules, which fills result exactly.
    int codeWidth = 0;

    // fillModules starts every call on a bar; the start guard has an even number of elements, so
    // it ends on a space and each pair begins on a bar.
    codeWidth += fillModules(result, codeWidth, startGuard, true);
    for (int i = 0; i < length; i+=2) {
      // Character.digit gives -1 for a non-digit, and the table lookup below then throws
      // ArrayIndexOutOfBoundsException.
      int digit1 = Character.digit(contents.charAt(i), 10);
      int digit2 = Character.digit(contents.charAt(i+1), 10);
      // interleave the bars of the first digit with the spaces of the second
      int[] pattern = new int[10];
      for (int j = 0; j < 5; ++j) {
        // Even slots are bars from digit1 and odd slots are spaces from digit2; each row sums to
        // 7, so a pair spans 14 modules.
        pattern[j << 1] = digitPatterns5[digit1][j];
        pattern[(j<<1)+1] = digitPatterns5[digit2][j];
      }
      codeWidth += fillModules(result, codeWidth, pattern, true);
    }
    fillModules(result, codeWidth, stopGuard, true);

    return result;
  }

  @Override
  public Settings buildResult(String contents) {
    Settings result = createResult(BarcodeFormat.ITF, contents, 80, '0');
    if (result.name.length() % 2 != 0) {
      // A leading zero keeps the numeric value and makes the length even, e.g. "123" becomes
      // "0123".
      result = new Settings(result, "0" + result.name, true, false);
    }
    return result;
  }

  private static final int[] startGuard = { 1, 1, 1, 1 };

  private static int[][] digitPatterns5 = {
      {1,1,2,2,1},  // 0
      {2,1,1,1,2},  // 1
      {1,2,1,1,2},  // 2
      {2,2,1,1,1},  // 3
      {1,1,2,1,2},  // 4
      {2,1,2,1,1},  // 5
      {1,2,2,1,1},  // 6
      {1,1,1,2,2},  // 7
      {2,1,1,2,1},  // 8
      {1,2,1,2,1},  // 9
  };

  /**
   * Each row is the digitPatterns5 row plus a narrow trailing space, so every digit spans 8
   * modules and ends on a space.
   */
  public static final int[][] digitPatterns6 = {
      { 1, 1, 2, 2, 1, 1 },  // 0
      { 2, 1, 1, 1, 2, 1 },  // 1
      { 1, 2, 1, 1, 2, 1 },  // 2
      { 2, 2, 1, 1, 1, 1 },  // 3
      { 1, 1, 2, 1, 2, 1 },  // 4
      { 2, 1, 2, 1, 1, 1 },  // 5
      { 1, 2, 2, 1, 1, 1 },  // 6
      { 1, 1, 1, 2, 2, 1 },  // 7
      { 2, 1, 1, 2, 1, 1 },  // 8
      { 1, 2, 1, 2, 1, 1 },  // 9
  };

  private static final int[] stopGuard = {2, 1, 1};

  public static final class Itf14Encoder extends DigitBarcodeEncoder {
    private static char computeCheckDigit(String contents) throws FormatException {
      // UPC-A weights even indices from the left by 3; with 13 digits the rightmost digit also
      // gets weight 3.
      return UpcAEncoder.computeCheckDigit(contents);
    }

    @Override
    public Settings buildResult(String contents) {
      Settings result = createResult(BarcodeFormat.ITF_14, contents, 14, '0');
      String content = result.name;
      // Thirteen digits plus the check digit give 14, an even count the inherited pair encoding
      // accepts.
      if (content.length() < 13) {
        content = IntHolder.repeatZeros('0', 13 - content.length()) + content;
        try {
          // On a non-digit the FormatException is swallowed and no check digit is appended.
          content += computeCheckDigit(content);
        } catch (FormatException de) {}
        result = new Settings(result, content, true, false);
      }
      else if (content.length() == 13) {
        try {
          content += computeCheckDigit(content);
        } catch (FormatException de) {}
        result = new Settings(result, content, false, false);
      }
      else if (content.length() == 14) {
        try {
          char checkDigit = computeCheckDigit(content.substring(0, 13));
          if (checkDigit != content.charAt(13)) {
            result = new Settings(result, content.substring(0, 13) + checkDigit, true);
          }
        } catch (FormatException de) {}
      }
      return result;
    }
  }

  public static final class ChinaPostEncoder extends DigitBarcodeEncoder {
    /**
     * @param contents to barcode content to encode
     * @return a {@code boolean[]} of horizontal pixels (false = white, true = black)
     */
    @Override
    public boolean[] encode(String contents) {
      int length = contents.length();
      // Start guard 4, 8 per digit, stop guard 4: "12" needs 24 modules.
      boolean[] result = new boolean[8 * length + 8];
      int codeWidth = 0;

      codeWidth += fillModules(result, codeWidth, getStartGuard(), true);
      for (int i = 0; i < length; i++) {
        int digit = contents.charAt(i) - '0';
        codeWidth += fillModules(result, codeWidth, digitPatterns6[digit], true);
      }
      fillModules(result, codeWidth, getStopGuard(), true);

      return result;
    }

    @Override
    public Settings buildResult(String contents) {
      return createResult(BarcodeFormat.CHINA_POST, contents, 80, '0');
    }
  }

  public static final class Matrix25Encoder extends DigitBarcodeEncoder {
    /**
     * @param contents to barcode content to encode
     * @return a {@code boolean[]} of horizontal pixels (false = white, true = black)
     */
    @Override
    public boolean[] encode(String contents) {
      int length = contents.length();
      // Start guard 9, 8 per digit, stop guard 8: "12" needs 16 + 17 = 33 modules.
      boolean[] result = new boolean[8 * length + 17];
      int codeWidth = 0;

      // These names resolve to this class's own guard fields, which hide the outer ones.
      codeWidth += fillModules(result, codeWidth, startGuard, true);
      for (int i = 0; i < length; i++) {
        int digit = contents.charAt(i) - '0';
        codeWidth += fillModules(result, codeWidth, digitPatterns6[digit], true);
      }
      fillModules(result, codeWidth, stopGuard, true);

      return result;
    }

    @Override
    public Settings buildResult(String contents) {
      return createResult(BarcodeFormat.MATRIX_25, contents, 80, '0');
    }

    private static final int[] startGuard = { 4, 1, 1, 1, 1, 1 };
    private static final int[] stopGuard = { 4, 1, 1, 1, 1 };
  }

  public static final class Industrial25Encoder extends DigitBarcodeEncoder {
    /**
     * @param contents to barcode content to encode
     * @return a {@code boolean[]} of horizontal pixels (false = white, true = black)
     */
    @Override
    public boolean[] encode(String contents) {
      int length = contents.length();
      // Start guard 8, 12 per digit, stop guard 7: "12" needs 24 + 15 = 39 modules.
      boolean[] result = new boolean[12 * length + 15];
      int codeWidth = 0;

      codeWidth += fillModules(result, codeWidth, startGuard, true);
      for (int i = 0; i < length; i++) {
        int digit = contents.charAt(i) - '0';
        codeWidth += fillModules(result, codeWidth, digitPatterns10[digit], true);
      }
      fillModules(result, codeWidth, stopGuard, true);

      return result;
    }

    @Override
    public Settings buildResult(String contents) {
      return createResult(BarcodeFormat.INDUSTRIAL_25, contents, 45, '0');
    }

    private static final int[] startGuard = { 2, 1, 2, 1, 1, 1 };
    private static final int[] stopGuard = { 2, 1, 1, 1, 2 };
  }

  /**
   * Odd positions are all 1, so only bar widths carry the digit: two wide bars per row, 12 modules
   * in all.
   */
  public static final int[][] digitPatterns10 = {
    { 1, 1, 1, 1, 2, 1, 2, 1, 1, 1 },  // 0
    { 2, 1, 1, 1, 1, 1, 1, 1, 2, 1 },  // 1
    { 1, 1, 2, 1, 1, 1, 1, 1, 2, 1 },  // 2
    { 2, 1, 2, 1, 1, 1, 1, 1, 1, 1 },  // 3
    { 1, 1, 1, 1, 2, 1, 1, 1, 2, 1 },  // 4
    { 2, 1, 1, 1, 2, 1, 1, 1, 1, 1 },  // 5
    { 1, 1, 2, 1, 2, 1, 1, 1, 1, 1 },  // 6
    { 1, 1, 1, 1, 1, 1, 2, 1, 2, 1 },  // 7
    { 2, 1, 1, 1, 1, 1, 2, 1, 1, 1 },  // 8
    { 1, 1, 2, 1, 1, 1, 2, 1, 1, 1 },  // 9
  };

}
