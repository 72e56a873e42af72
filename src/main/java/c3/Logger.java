/*
 * Wraps android.util.Log behind one switch, which starts on and is flipped at run time by enable
 * and disable. Each long-named method forwards to its short counterpart, and the throwable
 * overload checks the switch itself. Messages pass through String.valueOf, so a null message logs
 * as "null".
 */
package c3;

import android.util.Log;

/**
 * The app's log, written to android.util.Log while enabled.
 */
public final class Logger {
    /**
     * Volatile, so a change made on one thread is seen by logging calls on others.
     */
    private static volatile boolean enabled = true;

    private Logger() {
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isLogEnabled() {
        return enabled;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (enabled) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }
}
