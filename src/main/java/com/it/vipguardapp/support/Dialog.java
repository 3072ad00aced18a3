/*
 * Two-method contract for something a caller can show and hide.
 */
package com.it.vipguardapp.support;

public interface Dialog {
    void show();

    void hide();
}
