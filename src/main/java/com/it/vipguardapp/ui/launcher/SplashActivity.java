/*
 * Splash screen that lets start-up go on only once location permission is held. Without it, an
 * alert offers the system permission request or closes the app, and each permission result runs
 * the same check again. With permission, LaunchHelper first gets a chance to open a screen for a
 * notification intent. If it does, the splash simply finishes. Otherwise a short delayed runnable
 * opens home or login, based on the stored login flag, and then finishes.
 */
package com.it.vipguardapp.ui.launcher;

import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.it.vipguardapp.R;
import com.it.vipguardapp.base.ui.BaseActivity;
import com.it.vipguardapp.ui.home.HomeActivity;
import com.it.vipguardapp.ui.login.LoginActivity;
import com.it.vipguardapp.utils.SystemUtils;

public class SplashActivity extends BaseActivity
{
    private final Handler mHandler=new Handler();
    /**
     * Kept as a field so onBackPressed can cancel this exact runnable through the same handler.
     */
    private final Runnable mRedirectRunnable=() ->
    {
        if(getPrefs().isLoggedIn()) HomeActivity.startWith(this,HomeActivity.Target.HOME);
        else LoginActivity.startWith(this);
        finish();
    };
    /**
     * Milliseconds, as used by postDelayed.
     */
    private static final long REDIRECT_DELAY=10;
    private static final int CODE_LOCATION_PERMISSIONS=1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        checkAndRedirect(CODE_LOCATION_PERMISSIONS);
    }

    private void startEngine()
    {
        boolean isLaunchedFromNotification=LaunchHelper.isLaunchedFromNotification(this,getIntent());
        // When LaunchHelper has already started a screen, the splash only finishes, so the user
        // never gets a second home or login screen.
        if(!isLaunchedFromNotification)
        {
            mHandler.postDelayed(mRedirectRunnable,REDIRECT_DELAY);
        }
        else finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Cancels a redirect that is still pending, so backing out during the delay does not open
        // home or login afterwards.
        mHandler.removeCallbacks(mRedirectRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==CODE_LOCATION_PERMISSIONS)
        {
            // Checking again means a denial shows the alert once more. The loop ends when
            // permission is granted or the user picks dismiss, which finishes the activity.
            checkAndRedirect(requestCode);
        }
    }

    private void checkAndRedirect(int permissionRequestCode)
    {
        // The request code passed in reaches requestLocationPermissions, so the result returns
        // with CODE_LOCATION_PERMISSIONS and passes the check in onRequestPermissionsResult.
        if(SystemUtils.hasLocationPermissions(this))
        {
            //Start Application
            startEngine();
        }
        else
        {
            //Request permission
           SystemUtils.displayAlert(this
                   ,R.string.msg_location_permissions
                   ,R.string.label_show_permissions_request_dialog
                   ,R.string.label_dismiss
                   ,() -> SystemUtils.requestLocationPermissions(this,permissionRequestCode)
                   ,this::finish);
        }
    }

    @Override
    protected void showLoading()
    {
        //Not used
    }

    @Override
    protected void hideLoading()
    {
        //Not used
    }
}
