/*
 * Shared constant values: notification channel names and IDs, a location service notification ID,
 * and attachment width, height and quality caps.
 */
package com.it.vipguardapp.support;

public interface CommonConstants {
    String NOTIFICATION_CHANNEL_NAME = "Secure Guard";
    String NOTIFICATION_CHANNEL_ID = "sg";

    String LOCATION_NOTIFICATION_CHANNEL_NAME = "Secure-Guard";
    int LOCATION_SERVICE_NOTIFICATION_ID = 14;
    String LOCATION_SERVICE_NOTIFICATION_CHANNEL_ID = "s-g";

    int MAX_ATTACHMENT_WIDTH = 1080;
    int MAX_ATTACHMENT_HEIGHT = 1920;
    int MAX_ATTACHMENT_QUALITY = 70;
}
