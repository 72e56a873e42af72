package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelriren.geekgamer.activity.HomeActivity;
import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class OverlayMenuTest {
    @Test
    public void floatingMenuInAGameEditsConfigsStartsTheAiAndGoesBack() throws Exception {
        Stage stage = new Stage();
        stage.inGame("com.tencent.tmgp.sgame");

        AppHost.overlayView(R.id.iv_float_menu).performClick();
        AppHost.overlayView(R.id.rl_intelligent_press_gun).performClick();
        assertTrue(AppHost.runUntil(() -> config.AppConfig.aiRunning, 10000));

        AppHost.overlayView(R.id.iv_float_menu).performClick();
        AppHost.overlayView(R.id.rl_exit_app).performClick();
        Intent back = shadowOf(AppHost.app()).getNextStartedActivity();
        assertNotNull(back);
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());

        AppHost.overlayView(R.id.iv_float_menu).performClick();
        AppHost.overlayView(R.id.rl_change_config).performClick();
        assertTrue(AppHost.runUntil(() -> stage.controller.got(0x0D), 10000));
    }
}
