/*
 * One page of the launcher pager, showing a single device icon whose drawable and label are chosen
 * from the page number, storage type and capability bit flags. newInstance packs the three values
 * into the arguments bundle and onCreate unpacks them into fields. onCreateView inflates the
 * layout, finds the icon view, applies updateDeviceIcon and sends clicks to the host through
 * LauncherPageFragmentListener. updateDeviceIcon can be called again later with new values to
 * repaint the same view, and it overwrites the stored fields.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavofen.ndconnect.util.NdLog;

public class LauncherPageFragment extends Fragment
{
	/**
	 * Set from the host activity in onAttach and used by LauncherPageClickListener when the icon
	 * is tapped.
	 */
	LauncherPageFragmentListener listener;
	
	private int pageNumber;
	private int storageType;
	private long capability;
	/**
	 * Null until onCreateView runs, and updateDeviceIcon does nothing while it is null.
	 */
	TextView deviceIcon;

	/**
	 * Uses the argument keys "page", "capability" and "storage_type", which onCreate reads back;
	 * renaming a key on only one side would leave onCreate reading Bundle's default of 0.
	 */
	public static LauncherPageFragment newInstance(int pageNumber, int type, long capability)
	{
		LauncherPageFragment fragment = new LauncherPageFragment();
		Bundle args = new Bundle();
		args.putInt("page", pageNumber);
		args.putLong("capability", capability);
		args.putInt("storage_type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The cast fails for a host that does not implement the interface, and the rethrown
			// exception adds the activity's name to the message.
			listener = (LauncherPageFragmentListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement LauncherPageFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		pageNumber = getArguments().getInt("page");
		storageType = getArguments().getInt("storage_type");
		capability = getArguments().getLong("capability");
		NdLog.logDebug("LauncherPageFragment", pageNumber + "|" + storageType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_launcher_page, container, false);
		NdLog.logDebug("LauncherPageFragment", "mPageNumber:" + pageNumber + " mStorageType" + storageType +
				" mCapability:" + capability);
		deviceIcon = (TextView) rootView.findViewById(R.id.textview_device_icon);
		updateDeviceIcon(pageNumber, storageType, capability);
		// updateDeviceIcon has to run after deviceIcon is found; with a null view it only logs
		// and returns.
		deviceIcon.setOnClickListener(new LauncherPageClickListener(this));
		return rootView;
	}

	/**
	 * Returns the string of a resource, or null if the fragment is not added.
	 */
	protected String getStringOrEmpty(int resourceId)
	{
		// isAdded guards getString, which needs the fragment to be attached to an activity; when
		// detached the label becomes null, and setText(null) shows no text.
		String ret = null;
		if (isAdded())
		{
			ret = getString(resourceId);
		}
		else
		{
			NdLog.logDebug("LauncherPageFragment", "Fragment not attached to Activity");
		}
		return ret;
	}
	
	protected void updateDeviceIcon(int pageNumber, int storageType, long capability)
	{
		if (deviceIcon == null)
		{
			NdLog.logWarn("LauncherPageFragment", "textview_device_icon is null.");
			return;
		}
		
		// The new values replace the ones taken from the arguments, so the fields always hold the
		// last values shown.
		this.pageNumber = pageNumber;
		this.storageType = storageType;
		this.capability = capability;
		// Storage type 3 picks its icon from one set of capability bits; every other storage type
		// uses the page number and a second set of bits.
		if (this.storageType == 3)
		{
			NdLog.logDebug("LauncherPageFragment", "updateDeviceIcon(): "
					+ storageType + "|" + this.capability);
			// Bits are tested in order and the first match wins: 0x200001 has both the 0x200000
			// and 0x01 bits and shows Pixi, while 0x0C has 0x04 and 0x08 and shows the meter icon.
			if ((capability & 0x200000) != 0) // Pixi
			{
				deviceIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_pixi, 0, 0);
				deviceIcon.setCompoundDrawablePadding(6);
				deviceIcon.setText(getStringOrEmpty(R.string.pixi));
			}
			else if ((capability & 0x01) != 0) // Motion
			{
				// The Motion and Thermo branches reuse the Pixi drawable and set a literal label
				// instead of a string resource.
				deviceIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_pixi, 0, 0);
				deviceIcon.setCompoundDrawablePadding(6);
				deviceIcon.setText("Motion");
			}
			else if ((capability & 0x02) != 0) // Thermo
			{
				deviceIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_pixi, 0, 0);
				deviceIcon.setCompoundDrawablePadding(6);
				deviceIcon.setText("Thermo");
			}
			else if ((capability & 0x04) != 0) // Meter
			{
				deviceIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_main_meter, 0, 0);
				deviceIcon.setCompoundDrawablePadding(6);
				deviceIcon.setText(getStringOrEmpty(R.string.smart_meter));
			}
			else if ((capability & 0x08) != 0) // Atmosphere
			{
				deviceIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_main_atmosphere, 0, 0);
				deviceIcon.setCompoundDrawablePadding(6);
				deviceIcon.setText(getStringOrEmpty(R.string.smart_meter));
			}
			else if ((capability & 0x10) != 0) // Power Switch
			{
				deviceIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_main_power_switch, 0, 0);
				deviceIcon.setCompoundDrawablePadding(6);
				deviceIcon.setText(getStringOrEmpty(R.string.smart_meter));
			}
			else
			{
				// With none of the known bits, the plug drawable goes on the left side instead of
				// the top, with no padding and an empty label.
				deviceIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.main_plug, 0, 0, 0);
				deviceIcon.setCompoundDrawablePadding(0);
				deviceIcon.setText(null);
			}
		}
		else
		{
			// Page 0 shows the phone icon whatever its bits are. On other pages Camera is tested
			// before ODD and HDD, so 0x150000 shows the camera.
			if (this.pageNumber == 0)
			{
				deviceIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_phone, 0, 0);
				deviceIcon.setCompoundDrawablePadding(6);
				deviceIcon.setText(getStringOrEmpty(R.string.phone));
			}
			else if ((capability & 0x40000) != 0) // Camera
			{
				deviceIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_camera, 0, 0);
				deviceIcon.setCompoundDrawablePadding(6);
				deviceIcon.setText(getStringOrEmpty(R.string.camera));
			}
			else if ((capability & 0x100000) != 0) // ODD
			{
				deviceIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_odd, 0, 0);
				deviceIcon.setCompoundDrawablePadding(6);
				deviceIcon.setText(getStringOrEmpty(R.string.odd));
			}
			else if ((capability & 0x10000) != 0) // HDD
			{
				deviceIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_hdd, 0, 0);
				deviceIcon.setCompoundDrawablePadding(6);
				deviceIcon.setText(getStringOrEmpty(R.string.hdd));
			}
			else
			{
				deviceIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.main_plug, 0, 0, 0);
				deviceIcon.setCompoundDrawablePadding(0);
				deviceIcon.setText(null);
			}
		}
	}

}
