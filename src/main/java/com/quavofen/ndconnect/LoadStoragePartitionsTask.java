/*
 * Loads the device's storage partitions for the selected plug in the background and uses them to
 * resolve and display the backup path. doInBackground returns getStorageInfo's list, or null after
 * a caught exception, and flags an UnauthorizedException. onPostExecute stores the list in
 * activity.contacts. When no path is stored, it saves the first partition with /ContactBackup/ as
 * the default. It then finds the saved partition by name and writes its label, or its name when
 * unlabeled, followed by the backup directory into pathText.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.StorageInfo;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class LoadStoragePartitionsTask extends AsyncTask<Void, Void, List<StorageInfo>> {
    final SettingsCBUActivity activity;
    private boolean unauthorized;

    LoadStoragePartitionsTask(final SettingsCBUActivity activity) {
        this.activity = activity;
    }

    protected List doInBackground(final Void...args) {
        try {
            final InfoCommands cmd = new InfoCommands();
            // plugIndex must be a valid index into DeviceManager.associatedList; an out-of-range
            // index throws an exception that none of these catch blocks handle.
            return cmd.getStorageInfo(activity.settingsStore, DeviceManager.associatedList.get(activity.plugIndex).device.uuid, activity.ipAddress, activity.portNumber);
        }
        catch (IOException er) {
            er.printStackTrace();
            return null;
        }
        catch (XmlPullParserException er2) {
            er2.printStackTrace();
            return null;
        }
        catch (UnauthorizedException ue) {
            unauthorized = true;
            ue.printStackTrace();
            return null;
        }
    }

    protected void onPostExecute(final List contacts) {
        if (contacts != null) {
            (activity.contacts) = contacts;
            // An empty list shows the partition failure and returns early, so no default path is
            // saved and pathText is left untouched.
            if (activity.contacts.size() == 0) {
                DialogUtils.showDialog(activity.context, "", activity.getString(R.string.partition_failed), null);
                return;
            }
            
            // If either the partition or the directory is missing, both are overwritten. For
            // example, a stored partition with no directory is replaced by the first partition's
            // name plus /ContactBackup/.
            if (activity.getBackupPartition() == null || activity.getBackupDir() == null) {
                NdLog.logWarn("SettingsCBUActivity", "Set default CBU Path to DB");
                activity.saveBackupPath(((StorageInfo)activity.contacts.get(0)).name, "/ContactBackup/");
            }
            
            String backupPartId = activity.getBackupPartition();
            String backupPartName = null;
            // Matching compares each partition's name with the stored id. For example, a stored id
            // p1 matching a partition named p1 with label Disk gives backupPartName Disk, so
            // pathText shows Disk/ContactBackup/.
            for (StorageInfo partition : activity.contacts) {
                if (partition.name.equals(backupPartId)) {
                    backupPartName = partition.label != null ? partition.label : partition.name;
                    break;
                }
            }
            
            // No match means the saved partition is not in the returned list, so the user is asked
            // to reselect instead of being shown a stale path.
            if (backupPartName == null) {
                DialogUtils.showDialog(activity.context, activity.getString(R.string.disk_mismatch), activity.getString(R.string.reselect_backup_path), null);
            }
            else {
                activity.pathText.setText(new StringBuilder(String.valueOf(backupPartName)).append(activity.getBackupDir()).toString());
            }
        }
        else if (unauthorized) {
            activity.setResult(-100);
            activity.finish();
        }
        else {
            DialogUtils.showDialog(activity.context, "", activity.getString(R.string.storage_not_found), null);
        }
        super.onPostExecute(contacts);
    }
}
