/*
 * Stores the game list as one comma-joined string under a single settings key and splits it back
 * on load.
 */
package app.common;

import android.content.Context;
import android.text.TextUtils;

import config.SettingsStore;

/**
 * Keeps the home screen's games (oldest first) in the settings, so they survive a restart.
 */
public final class RecentAppStore {
    private static final String KEY = "recentApps";

    private RecentAppStore() {
    }

    public static void save(Context context, TrackedList<String> apps) {
        SettingsStore.getInstance("ini", context).putString(KEY, TextUtils.join(",", apps));
    }

    public static TrackedList<String> load(Context context) {
        TrackedList<String> apps = new TrackedList<>();
        // Empty pieces are skipped, so a blank stored value, which splits into one empty string,
        // loads as an empty list.
        for (String app : SettingsStore.getInstance("ini", context).getString(KEY).split(",")) {
            if (!app.isEmpty()) {
                apps.add(app);
            }
        }
        return apps;
    }
}
