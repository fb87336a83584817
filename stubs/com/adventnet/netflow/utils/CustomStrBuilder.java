package com.adventnet.netflow.utils;

import java.util.Arrays;

/**
 * Stand-in for the host server's CustomStrBuilder: a growable char buffer whose array is handed
 * out as it is, so callers copy getCharCount() chars of it without a new String.
 */
public class CustomStrBuilder {

    private char[] chars = new char[256];
    private int count = 0;

    public CustomStrBuilder append(char[] src, int offset, int length) {
        if (count + length > chars.length) {
            chars = Arrays.copyOf(chars, Math.max(chars.length * 2, count + length));
        }
        System.arraycopy(src, offset, chars, count, length);
        count += length;
        return this;
    }

    public CustomStrBuilder append(String value) {
        String text = String.valueOf(value);
        return append(text.toCharArray(), 0, text.length());
    }

    public CustomStrBuilder append(Long value) {
        return append(String.valueOf(value));
    }

    public void setLength(int length) {
        count = length;
    }

    public char[] getCharArrRef() {
        return chars;
    }

    public int getCharCount() {
        return count;
    }
}
