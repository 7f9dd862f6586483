/*
 * Runs one instant-upload pass on a background thread: it resolves the storage on the gateway,
 * queries local media that still needs uploading, lists what is already in the backup folder, and
 * then uploads, skips or overwrites each file. Connection details, credentials, gateway ID and
 * settings come from the shared InstantUploadService, and the resolved storage path and backup
 * folder are written back into it for the later steps. Per-file state lives in the localFile and
 * destPath fields. uploadFiles sets them before removePartialUpload or uploadCurrentFile read
 * them, so those two helpers must only run inside that loop.
 */
package com.quavofen.ndconnect.instantupload;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.provider.MediaFile;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.StorageInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class InstantUploadTask extends AsyncTask<Void, Void, Integer> {
	final InstantUploadService service;

	private File localFile;
	private String destPath;

	InstantUploadTask(final InstantUploadService service) {
		this.service = service;
	}

	@Override
	protected void onPreExecute() {
		// Clears the connection's cancel flag before the background work starts, so a cancellation
		// from an earlier pass does not stop this one.
		service.connection.setUploadCancelled(false);
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return uploadInBackground(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		finishUpload(result);
	}

	/**
	 * Result codes: null when cancelled between steps, -1 when the storage cannot be resolved, -2
	 * when a file still fails after its retry, and 0 when nothing needed uploading or every file
	 * was handled.
	 */
	protected Integer uploadInBackground(Void... params) {
		if (isCancelled()) {
			return null;
		}

		// First step: Get the storage path and the backup folder
		final String destPath = resolveDestPath();
		if (destPath == null) {
			return -1;
		} else {
			// The storage path must be stored on the service before listNewFiles and the upload
			// helpers run, because they read service.storagePath rather than this local value.
			service.storagePath = destPath;
			service.backupFolder = service.getBackupFolder(service.gatewayId);
		}

		if (isCancelled()) {
			return null;
		}

		// Second step: Check if any upload is necessary.
		final List<MediaFile> fileList = service.queryPhoneMediaList(service.database,
				service.settings.getMediaFilter());
		if (fileList.size() == 0) {
			NdLog.logWarn("InstantUploadService", "No need to upload...");
			return 0;
		}

		// Third step: Enumerate files in destination directory
		if (isCancelled()) {
			return null;
		}
		final List<MediaFile> destFiles = listNewFiles();

		// Fourth step: Upload files.
		if (isCancelled()) {
			return null;
		}
		if (!uploadFiles(fileList, destFiles)) {
			return -2;
		}

		return 0;
	}

	/**
	 * Runs on the UI thread through onPostExecute, and releases the connection and wake lock
	 * whatever the result code was.
	 */
	protected void finishUpload(final Integer state) {
		service.closeConnection();
		service.releaseWakeLock();
		service.onUploadTaskFinished();
		super.onPostExecute(state);
	}

	/**
	 * Resolves the storage path of the photo backup location by its storage ID
	 * 
	 * @return Storage path, or null if it cannot be resolved
	 */
	private String resolveDestPath() {
		try {
			InfoCommands infoCommand = new InfoCommands();
			final List<StorageInfo> storeInfoList = infoCommand
					.getStorageInfo(service.connection, service.gatewayId, service.userName,
							service.password);
			// When the gateway reports no storages, the method returns null and the task ends with
			// -1.
			if (storeInfoList != null && storeInfoList.size() >= 1) {
				// Check if destination path is known
				if (service.getStorageId(service.gatewayId) == null
						|| service.getBackupFolder(service.gatewayId) == null) {
					NdLog.logWarn("InstantUploadService",
							"Set default PBU Path to DB");
					// If no location has been saved yet, the first reported storage is saved with
					// "/PhotoBackup/" as the default folder, and the lookup below then finds it.
					service.saveBackupLocation(service.gatewayId, storeInfoList.get(0).name,
							"/PhotoBackup/");
				}

				// Resolve storage ID and obtain destination path
				final String storageID = service.getStorageId(service.gatewayId);
				String destPath = null;
				for (final StorageInfo s : storeInfoList) {
					if (s.name.equals(storageID)) {
						// The storage name itself serves as the path. If the saved ID matches no
						// reported storage, destPath stays null.
						destPath = s.name;
						break;
					}
				}

				return destPath;
			} else {
				return null;
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final XmlPullParserException e) {
			e.printStackTrace();
		} catch (final UnauthorizedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * On a listing error this returns an empty or partly filled list, and uploadFiles then treats
	 * the missing remote files as new.
	 */
	private List<MediaFile> listNewFiles() {
		final List<MediaFile> destFiles = new ArrayList<MediaFile>();
		try {
			final List<com.quavofen.ndconnect.xmlparser.FileEntry> allFiles = new FileCommands()
					.listFiles(service.connection, service.gatewayId, service.userName,
							service.password, service.backupFolder, service.storagePath);

			NdLog.logInfo("InstantUploadService",
					"Number of files in dest dir = " + allFiles.size());
			for (final com.quavofen.ndconnect.xmlparser.FileEntry entry : allFiles) {
				final MediaFile mediaFile = new MediaFile();
				// Only plain files are kept. Directories are dropped so that name matching in
				// uploadFiles compares files only.
				if (!entry.isDirectory) {
					mediaFile.type = 3;
					mediaFile.size = Long.parseLong(entry.size);
					mediaFile.path = service.backupFolder + entry.name;
					mediaFile.name = entry.name;
					mediaFile.contentType = entry.mimeType;
					destFiles.add(mediaFile);
					NdLog.logDebug("InstantUploadService", "File name="
							+ mediaFile.name + " size=" + mediaFile.size + " data="
							+ mediaFile.path);
				}
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final XmlPullParserException e) {
			e.printStackTrace();
		} catch (final UnauthorizedException e) {
			e.printStackTrace();
		}
		return destFiles;
	}

	private boolean uploadFiles(final List<MediaFile> fileList,
			final List<MediaFile> destFiles) {
		boolean shouldUpload;

		for (final MediaFile mediaFile : fileList) {
			if (isCancelled()) {
				break;
			}

			/** Local file to be uploaded **/
			localFile = new File(mediaFile.path);

			String tmp = service.backupFolder;
			// Adds a separator only when one is missing, e.g. folder "/PhotoBackup" and name
			// "a.jpg" give "/PhotoBackup/a.jpg", and "/PhotoBackup/" gives the same result.
			if (!tmp.endsWith("/")) {
				tmp += File.separator;
			}
			tmp += mediaFile.name;
			destPath = tmp;
			NdLog.logDebug("fileDestPath", destPath);

			shouldUpload = true;
			for (final MediaFile destFile : destFiles) {
				// Matching is by exact file name. A remote file of the same size counts as already
				// uploaded, while a different size is taken as a partial copy and deleted before
				// uploading again.
				if (destFile.name.equals(mediaFile.name)) {
					// File already exists
					if (destFile.size == new File(mediaFile.path).length()) {
						NdLog.logWarn("InstantUploadService",
								destFile.name + " already exists! Skip...");
						service.markUploaded(service.gatewayId, mediaFile.id);
						shouldUpload = false;
						break;
					} else {
						NdLog.logWarn("InstantUploadService",
								destFile.name
										+ " already exists but in different size! Overwrite...");
						removePartialUpload();
						shouldUpload = true;
						break;
					}
				}
			}

			if (!shouldUpload) {
				continue;
			}

			if (!uploadCurrentFile()) {
				// The upload failed: remove the partial file and retry once
				removePartialUpload();
				// A second failure aborts the whole pass, so the files after this one in fileList
				// stay unmarked until the next run.
				if (!uploadCurrentFile()) {
					return false;
				}
				service.markUploaded(service.gatewayId, mediaFile.id);
			} else { // Successful upload of file
				service.markUploaded(service.gatewayId, mediaFile.id);
			}
		}

		return true;
	}

	/**
	 * Deletes whatever is at the current destPath on the storage. Errors are only printed, so a
	 * failed delete does not stop the upload.
	 */
	private void removePartialUpload() {
		try {
			new FileCommands().deleteFile(service.connection, service.gatewayId, service.userName,
					service.password, destPath, service.storagePath);
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final XmlPullParserException e) {
			e.printStackTrace();
		} catch (final UnauthorizedException e) {
			e.printStackTrace();
		}
	}

	private boolean uploadCurrentFile() {
		try {
			final FileCommands fc = new FileCommands();
			if (fc.uploadFile(service.connection, service.gatewayId, service.userName, service.password,
					localFile, destPath, service.storagePath, new UploadProgressListener(
							this))) {
				return true;
			}
		} catch (final IOException e) {
			// An IOException raised after cancellation removes the half-written remote file, so
			// the next pass does not mistake it for a finished upload.
			if (isCancelled()) {
				removePartialUpload();
			}

			e.printStackTrace();
		} catch (final XmlPullParserException e) {
			e.printStackTrace();
		}
		return false;
	}
}
