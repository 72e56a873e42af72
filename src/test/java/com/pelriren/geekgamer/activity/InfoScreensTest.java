/*
 * Checks the smaller info screens. Hidden taps on About open the debug screen and store an
 * enforced AI version tag. A debug switch sends a broadcast. Phone info is copied to the
 * clipboard. The commit-log code survives a new screen instance, and the recommendation switch is
 * stored.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import config.AiConfig;
import config.AppConfig;
import config.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    @Before
    public void started() {
        // Each test first sets the counter so no screen sends the user back to StartActivity.
        GeekGamer.counter = 1;
    }

    @Test
    public void aboutHiddenTapsOpenDebugAndToggleTheEnforcedAiVersion() {
        Activity about = Robolectric.buildActivity(AboutGeekGamerActivity.class).setup().get();
        // Six taps on the hidden area must start DebugActivity.
        for (int i = 0; i < 6; i++) {
            about.findViewById(R.id.debugClick).performClick();
        }
        assertEquals(DebugActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        for (int i = 0; i < 9; i++) {
            about.findViewById(R.id.screenResolutionClick).performClick();
        }
        // Nine taps on the resolution area store the current AI version plus "_" under
        // "EnforceAIVersionTag".
        assertEquals(AiConfig.aiVersion + "_", SettingsStore.getInstance("ini", about).getString("EnforceAIVersionTag"));

        Activity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.enableDynamicAd).performClick();
        // The most recent broadcast is the one the debug switch sent.
        Intent sent = shadowOf(AppHost.app()).getBroadcastIntents().get(shadowOf(AppHost.app()).getBroadcastIntents().size() - 1);
        assertEquals("zikway.action.DynamicAd", sent.getAction());
    }

    @Test
    public void phoneInfoIsCopiedToTheClipboard() {
        Activity info = Robolectric.buildActivity(MobileInfoActivity.class).setup().get();
        info.findViewById(R.id.mobile_info_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains(android.os.Build.MODEL));
    }

    @Test
    public void commitLogCodeIsKeptAndRecommendationSwitchStored() {
        Activity log = Robolectric.buildActivity(CommitLogActivity.class).setup().get();
        log.findViewById(R.id.create_random).performClick();
        String code = ((TextView) log.findViewById(R.id.tv_random)).getText().toString();
        // The code has 20 characters, and a second instance of the screen must show the same code,
        // so it is kept between instances.
        assertEquals(20, code.length());
        Activity again = Robolectric.buildActivity(CommitLogActivity.class).setup().get();
        assertEquals(code, ((TextView) again.findViewById(R.id.tv_random)).getText().toString());

        Activity recommend = Robolectric.buildActivity(RecommendManage.class).setup().get();
        ((CompoundButton) recommend.findViewById(R.id.sw_recommend_manage)).setChecked(true);
        assertTrue(AppConfig.recommendEnabled);
        assertTrue(SettingsStore.getInstance("ini", recommend).getBoolean("recommendEnableTag", false));
    }
}
