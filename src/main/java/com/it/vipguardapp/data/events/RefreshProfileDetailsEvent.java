/*
 * Marker event with no data, so receivers go only by its type.
 */
package com.it.vipguardapp.data.events;

public final class RefreshProfileDetailsEvent {
}
