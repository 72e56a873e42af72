package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelriren.geekgamer.application.GeekGamer;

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
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected && AppConfig.weaponList != null, 20000));
        AppConfig.curGamePkgName = "com.tencent.tmgp.pubgmhd";
        GeekGamer.instance.getFloatViewService().startAI();
        assertTrue(AppHost.runUntil(() -> AppConfig.aiRunning, 10000));

        stage.ai.sendEvent("{\"event\":1,\"eventObj\":{\"gun_name\":\"M416\",\"gun_index\":0}}");
        assertTrue(AppHost.runUntil(() -> stage.controller.last(0x13) != null && stage.controller.last(0x13)[4] == 40, 10000));
        assertEquals(40, AppConfig.lastPressGunRange);

        // squatting halves the recoil
        stage.ai.sendEvent("{\"event\":2,\"eventObj\":{\"gesture\":1,\"iskaijing\":0,\"probe\":0}}");
        assertTrue(AppHost.runUntil(() -> AppConfig.lastPressGunRange == 20, 10000));
    }
}
