/*
 * Browses the local file system as a list: background tasks fill the inherited fileList and then
 * call refreshFileList, which binds or refreshes the adapter and updates the header and storage
 * info. Taps open folders, or route files by type to an image viewer, the music service, the video
 * player, extraction, unlocking or a generic opener. File operations on removable storage with
 * restricted SD card access go through document-tree permission checks before reaching the
 * inherited operation machines. Thumbnails arrive as ThumbBitmapResult events only between
 * onResume and onPause, and are cached in a kilobyte-sized LRU cache.
 */
package com.quavofen.ndconnect.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.ThumbBitmapResult;
import com.quavofen.ndconnect.ThumbLoaderService;
import com.quavofen.ndconnect.UsageMode;
import com.quavofen.ndconnect.bitmapfun.ui.ImageDetailActivity;
import com.quavofen.ndconnect.bitmapfun.ui.ImageDetailClass;
import com.quavofen.ndconnect.bitmapfun.ui.ImageEntries;
import com.quavofen.ndconnect.machine.TransferMachine;
import com.quavofen.ndconnect.musicplayer.MusicPlayerService;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.FileIconUtil;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.StorageDocumentUtil;
import com.quavofen.ndconnect.util.StorageVolume;
import com.quavofen.ndconnect.util.StorageVolumes;
import com.quavofen.ndconnect.util.ToastHelper;
import com.quavofen.ndconnect.videoplayer.IjkVideoPlayerActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListFragment extends StorageBrowserFragment {
	List<StorageVolume> storageRoots;
	/**
	 * Created in onActivityCreated before any load starts, so thumbnail events always find a cache
	 * to store into.
	 */
	private LruCache<String, Bitmap> bitmapCache;

	private LocalFileListAdapter adapter = null;

	/**
	 * Only set when the fragment is not embedded; copyFiles and moveFiles report their selections
	 * through it.
	 */
	private OnItemsLoadedListener callback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!isEmbedded) {
			try {
				callback = (OnItemsLoadedListener) activity;
			} catch (ClassCastException ex) {
				throw new ClassCastException(activity.toString()
						+ " must implement LocalFragmentListener");
			}
		}
	}

	public void onEventMainThread(ThumbBitmapResult result) {
		try {
			// A result is applied only if the entry now at that position still has the requested
			// path, so a thumbnail for a row that now shows another file is dropped.
			FileEntry fileEntry = fileList.get(result.position);
			if (fileEntry.path.equals(result.key) && result.bitmap!=null) {
				updateThumb(result.position, result.bitmap);
				cacheBitmap(result.key, result.bitmap);
			}
		} catch (IndexOutOfBoundsException e) {
			// The file list may have changed since the thumbnail was requested.
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Heap limit in kilobytes, matching BitmapMemoryCache.sizeOf, which counts KB; a 64 MB
		// heap gives 65536 KB and a cache of 8192 KB.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = memClass / 8;

		bitmapCache = new BitmapMemoryCache(this, cacheSize);

		folderName = getArguments().getString("path", null);

		storageRoots = StorageVolumes.getStorageVolumes(context);
		// Search mode lists search results instead of a folder; two or more volumes with no path
		// argument start at the volume list; otherwise the path argument, or defaultFolder when
		// absent, is opened.
		if (usageMode == UsageMode.SEARCH_USAGE) {
			currentDirectory = "";
			searchFiles();
		} else if ((storageRoots.size() > 1 && folderName == null)) {
			loadRootDirectory();
		} else {
			currentDirectory = folderName == null ? defaultFolder : folderName;
			navigateTo(currentDirectory);
		}
	}

	@Override
	public void onResume() {
		// Registration is paired with onPause, so thumbnail events are delivered only while
		// resumed and the fragment is never registered twice.
		EventBus.getDefault().register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	public void onListItemChanged(AbsListView list, View view, int position,
			long id) {
		String path = fileList.get(position).path;
		File file = new File(path);

		if (file.exists() == false) {
			ToastHelper.showToast(context,
					getStringSafe(R.string.file_cannot_accessed));
		} else {
			if (file.isDirectory()) {
				// When embedded in a transfer whose sourceType is 0, entering a folder that is
				// itself one of the source files is refused with the sub-folder error.
				if (isEmbedded
						&& TransferMachine.sourceType == 0) {
					boolean found = false;
					for (FileEntry fileEntry : TransferMachine.sourceFiles) {
						if (fileEntry.path.equals(path)) {
							found = true;
							break;
						}
					}
					if (found) {
						ToastHelper.showToast(context,
								getStringSafe(R.string.error_sub_folder));
					} else {
						pushNavigation();
						navigateTo(path);
					}
				} else {
					pushNavigation();
					navigateTo(path);
				}
			} else if (!isEmbedded) {
				// The first matching type wins; a file matching none is given to
				// FileUtil.openFile, and a failed open shows the unsupported-format toast.
				if (FileIconUtil.isImageFile(fileList.get(position).name)) {
					showRenameDialog(position);
				} else if (FileIconUtil.isAudioFile(fileList.get(position).name)) {
					dpToPx(position);
				} else if (FileIconUtil.isVideoMime(fileList.get(position).name)) {
					playVideo(position);
				} else if (FileIconUtil.isZipFile(fileList.get(position).name)) {
					extract(position);
				} else if (FileIconUtil.isLockFile(fileList.get(position).name)) {
					List<Integer> selectedPositions = new ArrayList();
					selectedPositions.add(position);
					showUnlockPasswordDialog(selectedPositions, true);
				} else if (!FileUtil.openFile(context, file)) {
					ToastHelper.showToast(context,
							getStringSafe(R.string.unsupported_format));
				}
			}
			// Runs for every existing item, folder or file, after the type-specific handling.
			super.onListItemChanged(list, view, position, id);
		}
	}

	@Override
	public void refreshFileList() {
		descriptionView.setText(currentDirectory);
		setStorageInfoText();
		// The adapter is reused across loads; onViewModeChanged clears it so the next call builds
		// and binds a fresh one.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new LocalFileListAdapter(this, context, fileList);
			bindAdapter(adapter);
		}
	}

	@Override
	protected void clearSelection() {
		// Stops any running thumbnail service before leaving or changing folder.
		stopThumbLoader();
		if (usageMode == UsageMode.SEARCH_USAGE) {
			getActivity().finish();
		} else {
			// Back at a top level finishes the activity: the volume list when several volumes
			// exist, defaultFolder when there is one, or the folder passed in as an argument.
			if ((storageRoots.size() > 1 && currentDirectory == null)
					|| (storageRoots.size() == 1 && currentDirectory
							.equals(defaultFolder))) {
				getActivity().finish();
			} else if (folderName != null
					&& currentDirectory.equals(folderName)) {
				getActivity().finish();
			} else {
				// If the last stacked directory is in pathHistory, it is removed from the history,
				// reopened and popped by hand; otherwise popNavigation restores it.
				String lastPath = navigationStack
						.get(navigationStack.size() - 1).directory;
				if (pathHistory.indexOf(lastPath) != -1) {
					pathHistory.remove(pathHistory.indexOf(lastPath));
					navigateTo(lastPath);
					navigationStack.remove(navigationStack.size() - 1);
				} else {
					popNavigation();
				}
			}
		}
	}

	@TargetApi(11)
	@Override
	protected void loadRootDirectory() {
		// From Honeycomb on, the thread-pool executor lets loads run in parallel rather than
		// queueing behind other AsyncTasks.
		if (DeviceUtil.hasHoneycomb()) {
			new LocalFileLoadTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		} else {
			new LocalFileLoadTask(this).execute();
		}
	}

	@TargetApi(11)
	@Override
	protected void navigateTo(String path) {
		if (DeviceUtil.hasHoneycomb()) {
			new FileListLoader(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, path);
		} else {
			new FileListLoader(this).execute(path);
		}
	}

	@TargetApi(11)
	@Override
	protected void searchFiles() {
		if (DeviceUtil.hasHoneycomb()) {
			new DatabaseLoadTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		} else {
			new DatabaseLoadTask(this).execute();
		}
	}

	@Override
	protected void createFolder(String newFolderName) {
		if (newFolderName.equals("")) {
			showSimpleDialog(getStringSafe(R.string.error_new_folder),
					getStringSafe(R.string.failed_to_create_folder));
		} else {
			File newFolder = new File(currentDirectory + File.separator
					+ newFolderName);
			// Tries a plain mkdir first; the media scan makes the new folder visible to other apps
			// before the list reloads.
			if (FileUtil.makeDirectory(newFolder)) {
				FileUtil.refreshMediaScan(context, newFolder);
				reload();
			} else if (newFolder.exists()) {
				showSimpleDialog(getStringSafe(R.string.error_new_folder),
						getStringSafe(R.string.failed_to_create_folder));
			} else if (DeviceUtil.hasRestrictedSdCardAccess() && isRemovablePathCheck()) {
				if (DeviceUtil.supportsDocumentTree()) {
					DocumentFile root = StorageDocumentUtil
							.getDocumentFile(context, new File(currentDirectory));
					if (root == null) {
						showGrantUriDialog(newFolder.getAbsolutePath());
					} else {
						DocumentFile createdFolder = root
								.createDirectory(newFolderName);
						if (createdFolder != null) {
							FileUtil.refreshMediaScan(context, newFolder);
							reload();
						} else {
							showSimpleDialog(
									getStringSafe(R.string.error_new_folder),
									getStringSafe(R.string.failed_to_create_folder));
						}
					}
				} else {
					showSimpleDialog(getStringSafe(R.string.error_new_folder),
							getStringSafe(R.string.failed_to_access_extstorage));
				}
			} else {
				showSimpleDialog(getStringSafe(R.string.error_new_folder),
						getStringSafe(R.string.failed_to_create_folder));
			}
		}
	}

	@Override
	protected void renameFile(String oldName, String newName) {
		if (newName.equals("")) {
			showSimpleDialog(getStringSafe(R.string.error_rename),
					getStringSafe(R.string.failed_to_rename));
		} else {
			File srcFile = new File(currentDirectory + File.separator + oldName);
			File destFile = new File(currentDirectory + File.separator
					+ newName);
			// The existence check comes first so an existing target is never overwritten; both
			// paths are scanned so the media store drops the old name and adds the new one.
			if (!destFile.exists() && FileUtil.renameFile(srcFile, destFile)) {
				FileUtil.scanFile(context, srcFile);
				FileUtil.scanFile(context, destFile);
				reload();
			} else if (destFile.exists()) {
				showSimpleDialog(getStringSafe(R.string.error_rename),
						getStringSafe(R.string.failed_to_rename));
			} else if (DeviceUtil.hasRestrictedSdCardAccess() && isRemovablePathCheck()) {
				if (DeviceUtil.supportsDocumentTree()) {
					DocumentFile file = StorageDocumentUtil
							.getDocumentFile(context, srcFile);
					if (file == null) {
						showGrantUriDialog(destFile.getAbsolutePath());
					} else {
						if (file.renameTo(newName)) {
							FileUtil.scanFile(context, srcFile);
							FileUtil.scanFile(context, destFile);
							reload();
						}
					}
				} else {
					showSimpleDialog(getStringSafe(R.string.error_rename),
							getStringSafe(R.string.failed_to_access_extstorage));
				}
			} else {
				showSimpleDialog(getStringSafe(R.string.error_rename),
						getStringSafe(R.string.failed_to_rename));
			}
		}
	}

	@Override
	protected void deleteFiles(List<Integer> selectedPositions) {
		// Removable paths under restricted SD access need granted document-tree permission on the
		// current folder before the delete starts.
		if (DeviceUtil.hasRestrictedSdCardAccess() && isRemovablePathCheck()) {
			if (DeviceUtil.supportsDocumentTree()) {
				if (StorageDocumentUtil.hasStoragePermission(context,
						currentDirectory)) {
					// Positions are handed over highest first, e.g. [2, 5] becomes [5, 2].
					Collections.sort(selectedPositions,
							Collections.reverseOrder());
					archiveMachine.startDelete(context, 0, this,
							selectedPositions);
				} else {
					showGrantUriDialog(currentDirectory);
				}
			} else {
				showSimpleDialog(getStringSafe(R.string.error_delete),
						getStringSafe(R.string.failed_to_access_extstorage));
			}
		} else {
			Collections.sort(selectedPositions, Collections.reverseOrder());
			archiveMachine.startDelete(context, 0, this,
					selectedPositions);
		}
	}

	@Override
	protected void encryptFiles(List<Integer> selectedIndexes) {

	}

	@Override
	protected void copyFiles(List<Integer> selectedIndexes) {
		List<FileEntry> sourceFiles = new ArrayList();
		for (int index : selectedIndexes) {
			sourceFiles.add(fileList.get(index));
		}
		// Code 1 marks a copy, with the current folder and the selected entries.
		callback.onItemsLoaded(1, currentDirectory,
				sourceFiles);
	}

	@Override
	protected void cancelSearch() {
		// operationType is set before the copy machine starts.
		operationType = 1;
		copyMachine.startCopy(this);
	}

	@Override
	protected void setSearchState(int position) {
	}

	@Override
	protected void moveFiles(List<Integer> selectedIndexes) {
		if (DeviceUtil.hasRestrictedSdCardAccess() && isRemovablePathCheck()) {
			if (DeviceUtil.supportsDocumentTree()) {
				if (StorageDocumentUtil.hasStoragePermission(context,
						currentDirectory)) {
					List<FileEntry> sourceFiles = new ArrayList();
					for (int index : selectedIndexes) {
						sourceFiles.add(fileList.get(index));
					}
					// Code 2 marks a move; unlike copy, it first passes the same removable-storage
					// permission checks as delete.
					callback.onItemsLoaded(2,
							currentDirectory, sourceFiles);
				} else {
					showGrantUriDialog(currentDirectory);
				}
			} else {
				showSimpleDialog(getStringSafe(R.string.error_file_move),
						getStringSafe(R.string.failed_to_access_extstorage));
			}
		} else {
			List<FileEntry> sourceFiles = new ArrayList();
			for (int index : selectedIndexes) {
				sourceFiles.add(fileList.get(index));
			}
			callback.onItemsLoaded(2, currentDirectory,
					sourceFiles);
		}
	}

	@Override
	public void onFileSystemChanged() {
		// Sets operationType 2, then starts the move machine.
		operationType = 2;
		moveMachine.startMove(this);
	}

	@Override
	protected void restoreSelection() {

	}

	@Override
	protected void setColumnCount(int position) {
		// Opens the entry with the system opener only, with no type-specific routing.
		String path = fileList.get(position).path;
		File file = new File(path);

		if (file.exists() == false) {
			ToastHelper.showToast(context,
					getStringSafe(R.string.file_cannot_accessed));
		} else {
			if (!FileUtil.openFile(context, file)) {
				ToastHelper.showToast(context,
						getStringSafe(R.string.unsupported_format));
			}
		}
	}

	protected void showRenameDialog(int position) {
		// Rebuilds the shared static image list from the image files of the current folder;
		// startIndex is the tapped file's place among images only, e.g. [dir, a.jpg, b.txt, c.jpg]
		// tapped at 3 gives items [a.jpg, c.jpg] and startIndex 1.
		ImageEntries.items.clear();

		int startIndex = 0;
		for (FileEntry fileEntry : fileList) {
			if (FileIconUtil.isImageFile(fileEntry.name)) {
				ImageDetailClass itemClass = new ImageDetailClass();
				itemClass.url = fileEntry.path;
				itemClass.size = fileEntry.size;
				itemClass.downloaded = true;
				ImageEntries.items.add(itemClass);
				if (fileList.get(position).path.equals(fileEntry.path)) {
					startIndex = ImageEntries.items.size() - 1;
				}
			}
		}

		setLoading(true);
		Intent intent = new Intent(context, ImageDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", 0);
		bundle.putInt("startIndex", startIndex);
		intent.putExtras(bundle);
		// Opens ImageDetailActivity for a result with request code 18, after switching the loading
		// state on.
		startActivityForResult(intent, 18);
	}

	protected void dpToPx(int position) {
		// Builds a playlist of the folder's audio files; index is the tapped file's place among
		// them, found the same way as startIndex for images.
		List<String> paths = new ArrayList<String>();
		int index = 0;
		for (FileEntry fileEntry : fileList) {
			if (FileIconUtil.isAudioFile(fileEntry.name)) {
				paths.add(fileEntry.path);
				if (fileList.get(position).path.equals(fileEntry.path)) {
					index = paths.size() - 1;
				}
			}
		}

		// Local name shadowing the field; it keeps the last path segment, e.g. "/sdcard/Music"
		// gives "Music", while the root "/" is kept as is.
		String folderName = currentDirectory;
		if (!folderName.equals("/")) {
			folderName = folderName.substring(folderName.lastIndexOf('/') + 1);
		}
		MusicPlayerService.setFolderName(folderName);
		// Listener and queue are cleared so play() starts from this path list alone, and a device
		// session's track names and uid do not label these phone files.
		MusicPlayerService.setOnChangeListener(null);
		MusicPlayerService.setQueue((List) null);
		MusicPlayerService.setTrackNames(null);
		MusicPlayerService.setDeviceUid(null);
		MusicPlayerService.play(context,
				paths.toArray(new String[paths.size()]), index);
	}

	private void playVideo(int position) {
		Intent intent = new Intent(context, IjkVideoPlayerActivity.class);
		Bundle bundle = new Bundle();

		String localIp = ConnectivityUtil.getIpAddress(true);

		String chromecastUrl = null;
		if (!localIp.equals("")) {
			String format = "http://(ip):(port)";
			format = format.replace("(ip)", localIp);
			format = format.replace("(port)",
					String.valueOf(8999));
			chromecastUrl = format + fileList.get(position).path;
		}

		bundle.putString("name", fileList.get(position).name);
		bundle.putString("path", fileList.get(position).path);
		bundle.putString("path_ijk", fileList.get(position).path);
		bundle.putString("path_chromecast", chromecastUrl);
		bundle.putString("device_uid", null);

		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void compressFiles(List<Integer> selectedPositions) {
		// Same permission gate as delete; the positions are passed on unsorted.
		if (DeviceUtil.hasRestrictedSdCardAccess() && isRemovablePathCheck()) {
			if (DeviceUtil.supportsDocumentTree()) {
				if (StorageDocumentUtil.hasStoragePermission(context,
						currentDirectory)) {
					compressMachine.start(0, this,
							selectedPositions);
				} else {
					showGrantUriDialog(currentDirectory);
				}
			} else {
				showSimpleDialog(getStringSafe(R.string.error_zip),
						getStringSafe(R.string.failed_to_access_extstorage));
			}
		} else {
			compressMachine.start(0, this,
					selectedPositions);
		}
	}

	protected void extract(int position) {
		if (DeviceUtil.hasRestrictedSdCardAccess() && isRemovablePathCheck()) {
			if (DeviceUtil.supportsDocumentTree()) {
				if (StorageDocumentUtil.hasStoragePermission(context,
						currentDirectory)) {
					// Extraction of the tapped archive is handed to shareMachine with its list
					// position.
					shareMachine.start(0, this, position);
				} else {
					showGrantUriDialog(currentDirectory);
				}
			} else {
				showSimpleDialog(getStringSafe(R.string.error_unzip),
						getStringSafe(R.string.failed_to_access_extstorage));
			}
		} else {
			shareMachine.start(0, this, position);
		}
	}

	@Override
	protected void lockFiles(List<Integer> selectedPositions, String password) {
		if (DeviceUtil.hasRestrictedSdCardAccess() && isRemovablePathCheck()) {
			if (DeviceUtil.supportsDocumentTree()) {
				if (StorageDocumentUtil.hasStoragePermission(context,
						currentDirectory)) {
					// operationType 3 is set only on the branches that actually start the lock.
					operationType = 3;
					clipboardMachine.startLock(0, this,
							selectedPositions, password);
				} else {
					showGrantUriDialog(currentDirectory);
				}
			} else {
				showSimpleDialog(getStringSafe(R.string.error_lock),
						getStringSafe(R.string.failed_to_access_extstorage));
			}
		} else {
			operationType = 3;
			clipboardMachine.startLock(0, this,
					selectedPositions, password);
		}
	}

	@Override
	protected void unlockFiles(List<Integer> selectedPositions,
			String password, boolean forceOverwrite) {
		if (DeviceUtil.hasRestrictedSdCardAccess() && isRemovablePathCheck()) {
			if (DeviceUtil.supportsDocumentTree()) {
				if (StorageDocumentUtil.hasStoragePermission(context,
						currentDirectory)) {
					// operationType 4 is set only when the decrypt machine starts; forceOverwrite
					// is passed through unchanged.
					operationType = 4;
					decryptMachine.start(0, this,
							selectedPositions, password, forceOverwrite);
				} else {
					showGrantUriDialog(currentDirectory);
				}
			} else {
				showSimpleDialog(getStringSafe(R.string.error_unlock),
						getStringSafe(R.string.failed_to_access_extstorage));
			}
		} else {
			operationType = 4;
			decryptMachine.start(0, this,
					selectedPositions, password, forceOverwrite);
		}
	}

	private Intent thumbIntent;

	final void startThumbLoader(int position) {
		// The intent is kept so stopThumbLoader can stop the same service; the index and path it
		// carries are what onEventMainThread checks a result against.
		thumbIntent = new Intent(context, ThumbLoaderService.class);
		thumbIntent.putExtra("type", 0);
		thumbIntent.putExtra("index", position);
		thumbIntent.putExtra("path", fileList.get(position).path);
		context.startService(thumbIntent);
	}

	private void stopThumbLoader() {
		if (thumbIntent != null) {
			context.stopService(thumbIntent);
			thumbIntent = null;
		}
	}

	private boolean updateThumb(int index, Bitmap bitmap) {
		// Only rows on screen are updated: the child view is indexed relative to the first visible
		// row, so with rows 10 to 15 visible, index 12 is child 2.
		int start = activeList.getFirstVisiblePosition();
		int end = activeList.getLastVisiblePosition();
		boolean retVal = false;

		if (index >= start && index <= end) {
			View asd = activeList.getChildAt(index - start);
			ImageView thumb = (ImageView) asd.findViewById(R.id.item_icon);
			thumb.setImageBitmap(bitmap);
			retVal = true;
		}
		return retVal;
	}

	public void cacheBitmap(String url, Bitmap bitmap) {
		Bitmap cachedBitmap = getCachedBitmap(url);
		// An existing entry is kept rather than replaced by a newly decoded bitmap for the same
		// path.
		if (cachedBitmap == null) {
			bitmapCache.put(url, bitmap);
		}
	}

	public Bitmap getCachedBitmap(String url) {
		return bitmapCache.get(url);
	}

	@Override
	protected void onViewModeChanged(int viewMode) {
		adapter = null;
		refreshFileList();
	}

	/**
	 * Gates every document-tree fallback in this class.
	 */
	protected boolean isRemovablePathCheck() {
		return StorageVolumes.isRemovablePath(context, currentDirectory);
	}

	private void setStorageInfoText() {
		NdLog.logDebug(
				"Debug",
				"setStorageInfoText(): " + currentDirectory + "/ "
						+ storageInfo.getVisibility());

		// With no current folder (volume list or search) or storage info switched off, a visible
		// panel is hidden through StorageInfoHider after 10 ms.
		if (currentDirectory == null || currentDirectory.length() == 0
				|| !storageInfoVisible) {
			if (storageInfo.getVisibility() == View.VISIBLE) {
				Handler handler = new Handler();
				handler.postDelayed(new StorageInfoHider(this), 10);
			}
		} else {
			// Total and usable bytes of the current folder's volume are passed as decimal strings.
			storageInfo.setStorageSpace(
					String.valueOf(new File(currentDirectory).getTotalSpace()),
					String.valueOf(new File(currentDirectory).getUsableSpace()));
			setPartitionName(StorageVolumes.getStorageName(context, currentDirectory));
			// The panel is shown only when it is INVISIBLE, the state StorageInfoHider leaves it
			// in.
			if (storageInfo.getVisibility() == View.INVISIBLE) {
				storageInfo.setVisibility(View.VISIBLE);
				showStorageInfo();
			}
		}
	}
}
