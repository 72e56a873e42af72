package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.gun.OtaDownloader;
import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    @Test
    public void newFirmwareIsListedSentToTheControllerAndReportedDone() throws Exception {
        Stage stage = new Stage("CH-AAB");
        AppHost.grantPermissions();
        GeekGamer.counter = 1;
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected && OtaDownloader.otaList != null, 20000));

        Activity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
        assertEquals("3920", ((TextView) ota.findViewById(R.id.tv_current_version)).getText().toString());
        assertEquals("3921", ((TextView) ota.findViewById(R.id.tv_new_version)).getText().toString());
        ota.findViewById(R.id.bt_now_update).performClick();
        assertTrue(AppHost.runUntil(() -> stage.controller.updatedImage != null, 20000));
        assertArrayEquals(stage.firmware, stage.controller.updatedImage);
        assertTrue(AppHost.runUntil(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && String.valueOf(AppHost.screenOf(d)).contains(ota.getString(R.string.upgrade_success));
        }, 10000));
    }
}
