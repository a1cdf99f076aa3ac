/*
 * Saves and loads named values in the app's default shared preferences, either as plain strings or
 * as Gson-serialized JSON; put and get wrap putString and getString.
 */
package org.elledor.familystore.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import org.elledor.familystore.PDApp;

public class PDLocal {
    /**
     * A new Gson instance serializes each value; a null value is stored as the JSON text null.
     */
    public static void put(String name, Object new_value) {
        Gson gson = new Gson();
        String json = gson.toJson(new_value);
        PDLocal.putString(name, json);
    }

    /**
     * Returns "" when nothing is stored, so callers then get a String rather than an instance of
     * type.
     */
    public static Object get(String name, Class<?> type) {
        Object retval = "";
        String json = PDLocal.getString(name);
        if (json.equals("")){
            return retval;
        }
        Gson gson = new Gson();
        retval = gson.fromJson(json, type);
        return retval;
    }

    public static void putString(String name, String new_value) {

        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(PDApp.context());
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(name, new_value);
        // commit writes synchronously, and its boolean result is ignored.
        prefsEditor.commit();
    }

    public static String getString(String name) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(PDApp.context());
        return appSharedPrefs.getString(name, "");
    }
}
