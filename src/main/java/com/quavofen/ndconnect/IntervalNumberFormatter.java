/*
 * NumberPicker formatter that zero-pads each value to at least two digits, so 5 shows as "05" and
 * 42 as "42".
 */
package com.quavofen.ndconnect;

import android.widget.NumberPicker;

class IntervalNumberFormatter implements NumberPicker.Formatter {
   final SettingsTHUIActivity activity;

   IntervalNumberFormatter(SettingsTHUIActivity activity) {
      this.activity = activity;
   }

   @Override
   public String format(int value) {
      return String.format("%02d", value);
   }
}
