/*
 * Maps full-width characters to their half-width forms in one pass over a char copy of the input.
 */
package com.norrerix.yd.util;

/**
 * 全角、半角字符转换
 */
public class FullCharConverter {

    /**
     * 全角转半角：全角空格（U+3000）变为半角空格，其余全角字符（U+FF01 至 U+FF5E）减去 0xFEE0。
     */
    public static String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
                // Full-width U+FF21 minus 0xFEE0 gives U+0041. Characters outside the range are
                // left as they are.
                c[i] = (char) (c[i] - 0xFEE0);
            }
        }
        return new String(c);
    }
}
