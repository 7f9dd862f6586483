/*
 * Click handler that opens FileListActivity for the current entryIndex without a fileExplorerMode
 * extra and waits for its result under request code 1.
 */
package com.quavofen.ndconnect.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class OpenFileListPlainClickListener implements View.OnClickListener {

	final LocalEntryActivity activity;

	OpenFileListPlainClickListener(LocalEntryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		Intent intent = new Intent(activity.context, FileListActivity.class);
		Bundle bundle = new Bundle();
		// Only the index is passed, so the list uses whatever mode it picks when that extra is
		// absent.
		bundle.putInt("index", activity.entryIndex);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, 1);
	}
}
