/*
 * Checks that the activation guide waits while no AI process answers, and links by itself once one
 * appears. The controller is linked and developer options and ADB are switched on first. The guide
 * is then built, the wireless-ADB port search is seen running, and a started AI process's port is
 * stored in settings. The test ends when that process reports a link and the guide's dialog with
 * its close view is showing.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertFalse;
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
import org.robolectric.util.ReflectionHelpers;

import config.AppConfig;
import config.SettingsStore;
import stub.AiProcess;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Test
    public void guideWaitsForTheAiProcessAndShowsItsActivation() throws Exception {
        Stage stage = new Stage();
        stage.ai.close(); // the AI process is not running yet
        // Both settings are on before the guide opens, and the guide then reports it can activate.
        Settings.Secure.putInt(AppHost.app().getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Secure.putInt(AppHost.app().getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected, 20000));
        // With the counter at 0, an activity sends the user back to StartActivity (see
        // LaunchTest), so it is set to 1 before any screen is built.
        GeekGamer.counter = 1;
        ActivatorGuildActivity guide = Robolectric.buildActivity(ActivatorGuildActivity.class).setup().get();
        assertTrue(guide.isCanActivator());
        // unlinked, the wireless-ADB port search runs and the guide keeps waiting
        Object service = GeekGamer.instance.getFloatViewService();
        // mdnsRunning is a private field of the float view service, read by reflection on each
        // poll.
        assertTrue(AppHost.runUntil(() -> ReflectionHelpers.<Boolean>getField(service, "mdnsRunning"), 10000));
        assertFalse(AppConfig.aiProcessConnected);

        // the AI process comes up: the app links by itself and the guide shows the result
        try (AiProcess ai = new AiProcess()) {
            // The port goes into the "ini" settings store under "AIProcessPort"; the test makes no
            // further call, so the app must find it by itself.
            SettingsStore.getInstance("ini", AppHost.app()).putInt("AIProcessPort", ai.port());
            assertTrue(AppHost.runUntil(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                // The dialog counts only when it is showing and holds the guide's close view.
                // try-with-resources shuts the AI process afterwards.
                return ai.linked() && d != null && d.isShowing()
                        && d.findViewById(R.id.tv_developer_page_guide_close) != null;
            }, 10000));
        }
    }
}
