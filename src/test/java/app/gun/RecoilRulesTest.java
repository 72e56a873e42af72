package app.gun;

import static org.junit.Assert.assertEquals;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class RecoilRulesTest {
    private static final String CONFIG = "{\"weapons\":["
            + weapon("M416", true, 40, 50, 45, 30) + "," + weapon("AWM", false, 80, 90, 85, 70) + "],"
            + "\"gesture\":[{\"id\":1,\"name\":\"squat\",\"factor\":0.5}],\"sensitivities\":[],"
            + "\"sights\":[{\"id\":4,\"name\":\"4倍镜\",\"factor\":2.0}],\"butts\":[],\"grips\":[],\"muzzles\":[]}";

    private static String weapon(String name, boolean continuous, int base, int sightsOn, int sightsOn30, int pad) {
        return "{\"id\":1,\"name\":\"" + name + "\",\"showName\":\"" + name + "\",\"shot\":0,\"switchable\":true,"
                + "\"continuous\":" + continuous + ",\"intensity\":" + base + ",\"sightsOnIntensity\":" + sightsOn
                + ",\"sightsOnIntensity30%\":" + sightsOn30 + ",\"pad_intensity\":" + pad + ",\"pad_sightsOnIntensity\":"
                + pad + ",\"pad_sightsOnIntensity30%\":" + pad + ",\"tips\":\"\",\"sight\":[0,4],\"butt\":false,"
                + "\"grip\":false,\"muzzle\":false,\"dynamicIntensity\":[[10,50]]}";
    }

    @Test
    public void recoilFollowsWeaponSightPostureDeviceAndAdjustment() throws Exception {
        AiGunUtils ai = AiGunUtils.getInstance(AppHost.app());
        ai.parseConfig(CONFIG);
        AppConfig.singleShotAllowed = false;
        AppConfig.sightsAdjustA = true;
        assertEquals(40, ai.getIntensity("M416", 0, 0, 0f, 0, 0));
        assertEquals(30, ai.getIntensity("M416", 0, 0, 0f, 0, 1));
        assertEquals(25, ai.getIntensity("M416", 1, 4, 0f, 0, 0));
        assertEquals(90, ai.getIntensity("M416", 0, 4, 0f, 1, 0));
        assertEquals(45, ai.getIntensity("M416", 0, 0, 5f, 0, 0));
        assertEquals(0, ai.getIntensity("AWM", 0, 0, 0f, 0, 0));
        assertEquals(0, ai.getIntensity("unknown", 0, 0, 0f, 0, 0));
        assertEquals(50, AiGunUtils.getWeaponConfigs("M416")[0].intensity);
    }
}
