package com.syrovia.data;

/**
 * The owner of a {@link com.syrovia.common.Settings}, e.g. the barcode format whose contents it holds.
 */
public interface SettingsOwner {
}
