package gun;

import com.pelriren.geekgamer.activity.BaseActivity;

import app.gun.OtaUpgradeController;

/**
 * Starts the update of a controller that came back in its JieLi update mode, with the screen's
 * upgrade progress.
 */
public class OtaScanHelper {
    private final BaseActivity activity;

    public OtaScanHelper(BaseActivity activity) {
        this.activity = activity;
    }

    public void start() {
        activity.runOnUiThread(() -> new OtaUpgradeController(activity).scanJlOtaDevice());
    }
}
