/*
 * Checks that pointer reports from the controller make an ImageView overlay appear at the mapped
 * screen position, and that a zero report removes it again. pointerAt finds that overlay by its
 * window position, and the test keeps the found view so it can check that exact overlay is gone.
 */
package app.overlay;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class VirtualMouseTest {
    /**
     * Returns the first ImageView overlay whose window x and y match, or null. Each overlay's
     * params are cast to WindowManager.LayoutParams.
     */
    private static View pointerAt(int x, int y) {
        for (View v : AppHost.overlays()) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
            if (v instanceof ImageView && p.x == x && p.y == y) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void pointerFollowsTheControllerAndHides() throws Exception {
        Stage stage = new Stage();
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected, 20000));
        AppConfig.curGamePkgName = "com.tencent.tmgp.sgame";
        AppHost.turnToLandscape();
        // Expected spot for the report sent below. On a 1920x1080 landscape screen, x =
        // 2048*1920/4096 + 5 = 965 and y = 1080 - 1024*1080/4096 = 810. Multiplying before
        // dividing keeps integer division from truncating the fraction to 0.
        int x = 2048 * AppConfig.screenWidth / 4096 + 5;
        int y = AppConfig.screenHeight - 1024 * AppConfig.screenHeight / 4096;
        // the controller keeps reporting the pointer while it is in use
        assertTrue(AppHost.runUntil(() -> {
            // The report is resent on every poll until the overlay shows at that spot.
            stage.controller.sendPointer(4, 1024, 2048);
            return pointerAt(x, y) != null;
        }, 10000));
        View pointer = pointerAt(x, y);
        // An all-zero report must make that same pointer overlay leave the overlay list.
        stage.controller.sendPointer(0, 0, 0);
        assertTrue(AppHost.runUntil(() -> !AppHost.overlays().contains(pointer), 10000));
    }
}
