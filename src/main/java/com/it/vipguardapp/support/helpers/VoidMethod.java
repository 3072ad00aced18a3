/*
 * Declares a no-argument, no-result action that a lambda or method reference can implement.
 */
package com.it.vipguardapp.support.helpers;

@FunctionalInterface
public interface VoidMethod {
  void execute();
}
