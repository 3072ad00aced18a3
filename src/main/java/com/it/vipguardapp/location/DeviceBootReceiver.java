/*
 * Restarts the location foreground service once the device has finished booting, but only if the
 * stored preferences say the guard is available; any other action, or a null intent, does nothing
 * after the log call.
 */
package com.it.vipguardapp.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.it.vipguardapp.App;
import com.it.vipguardapp.support.Debug;

public class DeviceBootReceiver
        extends BroadcastReceiver {
    private static final String TAG = "DeviceBootReceiver";

    @Override
    public void onReceive(Context context,
                          Intent intent) {
        Debug.LogI(intent);
        if (intent != null) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && App.getInstance()
                    .getPrefs()
                    .isGuardAvailable()) {
                LocationUpdateService.start(context);
            }
        }
    }
}
