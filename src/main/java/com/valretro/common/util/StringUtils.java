/*
 * String helpers: lowercase hex MD5 of the UTF-8 bytes, null-tolerant equality, human-readable
 * byte sizes, an empty check and an http(s) prefix check.
 */
package com.valretro.common.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

/**
 * 关于String的工具类
 */
public class StringUtils {

    /**
     * 计算字符串的MD5
     *
     * @param str 字符串
     * @return MD5
     */
    public static String md5(String str) {
        byte[] hash;

        // Both checked exceptions are turned into unchecked ones, so callers need no try block.
        try {
            hash = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Each byte is masked to 0 to 255 and padded below 0x10, so every byte gives two
            // digits and the result is always 32 characters: 0x0A gives "0a", and -1 gives "ff".
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * 比较两个字符串是否相当（可以为null参与比较）
     *
     * @param a 字符串1
     * @param b 字符串2
     * @return 是否相等
     */
    public static boolean equalsNullable(String a, String b) {
        // Two nulls count as equal, exactly one null as unequal, and otherwise String.equals
        // decides.
        if (a == null && b == null)
            return true;
        if (a == null && b != null)
            return false;
        if (a != null && b == null)
            return false;
        return a.equals(b);
    }

    public static String formatSize(long sizeBytes) {
        // Thresholds are strict and KB truncates: 1024 gives "1024B", 1536 gives "1KB", and
        // 1572864 gives "1.5MB".
        if (sizeBytes > 1024 * 1024 * 1024) {
            return new DecimalFormat("0.0").format(sizeBytes / 1024.0 / 1024.0 / 1024.0) + "GB";
        } else if (sizeBytes > 1024 * 1024) {
            return new DecimalFormat("0.0").format(sizeBytes / 1024.0 / 1024.0) + "MB";
        } else if (sizeBytes > 1024) {
            return (int) (sizeBytes / 1024.0) + "KB";
        } else {
            return (int) (sizeBytes) + "B";
        }
    }

    public static boolean isEmpty(String str) {
        // Only null or zero length count as empty; "  " is not empty.
        return str == null || str.isEmpty();
    }

    public static boolean isHttpUrl(String url) {
        if (url == null) return false;
        return url.startsWith("http://") || url.startsWith("https://");
    }
}
