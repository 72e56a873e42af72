package config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value settings, kept in the SharedPreferences file of the given name ("ini"),
 * so they survive a restart. Every factory returns a store on that file.
 */
public class SettingsStore {
    public static final String DEFAULT_NAME = "ini";
    private final SharedPreferences prefs;

    private SettingsStore(Context context, String name) {
        // Fields built before their service's onCreate pass a null context: the app's is used.
        if (context == null) {
            context = com.pelriren.geekgamer.application.GeekGamer.appContext;
        }
        prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SettingsStore getInstance(String name, Context context) {
        return new SettingsStore(context, name);
    }

    public static SettingsStore getInstance(Context context) {
        return getInstance(DEFAULT_NAME, context);
    }

    public static SettingsStore open(String name, Context context) {
        return getInstance(name, context);
    }

    public static SettingsStore get(String name, Context context) {
        return getInstance(name, context);
    }

    public static SettingsStore getNamed(String name, Context context) {
        return getInstance(name, context);
    }

    public static SettingsStore getByName(String name, Context context) {
        return getInstance(name, context);
    }

    public static SettingsStore getDefault(Context context) {
        return getInstance(context);
    }

    public static SettingsStore from(Context context) {
        return getInstance(context);
    }

    /** The stored string, or "" when there is none. */
    public String getString(String key) {
        return getString(key, "");
    }

    /** The stored value as text; a value stored as another type (a flag) is given as its text. */
    public String getString(String key, String def) {
        try {
            return prefs.getString(key, def);
        } catch (ClassCastException storedAsAnotherType) {
            return String.valueOf(prefs.getAll().get(key));
        }
    }

    public String getStringOrEmpty(String key) {
        return getString(key);
    }

    public String get(String key) {
        return getString(key);
    }

    public String getValue(String key) {
        return getString(key);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public float getFloat(String key, float def) {
        return prefs.getFloat(key, def);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    /** Marks the key as set. */
    public void write(String key) {
        putBoolean(key, true);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
