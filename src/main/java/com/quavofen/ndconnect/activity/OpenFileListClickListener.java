/*
 * Click handler that opens FileListActivity for the entry at the activity's entryIndex, in a mode
 * combining the select and local-entry constants, and waits for its result.
 */
package com.quavofen.ndconnect.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quavofen.ndconnect.FileExplorerModes;

class OpenFileListClickListener implements View.OnClickListener {

	final LocalEntryActivity activity;

	OpenFileListClickListener(LocalEntryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		Intent intent = new Intent(activity.context, FileListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("index", activity.entryIndex);
		// The mode sent is the sum of the two constants.
		bundle.putInt("fileExplorerMode", FileExplorerModes.SELECT_MODE + FileExplorerModes.LOCAL_ENTRY_MODE);
		intent.putExtras(bundle);
		// Request code 1 is what the activity gets back with the result.
		activity.startActivityForResult(intent, 1);
	}
}
