/*
 * Empty subclass that inherits all behavior from App under this package's name.
 */
package com.jaltatia.ilinkpro;

import com.ralvolio.UCMobile.App;

public class JaltatiaApp extends App {
}
