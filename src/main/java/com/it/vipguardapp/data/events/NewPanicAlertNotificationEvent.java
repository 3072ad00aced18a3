/*
 * Immutable event built from a pending count: hasPending is true above zero, and visibility is
 * then View.VISIBLE, otherwise View.GONE, including for negative counts.
 */
package com.it.vipguardapp.data.events;

import android.view.View;

public final class NewPanicAlertNotificationEvent {
  public final int count;
  public final boolean hasPending;
  public final int visibility;

  public NewPanicAlertNotificationEvent(int pendingCount) {
    this.count = pendingCount;
    this.hasPending = pendingCount > 0;
    this.visibility = (hasPending ? View.VISIBLE : View.GONE);
  }
}
