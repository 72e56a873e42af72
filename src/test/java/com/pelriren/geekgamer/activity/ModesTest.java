/*
 * Checks that the play mode and the handle side chosen in the app are sent to the controller and
 * shown. The controller starts in mode 0 and announces two supported modes once the mode screen
 * opens. Choosing mapping mode must reach both the controller and Home's label. Choosing the right
 * handle must reach the controller and AppConfig.
 */
package com.pelriren.geekgamer.activity;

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
import org.robolectric.android.controller.ActivityController;

import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    @Test
    public void playModeAndHandleSideAreSentAndShown() throws Exception {
        Stage stage = new Stage();
        // Device type 0 and work mode 0 are the controller's starting state, set before the
        // services link to it.
        stage.controller.deviceType = 0;
        stage.controller.workMode = 0;
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected, 20000));
        GeekGamer.counter = 1;
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.ll_play_mode).performClick();
        // The mode count is announced only after the click, so the app must update it on a later
        // device info report.
        stage.controller.modes = 2;
        stage.controller.sendDeviceInfo();
        assertTrue(AppHost.runUntil(() -> AppConfig.supportedModes == 2, 5000));
        // follow opens the screen Home started. Its text must end with the mapping mode entry and
        // then Back.
        Activity select = AppHost.follow(home.get()).get();
        assertTrue(AppHost.screen(select), AppHost.screen(select).endsWith("| " + home.get().getString(R.string.mapping_mode) + " | Back"));
        select.findViewById(R.id.rl_mapping_mode).performClick();
        // Choosing mapping mode must set work mode 1 on the controller and play mode 1 in the app.
        assertTrue(AppHost.runUntil(() -> stage.controller.workMode == 1 && AppConfig.playMode == 1, 10000));
        home.pause().resume();
        // Home hears of the new mode by the mode broadcast, on the main thread
        TextView mode = home.get().findViewById(R.id.tv_play_mode);
        assertTrue(AppHost.runUntil(() -> home.get().getString(R.string.mapping_mode).equals(mode.getText().toString()), 5000));

        Activity handle = Robolectric.buildActivity(SelectHandleActivity.class).setup().get();
        handle.findViewById(R.id.rl_right_handle).performClick();
        // The right handle is side 2 on the controller and handleMode 2 in AppConfig.
        assertTrue(AppHost.runUntil(() -> stage.controller.handleSide == 2, 10000));
        assertEquals(2, AppConfig.handleMode);
    }
}
