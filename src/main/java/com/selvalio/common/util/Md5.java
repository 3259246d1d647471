/*
 * Forwards to StringUtil.md5 and returns its result unchanged.
 */
package com.selvalio.common.util;

public final class Md5 {
    private Md5() {
    }

    /**
     * 32 upper-case hex characters of the string's MD5, or null when hashing fails.
     */
    public static String getMD5ofStr(String source) {
        return StringUtil.md5(source);
    }
}
