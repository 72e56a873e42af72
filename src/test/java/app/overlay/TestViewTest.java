/*
 * Opens the multi-touch test screen from the floating menu while a game is set as running, feeds
 * it one touch, and closes it again, checking that the floating menu icon is still there
 * afterwards.
 */
package app.overlay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class TestViewTest {
    @Test
    public void multiTouchScreenOpensFromTheMenuTakesTouchesAndCloses() throws Exception {
        new Stage().inGame("com.tencent.tmgp.sgame");
        AppHost.overlayView(R.id.iv_float_menu).performClick();
        AppHost.overlayView(R.id.rl_test_view).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.multi_point_view) != null, 10000));
        View points = AppHost.overlayView(R.id.multi_point_view);
        long now = SystemClock.uptimeMillis();
        // dispatchTouchEvent returns true only if the view handles the ACTION_DOWN at (50, 60);
        // down time and event time are the same instant, with no meta state.
        assertTrue(points.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0)));
        AppHost.overlayView(R.id.rl_close).performClick();
        // Closing must remove the test view from the overlays within 10 s.
        assertTrue(AppHost.runUntil(() -> AppHost.overlayView(R.id.multi_point_view) == null, 10000));
        assertNotNull(AppHost.overlayView(R.id.iv_float_menu));
    }
}
