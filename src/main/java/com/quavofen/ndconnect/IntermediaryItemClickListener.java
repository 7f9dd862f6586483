/*
 * Opens PasteActivity for the tapped row, passing the row id as index and the activity's current
 * action in a bundle. The same action serves as the request code, so the result comes back to
 * IntermediaryActivity tagged with it.
 */
package com.quavofen.ndconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.quavofen.ndconnect.activity.PasteActivity;
import com.quavofen.ndconnect.util.NdLog;

class IntermediaryItemClickListener implements
		AdapterView.OnItemClickListener {
	final public IntermediaryActivity activity;

	IntermediaryItemClickListener(IntermediaryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NdLog.logDebug("IntermediaryActivity", "position:" + position + " id:" + id);

		Intent toPasteIntent = new Intent(activity.context, PasteActivity.class);
		Bundle bundle = new Bundle();
		// PasteActivity receives the adapter's row id, not the position, as index.
		bundle.putInt("index", (int) id);
		bundle.putInt("action", activity.action);
		toPasteIntent.putExtras(bundle);
		activity.startActivityForResult(toPasteIntent, activity.action);
	}
}
