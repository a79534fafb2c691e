/*
 * Carries a PhoneFormatter callback with the original number, title and tag of one request,
 * matching the callback's arguments.
 */
package com.ralvolio.UCMobile.umst;

public class PhoneFormatEnvelop {
  public PhoneFormatter callback;
  public String phoneOriginal;
  public String title;
  public Object tag;
  
  public PhoneFormatEnvelop(PhoneFormatter callback, String phoneOriginal, String title, Object tag) {
    this.callback = callback;
    this.phoneOriginal = phoneOriginal;
    this.title = title;
    this.tag = tag;
  }
}
