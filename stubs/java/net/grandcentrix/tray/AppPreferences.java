/*
 * Stand-in for Tray's AppPreferences (net.grandcentrix.tray), the library's app-wide preference
 * store. This one keeps the string values in the app's SharedPreferences.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.TrayItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppPreferences {

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Each item here carries only its key; Tray's own items also carry the stored value.
     */
    public Collection<TrayItem> getAll() {
        List<TrayItem> items = new ArrayList<>();
        for (String key : preferences.getAll().keySet())
            items.add(new TrayItem(key));
        return items;
    }
}
