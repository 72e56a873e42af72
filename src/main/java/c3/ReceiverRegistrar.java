package c3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers a receiver of the app's own broadcasts on the given Context, not exported on
 * API 33 and later. The caller unregisters it on the same Context.
 */
public final class ReceiverRegistrar {
    private ReceiverRegistrar() {
    }

    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
