package com.quavofen.ndconnect.util;

import android.content.Context;
import android.content.UriPermission;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * Caches the persisted Uri permissions of external storage documents,
 * keyed by their tree document ids.
 *
 */
public class UriPermissionCache {
	// HashMap storing UriPermissions which maps from tree document ids to permissions
	private HashMap<String, UriPermission> permissionCache = new HashMap<String, UriPermission>();
	
	/**
	 * Replaced on every getInstance call; findPermission uses the context passed last.
	 */
	private static Context appContext;
	private static UriPermissionCache instance = null;
	
	/**
	 * Creates the single instance on first use and stores the given context on every call.
	 */
	public static UriPermissionCache getInstance(Context context) {
		appContext = context;
		
		if (instance == null) {
			instance = new UriPermissionCache();
		}
		
		return instance;
	}
	
	/**
	 * Find cached UriPermission in the HashMap<br><br>
	 *
	 * TreeUri format : "TreeTabUUID:rootPath"<br> 
	 * 1) If rootPath is empty, format becomes : "TreeTabUUID", example : "814B-1A05"; <br>
	 * 2) Else rootPath format becomes : "TreeTabUUID:rootPath", example : "814B-1A05:Movies"; 
	 */
	public synchronized UriPermission findPermission(String tabName, String relativePath) {
		UriPermission matchedUriPermission = null;
		
		// Obtain permission list from OS
		List<UriPermission> grantedUris = appContext.getContentResolver()
				.getPersistedUriPermissions();
		
		// rebuild permission cache
		permissionCache.clear();
		for (UriPermission uriPermission : grantedUris) {
			// Only external storage grants are cached. The cache is rebuilt from scratch each call,
			// so revoked grants are dropped.
			if ("com.android.externalstorage.documents".equals(
					uriPermission.getUri().getAuthority())) {
				String treeDocId = DocumentsContract
						.getTreeDocumentId(uriPermission.getUri());
				permissionCache.put(treeDocId, uriPermission);
			}
		}
		
		// Checks whether this relative path has permission
		for (HashMap.Entry<String, UriPermission> entry : permissionCache.entrySet()) {
			// "814B-1A05" splits into one part (a whole volume) and "814B-1A05:Movies" into two.
			// Map order is unspecified, and the first match wins.
			String[] a = entry.getKey().split(":");
			
			if (a.length == 1) {
				// Name of the tree's root document, e.g. "814B-1A05"
				String sdcardName = 
						DocumentFile.fromTreeUri(appContext, entry.getValue().getUri()).getName();
				
				if (tabName.equals(sdcardName)) {
					matchedUriPermission = entry.getValue();
					break;
				}				
			} else {
				// A permitted folder covers itself and everything below it
				String internalPath = a[1];
				
				// Separators are appended so "Movies2" does not match grant "Movies", while
				// "Movies/a/" does. Folder grants are compared by path only, not by volume.
				if ((relativePath+File.separator).startsWith(internalPath+File.separator)) {
					matchedUriPermission = entry.getValue();
					break;
				}
			}
		}
		
		return matchedUriPermission;
	}
	
}
