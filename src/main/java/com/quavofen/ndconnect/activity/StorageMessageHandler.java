/*
 * Message handler for a storage browser fragment that turns coded messages into dialogs and toasts
 * on that fragment. Every message goes through DeferredMessageHandler's queue, because shouldQueue
 * returns true for all of them. processMessage later dispatches on what and then arg1, and it
 * shows nothing until setActivity has supplied a non-null activity.
 */
package com.quavofen.ndconnect.activity;

import android.app.Activity;
import android.os.Message;

import com.quavofen.ndconnect.DeferredMessageHandler;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;

public class StorageMessageHandler extends DeferredMessageHandler {

	final StorageBrowserFragment host;
	/**
	 * Set through setActivity; while it is null, processMessage does nothing with a message.
	 */
	protected Activity activity;

	public StorageMessageHandler(StorageBrowserFragment host) {
		this.host = host;
	}


	final void setActivity(Activity activity) {
		this.activity = activity;
	}


	@Override
	protected final boolean shouldQueue(Message msg) {
		NdLog.logDebug("StorageFragment","storeMessage");
		return true;
	}

	@Override
	protected final void processMessage(Message msg) {
		NdLog.logDebug("StorageFragment","processMessage");
		if(activity!=null) {
			switch (msg.what) {
				// When what is 0, arg1 picks the dialog: 4, 5, 6, 12, 14 and 16 show a batch error
				// dialog with that code, 7 shows an overwrite prompt, and 9, 10 and 15 show a
				// plain dialog. The title and msg come from the data bundle.
				case 0:
					switch(msg.arg1) {
					case 4:
						host.showBatchErrorDialog(4, msg.getData().getString("title"), msg.getData().getString("msg"));
						break;
					case 5:
						host.showBatchErrorDialog(5, msg.getData().getString("title"), msg.getData().getString("msg"));
						break;
					case 6:
						host.showBatchErrorDialog(6, msg.getData().getString("title"), msg.getData().getString("msg"));
						break;
					case 7:
						// The file name for the overwrite prompt travels in the bundle under
						// fileName.
						String fileName = msg.getData().getString("fileName");
						host.showOverwriteDialog(fileName);
						break;
					case 9:
						host.showSimpleDialog(msg.getData().getString("title"), msg.getData().getString("msg"));
						break;
					case 10:
						host.showSimpleDialog(msg.getData().getString("title"), msg.getData().getString("msg"));
						break;
					case 12:
						host.showBatchErrorDialog(12, msg.getData().getString("title"), msg.getData().getString("msg"));
						break;
					case 14:
						host.showBatchErrorDialog(14, msg.getData().getString("title"), msg.getData().getString("msg"));
						break;
					case 15:
						host.showSimpleDialog(msg.getData().getString("title"), msg.getData().getString("msg"));
						break;
					case 16:
						host.showBatchErrorDialog(16, msg.getData().getString("title"), msg.getData().getString("msg"));
						break;
					default:
						break;
					}
					break;
				// When what is 1 and arg1 is 1, the unsupported-format toast is shown; other arg1
				// values are ignored.
				case 1:
					switch(msg.arg1) {
					case 1:
						ToastHelper.showToast(host.context, host.getString(R.string.unsupported_format));
						break;
					default:
						break;
					}
					break;
				default:
					break;
			}
		}
	}
}
