/*
 * Handles Firebase Cloud Messaging events. A new registration token is saved to the app's
 * preferences. An incoming message that has both a data map and a notification payload becomes a
 * system notification that opens SplashActivity, with the data entries carried as Intent extras.
 * The notification id comes from the message's sender_id when present, so alerts from the same
 * sender replace one another.
 */
package com.it.vipguardapp.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.ui.launcher.SplashActivity;
import com.it.vipguardapp.utils.StringUtils;

import java.util.Map;

public class MsgService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The refreshed token is only stored in prefs here, where other code can read it.
        App.getInstance().getPrefs().setFcmToken(token);
    }

    /**
     * FCM message received
     * @param message the received message
     */
    @Override
    @WorkerThread
    public void onMessageReceived(RemoteMessage message) {
        message.getData().toString();
        // Check if message contains a notification payload
        final RemoteMessage.Notification notification = message.getNotification();
        // Handle data payload and if applicable, notification payload
        final Map<String,String> data = message.getData();
        // A message missing either part, including a data-only message, is dropped without any
        // notification.
        if (data != null && notification != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            // Every data entry is copied as a String extra, so SplashActivity can read the same
            // keys the message carried.
            for (String key : data.keySet()) {
                intent.putExtra(key, data.get(key));
            }
            sendNotification(StringUtils.nonNull(notification.getTitle()),
                    StringUtils.nonNull(notification.getBody()),
                    intent,
                    getNotificationId(data)
            );
        }
    }

    private void sendNotification(@NonNull final String title,
                                            @NonNull final String message,
                                            @NonNull final Intent intent,
                                                     final int notificationId) {
        // Defaults
        final String appName = getString(R.string.app_name);
        // With CLEAR_TOP plus SINGLE_TOP, an existing SplashActivity is reused and the activities
        // above it are closed, instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id as request code gives each notification its own PendingIntent, so
        // a newer message's extras replace only those of its sender's notification.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "sg");
        // An empty title falls back to the app name; onMessageReceived has already made the title
        // non-null.
        notificationBuilder.setContentTitle(StringUtils.isEmpty(title) ? appName : title);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.mipmap.notification_icon);
        notificationBuilder.setLargeIcon(
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setContentText(message);
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        // The light blinks 500 ms on and 1000 ms off.
        notificationBuilder.setLights(1, 500, 1000);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(defaultSoundUri);

        Notification notification = notificationBuilder.build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.notify(notificationId, notification);
    }

    private int getNotificationId(@NonNull Map<String, String> map) {
        // The fallback id is the clock in milliseconds cut to its low 32 bits, so it can be
        // negative, and two sender-less messages in the same millisecond share an id.
        int id = Long.valueOf(System.currentTimeMillis()).intValue();
        if (map.containsKey("sender_id"))
            id = StringUtils.getIntValue(map.get("sender_id"), id);
        return id;
    }
}
