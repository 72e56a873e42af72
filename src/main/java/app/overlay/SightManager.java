package app.overlay;

import android.app.Service;

public class SightManager {
    public SightManager(Service service) {
    }
}
