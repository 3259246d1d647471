/*
 * Static helpers that turn streams, byte arrays and durations into strings and back, hash text
 * with MD5, and test or normalize strings. The methods keep no shared state. md5 builds on the
 * private byteArray2HexString and byte2HexString pair, while hex2ByteString is a separate public
 * encoder with the same uppercase two-digit output. getStringFromInputStream relies on FileUtil to
 * close what it opens.
 */
package com.selvalio.common.util;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

/**
 * String utility
 */
public class StringUtil {
    /**
     * get String from InputStream, lines joined without separators
     */
    public static String getStringFromInputStream(InputStream is) {
        BufferedReader bufferedReader = null;
        String nullStr = "";
        try {
            // available() only sizes the builder's starting capacity, and reading goes on until
            // readLine returns null, so a stream that reports 0 is still read in full.
            int available = is.available();
            StringBuilder sb = new StringBuilder(available);
            // InputStreamReader here uses the platform default charset, and readLine strips each
            // line terminator, so lines "a" and "b" come back as "ab".
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception ex) {
            // A read failure is printed and falls through to the empty string; no partial text is
            // returned.
            ex.printStackTrace();
        } finally {
            // The raw stream and its reader are both closed on every path, so the caller's stream
            // cannot be read again after this call.
            FileUtil.closeIO(is);
            FileUtil.closeIO(bufferedReader);
        }
        return nullStr;
    }

    /**
     * Takes a duration in whole seconds, and the hour field appears only when it is nonzero. For
     * 3725 the code gets second 5, minute 2 and hour 1, giving "01:02:05"; 125 gives "02:05".
     */
    @SuppressLint("DefaultLocale")
    public static String getTimeFormatString(long duration){
        long second = duration % 60;
        long minute = (duration / 60) % 60;
        long hour = (duration / 60) / 60;
        if(hour > 0){
            return String.format("%02d:%02d:%02d",hour,minute,second);
        } else {
            return String.format("%02d:%02d",minute,second);
        }
    }

    /**
     * byte to hexadecimal string
     */
    public static String hex2ByteString(byte[] buf) {
        StringBuffer strbuf = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes "ff", and a single
            // digit such as "a" is padded to "0A".
            String tmp = Integer.toHexString(buf[i] & 0XFF);
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }
            strbuf.append(tmp.toUpperCase());
        }
        return strbuf.toString();
    }

    /**
     * hexadecimal string to byte
     * @param buf string that a two-byte unit.
     */
    public static byte[] hex2ByteArrary(String buf) {
        // An empty string yields null, not an empty array.
        if (buf.length() <= 0) {
            return null;
        }
        // Two hex characters make one byte, so with an odd length the integer division drops the
        // last character.
        byte[] result = new byte[buf.length() / 2];
        for (int i = 0; i < buf.length() / 2; i++) {
            // The first character of each pair is the high nibble, shifted left 4, and the second
            // is added to it: "1F" gives (1 << 4) + 15 = 31. A non-hex character makes
            // Integer.parseInt throw NumberFormatException.
            result[i] = (byte) ((Integer.parseInt(buf.substring(i << 1, (i << 1) + 1), 16) << 4) +
                    (Integer.parseInt(buf.substring((i << 1) + 1, (i << 1) + 2), 16)));
        }
        return result;
    }

    public static boolean check(String str){
        // 匹配字母+数字+下划线的正则表达式
        String regex = "[A-Za-z0-9_]+$";
        // Null and empty input are rejected before matching. matches() must cover the whole
        // string, so a single character other than a letter, digit or underscore fails.
        if("".equals(str) || str == null) {
            return false;
        }

        if(!str.matches(regex)) {
            return false;
        }
        return true;
    }

    /**
     * Takes milliseconds and always prints three fields: 3725000 ms is 3725 s, giving "01:02:05".
     * Any remainder below one second is dropped, and hours above 99 print with more than two
     * digits.
     */
    public static String format2LocalString(long duration){
        int seconds = (int)(duration / 1000);
        int second = seconds % 60;
        int minute = (seconds / 60) % 60;
        int hour = seconds / 3600;
        return String.format("%02d:%02d:%02d",hour,minute,second);
    }

    /**
     * 不可逆的加密
     */
    public static String md5(String sourceStr) {
        // Stays null if the digest lookup or the UTF-8 encoding throws, so callers get null rather
        // than an exception.
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(sourceStr.getBytes("utf-8"));
            byte[] bytes = md.digest();
            result = byteArray2HexString(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String byteArray2HexString(byte[] bytes){
        StringBuffer bf = new StringBuffer();
        for (byte b : bytes) {
            bf.append(byte2HexString(b));
        }
        return bf.toString();
    }

    /**
     * Each byte becomes exactly two uppercase digits, the quotient and the remainder of division
     * by 16. For example, -1 masks to 255, giving "F" and "F", and 10 gives "0" and "A".
     */
    private static String byte2HexString(byte bt){
        int i = bt;
        if (bt < 0) {
            i = bt & 0xff;
        }
        String result = Integer.toHexString(i / 16) + Integer.toHexString(i % 16);
        return result.toUpperCase();
    }

    /**
     * Checks both the all-uppercase and the all-lowercase forms, so "IMG_01.jpg" matches the
     * prefix "img". A null path returns false.
     */
    public static boolean startIgnoreCaseWith(@NonNull String filePath, @NonNull String prefix){
        if(filePath == null){
            return false;
        }
        boolean firstIsUpperCase = filePath.toUpperCase().startsWith(prefix.toUpperCase());
        boolean firstIsLowerCase = filePath.toLowerCase().startsWith(prefix.toLowerCase());
        if(firstIsUpperCase || firstIsLowerCase){
            return true;
        } else{
            return false;
        }
    }

    /**
     * Null becomes the empty string, so callers can chain string calls on the result without
     * checking.
     */
    public static String trim(String src) {
        if (src == null) {
            return "";
        } else {
            return src.trim();
        }
    }

    /**
     * Works like trim for null, but leaves surrounding whitespace as it is.
     */
    public static String makeSafe(String src) {
        return src == null ? "" : src;
    }
}
