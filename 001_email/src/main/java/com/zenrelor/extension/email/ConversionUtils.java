package com.zenrelor.extension.email;

/**
 * Reads values from JSON maps: numbers arrive as numbers or numeric strings, flags as booleans or
 * strings.
 */
final class ConversionUtils {
    private ConversionUtils() {}

    static String stringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    static int intValue(Object value) {
        return value instanceof Number number ? number.intValue() : Integer.parseInt(String.valueOf(value).trim());
    }

    static long longValue(Object value) {
        return value instanceof Number number ? number.longValue() : Long.parseLong(String.valueOf(value).trim());
    }

    static boolean truthy(Object value) {
        return value instanceof Boolean flag ? flag : "true".equalsIgnoreCase(String.valueOf(value).trim());
    }

    static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
