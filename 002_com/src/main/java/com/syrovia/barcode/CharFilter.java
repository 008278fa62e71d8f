/*
 * Filters a barcode's characters one at a time: AllowAll keeps every character, and CharSet keeps
 * a character only when it occurs in the string given to its constructor.
 */
package com.syrovia.barcode;

/**
 * Decides which characters of a barcode's contents are kept; see
 * {@link BarcodeEncoder#createResult(com.syrovia.encoding.BarcodeFormat, String, int, CharFilter, char)}.
 */
public interface CharFilter {
  boolean accepts(char c);

  final class AllowAll implements CharFilter {
    @Override
    public boolean accepts(char c) {
      return true;
    }
  }

  final class CharSet implements CharFilter {
    private final String validChars;

    public CharSet(String validChars) {
      this.validChars = validChars;
    }

    @Override
    public boolean accepts(char c) {
      return validChars.indexOf(c) >= 0;
    }
  }
}
