/*
 * Downloads the selected remote entries into a fresh folder under the external cache, packs them
 * into a zip there, and stages that zip as an upload back to the current remote folder.
 * doInBackground runs copyToTemp, createZipArchive and prepareSource in that order. It stops at
 * the first nonzero result or at cancellation. A progress message with one string updates the
 * horizontal dialog; one with two strings swaps it for the zipping dialog. Wifi and wake locks are
 * held from onPreExecute until onPostExecute or onCancelled, and the staged transfer is left in
 * TransferMachine's static fields.
 */
package com.quavofen.ndconnect.machine;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.MinizipWrapper;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.FileSizeCalculator;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

class ZipCopyTask extends AsyncTask {

    private MinizipWrapper zipper = new MinizipWrapper();
    
	/**
	 * Replaced when the zipping phase starts; CopyProgressListener reads this field on each call.
	 */
	ProgressDialog progressDialog;
	private File zipFile;
	private File tempDir;

	/**
	 * copiedSize counts the bytes of finished downloads, and totalSize the bytes of every entry
	 * found under the selected roots.
	 */
	long copiedSize, totalSize;
	int percent;

	
    final ZipManager owner;
    private StorageBrowserFragment activity;
	 
	public ZipCopyTask(ZipManager zipManager, StorageBrowserFragment storageBrowser){
		this.owner = zipManager;
		activity=storageBrowser;
	}
	
	@Override
    protected void onPreExecute() {
		
		// Clears the flag that CancelClickListener sets.
		owner.lockHelper.setDownloadCancelled(false);
		progressDialog = ProgressDialogs.createHorizontalProgressDialog(owner.context, 
				owner.context.getString(R.string.loading),
				"");
		
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				owner.context.getString(R.string.cancel), new CancelClickListener(this));
		
        progressDialog.show();
        
