/*
 * Exercises the panic screens as guard 101 uses them, against the shared GuardService, and checks
 * views, dialogs, started intents and what the service recorded. setUp resets the service, grants
 * location, and stores an available guard in preferences so HomeActivity opens logged in. The
 * panics tab is reached through tab 2 of HomeActivity. Its two buttons open PanicRequestsFragment
 * as a child fragment, whose rows open an options dialog or the profile. The profile is built from
 * the oldest pending panic, fetched straight through PanicsController. From it the tests open
 * tracking, chat and the incident report, whose fields end up among the service's stored reports.
 */
package com.it.vipguardapp.ui.panics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.Replies;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.data.rest.panics.AlertsHelper;
import com.it.vipguardapp.data.rest.panics.PanicsController;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.location.LocationUpdateService;
import com.it.vipguardapp.support.customviews.PlacesEditText;
import com.it.vipguardapp.ui.home.HomeActivity;
import com.it.vipguardapp.ui.home.PanicsManagementFragment;
import com.it.vipguardapp.ui.panics.panicalerts.PanicRequestsFragment;
import com.yinglan.alphatabs.AlphaTabsIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import guardservice.GuardService;

/**
 * The panic jobs as a guard runs them against the replacement: the panics tab, the pending and
 * accepted request lists with their options, the panic profile, tracking and the incident report.
 */
@RunWith(RobolectricTestRunner.class)
public class PanicJobsTest {

    /**
     * One service for the whole class, created once. setUp resets it so each test starts from the
     * same data.
     */
    private static final GuardService SERVICE = GuardService.start();
    private static final String GUARD = "101";
    /**
     * Read when the test object is made. Every test uses it for preferences, permissions and
     * system services.
     */
    private final App mApp = App.getInstance();

