package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the Android system's part for the tests and the launcher: creates the services and
 * activities the program starts, and runs the main thread while the program's own threads work.
 */
public final class AppHost {
    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user's part before the program runs: the permissions it asks for are granted. */
    public static void grantPermissions() {
        if (Boolean.getBoolean("host.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        shadowOf(app()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        android.app.AppOpsManager ops = (android.app.AppOpsManager) app().getSystemService(android.content.Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                app().getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        allowBinding(cn.com.heaton.blelibrary.ble.BluetoothLeService.class);
    }

    /** Starts the program's three services as StartActivity does, after the permissions. */
    public static void startServices() throws Exception {
        grantPermissions();
        com.pelriren.geekgamer.application.GeekGamer.instance.startServices();
        startRequestedServices();
    }

    /** The phone turns to landscape, as a game does when it starts: the running overlay service hears it. */
    public static void turnToLandscape() {
        RuntimeEnvironment.setQualifiers("w800dp-h360dp-land");
        android.content.res.Configuration config = app().getResources().getConfiguration();
        com.pelriren.geekgamer.application.GeekGamer.instance.getFloatViewService().onConfigurationChanged(config);
    }

    /** The phone turns back to portrait, as when the game is left. */
    public static void turnToPortrait() {
        RuntimeEnvironment.setQualifiers("w360dp-h800dp-port");
        com.pelriren.geekgamer.application.GeekGamer.instance.getFloatViewService()
                .onConfigurationChanged(app().getResources().getConfiguration());
    }

    /** The number of key views the key-mapping view shows, or -1 while it is not shown. */
    public static int keysDrawn() {
        for (android.view.View root : overlays()) {
            if (root instanceof com.pelriren.geekgamer.widget.MyCanvasView) {
                return ((android.view.ViewGroup) root).getChildCount();
            }
        }
        return -1;
    }

    /** The overlay windows the program has added, newest last. */
    public static java.util.List<android.view.View> overlays() {
        android.view.WindowManager wm = (android.view.WindowManager) app().getSystemService(android.content.Context.WINDOW_SERVICE);
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    /** True once the key-mapping view holds a placed key with this icon. */
    public static boolean keyPlaced(String icon) {
        Object keyboard = com.pelriren.geekgamer.application.GeekGamer.instance.getFloatViewService().getKeyboardManager();
        java.util.Map<?, ?> marks = org.robolectric.util.ReflectionHelpers.getField(keyboard, "markViews");
        for (Object key : marks.keySet().toArray()) {
            if (icon.equals(((x2.KeyConfig) key).keyNameIcon)) {
                return true;
            }
        }
        return false;
    }

    /** True while an attached overlay shows this text. */
    public static boolean overlayShows(String text) {
        for (android.view.View root : overlays()) {
            StringBuilder out = new StringBuilder();
            collect(root, out);
            if (out.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The attached overlay view with this id, or null. */
    public static android.view.View overlayView(int id) {
        for (android.view.View root : overlays()) {
            android.view.View v = root.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Lets bindService reach the given service, created the way the system creates it. */
    public static void allowBinding(Class<? extends Service> cls) {
        Intent intent = new Intent(app(), cls);
        Service service = Robolectric.buildService(cls, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), cls), service.onBind(intent));
    }

    /** Creates and starts every service the program asked the system to start. */
    @SuppressWarnings("unchecked")
    public static void startRequestedServices() throws Exception {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the main looper until the condition holds, starting requested services on the way. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            startRequestedServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The texts the activity's window shows, in layout order. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    /** The texts the newest dialog shows while it is showing, or "". */
    public static String dialogShown() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? screenOf(d) : "";
    }

    /** The texts a dialog shows. */
    public static String screenOf(android.app.Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    private static void collect(android.view.View view, StringBuilder out) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(" | ").append(text);
            }
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Starts the activity the given one launched, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }
}
