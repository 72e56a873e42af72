/*
 * Shows a one-button alert whose text is the message, a blank line and then the time.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.pelriren.geekgamer.global.R;

/**
 * The app's notice to its users, with its date.
 */
public class NoticeDialog {
    private final Activity activity;

    public NoticeDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String message, String time) {
        // Showing a dialog on a finishing activity can fail with a window token error, so the
        // notice is dropped instead.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notice_title)
                .setMessage(message + "\n\n" + time)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
