package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class KeyMappingTest {
    @Test
    public void keyAddedNudgedBoundAndSavedToTheController() throws Exception {
        Stage stage = new Stage();
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected, 20000));
        AppConfig.curGamePkgName = "com.tencent.tmgp.sgame";
        AppHost.turnToLandscape();
        // the config write that landscape starts clears the keyboard when the game has no config yet
        assertTrue(AppHost.runUntil(() -> AppHost.overlayShows(AppHost.app().getString(R.string.config_does_not_exist)), 10000));
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.iv_float_menu) != null, 10000));
        AppHost.overlayView(R.id.iv_float_menu).performClick();
        AppHost.overlayView(R.id.rl_change_config).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rv_ad_key) != null, 10000));

        AppHost.overlayView(R.id.rv_ad_key).performClick();
        TextView y = (TextView) AppHost.overlayView(R.id.tv_y);
        assertTrue(AppHost.runUntil(() -> y.getText().length() > 0, 10000));
        String before = y.getText().toString();
        AppHost.overlayView(R.id.iv_edit_keyborad_up).performClick();
        assertTrue(!before.equals(y.getText().toString()));
        stage.controller.sendKey(1, 13, true);
        stage.controller.sendKey(1, 13, false);
        assertTrue(AppHost.runUntil(() -> AppHost.keyPlaced("ic_j"), 10000));

        AppHost.overlayView(R.id.rv_ad_save).performClick();
        assertTrue(AppHost.runUntil(() -> stage.controller.storedKeys.size() == 1, 20000));
        assertEquals(13, ((stage.controller.storedKeys.get(0)[5] & 0xFF) << 8) | (stage.controller.storedKeys.get(0)[6] & 0xFF));
        assertTrue(AppHost.runUntil(() -> AppConfig.deviceCrc == stage.controller.storedCrc, 10000));
    }
}
