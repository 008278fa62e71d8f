package com.syrovia.barcode;

import com.syrovia.encoding.BarcodeFormat;
import com.google.zxing.FormatException;
import com.google.zxing.oned.EAN13Writer;
import com.syrovia.common.IntHolder;
import com.syrovia.common.Settings;

/**
 * The class to generate UPC-A barcode images.
 */
public final class UpcAEncoder extends BarcodeEncoder {

  /**
   * Compute the check digit for UPC-A barcode.
   *
   * @param contents barcode contents
   * @return the char value of the computed check digit
   * @throws FormatException if contents contains a character that is not a digit
   */
  public static char computeCheckDigit(String contents) throws FormatException {
    int sum = 0;
    for (int i = 0; i < contents.length(); i++) {
      int digit = contents.charAt(i) - '0';
      if (digit < 0 || digit > 9) {
        throw FormatException.getFormatInstance();
      }

      int weight = 1;
      // For 11 digits the even indices include the rightmost digit, which gets weight 3.
      if ((i & 1) == 0) {
        weight = 3;
      }
      sum += weight * digit;
    }
    // A sum ending in 0 gives 10, folded back to 0; a sum of 58 gives 2.
    int result = 10 - (sum % 10);
    if (result == 10) {
      result = 0;
    }
    return (char)('0' + result);
  }

  /**
   * @param contents to barcode content to encode
   * @return a {@code boolean[]} of horizontal pixels (false = white, true = black)
   */
  @Override
  public boolean[] encode(String contents) {
    // UPC-A is just EAN-13 with a 0 prefix.
    EAN13Writer ean13 = encoder;
    if (contents == null) {
      // A null value becomes empty and then fails the length check.
      contents = "";
    }
    int length = contents.length();
    if (length == 11) {
      // No check digit present, calculate it and add it
      int sum = 0;
      for (int i = 0; i < 11; i++) {
        sum += (contents.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
      }
      // Same weighting as computeCheckDigit: "03600029145" sums to 58, and (1000 - 58) % 10 = 2.
      contents += (1000 - sum) % 10;
    } else if (length != 12) {
      throw new IllegalArgumentException(
          "Requested contents should be 11 or 12 digits long, but got " + contents.length());
    }
    // The leading 0 turns 12 digits into the 13 that EAN-13 expects.
    return ean13.encode("0" + contents);
  }

  @Override
  public Settings buildResult(String contents) {
    Settings result = createResult(BarcodeFormat.UPC_A, contents, 12, '0');
    String content = result.name;
    if (content.length() < 11) {
      content = IntHolder.repeatZeros('0', 11 - content.length()) + content;
      try {
        content += computeCheckDigit(content);
      } catch (FormatException de) {}
      result = new Settings(result, content, true, false);
    }
    else if (content.length() == 11) {
      try {
        content += computeCheckDigit(content);
      } catch (FormatException de) {}
      result = new Settings(result, content, false, false);
    }
    else if (content.length() == 12) {
      try {
        char checkDigit = computeCheckDigit(content.substring(0, 11));
        if (checkDigit != content.charAt(11)) {
          // A mismatched check digit is replaced by the computed one, keeping the first 11 digits.
          result = new Settings(result, content.substring(0, 11) + checkDigit, true);
        }
      } catch (FormatException de) {}
    }
    return result;
  }

  private final EAN13Writer encoder = new EAN13Writer();

}
