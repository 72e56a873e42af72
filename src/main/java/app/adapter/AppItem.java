package app.adapter;

import android.graphics.drawable.Drawable;

/**
 * An installed game as the lists show it.
 */
public class AppItem {
    public Drawable icon;
    public String label;
    public String packageName;
    /** Already among the home screen's games. */
    public boolean recent;
}
