/*
 * Units for printer measures, with dots as the only one.
 */
package com.ralvedex.sdk.unit;

public enum PrnUnit {
    Dot
}
