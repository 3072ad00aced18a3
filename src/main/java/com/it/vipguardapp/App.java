/*
 * onCreate sets the static instance and the one Prefs, so getInstance and getPrefs return null
 * until the framework has created the application. It then registers two notification channels on
 * Android 8.0 and later.
 */
package com.it.vipguardapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.it.vipguardapp.data.local.Prefs;
import com.it.vipguardapp.support.CommonConstants;

/**
 * The application: holds the one shared Prefs and creates the two notification channels the app's
 * notifications are posted on.
 */
public class App extends Application {

    private static App sInstance;

    private Prefs mPrefs;

    @NonNull
    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mPrefs = new Prefs(this);
        // Channels exist only from API 26; earlier versions post notifications without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // High importance lets this channel's notifications sound and pop up, while the
            // location channel's low importance shows them silently.
            manager.createNotificationChannel(new NotificationChannel(CommonConstants.NOTIFICATION_CHANNEL_ID,
                    CommonConstants.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel(CommonConstants.LOCATION_SERVICE_NOTIFICATION_CHANNEL_ID,
                    CommonConstants.LOCATION_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));
        }
    }

    @NonNull
    public Prefs getPrefs() {
        return mPrefs;
    }

    /**
     * App-level message for callers that have no activity at hand.
     */
    public void displayInternetIssue() {
        Toast.makeText(this, R.string.msg_internet_issue, Toast.LENGTH_SHORT).show();
    }
}
