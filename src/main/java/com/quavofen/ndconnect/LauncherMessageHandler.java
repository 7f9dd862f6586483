/*
 * Handler, bound to the looper of the thread that constructs it, that maps integer message codes
 * to work on LauncherActivity. Code 1 requests status for cloud-enabled plugs and marks stale ones
 * and their related accessories as unknown. Code 2 starts service discovery once Wi-Fi is up.
 * Codes 8000 to 8006 update the message bar, notifications and page, or ask the user to confirm
 * removed accessories. Any other code is ignored.
 */
package com.quavofen.ndconnect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;

import java.util.List;

class LauncherMessageHandler extends Handler {
    final LauncherActivity activity;

    LauncherMessageHandler(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1 :
              // Runs from the last index down to 0; every entry that is a plug, is not a phone and
              // is cloud-enabled gets a status request, whether or not it is stale.
              for (int i=DeviceManager.associatedList.size()-1; i>-1; i--) {
                if (DeviceManager.associatedList.get(i).device.isPlug()
                    && !DeviceManager.associatedList.get(i).device.isPhone()
                    && DeviceManager.associatedList.get(i).device.isCloudEnabled()) {
                  // A stale entry is set to type "unknown" first, and the Wi-Fi label shows the
                  // unreachable text when that entry is the page on screen.
                  if (DeviceManager.associatedList.get(i).device.isStatusStale()) {
                    DeviceManager.associatedList.get(i).device.type = "unknown";
                    if (activity.currentIndex == i) {
                      activity.wifiNameText.setText(R.string.unreachable);
                    }
                    
                    // related devices
                    List<Accessory> relations = activity.gatewayRegistry.getDevicesByType(DeviceManager.associatedList.get(i).device.uuid);
                    if (relations != null && relations.size() > 0) {
                      for (Accessory relation : relations) {
                        // A result of -1 means the related accessory is not in the device list, so
                        // it is skipped; otherwise it is marked unknown in the same way.
                        int relatedIndex = activity.deviceRegistry.indexOfDevice(relation.uuid);
                        if (relatedIndex != -1) {
                          DeviceManager.associatedList.get(relatedIndex).device.type = "unknown";
                          if (activity.currentIndex == relatedIndex) {
                            activity.wifiNameText.setText(R.string.unreachable);
                          }
                        }
                      }
                    }
                  }
                  
                  activity.cloudClient.getDeviceStatus(DeviceManager.associatedList.get(i).device.uuid); 
                }
              } 
              break;
            case 2 :
              // Discovery starts only when it is not already running; on newer APIs a non-null
              // Wi-Fi info counts as connected, while older ones ask isWifiConnected.
              if (DeviceUtil.isNewApi()) {
            	  if (!activity.serviceDiscovery.isDiscovering() && ConnectivityUtil.getWifiInfo(activity.context) != null) {
            		  NdLog.logDebug("LauncherActivity", "Wifi connected, start ServiceDiscovery...");
            		  activity.serviceDiscovery.startDiscovery(); 
            	  }
              } else {
            	  if (!activity.serviceDiscovery.isDiscovering() && ConnectivityUtil.isWifiConnected(activity.context)) {
            		  NdLog.logDebug("LauncherActivity", "Wifi connected, start ServiceDiscovery...");
            		  activity.serviceDiscovery.startDiscovery(); 
            	  }
              }
              break;
            case 8000 :
              activity.hideMessageBar();
              break;
            
            case 8001 :
              EventItem eventItem = (EventItem) msg.obj;
            	activity.showMessageBar(eventItem);
            	activity.updatePixiBadge();
            	activity.updateNotifications();
              break;
            case 8002 :
              activity.hideAccessoryNotification();
              break;
            case 8004 :
            	// When a bundle is attached, it overrides arg1 with its "enabled" value (false if
            	// absent) and supplies the name prefix. Example: arg1 = 1 with no bundle toasts
            	// the on text after an empty name and a tab.
            	boolean isLightOn = msg.arg1 > 0;
            	
            	Bundle lightData = msg.peekData();
            	String gwName = "";
            	if (lightData != null) {
            		gwName = lightData.getString("name");
            		isLightOn = lightData.getBoolean("enabled");
            	}
            	
            	if (isLightOn) {
            		ToastHelper.showToast(activity.context, gwName + "\t" + activity.getString(R.string.pixi_notification_on));
                  } else {
            		ToastHelper.showToast(activity.context, gwName + "\t" + activity.getString(R.string.pixi_notification_off));
                  }
            	
            	activity.refreshLauncherPage();
              break;
            case 8006 :
              activity.refreshLauncherPage();
              break;
            case 8005 :
              // Removal is left to the onConfirm of a DeviceRemovedCallback that wraps this
              // handler.
              DialogUtils.showAlert(activity.context, activity.getString(R.string.home_accessories_removed_title), activity.getString(R.string.home_accessories_removed_msg), new DeviceRemovedCallback(this));
              break;
        }
    }

}
