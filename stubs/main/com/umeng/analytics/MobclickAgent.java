package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK, which no registry serves: it keeps the events it is
 * given, once init has been called (after the user's consent), and sends nothing anywhere.
 */
public final class MobclickAgent {
    private static volatile boolean started;
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private MobclickAgent() {
    }

    public static void init(Context context) {
        started = true;
    }

    public static void onEvent(Context context, String eventId) {
        record(eventId);
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> values) {
        record(eventId + new HashMap<>(values));
    }

    public static void onResume(Context context) {
        record("resume");
    }

    public static void onPause(Context context) {
        record("pause");
    }

    private static void record(String event) {
        if (started) {
            events.add(event);
        }
    }
}
