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
        stage.editWithNewKey("com.tencent.tmgp.sgame");
        TextView y = (TextView) AppHost.overlayView(R.id.tv_y);
        String before = y.getText().toString();
        AppHost.overlayView(R.id.iv_edit_keyborad_up).performClick();
        assertTrue(!before.equals(y.getText().toString()));
        stage.bindJ();

        AppHost.overlayView(R.id.rv_ad_save).performClick();
        assertTrue(AppHost.runUntil(() -> stage.controller.storedKeys.size() == 1, 20000));
        assertEquals(13, ((stage.controller.storedKeys.get(0)[5] & 0xFF) << 8) | (stage.controller.storedKeys.get(0)[6] & 0xFF));
        assertTrue(AppHost.runUntil(() -> AppConfig.deviceCrc == stage.controller.storedCrc, 10000));

        // a key added and cancelled does not come back
        AppHost.overlayView(R.id.iv_float_menu).performClick();
        AppHost.overlayView(R.id.rl_change_config).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rv_ad_key) != null, 10000));
        AppHost.overlayView(R.id.rv_ad_key).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.keyPlaced("ic_mark"), 10000));
        AppHost.overlayView(R.id.rv_ad_cancel).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.keysDrawn() > 0 && AppHost.overlayView(R.id.rv_ad_save) == null, 10000));
        assertTrue(!AppHost.keyPlaced("ic_mark"));

        // out of the game and back: the config's keys draw, not in edit mode, and nothing else was saved
        AppHost.turnToPortrait();
        AppConfig.curGamePkgName = "com.tencent.tmgp.sgame";
        AppHost.turnToLandscape();
        assertTrue(AppHost.runUntil(() -> AppHost.keysDrawn() > 0, 10000));
        assertTrue(AppHost.overlayView(R.id.rv_ad_save) == null);
        assertEquals(1, stage.controller.storedKeys.size());
    }
}
