/*
 * Loads the device's storage partitions on a worker thread, then checks the saved backup path
 * against them on the UI thread. A loaded list replaces the activity's storageEntries. An empty
 * list, a stored partition with no match, or a missing response each end in a message dialog. An
 * unauthorized response finishes the activity with result code -100.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.StorageInfo;

class PbuPartitionLoadTask extends AsyncTask<Void, Void, List<StorageInfo>> {
    private boolean loadFailed;
    final SettingsPBUActivity activity;

    PbuPartitionLoadTask(SettingsPBUActivity activity) {
        this.activity = activity;
    }

    protected List<StorageInfo> doInBackground(Void... voids) {
        return loadPartitions(voids);
    }

    protected void onPostExecute(List<StorageInfo> result) {
        onPartitionsLoaded(result);
    }

    protected List<StorageInfo> loadPartitions(Void... voids) {
        List<StorageInfo> result = null;
        try {
            // deviceIndex must be a valid position in DeviceManager.associatedList; an
            // out-of-range index throws an exception that none of these catches handle.
            result = new InfoCommands().getStorageInfo(this.activity.settingsHelper, DeviceManager.associatedList.get(this.activity.deviceIndex).device.uuid, this.activity.ip, this.activity.port);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e2) {
            e2.printStackTrace();
        } catch (UnauthorizedException e3) {
            this.loadFailed = true;
            e3.printStackTrace();
        }
        return result;
    }

    protected void onPartitionsLoaded(List<StorageInfo> storageInfos) {
        if (storageInfos != null) {
            this.activity.storageEntries = storageInfos;
            // The empty list is still stored before the dialog, and the early return also skips
            // super.onPostExecute.
            if (this.activity.storageEntries.size() == 0) {
                DialogUtils.showMessageDialog(this.activity.context, "", this.activity.getString(R.string.partition_failed), null);
                return;
            }
            // no backup path stored yet: default to the first partition
            if (this.activity.getBackupPartition() == null || this.activity.getBackupDir() == null) {
                NdLog.logWarn("SettingsPBUActivity", "Set default PBU Path to DB");
                // The default directory depends on this device entry's role: "admin" gets
                // /PhotoBackup/ and any other role gets /GuestPhotos/, both on the first partition
                // returned.
                if (DeviceManager.associatedList.get(this.activity.deviceIndex).role.equals("admin")) {
                    this.activity.saveBackupPath(this.activity.storageEntries.get(0).name, "/PhotoBackup/");
                } else {
                    this.activity.saveBackupPath(this.activity.storageEntries.get(0).name, "/GuestPhotos/");
                }
            }
            String guidStr = this.activity.getBackupPartition();
            String partitionName = null;
            // The stored partition must match a current entry. A partition of a disk that is no
            // longer present leaves partitionName null.
            for (StorageInfo entry : this.activity.storageEntries) {
                // Matching is an exact, case-sensitive comparison of names.
                if (entry.name.equals(guidStr)) {
                    partitionName = entry.name;
                    break;
                }
            }
            if (partitionName == null) {
                DialogUtils.showMessageDialog(this.activity.context, this.activity.getString(R.string.disk_mismatch), this.activity.getString(R.string.reselect_backup_path), null);
            } else {
                // Shows the partition name joined directly to the stored directory. For example,
                // "sda1" and "/PhotoBackup/" give "sda1/PhotoBackup/".
                this.activity.pathText.setText(partitionName + this.activity.getBackupDir());
            }
        } else if (this.loadFailed) {
            this.activity.setResult(-100);
            this.activity.finish();
        } else {
            DialogUtils.showMessageDialog(this.activity.context, "", this.activity.getString(R.string.storage_not_found), null);
        }
        super.onPostExecute(storageInfos);
    }
}
