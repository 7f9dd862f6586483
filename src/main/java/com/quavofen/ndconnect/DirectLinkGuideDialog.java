/*
 * Both buttons pass a fixed flag to reportResult, which notifies the optional listener and then
 * dismisses the dialog. The listener must be set with setListener before a button is pressed; with
 * no listener, a press only closes the dialog.
 */
package com.quavofen.ndconnect;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

/**
 * Full-screen guide to linking the phone directly to the plug's own Wi-Fi. The listener hears
 * true when the user goes on to the phone's Wi-Fi settings and false when the guide is closed.
 */
public class DirectLinkGuideDialog extends DialogFragment {

	BooleanCallback listener = null;

	public void setListener(BooleanCallback callback) {
		listener = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the full-screen android Theme with no title. It is set in onCreate so it is in
		// place before the dialog is built.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = inflater.inflate(R.layout.dialog_direct_link_guide, container);

		TextView settingsBtn = (TextView) view.findViewById(R.id.textview_wifi_settings);
		settingsBtn.setOnClickListener(new DirectLinkGuideClickListener(this, true));
		TextView closeBtn = (TextView) view.findViewById(R.id.textview_close);
		closeBtn.setOnClickListener(new DirectLinkGuideClickListener(this, false));
		return view;
	}

	/**
	 * The listener is called before dismiss, so it runs while the fragment is still showing.
	 */
	final void reportResult(boolean openSettings) {
		if (listener != null) {
			listener.onResult(openSettings);
		}
		dismiss();
	}
}
