/*
 * Robolectric tests that run the app's controllers against a GuardService started once per class
 * and reset before each test. Asynchronous calls report through a Replies, whose await keeps the
 * main looper running until onSuccess or onFailure arrives; the sync calls return directly. The
 * service's records are read back to check what was sent, and failRequests makes it fail with a
 * status, with no answer at all, or not at all, to check the flags onFailure receives.
 */
package com.it.vipguardapp.data.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.it.vipguardapp.Replies;
import com.it.vipguardapp.data.common.LocaleData;
import com.it.vipguardapp.data.rest.accounts.AccountController;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.data.rest.chat.ChatController;
import com.it.vipguardapp.data.rest.google.directions.DirectionsController;
import com.it.vipguardapp.data.rest.google.directions.models.DirectionsParsedData;
import com.it.vipguardapp.data.rest.location.LocationController;
import com.it.vipguardapp.data.rest.location.models.ControlRoomInfo;
import com.it.vipguardapp.data.rest.panics.PanicsController;
import com.it.vipguardapp.data.rest.panics.models.AllPanicRequestsResponse;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import guardservice.GuardService;

/**
 * The app's controllers against the replacement of the guard web service.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllersTest {

    /**
     * Static, so all tests share one server; the reset in setUp gives each test the same starting
     * data.
     */
    private static final GuardService SERVICE = GuardService.start();
    private static final String GUARD = "101";

    @Before
    public void setUp() {
        SERVICE.reset();
    }

    /**
     * Failures are switched off again after each test, even a failed one, so they cannot carry
     * over to later tests.
     */
    @After
    public void tearDown() {
        SERVICE.failRequests(null);
    }

    @Test
    public void signUpThenLoginAndAWrongPasswordIsRefused() {
        AccountController accounts = new AccountController();
        LocaleData za = new LocaleData("South Africa", "+27", "ZA");
        Replies<GuardResponse> signUp = new Replies<>();
        accounts.requestSignUp("Lindiwe Guard", "lindiwe@example.com", "secret1", "829998888", za, "fcm-1", signUp);
        assertTrue(signUp.await().succeeded);

        Replies<GuardResponse> login = new Replies<>();
        accounts.requestLogin("lindiwe@example.com", "secret1", "fcm-2", login);
        assertTrue(login.await().succeeded);
        // The login finds the guard that signup created, with the same id and name.
        assertEquals(signUp.result.getGuardId(), login.result.getGuardId());
        assertEquals("Lindiwe Guard", login.result.getFullName());

        Replies<GuardResponse> wrong = new Replies<>();
        accounts.requestLogin("lindiwe@example.com", "nope", "fcm-2", wrong);
        wrong.await();
        assertFalse(wrong.succeeded);
        assertFalse(wrong.cancelled);
        assertTrue(wrong.serverAnswered);
        // A wrong password comes back as an answered failure that is not a cancel, with the
        // server's own message.
        assertEquals("Wrong password", wrong.message);
    }

    @Test
    public void acceptMovesAPendingPanicToTheAcceptedLists() throws Exception {
        PanicsController panics = new PanicsController();
        Replies<List<PanicRequest>> pending = new Replies<>();
        // The pending list the service starts with must not be empty, so its first panic can be
        // accepted.
        panics.requestPanicRequests(GUARD, "2", 1, pending);
        assertFalse(pending.await().result.isEmpty());
        PanicRequest first = pending.result.get(0);

        Replies<String> accept = new Replies<>();
        // Updating with status "3" accepts the panic; the list request with that same status then
        // returns it first.
        panics.updatePanicRequest(GUARD, first.getPanicId(), "3", accept);
        assertTrue(accept.await().succeeded);

        Replies<List<PanicRequest>> accepted = new Replies<>();
        panics.requestPanicRequests(GUARD, "3", 1, accepted);
        assertEquals(first.getPanicId(), accepted.await().result.get(0).getPanicId());

        // Called synchronously: the accepted panic must be in the accepted list and no longer in
        // the pending one.
        AllPanicRequestsResponse all = panics.requestPanicAlertNotifications(GUARD);
        assertTrue(all.getAcceptedPanicRequests().stream().anyMatch(p -> p.getPanicId().equals(first.getPanicId())));
        assertTrue(all.getPendingPanicRequests().stream().noneMatch(p -> p.getPanicId().equals(first.getPanicId())));
    }

    @Test
    public void locationSyncIsStoredAndTheUnreadCountComesBack() throws Exception {
        LocationController location = new LocationController();
        // syncLocation returns the raw reply body; the service stores the latitude as a string and
        // the address as given.
        String body = location.syncLocation(GUARD, -26.1, 28.05, "1 Test Street");
        assertNotNull(body);
        assertEquals(-26.1, Double.parseDouble(SERVICE.guard(GUARD).get("guard_lat")), 1e-9);
        assertEquals("1 Test Street", SERVICE.guard(GUARD).get("guard_address"));
        int unread = new JSONObject(body).getInt("controlroom_unread_msg");

        // One more unread control-room message, so the second count must be exactly one higher
        // than the first.
        SERVICE.receive(GUARD, null, "Status report, please");
        Replies<Integer> count = new Replies<>();
        location.requestUnreadCount(GUARD, -26.1, 28.05, "1 Test Street", count);
        assertEquals(unread + 1, (int) count.await().result);
    }

    @Test
    public void controlRoomInfoAndAnUploadReachTheChat() throws Exception {
        ChatController chat = new ChatController();
        Replies<ControlRoomInfo> info = new Replies<>();
        chat.requestControlRoomInfo(info);
        // The control room id in the reply is used as the chat target for the upload.
        String roomId = info.await().result.getControlRoomId();
        assertFalse(roomId.isEmpty());

        File picture = File.createTempFile("attachment", ".jpg");
        // A five-byte file, so the check below can tell that the whole file was stored.
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        Replies<Void> upload = new Replies<>();
        chat.uploadControlChatRoomAttachment(GUARD, roomId, picture, upload);
        assertTrue(upload.await().succeeded);
        List<Map<String, String>> messages = SERVICE.chat(GUARD, null);
        // The last chat message carries the stored image's name, and the stored upload must have
        // all five bytes.
        String image = messages.get(messages.size() - 1).get("image");
        assertEquals(5, SERVICE.upload(image).length);
    }

    @Test
    public void directionsGiveTheRoutePointsAndTexts() {
        // A synchronous call; the first and last points of the decoded route have to match the two
        // given latitudes to within 1e-5.
        DirectionsParsedData data = new DirectionsController()
                .syncRequestDirections(new LatLng(-26.10, 28.05), new LatLng(-26.20, 28.05));
        assertNotNull(data);
        assertEquals(-26.10, data.latLngs.get(0).latitude, 1e-5);
        assertEquals(-26.20, data.latLngs.get(data.latLngs.size() - 1).latitude, 1e-5);
        // Distance and duration come back as the text the service sends, not as numbers.
        assertEquals("11.1 km", data.distance);
        assertTrue(data.duration.endsWith("mins"));
    }

    @Test
    public void failuresReachOnFailureWithTheirFlags() {
        PanicsController panics = new PanicsController();
        // With status 500 the server answers, so the failure has serverAnswered set, is not a
        // cancel, and carries a non-null message.
        SERVICE.failRequests(500);
        Replies<String> serverError = new Replies<>();
        panics.updateAvailability(GUARD, true, serverError);
        serverError.await();
        assertFalse(serverError.succeeded);
        assertTrue(serverError.serverAnswered);
        assertFalse(serverError.cancelled);
        assertNotNull(serverError.message);

        // With 0 the call ends without any server answer, so both flags stay false.
        SERVICE.failRequests(0);
        Replies<String> unreachable = new Replies<>();
        panics.updateAvailability(GUARD, true, unreachable);
        unreachable.await();
        assertFalse(unreachable.succeeded);
        assertFalse(unreachable.serverAnswered);
        assertFalse(unreachable.cancelled);

        SERVICE.failRequests(null);
        Replies<List<PanicRequest>> cancelled = new Replies<>();
        panics.requestPanicRequests(GUARD, "2", 1, cancelled);
        // Cancelled right after being queued: onFailure reports a cancel, and onSuccess never set
        // a result.
        panics.cancelPanicsRequest();
        cancelled.await();
        assertFalse(cancelled.succeeded);
        assertTrue(cancelled.cancelled);
        assertNull(cancelled.result);
    }
}
