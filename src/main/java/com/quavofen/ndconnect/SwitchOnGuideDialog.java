/*
 * Full-screen, untitled guide dialog that shows a hint and an image chosen by the device type
 * passed to newInstance. Its Next control hands off to SwitchOnGuideNextListener, which calls the
 * registered GuideNextCallback and then dismisses the dialog. The type travels in the fragment
 * arguments, so it survives recreation; the callback is a plain field and does not.
 */
package com.quavofen.ndconnect;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class SwitchOnGuideDialog extends DialogFragment {
	
/*attributes------------------------------------------------*/
	GuideNextCallback listener = null;

/*accessor--------------------------------------------------*/
	public static SwitchOnGuideDialog newInstance(int deviceClass) {
		Log.d("SwitchOnGuideDialog", "newInstance(): type= " + deviceClass);
		SwitchOnGuideDialog f = new SwitchOnGuideDialog();
		Bundle args = new Bundle();
		args.putInt("device_type", deviceClass);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Must be called before Next is useful: while listener is null, a tap on Next is ignored and
	 * the dialog stays open.
	 */
	public void setListener(GuideNextCallback callback) {
		listener = callback;
	}

/*operation-------------------------------------------------*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the platform's full Theme with no title, so the guide fills the screen.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Falls back to 7 when the argument is missing. Type 7 selects the plug hint and image,
		// type 9 the pixi ones, and any other value leaves the layout's default text and images.
		int deviceType = getArguments().getInt("device_type", 7);

		View view = inflater.inflate(R.layout.dialog_switchon_device_guide, container);

		TextView hintText = (TextView) view.findViewById(R.id.textview_hint);
		TextView nextBtn = (TextView) view.findViewById(R.id.textview_next);
		if (7 == deviceType) {
			hintText.setText(R.string.choose_type_hint_plug);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageview_plug);
			imageView.setVisibility(View.VISIBLE);
		} else if (9 == deviceType) {
			hintText.setText(R.string.choose_type_hint_pixi);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageview_pixi);
			imageView.setVisibility(View.VISIBLE);
		}
		nextBtn.setOnClickListener(new SwitchOnGuideNextListener(this));

		return view;
	}

}
