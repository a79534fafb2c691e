package com.ralvolio.UCMobile.umst;

/**
 * Receives a formatted number together with the original number, title, hasUI flag and tag of the
 * request.
 */
public interface PhoneFormatter {
  
  void PhoneFormatResult(String phoneFormatted,
                         String phoneOriginal, 
                         String title,
                         boolean hasUI,
                         Object tag);
}
