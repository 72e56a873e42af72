package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelriren.geekgamer.activity.StartActivity;
import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import config.AppConfig;

/**
 * The launcher: Robolectric plays the phone. It starts the program as the launcher icon does,
 * with the stand-ins running, lets it run its own course, acts as the user where the program
 * waits for one, and prints what the screen shows at each step.
 * Run with: mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private static void show(String step, Activity activity) {
        System.out.println("== " + step + " (" + activity.getClass().getSimpleName() + "): " + AppHost.screen(activity));
    }

    @Test
    public void run() throws Exception {
        try (Stage stage = new Stage()) {
            AppHost.grantPermissions();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(AppHost.app(), StartActivity.class);
            ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, launch).setup();
            show("start", start.get());

            Intent consentIntent = shadowOf(start.get()).getNextStartedActivity();
            ActivityController<Activity> consent = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(consentIntent.getComponent().getClassName()), consentIntent).setup();
            show("privacy consent", consent.get());
            consent.get().findViewById(R.id.tv_privacy_agree).performClick();
            start.pause();
            shadowOf(start.get()).receiveResult(consentIntent, shadowOf(consent.get()).getResultCode(), null);
            start.resume();

            // The user answers the battery prompt when it shows.
            AppHost.runUntil(() -> start.get().findViewById(R.id.location_confire_view).getVisibility() == View.VISIBLE
                    || shadowOf(start.get()).peekNextStartedActivity() != null, 15000);
            if (start.get().findViewById(R.id.location_confire_view).getVisibility() == View.VISIBLE) {
                show("battery prompt", start.get());
                start.get().findViewById(R.id.bt_prompt_allow).performClick();
            }
            AppHost.runUntil(() -> shadowOf(start.get()).peekNextStartedActivity() != null, 15000);
            ActivityController<Activity> home = AppHost.follow(start.get());
            AppHost.runUntil(() -> AppConfig.bleConnected, 20000);
            AppHost.runUntil(() -> false, 2000);
            show("home", home.get());
            System.out.println("== controller frames received: " + stage.controller.received.size()
                    + ", AI process linked: " + stage.ai.linked());
        }
    }
}
