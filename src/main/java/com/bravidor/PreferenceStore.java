/*
 * Wraps the app's default SharedPreferences in static getters and setters keyed by string, so
 * every caller reads and writes the same store. Writes go through edit().apply(), which changes
 * the values in memory at once and saves them to disk in the background. A string list is turned
 * into one string by SerializationUtils on the way in and rebuilt by getStringList on the way out.
 */
package com.bravidor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravidor.common.SerializationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Key-value settings of the app (links, device id, flags and the nearby contact list) kept in the
 * default shared preferences. A list is stored as one string made by SerializationUtils.
 */
public class PreferenceStore {

    /**
     * Fetched anew on each call; the context only selects the app's default preferences file.
     */
    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void saveIntPreference(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void putStringList(Context context, String key, ArrayList<String> list) {
        putString(context, key, SerializationUtils.serialize(list));
    }

    /**
     * A key that was never written, or a value that can't be read back, gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<String> getStringList(Context context, String key) {
        // The cast below is unchecked: the rebuilt object is taken as a list of strings without
        // looking at its elements, so a wrong element type only fails where a caller reads it.
        Object list = SerializationUtils.deserialize(getString(context, key, ""));
        if (list == null) {
            return new ArrayList<String>();
        }
        return (List<String>) list;
    }
}
