/*
 * Runs a batch of conversions off the UI thread. For each entry in RipMachine.sourceFiles it
 * settles any clash with an existing file of the same .mp3 name, downloads the source into the
 * external cache, converts it with machine.convertAudio at the chosen bitrate, then copies the
 * result to a local folder or uploads it to a remote device. The background loop, onProgressUpdate
 * and the listener classes share progressDialog, bytesDone, totalBytes and progressPercent, and
 * the number of strings given to publishProgress picks the dialog shown. The wifi and wake locks
 * are taken in onPreExecute and let go in onCancelled or onPostExecute.
 */
package com.quavofen.ndconnect.machine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.Mp3Info;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This task downloads each track, converts it to an mp3 file of the desired
 * bitrate and then moves or uploads the result to the destination.
 * 
 */
class RipTask extends AsyncTask<Integer, String, Void> {
  
  final RipMachine machine;
  ProgressDialog progressDialog;
  private StorageBrowserFragment activity;
  
  /**
   * Counters read and written by the progress listeners; totalBytes and progressPercent are reset
   * before each download, copy and upload.
   */
  long bytesDone;
  long totalBytes;
  int progressPercent;
  
  /**
   * Per-track working files: the cached download, the converted .mp3 in the cache, and its final
   * path and File.
   */
  private File downloadFile;
  private File mp3File;
  private String destPath;
  private File destFile;
  
  public RipTask(RipMachine machine, StorageBrowserFragment activity) {
    this.machine = machine;
    this.activity = activity;
  }
  
  @Override
  protected void onPreExecute() {
    // Mode 0 means no answer yet about existing files, so the first clash in handleExisting or
    // handleExistingRemote goes to the user prompt.
    machine.mode = 0;
    // Clears FileUtil's cancel flag, which an earlier cancelled copy or move leaves set; it would
    // end each track's copy to the phone at once.
    FileUtil.setCancelled(false);
    machine.wifiLock.acquire();
    machine.wakeLock.acquire();
    super.onPreExecute();
  }

