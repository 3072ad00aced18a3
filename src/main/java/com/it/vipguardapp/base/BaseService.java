package com.it.vipguardapp.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * Base of the app's started services. They are driven through startService/startForegroundService
 * and onStartCommand only, so binding is not offered.
 */
public abstract class BaseService extends Service {

    /**
     * The app never binds to its services, so there is no binder to hand out.
     *
     * @return always null, which refuses the binding
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
