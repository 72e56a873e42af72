/*
 * Links the controller before Home opens and checks Home's notification bar. The bar shows a
 * title, and tapping it opens a page at the local server's notice URL. The test then waits for a
 * firmware update dialog and checks its title.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    @Test
    public void notificationBarOpensItsPageAndNewFirmwareIsOffered() throws Exception {
        Stage stage = new Stage();
        // the controller links before Home opens, as it does when the battery prompt waits
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> config.AppConfig.bleConnected, 20000));
        GeekGamer.counter = 1;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView title = home.findViewById(R.id.main_notification_bar_title);
        // The title text comes from the notice data served by the Stage's server.
        assertTrue(AppHost.runUntil(() -> "Notice".contentEquals(title.getText()), 10000));
        home.findViewById(R.id.main_notification_bar_click).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        // The page URL is the server address with "/notice.html" added, passed in the "url" extra.
        assertEquals(stage.server.address() + "/notice.html", page.getStringExtra("url"));

        // The update offer comes later than the notice, so a showing dialog with a title view is
        // awaited first.
        assertTrue(AppHost.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.tv_dialog_title) != null;
        }, 20000));
        assertEquals(home.getString(R.string.OTA_update),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)).getText().toString());
    }
}
