/*
 * Mutable holder of one string setting; toString hands back the value itself, null included.
 */
package com.syrovia.common;

/**
 * A string setting, as the writers' hints may hold it.
 */
public final class StringValue {
    public String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        return value;
    }
}
