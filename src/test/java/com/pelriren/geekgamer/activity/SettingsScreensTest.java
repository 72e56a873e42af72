package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Test
    public void settingsMenuOpensEachScreen() throws Exception {
        Stage stage = new Stage();
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected, 20000));
        GeekGamer.counter = 1;
        androidx.fragment.app.FragmentActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, settings.findViewById(R.id.rl_start_other_setting_activity).getVisibility());
        settings.findViewById(R.id.setting_mobile_info).performClick();
        AppHost.runUntil(() -> true, 100);
        androidx.fragment.app.DialogFragment prompt = (androidx.fragment.app.DialogFragment)
                settings.getSupportFragmentManager().findFragmentByTag("Permission_Dialog");
        prompt.getDialog().findViewById(R.id.mobile_permission_enter).performClick();
        assertEquals(MobileInfoActivity.class, AppHost.follow(settings).get().getClass());
        int[] entries = {R.id.setting_assessory_info, R.id.rl_start_about_activity, R.id.rl_xinshouzhiyin,
                R.id.rl_common_question, R.id.rl_recommend_manage, R.id.rl_start_other_setting_activity};
        Class<?>[] screens = {DeviceInfoActivity.class, AboutGeekGamerActivity.class, Xinshouzhiyin.class,
                CommonQuestionActivity.class, RecommendManage.class, OtherSettingActivity.class};
        for (int i = 0; i < entries.length; i++) {
            assertTrue(settings.findViewById(entries[i]).performClick());
            Activity screen = AppHost.follow(settings).get();
            assertEquals(screens[i], screen.getClass());
            if (screen instanceof Xinshouzhiyin) {
                androidx.fragment.app.FragmentManager fm = ((Xinshouzhiyin) screen).getSupportFragmentManager();
                ((androidx.fragment.app.DialogFragment) fm.findFragmentByTag("guide")).getDialog()
                        .findViewById(R.id.banner_break).performClick();
                AppHost.runUntil(() -> true, 100);
                assertEquals(null, fm.findFragmentByTag("guide"));
            }
        }
        settings.findViewById(R.id.rl_privacy_policy).performClick();
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
    }
}
