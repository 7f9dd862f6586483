/*
 * An activity that only shows the shared activity_container layout and adds no fragment or
 * behaviour of its own.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Activity;
import android.os.Bundle;

import com.quavofen.ndconnect.R;

public class ThermoDataActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_container);
  }
}
