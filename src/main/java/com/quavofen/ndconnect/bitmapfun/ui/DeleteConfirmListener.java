/*
 * Confirms a delete from the dialog. It reports result code 21 with the current file name, saves
 * the viewing state, drops the item from the shared list and closes the activity.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.quavofen.ndconnect.util.FileUtil;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final ImageDetailActivity activity;

    DeleteConfirmListener(ImageDetailActivity parentActivity) {
        activity = parentActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setResult(21,
                new Intent().putExtra("fileName",
                        FileUtil.getFileName(ImageEntries.items.get(activity.currentIndex).url)));
        // Saved before removal so the stored index is the removed item's position.
        activity.saveState();
        ImageEntries.items.remove(activity.currentIndex);
        activity.pagerAdapter.notifyDataSetChanged();
        activity.finish();
    }
}
