/*
 * Displays one image of ImageDetailActivity, picked by an index stored in the arguments bundle.
 * Each onResume runs loadImage. If the activity reports the image as downloaded, or the fetcher's
 * cache holds it, loadImage shows it through the activity's ImageFetcher. Otherwise
 * loadFromNetwork either renders the entry's local path with Picasso or asks the activity to fetch
 * the file. The serviceCalled flag is kept across saved instance state so that fetch request is
 * issued only once.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.bitmapfun.util.ImageFetcher;
import com.quavofen.ndconnect.bitmapfun.util.ImageService;
import com.quavofen.ndconnect.bitmapfun.util.ImageWorker;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.NdLog;

/**
 * Shows one image of {@link ImageDetailActivity}, chosen by its index.
 */
public class ImageDetailFragment extends Fragment {
    /**
     * Package-visible so ThumbnailLoadCallback logs under the same tag.
     */
    static final String TAG = NdLog.tagFor(ImageDetailFragment.class);
    private int imageIndex;
    private ImageFetcher imageFetcher;
    private RecyclingImageView imageView;
    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * Becomes true once triggerService has issued a request; it is saved and restored so a
     * recreated fragment does not request again.
     */
    private boolean serviceCalled;

    /**
     * The index goes into the arguments bundle because the system rebuilds fragments with the
     * empty constructor and restores their arguments, which onCreate then reads.
     */
    public static ImageDetailFragment newInstance(int imageIndex) {
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putInt("extra_image_index", imageIndex);
        f.setArguments(args);
        return f;
    }

    /**
     * Empty constructor as per the Fragment documentation
     */
    public ImageDetailFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageIndex = getArguments() != null ? getArguments().getInt("extra_image_index") : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate and locate the main ImageView
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);

        progressText = (TextView) v.findViewById(R.id.textView);
        imageView = (RecyclingImageView) v.findViewById(R.id.imageView);
        progressBar = (ProgressBar) v.findViewById(R.id.loadingProgress);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restoring the flag keeps a rotation after a request from sending it a second time.
        if (savedInstanceState != null) {
            serviceCalled = savedInstanceState.getBoolean("serviceCalled");
            NdLog.logDebug(TAG, "serviceCalled:" + String.valueOf(serviceCalled));
        }

        // let the activity handle clicks on the image
        if (View.OnClickListener.class.isInstance(getActivity()) && DeviceUtil.supportsTapToggle()) {
            imageView.setOnClickListener((View.OnClickListener)getActivity());
        }

        // forward taps on the image to the activity
        if (DeviceUtil.supportsTapToggle()) {
            imageView.setOnViewTapListener(new ViewTapListener(this));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading runs on every resume, not once, so coming back to the page re-checks the
        // downloaded and cached state.
        loadImage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageView != null) {
            // Cancel any pending image work
            ImageWorker.cancelWork(imageView);
            // Clearing the drawable stops the view from keeping the old bitmap.
            imageView.setImageDrawable(null);
        }
        NdLog.logDebug(TAG, "onDestroy(): index:" + imageIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read back in onActivityCreated.
        outState.putBoolean("serviceCalled", serviceCalled);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows progress as a percentage, so 42 becomes "42%"; it does nothing before the view is
     * bound.
     */
    protected void showProgress(int progress) {
        if (progressText != null) {
            progressText.setText(String.valueOf(progress) + '%');
        }
    }

    /**
     * Works like the cached branch of loadImage, but first hands the view's current drawing cache
     * to the fetcher as its loading image.
     */
    protected void loadCachedImage() {
        if (ImageDetailActivity.class.isInstance(getActivity())) {
            imageFetcher = (((ImageDetailActivity) getActivity()).getImageFetcher());

            imageFetcher.setLoadingImage(imageView.getDrawingCache());

            // Load the photo into the image view
            imageFetcher.loadImage((((ImageDetailActivity) getActivity()).getImagePath(imageIndex)), imageView);

            hideProgress();
        }
    }

    /**
     * Shows the image through {@link ImageFetcher} when it is downloaded or cached,
     * otherwise loads it another way.
     */
    private void loadImage() {
        NdLog.logDebug("Debug", "loadImage(): index= " + imageIndex + ", serviceCalled=" + serviceCalled);
        // Nothing loads unless the host is ImageDetailActivity.
        if (ImageDetailActivity.class.isInstance(getActivity())) {
            imageFetcher = (((ImageDetailActivity) getActivity()).getImageFetcher());
            // Downloaded and cached images take the same fetcher path; only a miss on both goes to
            // loadFromNetwork.
            if (((ImageDetailActivity) getActivity()).isDownloaded(imageIndex)) {
                imageFetcher.loadImage((((ImageDetailActivity) getActivity()).getImagePath(imageIndex)), imageView);
                hideProgress();
            } else if (imageFetcher.getImageCache().getCachedImage((((ImageDetailActivity) getActivity()).getImagePath(imageIndex))) != null) {
                imageFetcher.loadImage((((ImageDetailActivity) getActivity()).getImagePath(imageIndex)), imageView);
                hideProgress();
            } else {
                loadFromNetwork();
            }
        }
    }

    private void loadFromNetwork() {
        // The entry's localPath picks the route: null means there is nothing local to show, so the
        // service is asked for the file; otherwise Picasso renders that path.
        if (ImageEntries.items != null) {
            ImageDetailClass id = ImageEntries.items.get(imageIndex);
            String localPath = id.localPath;
            if (localPath == null) {
                triggerService();
            } else {
                // NO_STORE keeps Picasso from putting this result in its memory cache, and the
                // index tag groups requests per page. The callback triggers the service whether
                // the load worked or not.
                Picasso.with(getActivity())
                        .load(localPath)
                        .networkPolicy(NetworkPolicy.NO_STORE)
                        .priority(Picasso.Priority.HIGH)
                        .tag(imageIndex)
                        .into(imageView, new ThumbnailLoadCallback(ImageDetailFragment.this));
            }
        }
    }

    /**
     * Called when trigger background {@link com.quavofen.ndconnect.bitmapfun.util.ImageService} to init or download image file pointed by index.
     */
    final void triggerService() {
        // The flag blocks repeat requests. The page the activity is currently showing gets a
        // direct download intent; any other page goes through startDownload.
        if (!serviceCalled && getActivity() instanceof ImageDetailActivity) {
            if (((ImageDetailActivity) getActivity()).getCurrentIndex() == imageIndex) {
                ((ImageDetailActivity) getActivity()).sendServiceIntent(imageIndex, ImageService.ACTION_DOWNLOAD);
            } else {
                ((ImageDetailActivity) getActivity()).startDownload(imageIndex);
            }
            // Set only after a request was actually issued.
            serviceCalled = true;
        }
    }

    private void hideProgress() {
        progressText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }
}
