/*
 * Page-change listener that keeps the launcher's currentIndex equal to the selected pager
 * position, then refreshes the page, the bottom notification and the notifications; other launcher
 * listeners read currentIndex to pick their device.
 */
package com.quavofen.ndconnect;

import android.support.v4.view.ViewPager;

import com.quavofen.ndconnect.util.NdLog;

class LauncherPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    final LauncherActivity activity;

    LauncherPageChangeListener(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        NdLog.logDebug("LauncherActivity", "onPageSelected: " + position);
        activity.currentIndex = position;
        activity.refreshLauncherPage();
        activity.updateBottomNotification();
        activity.updateNotifications();
    }
}
