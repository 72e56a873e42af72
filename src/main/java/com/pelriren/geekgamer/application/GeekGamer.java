/*
 * Keeps process-wide state for the app. onCreate publishes the instance and application context as
 * statics, loads the recent-app list into AppConfig and records the package's version name and
 * code there. startServices launches the three services. The Bluetooth and overlay services are
 * held through setters, while the USB service is a public field assigned directly. Each of these
 * service fields stays null until it is set.
 */
package com.pelriren.geekgamer.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamer.service.FloatViewManagerService;
import com.pelriren.geekgamer.service.USBManagerService;
import com.umeng.analytics.MobclickAgent;

import app.common.RecentAppStore;
import config.AppConfig;

/**
 * The application: the registry of the three running services (USB, Bluetooth and overlay),
 * which register themselves here when they start.
 */
public class GeekGamer extends Application {
    /**
     * Assigned in onCreate, so it and getInstance return null only before the Application's
     * onCreate has run.
     */
    public static GeekGamer instance;
    /** 0 until StartActivity has run in this process. */
    public static int counter;
    /**
     * The application context, not an activity's, so it can be held statically; ConfigJNIParser
     * reads string resources through it.
     */
    public static Context appContext;

    public final AppState appState = new AppState();
    /**
     * Unlike the other two services, there is no setter; the field is written directly and read
     * through getUsbService.
     */
    public USBManagerService usbService;
    private BlueToothManagerService blueToothService;
    private FloatViewManagerService floatViewService;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        // Application.onCreate runs before any activity or service of the process is created, so
        // AppConfig's fields are already filled when those components read them.
        AppConfig.recentApps = RecentAppStore.load(this);
        try {
            // Looking up the app's own package; if the lookup throws anyway, AppConfig's version
            // fields keep whatever values they held before.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppConfig.versionName = info.versionName;
            AppConfig.currentVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public static GeekGamer getInstance() {
        return instance;
    }

    public void initAnalytics() {
        MobclickAgent.init(this);
    }

    /**
     * Each call sends a start intent; a service that is already running gets another
     * onStartCommand instead of a new instance.
     */
    public void startServices() {
        // The overlay service goes first: both links' callbacks use it as soon as a controller answers.
        startService(new Intent(this, FloatViewManagerService.class));
        startService(new Intent(this, USBManagerService.class));
        startService(new Intent(this, BlueToothManagerService.class));
    }

    public USBManagerService getUsbService() {
        return usbService;
    }

    public BlueToothManagerService getBlueToothService() {
        return blueToothService;
    }

    public void setBlueToothService(BlueToothManagerService service) {
        blueToothService = service;
    }

    public FloatViewManagerService getFloatViewService() {
        return floatViewService;
    }

    public void setFloatViewService(FloatViewManagerService service) {
        floatViewService = service;
    }

    public Display getDisplay() {
        return ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /** Lets an overlay window reach into the display cutout. */
    public static void addNotchFlag(WindowManager.LayoutParams params) {
        // layoutInDisplayCutoutMode exists only from API 28; on older systems the params are left
        // as they are.
        if (Build.VERSION.SDK_INT >= 28) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }
}
