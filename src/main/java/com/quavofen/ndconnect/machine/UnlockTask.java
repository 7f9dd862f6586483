/*
 * Extracts each selected archive into the external cache with MinizipWrapper, then either opens
 * the extracted file or copies it into the fragment's current directory and deletes the archive.
 * It walks a list built from the fragment's file list through manager.fileIterator, so a retry
 * request from the UI can revisit an entry. It blocks on the manager whenever an error or a name
 * clash needs an answer. Dialogs are swapped in onProgressUpdate, picked by the number of strings
 * published.
 */
package com.quavofen.ndconnect.machine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.MinizipWrapper;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This task unzip one file or all files to extract files in source to desired
 * destination.
 * 
 */
class UnlockTask extends AsyncTask<Object, String, Void> {
  
  final UnlockManager manager;
  ProgressDialog progressDialog;
  
  /**
   * Counters read by UnzipProgressListener; totalBytes and progressPercent are reset before each
   * copy.
   */
  long bytesDone;
  long totalBytes;
  int progressPercent;
  
  private MinizipWrapper zipper = new MinizipWrapper();
  private StorageBrowserFragment activity;
  
  public UnlockTask(UnlockManager manager, StorageBrowserFragment activity) {
    this.manager = manager;
    this.activity = activity;
  }
  
  @Override
  protected void onPreExecute() {
    manager.state = 0;
    // Clears FileUtil's cancel flag, which an earlier cancelled copy or move leaves set; the first
    // copy could otherwise start before onProgressUpdate clears it.
    FileUtil.setCancelled(false);
    // The copy's progress listener may run before onProgressUpdate has shown the first dialog,
    // which then replaces this one.
    progressDialog = ProgressDialogs.createProgressDialog(manager.context,
        manager.context.getString(R.string.unlocking), "", false, null);
    super.onPreExecute();
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected Void doInBackground(Object... str) {
    List<FileEntry> selectedEntries = new ArrayList<FileEntry>();
    // str[0] holds indexes into activity.fileList, str[1] the password and str[2] the open flag as
    // a Boolean. All entries are looked up once, before any file is handled.
    for (int index : (List<Integer>)str[0]) {
      selectedEntries.add(this.activity.fileList.get(index));
    }
    
    // Stored on the manager so retryPrevious can move it back and the same archive is tried again.
    manager.fileIterator = selectedEntries.listIterator();
    while (manager.fileIterator.hasNext()) {
      FileEntry sFile = manager.fileIterator.next();
      
      if (isCancelled()) break;
      
      publishProgress(new String[] {sFile.name});
      
      // The destination is the current directory plus the archive's base name, with a separator
      // added only when the directory lacks a trailing slash.
      String baseName = activity.currentDirectory.endsWith("/") ? activity.currentDirectory : activity.currentDirectory + File.separator;
      baseName += FileUtil.getBaseName(sFile.name);
      File dest = new File(baseName);
      NdLog.logDebug("unlockFilePath", baseName);
      
      String destName = FileUtil.getFileName(baseName);
      // destWithExt is where the extracted file is expected: the cache directory with the
      // destination's file name.
      File destWithExt = new File(manager.context.getExternalCacheDir(), destName);
      
      // A non-zero result means extraction failed. showUnlockError then waits for the user, and a
      // retry choice moves the iterator back so that after continue this archive comes up again.
      int unlocked = zipper.unzipFileTo(sFile.path, manager.context.getExternalCacheDir().getAbsolutePath(), (String)str[1]);
      
      if (unlocked != 0) {
        manager.showUnlockError(manager.context, activity);
        continue;
      }
      
      // state 2 replaces the existing file, states 3 and 4 leave it in place
      if(!(boolean)str[2] && dest.exists()) {
        // Clashes are checked only when copying, since opening writes nothing to the destination.
        if (manager.state == 2) {
          FileUtil.deleteRecursive(dest);
        } else if (manager.state == 4) {
          continue;
        } else {
          // Blocks until the user answers; an interrupt from cancel(true) while waiting sets state
          // 3, so the old file stays.
          manager.showFileMessage(activity, destName);
          if (manager.state == 4 || manager.state == 3) {
            continue;
          } else {
            FileUtil.deleteRecursive(dest);
          }
        }
      }

      if (isCancelled()) break;

      // With the open flag set, the cached extracted file is opened directly; nothing is copied
      // and the archive stays in place.
      if ((boolean)str[2]) {
        manager.openFile(manager.context, activity, destWithExt);
      }
      else {
        // Two strings: onProgressUpdate shows the moving dialog with a cancel button.
        publishProgress(new String[] {destName, ""});
        
        try {
          // Copy progress is measured against the extracted file's size.
          totalBytes = destWithExt.length();
          progressPercent = 0;
          FileUtil.copyFileSaf(manager.context, destWithExt, dest, new UnzipProgressListener(this));
          FileUtil.scanFile(manager.context, dest);
          
          FileUtil.deleteRecursive(destWithExt);
          // Only after copy and scan succeed are the cache copy and the source archive deleted. On
          // IOException both stay, and a cancelled copy keeps the archive.
          if (!isCancelled()) {
            FileUtil.deleteFile(manager.context, new File(sFile.path));
          }
        } catch (IOException e) {
          e.printStackTrace();
          // This blocks for an answer as a failed extraction does; the loop then goes on with the
          // next entry or, after a retry, the same one.
          manager.showUnlockError(manager.context, activity);
        }
      }
    }
    return null;
  }
  
  @Override
  protected void onProgressUpdate(String... progress) {
    // Runs on the UI thread. Each update dismisses the current dialog, and one string shows the
    // unlocking dialog without a cancel button.
    if (progressDialog != null) progressDialog.dismiss();
    
    if (progress.length == 1) {
      progressDialog = ProgressDialogs.createProgressDialog(manager.context,
          manager.context.getString(R.string.unlocking), progress[0], false, null);
      progressDialog.show();
    } else if (progress.length == 2) {
      // Cleared just before the cancellable dialog appears, so only its own cancel button ends the
      // coming copy.
      FileUtil.setCancelled(false);
      
      progressDialog = ProgressDialogs.createHorizontalProgressDialog(manager.context,
          manager.context.getString(R.string.moving), progress[0]);
      
      progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
          manager.context.getString(R.string.cancel), new UnlockCancelListener(this));
      
      progressDialog.show();
      progressDialog.setProgress(0);
    }
    super.onProgressUpdate(progress);
  }
  
  @Override
  protected void onCancelled() {
    // Cancel runs this instead of onPostExecute: the listing is reloaded to show what was copied
    // so far, and no completion message appears.
    progressDialog.dismiss();
    this.activity.reload();
    
    super.onCancelled();
  }
  
  @Override
  protected void onPostExecute(Void result) {
    this.showCompletion(result);
  }
  
  /**
   * The file list is reloaded once every entry is handled, and the completion message is shown
   * even if some entries failed.
   */
  protected void showCompletion(Void result) {
    progressDialog.dismiss();
    this.activity.reload();
    
    DialogUtils.showMessage(manager.context, "", manager.context.getString(R.string.operation_complete), null);
    super.onPostExecute(result);
  }
}
