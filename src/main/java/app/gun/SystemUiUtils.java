/*
 * Hides the navigation bar in sticky immersive mode and keeps it hidden: keepImmersiveMode
 * reapplies the flags each time the system clears them.
 */
package app.gun;

import android.view.View;

public class SystemUiUtils {
    public static void setImmersiveMode(View decorView){
        // IMMERSIVE_STICKY lets a swipe show the bars only for a short time, and they hide again
        // without this app clearing any flag.
        int uiFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiFlag);

    }

    /**
     * 保持沉浸式模式相应
     * @param view
     */
    public static void keepImmersiveMode(View view){
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A visibility of 0 means every flag was cleared and the bars are showing, so the
                // flags are set again; any other value is left alone.
                if(visibility == 0){
                    SystemUiUtils.setImmersiveMode(view);
                }
            }
        });
    }
}
