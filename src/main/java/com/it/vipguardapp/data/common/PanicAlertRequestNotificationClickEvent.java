/*
 * Immutable holder for one non-null PanicRequest, fixed at construction and shared with whoever
 * handles the notification click.
 */
package com.it.vipguardapp.data.common;

import androidx.annotation.NonNull;

import com.it.vipguardapp.data.rest.panics.models.PanicRequest;

public final class PanicAlertRequestNotificationClickEvent {
  @NonNull public final PanicRequest request;

  public PanicAlertRequestNotificationClickEvent(@NonNull PanicRequest request) {
    this.request = request;
  }
}
