/*
 * Handles one intent at a time on the IntentService worker thread and posts each result through
 * the default EventBus. Type 0 loads a MediaStore thumbnail for a local image path and rotates it
 * to match the image's EXIF orientation. Type 1 fetches an EXIF thumbnail file from a gateway
 * through FileCommands. Each result carries the request's position and path, so receivers can
 * match it to the request. Any other type value does nothing and posts nothing.
 */
package com.quavofen.ndconnect;

import de.greenrobot.event.EventBus;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.util.ImageUtils;
import com.quavofen.ndconnect.util.NetworkClient;

import java.io.File;
import java.io.IOException;

public class ThumbLoaderService extends IntentService {

	private NetworkClient preferenceStore;

	public ThumbLoaderService() {
		super("ThumbLoaderService");
	}

	@Override
	public void onCreate() {
		// Created before super.onCreate; downloadFile needs it for the gateway request.
		preferenceStore = new NetworkClient(this);
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		int type=intent.getIntExtra("type", -1);
		// The position defaults to -1 and is only passed back in the result for the receiver to
		// use.
		int position = intent.getIntExtra("index", -1);
		String uid=intent.getStringExtra("uid");
		String ip=intent.getStringExtra("ip");
		String port=intent.getStringExtra("port");
		
		String filePath=intent.getStringExtra("path");
		String cmd=intent.getStringExtra("target");
		
		if(type==0){
			loadThumbnail(position, filePath);			
		}else if(type==1){
			downloadFile(position, uid, ip, port, filePath, cmd);
		}
	}
	
	private void loadThumbnail(int position, String filePath){
		Bitmap bitmap = null;
		
		ContentResolver cr = getContentResolver();
		String[] projection = { BaseColumns._ID };
		// Looks up the image's _ID by matching the DATA column against the exact file path.
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,MediaStore.Images.Media.DATA + "=?",new String[] { filePath }, null);
		// If no row matches, bitmap stays null, and a null result is still posted.
		if (cursor != null && cursor.moveToFirst()) {
			
			// MINI_KIND asks MediaStore for the small thumbnail of the image with this _ID.
			Bitmap thumb=MediaStore.Images.Thumbnails.getThumbnail(cr, cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)),
					MediaStore.Images.Thumbnails.MINI_KIND, null);
			
			try {
				int deg = ImageUtils.getExifOrientation(filePath);
				
				// For example, an EXIF orientation of 90 returns the thumbnail rotated by 90,
				// while 0 returns it as is. An IOException leaves bitmap null even though a
				// thumbnail was loaded.
				if (deg != 0) {
					bitmap=ImageUtils.rotateBitmap(thumb, deg);
					
				}else{
					bitmap=thumb;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			

		}

		// The cursor is closed whether or not a row matched.
		if (cursor != null) {
			cursor.close();
		}
		
		// Always posts, so every type 0 request gets exactly one reply, with a null bitmap when
		// loading failed.
		EventBus.getDefault().post(new ThumbBitmapResult(this, position, filePath, bitmap));
	}
	
	private void downloadFile(int position, String uid, String gatewayIp, String port, String devicePath, String type){
		
		File exifThumbnail=null;
		try {
			// On IOException the file stays null, and that null is what gets posted.
			exifThumbnail=new FileCommands().getExifThumbnailFile(preferenceStore, uid, gatewayIp, port, devicePath, type);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		EventBus.getDefault().post(new ThumbFileResult(this, position, devicePath, exifThumbnail));
	}
}