  @Override
  protected Void doInBackground(Integer... str) {
    // An argument of 0 falls back to 128 kbps; any other value is used as given. Only str[0] is
    // read.
    int bitrate = (str[0] == 0) ? 128 : str[0];
    
    machine.historyIterator = RipMachine.sourceFiles.listIterator();
    while (machine.historyIterator.hasNext()) {
      FileEntry fileEntry = machine.historyIterator.next();
      
      // Cancellation is checked before each track, after its download and after its conversion; a
      // running download or upload is stopped only through the flags the cancel listeners set on
      // transferCallback.
      if (isCancelled()) break;
      
      // One string: onProgressUpdate shows the download dialog with a cancel button.
      publishProgress(new String[] {fileEntry.name});
      
      // The output takes the source's base name with .mp3 appended; this name serves the clash
      // check, the cached .mp3 and the final path.
      String destFileName = FileUtil.getBaseName(fileEntry.name) + ".mp3";
      
      // destination 0 is the local device, 1 is a remote device
      if (RipMachine.destType == 0) {
        // This may block until the user answers. A kept existing file (modes 3 and 4) skips this
        // track, and the loop goes on to the next entry.
        if (this.handleExisting(destFileName))
          continue;
      } else if (RipMachine.destType == 1) {
        if (this.handleExistingRemote(destFileName))
          continue;
      }
      
      // The source keeps its own name in the external cache directory, where moveToDestination or
      // a successful uploadFile later deletes it.
      downloadFile = new File(machine.hostContext.getExternalCacheDir(), fileEntry.name);

      
      // Download progress is measured against the size listed for the entry.
      totalBytes = fileEntry.size;
      progressPercent = 0;
      FileCommands fileCommands = new FileCommands();
      try {
        final DownloadProgressCallback progressCallback = new RipDownloadListener(this);
        fileCommands.downloadFile(machine.transferCallback, RipMachine.sourceUid, RipMachine.sourceIp, RipMachine.sourcePort,
            fileEntry.remotePath, downloadFile, progressCallback);
      } catch (IOException e) {
        e.printStackTrace();
        // A failed download reports an error and goes on to the next track; nothing is converted
        // for this one.
        machine.showRipError(machine.hostContext, activity);
        continue;
      }

      if (isCancelled()) break;
      
      // Two strings show the ripping dialog, which has no cancel button. The lock is held from the
      // post to the wait, so the notifySignal of onProgressUpdate can't come before the wait.
      synchronized (RipMachine.watchdogLock) {
        publishProgress(new String[] {destFileName, ""});
        machine.waitForSignal();
      }
      
      // Mp3Info.read gives the audio length and fills the sample rate and channel count the
      // conversion needs. If the file can't be opened or read, length stays 0 and the conversion
      // still runs with what Mp3Info holds.
      Mp3Info mp3Info = new Mp3Info();
      InputStream inputStream;
      int length = 0;
      try {
        inputStream = new FileInputStream(downloadFile);
        length = mp3Info.read(inputStream);
        NdLog.logDebug("RipMachine", mp3Info.toString());
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      mp3File = new File(machine.hostContext.getExternalCacheDir(), destFileName);
      NdLog.logDebug("RipMachine", "Lame " + machine.getLameVersion());
      NdLog.logInfo("RipMachine", "Ripping " + destFileName + 
          " at " + bitrate + " kbps.");
      
      // convert bitrate according to user's choice.
      Integer err = machine.convertAudio(downloadFile.getAbsolutePath(), mp3File.getAbsolutePath(), length, mp3Info.getSampleRate(), mp3Info.getChannels(), bitrate);
      // A result of 0 counts as success; any other value reports an error and skips the copy or
      // upload for this track.
      if (err != 0) {
        machine.showRipError(machine.hostContext, activity);
        continue;
      }
      
      if (isCancelled()) break;
      
      // A separator is added only when destDir lacks a trailing slash: /sdcard/Music and song.mp3
      // give /sdcard/Music/song.mp3, and /sdcard/Music/ gives the same.
      destPath = RipMachine.destDir.endsWith("/") ? RipMachine.destDir : RipMachine.destDir + File.separator;
      destPath += destFileName;
      
      destFile = new File(destPath);
      
      NdLog.logDebug("ripFilePath", destPath);
      
      // Three strings: onProgressUpdate shows the moving dialog with a cancel button, used for
      // both a local copy and an upload.
      publishProgress(new String[] {destFileName, "", ""});
      
      // A destType other than 0 or 1 converts the track but leaves the .mp3 and the download in
      // the cache.
      if (RipMachine.destType == 0) {
        moveToDestination();
      } else if (RipMachine.destType == 1) {
        uploadFile();
      }
    }
    return null;
  }
  
  @Override
  protected void onProgressUpdate(String... progress) {
    // Runs on the UI thread. Each update replaces the current dialog, and the array length of 1, 2
    // or 3 picks the download, ripping or moving dialog; other lengths only dismiss.
    if(progressDialog != null) progressDialog.dismiss();
    
    if (progress.length == 1) {
      // The flag is cleared before the dialog appears, so a cancel from an earlier track does not
      // stop this download.
      machine.transferCallback.setDownloadCancelled(false);
      
      progressDialog = ProgressDialogs.createHorizontalProgressDialog(machine.hostContext,
          machine.hostContext.getString(R.string.loading),progress[0]);
      
      progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, machine.hostContext.getString(R.string.cancel), new RipCancelListener(this));
      
      progressDialog.show();
      progressDialog.setProgress(0);
    } else if (progress.length == 2) {
      progressDialog = ProgressDialogs.createProgressDialog(machine.hostContext,
              machine.hostContext.getString(R.string.ripping), progress[0], false, null);
      progressDialog.show();
      // Lets the background thread go on to the conversion once the ripping dialog is on screen.
      machine.notifySignal();
    } else if (progress.length == 3) {
      // Cleared per track, as for downloads, so an earlier cancel does not end this copy or
      // upload.
      machine.transferCallback.setUploadCancelled(false);
      
      progressDialog = ProgressDialogs.createHorizontalProgressDialog(machine.hostContext,
          machine.hostContext.getString(R.string.moving),progress[0]);
      
      progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, machine.hostContext.getString(R.string.cancel), new MoveCancelListener(this));
      
      progressDialog.show();
      progressDialog.setProgress(0);
    }
    super.onProgressUpdate(progress);
  }
  
  @Override
  protected void onCancelled() {
    // Cancel runs this instead of onPostExecute, so the locks are let go here and no completion
    // message is shown.
    machine.wifiLock.release();
    machine.wakeLock.release();
    progressDialog.dismiss();
    
    super.onCancelled();
  }
  
  @Override
  protected void onPostExecute(Void result) {
    this.showCompletion(result);
  }
  
  /**
   * Reached after the loop ends even when tracks failed, because errors only skip the track they
   * occur in.
   */
  protected void showCompletion(Void result) {
    machine.wifiLock.release();
    machine.wakeLock.release();
    progressDialog.dismiss();
    
    DialogUtils.showMessage(machine.hostContext, "", machine.hostContext.getString(R.string.operation_complete), null);
    super.onPostExecute(result);
  }
  
  /**
   * Looks for the .mp3 name among existing entries. Mode 2 replaces silently, mode 4 keeps
   * silently, and any other mode prompts via showFileError. Returns true when the existing file
   * is kept.
   */
  private boolean handleExisting(String fileName) {
    // find if file exists in local device
    FileEntry target = null;
    // Linear scan over the destination listing; the first entry with the same name is used.
    for (FileEntry fileEntry : RipMachine.destFiles) {
      if (fileEntry.name.equals(fileName)) {
        target = fileEntry;
        break;
      }
    }
    
    if(target != null) {
      // mode keeps its value from track to track, so after an answer of 2 or 4 later clashes are
      // settled without a prompt.
      if (machine.mode == 2) {
        FileUtil.deleteRecursive(new File(target.path));
        
      } else if (machine.mode != 4) {
        // After showFileError returns, modes 3 and 4 keep the file and the track is skipped; any
        // other mode deletes it so the new .mp3 can take its place.
        machine.showFileError(activity, fileName);
        if (machine.mode == 4 || machine.mode == 3) {
          return true;
        }
        FileUtil.deleteRecursive(new File(target.path));
      } else {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Applies the same choices as handleExisting through delete commands on the destination device.
   * The scan does not stop at a match, so the last entry with the name is the one used.
   */
  private boolean handleExistingRemote(String fileName) {
    // find if file exists in remote device
    FileEntry target = null;
    for (FileEntry fileEntry : RipMachine.destFiles) {
      if (fileEntry.name.equals(fileName)) {
        target = fileEntry;
      }
    }
    
    if (target != null) {
      FileCommands fileCommands;
      
      if (machine.mode == 2) {
        // A failed remote delete is only printed; the method still returns false, and the upload
        // goes ahead to the same name.
        try {
          fileCommands = new FileCommands();
          fileCommands.deleteFile(machine.transferCallback, RipMachine.destUid, RipMachine.destIp, RipMachine.destPort, target.path, RipMachine.destPartition);
        } catch (IOException e) {
          e.printStackTrace();
        } catch (XmlPullParserException e) {
          e.printStackTrace();
        } catch (UnauthorizedException e) {
          e.printStackTrace();
        }
      } else if (machine.mode != 4) {
        // After the prompt, modes 3 and 4 keep the remote file and skip the track; other modes
        // delete it first.
        machine.showFileError(activity, fileName);
        if (machine.mode == 4 || machine.mode == 3) {
          return true;
        }
        
        try {
          fileCommands = new FileCommands();
          fileCommands.deleteFile(machine.transferCallback, RipMachine.destUid, RipMachine.destIp, RipMachine.destPort, target.path, RipMachine.destPartition);
        } catch (IOException e) {
          e.printStackTrace();
        } catch (XmlPullParserException e) {
          e.printStackTrace();
        } catch (UnauthorizedException e) {
          e.printStackTrace();
        }
      } else {
        return true;
      }
    }
    return false;
  }
  
  private void moveToDestination() {
    try {
      // Copy progress is measured against the converted file's size.
      totalBytes = mp3File.length();
      progressPercent = 0;
      FileUtil.copyFile(mp3File, destFile, new RipMoveProgressListener(this));
      // The temporary files are removed only after the copy and the media scan finish. An
      // IOException from either leaves both in the cache and reports an error.
      FileUtil.scanFile(machine.hostContext, destFile);
      
      FileUtil.deleteRecursive(mp3File);
      FileUtil.deleteRecursive(downloadFile);
    } catch (IOException e) {
      e.printStackTrace();
      machine.showRipError(machine.hostContext, activity);
    }
  }
  
  private void uploadFile() {
    FileCommands fileCommands;
    try {
      totalBytes = mp3File.length();
      progressPercent = 0;
      fileCommands = new FileCommands();
      // RipUploadListener turns the upload's byte counts into the same percentage on this task's
      // dialog.
      final DownloadProgressCallback progressCallback = new RipUploadListener(this);
      boolean isSuccess = fileCommands.uploadFile(machine.transferCallback, RipMachine.destUid, RipMachine.destIp, RipMachine.destPort,
          mp3File, destPath, RipMachine.destPartition, progressCallback);
      
      // A false result reports an error and keeps both temporary files in the cache.
      if(isSuccess) {
        FileUtil.deleteRecursive(mp3File);
        FileUtil.deleteRecursive(downloadFile);
      } else machine.showRipError(machine.hostContext, activity);
    } catch (IOException e) {
      // After a cancel the IOException is taken as the user's stop: the partly uploaded file at
      // destPath is deleted on the remote device and no error is shown.
      if(this.isCancelled()) {
        try {
          fileCommands = new FileCommands();
          fileCommands.deleteFile(machine.transferCallback, RipMachine.destUid, RipMachine.destIp, RipMachine.destPort, destPath, RipMachine.destPartition);
        } catch (IOException e1) {
          e1.printStackTrace();
        } catch (XmlPullParserException e1) {
          e1.printStackTrace();
        } catch (UnauthorizedException e1) {
          e1.printStackTrace();
        }
      } else machine.showRipError(machine.hostContext, activity);
      e.printStackTrace();
    } catch (XmlPullParserException e) {
      // An XmlPullParserException from the upload reports an error, and the temporary files stay.
      e.printStackTrace();
      machine.showRipError(machine.hostContext, activity);
    }
  }
}
