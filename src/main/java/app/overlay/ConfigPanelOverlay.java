package app.overlay;

import android.app.Service;

/**
 * The overlay service's config panel; it holds the service it belongs to.
 */
public class ConfigPanelOverlay {
    private final Service service;

    public ConfigPanelOverlay(Service service) {
        this.service = service;
    }
}
