/*
 * Coordinates extracting archives and opening or copying the results, and holds the state that the
 * background task and the UI share. start launches the background task. While it runs, that thread
 * posts a prompt to the fragment's storageMonitor handler and stops in waitForSignal. UI callbacks
 * such as resume, retryPrevious and the setMode methods write state or move fileIterator, then
 * wake it with signal. openFile hands an extracted file to an image viewer, the music service, the
 * video player or a generic opener.
 */
package com.quavofen.ndconnect.machine;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.bitmapfun.ui.ImageDetailActivity;
import com.quavofen.ndconnect.bitmapfun.ui.ImageDetailClass;
import com.quavofen.ndconnect.bitmapfun.ui.ImageEntries;
import com.quavofen.ndconnect.musicplayer.MusicPlayerService;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.FileIconUtil;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.videoplayer.IjkVideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class UnlockManager {
  /**
   * A single String instance, static, so every manager and thread waiting or signalling here
   * shares one monitor.
   */
  private static String watchDogLock = "unlock_watch_dog";
  
  Context context;
  AsyncTask task;
  NetworkClient callback;
  
  WifiManager.WifiLock wifiLock;
  PowerManager.WakeLock wakeLock;
  
  /**
   * The answer about an existing destination file: 0 is set by the task at start, then 1, 2, 3 or
   * 4 as setModeSkip, setModeDelete, setModeStop and setModeKeep set it.
   */
  int state;
  
  /**
   * Set by UnlockTask.doInBackground over the selected entries; retryPrevious steps it back.
   */
  ListIterator<FileEntry> fileIterator;
  
  /** Creates the manager with non reference counted wifi and wake locks.
   */
  public UnlockManager (Context context, NetworkClient callback) {
    this.context = context;
    this.callback = callback;
    
    WifiManager wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
    wifiLock = wifiManager.createWifiLock(
        WifiManager.WIFI_MODE_FULL, "Unlock-WifiLock");
    // Because the lock is not reference counted, one release frees it however many times acquire
    // ran.
    wifiLock.setReferenceCounted(false);
    
    PowerManager powerManager = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
        "Unlock-WakeLock");
    wakeLock.setReferenceCounted(false);
  }
  
  /**
   * Mode 0 runs an UnlockTask and mode 1 a FileOperationTask, each given the selected indexes, the
   * password and the open flag. Any other mode starts nothing and leaves task as it was.
   */
  public void start(int mode, StorageBrowserFragment activity, List<Integer> selected, String unzipPwd, boolean isOpen) {
    switch (mode) {
    case 0:
      task = new UnlockTask(this, activity);
      ((UnlockTask) task).execute(selected, unzipPwd, isOpen);
      break;
    case 1:
      task = new FileOperationTask(this, activity);
      ((FileOperationTask) task).execute(selected, unzipPwd, isOpen);
    }
  }
  
  /**
   * Blocks the calling thread, so it must not run on the UI thread that sends the signal. A notify
   * sent before the wait is lost. An interrupt returns and leaves the thread interrupted.
   */
  final void waitForSignal() {
    synchronized(watchDogLock) {
      try {
        watchDogLock.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
        Thread.currentThread().interrupt();
      }
    }
  }
  
  final void signal() {
    synchronized(watchDogLock) {
      // notify wakes one waiting thread; with none waiting, the signal is dropped.
      watchDogLock.notify();
    }
  }
  
  void showUnlockError(Context context, StorageBrowserFragment activity) {
    // The message, with arg1 14, a title and a text, is posted 2000 ms later. The caller then
    // blocks until signal is called, as resume, retryPrevious and the setMode methods do.
    Message rMsg = activity.storageMonitor.obtainMessage(0, 14, 0);
    Bundle data = new Bundle();
    data.putString("title", context.getString(R.string.error_unlock));
    data.putString("msg", context.getString(R.string.ask_to_continue));
    rMsg.setData(data);
    activity.storageMonitor.sendMessageDelayed(rMsg, 2000);
    this.waitForSignal();
  }
  
  public void resume() {
    this.signal();
  }
  
  public void cancelTask() {
    // start must have run with mode 0 or 1 first; otherwise task is null.
    this.task.cancel(true);
  }
  
  public void retryPrevious() {
    // Steps back one entry so the loop's next call to next returns the same entry again: after
    // next gave the third entry, previous moves back before it and the third is retried. Calling
    // this before any next throws NoSuchElementException.
    this.fileIterator.previous();
    this.signal();
  }
  
  void showFileMessage(StorageBrowserFragment activity, String fileName) {
    // arg1 7 with the file name asks about an existing file; a setMode method stores the answer in
    // state before it ends the wait.
    Message rMsg = activity.storageMonitor.obtainMessage(0, 7, 0);
    Bundle data = new Bundle();
    data.putString("fileName", fileName);
    rMsg.setData(data);
    activity.storageMonitor.sendMessageDelayed(rMsg, 2000);
    this.waitForSignal();
    if (Thread.currentThread().isInterrupted()) {
      // Cancelled while asking: leave the existing file in place.
      this.state = 3;
    }
  }
  
  public void setModeSkip() {
    // state is written before signal takes watchDogLock, and the woken thread takes that lock
    // again, so it sees the new value.
    this.state = 1;
    this.signal();
  }
  
  public void setModeDelete() {
    this.state = 2;
    this.signal();
  }
  
  public void setModeStop() {
    this.state = 3;
    this.signal();
  }
  
  public void setModeKeep() {
    this.state = 4;
    this.signal();
  }
  
  final void openFile(Context context, StorageBrowserFragment activity, File file) {
    // Checked in order by file name: image, audio, video, then the system opener. Only when that
    // opener returns false is an unsupported-format message sent, at once and without waiting.
    if (FileIconUtil.isImageFile(file.getName())) {
      this.openImage(context, file);
    }
    else if(FileIconUtil.isAudioFile(file.getName())) {
      this.playMusic(context, file);
    }
    else if(FileIconUtil.isVideoMime(file.getName())) {
      this.playVideo(context, file);
    }
    else if(!FileUtil.openFile(context, file)) {
      Message msg = activity.storageMonitor.obtainMessage(1, 1, 0);
      Bundle dataBundle = new Bundle();
      dataBundle.putString("msg", context.getString(R.string.unsupported_format));
      msg.setData(dataBundle);
      activity.storageMonitor.sendMessage(msg);
    }
  }
  
  private void openImage(Context context, File imageFile) {
    // ImageEntries.items is a shared static list; it is emptied so the viewer, started at index 0,
    // shows only this file.
    ImageEntries.items.clear();
    
    if (FileIconUtil.isImageFile(imageFile.getName())) {
        ImageDetailClass item = new ImageDetailClass();
        item.url = imageFile.getAbsolutePath();
        item.size = imageFile.length();
        item.downloaded = true;
        
        ImageEntries.items.add(item);
    }
    
    Intent intent = new Intent(context, ImageDetailActivity.class);
    Bundle bundle = new Bundle();
    bundle.putInt("type", 0);
    bundle.putInt("startIndex", 0);
    intent.putExtras(bundle);
    context.startActivity(intent);
  }
  
  private void playMusic(Context context, File musicFile) {
    ArrayList<String> settrack = new ArrayList<String>();

    if(FileIconUtil.isAudioFile(musicFile.getName())) {
      settrack.add(musicFile.getAbsolutePath());
    }
    // Clear the current playlist state
    MusicPlayerService.setQueue(null);
    MusicPlayerService.setPlaylistOrder((List) null);

    // Play the selected file
    MusicPlayerService.play(context, settrack.toArray(new String[settrack.size()]), 0);
  }
  
  private void playVideo(Context context, File videoFile) {
    String url = null;

    Intent intent = new Intent(this.context, IjkVideoPlayerActivity.class);
    Bundle bundle = new Bundle();

    String yourIp = ConnectivityUtil.getIpAddress(true);
    if(!yourIp.equals("")) {
      url = "http://(ip):(port)";
      url = url.replace("(ip)", yourIp);
      url = url.replace("(port)", String.valueOf(8999));
      url += videoFile.getAbsolutePath();
    }

    // The player gets the same local path under two keys and a null device uid.
    bundle.putString("name", videoFile.getName());
    String path = videoFile.getAbsolutePath();
    bundle.putString("path", path);
    bundle.putString("path_ijk", path);
    bundle.putString("path_chromecast", url);
    bundle.putString("device_uid", null);
    intent.putExtras(bundle);
    context.startActivity(intent);
  }
}
