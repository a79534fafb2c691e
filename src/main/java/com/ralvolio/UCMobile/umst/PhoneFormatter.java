package com.ralvolio.UCMobile.umst;

/**
 * Receives a formatted number together with the original number, title and tag of the request,
 * and whether the server found an extension for the number.
 */
public interface PhoneFormatter {
  
  void PhoneFormatResult(String phoneOriginal,
                         String title, 
                         String phoneFormatted,
                         boolean found,
                         Object tag);
}
