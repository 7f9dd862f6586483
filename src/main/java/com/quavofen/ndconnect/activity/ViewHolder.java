/*
 * Caches a list row's icon, name and description views. Each is looked up by id on its first
 * request and the same instance is returned after that, so a recycled row is bound again without
 * repeated findViewById calls.
 */
package com.quavofen.ndconnect.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.R;

class ViewHolder {
	ViewHolder(LocalFileListAdapter parentAdapter, View base) 
	{
		adapter = parentAdapter;
		rootView = base;
	}

	final ImageView getIcon() 
	{
		if (iconView == null) 
		{
			iconView = (ImageView) rootView.findViewById(R.id.item_icon);
		}
		return (iconView);
	}
	
	final TextView getName() 
	{
		if (nameView == null) 
		{
			nameView = (TextView) rootView.findViewById(R.id.item_name);
		}
		return (nameView);
	}
	
	final TextView getDesc() 
	{
		if (descView == null) 
		{
			descView = (TextView) rootView.findViewById(R.id.item_desc);
		}
		return (descView);
	}
	
	private TextView nameView = null;
	private TextView descView = null;
	private ImageView iconView = null;
	private View rootView = null;	
	final LocalFileListAdapter adapter;
	}
