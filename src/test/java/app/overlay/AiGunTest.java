package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.AiConfig;
import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class AiGunTest {
    @Test
    public void recognisedWeaponBecomesARecoilValueSentToTheController() throws Exception {
        Stage stage = new Stage();
        // as the launch's online config sets them
        AppConfig.aiGunCfgUrl = stage.server.address() + "/aigun_cfg.json";
        AiConfig.aigunCfgVersion = "3";
        // the game's guide was told not to remind
        config.SettingsStore.getInstance("ini", AppHost.app()).putBoolean("banner_first_boot" + stage.controller.workMode, false);
        stage.inGame("com.tencent.tmgp.pubgmhd");
        assertTrue(AppHost.runUntil(() -> AppConfig.weaponList != null, 20000));
        AppHost.overlayView(R.id.iv_float_menu).performClick();
        AppHost.overlayView(R.id.rl_intelligent_press_gun).performClick();
        assertTrue(AppHost.runUntil(() -> AppConfig.aiRunning, 10000));

        stage.ai.sendEvent("{\"event\":1,\"eventObj\":{\"gun_name\":\"M416\",\"gun_index\":0}}");
        assertTrue(AppHost.runUntil(() -> stage.controller.last(0x13) != null && stage.controller.last(0x13)[4] == 40, 10000));
        assertEquals(40, AppConfig.lastPressGunRange);

        // squatting halves the recoil
        stage.ai.sendEvent("{\"event\":2,\"eventObj\":{\"gesture\":1,\"iskaijing\":0,\"probe\":0}}");
        assertTrue(AppHost.runUntil(() -> AppConfig.lastPressGunRange == 20, 10000));

        // a scale result shows in the rectangle editor
        stage.ai.sendEvent("{\"event\":7,\"eventObj\":{\"result\":\"M416,0,1.5\"}}");
        assertTrue(AppHost.runUntil(() -> AppHost.overlayShows("M416") && AppConfig.weaponScale == 1.5f, 10000));
        // each command reached the AI process as its own line
        assertTrue(stage.ai.received.toString(), stage.ai.received.stream().anyMatch(l -> l.startsWith("minitouch-f 1 40"))
                && stage.ai.received.stream().noneMatch(l -> l.indexOf("minitouch-", 1) > 0));

        // on the accessory page a D-pad step on the slider resizes the slot rects from their 90 px design size
        AppHost.overlayView(R.id.tv_ai_peijian_ad).performClick();
        android.widget.SeekBar slider = (android.widget.SeekBar) AppHost.overlayView(R.id.identify_gun_rect_ad_seekbar);
        int step = slider.getProgress() + slider.getKeyProgressIncrement();
        slider.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(90 * step / 50, AppHost.overlayView(R.id.tv_sight1_rect).getLayoutParams().width);
        assertEquals(90 * step / 50, AppHost.overlayView(R.id.tv_sight2_rect).getLayoutParams().height);

        // cancel closes the rectangle editor
        AppHost.overlayView(R.id.tv_ai_identify_ad_cancel).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.tv_ai_identify_ad_cancel) == null, 10000));
    }
}
