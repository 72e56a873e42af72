package dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.pelriren.geekgamer.global.R;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The "scanning for the controller" wait of a screen, one per screen.
 */
public class ScanDialog {
    private static final Map<Activity, ScanDialog> dialogs = new WeakHashMap<>();
    private final WeakReference<Activity> activity;
    private ProgressDialog dialog;

    private ScanDialog(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public static synchronized ScanDialog get(Activity activity) {
        ScanDialog dialog = dialogs.get(activity);
        if (dialog == null) {
            dialog = new ScanDialog(activity);
            dialogs.put(activity, dialog);
        }
        return dialog;
    }

    public void start() {
        Activity activity = this.activity.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || dialog != null && dialog.isShowing()) {
                return;
            }
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.scanning));
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    /** Ends the wait; a scan that found nothing says so. */
    public void finish(boolean found) {
        Activity activity = this.activity.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (!found) {
                Toast.makeText(activity, R.string.scan_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