    @Before
    public void setUp() {
        SERVICE.reset();
        // Gives every media source a 1000 ms length with no preparation delay, so Robolectric's
        // media player accepts it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Stored before any activity is built, so HomeActivity and the panic screens read this
        // guard from preferences.
        GuardResponse guard = new GuardResponse();
        guard.setGuardId(GUARD);
        guard.setFullName("Demo Guard");
        guard.setDialCode("27");
        guard.setMobileNumber("821110000");
        guard.setGuardAvailable(true);
        mApp.getPrefs().setGuard(guard);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private PanicsManagementFragment panicsTab() {
        // Builds a new HomeActivity on each call. Tab index 2 is the one whose container then
        // holds PanicsManagementFragment.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((AlphaTabsIndicator) home.findViewById(R.id.atiHome)).getTabView(2).performClick();
        idle();
        return (PanicsManagementFragment) home.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    /**
     * Taps a list button of the panics tab; the list asks for its first page a second later.
     */
    private PanicRequestsFragment openList(PanicsManagementFragment tab, int button) {
        tab.requireView().findViewById(button).performClick();
        // 1100 ms clears the one-second delay with a margin, so the first page request is made
        // before the caller waits on the list.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Null when the button opened no list, which the offline check relies on.
        return (PanicRequestsFragment) tab.getChildFragmentManager().findFragmentByTag(PanicRequestsFragment.TAG);
    }

    /**
     * A row as shown once the list has laid out its last change.
     */
    private static View row(RecyclerView list, int position) {
        // Lets pending adapter changes and layout run. Without a laid-out holder at that position,
        // findViewHolderForAdapterPosition returns null and the call fails.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Panic 507 of Thabo Nkosi (client 201), the oldest pending one, as the server lists it.
     */
    private static PanicRequest oldestPending() {
        Replies<List<PanicRequest>> page = new Replies<>();
        // Asks for status "2" and page 1, as the pending list does. await() returns once the reply
        // is in, and the first entry is the panic the profile tests use.
        new PanicsController().requestPanicRequests(GUARD, "2", 1, page);
        return page.await().result.get(0);
    }

    private PanicProfileActivity profile() {
        Intent intent = new Intent(mApp, PanicProfileActivity.class)
                .putExtras(PanicProfileFragment.buildArgs(oldestPending()));
        return Robolectric.buildActivity(PanicProfileActivity.class, intent).setup().get();
    }

    @Test
    public void panicsTabShowsTheGuardAndOpensBothListsOnlyOnline() {
        PanicsManagementFragment tab = panicsTab();
        View view = tab.requireView();
        assertEquals("Demo Guard", text(view, R.id.tvGuardName));
        // The tab shows the mobile number alone, without the dial code.
        assertEquals("821110000", text(view, R.id.tvCompleteMobileNumber));

        PanicRequestsFragment pending = openList(tab, R.id.btPendingPanicRequests);
        assertEquals("Pending Panic Requests", text(pending.requireView(), R.id.tvCustomToolbar));
        // Back closes each list so that the next button opens a fresh one.
        pending.requireView().findViewById(R.id.ibtBack).performClick();
        idle();
        PanicRequestsFragment accepted = openList(tab, R.id.btAcceptedPanicRequests);
        assertEquals("Panic Alerts", text(accepted.requireView(), R.id.tvCustomToolbar));
        accepted.requireView().findViewById(R.id.ibtBack).performClick();
        idle();

        // With no network, the pending button opens nothing and only shows a toast.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(openList(tab, R.id.btPendingPanicRequests));
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingListPagesAndItsOptionsAcceptRejectViewAndClose() {
        PanicRequestsFragment pending = openList(panicsTab(), R.id.btPendingPanicRequests);
        RecyclerView list = pending.requireView().findViewById(R.id.rvPendingRequests);
        // The first page has at least five rows. Scrolling to row 4 makes the list fetch the next
        // page, giving seven in all.
        Replies.waitFor(() -> list.getAdapter().getItemCount() >= 5);
        list.scrollToPosition(4);
        Replies.waitFor(() -> list.getAdapter().getItemCount() == 7);
        list.scrollToPosition(0);
        assertEquals("Pieter van Wyk", text(row(list, 1), R.id.tvUserName));

        // Tapping a row opens its options dialog. Accepting dismisses it, removes the row and sets
        // the panic's status to "3" on the server.
        row(list, 0).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.btAcceptPanicRequest).performClick();
        Replies.waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertTrue(shadowOf(options).hasBeenDismissed());
        assertEquals("3", SERVICE.panicStatus(GUARD, "507"));
        assertEquals("Accepted", ShadowToast.getTextOfLatestToast());

        // Row 0 is now the next panic, 506. Rejecting it sets status "1" and removes it as well.
        row(list, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btRejectPanicRequest).performClick();
        Replies.waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("1", SERVICE.panicStatus(GUARD, "506"));
        assertEquals("Request rejected", ShadowToast.getTextOfLatestToast());

        row(list, 0).performClick();
        // View profile opens PanicProfileActivity for a result from the host activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btViewProfile).performClick();
        ShadowActivity host = shadowOf(pending.requireActivity());
        Intent profile = host.getNextStartedActivityForResult().intent;
        assertEquals(PanicProfileActivity.class.getName(), profile.getComponent().getClassName());

        row(list, 0).performClick();
        options = ShadowDialog.getLatestDialog();
        // Closing the dialog changes nothing: 505 keeps status "2" and no activity starts.
        options.findViewById(R.id.ivCloseBtn).performClick();
        assertFalse(options.isShowing());
        assertEquals("2", SERVICE.panicStatus(GUARD, "505"));
        assertNull(host.getNextStartedActivityForResult());
    }

    @Test
    public void acceptedListShowsNoDataUntilAPanicIsAcceptedThenOpensItsProfile() {
        PanicsManagementFragment tab = panicsTab();
        PanicRequestsFragment accepted = openList(tab, R.id.btAcceptedPanicRequests);
        View noData = accepted.requireView().findViewById(R.id.tvNoDataFound);
        // With nothing accepted yet, the list shows its no-data text.
        Replies.waitFor(() -> noData.getVisibility() == View.VISIBLE);
        accepted.requireView().findViewById(R.id.ibtBack).performClick();
        idle();

        Replies<String> accept = new Replies<>();
        // Accepted through the controller directly, outside the UI, so the reopened list has to
        // fetch it from the server.
        new PanicsController().updatePanicRequest(GUARD, "503", "3", accept);
        assertTrue(accept.await().succeeded);
        accepted = openList(tab, R.id.btAcceptedPanicRequests);
        RecyclerView list = accepted.requireView().findViewById(R.id.rvPendingRequests);
        Replies.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, accepted.requireView().findViewById(R.id.tvNoDataFound).getVisibility());

        // On the accepted list a row opens the profile directly, with no options dialog.
        row(list, 0).performClick();
        Intent profile = shadowOf(accepted.requireActivity()).getNextStartedActivityForResult().intent;
        PanicProfileActivity opened = Robolectric.buildActivity(PanicProfileActivity.class, profile).setup().get();
        assertEquals("Pieter van Wyk", text(opened.findViewById(android.R.id.content), R.id.tvFullName));
    }

    @Test
    public void panicProfileShowsTheClientCallsChatsTracksAndGoesBack() {
        PanicProfileActivity activity = profile();
        View view = activity.findViewById(android.R.id.content);
        assertEquals("Thabo Nkosi", text(view, R.id.tvFullName));
        assertEquals("27", text(view, R.id.tvDialCode));
        assertEquals("831234567", text(view, R.id.tvMobileNumber));
        assertEquals("thabo@example.com", text(view, R.id.tvEmailAddress));
        assertEquals("Andries Street, Kensington", text(view, R.id.tvAddress));

        // Calling first asks for CALL_PHONE. The test grants it and feeds the grant back, after
        // which the call intent starts.
        view.findViewById(R.id.ivCallPanicBtn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is dialled with a leading 0 and without the dial code.
        assertEquals("tel:0831234567", call.getDataString());

        view.findViewById(R.id.ivChatBtn).performClick();
        idle();
        Fragment profile = activity.getSupportFragmentManager().findFragmentByTag(PanicProfileFragment.TAG);
        // The chat fragment sits in the profile fragment's child manager, so it is found through
        // the profile.
        Fragment chat = profile.getChildFragmentManager().findFragmentByTag(PanicChatFragment.TAG);
        WebView page = chat.requireView().findViewById(R.id.wvChat);
        // The chat page is loaded for the panic's client id.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("client_id=201"));
        chat.requireView().findViewById(R.id.ibtBack).performClick();
        idle();

        view.findViewById(R.id.ibtPanicTracking).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PanicTrackingFragment.TAG));

        view.findViewById(R.id.ibtBack).performClick();
        // Back from the profile finishes it with RESULT_CANCELED, since no report came back.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void trackingRoutesToTheClientAndASubmittedReportClosesItWithTheProfile() {
        // A known current location gives tracking a starting point for the route.
        mApp.getPrefs().setCurrentLocationSync(-26.2041, 28.0473, "South Africa", "Johannesburg CBD");
        PanicProfileActivity activity = profile();
        activity.findViewById(R.id.ibtPanicTracking).performClick();
        idle();
        Fragment tracking = activity.getSupportFragmentManager().findFragmentByTag(PanicTrackingFragment.TAG);
        View view = tracking.requireView();
        assertEquals("Thabo Nkosi", text(view, R.id.tvUserName));
        // The destination shows a placeholder until a route answer arrives.
        assertEquals("Getting info…", text(view, R.id.tvDestination));

        // The route is asked for on the worker thread once the alerts are known, every 5 s.
        Replies.waitFor(() -> AlertsHelper.getALERT("507") != null);
        // Five seconds of looper time let the periodic route request run, and its answer replaces
        // the distance placeholder.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Replies.waitFor(() -> !text(view, R.id.tvDistance).equals("Getting info…"));
        // The destination then shows the client's coordinates, and the distance is given in
        // minutes.
        assertTrue(text(view, R.id.tvDestination).startsWith("26.17150 S 28.12130 E"));
        assertTrue(text(view, R.id.tvDistance).matches("\\d+ mins? away"));

        // With GPS off, the location button starts LocationUpdateService and shows a dialog whose
        // positive button opens the location settings.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        view.findViewById(R.id.ivLocationBtn).performClick();
        assertEquals(LocationUpdateService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        view.findViewById(R.id.btSubmitReport).performClick();
        // The report form opens for a result and carries the panic id.
        Intent report = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IncidentReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("507", report.getStringExtra("panic_id"));
        // RESULT_OK from the report closes tracking and finishes the profile with RESULT_OK too.
        shadowOf(activity).receiveResult(report, Activity.RESULT_OK, null);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PanicTrackingFragment.TAG));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void incidentReportRequiresEveryFieldThenEmailsAndSubmitsThem() {
        PanicProfileActivity profile = profile();
        // Opens the form from the profile with request code 1.
        IncidentReportActivity.startForResult(profile, "507", 1);
        Intent opened = shadowOf(profile).getNextStartedActivityForResult().intent;
        IncidentReportActivity form = Robolectric.buildActivity(IncidentReportActivity.class, opened).setup().get();
        form.findViewById(R.id.submitReportBtn).performClick();
        // While any field is empty, submit only shows a toast.
        assertEquals("All fields are required", ShadowToast.getTextOfLatestToast());

        // The date field opens a date picker, and confirming it opens a time picker. Both values
        // end up in one field as year-month-day hour:minute.
        form.findViewById(R.id.dateTimeOfIncidentInput).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2024-01-15 10:30", text(form.getWindow().getDecorView(), R.id.dateTimeOfIncidentInput));
        // The starting time field takes only a time, shown as a two-digit hour and minute.
        form.findViewById(R.id.startingTimeInput).performClick();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("09:05", text(form.getWindow().getDecorView(), R.id.startingTimeInput));

        PlacesEditText place = form.findViewById(R.id.locIncidentAddressInput);
        // The places field looks up suggestions after a short delay. One query finds a single
        // match, a second finds none, and then the first match's text is put back.
        place.setText("Jan Smuts");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        Replies.waitFor(() -> place.getAdapter().getCount() == 1);
        String found = place.getAdapter().getItem(0).toString();
        place.setText("Nowhere");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        Replies.waitFor(() -> place.getAdapter().getCount() == 0);
        place.setText(found);

        List<EditText> fields = new ArrayList<>();
        collect(form.findViewById(android.R.id.content), fields);
        // The form holds 28 editable fields.
        assertEquals(28, fields.size());
        for (EditText field : fields) {
            if (field.getText().toString().isEmpty()) {
                // Each empty field gets its own resource entry name, so every value is distinct
                // and can be traced among the stored values.
                field.setText(form.getResources().getResourceEntryName(field.getId()));
            }
        }

        form.findViewById(R.id.emailReportBtn).performClick();
        // The email button starts a chooser, and the mail intent itself is the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Date and Time of Incident : 2024-01-15 10:30\n"));

        form.findViewById(R.id.submitReportBtn).performClick();
        // The submit goes over the network, so this waits until its confirmation dialog is the
        // latest one.
        Replies.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Incident report submitted", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // First stored report. The place field stores the full text of the chosen suggestion.
        Map<String, String> stored = SERVICE.incidentReports().get(0);
        assertEquals("507", stored.get("panic_id"));
        assertEquals(GUARD, stored.get("guard_id"));
        assertEquals("2024-01-15 10:30", stored.get("incident_date_time"));
        assertEquals("09:05", stored.get("starting_time"));
        assertEquals("14 Jan Smuts Avenue, Rosebank", stored.get("incident_location"));
        assertEquals("anyInjuryInput", stored.get("client_vehicle_damage"));
        // Every field's value must appear among the stored values, so no field is dropped.
        for (EditText field : fields) {
            assertTrue(stored.containsValue(field.getText().toString()));
        }
        // Confirming the dialog finishes the form with RESULT_OK.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // A form that the system closes while it sends shows no answer on the closed screen.
        ActivityController<IncidentReportActivity> again =
                Robolectric.buildActivity(IncidentReportActivity.class, opened).setup();
        List<EditText> refilled = new ArrayList<>();
        collect(again.get().findViewById(android.R.id.content), refilled);
        refilled.forEach(field -> field.setText(form.getResources().getResourceEntryName(field.getId())));
        // Submits and then destroys the activity at once, before the answer can arrive.
        again.get().findViewById(R.id.submitReportBtn).performClick();
        again.pause().stop().destroy();
        // Waits one second of real time for the late answer. The latest dialog must still be the
        // earlier confirmation.
        long answered = System.currentTimeMillis() + 1000;
        Replies.waitFor(() -> System.currentTimeMillis() > answered);
        assertSame(done, ShadowDialog.getLatestDialog());
    }

    /**
     * Walks the tree depth first and collects every EditText. Views that are neither EditText nor
     * ViewGroup are skipped.
     */
    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
