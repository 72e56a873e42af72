package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class MacroEditTest {
    @Test
    public void macroKeyGetsChildKeysThatAreSavedToTheController() throws Exception {
        Stage stage = new Stage();
        stage.editWithNewKey("com.tencent.tmgp.sgame");
        stage.bindJ();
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
