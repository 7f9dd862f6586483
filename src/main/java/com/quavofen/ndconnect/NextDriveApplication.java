/*
 * When the process starts, the application context is saved and the install's uuid is loaded or
 * created, and a content observer on external images is registered for the life of the process.
 * Each change the observer sees calls uploadNewPhotos. That method refreshes the device list if it
 * is empty and starts InstantUploadService once for each associated device whose auto_pbu value is
 * non-zero, passing that device's uuid.
 */
package com.quavofen.ndconnect;

import java.util.UUID;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavofen.ndconnect.instantupload.InstantUploadService;

/**
 * The app's Application. It keeps one persistent identity per install (made once, kept in the
 * default SharedPreferences) that callers read under several names, and the application context.
 */
public class NextDriveApplication extends Application {

	private static final String PREF_APP_UUID = "app_uuid";

	public static Context appContext;

	/** The app's own uuid; the names below all hold this one value. */
	public static String uuid;
	public static String clientUuid;
	public static String receiverUuid;
	public static String userId;
	public static String userName;
	public static String accountId;
	public static String clientId;
	public static String appUuid;
	public static String b;
	/** Token the app client presents to the cloud signalling server (the app's identity). */
	public static String authToken;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because both loadAppUuid and the observer's callback use it.
		appContext = getApplicationContext();
		loadAppUuid(appContext);
		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
				new ContentObserver(new Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						// selfChange is ignored, and with notifyForDescendants true any change
						// under the images URI triggers an upload pass; several changes start the
						// service several times.
						uploadNewPhotos(appContext);
					}
				});
	}

	/** A new photo on the phone: instant upload to each device whose auto photo backup is on. */
	static void uploadNewPhotos(Context context) {
		DeviceManager deviceManager = DeviceManager.getInstance(context);
		if (DeviceManager.associatedList.isEmpty()) {
			deviceManager.refresh();
		}
		for (AssociatedClass associated : DeviceManager.associatedList) {
			// Devices without a uuid are skipped, and an auto_pbu value of 0 means the backup is
			// off for that device.
			if (associated.device.uuid != null && deviceManager.getIntValue(associated.device.uuid, "auto_pbu") != 0) {
				context.startService(new Intent(context, InstantUploadService.class).putExtra("uuid", associated.device.uuid));
			}
		}
	}

	/** The Cast session manager the video player uses to play on a cast device. */
	public static VideoCastManager getCastManager(Context context) {
		return VideoCastManager.getInstance(context);
	}

	static void loadAppUuid(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String id = prefs.getString(PREF_APP_UUID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so later launches read this same id and never make a
			// new one.
			prefs.edit().putString(PREF_APP_UUID, id).commit();
		}
		// All ten fields end up pointing at the same string.
		uuid = clientUuid = receiverUuid = userId = userName = accountId = clientId = appUuid = b = authToken = id;
	}
}
