/*
 * Builds the top-level list of storage roots as FileEntry items off the main thread and shows them
 * in the owning FileListFragment. Each volume in storageRoots becomes one entry with type 1, its
 * directory's modification time and its path.
 */
package com.quavofen.ndconnect.activity;

import android.os.AsyncTask;
import android.view.View;

import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class LocalFileLoadTask extends AsyncTask<Void, Void, List<FileEntry>> {

	LocalFileLoadTask(FileListFragment fileListFragment) {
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
		return scanLocalFiles();
	}
	
	@Override
	protected void onPostExecute(List<FileEntry> result) {
		showFileItems(result);
	}
	
	protected void showFileItems(List<FileEntry> result) {
		// If the user started this load by pulling to refresh, only that spinner is stopped;
		// otherwise the scanning layout made visible in onPreExecute is hidden.
		if (parentFragment.activeRefresh.isRefreshing()) {
			parentFragment.activeRefresh.setRefreshing(false);
		} else {
			parentFragment.scanningLayout.setVisibility(View.GONE);
		}

		parentFragment.fileList.clear();
		parentFragment.fileList.addAll(result);
		
		parentFragment.refreshFileList();
	}
	
	private List<FileEntry> scanLocalFiles() {
		List<FileEntry> files = new ArrayList<FileEntry>();

		for (StorageVolume volume : parentFragment.storageRoots) {
			FileEntry entry = new FileEntry();
			File file = new File(volume.path);
			entry.type = 1;
			// File.lastModified returns 0 for a path that does not exist or cannot be read, so
			// such a volume still appears, with time 0.
			entry.modifiedTime = file.lastModified();
			// The volume whose path equals defaultFolder is labelled with its description; every
			// other root shows only the last segment of its path.
			if (volume.path.equals(parentFragment.defaultFolder))
				entry.name = volume.getDescription();
			else
				entry.name = file.getName();
			entry.path = file.getPath();

			files.add(entry);
		}

		return files;
	}

	final FileListFragment parentFragment;
}
