package com.pelriren.geekgamer.service;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's firmware update service for the controllers that update in DFU mode; its notification
 * leads back to the screen that started the update.
 */
public class DFUService extends DfuBaseService {
    public static Activity activity;

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return activity != null ? activity.getClass() : null;
    }
}
