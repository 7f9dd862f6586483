package com.quavofen.ndconnect.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageVolumes {
			
	/**
	 * Return list of storage paths and its properties of the device
	 */
	public static List<StorageVolume> getStorageVolumes(Context context) {
		List<StorageVolume> dests = null;
		
		// Get storage info since Android 4.4 Kitkat
		if (DeviceUtil.isKitKatOrAbove()) {
			dests = getExternalFilesDirVolumes(context);
		} else {
			dests = readMountVolumes();
		}
		
		return dests;
	}
	
	/**
	 * Whether the storage holding the path is removable, available since Lollipop
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static boolean isRemovableStorage(String path) {
		return Environment.isExternalStorageRemovable(new File(path));
	}
	
	/**
	 * Check if it's a external SD card path by the Mount List of device's.<br>
	 */
	public static boolean isRemovablePath(Context context, String filePath) {
		boolean dests = false;
		// Trailing separator so a mount root matches itself and "/storage/ab" does not match
		// "/storage/a".
		filePath = filePath+File.separator;
		
		List<StorageVolume> storageVolumes = getStorageVolumes(context);
        for (StorageVolume volume : storageVolumes) {
        	File mountedPath = new File(volume.path);
        	if (filePath.startsWith(mountedPath.getAbsolutePath() + File.separator)) {
        		if (DeviceUtil.isLollipopOrAbove()) {
            		// Lollipop and above
            		dests = isRemovableStorage(volume.path);
            	} else {
                	// <v21
                	dests = volume.removable ? false : true;
                }
            	
        		break;
        	}
        }
        
    	return dests;
	}
	
	/**
	 * To Get the USB paths for Kitkat and above.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static List<StorageVolume> getExternalFilesDirVolumes(Context context) {
		List<StorageVolume> storageVolumes = new ArrayList<StorageVolume>();
		
		String defaultPath = Environment.getExternalStorageDirectory().getPath();
		// Stored inverted: the removable field means the storage is not removable.
		boolean isInteralRemovable = !Environment.isExternalStorageRemovable();
		boolean isInteralReadonly = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED_READ_ONLY);
		NdLog.logDebug("StorageUtil", "getKitKatStorage(): default path= " + defaultPath);
		
		String internalPath = "";
		int externalStorageCount = 1;
		
		// Entries can be null for unavailable storage. getAbsolutePath then throws, the catch
		// below skips the entry, and numbering is unaffected.
		File[] externalFilesDirs = context.getExternalFilesDirs(null);
		for (File file : externalFilesDirs) {
			try {
				String tmpPath = file.getAbsolutePath();
				
				// If we are using default internal path, store it at the beginning
				// of the list and go on with the next entry
				if (tmpPath.startsWith(defaultPath + File.separator)) {
					// We take apart internalPath from tmpPath.
					// Ex: /storage/emulated/0/Android/data/com.example/files
					// If we are checking path "/storage/emulated/0/Android/data/com.example/files",
					// remaining part will be "/Android/data/com.example/files"
					internalPath = tmpPath.substring(defaultPath.length());
					NdLog.logDebug("StorageUtil", "internal: " + internalPath);
					storageVolumes.add(0, new StorageVolume(defaultPath, isInteralRemovable, isInteralReadonly, -1));
					continue;
				} else {
					// Treat remaining path as external path
					tmpPath = tmpPath.substring(0, tmpPath.length() - internalPath.length());
					NdLog.logDebug("StorageUtil", "extternal: " + tmpPath);
					// External volumes are numbered 1, 2, … in the order returned.
					storageVolumes.add(new StorageVolume(tmpPath, false, false, externalStorageCount++));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return storageVolumes;
	}
	
	/**
	 * To Get the USB paths by read mount list in the system
	 */
	private static List<StorageVolume> readMountVolumes() {
		List<StorageVolume> storageVolumes = new ArrayList<StorageVolume>();

		String defaultPath = Environment.getExternalStorageDirectory().getPath();
		// Inverted, same convention as the KitKat branch.
		boolean isInteralRemovable = Environment.isExternalStorageRemovable() ? false : true;

		boolean isInteralMounted = false;
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)
				||  storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			isInteralMounted = true;
		}
		
		boolean isInteralReadonly = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED_READ_ONLY);

		// Starts reading from mount list from device
		BufferedReader reader = null;
		try {
			HashSet<String> auxPaths = new HashSet<String>();
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			int count = 1;
			String line;
			while ((line = reader.readLine()) != null) {
				// Only vfat, exfat or /mnt lines are considered.
				if (!((line.contains("vfat") || line.contains("exfat") || line.contains("/mnt")))) {
					continue;
				}
				
				StringTokenizer st = new StringTokenizer(line, " ");
				st.nextToken(); // Skip dev
				// /proc/mounts fields are device, mount point, filesystem type and options,
				// separated by spaces.
				String path = st.nextToken();
				
				/// Duplicate check
				if(!auxPaths.contains(path)) {
					st.nextToken(); // Skip file system type
					String flags = st.nextToken();
					// Read-only only when an option is exactly "ro", e.g. "ro,relatime".
					boolean readonly = Arrays.asList(flags.split(","))
							.contains("ro");
					
					if (path.equals(defaultPath)) {
						// If it is internal path, we store it at the beginning of the list
						auxPaths.add(defaultPath);
						storageVolumes.add(0, new StorageVolume(defaultPath, isInteralRemovable, readonly, -1));
					} else if (line.contains("/dev/block/vold")
							&& !line.contains("/mnt/secure")
							&& !line.contains("/mnt/asec")
							&& !line.contains("/mnt/obb")
							&& !line.contains("/dev/mapper")
							&& !line.contains("tmpfs")){
						// External SD card
						auxPaths.add(path);
						storageVolumes.add(new StorageVolume(path, false, readonly, count++));
					}
				}
			}

			// Falls back to the default path when /proc/mounts lacks it but storage is mounted,
			// read-only included.
			if(!auxPaths.contains(defaultPath)) {
				if (isInteralMounted) {
					storageVolumes.add(0, new StorageVolume(defaultPath, isInteralRemovable, isInteralReadonly, -1));
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
		}
		
		// On a read error, the volumes collected so far are returned.
		return storageVolumes;
	}
	 
	/**
	 * Name to show for the storage volume that contains the path, or the path itself when no
	 * volume holds it.
	 */
	public static String getStorageName(Context context, String path) {
		for (StorageVolume volume : getStorageVolumes(context)) {
			if (path.equals(volume.path) || path.startsWith(volume.path + File.separator)) {
				return volume.getDescription();
			}
		}
		return path;
	}

	/**
	 * Get UUID of the storage volume that contains the path
	 * 
	 * @return uuid string, or null if not found
	 */
    public static String getStorageUuid(Context context, String path) {
	    StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
	    
	    try {
	    	Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
	        Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
	        Method getUuid = storageVolumeClazz.getMethod("getUuid");
	        Method getPath = storageVolumeClazz.getMethod("getPath");
	        Object result = getVolumeList.invoke(mStorageManager);

	        int len = Array.getLength(result);
	        for (int i = 0; i < len; i++) {
	            Object storageVolumeElement = Array.get(result, i);
	            String uuid = (String) getUuid.invoke(storageVolumeElement);
	            String fullPath = (String) getPath.invoke(storageVolumeElement);
	            
	            if (path.equals(fullPath) ||
	            		path.startsWith(fullPath + File.separator)) {
	            	return uuid;
	            }
	        }
	    } catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	   
	    return null;
	}
}
