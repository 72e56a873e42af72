package app.overlay;

import android.app.Service;

public class ActivePairManager {
    public ActivePairManager(Service service) {
    }
}
