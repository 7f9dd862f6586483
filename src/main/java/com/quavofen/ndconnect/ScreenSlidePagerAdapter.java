/*
 * Pager adapter for the launcher that builds a LauncherPageFragment for each entry of
 * DeviceManager.associatedList, passing the entry's position, storage type and capability flag.
 * The page count is read from that shared list on every call, so the pages follow its current
 * size. getExistingItem looks up the fragment the pager has already added, using the tag this
 * adapter rebuilds, and creates a new one only when none is found.
 */
package com.quavofen.ndconnect;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quavofen.ndconnect.util.NdLog;

class ScreenSlidePagerAdapter extends FragmentPagerAdapter
{
	final LauncherActivity activity;
	
	public ScreenSlidePagerAdapter(LauncherActivity activity, FragmentManager fm)
	{
		super(fm);
		this.activity = activity;
	}

	// Returns the fragment to display for that page
	@Override
	public Fragment getItem(int position)
	{
		NdLog.logDebug("LauncherActivity",
				"ScreenSlidePagerAdapter::getItem():" +
						DeviceManager.associatedList.get(position).device.name + "|" +
						DeviceManager.associatedList.get(position).device.storageType + "|" +
						DeviceManager.associatedList.get(position).device.capabilityFlag);
				// The position given to getItem becomes the page number, so the entry at index 0
				// always gets the phone icon unless its storage type is 3.
				return LauncherPageFragment.newInstance(
						position,
						DeviceManager.associatedList.get(position).device.storageType,
						DeviceManager.associatedList.get(position).device.capabilityFlag);
	}

	// Returns the number of pages
	@Override
	public int getCount()
	{
		return DeviceManager.associatedList.size();
	}

	public Fragment getExistingItem(int pos)
	{
		String name = switcherTag(activity.viewPager.getId(), pos);
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(name);
		if (fragment != null)
		{
			return fragment;
		}
		else
		{
			// A fragment from getItem is new and not added to any manager, so its deviceIcon stays
			// null and updateDeviceIcon on it does nothing.
			return getItem(pos);
		}
	}

	private String switcherTag(int viewId, int pos)
	{
		// Rebuilds the tag FragmentPagerAdapter gives its fragments, for example
		// "android:switcher:5:2" for view id 5 and page 2; if the format differed, every lookup
		// would miss and fall back to a new fragment.
		return "android:switcher:" + viewId + ":" + pos;
	}
}
