/*
 * Fragment for browsing a remote storage device over HTTP, given the host, port and device id
 * passed to setConnection. While currentDirectory is null the list shows partitions from
 * remoteFiles; tapping one records it in startDirectory, and later folder loads run as background
 * tasks through navigateTo. Tapped files go by type to the image viewer, the music service, the
 * video player, a share or unlock step, or a download-and-open. Copy, move and encrypt hand the
 * selected entries to the hosting activity through listener2, and other operations go to machine
 * objects with an operationType code. onResume registers with EventBus and onPause unregisters it
 * and cancels image and title-read work, so thumbnail results arrive only while the fragment is
 * resumed.
 */
package com.quavofen.ndconnect.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.ThumbFileResult;
import com.quavofen.ndconnect.bitmapfun.ui.ImageDetailActivity;
import com.quavofen.ndconnect.bitmapfun.ui.ImageDetailClass;
import com.quavofen.ndconnect.bitmapfun.ui.ImageEntries;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.machine.TransferMachine;
import com.quavofen.ndconnect.musicplayer.MusicPlayerService;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.FileIconUtil;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.ToastHelper;
import com.quavofen.ndconnect.videoplayer.IjkVideoPlayerActivity;
import com.quavofen.ndconnect.xmlparser.DiscInfo;
import com.quavofen.ndconnect.xmlparser.StorageInfo;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NextDriveFragment extends StorageBrowserFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The hosting activity must implement LoadCallback; otherwise attaching fails with a
			// ClassCastException that names the activity.
			listener2 = (LoadCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement NextDriveFragmentListener");
		}
	}

	/**
	 * Runs only while firstLoad is true: stores the device id, host and port, then starts loading
	 * the partition list.
	 */
	protected void setConnection(String rootDirectoryName, String ip,
			String port) {
		if (firstLoad == true) {
		rootFolderName = rootDirectoryName;
		filterText = ip;
		previousFilterText = port;
		
		loadRootDirectory();
		}
	}

	/**
	 * Updates host and port without reloading, unlike setConnection.
	 */
	protected void setAddress(String ip, String port) {
		filterText = ip;
		previousFilterText = port;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Tells the host activity that loading has begun once the activity exists.
		listener2.onLoadStart();
	}

	@Override
	public void onResume() {
		EventBus.getDefault().register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stops tagged image requests, event delivery and any running title read, so none of them
		// reach the list after the fragment pauses.
		unregisterBus();
		EventBus.getDefault().unregister(this);
		if (currentLoadTask != null) {
			currentLoadTask.cancel(true);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onListItemChanged(AbsListView l, View v, int position, long id) {

		// At partition level each row's id is its index into remoteFiles, so the right partition
		// is still found after a sort reorders rows.
		if (currentDirectory == null) {
			// partition selected, found by the row's index into remoteFiles (a sort reorders rows)
			StorageInfo partition = remoteFiles.get(fileList.get(position).id);
			startDirectory = partition.name;
			// The optical-drive menus and the audio-CD track titles belong to the opened
			// partition only.
			visibleFlag = partition.type.equals("cdrom");
			// "cdda".equals avoids a null check on fstype; this is true only for an audio-CD
			// partition on an optical drive.
			inSelectionMode = visibleFlag && "cdda".equals(partition.fstype);
		}

		FileEntry item = fileList.get(position);
		
		// Types 2 and 1 are both opened as folders.
		if (item.type == 2
				|| item.type == 1) {
			// folder selected
			String filePath = item.path;
			
			// When embedded as the target of a transfer from this same device (sourceType 1,
			// matching uid), opening a folder that is itself one of the source files is refused
			// with an error toast.
			if (isEmbedded == true && TransferMachine.sourceType == 1 &&
					TransferMachine.sourceUid.equals(rootFolderName))
			{
				boolean inPair = false;
				for (FileEntry currentItem : TransferMachine.sourceFiles)
				{
					if (currentItem.path.equals(filePath))
					{
						inPair = true;
						break;
					}
				}
				if (inPair == false)
				{
					// push stack
					pushNavigation();
					navigateTo(filePath);
				}
				else
					ToastHelper.showToast(context, getStringSafe(R.string.error_sub_folder));
			}
			else
			{
				// push stack
				pushNavigation();
				navigateTo(filePath);
			}
		} else {
			// file selected
			if (isEmbedded == false) {
				if (FileIconUtil.isImageFile(item.name)) {
					// image selected
					showRenameDialog(position);
				} else if (FileIconUtil.isAudioFile(item.name)) {
					// audio file selected
					dpToPx(position);
				} else if (FileIconUtil.isVideoMime(item.name)) {
					// video selected
					openVideoPlayer(position);
				} else if (FileIconUtil.isZipFile(item.name)) {
					// zip selected
					shareItem(position);
				} else if (FileIconUtil.isLockFile(item.name)) {
					// lock file selected
					List<Integer> checkedPositions = new ArrayList<Integer>();
					checkedPositions.add(position);
					showUnlockPasswordDialog(checkedPositions, true);
				} else if (FileUtil.hasFileViewer(context, item.name)) {
					// other file selected
					openFile(item);
				} else {
					ToastHelper.showToast(context,
							getStringSafe(R.string.unsupported_format));
				}
			}
		}
		// The base class handles the tap after the type-specific action.
		super.onListItemChanged(l, v, position, id);
	}

	@Override
	public void refreshFileList() {

		// The header shows the raw directory path; at partition level that is null.
		descriptionView.setText(currentDirectory);

		setupSwipeMenu();

		// The adapter is built once and bound, then only notified; onViewModeChanged clears it to
		// force a rebuild.
		if (fileAdapter != null) {
			fileAdapter.notifyDataSetChanged();
		} else {
			fileAdapter = new FileListAdapter(this, context, fileList);
			bindAdapter(fileAdapter);
		}
	}

	@Override
	protected void clearSelection() {
		// Stops the started service before any back navigation.
		openDocumentTree();
		// && binds tighter than ||, so the activity finishes when there are no partitions, when
		// the partition list of several is showing, or when the only partition is at its root.
		// Example: 3 partitions and currentDirectory null gives finish.
		if (remoteFiles == null
				|| remoteFiles.size() > 1
				&& currentDirectory == null
				|| remoteFiles.size() == 1
				&& currentDirectory.equals(rootDirectory)
				|| remoteFiles.size() < 1) {
			getActivity().finish();
		} else {
			// If the top stack entry's directory is in pathHistory, it is removed from the
			// history, reloaded, and the stack entry is popped; otherwise popNavigation handles
			// it.
			String tmp = navigationStack.get(navigationStack.size() - 1).directory;
			if (pathHistory.indexOf(tmp) != -1) {
				pathHistory.remove(pathHistory.indexOf(tmp));
				navigateTo(tmp);
				navigationStack.remove(navigationStack.size() - 1);
			} else {
				popNavigation();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void loadRootDirectory() {
		// Loads run only after setConnection has supplied a device id and host; where supported,
		// the thread pool lets loads run alongside other tasks.
		if (rootFolderName != null && filterText != null) {
			if (DeviceUtil.supportsParallelTasks()) {
				new LoadFilesTask(this).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new LoadFilesTask(this).execute();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void navigateTo(String newDirectory) {
		// Same guard and executor choice as loadRootDirectory, passing the directory to load.
		if (rootFolderName != null && filterText != null) {
			if (DeviceUtil.supportsParallelTasks()) {
				new LoadFileListTask(this).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, newDirectory);
			} else {
				new LoadFileListTask(this).execute(newDirectory);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void searchFiles() {
	}

	private void openFile(FileEntry file) {
		new DownloadTask(this).execute(file);
	}

	@Override
	protected void createFolder(String name) {
		// The name is appended straight to currentDirectory with no separator added, so
		// currentDirectory must already end with one.
		if (name.equals("")) {
			showSimpleDialog(getStringSafe(R.string.error_new_folder),
					getStringSafe(R.string.failed_to_create_folder));
		} else {
			new CreateFolderTask(this).execute(currentDirectory + name);
		}
	}

	@Override
	protected void renameFile(String oldName, String newName) {
		if (newName.equals("")) {
			showSimpleDialog(getStringSafe(R.string.error_rename),
					getStringSafe(R.string.failed_to_rename));
		} else {
			new RenameTask(this).execute(currentDirectory + oldName,
					currentDirectory + newName);
		}
	}

	@Override
	protected void deleteFiles(List<Integer> checkedPositions) {
		// Positions are handed over highest first, so removing rows by index in that order leaves
		// the lower positions still valid.
		Collections.sort(checkedPositions, Collections.reverseOrder());
		archiveMachine.startDelete(context, 1, this, checkedPositions);
	}

	@Override
	protected void copyFiles(List<Integer> checkedPositions) {
		List<FileEntry> files = new ArrayList<FileEntry>();
		for (int position : checkedPositions) {
			files.add(fileList.get(position));
		}
		// Code 1 with the connection details, directory, entries and partition lets the host
		// activity set up the copy; moveFiles sends 2 and encryptFiles sends 5.
		listener2.onFilesLoaded(1,
				rootFolderName, filterText, previousFilterText, currentDirectory, files,
				startDirectory);
	}

	@Override
	protected void cancelSearch() {
		// operationType records which operation is running: 1 copy, 2 move, 3 lock, 4 unlock, 5
		// rip.
		operationType = 1;
		copyMachine.startCopy(this);
	}

	@Override
	protected void moveFiles(List<Integer> checkedPositions) {
		List<FileEntry> files = new ArrayList<FileEntry>();
		for (int position : checkedPositions) {
			files.add(fileList.get(position));
		}
		listener2.onFilesLoaded(2,
				rootFolderName, filterText, previousFilterText, currentDirectory, files,
				startDirectory);
	}

	@Override
	public void onFileSystemChanged() {
		operationType = 2;
		moveMachine.startMove(this);
	}

	protected void showRenameDialog(int position) {
		// Rebuilds the shared image list from every image in the folder so the viewer can page
		// through them all. Port 443 gives an https URL, any other port http.
		ImageEntries.items.clear();

		int index = 0;
		int count = 0;

		for (FileEntry tmp : fileList) {
			if (FileIconUtil.isImageFile(tmp.name)) {
				ImageDetailClass tmp2 = new ImageDetailClass();
				if (previousFilterText.equals("443")) {
					String tmp3 = "https://(ip):(port)".replace("(ip)", filterText).replace("(port)",
							previousFilterText);
					tmp2.url = tmp3 + tmp.remotePath;
				} else {
					String tmp3 = "http://(ip):(port)".replace("(ip)", filterText).replace("(port)",
							previousFilterText);
					tmp2.url = tmp3 + tmp.remotePath;
				}
				tmp2.size = tmp.size;
				tmp2.downloaded = false;
				tmp2.localPath = buildFileUrl(fileList.indexOf(tmp));
				ImageEntries.items.add(tmp2);

				// index becomes the tapped image's rank among images. Example: rows a.jpg, folder,
				// b.jpg, c.txt; tapping b.jpg (position 2) gives index 1.
				if (fileList.get(position).path.equals(tmp.path)) {
					index = count;
				}

				count++;
			}
		}

		setLoading(true);

		Intent intent = new Intent(context, ImageDetailActivity.class);
		Bundle b = new Bundle();
		b.putInt("type", 1);
		b.putInt("startIndex", index);
		b.putString("device_uid", rootFolderName);
		intent.putExtras(b);
		// Request code 18 identifies this viewer's result; loading is set before it opens.
		startActivityForResult(intent, 18);
	}
	
	
	protected void dpToPx(int position) {
		
		// list holds stream URLs and list2 the matching track names, kept in the same order. Audio
		// always streams over http, so port 443 is replaced with 80.
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<String> list2 = new ArrayList<String>();
		int index = 0;
		
		for (FileEntry tmp : fileList) {
			if (FileIconUtil.isAudioFile(tmp.name)) {
				if (previousFilterText.equals("443")) {
					String tmp3 = "http://(ip):(port)".replace("(ip)", filterText).replace("(port)", "80");
					tmp3 = tmp3 + tmp.remotePath;
					NdLog.logDebug("NextDriveFragment", tmp3);
					list.add(tmp3);
				} else {
					String tmp3 = "http://(ip):(port)".replace("(ip)", filterText).replace("(port)",
							previousFilterText);
					tmp3 = tmp3 + tmp.remotePath;
					NdLog.logDebug("NextDriveFragment", tmp3);
					list.add(tmp3);
				}
				list2.add(tmp.name);
				
				// index is the tapped track's place in the playlist.
				if (fileList.get(position).path.equals(tmp.path))
					index = list.size() - 1;
			}
		}
		

		 
		 // Takes the last path segment as the folder name. Example: "/Music/Rock/" loses its
		 // trailing slash and becomes "Rock"; "/" stays "/".
		 String dName = currentDirectory;
		 if (dName.equals("/") == false)
		 {
		 dName = dName.substring(0, dName.length()-1);
		 dName = dName.substring(dName.lastIndexOf('/') + 1);
		 }
		  
		 // Folder, device and track names are set on the service before play so the player can
		 // show them.
		 MusicPlayerService.setFolderName(dName);
		 MusicPlayerService.setDeviceUid(rootFolderName);
		 MusicPlayerService.setTrackNames(list2);
		  
		 MusicPlayerService.play(context, list.toArray(new String[list.size()]), index);
		
	}
	
	private void openVideoPlayer(int position) {
		Intent intent = new Intent(context, IjkVideoPlayerActivity.class);
		String path = "";
		String path2 = "";
		String path3 = "";
		// Same URL rule as audio: port 443 becomes plain http on port 80. All three path extras
		// carry the same URL.
		if (previousFilterText.equals("443")) {
			String tmp3 = "http://(ip):(port)".replace("(ip)", filterText).replace("(port)", "80");
			path = tmp3 + fileList.get(position).remotePath;
			path2 = path;
			path3 = path;
		} else {
			String tmp3 = "http://(ip):(port)".replace("(ip)", filterText).replace("(port)",
					previousFilterText);
			path = tmp3 + fileList.get(position).remotePath;
			path2 = path;
			path3 = path;
		}
		Bundle b = new Bundle();
		b.putString("name", fileList.get(position).name);
		b.putString("path", path3);
		b.putString("path_ijk", path2);
		b.putString("path_chromecast", path);
		b.putString("device_uid", rootFolderName);
		intent.putExtras(b);
		startActivity(intent);
		NdLog.logDebug("Debug", "openVideoPlayer(): " + path2);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void getCheckedPositions() {
		if (rootFolderName != null && filterText != null) {
			if (DeviceUtil.supportsParallelTasks()) {
				new DiscInfoTask(this).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new DiscInfoTask(this).execute();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void startDownload(DiscInfo result) {
		if (rootFolderName != null && filterText != null) {
			if (DeviceUtil.supportsParallelTasks()) {
				// The task is kept in currentLoadTask so onPause can cancel it.
				currentLoadTask = new ReadTitlesTask(this);
				currentLoadTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, result);
			} else {
				currentLoadTask = new ReadTitlesTask(this);
				currentLoadTask.execute(result);
			}
		}
	}

	/**
	 * Delivered by EventBus on the main thread. The row at result.position must still have the
	 * requested path, since the list can change while a thumbnail downloads; a position past the
	 * end is caught and ignored.
	 */
	public void onEventMainThread(ThumbFileResult result) {
		try
		{
		if (fileList.get(result.position).path.equals(result.key)) {
			// State 2 and the local file are stored on the entry even when the row is off screen;
			// the icon is only updated when a file came back.
			fileList.get(result.position).downloadState = 2;
			fileList.get(result.position).localFile = result.file;

			if (result.file != null) {
				setThumbnail(result.position, result.file);
			}
		} }
		catch (IndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}
	}
	
	final boolean isItemVisible(int position) {
		boolean isVisible = false;
		int firstPosition = activeList.getFirstVisiblePosition();
		int lastPosition = activeList.getLastVisiblePosition();
		if (position >= firstPosition && position <= lastPosition) {
			// Child views cover only the visible rows, so the position is offset. Example: first
			// visible 10, position 12 gives child 2.
			View itemView = activeList.getChildAt(position - firstPosition);
			TextView textView = (TextView) itemView
					.findViewById(R.id.item_name);
			textView.setText(fileList.get(position).name);
			isVisible = true;
		}
		return isVisible;
	}

	@Override
	protected void compressFiles(List<Integer> checkedPositions) {
		compressMachine.start(1, this, checkedPositions);
	}

	protected void shareItem(int position) {
		shareMachine.start(1, this, position);
	}

	@Override
	protected void lockFiles(List<Integer> checkedPositions, String password) {
		operationType = 3;
		clipboardMachine.startLock(1, this, checkedPositions, password);
	}

	@Override
	protected void unlockFiles(List<Integer> checkedPositions, String password,
			boolean isForDirectViewing) {
		operationType = 4;
		decryptMachine.start(1, this, checkedPositions, password,
				isForDirectViewing);
	}

	@Override
	protected void encryptFiles(List<Integer> checkedPositions) {
		List<FileEntry> files = new ArrayList<FileEntry>();
		for (int position : checkedPositions) {
			files.add(fileList.get(position));
		}
		listener2.onFilesLoaded(5,
				rootFolderName, filterText, previousFilterText, currentDirectory, files,
				startDirectory);
	}

	@Override
	protected void setSearchState(int state) {
		operationType = 5;
		ripMachine.startTransfer(this, state);
	}

	@Override
	protected void restoreSelection() {
		new EjectTask(this).execute();
	}

	@Override
	protected void setColumnCount(int position) {
		FileEntry entry = fileList.get(position);
		// Prefers opening the file straight from its http URL (443 mapped to port 80); otherwise
		// it downloads and opens it, or reports an unsupported format.
		if (FileUtil.hasHttpViewer(context, entry.name)) {
			String url = "";
			if (previousFilterText.equals("443")) {
				String tmp3 = "http://(ip):(port)".replace("(ip)", filterText).replace("(port)", "80");
				url = tmp3 + entry.remotePath;
			} else {
				String tmp3 = "http://(ip):(port)".replace("(ip)", filterText).replace("(port)",
						previousFilterText);
				url = tmp3 + entry.remotePath;
			}
			FileUtil.openUri(context, entry.name, url);
		} else if (FileUtil.hasFileViewer(context, entry.name)) {
			// other file selected
			openFile(entry);
		} else {
			ToastHelper.showToast(context,
					getStringSafe(R.string.unsupported_format));
		}
	}
	
	private void openDocumentTree() {
		// Stops the service only if one was started and clears the intent so it is not stopped
		// twice.
		if (serviceIntent != null) {
			context.stopService(serviceIntent);
			serviceIntent = null;
		}
	}
	
	private boolean setThumbnail(int position, File thumbFile) {
		boolean isVisible = false;
		int firstPosition = activeList.getFirstVisiblePosition();
		int lastPosition = activeList.getLastVisiblePosition();
		// Off-screen rows are skipped; the image is decoded synchronously on the main thread.
		if (position >= firstPosition && position <= lastPosition) {
			isVisible = true;
			View itemView = activeList.getChildAt(position - firstPosition);
			ImageView iconView = (ImageView) itemView
					.findViewById(R.id.item_icon);

			Bitmap bitmap = BitmapFactory.decodeFile(thumbFile
					.getAbsolutePath());
			iconView.setImageBitmap(bitmap);
		}
		return isVisible;
	}
	
	@Override
	protected void onViewModeChanged(int viewMode)
	{
		// Dropping the adapter makes refreshFileList build and bind a new one for the new mode.
		fileAdapter = null;
 		refreshFileList();
	}
	
	private void setupSwipeMenu() {
		if (remoteFiles == null)
			return;

		Iterator<StorageInfo> iterator = remoteFiles.iterator();
		while (iterator.hasNext()) {
			StorageInfo storage = (StorageInfo) iterator.next();
			// At partition level the storage panel is hidden, and no partition is matched.
			if (currentDirectory == null) {
				hideStorageInfo(0L);
				continue;
			}

			// The open partition is matched by name against startDirectory; its label is shown if
			// set, otherwise its name, and the loop stops at the first match.
			if (startDirectory.compareTo(storage.name) == 0) {
				storageInfo.setStorageSpace(storage.size, storage.free);

				if (storage.label == null) {
					setPartitionName(storage.name);
				} else {
					setPartitionName(storage.label);
				}

				// The panel is made visible, with showStorageInfo called, only when it is
				// invisible, so repeated refreshes do not redo this.
				if (storageInfo.getVisibility() == View.INVISIBLE) {
					storageInfo.setVisibility(View.VISIBLE);
					showStorageInfo();
				}

				break;
			}
		}
	}
	
	/**
	 * Created lazily on first use and reused for every URL request.
	 */
	private NetworkClient sessionHelper;
	String buildFileUrl(int position) {
		if (sessionHelper == null) {
			sessionHelper = new NetworkClient(getActivity());
		}
		FileCommands command = new FileCommands();

		String url = null;
		try {
			// Returns null when the path cannot be encoded, leaving the image entry without a
			// local path.
			url = command.getExifThumbnailData(sessionHelper, rootFolderName,
					filterText, previousFilterText, fileList.get(position).path,
					startDirectory);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Holds only the latest title-read task so onPause can cancel it.
	 */
	private ReadTitlesTask currentLoadTask;
	private FileListAdapter fileAdapter = null;
	/**
	 * Partitions of the device; at top level the rows' ids index into this list.
	 */
	List<StorageInfo> remoteFiles;
	private Intent serviceIntent;

	private void unregisterBus() {
		// Cancels every Picasso request tagged with this fragment.
		Picasso.with(getActivity()).cancelTag(this);
	}

	/**
	 * Gate for setConnection; while true a connection call loads the root.
	 */
	boolean firstLoad = true;
	/**
	 * The hosting activity, set in onAttach, which receives load-start notice and selected files
	 * for copy, move and encrypt.
	 */
	LoadCallback listener2;
}
