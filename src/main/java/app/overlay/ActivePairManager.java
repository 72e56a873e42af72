package app.overlay;

import android.app.Service;

import com.pelriren.geekgamer.global.R;

/**
 * The overlay prompt shown over the system settings while the user pairs wireless debugging
 * for the activation.
 */
public class ActivePairManager {
    private final Service service;
    private FloatDialog dialog;

    public ActivePairManager(Service service) {
        this.service = service;
    }

    public void showActivePairDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new FloatDialog(service).setTitle(R.string.active_pair_tips);
        dialog.setPositiveButton(R.string.sure, () -> dialog.dismiss()).show();
    }
}
