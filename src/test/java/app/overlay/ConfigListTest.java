package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.GameConfig;
import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ConfigListTest {
    @Test
    public void officialConfigIsFetchedListedChosenAndWritten() throws Exception {
        Stage stage = new Stage();
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected, 20000));
        stage.controller.sendLoadStep(5);
        // The user opens the list once the download the controller asked for has ended.
        assertTrue(AppHost.runUntil(() -> !AppConfig.configList.isEmpty(), 20000));
        AppConfig.curGamePkgName = "com.tencent.tmgp.sgame";
        AppHost.turnToLandscape();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.iv_float_menu) != null, 10000));
        AppHost.overlayView(R.id.iv_float_menu).performClick();
        AppHost.overlayView(R.id.rl_select_config).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.lv_configs) != null, 10000));
        ListView configs = (ListView) AppHost.overlayView(R.id.lv_configs);
        assertTrue(AppHost.runUntil(() -> configs.getAdapter() != null && configs.getCount() > 0, 10000));
        assertEquals("Official1", ((GameConfig) configs.getAdapter().getItem(0)).name);

        configs.performItemClick(configs.getAdapter().getView(0, null, configs), 0, 0);
        assertTrue(AppHost.runUntil(() -> stage.controller.storedKeys.size() == 1
                && (stage.controller.storedKeys.get(0)[6] & 0xFF) == 14, 10000));
    }
}
