/*
 * Asks the device in the background to start a Wi-Fi scan, using the uuid, ip and port kept in the
 * activity's storage, then reacts on the UI thread. On success it schedules the activity's
 * resumeRunnable three seconds later, unless the activity is paused. An UnauthorizedException
 * instead shows a permission-denied message, and confirming that message closes the activity. I/O
 * and XML failures are only logged and yield false, so nothing further is scheduled.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.WifiStaCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class ConnectionCheckTask
  extends AsyncTask<Void, Void, Boolean>
{
  /**
   * Set on the worker thread only when startScan throws UnauthorizedException, and read in
   * onPostExecute to tell that case apart from other failures.
   */
  private boolean permissionDenied;
  final ChooseWifiActivity activity;
  
  ConnectionCheckTask(ChooseWifiActivity paramChooseWifiActivity)
  {
    this.activity = paramChooseWifiActivity;
  }
  
  @Override
  protected Boolean doInBackground(Void... paramVarArgs)
  {
    try
    {
      return new WifiStaCommands().startScan(this.activity.contextHelper, this.activity.storage.uuid, this.activity.storage.ip, String.valueOf(this.activity.storage.port));
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    catch (XmlPullParserException localXmlPullParserException)
    {
      localXmlPullParserException.printStackTrace();
    }
    catch (UnauthorizedException localUnauthorizedException)
    {
      this.permissionDenied = true;
      localUnauthorizedException.printStackTrace();
    }
    return Boolean.valueOf(false);
  }
  
  @Override
  protected void onPostExecute(Boolean paramBoolean)
  {
    if (paramBoolean.booleanValue())
    {
      if (!this.activity.paused) {
        this.activity.handler.postDelayed(this.activity.resumeRunnable, 3000L);
      }
    }
    else if (this.permissionDenied) {
      DialogUtils.showMessage(this.activity.context, "", this.activity.getString(R.string.permission_denied), new ConnectionCheckCallback(this));
    }
    super.onPostExecute(paramBoolean);
  }
}
