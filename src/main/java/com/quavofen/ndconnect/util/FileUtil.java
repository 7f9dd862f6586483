/*
 * Static helpers for working with files on Android storage: creating, renaming, deleting and
 * copying them, either through java.io.File or, when DeviceUtil reports support, through
 * DocumentFile handles from StorageDocumentUtil. Deletes go depth-first and stop at the first
 * child that fails, and the scan variants can also send media-scanner broadcasts for what they
 * removed. Copies stream through a buffer the size of one external-storage block, report the
 * running byte count to a ProgressListener, and share one static cancel flag that setCancelled
 * controls. Other helpers query the media store for photos in camera-named buckets, derive MIME
 * types from extensions and turn StatFs figures into free-space text.
 */
package com.quavofen.ndconnect.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore.Images.Media;
import android.support.v4.provider.DocumentFile;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.provider.FileEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

	private static final String TAG = "FileUtil";

	/**
	 * Shared by copyFile and copyFileSaf and changed only through setCancelled. Nothing here
	 * resets it to false, so while it stays true every copy stops at its first read and deletes
	 * its destination.
	 */
	private static boolean cancelled;

	/**
	 * Creates the directory named by this abstract pathname.
	 * 
	 * @return {@code true} if and only if the directory was created; {@code
	 *         false} otherwise
	 */
	public static boolean makeDirectory(File file) {
		return file.mkdir();
	}

	/**
	 * With the document API the new directory is created as a child of the parent's DocumentFile;
	 * without it, File.mkdir is used. Returns false when no DocumentFile resolves for the parent.
	 */
	public static boolean createDirectory(Context context, File file) {
		if (!DeviceUtil.supportsDocumentApi()) {
			return makeDirectory(file);
		} else {
			String filePath = file.getAbsolutePath();
			// Splits at the last "/", so "/storage/sd/a/b" gives parent "/storage/sd/a" and name
			// "b".
			String parentPath = filePath.substring(0, filePath.lastIndexOf("/"));
			String name = file.getName();
			DocumentFile parent = StorageDocumentUtil.getDocumentFile(context, new File(parentPath));
			return parent != null && parent.createDirectory(name) != null;
		}
	}

	/**
	 * Rename a single file (non-recursive).
	 * 
	 * @param file
	 *            the file to be renamed.
	 * @param newName
	 *            new name.
	 */
	public static boolean renameFile(File file, File newName) {
		return file.renameTo(newName);
	}

	/**
	 * Empties the external cache directory but keeps the directory itself. Any exception is
	 * printed and swallowed, so callers get no failure signal.
	 */
	public static void clearExternalCache(Context context) {
		try {
			File cache = context.getExternalCacheDir();
			if (cache != null && cache.isDirectory()) {
				for (File file : cache.listFiles()) {
					deleteRecursive(file);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete a file, or a directory together with its contents.
	 * 
	 * @param file
	 *            the file or directory to be deleted.
	 */
	public static boolean deleteRecursive(File file) {
		// Children are deleted before their directory, because a directory must be empty before
		// File.delete can remove it. The first failure returns false at once and leaves the
		// remaining entries in place.
		if (file != null && file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursive(new File(file, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return file.delete();
	}

	/**
	 * Uses the plain File delete on devices without the document API, and the DocumentFile delete
	 * when a document can be resolved for the file.
	 */
	public static boolean deleteFile(Context context, File file) {
		if (!DeviceUtil.supportsDocumentApi()) {
			return deleteRecursive(file);
		} else {
			DocumentFile document = StorageDocumentUtil.getDocumentFile(context, file);
			// A file on no volume (e.g. the app's cache) is deleted as a plain file.
			return document == null ? deleteRecursive(file) : deleteDocumentRecursive(document);
		}
	}

	/**
	 * Follows the same depth-first, stop-at-first-failure order as deleteRecursive, but on
	 * DocumentFile handles.
	 */
	public static boolean deleteDocumentRecursive(DocumentFile file) {
		if (file != null && file.isDirectory()) {
			DocumentFile[] children = file.listFiles();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDocumentRecursive(children[i]);
				if (!success) {
					return false;
				}
			}
		}
		return file.delete();
	}

	/**
	 * On devices that support document deletes, all the work is handed to deleteDocumentAndScan.
	 * Otherwise files are removed depth-first, and a scan broadcast is sent for each path that was
	 * actually deleted.
	 */
	public static boolean deleteFileAndScan(Context context, File file) {
		if (DeviceUtil.supportsDocumentDelete()) {
			// If no DocumentFile resolves for the file, deleteDocumentAndScan receives null and
			// returns false.
			return deleteDocumentAndScan(context, StorageDocumentUtil.getDocumentFile(context, file));
		} else {
			if (file != null && file.isDirectory()) {
				String[] children = file.list();
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteFileAndScan(context, new File(file, children[i]));
					if (!success) {
						return false;
					}
				}
			}
			// The scan is sent only after a successful delete, so the media store is asked to
			// re-check a path that is now gone.
			boolean result = file.delete();
			if (result) {
				scanFile(context, file);
			}
			return result;
		}
	}

	/**
	 * Returns false for a null document. Children are deleted first, and the first failure stops
	 * the walk.
	 */
	public static boolean deleteDocumentAndScan(Context context, DocumentFile file) {
		if (file != null) {
			if (file.isDirectory()) {
				DocumentFile[] children = file.listFiles();
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDocumentAndScan(context, children[i]);
					if (!success) {
						return false;
					}
				}
			}
			NdLog.logDebug(TAG, "deleteDirAndScan():" + file.getUri().toString());
			boolean result = file.delete();
			// A scan broadcast is sent only when the delete succeeded and the handle still reports
			// itself as a directory.
			if (result && file.isDirectory()) {
				scanDocumentFile(context, file);
			}
			NdLog.logDebug(TAG, "deleteDirAndScan(): result:" + result);
			return result;
		}
		return false;
	}

	// get all entries from top to bottom recursively.
	public static long collectEntries(final Context context, FileEntry entry, List<FileEntry> entries) {
		// Adds entries in pre-order: the given entry first, then each child followed by its own
		// subtree, in the order listFiles returns them. Only files add bytes to the result. For
		// example, a directory holding files of 10 and 20 bytes and a subdirectory with one 5-byte
		// file returns 35 and adds five entries.
		long size = 0;
		entries.add(entry);
		// 2 marks a directory, 3 a file
		if (entry.type == 2) {
			File file = new File(entry.path);
			File[] children = file.listFiles();
			for (File child : children) {
				FileEntry childEntry = new FileEntry();
				if (child.isDirectory()) {
					childEntry.type = 2;
				} else {
					childEntry.type = 3;
					childEntry.size = child.length();
				}
				childEntry.modifiedTime = child.lastModified();
				childEntry.name = child.getName();
				childEntry.path = child.getPath();
				size += collectEntries(context, childEntry, entries);
			}
		} else {
			// Here entry.size is taken as already filled in, either by the caller or by the loop
			// above for child files.
			size += entry.size;
		}
		return size;
	}

	/**
	 * Returns false for a null file or when no activity handles the VIEW intent. Other failures
	 * from startActivity are not caught.
	 */
	public static boolean openFile(Context context, File file) {
		boolean result = false;
		if (file != null) {
			Intent intent = new Intent();
			// With this flag, the viewer activity is cleared from the task when the task is reset.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setAction(Intent.ACTION_VIEW);
			// Pick the MIME type from the file extension so Android knows
			// which application can open the file
			String mimeType = getMimeType(file.getName());
			intent.setDataAndType(Uri.fromFile(file), mimeType);
			try {
				context.startActivity(intent);
				result = true;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Open a document with an application that handles its MIME type.
	 * 
	 * @param context
	 * @param fileName
	 * @param documentUri
	 * @return boolean
	 */
	public static boolean openUri(Context context, String fileName, String documentUri) {
		boolean result = false;
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setAction(Intent.ACTION_VIEW);
		// Pick the MIME type from the file extension so Android knows
		// which application can open the file
		String mimeType = getMimeType(fileName);
		// The string is parsed as given, so it must already be a complete content or file URI.
		intent.setDataAndType(Uri.parse(documentUri), mimeType);
		try {
			context.startActivity(intent);
			result = true;
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			// No application found for this Uri.
		}
		return result;
	}

	/**
	 * Checks whether any application can view the file's MIME type from an
	 * http Uri.
	 * 
	 * @param context
	 * @param filePath
	 * @return boolean
	 */
	public static boolean hasHttpViewer(Context context, String filePath) {
		PackageManager manager = context.getPackageManager();
		Intent viewIntent = new Intent();
		viewIntent.setAction(Intent.ACTION_VIEW);
		String mimeType = getMimeType(filePath);
		viewIntent.setDataAndType(Uri.parse("http:"), mimeType);
		// MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, meaning the ones
		// startActivity could actually pick for this intent.
		List<ResolveInfo> list = manager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
		NdLog.logDebug(TAG, "http:" + list.size());
		return list.size() > 0;
	}

	/**
	 * Works like hasHttpViewer, but checks for handlers of a file-scheme URI with the same MIME
	 * type.
	 */
	public static boolean hasFileViewer(Context context, String filePath) {
		PackageManager manager = context.getPackageManager();
		Intent viewIntent = new Intent();
		viewIntent.setAction(Intent.ACTION_VIEW);
		String mimeType = getMimeType(filePath);
		viewIntent.setDataAndType(Uri.parse("file:"), mimeType);
		List<ResolveInfo> list = manager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
		NdLog.logDebug(TAG, "file:" + list.size());
		return list.size() > 0;
	}

	/**
	 * Reads the block size of the primary external storage. The copy methods use it as the length
	 * of their transfer buffer.
	 */
	public static int getBlockSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getBlockSize();
	}

	/**
	 * Streams src into dst and reports the running total after each buffer is written. When
	 * cancelled, the early return still runs the finally block, which closes both streams and
	 * deletes the partial dst.
	 */
	public static void copyFile(File src, File dst, ProgressListener listener) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		int copied = 0;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buffer = new byte[getBlockSize()];
			int len;
			while ((len = in.read(buffer)) > 0) {
				// The flag is checked after a read but before the write, so a cancelled copy never
				// writes the buffer it has just read.
				if (cancelled) {
					return;
				}
				out.write(buffer, 0, len);
				copied += len;
				listener.onProgress(copied);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (cancelled) {
				NdLog.logDebug(TAG, "Delete incomplete file: " + dst);
				FileUtil.deleteRecursive(dst);
			}
		}
	}

	/**
	 * The document path resolves the source as a document and creates the destination as a new
	 * document inside dst's parent folder. Progress and cancelling work as in copyFile, but the
	 * partial destination is deleted as a document.
	 */
	public static void copyFileSaf(Context context, File src, File dst, ProgressListener listener) throws IOException {
		if (!DeviceUtil.supportsDocumentApi()) {
			copyFile(src, dst, listener);
		} else {
			InputStream in = null;
			OutputStream out = null;
			int copied = 0;
			DocumentFile srcDocument = null;
			DocumentFile dstDocument = null;
			try {
				srcDocument = StorageDocumentUtil.getDocumentFile(context, src);
				// createFile is given a null MIME type and dst's name. If the parent folder does
				// not resolve, this line throws before any stream is opened.
				dstDocument = StorageDocumentUtil.getDocumentFile(context, dst.getParentFile()).createFile(null,
						dst.getName());
				// A source on no volume (e.g. the app's cache) is read as a plain file.
				in = srcDocument == null ? new FileInputStream(src) : context.getContentResolver().openInputStream(srcDocument.getUri());
				// Output goes through the ContentResolver to the new document's URI rather than to
				// a file path.
				out = context.getContentResolver().openOutputStream(dstDocument.getUri());

				// Transfer bytes from in to out
				byte[] buffer = new byte[getBlockSize()];
				int len;
				while ((len = in.read(buffer)) > 0) {
					if (cancelled) {
						return;
					}
					out.write(buffer, 0, len);
					copied += len;
					listener.onProgress(copied);
				}
			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (cancelled) {
					NdLog.logDebug(TAG, "Delete incomplete file: " + dst);
					deleteDocumentRecursive(dstDocument);
				}
			}
		}
	}

	/**
	 * Sets the shared flag that both copy loops check on every buffer.
	 */
	public static void setCancelled(boolean cancelled) {
		FileUtil.cancelled = cancelled;
	}

	/**
	 * Asks the media scanner by broadcast to re-check one file path, whether that path was just
	 * deleted or just written.
	 */
	public static void scanFile(Context context, File file) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(file));
		context.sendBroadcast(mediaScanIntent);
	}

	public static void scanDocumentFile(Context context, DocumentFile documentFile) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(documentFile.getUri());
		context.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Creates an empty file named "temp" in dir and scans it, and MediaScanListener deletes it
	 * again once the scan finishes. If "temp" already exists, the existing file is scanned and
	 * then deleted. The return value of createNewFile is ignored.
	 */
	public static void refreshMediaScan(Context context, File dir) {
		File temp;
		try {
			temp = new File(dir, "temp");
			temp.createNewFile();
			MediaScannerConnection.scanFile(context, new String[] { temp.getAbsolutePath() }, null,
					new MediaScanListener(context, temp));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static String formatFileSize(Context context, long size) {
		return Formatter.formatFileSize(context, size);
	}

	/**
	 * Returns the available space, followed by the available share in parentheses. Any StatFs
	 * failure, such as an invalid path, gives the localized "unknow" string instead.
	 */
	public static String getStorageUsage(Context context, String path) {
		String storageUsage;
		try {
			StatFs statFs = new StatFs(path);
			long blockSize = statFs.getBlockSize();
			long blockCount = statFs.getBlockCount();
			long availCount = statFs.getAvailableBlocks();
			// This is the available fraction, not the used fraction. For example, 1,234 free
			// blocks out of 10,000 gives 0.1234.
			float usage = (float) availCount / (float) blockCount;
			// Rounds down to whole percent before formatting, so 0.1234 becomes 12.34, is floored
			// to 12, divided back to 0.12, and is shown as "12%".
			String percent = NumberFormat.getPercentInstance().format((float) Math.floor(usage * 100) / 100);
			// With zero blocks the ratio is not a number, so only the size is shown and the
			// percentage is left out.
			if (blockCount == 0) {
				storageUsage = FileUtil.formatFileSize(context, availCount * blockSize);
			} else {
				storageUsage = FileUtil.formatFileSize(context, availCount * blockSize) + " (" + percent + ')';
			}
		} catch (Exception e) {
			e.printStackTrace();
			storageUsage = context.getString(R.string.unknow);
		}
		return storageUsage;
	}

	public static String getAvailableSize(Context context, String path) {
		return getStorageUsage(context, path);
	}

	public static String getFolderName(String path) {
		return getFileName(path);
	}

	/**
	 * Returns image entries, ordered by orderBy, whose bucket matches one of three names and whose
	 * file still exists on disk. Rows with a null path are dropped.
	 */
	public static List<FileEntry> queryCameraPhotos(Context context, String orderBy) {

		Uri allImagesUri = Media.EXTERNAL_CONTENT_URI;
		String[] columns = new String[] { Media._ID, Media.BUCKET_DISPLAY_NAME, Media.DISPLAY_NAME, Media.SIZE,
				Media.DATA };
		String where = Media.BUCKET_DISPLAY_NAME + " LIKE ?" + " OR " + Media.BUCKET_DISPLAY_NAME + " LIKE ?" + " OR "
				+ Media.BUCKET_DISPLAY_NAME + " LIKE ?";
		// The LIKE patterns contain no wildcards, so each one must match the whole bucket name.
		// SQLite's LIKE ignores ASCII case, so "Camera" also matches "camera".
		String[] whereArgs = new String[] { "camera", "100media", "100andro" };
		Cursor cur = context.getContentResolver().query(allImagesUri, columns, where, whereArgs, orderBy);
		List<FileEntry> entries = new ArrayList<FileEntry>();
		if (cur == null || !cur.moveToFirst()) {
			NdLog.logInfo(TAG, "Number of all camera photos: 0");
		} else {
			NdLog.logInfo(TAG, "Number of all camera photos: " + cur.getCount());
			int idCol = cur.getColumnIndex(Media._ID);
			int bucketCol = cur.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
			int nameCol = cur.getColumnIndex(Media.DISPLAY_NAME);
			int sizeCol = cur.getColumnIndex(Media.SIZE);
			int dataCol = cur.getColumnIndex(Media.DATA);
			do {
				long id = cur.getLong(idCol);
				String bucket = cur.getString(bucketCol);
				long size = cur.getLong(sizeCol);
				String filePath = cur.getString(dataCol);
				String fileName = getFileName(filePath);
				FileEntry entry = new FileEntry();
				entry.type = 3;
				entry.size = size;
				entry.path = filePath;
				entry.name = fileName;
				entry.data = filePath;
				entry.mediaId = id;
				if (entry.path != null && fileExists(entry.path)) {
					entries.add(entry);
				}
				NdLog.logDebug(TAG,
						"Image _id=" + id + " bucket=" + bucket + " name=" + fileName + " size=" + size + " data="
								+ filePath);

			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}
		return entries;
	}

	/**
	 * Returns camera-bucket images whose _ID is greater than since, in ascending _ID order.
	 * Passing in an earlier result of getLatestPhotoId gives the photos added after that point.
	 */
	public static List<FileEntry> queryCameraPhotosSince(Context context, long since) {
		Uri allImagesUri = Media.EXTERNAL_CONTENT_URI;
		String[] columns = new String[] { Media._ID, Media.BUCKET_DISPLAY_NAME, Media.DISPLAY_NAME, Media.SIZE,
				Media.DATA };
		// The parentheses make the _ID test apply to all three bucket alternatives; without them
		// the AND would bind only to the first LIKE.
		String where = Media._ID + " > ?" + " AND ( " + Media.BUCKET_DISPLAY_NAME + " LIKE ?" + " OR "
				+ Media.BUCKET_DISPLAY_NAME + " LIKE ?" + " OR " + Media.BUCKET_DISPLAY_NAME + " LIKE ? )";
		String[] whereArgs = new String[] { String.valueOf(since), "camera", "100media", "100andro" };
		Cursor cur = context.getContentResolver().query(allImagesUri, columns, where, whereArgs, Media._ID);
		List<FileEntry> entries = new ArrayList<FileEntry>();
		if (cur == null || !cur.moveToFirst()) {
			NdLog.logInfo(TAG, "Number of camera photos starting from " + since + ": 0");
		} else {
			NdLog.logInfo(TAG, "Number of camera photos starting from " + since + ": " + cur.getCount());
			int idCol = cur.getColumnIndex(Media._ID);
			int bucketCol = cur.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
			int nameCol = cur.getColumnIndex(Media.DISPLAY_NAME);
			int sizeCol = cur.getColumnIndex(Media.SIZE);
			int dataCol = cur.getColumnIndex(Media.DATA);
			do {
				long id = cur.getLong(idCol);
				String bucket = cur.getString(bucketCol);
				long size = cur.getLong(sizeCol);
				String filePath = cur.getString(dataCol);
				String fileName = getFileName(filePath);
				FileEntry entry = new FileEntry();
				entry.type = 3;
				entry.size = size;
				entry.path = filePath;
				entry.name = fileName;
				entry.data = filePath;
				entry.mediaId = id;
				if (fileExists(entry.path)) {
					entries.add(entry);
				}
				NdLog.logDebug(TAG,
						"Image _id=" + id + " bucket=" + bucket + " name=" + fileName + " size=" + size + " data="
								+ filePath);

			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}
		return entries;
	}

	/**
	 * Reads every row behind the given URI with no filter, keeping only rows whose file exists.
	 */
	public static List<FileEntry> queryPhotosByUri(Context context, Uri uri) {
		String[] columns = new String[] { Media._ID, Media.BUCKET_DISPLAY_NAME, Media.DISPLAY_NAME, Media.SIZE,
				Media.DATA };
		Cursor cur = context.getContentResolver().query(uri, columns, null, null, null);
		List<FileEntry> entries = new ArrayList<FileEntry>();
		if (cur == null || !cur.moveToFirst()) {
			NdLog.logInfo(TAG, "Number of camera photos by Uri: 0");
		} else {
			NdLog.logInfo(TAG, "Number of camera photos by Uri: " + cur.getCount());
			int idCol = cur.getColumnIndex(Media._ID);
			int bucketCol = cur.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
			int nameCol = cur.getColumnIndex(Media.DISPLAY_NAME);
			int sizeCol = cur.getColumnIndex(Media.SIZE);
			int dataCol = cur.getColumnIndex(Media.DATA);
			do {
				long id = cur.getLong(idCol);
				String bucket = cur.getString(bucketCol);
				long size = cur.getLong(sizeCol);
				String filePath = cur.getString(dataCol);
				String fileName = getFileName(filePath);
				FileEntry entry = new FileEntry();
				entry.type = 3;
				entry.size = size;
				entry.path = filePath;
				entry.name = fileName;
				entry.data = filePath;
				entry.mediaId = id;
				if (fileExists(entry.path)) {
					entries.add(entry);
				}
				NdLog.logDebug(TAG,
						"Image _id=" + id + " bucket=" + bucket + " name=" + fileName + " size=" + size + " data="
								+ filePath);

			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}
		return entries;
	}

	/**
	 * Sorts camera-bucket images by _ID in descending order and returns the first one, which is
	 * the highest _ID. Returns -1 when there are none or the query yields no cursor.
	 */
	public static long getLatestPhotoId(Context context) {
		Uri allImagesUri = Media.EXTERNAL_CONTENT_URI;
		String[] columns = new String[] { Media._ID, Media.BUCKET_DISPLAY_NAME, Media.DISPLAY_NAME, Media.SIZE,
				Media.DATA };
		String where = Media.BUCKET_DISPLAY_NAME + " LIKE ?" + " OR " + Media.BUCKET_DISPLAY_NAME + " LIKE ?" + " OR "
				+ Media.BUCKET_DISPLAY_NAME + " LIKE ?";
		String[] whereArgs = new String[] { "camera", "100media", "100andro" };
		Cursor cur = context.getContentResolver().query(allImagesUri, columns, where, whereArgs, Media._ID + " DESC");
		long latest = -1;
		if (cur != null && cur.moveToFirst()) {
			int idCol = cur.getColumnIndex(Media._ID);
			int bucketCol = cur.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
			int nameCol = cur.getColumnIndex(Media.DISPLAY_NAME);
			int sizeCol = cur.getColumnIndex(Media.SIZE);
			int dataCol = cur.getColumnIndex(Media.DATA);
			latest = cur.getLong(idCol);
			String bucket = cur.getString(bucketCol);
			long size = cur.getLong(sizeCol);
			String filePath = cur.getString(dataCol);
			String fileName = getFileName(filePath);
			NdLog.logDebug(TAG,
					"Image _id=" + latest + " bucket=" + bucket + " name=" + fileName + " size=" + size + " data="
							+ filePath);
		}
		if (cur != null) {
			cur.close();
		}
		return latest;
	}

	private static boolean fileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Looks up the lowercased extension in the platform MimeTypeMap first. For example, "clip.MKV"
	 * gives "mkv", and if the map has no entry, the result is "video/x-matroska". An unknown or
	 * missing extension gives "application/octet-stream".
	 */
	public static String getMimeType(String fileName) {
		String mimeType = "";
		String extName = getExtension(fileName);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		mimeType = mimeTypeMap.getMimeTypeFromExtension(extName);
		if (mimeType == null) {
			if (extName.equals("rmvb")) {
				mimeType = "video/rmvb";
			} else if (extName.equals("flv")) {
				mimeType = "video/x-flv";
			} else if (extName.equals("mkv")) {
				mimeType = "video/x-matroska";
			} else if (extName.equals("vob") || extName.equals("VOB")) {
				mimeType = "video/mpeg";
			} else {
				mimeType = "application/octet-stream";
			}
		}
		return mimeType;
	}

	/**
	 * Keeps the text after the last separator, so "/sdcard/DCIM/a.jpg" gives "a.jpg". A string
	 * with no separator is returned unchanged.
	 */
	public static String getFileName(String filePath) {
		String fileName = filePath;
		int pos = fileName.lastIndexOf(File.separator);
		if (pos >= 0) {
			fileName = fileName.substring(pos + 1);
		}
		return fileName;
	}

	/**
	 * Cuts at the last dot anywhere in the string, so "photo.tar.gz" gives "photo.tar", and a
	 * string with no dot is returned whole.
	 */
	public static String getBaseName(String filePath) {
		String fileName = filePath;
		int myPos = fileName.lastIndexOf("."); // the last position of '.'
		if (myPos >= 0) {
			return fileName.substring(0, myPos);
		} else {
			return fileName;
		}
	}

	/**
	 * Lowercases the name before cutting at the last dot, so "Photo.JPG" gives "jpg" and "README"
	 * gives "".
	 */
	public static String getExtension(String fileName) {
		String extName = "";
		fileName = fileName.toLowerCase();
		int myPos = fileName.lastIndexOf("."); // the last position of '.'
		if (myPos >= 0) {
			extName = fileName.substring(myPos + 1);
		}
		return extName;
	}

	/**
	 * Check is there enough space from StatFs
	 * @param requiredSize
	 * @param dir
	 * @return whether the free space of dir is at least requiredSize
	 */
	public static boolean hasEnoughSpace(long requiredSize, String dir) {
		StatFs statFs = new StatFs(dir);
		long blockSize = statFs.getBlockSize();
		long blockCount = statFs.getBlockCount();
		long availCount = statFs.getAvailableBlocks();
		// Free bytes are available blocks times block size. For example, 1,000 blocks of 4,096
		// bytes give 4,096,000.
		long availSize = blockSize * availCount;
		NdLog.logDebug("FileUtil", "Local free: " + availSize);
		// A required size exactly equal to the free space still counts as enough.
		return requiredSize > availSize ? false : true;
	}

}
