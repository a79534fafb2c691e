/*
 * Untyped callback taking context, integer id, parameter and extra, returning an Object.
 */
package com.briveza.extdatatypes;

public interface IGenericCallback {
   Object onCallback(Object context, int id, Object param, Object extra);
}
