/*
 * Loads the camera photos from the media database on a background thread, newest by date taken
 * first, and gives them to the owning FileListFragment. onPreExecute shows the scanning layout
 * unless a pull-to-refresh is already running. onPostExecute then stops whichever indicator was
 * shown, replaces the fragment's fileList and asks it to redraw.
 */
package com.quavofen.ndconnect.activity;

import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.FileUtil;

import java.util.List;

class DatabaseLoadTask extends AsyncTask<Void, Void, List<FileEntry>> {

	DatabaseLoadTask(FileListFragment fileListFragment) {
		parentFragment = fileListFragment;
	}

	@Override
	protected void onPreExecute() {
		if (!parentFragment.activeRefresh.isRefreshing()) {
			parentFragment.scanningLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected List<FileEntry> doInBackground(Void... params) {
		return loadInBackground(params);
	}

	protected List<FileEntry> loadInBackground(Void... params) {
		return queryDatabaseItems();
	}
	
	@Override
	protected void onPostExecute(List<FileEntry> result) {
		showFileItems(result);
	}
	
	protected void showFileItems(List<FileEntry> result) {
		if (parentFragment.activeRefresh.isRefreshing()) {
			parentFragment.activeRefresh.setRefreshing(false);
		} else {
			parentFragment.scanningLayout.setVisibility(View.GONE);
		}

		// Clearing before adding makes each load replace the list rather than extend it, so
		// running the task twice does not duplicate photos.
		parentFragment.fileList.clear();
		parentFragment.fileList.addAll(result);

		parentFragment.refreshFileList();
	}
	
	private List<FileEntry> queryDatabaseItems() {
		return FileUtil.queryCameraPhotos(parentFragment.context, 
				MediaStore.Images.Media.DATE_TAKEN + " DESC");
	}
	
	final FileListFragment parentFragment;
}
