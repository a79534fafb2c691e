/*
 * Empty subclass that inherits SearchProvider behavior unchanged under this package's name.
 */
package com.jaltatia.ilinkpro;

public class SearchProvider extends com.ralvolio.UCMobile.SearchProvider {
}
