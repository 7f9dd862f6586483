/*
 * Caches the background frame and the name text of one inflated list row for WifiListAdapter. Each
 * getter looks up its view with findViewById on first use and returns the stored reference after
 * that, so rebinding a recycled row skips the lookup.
 */
package com.quavofen.ndconnect;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

class WifiListViewHolder
{
  private FrameLayout background;
  private TextView nameView;
  final WifiListAdapter adapter;
  private View view;
  
  WifiListViewHolder(WifiListAdapter paramWifiListAdapter, View paramView)
  {
    this.adapter = paramWifiListAdapter;
    this.view = paramView;
  }
  
  final FrameLayout getBackgroundView()
  {
    if (this.background == null) {
      this.background = ((FrameLayout)this.view.findViewById(R.id.item_background));
    }
    return this.background;
  }
  
  final TextView getNameView()
  {
    if (this.nameView == null) {
      this.nameView = ((TextView)this.view.findViewById(R.id.item_name));
    }
    return this.nameView;
  }
}
