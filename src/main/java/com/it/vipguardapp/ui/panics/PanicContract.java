/*
 * Lets a hosted fragment close its host, flagging whether to refresh.
 */
package com.it.vipguardapp.ui.panics;

public interface PanicContract {
    void goBack(boolean refresh);
}
