package app.overlay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;
import config.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class GuideBannerTest {
    @Test
    public void firstGameStartShowsTheGuideUntilItIsToldNotToRemind() throws Exception {
        new Stage();
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected, 20000));
        AppConfig.curGamePkgName = "com.tencent.tmgp.pubgmhd";
        AppHost.turnToLandscape();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.banner_break) != null, 10000));
        assertTrue(((TextView) AppHost.overlayView(R.id.banner_title)).getText().length() > 0);
        ((android.widget.CompoundButton) AppHost.overlayView(R.id.banner_remind)).setChecked(true);
        AppHost.overlayView(R.id.banner_break).performClick();
        assertNull(AppHost.overlayView(R.id.banner_break));
        assertFalse(SettingsStore.getInstance("ini", AppHost.app())
                .getBoolean("banner_first_boot" + AppConfig.playMode, true));
    }
}
