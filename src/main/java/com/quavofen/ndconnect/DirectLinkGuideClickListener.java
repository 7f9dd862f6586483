/*
 * Each instance carries a fixed boolean set when DirectLinkGuideDialog builds its buttons: true
 * for the Wi-Fi settings button and false for close. A click passes that value to reportResult.
 */
package com.quavofen.ndconnect;

import android.view.View;

/**
 * A button of DirectLinkGuideDialog: reports its fixed result, then the dialog closes.
 */
class DirectLinkGuideClickListener implements View.OnClickListener {

	final DirectLinkGuideDialog fragment;
	private final boolean openSettings;

	DirectLinkGuideClickListener(DirectLinkGuideDialog fragment, boolean openSettings) {
		this.fragment = fragment;
		this.openSettings = openSettings;
	}

	@Override
	public void onClick(View v) {
		fragment.reportResult(openSettings);
	}
}
