package com.quavofen.ndconnect.activity;

import android.os.AsyncTask;
import android.view.View;

import com.quavofen.ndconnect.ViewMode;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.FileIconUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists one folder off the main thread. onPreExecute and onPostExecute touch views on the main
 * thread.
 */
class FileListLoader extends AsyncTask<String, Void, List<FileEntry>> {
    final FileListFragment fragment;


    FileListLoader(FileListFragment fragmentToLoadFor) {
        fragment = fragmentToLoadFor;
    }

    @Override
    protected List<FileEntry> doInBackground(String... paths) {
        return loadPaths(paths);
    }

    @Override
    protected void onPostExecute(List<FileEntry> list) {
        showResult(list);
    }

    @Override
    protected void onPreExecute() {
        // Show the scanning view unless a pull-to-refresh is already running.
        if (!fragment.activeRefresh.isRefreshing()) {
            fragment.scanningLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists the entries of the first given folder.
     *
     * @param paths folder paths; only the first one is used
     * @return the sorted entries of that folder
     */
    protected List<FileEntry> loadPaths(String... paths) {
        // An empty argument array throws. Any paths after the first are ignored.
        return listFiles(paths[0]);
    }

    /**
     * Replaces the fragment's file list with the loaded entries.
     *
     * @param list entries loaded by loadPaths
     */
    protected void showResult(List<FileEntry> list) {
        // Whichever indicator was shown for this load is the one that gets cleared.
        if (fragment.activeRefresh.isRefreshing()) {
           fragment.activeRefresh.setRefreshing(false);
        } else {
            // Hide progress thingy
            fragment.scanningLayout.setVisibility(View.GONE);
        }
        
        // fileList is replaced here on the main thread, not in the background, so the adapter
        // never sees a half-filled list.
        fragment.fileList.clear();
        fragment.fileList.addAll(list);
        fragment.refreshFileList();
    }
    
    private List<FileEntry> listFiles(String folderPath) {
        // listFiles returns null for a missing, unreadable or non-folder path, which yields an
        // empty list. currentDirectory is updated even then.
        File[] files = new File(folderPath).listFiles();
        fragment.currentDirectory = folderPath;
        
        List<FileEntry> entries = new ArrayList<FileEntry>();
        if (files != null) {
            for (int i=0; i<files.length; i++) {
                FileEntry entry = new FileEntry();
                File file = files[i];
                // The gallery view shows image files only
                if (fragment.viewMode == ViewMode.GALLERY_VIEW &&
                        (file.isDirectory() || !FileIconUtil.isImageFile(file.getName()))) {
                    continue;
                }                
                // Directories get no size. Only files record their length.
                if (file.isDirectory()) {
                    entry.type = 2;
                } else {
                    entry.type = 3;
                    entry.size = file.length();
                }
                entry.modifiedTime = file.lastModified();
                entry.name = file.getName();
                entry.path = file.getPath();
                entries.add(entry);
            }
        }

        Collections.sort(entries, fragment.sortComparator);

        return entries;
    }
}
