package com.pelriren.geekgamer.application;

import android.app.Activity;
import android.widget.Toast;

import com.pelriren.geekgamer.global.R;

import java.lang.ref.WeakReference;

import config.AppConfig;

/**
 * The app's own update state: the home screen it reports to, and the check the About screen
 * asks for, against the latest version known in AppConfig.
 */
public class AppState {
    private WeakReference<Activity> home = new WeakReference<>(null);

    public void attachActivity(Activity activity) {
        home = new WeakReference<>(activity);
    }

    public void checkUpdate(Activity activity) {
        boolean newer = AppConfig.latestVersion > AppConfig.currentVersion;
        Toast.makeText(activity, newer ? R.string.app_can_update : R.string.app_updated, Toast.LENGTH_SHORT).show();
    }
}
