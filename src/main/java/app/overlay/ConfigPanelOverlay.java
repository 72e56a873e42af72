package app.overlay;

import android.app.Service;

public class ConfigPanelOverlay {
    public ConfigPanelOverlay(Service service) {
    }
}
