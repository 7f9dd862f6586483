/*
 * Reads the device's info in the background, then on the UI thread uses its software version to
 * decide whether ChooseWifiActivity shows an add-network entry. ScanResultsTask reads
 * hiddenWifiSupported when it builds the list, so the flag only affects results processed after
 * this task finishes. Whatever the outcome, startConnectTask is called next unless the activity is
 * paused.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.FileSizeCalculator;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DeviceInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class VersionCheckTask
  extends AsyncTask<Void, Void, DeviceInfo>
{
  private boolean permissionDenied;
  final ChooseWifiActivity activity;
  
  VersionCheckTask(ChooseWifiActivity paramChooseWifiActivity)
  {
    this.activity = paramChooseWifiActivity;
  }
  
  @Override
  protected DeviceInfo doInBackground(Void... paramVarArgs)
  {
    try
    {
      return new InfoCommands().getDeviceInfo(this.activity.contextHelper, this.activity.storage.uuid, this.activity.storage.ip, String.valueOf(this.activity.storage.port));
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
    return null;
  }
  
  @Override
  protected void onPostExecute(DeviceInfo paramDeviceInfo)
  {
    if (paramDeviceInfo == null)
    {
      if (this.permissionDenied) {
        // Unlike the permission dialogs of the other tasks, this one gets no confirm listener, so
        // confirming it does not finish the activity, and execution continues to the
        // startConnectTask check.
        DialogUtils.showMessage(this.activity.context, "", this.activity.getString(R.string.permission_denied), null);
      }
    }
    else
    {
      NdLog.logDebug("ChooseWifiActivity", "api: " + paramDeviceInfo.api);
      NdLog.logDebug("ChooseWifiActivity", "software: " + paramDeviceInfo.software);
      NdLog.logDebug("ChooseWifiActivity", "build: " + paramDeviceInfo.build);
      // hiddenWifiSupported changes only when software is present and parses to a Version;
      // otherwise it keeps its earlier value.
      if (paramDeviceInfo.software != null)
      {
        Version localVersion = FileSizeCalculator.parseVersion(paramDeviceInfo.software);
        if (localVersion != null) {
          // Software from version 2.0.371 on offers the add-network entry
          this.activity.hiddenWifiSupported = FileSizeCalculator.isGreaterOrEqual(localVersion, FileSizeCalculator.parseVersion("2.0.371"));
        }
      }
    }
    if (!this.activity.paused) {
      this.activity.startConnectTask();
    }
    super.onPostExecute(paramDeviceInfo);
  }
}
