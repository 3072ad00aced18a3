package com.it.vipguardapp.ui.home;

/**
 * Operations HomeActivity implements for its screens.
 */
interface HomeContract {
    void isKeyboardVisible(boolean visibility);
    void logout();
    void displayPanicALertNotificationsPage();
    void updatePanicAlertNotificationsPage();
}
