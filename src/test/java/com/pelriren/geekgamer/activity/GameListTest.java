/*
 * Walks the home game list: a game is registered as launchable, added, started, and removed. The
 * add screen is opened for a result, and that result is fed back to Home by hand. Starting a row
 * must launch the game's activity and record it as the current game. A long press with delete must
 * take it out of the list and out of AppConfig.recentApps.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class GameListTest {
    private static final String GAME = "com.tencent.tmgp.pubgmhd";

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void gameIsAddedLaunchedAndRemoved() throws Exception {
        ComponentName game = new ComponentName(GAME, GAME + ".MainActivity");
        // A launcher intent filter is added so the package manager lists the game as installed and
        // launchable for the add screen.
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(game, launcher);
        AppHost.startServices();
        GeekGamer.counter = 1;
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView games = home.get().findViewById(R.id.lv_show_my_game);
        AppHost.runUntil(() -> games.getAdapter() != null, 10000);
        // The last row of the home list is the add entry.
        int addRow = games.getCount() - 1;
        games.performItemClick(row(games, addRow), addRow, addRow);
        // Home starts the add screen for a result; its intent is reused to build that screen.
        Intent addIntent = shadowOf(home.get()).getNextStartedActivityForResult().intent;

        AddGameActivity add = Robolectric.buildActivity(AddGameActivity.class, addIntent).setup().get();
        ListView installed = add.findViewById(R.id.lv_show_my_game);
        assertTrue(AppHost.runUntil(() -> installed.getAdapter() != null && installed.getAdapter().getCount() > 0, 10000));
        row(installed, 0).findViewById(R.id.tv_game_add).performClick();
        // The two activities are built separately, so nothing forwards the result; it is passed to
        // Home by hand with request code 1000.
        home.get().onActivityResult(1000, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppHost.runUntil(() -> games.getCount() == 2, 10000);
        // Two rows are the added game plus the add entry.
        assertEquals(2, games.getCount());
        assertTrue(AppConfig.recentApps.contains(GAME));

        row(games, 0).findViewById(R.id.tv_game_start).performClick();
        Intent launched = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(game, launched.getComponent());
        assertEquals(GAME, AppConfig.curGamePkgName);

        // long press, then delete in the popup
        android.view.MotionEvent touch = android.view.MotionEvent.obtain(0, 0, 0, 10, 10, 0);
        // A down event at (10, 10) reaches the list before its long-click listener is called
        // directly.
        games.dispatchTouchEvent(touch);
        games.getOnItemLongClickListener().onItemLongClick(games, row(games, 0), 0, 0);
        // The delete action sits in the latest popup window the application showed.
        android.widget.PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_delete).performClick();
        AppHost.runUntil(() -> games.getCount() == 1, 10000);
        // Deleting must also remove the game from the recent apps list.
        assertTrue(!AppConfig.recentApps.contains(GAME));
    }
}
