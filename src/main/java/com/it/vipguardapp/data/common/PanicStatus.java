/*
 * Panic status codes as string constants, numbered "1" through "6".
 */
package com.it.vipguardapp.data.common;

public interface PanicStatus {
  String OPEN = "1";
  String REQUEST_SEND = "2";
  String GUARD_ON_THE_WAY = "3";
  String CLOSED = "4";
  String CANCEL = "5";
  String COMPLETED = "6";
}
