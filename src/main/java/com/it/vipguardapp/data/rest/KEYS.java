/*
 * String names of the form fields, query parameters and multipart parts sent to the guard service,
 * of the fields read from its payloads, and the fixed values some of those fields take. Several
 * constants alias a base key, so one wire name serves both building requests and reading
 * responses.
 */
package com.it.vipguardapp.data.rest;

public interface KEYS {

    String DATA = "data";
    String STATUS = "status";
    String MSG = "msg";
    String SUCCESS = "success";
    String FULL_NAME = "fname";
    String EMAIL_ADDRESS = "email";
    String PASSWORD = "password";
    String GENDER = "gender";
    String DIAL_CODE = "mobile_code";
    String MOBILE_NUMBER = "mobile";
    String ADDRESS = "address";
    String COUNTRY_NAME = "country";
    String CREATED_AT = "created_at";
    String FCM_TOKEN = "fcm_token";
    String AVATAR = "cov_picture";

    String CONTROL_ROOM_INFO = "control_room_info";

    String CONTROL_ROOM_ID = "control_room_id";

    /*Locale data*/
    String LOCALE_DATA_DIAL_CODE = "phone-code";
    /**
     * Keys into locale data entries for dial code, country name and two-letter country code.
     */
    String LOCALE_DATA_NAME = "name";
    String LOCALE_DATA_COUNTRY_CODE = "alpha-2";

    /*Guard rank*/
    String GUARD_RANK_ID = "rank_id";
    String GUARD_RANK_NAME = "rank_name";

    String IS_GUARD_AVAILABLE = "is_available";

    String IS_GUARD_RANKED = "is_rank";

    String PAGE_NO = "page";

    /*Notifications*/
    String NOTIFICATION_TYPE = "type";
    /**
     * Values the NOTIFICATION_TYPE field takes.
     */
    String NOTIFICATION_TYPE_CHAT = "chat";
    String NOTIFICATION_TYPE_GENERAL = "general";

    /*Notification sender details*/
    String NOTIFICATION_SENDER_ID = "sender_id";
    String NOTIFICATION_SENDER_DETAIL = "sender_detail";
    /**
     * Sender keys reuse the profile keys; the avatar key is spelled out as "cov_picture", the same
     * string as AVATAR.
     */
    String NOTIFICATION_SENDER_FULL_NAME = FULL_NAME;
    String NOTIFICATION_SENDER_DIAL_CODE = DIAL_CODE;
    String NOTIFICATION_SENDER_MOBILE_NUMBER = MOBILE_NUMBER;
    String NOTIFICATION_SENDER_AVATAR = "cov_picture";


    /*Panic details*/
    String PANICKED_CLIENT_ID = "client_id";
    String PANIC_ID = "panic_id";
    String PANIC_LAT_LNG = "c_latlng";
    String PANIC_TYPE_ID = "panic_type_id";
    String PANIC_TYPE_NAME = "panic_type";
    String PANIC_TYPE_IMAGE = "panic_type_image";
    String PANIC_ADDRESS = "panic_address";
    /**
     * Aliases of the profile keys, so renaming FULL_NAME or its siblings renames these too.
     */
    String PANIC_FULL_NAME = FULL_NAME;
    String PANIC_DIAL_CODE = DIAL_CODE;
    String PANIC_MOBILE_NUMBER = MOBILE_NUMBER;
    String PANIC_EMAIL_ADDRESS = EMAIL_ADDRESS;
    String PANIC_GENDER = GENDER;
    String PANIC_COUNTRY = COUNTRY_NAME;
    String PANIC_AVATAR = AVATAR;

    /**
     * The same "status" string as the response STATUS key.
     */
    String PANIC_STATUS = STATUS;

    String GUARD_LAT = "guard_lat";
    String GUARD_LNG = "guard_lng";
    String DISTANCE = "distance";//key for panic distance

    /*Vehicle details*/
    String VEHICLE_MAKE = "vehicle_make";
    String VEHICLE_MODEL = "vehicle_model";
    String VEHICLE_REGISTRATION_NO = "vehicle_reg_no";
    String VEHICLE_IMAGE = "vehicle_pic";

    String GUARD_ID = "guard_id";
    String COMPANY_ID = "company_id";
    String ID_NUMBER = "id_number";

    //chat details keys
    String CHAT_TYPE = "chat_type";

    /**
     * Values the CHAT_TYPE field takes.
     */
    String CHAT_TYPE_CONTROL_ROOM = "controlroom";
    String CHAT_TYPE_PANIC = "client";

    String ACTIVATION_CODE = "activation_code";

    /*The unread message count*/
    String CONTROL_ROOM_UNREAD_MSG_COUNT = "controlroom_unread_msg";

    /*Chat Attachment */
    String CHAT_ATTACHMENT = "attachment";
    /**
     * CHAT_URLS sends the control-room user under this name; the attachment key below uses a
     * different one.
     */
    String CONTROL_ROOM_USER_ID = "user_id";
    String CONTROL_ROOM_USER_ATTACHMENT_ID = "control_room_user_id";

    /*Panics categories */
    String ACCEPTED_PANIC_REQUESTS = "accepted";
    String PENDING_PANIC_REQUESTS = "pending";

    String SYNCED_ADDRESS = "guard_address";
}
