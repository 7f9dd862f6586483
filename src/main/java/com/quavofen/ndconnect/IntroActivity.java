/*
 * The check is posted to a main-thread Handler, so the decision runs after onCreate returns.
 * onDestroy removes any pending post, so a destroyed screen does not start another activity.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Entry screen of the app. Loads the associated devices, then IntroDbCheckTask sends the user to
 * the launcher when there is at least one, or to onboarding (AddDeviceActivity) when there is
 * none.
 */
public class IntroActivity extends Activity {

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// associatedList is read by IntroDbCheckTask, so it is loaded first.
		DeviceManager.getInstance(this).refresh();
		handler.post(new IntroDbCheckTask(this));
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	final void startLauncher() {
		Intent intent = new Intent(this, LauncherActivity.class);
		startActivity(intent);
		// Zero animation ids turn off the transition, so the switch away from this screen is
		// instant.
		overridePendingTransition(0, 0);
		// Finishing means Back from the next screen leaves the app instead of returning here.
		finish();
	}

	final void startOnboarding() {
		Intent intent = new Intent(this, AddDeviceActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
}
