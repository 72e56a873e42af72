/*
 * Drives the floating overlay menu through the whole life of two user-made key configs and checks
 * each step by what the controller ends up storing. openMyConfigs walks the menu to the own-config
 * tab and waits for a filled list. storedKey reads back the key code the controller holds. The
 * test saves one config, makes a second from the list's last row bound to K, and picks each config
 * in turn. It then deletes one by long press and checks that a config is still current after the
 * list is left with back.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/** The user's own configs in the config list: made, listed, chosen, deleted. */
@RunWith(RobolectricTestRunner.class)
public class OwnConfigsTest {
    /**
     * Every wait is capped at 10 s, and the surrounding assert fails the test on timeout, so no
     * later click lands on a null view. The last wait asks for more than one row: at least one own
     * config besides the trailing row that the test uses to make a new config.
     */
    private static ListView openMyConfigs() throws Exception {
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.iv_float_menu) != null, 10000));
        AppHost.overlayView(R.id.iv_float_menu).performClick();
        AppHost.overlayView(R.id.rl_select_config).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.lv_configs) != null, 10000));
        AppHost.overlayView(R.id.tv_my_config).performClick();
        ListView configs = (ListView) AppHost.overlayView(R.id.lv_configs);
        assertTrue(AppHost.runUntil(() -> configs.getAdapter() != null && configs.getCount() > 1, 10000));
        return configs;
    }

    /** The code of the first key the controller stand-in stores. */
    private static int storedKey(Stage stage) {
        // Byte 6 of the first stored packet is masked with 0xFF so it reads as 0..255 rather than
        // as a signed byte. An empty store gives -1, which none of the awaited codes (13, 14) can
        // match.
        return stage.controller.storedKeys.isEmpty() ? -1 : stage.controller.storedKeys.get(0)[6] & 0xFF;
    }

    @Test
    public void twoOwnConfigsAreMadeListedChosenInTurnAndOneDeleted() throws Exception {
        Stage stage = new Stage();
        stage.editWithNewKey("com.tencent.tmgp.sgame");
        stage.bindJ();
        AppHost.overlayView(R.id.rv_ad_save).performClick();
        // The save counts as done only once code 13, which follows from the J binding made by
        // bindJ, reaches the controller.
        assertTrue(AppHost.runUntil(() -> storedKey(stage) == 13, 20000));

        // a second own config, made from the list's last row, bound to K
        ListView configs = openMyConfigs();
        int last = configs.getCount() - 1;
        // performItemClick needs a row view, so one is built fresh through getView with no view to
        // recycle.
        configs.performItemClick(configs.getAdapter().getView(last, null, configs), last, 0);
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rv_ad_key) != null, 10000));
        AppHost.overlayView(R.id.rv_ad_key).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.keyPlaced("ic_mark"), 10000));
        // Once the mark is placed, the controller reports code 14 pressed, and the placed mark is
        // expected to turn into the K key.
        stage.controller.sendKey(1, 14, true);
        assertTrue(AppHost.runUntil(() -> AppHost.keyPlaced("ic_k"), 10000));
        AppHost.overlayView(R.id.rv_ad_save).performClick();
        assertTrue(AppHost.runUntil(() -> storedKey(stage) == 14, 20000));

        // both listed; each chosen in turn is written to the controller, also after the one in use is chosen again
        for (int code : new int[] {13, 13, 14}) {
            ListView list = openMyConfigs();
            // Three rows are two own configs plus the trailing row for making a new one.
            assertEquals(3, list.getCount());
            // Row order is not assumed. If row 0 has the wanted name it is clicked, otherwise row
            // 1; for code 14, a row 0 named MyConfig1 sends the click to row 1.
            int row = ((GameConfig) list.getAdapter().getItem(0)).name.equals(code == 13 ? "MyConfig1" : "MyConfig2") ? 0 : 1;
            list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
            // The list must also close, so that the next openMyConfigs starts again from the
            // closed menu.
            assertTrue(AppHost.runUntil(() -> storedKey(stage) == code && AppHost.overlayView(R.id.lv_configs) == null, 20000));
        }

        ListView list = openMyConfigs();
        // The long click goes straight to the list's listener on row 0; it opens the item menu
        // whose delete entry is then confirmed in a dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        AppHost.overlayView(R.id.tv_cfg_item_del).performClick();
        AppHost.overlayView(R.id.tv_dialog_positive).performClick();
        // Two rows left means one own config plus the trailing row.
        assertTrue(AppHost.runUntil(() -> list.getCount() == 2, 10000));
        AppHost.overlayView(R.id.iv_back).performClick();

        // the one left, chosen later, stays in use when the list is left with back
        ListView rest = openMyConfigs();
        rest.performItemClick(rest.getAdapter().getView(0, null, rest), 0, 0);
        // Choosing a row closes the list, as in the loop above.
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.lv_configs) == null, 20000));
        openMyConfigs();
        // This time the list is left with back and nothing is chosen, which must not clear the
        // config in use.
        AppHost.overlayView(R.id.iv_back).performClick();
        assertNotNull(AppConfig.currentConfig);
    }
}
