/*
 * Recursively lists a remote directory tree through FileCommands, collecting every entry and
 * summing file sizes, and checks a total against a volume's free space from InfoCommands; also
 * gets parent paths and parses and compares dotted versions.
 */
package com.quavofen.ndconnect.util;

import android.content.Context;

import com.quavofen.ndconnect.Version;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.xmlparser.StorageInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class FileSizeCalculator {
	private static final String tag = NdLog.tagFor(FileSizeCalculator.class);
	
	public static long calculateTotalSize(
			NetworkClient client, 
			String user, 
			String pw,
			String rootDir,
			Context context, 
			FileEntry entry,
			List<FileEntry> list,
			String rootTab) throws UnauthorizedException, IOException, XmlPullParserException {
		long files_size = 0;
		
		// Each entry is added before its children, so directories come before their contents;
		// directories add no size themselves.
		list.add(entry);
		
		// Entry type 2 is a directory, 3 is a file
		if (entry.type == 2) {
			List<com.quavofen.ndconnect.xmlparser.FileEntry> tmpList = new FileCommands().listFiles(client, user, pw, rootDir, entry.path, rootTab);
			
			for (com.quavofen.ndconnect.xmlparser.FileEntry e : tmpList) {
				FileEntry file_entry = new FileEntry();
				
				if (e.isDirectory) {
					file_entry.type = 2;
					// The trailing separator lets child paths be built by plain concatenation.
					file_entry.path = entry.path + e.name + File.separator;
				} else {
					file_entry.type = 3;
					file_entry.size = Long.parseLong(e.size);
					file_entry.path = entry.path + e.name;
				}
				
				// Seconds become milliseconds; a non-numeric date or size throws
				// NumberFormatException out of the whole walk.
				file_entry.modifiedTime = Long.parseLong(e.date)*1000L;
				file_entry.name = e.name;
				file_entry.remotePath = e.url;
				
				files_size += calculateTotalSize(
						client, 
						user, 
						pw, 
						rootDir, 
						context, 
						file_entry,
						list,
						rootTab);
			}
			
			return files_size;
		} else {
			return files_size + entry.size;
		}
	}
	
	public static String getParentPath(String path) {
		// Strip out the trailing '/' character
		if(path.endsWith("/")) {
			path = path.substring(0, path.length()-1);
		}
		// Example: "/a/b/" and "/a/b.txt" both give "/a/"; a path with no '/' gives "".
		return path.substring(0, path.lastIndexOf("/")+1);
	}
	
	public static boolean hasEnoughSpace(
			NetworkClient client, 
			String user, 
			String pw,
			String rootDir,
			long totalSize,
			String rootTab) {
		try {
			List<StorageInfo> storageList = new InfoCommands().getStorageInfo(
					client, user, pw, rootDir);
			
			for (StorageInfo s: storageList) {
				 if (s.name.equals(rootTab)) {
					 NdLog.logDebug(tag, rootTab + " free: " + s.free);
					 
					 // Keep 100 MB in reserve
					 long freeSpace = Long.parseLong(s.free) - 104857600L;
					 // Example: free 524288000 minus the reserve is 419430400, so a totalSize of
					 // 419430401 returns false.
					 if (totalSize > freeSpace) {
						 return false;
					 }
				 }
			}
			// Also reached when no volume matches rootTab; the catches below return true as well,
			// so only a matched volume that is too small gives false.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return true;
		} catch (UnauthorizedException e) {
			e.printStackTrace();
			return true;
		}
	}
	
	public static Version parseVersion(String version){
		String[] vs = version.split("\\.");
		// Example: "1.2.3" gives 1, 2, 3 and extra parts are ignored; "1.2" gives null, and
		// non-numeric parts throw NumberFormatException.
		if (vs.length >= 3) {
			return new Version(Integer.parseInt(vs[0]),
					Integer.parseInt(vs[1]),
					Integer.parseInt(vs[2]));
		} else {
			return null;
		}
	}
	
	public static boolean isGreaterThan(Version v1, Version v2){
		// Compares major, then minor, then patch: 1.10.0 is greater than 1.9.5.
		return v1.major > v2.major || 
				(v1.major == v2.major && v1.minor > v2.minor) || 
				(v1.major == v2.major && v1.minor == v2.minor && v1.patch > v2.patch);
	}
	
	public static boolean isGreaterOrEqual(Version v1, Version v2){
		return v1.major > v2.major || 
				(v1.major == v2.major && v1.minor > v2.minor) || 
				(v1.major == v2.major && v1.minor == v2.minor && v1.patch >= v2.patch);
	}
	
}
