package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MySeekbar;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MousePanelTest {
    @Test
    public void mouseKeyRadiusLoweredInItsPanelReachesTheController() throws Exception {
        Stage stage = new Stage();
        stage.editWithNewKey("com.tencent.tmgp.sgame");
        stage.controller.sendKey(5, 0, true);
        assertTrue(AppHost.runUntil(() -> AppHost.keyPlaced("ic_mouse"), 10000));
        AppHost.overlayView(R.id.rv_ad_property).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rocker_radius_seekbar) != null, 10000));
        MySeekbar radius = (MySeekbar) AppHost.overlayView(R.id.rocker_radius_seekbar);
        int before = radius.getProgress();
        radius.findViewById(R.id.iv_jian).performClick();
        assertEquals(before - 1, radius.getProgress());
        AppHost.overlayView(R.id.tv_property_edit_confirm).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rv_ad_save) != null, 10000));
        AppHost.overlayView(R.id.rv_ad_save).performClick();
        assertTrue(AppHost.runUntil(() -> !stage.controller.storedKeys.isEmpty(), 20000));
        // the key frame's R: the radius in its low byte
        assertEquals(before - 1, stage.controller.storedKeys.get(0)[10] & 0xFF);
    }
}
