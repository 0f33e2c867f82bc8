package com.zenvalin.basicslib;

/**
 * Decimal and boolean text as Integer.parseInt, Long.parseLong and Boolean.parseBoolean read it
 * back, e.g. 10 gives "10" and -1 gives "-1".
 */
public class Strings {

    public static String toString(int value) {
        return Integer.toString(value);
    }

    public static String toString(long value) {
        return Long.toString(value);
    }

    public static String toString(boolean value) {
        return Boolean.toString(value);
    }
}
