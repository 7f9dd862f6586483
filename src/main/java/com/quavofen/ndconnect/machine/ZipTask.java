/*
 * Packs the selected entries of the current local folder into a zip written under the external
 * cache, then stages that zip as a local-to-local transfer into the same folder. doInBackground
 * runs createZipArchive first. If that returns 0 and the task is not cancelled, prepareSource
 * fills TransferMachine's static fields. Each file added is shown as the dialog message.
 * onPostExecute either reports the zip error code or tells the browser its file system changed.
 */
package com.quavofen.ndconnect.machine;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.MinizipWrapper;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ZipTask extends AsyncTask {

    private MinizipWrapper zipper = new MinizipWrapper();
    
	private ProgressDialog progressDialog;
	private File zipFile;
    final ZipManager owner;
    private StorageBrowserFragment activity;
	 
	public ZipTask(ZipManager zipManager, StorageBrowserFragment storageBrowser){
		this.owner = zipManager;
		activity=storageBrowser;
	}
	
	@Override
    protected void onPreExecute() {  
        progressDialog = ProgressDialogs.createProgressDialog(owner.context, owner.context.getString(R.string.zipping), "", false, null);  
        progressDialog.show();
        super.onPreExecute();  
    }  
      
    protected Integer zipFiles(Object... params) {
        List<Integer> indexes = (List<Integer>)params[0];

        int result = createZipArchive(indexes);
        if(result == 0){
	        if (!isCancelled()){
	        	prepareSource(zipFile);
	        }
        }
        return result;
    }  
      
    protected void updateProgress(String... progress) {  
        // Only the first string is used; every publish in this class sends exactly one.
        progressDialog.setMessage(progress[0]);
        super.onProgressUpdate(progress);
    }  
      
    protected void showResult(Integer result) {  
    	progressDialog.dismiss();  
    	if(result != 0){
    		owner.showError(owner.context, 
    				activity, 
    				owner.context.getString(MinizipWrapper.getErrorMessageId(result))+" ("+result+")");
    	} else {
    		activity.onFileSystemChanged();
        }
        super.onPostExecute(result);  
    }

	@Override
	protected Object doInBackground(Object... params) {
		return zipFiles(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Integer) result);
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		updateProgress((String[])progress);
	}
	
	private boolean isZipNameTaken(String fullPath){
		for (FileEntry file : activity.fileList){
			if (file.path.equals(fullPath) 
					|| file.path.equals(fullPath+"._LF")){
				return true;
			}
		}
	
		return false;
	}
	
	private int createZipArchive(List<Integer> indexes) {
		// Matched against the whole path; [^/] keeps the extension group within the last segment.
		// '/dir/name.zip' becomes '/dir/name1.zip', then '/dir/name2.zip', until the listing no
		// longer holds it.
		Pattern pattern = Pattern.compile("(.*?)(\\d+)?(\\.[^/]*)?");

		String zipFilePath = 
		 (activity.currentDirectory.endsWith("/") ? 
				 activity.currentDirectory : activity.currentDirectory+File.separator) 
				 + owner.context.getString(R.string.archive)+".zip";
		
		NdLog.logDebug("zipFilePath", zipFilePath);
		
		 while (isZipNameTaken(zipFilePath))
		 {
			 Matcher m = pattern.matcher(zipFilePath);
			 if (m.matches()){
				 int number =  m.group(2) == null ? 1 : Integer.parseInt(m.group(2)) + 1;
				 String ex = m.group(3) == null ? "" : m.group(3);
				 zipFilePath = m.group(1) + number + ex;
			 }
		 }
		String zipFileName = FileUtil.getFileName(zipFilePath);
		// Base name of the zip, used as the top folder inside the archive.
		String currentDirectory = FileUtil.getBaseName(zipFileName);

		// The archive goes to the external cache under the chosen name; prepareSource then names
		// currentDirectory as the destination.
		zipFile = new File(owner.context.getExternalCacheDir(), zipFileName);
		int res = zipper.createZip(zipFile.getAbsolutePath());

		if (res != 0) {
			return res;
		}

		List<FileEntry> sourceRoots = new ArrayList<FileEntry>();

		// Indexes refer to activity.fileList and must still be valid for it when the task runs.
		for (int index : indexes) {
			FileEntry file = activity.fileList.get(index);
			sourceRoots.add(file);
		}
		long total = 0;
		// collectEntries fills each root's children; the summed size goes to the log.
		for (FileEntry root : sourceRoots) {
			root.children = new ArrayList<FileEntry>();
			long size = FileUtil.collectEntries(owner.context, root,
					root.children);
			total += size;
		}

		NdLog.logDebug("ZipMachine", "totalSize: " + total);
		int length = 0;

		for (FileEntry root : sourceRoots) {
			if (isCancelled()) {
				break;
			}
			for (FileEntry entry : root.children) {
				if (isCancelled()) {
					break;
				}
				// Only type 3 entries are written; folders are not added as entries of their own.
				if (entry.type == 3) {
					// a file
					publishProgress(new String[]{entry.name});
					// Length of currentDirectory without a trailing slash, so the remainder of
					// entry.path starts with a slash.
					length = (activity.currentDirectory
							.endsWith("/")) ? activity.currentDirectory
							.length() - 1 : activity.currentDirectory
							.length();
					// Archive path is the zip's base name plus the entry path after
					// currentDirectory; for example, base X, '/music/' and '/music/a/b.mp3' give
					// 'X/a/b.mp3'.
					String newFileName = currentDirectory
							+ entry.path.substring(length);
					NdLog.logDebug("newfilename", newFileName);

					res = zipper.addFileToZip(
							entry.path, newFileName,
							null);

					if (res != 0) {
						// The first failing add ends the task with that code.
						return res;
					}
				}
			}
		}
		res = zipper.closeZipFile();
		return res;
	}
	
	private void prepareSource(File zipFile){
		List<FileEntry> sourceEntries = new ArrayList<FileEntry>();
		FileEntry newEntry = new FileEntry();
		// entry type 2 is a folder, 3 is a file
		if (zipFile.isDirectory()){
			newEntry.type = 2;
		} else {
			newEntry.type = 3;
			newEntry.size = zipFile.length();
		}
		newEntry.modifiedTime = zipFile.lastModified();
		newEntry.name = zipFile.getName();
	    newEntry.path = zipFile.getPath();
	    sourceEntries.add(newEntry);
	    
		TransferMachine.sourceType = 0;
		TransferMachine.sourceUid = null;
		TransferMachine.sourceIp = null;
		TransferMachine.sourcePort = null;
		TransferMachine.sourceDir = zipFile.getParent();
		TransferMachine.sourcePartition = null;
		TransferMachine.sourceFiles = sourceEntries;

		// Both ends are local (type 0): the zip moves from the cache folder into currentDirectory.
		TransferMachine.destType = 0;
		TransferMachine.destUid = null;
		TransferMachine.destIp = null;
		TransferMachine.destPort = null;
		TransferMachine.destDir = activity.currentDirectory;
		TransferMachine.destPartition = null;
		TransferMachine.destFiles = new ArrayList<FileEntry>();
		
		// destFiles gets each listed entry whose name equals the zip's, compared by name only.
		for (FileEntry sourceFile : TransferMachine.sourceFiles){
			for (FileEntry targetFile : activity.fileList){
				if (sourceFile.name.equals(targetFile.name)){
					TransferMachine.destFiles.add(targetFile);
				}
			}
		}
	}
}
