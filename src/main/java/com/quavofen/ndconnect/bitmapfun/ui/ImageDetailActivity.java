/*
 * Full-screen image pager over the shared ImageEntries list. onCreate takes the starting position
 * and storage settings from a retained state, the launching intent or saved preferences, sets up
 * the ImageFetcher cache and the pager, and jumps to that position. Downloads run in
 * ImageDetailService, started through sendServiceIntent, and its EventBus events reach
 * onEventMainThread only between onResume and onPause, where they update the fragments. Move,
 * copy, delete and back each finish with a distinct result code and the current file name, and all
 * but back save state to preferences first.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.bitmapfun.util.CacheKeys;
import com.quavofen.ndconnect.bitmapfun.util.ImageCacheParams;
import com.quavofen.ndconnect.bitmapfun.util.ImageFetcher;
import com.quavofen.ndconnect.bitmapfun.util.ImageService;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener, ToolbarActionListener {
    private static final String TAG = NdLog.tagFor(ImageDetailActivity.class);

    private ImageFetcher imageFetcher;
    ImagePagerAdapter pagerAdapter;
    private ViewPager pager;

    private boolean isRetaining;
    private ImageDetailToolbar controls;
    private int downloadingIndex;

    int currentIndex;

    private ImageDetailState state;

    /**
     * Switches on params.index as the event kind, with params.total as the item position and
     * params.flags as the percentage. instantiateItem returns the pager's existing fragment for
     * that position or creates one.
     */
    public void onEventMainThread(ImageViewParams params) {
        switch (params.index) {
            case 0: {
                NdLog.logDebug(TAG, "ImageDetailService.START");
                break;
            }
            case 4: {
                NdLog.logDebug(TAG, "ImageDetailService.FINISH");
                break;
            }
            case 5: {
                // Kept until a failure event resets it to -1.
                downloadingIndex = params.total;
                NdLog.logDebug(TAG, "ImageDetailService.START_DOWNLOAD #" + String.valueOf(params.total));
                break;
            }
            case 2: {
                NdLog.logDebug(TAG, "ImageDetailService.DOWNLOADED #" + String.valueOf(params.total));
                // isDownloaded reports true for this position from now on.
                ImageEntries.items.get(params.total).downloaded = true;
                ImageDetailFragment f = (ImageDetailFragment) pagerAdapter.instantiateItem(pager, params.total);
                f.loadCachedImage();
                break;
            }
            case 3: {
                NdLog.logDebug(TAG, "ImageDetailService.FAILED #" + String.valueOf(params.total));
                downloadingIndex = -1;
                // Failure only shows a toast; nothing here retries the download.
                ToastHelper.showToast(this, getString(R.string.failed_to_download_image));
                break;
            }
            case 1: {
                ImageDetailFragment f = (ImageDetailFragment) pagerAdapter.instantiateItem(pager, params.total);
                f.showProgress(params.flags);
                break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_detail_pager);

        // A non-null retained state exists only after a configuration change and still holds
        // serviceIntent, so the running download can still be stopped later.
        if (0 != (getLastCustomNonConfigurationInstance() == null ? 0 : 1)) {
            state = (ImageDetailState) getLastCustomNonConfigurationInstance();

        } else {
            if (getIntent().hasExtra("startIndex")) {
                Bundle extras = getIntent().getExtras();
                if (null != extras) {
                    state = new ImageDetailState();
                    state.storageType = extras.getInt("type");
                    state.startIndex = extras.getInt("startIndex");
                    state.deviceUid = extras.getString("device_uid");
                }
            } else {
                // Without a start index in the intent, fall back to what saveState last stored,
                // defaulting to storage type 0 and index 0.
                SharedPreferences prefs = getSharedPreferences("image_prefs", 0);
                state = new ImageDetailState();
                state.storageType = prefs.getInt("storage_type", 0);
                state.startIndex = prefs.getInt("image_index", 0);
                state.deviceUid = prefs.getString("device_uid", "non");
            }
        }
        currentIndex = state.startIndex;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: a 1080x1920 display gives a target size of 1920 / 2 = 960.
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Use half of the longest screen side as the target image size
        final int longest = (height > width ? height : width) / 2;

        final ImageCacheParams cacheParams = new ImageCacheParams(this, "images");
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of
        // app memory

        imageFetcher = new ImageFetcher(this, longest);
        imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        imageFetcher.setExitTasksEarly(false);

        pagerAdapter = new ImagePagerAdapter(this, getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
        // Only the pages next to the current one are kept alive.
        pager.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(new ActivityPageListener(this));
        controls = new ImageDetailToolbar(this);
        FrameLayout container = (FrameLayout) findViewById(R.id.container);
        controls.setAnchorView(container);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Starts in low profile with the action bar hidden; SystemUiListener shows the bar again
        // when low profile is cleared.
        if (DeviceUtil.isHoneycombOrLater()) {
            final ActionBar actionBar = getActionBar();
            pager.setOnSystemUiVisibilityChangeListener(new SystemUiListener(this, actionBar));
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            actionBar.hide();
        }

        if (state.startIndex != -1) {
            // Example: with 3 items and startIndex 5, both indices become 2; an empty list gives
            // -1.
            if (state.startIndex >= ImageEntries.items.size()) {
                // Clamp to the last item; currentIndex too, as the pager may already be on it and
                // then reports no page change
                state.startIndex = ImageEntries.items.size() - 1;
                currentIndex = state.startIndex;
            }
            pager.setCurrentItem(state.startIndex);

            if (DeviceUtil.isHoneycombOrLater()) {
                getActionBar().setTitle(getDecodedFileName(state.startIndex));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        imageFetcher.setPauseWork(false);
        // Registered only while resumed, so events posted while paused are not delivered to this
        // activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        imageFetcher.setPauseWork(true);
        imageFetcher.flushCache();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so onDestroy leaves the download service running for the
        // next instance.
        isRetaining = true;
        return state;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageFetcher.closeCache();

        // Only a real finish stops the download; a recreated activity keeps it through the
        // retained state.
        if (!isRetaining) {
            stopDownloadService();
        }

        pager.clearOnPageChangeListeners();
    }

    @Override
    public void onBackPressed() {
        // Back reports code 22 with the current file name but, unlike move and copy, saves no
        // state.
        setResult(22,
                new Intent().putExtra("fileName",
                        FileUtil.getFileName(ImageEntries.items.get(currentIndex).url)));
        finish();
    }

    public ImageFetcher getImageFetcher() {
        return imageFetcher;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        // Each tap toggles between low profile with the toolbar hidden and visible system bars
        // with the toolbar shown.
        if ((pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            pager.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
            controls.show();
            return;
        }
        pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        controls.hide();
    }

    protected boolean isDownloaded(int position) {
        return ImageEntries.items.get(position).downloaded;
    }

    protected String getImagePath(int position) {
        // Storage type 0 uses the entry's url directly; other types use the cache file named by
        // the hashed url, the same path sendServiceIntent passes as dest.
        return state.storageType == 0
                ? ImageEntries.items.get(position).url
                : new File(getExternalCacheDir(),
                CacheKeys.hashKeyForDisk(ImageEntries.items.get(position).url)).getAbsolutePath();
    }

    protected void startDownload(int index) {
        sendServiceIntent(index, ImageService.ACTION_DOWNLOAD);
    }

    protected void sendServiceIntent(int index, String action) {
        // Kept in state so stopDownloadService can stop the service on a real finish; each call
        // replaces the previous intent.
        state.serviceIntent = new Intent(this, ImageDetailService.class);
        state.serviceIntent.setAction(action);
        state.serviceIntent.putExtra("type", state.storageType);
        state.serviceIntent.putExtra("url", ImageEntries.items.get(index).url);
        state.serviceIntent.putExtra("size", ImageEntries.items.get(index).size);
        // Matches getImagePath for non-zero storage types, so a finished download is read back
        // from this file.
        state.serviceIntent.putExtra("dest", new File(getExternalCacheDir(),
                CacheKeys.hashKeyForDisk(ImageEntries.items.get(index).url)).getAbsolutePath());
        state.serviceIntent.putExtra("index", index);
        state.serviceIntent.putExtra("device_uid", state.deviceUid);
        startService(state.serviceIntent);
    }

    protected int getCurrentIndex() {
        return currentIndex;
    }

    private void stopDownloadService() {
        if (state.serviceIntent != null) {
            stopService(state.serviceIntent);
            // Cleared so a second call does nothing.
            state.serviceIntent = null;
        }
    }

    @Override
    public void onMove() {
        NdLog.logDebug(TAG, "MOVE CLICKED");
        // Code 19 carries the current item's file name, read before the item is removed.
        setResult(19,
                new Intent().putExtra("fileName",
                        FileUtil.getFileName(ImageEntries.items.get(currentIndex).url)));

        // Stores the index of the item being removed, which afterwards points to its successor; if
        // it was the last item, onCreate clamps the index on the next start.
        saveState();
        ImageEntries.items.remove(currentIndex);
        // Tells the pager the list shrank before finishing.
        pagerAdapter.notifyDataSetChanged();
        finish();
    }

    @Override
    public void onCopy() {
        NdLog.logDebug(TAG, "COPY CLICKED");

        // Copy keeps the item in the list and only reports code 20.
        setResult(20,
                new Intent().putExtra("fileName",
                        FileUtil.getFileName(ImageEntries.items.get(currentIndex).url)));
        saveState();
        finish();
    }

    @Override
    public void onDelete() {
        NdLog.logDebug(TAG, "DELETE CLICKED");
        showDeleteDialog();
    }

    final void saveState() {
        SharedPreferences.Editor editor = getSharedPreferences("image_prefs", 0).edit();
        editor.putInt("image_index", currentIndex);
        editor.putInt("storage_type", state.storageType);
        editor.putString("device_uid", state.deviceUid);
        // commit writes synchronously, so the values are stored before finish proceeds.
        editor.commit();
    }

    private void showDeleteDialog() {
        // Builds a delete prompt formatted for one image; OK goes to DeleteConfirmListener, cancel
        // to CancelDeleteListener.
        new AlertDialog.Builder(this)
                .setMessage(
                        String.format(getString(R.string.dialog_delete_message), Integer.valueOf(1)))
                .setPositiveButton(R.string.ok, new DeleteConfirmListener(this))
                .setNegativeButton(R.string.cancel, new CancelDeleteListener(this))
                .show();
    }

    final String getDecodedFileName(int index) {
        String encodedFileName = FileUtil.getFileName(ImageEntries.items.get(index).url);
        // Returns an empty name if decoding throws. Example: my%20photo.jpg becomes my photo.jpg,
        // and a + also becomes a space.
        String fileName = "";
        try {
            fileName = URLDecoder.decode(encodedFileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fileName;
    }
}
