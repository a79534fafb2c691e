/*
 * Receives log text from the caller together with a hasUI flag.
 */
package com.ralvolio.UCMobile.umst;

public interface IUmstLink {
  void umstLog(boolean hasUI, String s);
}
