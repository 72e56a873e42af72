package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;


@RunWith(RobolectricTestRunner.class)
public class KeyPropertiesTest {
    @Test
    public void keyTurnedIntoAnAutoClickKeyInThePropertyEditorIsSaved() throws Exception {
        Stage stage = new Stage();
        stage.editWithNewKey("com.tencent.tmgp.sgame");
        stage.bindJ();
        AppHost.overlayView(R.id.rv_ad_property).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rl_continuous_click) != null, 10000));
        String title = ((TextView) AppHost.overlayView(R.id.tv_property_edit_title)).getText().toString();
        assertTrue(title, title.contains("J"));
        AppHost.overlayView(R.id.rl_continuous_click).performClick();
        AppHost.overlayView(R.id.tv_property_edit_confirm).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rv_ad_save) != null, 10000));
        View save = AppHost.overlayView(R.id.rv_ad_save);
        save.performClick();
        assertTrue(AppHost.runUntil(() -> stage.controller.storedKeys.size() == 1, 20000));
        assertEquals(2, stage.controller.storedKeys.get(0)[7]);
    }

    @Test
    public void openMapKeyStaysOpenMapWhenItsPropertiesAreOpenedAndConfirmedAgain() throws Exception {
        Stage stage = new Stage();
        stage.editWithNewKey("com.tencent.tmgp.sgame");
        stage.bindJ();
        AppHost.overlayView(R.id.rv_ad_property).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.ll_property_item) != null, 10000));
        ((ViewGroup) AppHost.overlayView(R.id.ll_property_item)).getChildAt(1).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rl_openmap) != null, 10000));
        AppHost.overlayView(R.id.rl_openmap).performClick();
        AppHost.overlayView(R.id.tv_property_edit_confirm).performClick();

        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rv_ad_property) != null, 10000));
        AppHost.overlayView(R.id.rv_ad_property).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rl_openmap) != null, 10000));
        AppHost.overlayView(R.id.tv_property_edit_confirm).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.rv_ad_save) != null, 10000));
        AppHost.overlayView(R.id.rv_ad_save).performClick();
        assertTrue(AppHost.runUntil(() -> stage.controller.storedKeys.size() == 1, 20000));
        assertEquals(ConfigJNIParser.MOPENMAP(), stage.controller.storedKeys.get(0)[7]);
    }
}
