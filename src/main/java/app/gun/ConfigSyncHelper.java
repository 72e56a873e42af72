package app.gun;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.SystemClock;

import com.pelriren.geekgamer.application.GeekGamer;

import config.AppConfig;

/**
 * Small waits of the link services, and the game in the foreground (from the usage events, with
 * usage access).
 */
public class ConfigSyncHelper {
    private final GeekGamer app;

    public ConfigSyncHelper(GeekGamer app) {
        this.app = app;
    }

    public void pause(int millis) {
        SystemClock.sleep(millis);
    }

    /** After the delay, puts the app in the foreground (not this one) into curGamePkgName. */
    public void queryRunningApp(int delayMillis) {
        SystemClock.sleep(delayMillis);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usage == null) {
            return;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = usage.queryEvents(now - 60_000, now);
        String top = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                top = event.getPackageName();
            }
        }
        if (top != null && !top.equals(app.getPackageName())) {
            AppConfig.curGamePkgName = top;
        }
    }
}
