/*
 * Mutable int box; the no-argument constructor starts val at 0.
 */
package com.briveza.extdatatypes;

public class IntRef {
   public IntRef() { this(0); }
   
   public IntRef(int v) { val = v; }
 
   public int val;
}
