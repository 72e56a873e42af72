/*
 * Covers the first launch. StartActivity asks for privacy consent. Accepting lets the services
 * start and Home open. Rejecting twice finishes the app. An activity built with the counter at 0
 * goes back to StartActivity.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void consentThenServicesThenHome() throws Exception {
        // The BLE service is allowed to bind so the services can start under Robolectric.
        AppHost.allowBinding(cn.com.heaton.blelibrary.ble.BluetoothLeService.class);
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        Intent privacy = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(PrivacyDlgActivity.class.getName(), privacy.getComponent().getClassName());
        // The consent result (1001) is delivered while Start is paused and then resumed, in the
        // order Android uses for onActivityResult.
        start.pause();
        shadowOf(start.get()).receiveResult(privacy, 1001, null);
        start.resume();
        // Home is started only after the services are up, so it is awaited rather than expected at
        // once.
        assertTrue(AppHost.runUntil(() -> shadowOf(start.get()).peekNextStartedActivity() != null, 10000));
        assertEquals(HomeActivity.class.getName(), shadowOf(start.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectingTwiceExitsAndALostProcessRestartsAtStart() throws Exception {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        Intent privacy = shadowOf(start.get()).getNextStartedActivity();
        PrivacyDlgActivity consent = Robolectric.buildActivity(PrivacyDlgActivity.class, privacy).setup().get();
        consent.findViewById(R.id.tv_privacy_reject).performClick();
        // The first reject only keeps the consent screen open; the second sets result code 1002.
        assertTrue(!consent.isFinishing());
        consent.findViewById(R.id.tv_privacy_reject).performClick();
        assertEquals(1002, shadowOf(consent).getResultCode());
        shadowOf(start.get()).receiveResult(privacy, 1002, null);
        assertTrue(start.get().isFinishing());

        // A counter of 0 makes any screen treat the process as lost and start over at
        // StartActivity.
        GeekGamer.counter = 0;
        SettingActivity lost = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(StartActivity.class.getName(), shadowOf(lost).getNextStartedActivity().getComponent().getClassName());
    }
}
