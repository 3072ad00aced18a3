/*
 * Login host that builds a full-screen FrameLayout in code and swaps the login, register and
 * forgot-password fragments inside it. It also serves as their LoginContract. The location update
 * service starts on create and stops only when back is used to leave from the login screen. After
 * login or registration, location permission must be held before HomeActivity opens on home or on
 * edit profile. The permission result repeats that choice, or shows a denial toast if permission
 * is still missing.
 */
package com.it.vipguardapp.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.it.vipguardapp.R;
import com.it.vipguardapp.base.ui.BaseActivity;
import com.it.vipguardapp.data.rest.WEB_PAGE_URLS;
import com.it.vipguardapp.location.LocationUpdateService;
import com.it.vipguardapp.ui.WebPageFragment;
import com.it.vipguardapp.ui.home.HomeActivity;
import com.it.vipguardapp.utils.SystemUtils;

public class LoginActivity extends BaseActivity implements LoginContract
{
    private final static int CODE_PERMISSION_REQUEST_FOR_LOGIN =1;
    private final static int CODE_PERMISSION_REQUEST_FOR_REGISTER =2;


    private Snackbar mSnackbar;
    /**
     * Fixed id for the container built in code, so fragments can be placed in it and found again
     * by findFragmentById in onBackPressed.
     */
    private static final int CONTAINER_ID=786;

    public static void startWith(@NonNull Context context)
    {
        Intent intent=new Intent(context,LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout container=new FrameLayout(this);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        container.setBackgroundResource(R.drawable.dark_gradient_bg);
        container.setId(CONTAINER_ID);

        setContentView(container);

        // Created once; its shown state is what decides whether a back press on the login screen
        // exits.
        mSnackbar=Snackbar.make(container,R.string.msg_press_back_to_exit, Snackbar.LENGTH_SHORT);

        // A recreated screen keeps the fragments it restored, such as the register form.
        if(savedInstanceState==null)
            replaceFragment(CONTAINER_ID, LoginFragment.newInstance(), LoginFragment.TAG,false,false);

        LocationUpdateService.start(this);
    }

    @Override
    public void onBackPressed()
    {
        Fragment displayedFragment=getSupportFragmentManager().findFragmentById(CONTAINER_ID);
        // The forgot-password fragment handles back first. When canGoBack returns false, the press
        // only changes that fragment's mode.
        if(!(displayedFragment instanceof ForgotPasswordFragment) || ((ForgotPasswordFragment) displayedFragment).canGoBack())
        {
            if(displayedFragment instanceof LoginFragment)
            {
                // The first press only shows the snackbar. A second press while it is still
                // visible stops the location service and exits.
                if(!mSnackbar.isShown()) mSnackbar.show();
                else
                {
                    LocationUpdateService.stop();
                    super.onBackPressed();
                }
            }
            else super.onBackPressed();
        }
    }

    @Override
    public void displayRegister(@NonNull String emailAddress)
    {
        replaceFragment(CONTAINER_ID, RegisterFragment.newInstance(RegisterFragment.buildArgs(emailAddress)), RegisterFragment.TAG,true,true);
    }

    @Override
    public void displayLogin()
    {
        // Goes through the back handling above. Forgot-password unchecks its toggle before calling
        // this, so canGoBack returns true and the fragment is popped, returning to login.
        onBackPressed();
    }

    @Override
    public void displayForgotPassword(@NonNull String emailAddress)
    {
        // The email argument is not used; the form always opens empty.
        replaceFragment(CONTAINER_ID, ForgotPasswordFragment.newInstance(), ForgotPasswordFragment.TAG,true,true);
    }

    @Override
    public void displayTNC()
    {
        Bundle args=WebPageFragment.buildArgs(WEB_PAGE_URLS.tncPage(),getString(R.string.label_tnc));
        WebPageFragment.launch(getSupportFragmentManager(),args);
    }

    @Override
    public void mobileNoUpdateRequired()
    {
        HomeActivity.startWith(this,HomeActivity.Target.EDIT_PROFILE);
        finish();
    }

    @Override
    public void loginSuccessful()
    {
        // Login and registration use separate request codes, so the permission result knows
        // whether to open home or edit profile.
        if(!SystemUtils.hasLocationPermissions(this))
            SystemUtils.requestLocationPermissions(this,CODE_PERMISSION_REQUEST_FOR_LOGIN);
        else openHomePage();
    }

    private void openHomePage()
    {
        HomeActivity.startWith(this,HomeActivity.Target.HOME);
        finish();
    }

    private void openEditProfilePage()
    {
        HomeActivity.startWith(this,HomeActivity.Target.EDIT_PROFILE);
        finish();
    }

    @Override
    public void registrationSuccessful()
    {
        if(!SystemUtils.hasLocationPermissions(this))
            SystemUtils.requestLocationPermissions(this,CODE_PERMISSION_REQUEST_FOR_REGISTER);
        else openEditProfilePage();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each case checks the permission again instead of reading grantResults. Request codes
        // that match no case are ignored.
        switch (requestCode)
        {
            case CODE_PERMISSION_REQUEST_FOR_LOGIN:
            {
                if(SystemUtils.hasLocationPermissions(this)) openHomePage();
                else displayRedToast(R.string.msg_permission_denied);
                break;
            }
            case CODE_PERMISSION_REQUEST_FOR_REGISTER:
            {
                if(SystemUtils.hasLocationPermissions(this)) openEditProfilePage();
                else displayRedToast(R.string.msg_permission_denied);
                break;
            }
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
