/*
 * Lists one remote directory in the background and turns each parsed entry into a provider
 * FileEntry. The result is sorted and replaces the owner's file list. onPreExecute shows the
 * scanning layout unless a pull-to-refresh is already spinning, and onListLoaded hides whichever
 * of the two is active. The failed flag carries an authorization failure from the worker to the UI
 * step.
 */
package com.quavofen.ndconnect.activity;

import android.os.AsyncTask;
import android.view.View;

import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class LoadFileListTask extends AsyncTask<Object, Void, List<FileEntry>> {
	final NextDriveFragment owner;
	/**
	 * True only after UnauthorizedException, so only that failure triggers onUnauthorized.
	 */
	private boolean failed;

	LoadFileListTask(NextDriveFragment owner) {
		this.owner = owner;
	}

	@Override
	protected void onPreExecute() {
		// The swipe-refresh spinner already shows activity, so the scanning layout appears only
		// for loads that did not start from a refresh.
		if (!owner.activeRefresh.isRefreshing()) {
			owner.scanningLayout.setVisibility(View.VISIBLE);
		}
	}
	
	protected List<FileEntry> loadListInBackground(Object... args) {
		try {
			// The owner's currentDirectory is set before the listing is fetched, so it keeps the
			// requested path even if the fetch fails.
			owner.currentDirectory = (String) args[0];
			List<com.quavofen.ndconnect.xmlparser.FileEntry> filesList = new FileCommands().listFiles(owner.storageHelper, owner.rootFolderName, owner.filterText, owner.previousFilterText, (String) args[0], owner.startDirectory);
			
			List<FileEntry> list = new ArrayList<FileEntry>();
			for (com.quavofen.ndconnect.xmlparser.FileEntry file : filesList) {
				FileEntry entry = new FileEntry();
				if (file.isDirectory) {
					entry.type = 2;
					// Directory paths end in a separator, so a child path is made by appending its
					// name to them.
					entry.path = owner.currentDirectory + file.name + File.separator;
				} else {
					entry.type = 3;
					// Only files carry a size. Directories keep the FileEntry default.
					entry.size = Long.parseLong(file.size);
					entry.path = owner.currentDirectory + file.name;
				}
				// Remote time is in seconds
				entry.modifiedTime = Long.parseLong(file.date) * 1000;
				entry.name = file.name;
				entry.remotePath = file.url;
				list.add(entry);
			}
			
			// Sorted with the owner's sortComparator before returning, so the UI step can copy the
			// list unchanged.
			Collections.sort(list, owner.sortComparator);
			return list;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			this.failed = true;
			e.printStackTrace();
		}
		
		// Null covers every caught exception. onListLoaded then leaves the list empty.
		return null;
	}

	protected void onListLoaded(List<FileEntry> result) {
		// Stops the refresh spinner or hides the scanning layout, matching what onPreExecute
		// chose.
		if (owner.activeRefresh.isRefreshing()) {
			owner.activeRefresh.setRefreshing(false);
		} else {
			owner.scanningLayout.setVisibility(View.GONE);
		}
		
	    // Cleared on every outcome, so a failed load shows an empty list rather than stale
	    // entries.
	    owner.fileList.clear();
		if (result == null) {
		    if (this.failed) {
		        owner.listener2.onUnauthorized();
		    }
		} else {
		    owner.fileList.addAll(result);
		    if (owner.firstLoad) {		        
		        owner.firstLoad = false;
		    }
		}
		
		// Refreshes the owner's display for both success and failure.
		owner.refreshFileList();
		
		// In selection mode, the owner's checked positions are gathered again against the newly
		// loaded list.
		if (owner.inSelectionMode) {
			owner.getCheckedPositions();
		}
	}

	@Override
	protected List<FileEntry> doInBackground(Object... args) {
		return loadListInBackground(args);
	}

	@Override
	protected void onPostExecute(List<FileEntry> result) {
		onListLoaded(result);
	}
}
