/*
 * Immutable event carrying one integer code, with NO_CODE defined as -1.
 */
package com.it.vipguardapp.data.events;

public final class BackCodeEvent {
  public final int backCode;

  public static final int NO_CODE = -1;

  public BackCodeEvent(int backCode) {
    this.backCode = backCode;
  }
}
