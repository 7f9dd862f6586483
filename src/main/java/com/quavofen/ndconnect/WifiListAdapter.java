/*
 * Adapts the activity's list of scan results for a ListView, with two kinds of row: a result row
 * showing its ssid, and a null entry drawn as the add-network row. Both kinds inflate the same
 * device_list_item layout and reach its views through a WifiListViewHolder stored in the view's
 * tag.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavofen.ndconnect.xmlparser.StaModeGetScanResultXmlParser;

import java.util.List;

class WifiListAdapter
  extends BaseAdapter
{
  final ChooseWifiActivity activity;
  private LayoutInflater inflater;
  private List<StaModeGetScanResultXmlParser.StaModeScanResult> items;
  private Context context;
  
  public WifiListAdapter(ChooseWifiActivity paramChooseWifiActivity, Context paramContext, List paramList)
  {
    this.activity = paramChooseWifiActivity;
    this.inflater = LayoutInflater.from(paramContext);
    // The list is kept by reference, so changes its owner makes to it show up once the adapter is
    // notified.
    this.items = paramList;
    this.context = paramContext;
  }
  
  @Override
  public int getCount()
  {
    return this.items.size();
  }
  
  @Override
  public Object getItem(int paramInt)
  {
    return this.items.get(paramInt);
  }
  
  @Override
  public long getItemId(int paramInt)
  {
    // The ids are just positions, so they do not stay stable when the list changes.
    return paramInt;
  }
  
  // Type 1 is the add-network row, stored as a null entry
  @Override
  public int getItemViewType(int paramInt)
  {
    if (this.items.get(paramInt) == null) {
      return 1;
    }
    return 0;
  }
  
  @Override
  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    int i = getItemViewType(paramInt);
    WifiListViewHolder localHolder;
    if (paramView == null)
    {
      paramView = this.inflater.inflate(R.layout.device_list_item, null);
      localHolder = new WifiListViewHolder(this, paramView);
      paramView.setTag(localHolder);
    }
    else
    {
      localHolder = (WifiListViewHolder)paramView.getTag();
    }
    FrameLayout localBackground = localHolder.getBackgroundView();
    TextView localTextView = localHolder.getNameView();
    switch (i)
    {
    case 0: 
      localTextView.setText(((StaModeGetScanResultXmlParser.StaModeScanResult)this.items.get(paramInt)).ssid);
      break;
    case 1: 
      // An ARGB value of 0 is fully transparent, and the -16777216 below is opaque black.
      localBackground.setBackgroundColor(0);
      localTextView.setText(R.string.add_wifi_network);
      localTextView.setTextColor(-16777216);
      break;
    default: 
      break;
    }
    return paramView;
  }
  
  @Override
  public int getViewTypeCount()
  {
    // Two types make the ListView recycle add-network rows only into add-network rows, so the
    // background and text color set for them never reach an SSID row.
    return 2;
  }
}
