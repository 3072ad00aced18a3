/*
 * Robolectric tests drive HomeActivity through its tabs, availability switch, panic alert list and
 * bottom sheet, control room badge, location prompts and exit dialog, against a GuardService
 * started once for the class and reset before each test. setUp clears EventBus state left by
 * earlier test classes, lets media players report a length, records the most recently created
 * player as mAlarm, grants location permissions and stores a demo guard with a location in prefs.
 * Each test opens the activity through open(), which sets mController for tearDown to pause, stop
 * and destroy. Changes made on the main thread are flushed with idle() or later(), and changes
 * that depend on the server are waited for with Replies.waitFor. answer() sets panic statuses on
 * the service before or during a test.
 */
package com.it.vipguardapp.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.Replies;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.data.rest.panics.PanicsController;
import com.it.vipguardapp.location.LocationUpdateService;
import com.it.vipguardapp.ui.panicnotifications.PanicAlertNotificationsFragment;
import com.it.vipguardapp.ui.panics.PanicProfileActivity;
import com.yinglan.alphatabs.AlphaTabsIndicator;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import guardservice.GuardService;

/**
 * The home tab's jobs, run from HomeActivity as the demo guard against the replacement of the
 * guard web service.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * Built once when the class loads, so every test shares it; setUp calls reset() at the start
     * of each test.
     */
    private static final GuardService SERVICE = GuardService.start();
    /**
     * The id stored in prefs as the signed-in guard, and the key used for every service lookup and
     * update here, so the two must stay equal.
     */
    private static final String GUARD = "101";

    private ActivityController<HomeActivity> mController;
    private HomeActivity mHome;
    /**
     * Assigned by the media player create listener in setUp; tests read it to see whether the
     * alert sound is playing.
     */
    private MediaPlayer mAlarm;

    @Before
    public void setUp() throws Exception {
        SERVICE.reset();
        // Screens that earlier test classes left open in this sandbox would still take the events.
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        // The keys are copied into a new list first, because unregister removes entries from the
        // same map and iterating it directly would throw ConcurrentModificationException.
        new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())
                .forEach(EventBus.getDefault()::unregister);
        // Stale sticky events would otherwise reach a fresh home tab, which reads its pending
        // count from a sticky event.
        EventBus.getDefault().removeAllStickyEvents();
        // A main-thread delivery that the end of an earlier test cut off leaves EventBus waiting
        // for it and holding back every later one; a message of its own lets it go on.
        Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
        poster.setAccessible(true);
        ((Handler) poster.get(EventBus.getDefault())).sendEmptyMessage(0);
        // Every data source reports a 1000 ms length and no preparation delay, so the alarm player
        // can be prepared and started under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mAlarm = player);
        // With both location permissions granted, the location paths run without a permission
        // prompt.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        GuardResponse guard = new GuardResponse();
        guard.setGuardId(GUARD);
        guard.setFullName("Demo Guard");
        // The guard starts available, so the availability switch opens checked.
        guard.setGuardAvailable(true);
        App.getInstance().getPrefs().setGuard(guard);
        App.getInstance().getPrefs().setCurrentLocationSync(-26.2, 28.05, "South Africa", "Marshalltown");
    }

    @After
    public void tearDown() {
        // mController stays null if a test fails before open() runs.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    private HomeFragment open() {
        // setup() takes the activity through create, start and resume, and idle() then runs the
        // fragment work that was posted, so HomeFragment is in the container by the time it is
        // cast.
        mController = Robolectric.buildActivity(HomeActivity.class).setup();
        mHome = mController.get();
        idle();
        return (HomeFragment) shown();
    }

    private Fragment shown() {
        return mHome.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    private AlphaTabsIndicator tabs() {
        return mHome.findViewById(R.id.atiHome);
    }

    private static void idle() {
        // Runs only tasks that are already due; it does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(int seconds) {
        // Moves the main looper clock forward, which fires delayed work such as the polls that the
        // tests wait on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Gives seeded panics a status for the guard through the app's own controller, as if the guard
     * had answered them elsewhere.
     */
    private static void answer(String status, int... panicIds) {
        PanicsController panics = new PanicsController();
        for (int id : panicIds) {
            Replies<String> reply = new Replies<>();
            // Uses the app's own PanicsController so the status reaches the service the same way
            // the app sends it.
            panics.updatePanicRequest(GUARD, String.valueOf(id), status, reply);
            // await() blocks until the reply comes back, and a failed update stops the test at
            // this assertion.
            assertTrue(reply.await().succeeded);
        }
    }

    private PanicAlertNotificationsFragment alertList() {
        return (PanicAlertNotificationsFragment) mHome.getSupportFragmentManager()
                .findFragmentByTag(PanicAlertNotificationsFragment.TAG);
    }

    /**
     * The row of the open alert list that shows this client, or null.
     */
    private View row(String name) {
        RecyclerView rows = alertList().getView().findViewById(R.id.rvPanicAlertNotifications);
        // Only rows the RecyclerView has laid out are children, so a client whose row is not laid
        // out gives null.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.tvUserName).equals(name)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theTabsSwitchScreensAndKeepTheOneShown() {
        assertNotNull(open());
        int[] labels = {R.string.label_tab_home, R.string.label_tab_chat, R.string.label_tab_panics,
                R.string.label_tab_account};
        for (int i = 0; i < labels.length; i++) {
            // Child 0 of each tab view is its label; child 1 is the badge used by the control room
            // test.
            TextView label = (TextView) tabs().getTabView(i).getChildAt(0);
            assertEquals(mHome.getString(labels[i]), label.getText().toString());
        }
        assertTrue(tabs().getTabView(0).isSelected());
        tabs().getTabView(1).performClick();
        idle();
        assertTrue(shown() instanceof ControlRoomChatFragment);
        tabs().getTabView(2).performClick();
        idle();
        assertTrue(shown() instanceof PanicsManagementFragment);
        tabs().getTabView(3).performClick();
        idle();
        Fragment account = shown();
        assertTrue(account instanceof AccountFragment);
        // Clicking the tab that is already selected must keep the same AccountFragment instance
        // rather than replace it.
        tabs().getTabView(3).performClick();
        idle();
        assertSame(account, shown());
        tabs().getTabView(0).performClick();
        idle();
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void theAvailabilityRowFlipsItOnTheServerAndOfflineLeavesIt() {
        View home = open().getView();
        SwitchCompat availability = home.findViewById(R.id.scGuardAvailability);
        assertTrue(availability.isChecked());
        home.findViewById(R.id.llGuardAvailabilityBtn).performClick();
        // The switch changes only after the server replies, so the test polls instead of idling.
        Replies.waitFor(() -> !availability.isChecked());
        assertEquals("0", SERVICE.guard(GUARD).get("is_available"));
        assertFalse(App.getInstance().getPrefs().isGuardAvailable());
        assertEquals(mHome.getString(R.string.msg_guard_availablity_off), ShadowToast.getTextOfLatestToast());

        // With no active network, a tap shows the internet toast and leaves both the switch and
        // the server value unchanged.
        shadowOf((ConnectivityManager) mHome.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.llGuardAvailabilityBtn).performClick();
        idle();
        assertEquals(mHome.getString(R.string.msg_internet_issue), ShadowToast.getTextOfLatestToast());
        assertFalse(availability.isChecked());
        assertEquals("0", SERVICE.guard(GUARD).get("is_available"));
    }

    @Test
    public void aPendingAlertShowsTheBadgeOpensTheListAndRingsUntilNoneIsPending() {
        // Status "1" is what the reject button stores and "3" is what accept stores, as the next
        // test checks. Panics 503 to 507 become rejected and 502 accepted, which leaves 501, Thabo
        // Nkosi's, as the only pending one, so the badge should read 1.
        answer("1", 503, 504, 505, 506, 507);
        answer("3", 502);
        open();
        Replies.waitFor(() -> alertList() != null && row("Thabo Nkosi") != null);
        View pending = row("Thabo Nkosi");
        assertEquals(mHome.getString(R.string.label_request_pending), text(pending, R.id.tvStatus));
        // The created time must look like yyyy-MM-dd HH:mm:ss, for example 2024-01-05 09:30:00.
        assertTrue(text(pending, R.id.tvCreatedAt).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(pending, R.id.tvDistance).endsWith(" away"));
        assertEquals(mHome.getString(R.string.label_request_accepted), text(row("Naledi Dlamini"), R.id.tvStatus));

        // Alerts that come while the list is closing open it again.
        alertList().getView().findViewById(R.id.ibtBack).performClick();
        // Called before the back click's work has been idled, so the list is asked for again while
        // it is still closing.
        mHome.displayPanicALertNotificationsPage();
        Replies.waitFor(() -> alertList() != null && row("Thabo Nkosi") != null);

        // The home tab shown again takes the pending count from the sticky event at once.
        tabs().getTabView(3).performClick();
        idle();
        tabs().getTabView(0).performClick();
        idle();
        TextView badge = shown().getView().findViewById(R.id.tvPendingPanicRequestsCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // A pending alert keeps the looping alarm playing.
        assertTrue(mAlarm.isPlaying());
        assertTrue(mAlarm.isLooping());

        // Rejecting 501 leaves nothing pending. The five seconds let the next poll see this, so
        // the badge hides, the row leaves, the alarm stops and the accepted row stays.
        answer("1", 501);
        later(5);
        Replies.waitFor(() -> badge.getVisibility() == View.GONE && row("Thabo Nkosi") == null);
        assertFalse(mAlarm.isPlaying());
        assertNotNull(row("Naledi Dlamini"));
    }

    @Test
    public void aRejectedAlertLeavesTheListAndAnAcceptedOneIsTracked() {
        // Unlike the previous test, 501 and 502 are both left pending here.
        answer("1", 503, 504, 505, 506, 507);
        HomeFragment home = open();
        View view = home.getView();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(view.findViewById(R.id.clUserDetails));
        Replies.waitFor(() -> alertList() != null && row("Thabo Nkosi") != null);
        // Tapping a row closes the list and expands the sheet for that client.
        row("Thabo Nkosi").performClick();
        idle();
        assertNull(alertList());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals("Thabo Nkosi", text(view, R.id.tvUserName));
        View accept = view.findViewById(R.id.btAcceptPanicRequest);
        assertEquals(View.VISIBLE, accept.getVisibility());
        view.findViewById(R.id.btRejectPanicRequest).performClick();
        Replies.waitFor(() -> mHome.getString(R.string.label_request_rejected).equals(ShadowToast.getTextOfLatestToast()));
        // Rejecting Thabo Nkosi stores "1" for panic 501.
        assertEquals("1", SERVICE.panicStatus(GUARD, "501"));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        // The next poll reopens the list with Naledi Dlamini's alert, which is still pending, and
        // no longer lists the rejected one.
        later(5);
        Replies.waitFor(() -> alertList() != null && row("Naledi Dlamini") != null);
        assertNull(row("Thabo Nkosi"));
        row("Naledi Dlamini").performClick();
        idle();
        // The accept button is the same view read before, now showing Naledi Dlamini in the sheet.
        accept.performClick();
        Replies.waitFor(() -> mHome.getString(R.string.label_request_accepted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", SERVICE.panicStatus(GUARD, "502"));
        TextView destination = view.findViewById(R.id.tvDestination);
        // The destination is filled in only after accept, so the test waits for it.
        Replies.waitFor(() -> destination.getText().toString().startsWith("26.10760 S 28.05670 E"));
        assertTrue(text(view, R.id.tvDistance).matches("\\d+ mins? away"));
        assertEquals(View.VISIBLE, destination.getVisibility());
        // Once an alert is accepted, the accept button hides and the directions button shows.
        assertEquals(View.GONE, accept.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ibtDirections).getVisibility());

        // The list opened from the bell is refreshed by the next poll, which finds the alert accepted.
        view.findViewById(R.id.ibtPanicAlertNotifications).performClick();
        idle();
        later(5);
        Replies.waitFor(() -> row("Naledi Dlamini") != null && text(row("Naledi Dlamini"), R.id.tvStatus)
                .equals(mHome.getString(R.string.label_request_accepted)));
        row("Naledi Dlamini").performClick();
        idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        Replies.waitFor(() -> destination.getText().toString().startsWith("26.10760 S 28.05670 E"));
        view.findViewById(R.id.ivPanic).performClick();
        // Tapping the client picture starts PanicProfileActivity.
        Intent profile = shadowOf(mHome).getNextStartedActivity();
        assertEquals(PanicProfileActivity.class.getName(), profile.getComponent().getClassName());
    }

    @Test
    public void theUnreadControlRoomCountIsPolledWhileResumed() {
        open();
        TextView chatBadge = (TextView) tabs().getTabView(1).getChildAt(1);
        // The unread count is read from the chat tab badge; the service starts with two unread
        // messages.
        Replies.waitFor(() -> chatBadge.getText().toString().equals("2"));
        SERVICE.receive(GUARD, null, "Report to the main gate");
        // Four seconds are enough to reach the next poll, which finds the third message.
        later(4);
        Replies.waitFor(() -> chatBadge.getText().toString().equals("3"));

        // While paused the poll does not run, so eight seconds later the badge still reads 3.
        mController.pause();
        SERVICE.receive(GUARD, null, "Call the control room");
        later(8);
        assertEquals("3", chatBadge.getText().toString());
        // Resuming fetches the count again, which picks up the message sent during the pause.
        mController.resume();
        Replies.waitFor(() -> chatBadge.getText().toString().equals("4"));
    }

    @Test
    public void theLocationButtonAsksToTurnLocationOnAndTheSatelliteRowWaitsForTheMap() {
        View home = open().getView();
        // Turning GPS off makes the location button ask the guard to enable location.
        shadowOf((LocationManager) mHome.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Cleared so that the next started service is the one this button starts, not the one
        // open() started.
        shadowOf(App.getInstance()).clearStartedServices();
        home.findViewById(R.id.ivLocationBtn).performClick();
        idle();
        assertEquals(LocationUpdateService.class.getName(),
                shadowOf(App.getInstance()).getNextStartedService().getComponent().getClassName());
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mHome.getString(R.string.msg_gps_network_not_enabled),
                text(ask.getWindow().getDecorView(), android.R.id.message));
        // The positive button opens the system location settings screen.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(mHome).getNextStartedActivity().getAction());

        // Play services are absent here, so the map never comes and the row leaves the switch.
        home.findViewById(R.id.llSatelliteViewBtn).performClick();
        // Without Play services the map never loads, so the satellite row must not turn the switch
        // on.
        assertFalse(((SwitchCompat) home.findViewById(R.id.swSatelliteView)).isChecked());
    }

    @Test
    public void backReturnsHomeThenYesStopsTheLocationServiceAndExits() {
        // The screen opens with the guard unavailable in prefs.
        App.getInstance().getPrefs().updateGuardAvailablity(false);
        open();
        // A real service is created from the intent open() sent and given a start command, so the
        // test can later check that it stopped itself.
        ServiceController<LocationUpdateService> service = Robolectric.buildService(LocationUpdateService.class,
                shadowOf(App.getInstance()).getNextStartedService()).create().startCommand(0, 1);
        tabs().getTabView(2).performClick();
        idle();
        // Back from another tab returns to the home tab instead of leaving.
        mHome.onBackPressed();
        idle();
        assertTrue(shown() instanceof HomeFragment);

        // Back on the home tab asks whether to exit.
        mHome.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mHome.getString(R.string.msg_exit_app), shadowOf(exit).getMessage().toString());
        // The negative button only dismisses the dialog, so the activity keeps running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(mHome.isFinishing());
        mHome.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mHome.isFinishing());
        // Confirming the exit both finishes the activity and makes the location service stop
        // itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
