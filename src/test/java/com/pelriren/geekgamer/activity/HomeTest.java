/*
 * Opens Home before the services start, then checks that the link to the controller later shows up
 * on screen. The controller's name must appear, and the play mode label must show the
 * multi-control mode text.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void homeShowsTheControllerOnceItLinks() throws Exception {
        // The Stage is kept only for what its constructor sets up; no reference to it is needed.
        new Stage();
        AppHost.grantPermissions();
        GeekGamer.counter = 1;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Services start after Home is built, so Home must pick up a link made after it opened.
        AppHost.startServices();
        TextView name = home.findViewById(R.id.tv_device_connectname);
        assertTrue(AppHost.runUntil(() -> name.getText().toString().contains("ZJ-H17"), 20000));
        TextView mode = home.findViewById(R.id.tv_play_mode);
        // The mode text is the assert message, so a failure shows what was actually displayed.
        assertTrue(mode.getText().toString(), mode.getText().toString().equals(home.getString(R.string.mut_contorl_mode)));
    }
}
