package app.overlay;

import android.app.Service;

public class ScreenLayout {
    public ScreenLayout(Service service) {
    }
}
