/*
 * Keeps string settings in the private SharedPreferences file "updateconfig", hashing each key to
 * 32 uppercase hex characters with MD5. A value can only be found with the same plain key. Writes
 * use apply, so they are visible to reads in this process at once while disk writing happens
 * later. Saving a null value removes the key in SharedPreferences, which DynamicLoader relies on
 * to clear recorded names.
 */
package com.cmic.cmccssolibrary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 自动更新配置存取类
 */

public class UpdateConfig {

    public static void saveConfig(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "updateconfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        key = md5(key);
        editor.putString(key, value);
        editor.apply();
    }

    public static String getConfig(Context context, String key, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "updateconfig", Context.MODE_PRIVATE);
        key = md5(key);
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void removeConfig(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "updateconfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        key = md5(key);
        editor.remove(key);
        editor.apply();
    }

    /**
     * Returns null for an empty key, or when MD5 or UTF-8 is unavailable.
     */
    private static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(string.getBytes("UTF-8"));
            byte[] bytes = md5.digest();
            return toHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            // 失败时返回null
        } catch (UnsupportedEncodingException e) {
            // 失败时返回null
        }
        return null;
    }

    private static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Assumes the 16-byte MD5 digest and writes the high nibble then the low nibble of each byte.
     * Byte 0xA7 (-89) sign-extends under >>>, but & 0xf keeps 0xA, so the output is "A7".
     */
    private static String toHex(byte[] bytes) {
        char[] str = new char[2 * 16];
        int k = 0;
        for (int i = 0; i < 16; i++) {
            byte byte0 = bytes[i];
            str[k++] = hexDigits[byte0 >>> 4 & 0xf];
            str[k++] = hexDigits[byte0 & 0xf];
        }
        return new String(str);
    }

}
