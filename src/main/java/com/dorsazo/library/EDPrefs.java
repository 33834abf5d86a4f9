/*
 * Static wrapper that stores and reads strings, ints, booleans and longs in one SharedPreferences
 * file named by PREF_NAME, opened in mode 0 (private) on each call. Every method goes through the
 * Context held in mContext, so init must run first. Until then, writes do nothing and reads return
 * 0, false or "" without touching storage. Writes under an existing key overwrite the old value.
 * Reading a key with a getter of a different type than it was saved with fails with
 * SharedPreferences' ClassCastException.
 */
package com.dorsazo.library;

import android.content.Context;
import android.content.SharedPreferences;

public class EDPrefs {
    private static String PREF_NAME = "prefs";
    /**
     * Shared by every method and null until init is called; it keeps whatever Context was passed
     * for as long as the class stays loaded.
     */
    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }
    /**
     * Removes every key in the file. The catch swallows any failure, including the
     * NullPointerException thrown when init was never called, so callers get no sign that nothing
     * was cleared.
     */
    public static void clearPrefs() {
        try {
            SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.commit();
        } catch (Exception e) {
        }
    }
    /**
     * commit writes synchronously before returning. Before init the value is dropped without any
     * error.
     */
    public static void save(String key, String value) {
        if(mContext == null) {
            return;
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void save(String key, int value) {
        if(mContext == null) {
            return;
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void save(String key, boolean value) {
        if(mContext == null) {
            return;
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Returns "" both when the key is absent and before init, so callers cannot tell these cases
     * apart from a stored empty string.
     */
    public static String getString(String key) {
        if(mContext == null) {
            return "";
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, 0);
        return pref.getString(key, "");
    }
    public static boolean getBoolean(String key) {
        if(mContext == null) {
            return false;
        }
        return getBoolean(key, false);
    }

    /**
     * Before init this returns false whatever defaultValue is, so getBoolean("x", true) yields
     * false rather than true.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        if(mContext == null) {
            return false;
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, 0);
        return pref.getBoolean(key, defaultValue);
    }

    public static int getInt(String key) {
        if(mContext == null) {
            return 0;
        }
        return getInt(key, 0);
    }
    /**
     * As with booleans, the null-context path ignores defaultValue, so getInt("x", 5) returns 0
     * before init.
     */
    public static int getInt(String key, int defaultValue) {
        if(mContext == null) {
            return 0;
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, 0);
        return pref.getInt(key, defaultValue);
    }

    /**
     * Before init this returns 0, not defaultValue.
     */
    public static long getLong(String key, long defaultValue) {
        if(mContext == null) {
            return 0;
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, 0);
        return pref.getLong(key, defaultValue);
    }
    public static long getLong(String key) {
        if(mContext == null) {
            return 0;
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, 0);
        return pref.getLong(key, 0);
    }
    public static void save(String key, long value) {
        if(mContext == null) {
            return;
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Remove the specified key from the preferences.
     *
     * @param key The key of the property to remove.
     */
    public static void removePrefValue(String key) {
        if(mContext == null) {
            return;
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, 0);
        // Unlike the save methods, apply updates memory at once and writes to disk asynchronously.
        // A removal may therefore not be on disk yet when this returns.
        pref.edit()
                .remove(key)
                .apply();
    }
    public static boolean isContains(String key){
        if(mContext == null) {
            return false;
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, 0);
        // This is true for a key stored with any of the value types.
        return  pref.contains(key);
    }
}
