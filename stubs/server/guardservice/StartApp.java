// Not part of the app: the start command. It launches the app the way Android does, with
// Robolectric as the host: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// (add -Dstart.login=true to start with the demo guard logged in before).
package guardservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.it.vipguardapp.App;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.data.rest.accounts.AccountController;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.firebase.MsgService;
import com.it.vipguardapp.ui.launcher.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the replacement web service on loopback, grants location permission, hands MsgService
 * its token as FCM would, starts SplashActivity, runs its looper and prints the screen that opened
 * with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GuardService.start();
        App app = App.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The host's media player plays any source, as a device's would play the alarm.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildService(MsgService.class).create().get().onNewToken("fcm-start-token");
        if (Boolean.getBoolean("start.login")) {
            logInDemoGuard(app);
        }

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        runLooper();
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            System.out.println("Screen: " + splash.getClass().getSimpleName());
            return;
        }
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        runLooper();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void logInDemoGuard(App app) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        new AccountController().requestLogin("guard@example.com", "guard123", app.getPrefs().getFcmToken(),
                new Request<GuardResponse>() {
                    @Override
                    public void onSuccess(GuardResponse result) {
                        app.getPrefs().setGuard(result);
                        done.countDown();
                    }

                    @Override
                    public void onFailure(boolean cancelled, boolean serverAnswered, String message) {
                        System.out.println("Login failed: " + message);
                        done.countDown();
                    }
                });
        while (done.getCount() > 0) {
            runLooper();
        }
    }

    private static void runLooper() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
