/*
 * Turns posted messages into updates of DeviceListActivity. For what 1, arg1 11 redraws the list
 * and toasts success; arg1 12 first drops the accessory keyed by obj from accessoryStore, then
 * redraws and toasts; arg1 13 shows obj as a message. What 31 and 32 both dismiss
 * deviceWaitDialog, and other codes are ignored.
 */
package com.quavofen.ndconnect;

import android.os.Handler;
import android.os.Message;

import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.ToastHelper;

class DeviceListHandler
  extends Handler
{
  final DeviceListActivity activity;
  
  DeviceListHandler(DeviceListActivity paramDeviceListActivity)
  {
    this.activity = paramDeviceListActivity;
  }
  
  @Override
  public void handleMessage(Message paramMessage)
  {
    switch (paramMessage.what)
    {
    case 1: 
      if (paramMessage.arg1 == 11)
      {
        this.activity.adapter.notifyDataSetChanged();
        ToastHelper.showToast(this.activity.context, this.activity.getString(R.string.join_pixi_succeed));
        break;
      }
      if (paramMessage.arg1 == 12)
      {
        // obj becomes the key through String.valueOf, so a null obj turns into the text "null".
        this.activity.accessoryStore.removeDevice(String.valueOf(paramMessage.obj));
        this.activity.adapter.notifyDataSetChanged();
        ToastHelper.showToast(this.activity.context, this.activity.getString(R.string.remove_pixi_succeed));
        break;
      }
      if (paramMessage.arg1 == 13) {
        DialogUtils.showMessage(this.activity.context, "", String.valueOf(paramMessage.obj), null);
      }
      break;
    case 31: 
      this.activity.deviceWaitDialog.dismiss();
      break;
    case 32: 
      this.activity.deviceWaitDialog.dismiss();
      break;
    default: 
      break;
    }
  }
}
