package com.syrovia.barcode;

import com.syrovia.encoding.BarcodeFormat;
import com.syrovia.common.Settings;

/**
 * The base class to generate barcode images.
 */
public abstract class BarcodeEncoder {

  /**
   * <p>Encode the contents to boolean array expression of one-dimensional barcode.
   * Start code and end code should be included in result, and side margins should not be included.
   *
   * @param contents barcode contents to encode
   * @return a {@code boolean[]} of horizontal pixels (false = white, true = black)
   */
  public abstract boolean[] encode(String contents);

  /**
   * <p>Build the text value and advice options for the barcodes.
   *
   * @param contents barcode contents to encode
   * @return the text value and advice options
   */
  public abstract Settings buildResult(String contents);

  /**
   * @param widths string of digits giving the expected widths of bars, starting with black
   *  and alternating back and forth from there to white
   * @return the widths expanded to a boolean representation, with true = black
   */
  public static boolean[] expandWidths(String widths) {
    boolean value = true;
    int length = 0;
    // The first pass sizes the array; each character is one width from 0 to 9, e.g. "312" gives 6
    // modules: three black, one white, two black.
    for (int i = 0; i < widths.length(); i++) {
      length += widths.charAt(i) - '0';
    }
    boolean[] result = new boolean[length];
    for (int i = 0, pos = 0; i < widths.length(); i++) {
      int width = widths.charAt(i) - '0';
      for (int j = 0; j < width; j++) {
        result[pos++] = value;
      }
      value = !value;
    }
    return result;
  }

  /**
   * @param modules array to write into
   * @param pos start position in modules
   * @param widths widths of the bars to write into modules
   * @param black color of the first bar
   * @return the number of modules written to
   */
  public static int fillModules(boolean[] modules, int pos, int[] widths, boolean black) {
    // The caller must size modules to at least pos plus the sum of widths; writing past the end
    // throws ArrayIndexOutOfBoundsException.
    int width = 0;
    for (int widthModule: widths) {
      for (int i = 0; i < widthModule; i++) {
        modules[pos ++] = black;
      }
      width += widthModule;
      black = !black;
    }
    // Callers add this to pos to place the next pattern.
    return width;
  }

  public static Settings createResult(BarcodeFormat sink, String value, int maxLength, char unused) {
    return createResult(sink, value, maxLength, new CharFilter.AllowAll(), '0');
  }

  public static Settings createResult(BarcodeFormat sink, String value, int maxLength,
                                         String validChars, char replaceChar) {
    return createResult(sink, value, maxLength, new CharFilter.CharSet(validChars), '0');
  }

  public static Settings createResult(BarcodeFormat sink, String value, int maxLength,
                                         CharFilter filter, char replaceChar) {
    boolean truncated = false;
    boolean filtered = false;

    // Truncation runs before filtering, so the filter sees at most maxLength characters; a
    // maxLength of 0 or less means no limit.
    if (maxLength > 0 && value.length() > maxLength) {
      value = value.substring(0, maxLength);
      truncated = true;
    }

    if (filter != null) {
      int length = value.length();
      StringBuffer buffer = new StringBuffer(length);
      for (int i = 0; i < length; ++i) {
        if (filter.accepts(value.charAt(i))) {
          buffer.append(value.charAt(i));
        }
        else {
          filtered = true;
          // Rejected characters are replaced, not dropped, so filtering never changes the length.
          buffer.append(replaceChar);
        }
      }
      value = buffer.toString();
    }

    return new Settings(sink, value, false, truncated, filtered);
  }
}
