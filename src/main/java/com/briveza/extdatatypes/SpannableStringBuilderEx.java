/*
 * Appends text and applies one span over exactly the appended range, from the old length to the
 * new.
 */
package com.briveza.extdatatypes;

import android.text.SpannableStringBuilder;

public class SpannableStringBuilderEx extends SpannableStringBuilder {

   public void appendCompat(CharSequence text, Object what, int flags) {
      int start = length();
      append(text);
      int end = length();
      // An Object[] is unpacked so each element becomes its own span over that range.
      if (what instanceof Object[]) {
         for (Object o : (Object[])what) {
            setSpan(o, start, end, flags);
         }
      } else {
         setSpan(what, start, end, flags);
      }
   }
}
