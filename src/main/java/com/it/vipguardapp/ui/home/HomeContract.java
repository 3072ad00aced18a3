/*
 * Home screen actions implemented by HomeActivity: keyboard handling, logout and alert pages.
 */
package com.it.vipguardapp.ui.home;

interface HomeContract {
    void onKeyboardVisibilityChanged(boolean isVisible);
    void logout();
    void displayPanicALertNotificationsPage();
    void updatePanicAlertNotificationsPage();
}
