/*
 * Reads and writes typed settings in one private SharedPreferences file, storing every value as a
 * string. When a password is passed, values go through Aes256Utils before storing and after
 * reading, so a key must be read with the same password it was written with. A null password
 * stores and returns plain text. Getters fall back to the default for a null key, an empty stored
 * value or an empty decode result.
 */
package com.app.android.et.bees.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfUtils {
    public static final String defPwd = "YOUR_DEFAULT_PASSWORD";
    /**
     * Name of the preferences file that every getter and setter here uses.
     */
    public static final String defConfName = "evolution";

    public static String getConfString(Context context, String key, String def, String passwd) {
        if (null == key) return def;

        SharedPreferences pf = context.getSharedPreferences(defConfName, Context.MODE_PRIVATE);
        String rawStr = pf.getString(key, def);
        if (StringUtils.isNullOrEmpty(rawStr)) return def;

        // Without a password the stored text is returned as is, even if it is ciphertext written
        // with a password.
        if (null == passwd) return rawStr;

        String deStr = Aes256Utils.decode(passwd, rawStr);

        if (StringUtils.isNullOrEmpty(deStr)) return def;
        return deStr;
    }

    public static void setConfString(Context context, String key, String value, String passwd) {
        if (null == key) return;

        // A null value is stored as the empty string, which getConfString then reads back as its
        // default.
        if (null == value) value = "";

        SharedPreferences pf = context.getSharedPreferences(defConfName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pf.edit();

        if (null != passwd) {
            value = Aes256Utils.encode(passwd, value);
            if (null == value) value = "";
        }

        editor.putString(key, value);
        // commit writes synchronously, and its success flag is ignored.
        editor.commit();
    }
    public static int getConfInt(Context context, String key, int def, String passwd) {
        if (null == key) return def;

        SharedPreferences pf = context.getSharedPreferences(defConfName, Context.MODE_PRIVATE);
        // The default is passed in stored form, so an absent key parses back to def. A stored
        // value that is not an integer makes Integer.parseInt throw NumberFormatException.
        String rawStr = pf.getString(key, Integer.toString(def));
        if (StringUtils.isNullOrEmpty(rawStr)) return def;

        if (null == passwd) return Integer.parseInt(rawStr);

        String deStr = Aes256Utils.decode(passwd, rawStr);

        if (StringUtils.isNullOrEmpty(deStr)) return def;
        return Integer.parseInt(deStr);
    }

    public static void setConfInt(Context context, String key, int value, String passwd) {
        if (null == key) return;

        SharedPreferences pf = context.getSharedPreferences(defConfName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pf.edit();

        String valueStr = Integer.toString(value);
        if (null != passwd) {
            valueStr = Aes256Utils.encode(passwd, valueStr);
            if (null == valueStr) valueStr = "";
        }

        editor.putString(key, valueStr);
        editor.commit();
    }

    public static Long getConfLong(Context context, String key, Long def, String passwd) {
        if (null == key) return def;

        SharedPreferences pf = context.getSharedPreferences(defConfName, Context.MODE_PRIVATE);
        // def is unboxed by Long.toString before the lookup, so it must not be null even when the
        // key exists.
        String rawStr = pf.getString(key, Long.toString(def));
        if (StringUtils.isNullOrEmpty(rawStr)) return def;

        if (null == passwd) return Long.parseLong(rawStr);

        String deStr = Aes256Utils.decode(passwd, rawStr);

        if (StringUtils.isNullOrEmpty(deStr)) return def;
        return Long.parseLong(deStr);
    }

    public static void setConfLong(Context context, String key, Long value, String passwd) {
        if (null == key) return;

        SharedPreferences pf = context.getSharedPreferences(defConfName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pf.edit();

        // value is unboxed here, so a null Long throws NullPointerException.
        String valueStr = Long.toString(value);
        if (null != passwd) {
            valueStr = Aes256Utils.encode(passwd, valueStr);
            if (null == valueStr) valueStr = "";
        }

        editor.putString(key, valueStr);
        editor.commit();
    }

}
