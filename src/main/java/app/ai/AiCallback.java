package app.ai;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the AI process's messages on the main thread: 1 connected, 2 not running,
 * 4 activating, 5 running, 6 stopped, 7 a recognition event (its JSON as obj).
 */
public abstract class AiCallback extends Handler {
    public AiCallback() {
        super(Looper.getMainLooper());
    }
}
