/*
 * Relative endpoint paths used by Retrofit method annotations such as those in AccountsApi, which
 * resolve them against ApiClient.BASE_URL. None starts with "/", so the path part of the base URL
 * is kept. Every path carries company_id=5 in its fixed query string, and several also fix
 * submit=1 or a similar flag.
 */
package com.it.vipguardapp.data.rest;

public interface API_URLS {

    String CONTROL_ROOM_INFO = "common/get_controlroom_info?company_id=5";

    String LOGIN = "guardlogin/?login=1&company_id=5";

    String CHANGE_PASSWORD = "guardlogin/changepassword?company_id=5";

    String REQUEST_ACCOUNT_AVAILABILITY = "guardlogin/checkforgot_exist?company_id=5";

    String SIGN_UP = "guards/add?submit=1&company_id=5";

    /**
     * Differs from SIGN_UP only by reg_type=verify, and AccountsApi posts the same seven form
     * fields to both.
     */
    String AVAILABILITY_CHECK = "guards/add?submit=1&reg_type=verify&company_id=5";

    String LOGOUT = "guards/logout?company_id=5";

    String PANIC_REQUESTS = "panicalerts/getGuardPanicAlerts?sortorder=asc&company_id=5";

    String REQUEST_ALL_PANICS = "panicalerts/getGuardallPanicAlerts?company_id=5";

    String GUARD_AVAILABILITY = "guards/update_available?company_id=5";

    String UPDATE_PANIC_REQUEST = "panicalerts/updateAcceptRejectPanicAlerts?submit=1&company_id=5";

    String SUBMIT_REPORT = "panicalerts/add_incident_report?submit=1&company_id=5";

    String SYNC_LOCATION = "guards/addGuardLatLng?submit=1&company_id=5";

    String GUARD_DETAILS = "guards/viewGuardProfile?company_id=5";

    String UPDATE_PROFILE = "guards/edit?submit=1&company_id=5";

    String GUARD_RANKS = "guards/getranklist?company_id=5";

    String UPDATE_VEHICLE_DETAILS = "guards/edit_guard_vehicle?submit=1&company_id=5";

    /*Attachments*/

    String UPLOAD_CHAT_ATTACHMENT = "chat/send_attachment_by_guard?company_id=5";
}
