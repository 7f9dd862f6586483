package com.quavofen.ndconnect.util;

import android.content.Context;
import android.content.UriPermission;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;

/**
 * 
 *  Utility class for handling Storage Document Provider through Storage Access Framework (SAF)
 *
 */
public class StorageDocumentUtil {
		
	/**
	 * Get document instance of the given file, or null if none is accessible
	 */
	public static DocumentFile getDocumentFile(Context context, File file) {
		DocumentFile documentFile = null;
		// The trailing separator keeps "/storage/ab" from matching volume "/storage/a" and lets
		// the mount root itself match.
		String filePath = file.getAbsolutePath() + File.separator;
		
		for (StorageVolume volume : StorageVolumes.getStorageVolumes(context)) {
        	File mountFile = new File(volume.path);
        	String mountPath = mountFile.getAbsolutePath();
        	
        	// Check if file path is within mounted volume, if it is,
        	// determine if it is external SD card; otherwise try the next volume
        	if (filePath.startsWith(mountPath + File.separator)) {
        		// Check if it is internal SD card
                if (volume.removable) {
                	// This volume needs no granted permission; the file is used as is.
                	documentFile = DocumentFile.fromFile(file);
                	break;
                } else {
                	// Check permission
                	String tabName = mountFile.getName();
                	// Relative path keeping the trailing separator, e.g. "Movies/a/" for
                	// "/storage/814B-1A05/Movies/a", or "" for the mount root.
                	String rootPath = 
                			filePath.equals(mountPath + File.separator) ? 
                					"" : filePath.substring(mountPath.length()+1);
                					
                	UriPermission permission = UriPermissionCache.getInstance(context)
                									.findPermission(tabName, rootPath);
                	
                	if (permission == null) {
                		Log.d("Debug", "Permission not found.");
                	} else {
                		DocumentFile rootFile = DocumentFile.fromTreeUri(context, permission.getUri());
                	
                    	if (rootFile != null) {
                    		// The part after ':' in the tree's document id is stripped from
                    		// rootPath, e.g. id "814B-1A05:Movies" with rootPath "Movies/a/"
                    		// leaves "/a/".
                    		String volumeUUID = DocumentsContract.getDocumentId(rootFile.getUri());
            				volumeUUID = volumeUUID.substring(volumeUUID.indexOf(":")+1);
            				String reducedPath = rootPath.substring(volumeUUID.length());
            				documentFile = findDocumentByPath(rootFile, reducedPath);
            				// The first volume that yields a document ends the loop. If no volume
            				// does, null is returned.
            				break;
                    	}
                	}
                }
        	}
		}
		
        return documentFile;
	}
	
	/**
	 * Check if we have permission to write to the target directory.<br>
	 * We check internal or external SD card.
	 * Ex: The path to be check:
	 * path = "/storage/emulated/0/data";   internal 
	 * path = "/storage/814B-1A05/1.txt";   external 
	 */
	public static boolean hasStoragePermission(Context context, String path) {
		boolean rtn = false;
		String filePath = path + File.separator;
		
        for (StorageVolume volume : StorageVolumes.getStorageVolumes(context)) {
        	File mountFile = new File(volume.path);
        	// Ex: filePath      => /storage/814B-1A05/data
        	// Ex: mountFile.path => /storage/814B-1A05/
        	if (filePath.startsWith(mountFile.getAbsolutePath() + File.separator)) {
        		if (volume.removable) {
        			// If this is internal SD card, return true
        			rtn = true;
        		} else {
        			// If this is external SD card, check permissions
                	String tabName = mountFile.getName();
                	// Ex: rootPath = data
                	String rootPath = 
                			path.equals(mountFile.getAbsolutePath()) ? 
                					"" : path.substring(mountFile.getAbsolutePath().length()+1);
                					
                	UriPermission permission = UriPermissionCache.getInstance(context)
                									.findPermission(tabName, rootPath);
                	rtn = (permission == null) ? false : true;
        		}     
        		break;
        	}
        }
        
        return rtn;
	}
	
	/**
	 * Find document file by path relative to the given document
	 */
	private static DocumentFile findDocumentByPath(DocumentFile documentFile, String relPath) {
		// A null or empty relPath returns the starting document. Empty segments from leading,
		// doubled or trailing separators are skipped.
		if(relPath != null && relPath.length() != 0) {
			for (String path : relPath.split(File.separator)) {
				if (path.length() > 0) {
					documentFile = documentFile.findFile(path);
					if (documentFile == null) {
						return null;
					}
				}
			}
		}
		
		return documentFile;
	}
}
