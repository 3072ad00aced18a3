/*
 * Drives the launch screen under Robolectric, with location permission already granted, and checks
 * where it sends the user. Each test resets the shared GuardService, runs SplashActivity, takes
 * the activity it started, and builds that activity from the same intent to check its first
 * fragment. With no guard in preferences the next screen is LoginActivity showing LoginFragment.
 * With a guard stored beforehand it is HomeActivity showing HomeFragment.
 */
package com.it.vipguardapp.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.ui.home.HomeActivity;
import com.it.vipguardapp.ui.home.HomeFragment;
import com.it.vipguardapp.ui.login.LoginActivity;
import com.it.vipguardapp.ui.login.LoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import guardservice.GuardService;

/**
 * The app's start: SplashActivity, with location permission granted, opens login on a new install
 * and home for a guard logged in before.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // start() is called in every setUp here and in the other tests, so reset() clears whatever
        // a previous test left behind.
        GuardService.start().reset();
        // Robolectric's media player plays any source it is told about.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Granted before the splash is built, so the splash finds the permission already held when
        // it decides where to go.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private Intent startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper clock by 100 ms so that work the splash posted, delayed up to
        // then, runs before the finish check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        // Null if nothing was started, which makes the callers' getComponent() fail the test.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void newInstallOpensTheLoginForm() {
        Intent next = startSplash();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.getSupportFragmentManager().findFragmentById(786) instanceof LoginFragment);
        assertNotNull(login.findViewById(R.id.etEmailAddress));
        assertTrue(login.findViewById(R.id.btLogin).isShown());
    }

    @Test
    public void aStoredGuardOpensHomeOnTheHomeTab() {
        GuardResponse guard = new GuardResponse();
        guard.setGuardId("101");
        guard.setFullName("Demo Guard");
        // Stored before startSplash(), so the splash already finds a guard and routes to home
        // instead of login.
        App.getInstance().getPrefs().setGuard(guard);

        Intent next = startSplash();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof HomeFragment);
    }
}
