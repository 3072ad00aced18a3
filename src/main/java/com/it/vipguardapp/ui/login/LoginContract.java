/*
 * Callbacks the login host gives its fragments for moving between screens and for reporting login
 * or registration results. A fragment that implements FragmentContract can stop a back press by
 * returning false from canGoBack.
 */
package com.it.vipguardapp.ui.login;

import androidx.annotation.NonNull;

public interface LoginContract
{
    void displayRegister(@NonNull String emailAddress);

    void displayLogin();

    void displayForgotPassword(@NonNull String emailAddress);

    void displayTNC();

    void mobileNoUpdateRequired();

    void loginSuccessful();

    void registrationSuccessful();

    interface FragmentContract
    {
        boolean canGoBack();
    }
}
