/*
 * Robolectric tests that drive the app's background work through the same entry points Android
 * uses: LocationUpdateService is started from the intent it asks for, the boot receiver gets
 * broadcasts, MsgService gets RemoteMessages whose notifications are then tapped into
 * SplashActivity and HomeActivity, and DeleteTokenTask is executed twice. One GuardService serves
 * the app's requests for the whole class and is reset before each test, so its guard records show
 * what the app sent. Work that finishes on other threads is awaited with Replies.waitFor, which
 * keeps the main looper running while it polls.
 */
package com.it.vipguardapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.firebase.DeleteTokenTask;
import com.it.vipguardapp.firebase.MsgService;
import com.it.vipguardapp.location.DeviceBootReceiver;
import com.it.vipguardapp.location.LocationUpdateService;
import com.it.vipguardapp.ui.home.ControlRoomChatFragment;
import com.it.vipguardapp.ui.home.HomeActivity;
import com.it.vipguardapp.ui.home.HomeFragment;
import com.it.vipguardapp.ui.launcher.SplashActivity;
import com.it.vipguardapp.ui.login.LoginActivity;
import com.it.vipguardapp.ui.panics.PanicChatFragment;
import com.yinglan.alphatabs.AlphaTabsIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import guardservice.GuardService;

/**
 * The background jobs as Android runs them: the location service, the boot receiver, the FCM
 * token and messages (handed to MsgService as FCM would), launch from a notification, and token
 * deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Started once, when the class loads; setUp resets it so each test begins from the same guard
     * records and chats.
     */
    private static final GuardService SERVICE = GuardService.start();
    /**
     * Tests read its Prefs and shadow its system services, permissions and started services.
     */
    private final App mApp = App.getInstance();
    /**
     * Counts LocationUpdateEvents while the test is registered on the default EventBus; the GPS
     * test expects exactly one for its one fix.
     */
    private final AtomicInteger mLocationEvents = new AtomicInteger();

    /**
     * The host's geocoder, answering with one street address.
     */
    @Implements(Geocoder.class)
    public static class ShadowStreetGeocoder {
        /**
         * When set, a geocode counts it down once and waits for the rest, as on a slow network.
         */
        static volatile CountDownLatch sSlowNetwork;
        /**
         * Becomes true if a geocode waited the full five seconds without the latch reaching zero;
         * |= keeps a timeout from an earlier call.
         */
        static volatile boolean sTimedOut;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
                throws InterruptedException {
            // The latch is read once into a local, so a test clearing the static field during the
            // call cannot cause a null dereference.
            CountDownLatch network = sSlowNetwork;
            if (network != null) {
                network.countDown();
                // Counting down first lets the test see that the geocode has started; the wait
                // then holds it until the test, or a second geocode, releases the latch.
                sTimedOut |= !network.await(5, TimeUnit.SECONDS);
            }
            // Every fix gets this same UK-locale address, so the address line and country asserted
            // in Prefs and in the guard record come from here.
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, "12 Main Road, Johannesburg");
            address.setCountryName("South Africa");
            return List.of(address);
        }
    }

    /**
     * Runs before each test, so every test starts with fresh service records and location
     * permission granted.
     */
    @Before
    public void setUp() {
        SERVICE.reset();
        // Robolectric's MediaPlayer shadow needs info for any data source it is given; each source
        // is reported as 1000 ms long, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Fine and coarse location are both granted here; the notification test later denies fine
        // location itself.
        grantLocation();
    }

    private void grantLocation() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Saving a guard in Prefs is what makes the app count as logged in, as PrefsTest shows; the
     * availability flag decides whether boot starts the location service and whether stop() really
     * stops it.
     */
    private void logIn(boolean available) {
        GuardResponse guard = new GuardResponse();
        guard.setGuardId("101");
        guard.setFullName("Demo Guard");
        guard.setMobileNumber("821110000");
        guard.setGuardAvailable(available);
        mApp.getPrefs().setGuard(guard);
    }

    /**
     * Runs only the main-looper tasks that are already due; work on other threads has to be
     * awaited with Replies.waitFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Subscribe
    public void onLocationUpdate(LocationUpdateService.LocationUpdateEvent event) {
        mLocationEvents.incrementAndGet();
    }

    /**
     * LocationUpdateService.start only asks the context to start the service, and Robolectric
     * records that intent without creating anything, so the service is built from the recorded
     * intent and given onCreate and one onStartCommand here.
     */
    private LocationUpdateService startLocationService() {
        LocationUpdateService.start(mApp);
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    @Config(shadows = ShadowStreetGeocoder.class)
    public void theLocationServiceSyncsEachGpsFixAndStopsOnlyWhenTheGuardIsUnavailable() {
        logIn(true);
        EventBus.getDefault().register(this);
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // A fused answer without a fix would retry and sync the network provider's last position;
        // here the fused provider never answers, so only the GPS fix below is synced.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                new Location(LocationManager.NETWORK_PROVIDER));
        // The GPS fix simulated below is the only location the fused path gets, so exactly one
        // sync is expected.
        LocationUpdateService service = startLocationService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service runs in the foreground with its notification on the "s-g" channel.
        assertEquals("s-g", notification.getChannelId());

        // One GPS fix at one second of elapsed time; the shadow hands it to the listeners the
        // service registered.
        shadowOf(locationManager).simulateLocation(fix(-26.2, 28.04, 1));
        // The sync runs off the main thread, so the test polls until the control room id from the
        // service's reply shows up in Prefs.
        Replies.waitFor(() -> "900".equals(mApp.getPrefs().getControlRoomInfo().getControlRoomId()));
        assertEquals(-26.2, mApp.getPrefs().getCurrentPosLat(), 1e-9);
        assertEquals("South Africa", mApp.getPrefs().getCurrentCountry());
        assertEquals("12 Main Road, Johannesburg", mApp.getPrefs().getCurrentAddress());
        // Exactly one event: the network provider's last position set earlier was never synced.
        assertEquals(1, mLocationEvents.get());
        // The guard record holds the latitude as a string and the geocoded address, so the geocode
        // finished before the sync was sent.
        assertEquals("-26.2", SERVICE.guard("101").get("guard_lat"));
        assertEquals("12 Main Road, Johannesburg", SERVICE.guard("101").get("guard_address"));

        // While the guard is still available, stop() leaves the service running.
        LocationUpdateService.stop();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Once availability is false, stop() makes the service stop itself, leave the foreground
        // and drop every location listener.
        mApp.getPrefs().updateGuardAvailablity(false);
        LocationUpdateService.stop();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // The default EventBus lives across tests, so the subscriber is removed before this test
        // ends.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds a GPS-provider fix whose elapsed-realtime stamp is the given second in nanoseconds,
     * so a later second gives a newer fix.
     */
    private static Location fix(double latitude, double longitude, long second) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(second));
        return fix;
    }

    @Test
    @Config(shadows = ShadowStreetGeocoder.class)
    public void aNewFixIsTakenWhileAnEarlierOneIsStillBeingGeocoded() {
        logIn(true);
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        startLocationService();
        // Two counts: the first geocode takes one and blocks; the second count is left for the
        // second geocode or for the test.
        CountDownLatch network = new CountDownLatch(2);
        ShadowStreetGeocoder.sSlowNetwork = network;
        shadowOf(locationManager).simulateLocation(fix(-26.2, 28.04, 1));
        // From here the first fix is being geocoded and is blocked on the latch.
        Replies.waitFor(() -> network.getCount() == 1);
        // The main thread takes the second fix at once, while the first is still being geocoded.
        shadowOf(locationManager).simulateLocation(fix(-25.7, 28.2, 3));
        // The main thread has to finish idling while the first geocode is still blocked; if the
        // fix were handled on the main thread, idle would wait out the five seconds and sTimedOut
        // would turn true.
        idle();
        assertFalse(ShadowStreetGeocoder.sTimedOut);
        // Releases the first geocode if the second one has not already done so; on a latch already
        // at zero this does nothing.
        network.countDown();
        // The newer fix's latitude has to be what finally reaches the guard record.
        Replies.waitFor(() -> "-25.7".equals(SERVICE.guard("101").get("guard_lat")));
        // Cleared so later geocodes in this JVM do not block on a used latch.
        ShadowStreetGeocoder.sSlowNetwork = null;
        // Set to unavailable first, because stop() keeps the service running while the guard is
        // available.
        mApp.getPrefs().updateGuardAvailablity(false);
        LocationUpdateService.stop();
    }

    /**
     * Even while the guard is available, destroying the service has to remove its location
     * listeners and its EventBus registration.
     */
    @Test
    public void destroyingTheLocationServiceReleasesItWhileTheGuardIsAvailable() {
        logIn(true);
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        LocationUpdateService service = startLocationService();
        service.onDestroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(EventBus.getDefault().isRegistered(service));
    }

    @Test
    public void bootStartsTheLocationServiceOnlyForAnAvailableGuard() {
        // Built directly so the package-replaced intent can be handed to it without a broadcast.
        DeviceBootReceiver receiver = new DeviceBootReceiver();
        logIn(false);
        // An unavailable guard: after the boot broadcast has been delivered by idling, no service
        // start has been recorded.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(mApp).getNextStartedService());

        logIn(true);
        // With an available guard, a package-replaced intent still starts nothing; only the boot
        // broadcast below starts the service.
        receiver.onReceive(mApp, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(mApp).getNextStartedService());
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(LocationUpdateService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Starts the splash with the given intent and returns the screen its redirect opens.
     */
    private static Intent redirect(Intent intent) {
        // setup takes the splash through create, start and resume; the clock is then advanced by
        // 100 ms so a redirect posted with a delay of up to that much runs, and the splash must
        // have finished.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void theFcmTokenIsSentAtRegistrationAndLoginAndKeptAtLogout() {
        // The token arrives before any guard exists, so it is only kept in Prefs until
        // registration sends it.
        Robolectric.buildService(MsgService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", mApp.getPrefs().getFcmToken());

        LoginActivity register = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        View screen = register.getWindow().getDecorView();
        screen.findViewById(R.id.btCreateOne).performClick();
        idle();
        type(screen, R.id.etFullName, "Sipho Mokoena");
        type(screen, R.id.etEmailAddress, "sipho@example.com");
        type(screen, R.id.etMobileNumber, "829998888");
        type(screen, R.id.etPassword, "secret12");
        ((CheckBox) screen.findViewById(R.id.cbAgreeTnC)).setChecked(true);
        screen.findViewById(R.id.btSignUp).performClick();
        // The phone-auth step logs a message under the PhoneAuthProvider tag; the test waits for
        // it and takes the digits after "code is" as the code to enter.
        Replies.waitFor(() -> !ShadowLog.getLogsForTag("PhoneAuthProvider").isEmpty());
        Matcher sms = Pattern.compile("code is (\\d+)").matcher(ShadowLog.getLogsForTag("PhoneAuthProvider").get(0).msg);
        assertTrue(sms.find());
        // The code goes into the most recent dialog, which is the one with the tietOTP field.
        Dialog otp = ShadowDialog.getLatestDialog();
        ((EditText) otp.findViewById(R.id.tietOTP)).setText(sms.group(1));
        otp.findViewById(R.id.btVerify).performClick();
        Replies.waitFor(register::isFinishing);
        String guardId = mApp.getPrefs().getGuardId();
        // Registration sent the token kept since onNewToken to the guard's record.
        assertEquals("token-1", SERVICE.guard(guardId).get("fcm_token"));

        assertEquals(HomeActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());

        // The guard opens the app again and logs out from the account tab.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, redirect(null)).setup().get();
        idle();
        ((AlphaTabsIndicator) home.findViewById(R.id.atiHome)).getTabView(3).performClick();
        idle();
        home.findViewById(R.id.ibtLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Replies.waitFor(home::isFinishing);
        assertFalse(mApp.getPrefs().isLoggedIn());
        // Logout blanks the token in the service's record while Prefs keeps it, as nuke does in
        // PrefsTest, so the next login can send it again.
        assertEquals("", SERVICE.guard(guardId).get("fcm_token"));
        assertEquals("token-1", mApp.getPrefs().getFcmToken());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        type(login.getWindow().getDecorView(), R.id.etEmailAddress, "sipho@example.com");
        type(login.getWindow().getDecorView(), R.id.etPassword, "secret12");
        login.findViewById(R.id.btLogin).performClick();
        Replies.waitFor(login::isFinishing);
        // The login sends the kept token, so the record has it again.
        assertEquals("token-1", SERVICE.guard(guardId).get("fcm_token"));
    }

    /**
     * The data arguments are key, value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException; the gcm.n keys give the message a notification part, as
     * RemoteMessage reads it from its bundle.
     */
    private static RemoteMessage message(boolean withNotification, String... data) {
        Bundle bundle = new Bundle();
        if (withNotification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Panic");
            bundle.putString("gcm.n.body", "A client needs you");
        }
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /**
     * Pairs as message() takes them: index 5 is the sender id value and index 7 the sender_detail
     * JSON, which the notification test edits by index.
     */
    private static final String[] CLIENT_CHAT = {"type", "chat", "chat_type", "client", "sender_id", "201",
            "sender_detail", "{\"sender_id\":\"201\",\"fname\":\"Thabo Nkosi\",\"mobile\":\"831234567\",\"cov_picture\":\"\"}"};

    @Test
    public void aMessageWithANotificationPostsOneThatOpensTheSplashWithItsData() {
        MsgService msgService = Robolectric.buildService(MsgService.class).create().get();
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with data only and no notification part posts nothing.
        msgService.onMessageReceived(message(false, "type", "general"));
        assertEquals(0, shadowOf(manager).size());

        msgService.onMessageReceived(message(true, CLIENT_CHAT));
        // The notification for a client chat is found under id 201, the same as the message's
        // sender id.
        Notification notification = shadowOf(manager).getNotification(201);
        assertEquals("sg", notification.getChannelId());
        assertEquals("Panic", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The tap opens SplashActivity, carrying the message's data as extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("client", tap.getStringExtra("chat_type"));
        assertEquals(CLIENT_CHAT[7], tap.getStringExtra("sender_detail"));

        // A second sender's notification keeps the first one's tap on its own sender.
        String[] other = CLIENT_CHAT.clone();
        // Index 5 is the sender id and index 7 its detail JSON, both changed to 202.
        other[5] = "202";
        other[7] = other[7].replace("201", "202");
        msgService.onMessageReceived(message(true, other));
        // The first notification's pending intent still holds its own sender's detail after the
        // second one is posted.
        assertEquals(CLIENT_CHAT[7], shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("sender_detail"));
        tap = shadowOf(shadowOf(manager).getNotification(202).contentIntent).getSavedIntent();
        assertEquals(other[7], tap.getStringExtra("sender_detail"));

        msgService.onMessageReceived(message(true, "type", "general"));
        // Three notifications remain: the general message did not replace either chat
        // notification.
        assertEquals(3, shadowOf(manager).size());
    }

    /**
     * Posts the message's notification and opens the splash with its tap intent, then builds
     * HomeActivity from the intent the splash started. cancelAll runs so the next call's get(0)
     * finds its own notification. A PanicChatFragment found by its tag is returned first;
     * otherwise the fragment in flContainer is returned.
     */
    private Fragment launchHomeFrom(String... data) {
        MsgService msgService = Robolectric.buildService(MsgService.class).create().get();
        msgService.onMessageReceived(message(true, data));
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertTrue(splash.isFinishing());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        idle();
        manager.cancelAll();
        Fragment chat = home.getSupportFragmentManager().findFragmentByTag(PanicChatFragment.TAG);
        return chat != null ? chat : home.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    @Test
    public void aTappedNotificationOpensHomeOnTheScreenItNames() {
        logIn(true);
        // A general message opens the home screen, and a control-room chat opens its chat.
        assertTrue(launchHomeFrom("type", "general") instanceof HomeFragment);
        assertTrue(launchHomeFrom("type", "chat", "chat_type", "controlroom") instanceof ControlRoomChatFragment);
        Fragment chat = launchHomeFrom(CLIENT_CHAT);
        assertTrue(chat instanceof PanicChatFragment);
        // The client chat's arguments are taken from sender_id and the sender_detail JSON.
        assertEquals("201", chat.getArguments().getString("client_id"));
        assertEquals("Thabo Nkosi", chat.getArguments().getString("fname"));
        // A client chat that came without its sender's details still opens a client chat.
        assertTrue(launchHomeFrom("type", "chat", "chat_type", "client") instanceof PanicChatFragment);
    }

    @Test
    public void theLocationNotificationLeadsToTheRedirectAndWithoutPermissionDismissCloses() {
        // No guard is logged in, so tapping the location notification redirects to LoginActivity.
        LocationUpdateService service = startLocationService();
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), redirect(tap).getComponent().getClassName());

        // Without fine location, the splash shows a dialog; its negative button finishes the
        // splash without opening any screen.
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The started service is stopped at the end of the test.
        LocationUpdateService.stop();
    }

    @Test
    public void deletingTheTokenRunsInTheBackgroundAndASecondRequestCancelsTheFirst() throws Exception {
        // Android starts FirebaseInitProvider, as the merged manifest declares it, before the app.
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
        // Index 0 counts onStart calls and index 1 counts onComplete calls.
        int[] first = new int[2];
        int[] second = new int[2];
        DeleteTokenTask.execute(callbacks(first));
        DeleteTokenTask.execute(callbacks(second));
        // Both onStart calls happen inside execute, while the second deletion has not completed
        // yet, so the work runs in the background.
        assertEquals(1, first[0]);
        assertEquals(1, second[0]);
        assertEquals(0, second[1]);
        Replies.waitFor(() -> second[1] == 1);
        // Once the second request has completed, the first one has still not completed: the second
        // execute cancelled it.
        assertEquals(0, first[1]);
    }

    /**
     * Callbacks that only count their calls into the given array.
     */
    private static DeleteTokenTask.Callbacks callbacks(int[] calls) {
        return new DeleteTokenTask.Callbacks() {
            @Override
            public void onStart() {
                calls[0]++;
            }

            @Override
            public void onComplete() {
                calls[1]++;
            }
        };
    }
}