        progressDialog.setProgress(0);
        // Taken on the UI thread and released in onPostExecute or onCancelled; AsyncTask calls
        // exactly one of the two.
        owner.wifiLock.acquire();
		owner.wakeLock.acquire();
        super.onPreExecute();  
    }  
      
    protected Integer zipFiles(Object... params) {
        List<Integer> indexes = (List<Integer>)params[0];

        // copyToTemp returns 0 even when it stopped because of cancellation, so the isCancelled
        // checks below are needed.
        int result = copyToTemp(indexes);
        if(result == 0){
	        if (!isCancelled()){
	        	// two values switch the dialog to the zipping phase
	        	publishProgress(new String[]{"", ""});
	        	result = createZipArchive();
	        	if (result != 0){
	        		return result;
	        	}
	        }
	        if (!isCancelled()){
	        	prepareSource(zipFile);
	        }
        }
        return result;
    }  
      
    protected void updateProgress(String... progress) {
    	if (progress.length == 1){
	        progressDialog.setMessage(progress[0]);
	        
	        // Share of bytes finished before the file just announced; for example, 300 of 1200
	        // gives 25.
	        percent = (int)(100*((double)copiedSize/(double)totalSize));
	        progressDialog.setProgress(percent);
	        NdLog.logDebug("@@@@@@", ""+percent);
    	} else {
    		// Any other length means the zipping phase, so the horizontal dialog is replaced.
    		progressDialog.dismiss();
    		
    		progressDialog = ProgressDialogs.createProgressDialog(owner.context, 
    				owner.context.getString(R.string.zipping), "", false, null);  
            progressDialog.show();
    	}
        
        super.onProgressUpdate(progress);
    }  
    
	@Override
    protected void onCancelled() {
		// Releases the locks taken in onPreExecute, since onPostExecute is not called after
		// cancellation.
		owner.wifiLock.release();
		owner.wakeLock.release();
        
        super.onCancelled();
    }
    
    protected void showResult(Integer result) {  
    	owner.wifiLock.release();
		owner.wakeLock.release();
		
    	progressDialog.dismiss();  
    	// Nonzero results, including -1 from copyToTemp, are turned into text by
    	// MinizipWrapper.getErrorMessageId, with the code appended.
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
		// A path counts as taken if the current listing holds it as is or with the suffix ._LF.
		for (FileEntry file : activity.fileList){
			if (file.path.equals(fullPath) 
					|| file.path.equals(fullPath+"._LF")){
				return true;
			}
		}
	
		return false;
	}
	
	private int copyToTemp(List<Integer> indexes) {
		// Folder named by the current time in milliseconds; copies land here with paths relative
		// to currentDirectory.
		tempDir = new File(owner.context.getExternalCacheDir(),
				String.valueOf(System.currentTimeMillis()));
		FileUtil.makeDirectory(tempDir);

		List<FileEntry> sourceRoots = new ArrayList<FileEntry>();

		for (int index : indexes) {
			FileEntry file = activity.fileList.get(index);
			sourceRoots.add(file);
		}
		
		// First pass: fills each root's children and adds its size to totalSize. Any listing
		// failure ends the task with -1 before anything is downloaded.
		for (FileEntry root : sourceRoots) {
			root.children = new ArrayList<FileEntry>();
			try {
				totalSize += FileSizeCalculator.calculateTotalSize(
						owner.lockHelper,
						activity.rootFolderName,
						activity.filterText,
						activity.previousFilterText,
						owner.context, root, root.children,
						activity.startDirectory);
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return -1;
			} catch (UnauthorizedException e) {
				e.printStackTrace();
				return -1;
			}
		}

		NdLog.logDebug("ZipMachine", "totalSize: " + totalSize);
		int length = 0;
		
		for (FileEntry root : sourceRoots) {
			if (isCancelled()) {
				break;
			}
			for (FileEntry entry : root.children) {
				if (isCancelled()) {
					break;
				}
				publishProgress(new String[]{entry.name});
				// Length of currentDirectory without a trailing slash, so the rest of entry.path
				// keeps its leading slash: '/music/' and '/music/a/b.mp3' give 6 and '/a/b.mp3'.
				length = (activity.currentDirectory
						.endsWith("/")) ? activity.currentDirectory
						.length() - 1 : activity.currentDirectory
						.length();
				String destPath = tempDir.getAbsolutePath()+
						entry.path.substring(length);
				NdLog.logDebug("destPath", destPath);
				File destFile = new File(destPath);
				try {
					// a folder
					if (entry.type == 2){
						// Folders are only created, not downloaded, and add nothing to copiedSize.
						FileUtil.makeDirectory(destFile);
						continue;
					}
					
					new FileCommands().downloadFile(owner.lockHelper,
									activity.rootFolderName,
									activity.filterText,
									activity.previousFilterText,
									entry.remotePath, 
									destFile,
									new CopyProgressListener(this));
					// Added only after a download completes, so CopyProgressListener can add the
					// bytes of the file still in flight.
					copiedSize += entry.size;
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
		
		return 0;
	}
	
	private int createZipArchive() {
		// Splits a file name into stem, trailing number and extension: 'name.zip' becomes
		// 'name1.zip', then 'name2.zip', until the listing no longer holds it.
		Pattern pattern = Pattern.compile("(.*?)(\\d+)?(\\..*)?");

		String zipFilePath = 
		 (activity.currentDirectory.endsWith("/") ? 
				 activity.currentDirectory : activity.currentDirectory+File.separator) 
				 + owner.context.getString(R.string.archive)+".zip";
		
		NdLog.logDebug("zipFilePath", zipFilePath);
		
		 while (isZipNameTaken(zipFilePath))
		 {
			 // Only the part after the last slash is matched, so digits or dots in folder names
			 // are left alone.
			 int nameStart = zipFilePath.lastIndexOf('/') + 1;
			 Matcher m = pattern.matcher(zipFilePath.substring(nameStart));
			 if (m.matches()){
				 int number =  m.group(2) == null ? 1 : Integer.parseInt(m.group(2)) + 1;
				 String ex = m.group(3) == null ? "" : m.group(3);
				 zipFilePath = zipFilePath.substring(0, nameStart) + m.group(1) + number + ex;
			 }
		 }
		 
		String zipFileName = FileUtil.getFileName(zipFilePath);
		// Base name of the zip, used as the top folder inside the archive.
		String currentDirectory = FileUtil.getBaseName(zipFileName);

		// Written under the external cache with the free name; prepareSource then names
		// currentDirectory as the destination.
		zipFile = new File(owner.context.getExternalCacheDir(), zipFileName);
		int res = zipper.createZip(zipFile.getAbsolutePath());

		if (res != 0) {
			return res;
		}

		// Rebuilds entries from the top level of the temp folder. listFiles returns null on
		// failure, and then nothing is added before closeZipFile.
		File[] sourceFiles = tempDir.listFiles();
		List<FileEntry> sourceRoots = new ArrayList<FileEntry>();
		
		if (sourceFiles != null) {
			for (int i = 0; i < sourceFiles.length; i++) {
				FileEntry newEntry = new FileEntry();
				File zipFile = sourceFiles[i];
				if (zipFile.isDirectory()){
					newEntry.type = 2;
				} else {
					newEntry.type = 3;
					newEntry.size = zipFile.length();
				}
				newEntry.modifiedTime = zipFile.lastModified();
				newEntry.name = zipFile.getName();
			    newEntry.path = zipFile.getPath();
			    sourceRoots.add(newEntry);
			}
		}
		
		long total = 0;
		for (FileEntry root : sourceRoots) {
			root.children = new ArrayList<FileEntry>();
			long size = FileUtil.collectEntries(owner.context, root,
						root.children);
			total += size;
		}

		for (FileEntry root : sourceRoots) {
			if (isCancelled()) {
				break;
			}
			for (FileEntry entry : root.children) {
				if (isCancelled()) {
					break;
				}
				if (entry.type == 3) {
					// a file
					publishProgress(new String[]{entry.name});
					// Path inside the archive is the zip's base name followed by the path below
					// tempDir; for example, base X and tempDir/a/b.txt give X/a/b.txt.
					String newFileName = currentDirectory
							+ entry.path.substring(tempDir.getAbsolutePath().length());
					NdLog.logDebug("newfilename", newFileName);

					res = zipper.addFileToZip(
							entry.path, newFileName,
							null);

					if (res != 0) {
						return res;
					}
					File targetFile = new File(entry.path);
					// Each file is deleted from the temp tree once it is added; folders there are
					// not removed here.
					FileUtil.deleteRecursive(targetFile);
				}
			}
		}
		// Closing finishes the archive, and its result becomes the task's result.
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
	    
		// Describes a transfer from local storage (type 0) to the remote drive (type 1), the same
		// numbering CopyMachine.startCopy switches on.
		TransferMachine.sourceType = 0;
		TransferMachine.sourceUid = null;
		TransferMachine.sourceIp = null;
		TransferMachine.sourcePort = null;
		TransferMachine.sourceDir = zipFile.getParent();
		TransferMachine.sourcePartition = null;
		TransferMachine.sourceFiles = sourceEntries;

		TransferMachine.destType = 1;
		TransferMachine.destUid = activity.rootFolderName;
		TransferMachine.destIp = activity.filterText;
		TransferMachine.destPort = activity.previousFilterText;
		TransferMachine.destDir = activity.currentDirectory;
		TransferMachine.destPartition = activity.startDirectory;
		TransferMachine.destFiles = new ArrayList<FileEntry>();
		
		// destFiles gets each entry in the current listing whose name equals the zip's, compared
		// by name only.
		for (FileEntry sourceFile : TransferMachine.sourceFiles){
			for (FileEntry targetFile : activity.fileList){
				if (sourceFile.name.equals(targetFile.name)){
					TransferMachine.destFiles.add(targetFile);
				}
			}
		}
	}
}
