package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Test
    public void guideChecksDebuggingAndShowsTheActivatedAiProcess() throws Exception {
        Stage stage = new Stage();
        Settings.Secure.putInt(AppHost.app().getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Secure.putInt(AppHost.app().getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected, 20000));
        GeekGamer.counter = 1;
        ActivatorGuildActivity guide = Robolectric.buildActivity(ActivatorGuildActivity.class).setup().get();
        assertTrue(guide.isCanActivator());

        GeekGamer.instance.getFloatViewService().startAI();
        assertTrue(AppHost.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return stage.ai.linked() && d != null && d.isShowing()
                    && d.findViewById(R.id.tv_developer_page_guide_close) != null;
        }, 10000));
    }
}
