/*
 * Extends FileListActivity with paste-destination behavior. The "action" extra chooses the paste
 * button's title. Pasting checks that the target differs from the source folder, and on local
 * storage that access is granted, before writing the destination into TransferMachine's static
 * fields. Action 5 then goes through RipBitRateActivity, which returns the chosen bitRate. Every
 * other action finishes at once with RESULT_OK.
 */
package com.quavofen.ndconnect.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.RipBitRateActivity;
import com.quavofen.ndconnect.machine.TransferMachine;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.StorageDocumentUtil;
import com.quavofen.ndconnect.util.StorageVolumes;
import com.quavofen.ndconnect.util.ToastHelper;

/**
 * Destination picker for copy, move, rip, backup and download. It writes the chosen target into
 * TransferMachine's static dest fields and returns RESULT_OK.
 */
public class PasteActivity extends FileListActivity implements
        LoadCallback {
	/**
	 * Taken from the "action" extra. It stays 0 when the extras are missing, and 0 matches no
	 * title case.
	 */
	private int action;
	

	@Override
	protected boolean isPasteEnabled() {
		return true;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		Bundle extras = getIntent().getExtras();
        if (extras != null) {        	
    		this.action = extras.getInt("action");

        }
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NdLog.logDebug("PasteActivity", "onActivityResult:" + requestCode);
		
		switch (requestCode) {
		// Request 1 is the RipBitRateActivity started by startRipBitRate. Its bitRate is passed
		// back to this activity's caller, defaulting to 0 when absent.
		case 1:
			if (resultCode == RESULT_OK){ 
      			Intent ripToInnerIntent = new Intent();
      	        int bitRate = data.getIntExtra("bitRate", 0);
      	        ripToInnerIntent.putExtra("bitRate", bitRate);
				setResult(RESULT_OK, ripToInnerIntent);
				finish();
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_paste, menu);
		
		// Actions 1, 2, 5, 6/7 and 8 retitle the paste item. Any other value keeps the title from
		// menu_paste.
		switch (this.action) {
        case 1:
        	menu.findItem(R.id.action_paste).setTitle(R.string.copy_here);
            break;
        case 2:
        	menu.findItem(R.id.action_paste).setTitle(R.string.move_here);
        	break;
        case 5:
        	menu.findItem(R.id.action_paste).setTitle(R.string.rip_here);
        	break;
        case 6:
        case 7:
        	menu.findItem(R.id.action_paste).setTitle(R.string.backup_here);
        	break;
        case 8:
        	menu.findItem(R.id.action_paste).setTitle(R.string.download_here);
        	break;
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.action_paste:
			// A null current directory means the partition list is showing, and pasting there is
			// refused with a toast.
			if (fragment.currentDirectory == null) {
				ToastHelper.showToast(this, getString(R.string.error_copy_move_to_partition_list));
				return true;
			}
			
			performPaste();
			break;
		case R.id.action_cancel:
			cancelPaste();	
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		
		return success;
	}

	
	private void performPaste(){
		// These fields are written before any check below, so they stay set even when the paste is
		// refused.
		TransferMachine.destType = providerType;
		TransferMachine.destDir = fragment.currentDirectory;
		TransferMachine.destPartition = fragment.startDirectory;
		// For provider types 0 and 2, the remote fields are cleared and only the type and
		// directory are compared with the source.
		if (providerType == 0) {
			TransferMachine.destUid = null;
			TransferMachine.destIp = null;
			TransferMachine.destPort = null;
			if (TransferMachine.destType == TransferMachine.sourceType && TransferMachine.destDir.equals(TransferMachine.sourceDir)) {
				ToastHelper.showToast(this, getString(R.string.error_same_folder));
				return;
			}
			
			// Only a path that StorageVolumes reports as removable goes through the permission
			// checks. Failing either one shows a dialog and stops the paste.
			if (DeviceUtil.needsExtStoragePermission() && isPathWritable(TransferMachine.destDir)) {
				if (!DeviceUtil.canAccessExtStorage()) {
					fragment.showSimpleDialog(fragment.getStringSafe(R.string.error_file_copy), fragment.getStringSafe(R.string.failed_to_access_extstorage));
					return;
				} else if (!StorageDocumentUtil.hasStoragePermission(this, TransferMachine.destDir)) {
					fragment.showGrantUriDialog(TransferMachine.destDir);
					return;
				}
			}
		
		} else if (providerType == 1) {
			// The remote destination copies the fragment's rootFolderName, filterText and
			// previousFilterText.
			TransferMachine.destUid = fragment.rootFolderName;
			TransferMachine.destIp = fragment.filterText;
			TransferMachine.destPort = fragment.previousFilterText;
			// A remote target counts as the same folder only when type, uid, directory and
			// partition all match the source.
			if (TransferMachine.destType == TransferMachine.sourceType 
					&& TransferMachine.destUid.equals(TransferMachine.sourceUid)
					&& TransferMachine.destDir.equals(TransferMachine.sourceDir)
					&& TransferMachine.destPartition.equals(TransferMachine.sourcePartition)) {
				ToastHelper.showToast(this, getString(R.string.error_same_folder));
				return;
			}
		
		} else if (providerType == 2) {
			TransferMachine.destUid = null;
			TransferMachine.destIp = null;
			TransferMachine.destPort = null;
			if (TransferMachine.destType == TransferMachine.sourceType && TransferMachine.destDir.equals(TransferMachine.sourceDir)) {
				ToastHelper.showToast(this, getString(R.string.error_same_folder));
				return;
			}
		
		}
		
		// Hands over the fragment's list reference, not a copy.
		TransferMachine.destFiles = fragment.fileList;
		
		// Ripping needs a bit rate first. The result is then returned from onActivityResult rather
		// than here.
		if (this.action == 5) {
		    startRipBitRate();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
	
    private void cancelPaste(){
    	setResult(RESULT_CANCELED);
    	finish();
    }
    
    private void startRipBitRate(){
    		Intent intent = new Intent(this, RipBitRateActivity.class);

			startActivityForResult(intent, 1);
			// Zero resources turn off the transition animation.
			overridePendingTransition(0 , 0);
			return ;
    }
    
	/**
	 * Returns true only for removable paths, which then go through the permission checks in
	 * performPaste.
	 */
	private boolean isPathWritable(String path) {
		return StorageVolumes.isRemovablePath(this, path);
	}
	
}
