/*
 * Fetches the device's partition list off the UI thread, turns each partition into a folder-style
 * row, and puts the rows in the fragment's fileList. loadFiles stores the raw partitions in
 * fragment.remoteFiles and records whether a failure was a refused authorization or a read or
 * parse error. showFiles, on the UI thread, clears the list, fills it, and then opens the lone
 * partition, reports an empty or denied result through listener2, or stays silent after a read
 * error. refreshFileList runs last in every case.
 */
package com.quavofen.ndconnect.activity;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.StorageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class LoadFilesTask extends AsyncTask<Void, Void, List<FileEntry>> {
    /**
     * Set only when the device refuses the request; showFiles then reports onAccessDenied instead
     * of an empty result.
     */
    private boolean accessDenied;
    final NextDriveFragment fragment;
    /**
     * Set on XML or IO failure, so that a failed load is not reported as an empty device.
     */
    private boolean parseFailed;

    LoadFilesTask(NextDriveFragment nextDriveFragment) {
        this.parseFailed = false;
        this.fragment = nextDriveFragment;
    }

    @Override // android.os.AsyncTask
    protected void onPreExecute() {
        // loadingView is shown only when refreshLayout.isRefreshing() is false. showFiles makes the same
        // check, so it hides whichever indicator was chosen here.
        if (!this.fragment.activeRefresh.isRefreshing()) {
            this.fragment.scanningLayout.setVisibility(0);
        }
    }

    protected List<FileEntry> loadFiles(Void... voidArr) {
        try {
            // remoteFiles is written here on the background thread and read in showFiles after
            // onPostExecute; if the call throws, remoteFiles keeps its earlier value.
            this.fragment.remoteFiles = new InfoCommands().getStorageInfo(this.fragment.storageHelper, this.fragment.rootFolderName, this.fragment.filterText, this.fragment.previousFilterText);
            ArrayList arrayList = new ArrayList();
            for (StorageInfo storageInfo : this.fragment.remoteFiles) {
                FileEntry fileEntry = new FileEntry();
                fileEntry.type = 1;
                // The label wins unless it is null or empty: label "Backup" with name "sda1" gives
                // "Backup", while an empty label gives "sda1".
                fileEntry.name = (storageInfo.label == null || storageInfo.label.length() == 0) ? storageInfo.name : storageInfo.label;
                // All partition rows share rootDirectory as their path.
                fileEntry.path = this.fragment.rootDirectory;
                // The row keeps its partition's index in remoteFiles, which a sort of the rows
                // leaves in place.
                fileEntry.id = arrayList.size();
                arrayList.add(fileEntry);
                // type must be non-null here, and fstype must be non-null for cdrom entries, or
                // equals throws. Opening a partition sets both flags again for that partition.
                if (storageInfo.type.equals("cdrom")) {
                    this.fragment.visibleFlag = true;
                    if (storageInfo.fstype.equals("cdda")) {
                        this.fragment.inSelectionMode = true;
                    }
                }
            }
            return arrayList;
        } catch (XmlPullParserException e) {
            this.parseFailed = true;
            e.printStackTrace();
            // Returning null tells showFiles the load failed; the two flags say which kind of
            // failure.
            return null;
        } catch (IOException e2) {
            this.parseFailed = true;
            e2.printStackTrace();
            return null;
        } catch (UnauthorizedException e3) {
            this.accessDenied = true;
            e3.printStackTrace();
            return null;
        }
    }

    @Override // android.os.AsyncTask
    protected List<FileEntry> doInBackground(Void... voidArr) {
        return loadFiles(voidArr);
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(List<FileEntry> list) {
        showFiles(list);
    }

    protected void showFiles(List<FileEntry> list) {
        if (this.fragment.activeRefresh.isRefreshing()) {
            this.fragment.activeRefresh.setRefreshing(false);
        } else {
            this.fragment.scanningLayout.setVisibility(8);
        }
        // Cleared first, so a failed load leaves an empty list rather than the previous rows.
        this.fragment.fileList.clear();
        if (list != null) {
            this.fragment.fileList.addAll(list);
            // With exactly one partition the list is skipped: that partition's name becomes
            // startDirectory and the fragment opens rootDirectory at once.
            if (this.fragment.remoteFiles.size() == 1) {
                this.fragment.startDirectory = ((StorageInfo) this.fragment.remoteFiles.get(0)).name;
                this.fragment.currentDirectory = this.fragment.rootDirectory;
                this.fragment.navigateTo(this.fragment.currentDirectory);
            } else if (this.fragment.remoteFiles != null && this.fragment.remoteFiles.size() == 0 && !this.parseFailed) {
                this.fragment.listener2.onEmpty();
            }
        } else if (this.accessDenied) {
            this.fragment.listener2.onAccessDenied();
        } else if (this.fragment.remoteFiles != null && this.fragment.remoteFiles.size() == 0 && !this.parseFailed) {
            this.fragment.listener2.onEmpty();
        }
        // Runs on success and failure alike, so the view always reflects the current fileList.
        this.fragment.refreshFileList();
    }
}
