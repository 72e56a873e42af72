package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class MacroEditTest {
    @Test
    public void macroKeyGetsChildKeysThatAreSavedToTheController() throws Exception {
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
        stage.controller.sendKey(1, 13, true);
        assertTrue(AppHost.runUntil(() -> AppHost.keyPlaced("ic_j"), 10000));
        AppHost.overlayView(R.id.rv_ad_property).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.ll_property_item) != null, 10000));
        ((android.view.ViewGroup) AppHost.overlayView(R.id.ll_property_item)).getChildAt(5).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.tv_edit_macro) != null, 10000));
        AppHost.overlayView(R.id.tv_edit_macro).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rv_macro_add) != null, 10000));
        AppHost.overlayView(R.id.rv_macro_add).performClick();
        AppHost.overlayView(R.id.rv_macro_add).performClick();
        AppHost.overlayView(R.id.rv_macro_save).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rv_ad_save) != null, 10000));
        AppHost.overlayView(R.id.rv_ad_save).performClick();
        assertTrue(AppHost.runUntil(() -> stage.controller.storedKeys.size() == 3, 20000));
        // the children name their parent, frame 0
        assertEquals(0, stage.controller.storedKeys.get(2)[4]);
    }
}
