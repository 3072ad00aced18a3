/*
 * Robolectric tests of Prefs through the App instance: a saved guard makes the app logged in and
 * can be read back, nuke logs out but keeps the FCM token, and the control room is read from the
 * stored location-sync reply. Setting a new control room rewrites only that part of the stored
 * reply, which the second test checks by reading the raw SharedPreferences value.
 */
package com.it.vipguardapp.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.it.vipguardapp.App;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.data.rest.location.models.ControlRoomInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void savedGuardLogsInAndNukeKeepsFcmToken() {
        Prefs prefs = App.getInstance().getPrefs();
        assertFalse(prefs.isLoggedIn());
        prefs.setFcmToken("token-1");
        GuardResponse guard = new GuardResponse();
        guard.setGuardId("12");
        guard.setFullName("Sam Guard");
        guard.setMobileNumber("821234567");
        guard.setDialCode("+27");
        guard.setGuardAvailable(true);
        prefs.setGuard(guard);

        assertTrue(prefs.isLoggedIn());
        GuardResponse read = prefs.getGuardData();
        assertEquals("12", read.getGuardId());
        assertEquals("Sam Guard", read.getFullName());
        assertEquals("+27", read.getDialCode());
        assertTrue(read.isGuardAvailable());

        // nuke clears the login and the availability flag but keeps the FCM token, so a later
        // login can send it again.
        prefs.nuke();
        assertFalse(prefs.isLoggedIn());
        assertFalse(prefs.isGuardAvailable());
        assertEquals("token-1", prefs.getFcmToken());
    }

    @Test
    public void controlRoomComesFromTheStoredSyncAndKeepsTheOtherFields() {
        Prefs prefs = App.getInstance().getPrefs();
        // The sync reply is stored as a raw JSON string; the control room is parsed out of its
        // control_room_info object.
        prefs.updateLocationSyncResponse("{\"status\":\"1\",\"msg\":\"ok\",\"controlroom_unread_msg\":\"3\","
                + "\"control_room_info\":{\"control_room_id\":\"7\",\"mobile\":\"+27110000000\",\"cov_picture\":\"\"}}");
        assertEquals("7", prefs.getControlRoomInfo().getControlRoomId());

        ControlRoomInfo room = new ControlRoomInfo();
        room.setControlRoomId("9");
        room.setMobileNumber("+27119999999");
        // Replaces the control room inside the stored reply; the unread count from the reply has
        // to stay.
        prefs.setControlRoomInfo(room);

        assertEquals("9", prefs.getControlRoomInfo().getControlRoomId());
        assertEquals("+27119999999", prefs.getControlRoomInfo().getMobileNumber());
        // The rest of the stored reply stays: a fresh Prefs reads the unread count back.
        assertEquals("3", new com.google.gson.Gson().fromJson(
                App.getInstance().getSharedPreferences(Prefs.class.getCanonicalName(), 0)
                        .getString(PrefKeys.LOCATION_SYNC_RESPONSE, ""),
                com.it.vipguardapp.data.rest.location.models.LocationSyncResponse.class).getControlRoomMsgCount());
    }
}
