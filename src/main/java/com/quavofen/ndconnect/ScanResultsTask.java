/*
 * Fetches the device's Wi-Fi scan results in the background and rebuilds the activity's
 * scanResults on the UI thread. The list is cleared first in every case, so a failed fetch leaves
 * it empty apart from the optional add-network entry. After refreshing the list it calls
 * startConnectTask unless the activity is paused, whether or not the fetch succeeded.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.WifiStaCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.StaModeGetScanResultXmlParser;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class ScanResultsTask
  extends AsyncTask<Void, Void, List<StaModeGetScanResultXmlParser.StaModeScanResult>>
{
  /**
   * True only after an UnauthorizedException. It separates that failure, which gets a dialog that
   * closes the activity, from I/O and XML errors, which are only logged.
   */
  private boolean permissionDenied;
  final ChooseWifiActivity activity;
  
  ScanResultsTask(ChooseWifiActivity paramChooseWifiActivity)
  {
    this.activity = paramChooseWifiActivity;
  }
  
  @Override
  protected List<StaModeGetScanResultXmlParser.StaModeScanResult> doInBackground(Void... paramVarArgs)
  {
    try
    {
      return new WifiStaCommands().getScanResults(this.activity.contextHelper, this.activity.storage.uuid, this.activity.storage.ip, String.valueOf(this.activity.storage.port));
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
  protected void onPostExecute(List<StaModeGetScanResultXmlParser.StaModeScanResult> paramList)
  {
    this.activity.scanResults.clear();
    if (paramList == null)
    {
      if (this.permissionDenied) {
        DialogUtils.showMessage(this.activity.context, "", this.activity.getString(R.string.permission_denied), new ScanResultsCallback(this));
      }
    }
    else
    {
      this.activity.scanResults.addAll(paramList);
    }
    // A null entry is shown as the add-network row
    if (this.activity.hiddenWifiSupported) {
      // This entry is appended after the fetched results, so when hiddenWifiSupported is set the
      // add-network row comes last.
      this.activity.scanResults.add(null);
    }
    this.activity.refreshList();
    if (!this.activity.paused) {
      this.activity.startConnectTask();
    }
    super.onPostExecute(paramList);
  }
}
