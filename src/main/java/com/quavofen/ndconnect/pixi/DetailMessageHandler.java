/*
 * Turns the what codes posted to the fragment's message handler into user feedback: 0 shows a
 * success dialog with msg.obj formatted into the success text, 1 shows a failure toast, and other
 * codes are ignored.
 */
package com.quavofen.ndconnect.pixi;

import android.os.Handler;
import android.os.Message;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.ToastHelper;

class DetailMessageHandler extends Handler {
	
	final EventDetailFragment fragment;
	
	DetailMessageHandler(EventDetailFragment parent){
		super();
		fragment = parent;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case 0:
			DialogUtils.showMessageDialog(fragment.context, "", String.format(fragment.getStringSafe(R.string.download_recording_success), msg.obj), null);
			break;
		case 1:
			ToastHelper.showToast(fragment.context, fragment.getStringSafe(R.string.download_recording_failed));
			break;
		}
	}
}
