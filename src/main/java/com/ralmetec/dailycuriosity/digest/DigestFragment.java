/*
 * Shows one day's digest as a stack of meme images, each with a call-to-action caption, plus an "N
 * of M" indicator, share and details buttons, and an end card hosted as a child fragment. When the
 * view is created it asks DigestUtils for the day's results through a Retrofit callback. On
 * success it adds one ImageView per meme to DigestLayout and one caption to the CTA wrapper, in
 * the same order, so child i in both belongs to meme i. Each image is then loaded by its own
 * BitmapWorkerTask through the shared BitmapCache under the key "<date>-<index>". Gesture
 * callbacks from DigestLayout move mCurrentDigestIndex, which the share, details and logging paths
 * read.
 */
package com.ralmetec.dailycuriosity.digest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.DetailsActivity;
import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.Session;
import com.ralmetec.dailycuriosity.util.BitmapCache;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.DigestUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.ShareUtils;
import com.ralmetec.dailycuriosity.widget.DigestLayout;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DigestFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = DigestFragment.class.getSimpleName();

    /**
     * Bundle and Intent extra keys; EndcardFragment reuses ARG_DATE. startWatchIntent sets at most
     * one of the two background keys.
     */
    public static final String ARG_DATE = "date";
    public static final String ARG_MEME = "meme";
    public static final String ARG_INDEX = "index";
    public static final String ARG_BACKGROUND_DATA = "backgroundData";
    public static final String ARG_BACKGROUND_URI = "backgroundUri";

    /**
     * Tasks started by fetchMemeBitmap, kept so onDetach can cancel them; emptied when the last
     * task finishes.
     */
    private final ConcurrentLinkedQueue<BitmapWorkerTask> mBitmapWorkerTasks = new ConcurrentLinkedQueue<>();
    /**
     * Index of the meme now expanded. It starts at 0, is moved by DigestImageViewListener, and its
     * object also serves as the lock in onImageViewExpanded.
     */
    private final AtomicInteger mCurrentDigestIndex = new AtomicInteger(0);
    /**
     * Set while a digest request or an image batch is in progress. fetchDigests will not start a
     * second request while it is set, and setUserVisibleHint skips logging and reloading.
     */
    private final AtomicBoolean mTaskRunning = new AtomicBoolean(false);
    /**
     * Number of BitmapWorkerTasks between onPreExecute and their end; whichever task brings it to
     * zero clears mTaskRunning.
     */
    private final AtomicInteger mTasksRunning = new AtomicInteger(0);

    private FrameLayout mRootView;
    /**
     * Captured in onCreate; setUserVisibleHint, the success callback and onImageViewSettled check
     * it for null before use.
     */
    private WeakReference<Activity> mActivityRef;
    private EndcardFragment mEndcardFragment;
    private DigestImageViewListener mDigestImageViewListener;
    private DigestLayout mDigestLayout;
    private List<CuriosityClient.Meme> mMemes;
    private String mDigestDate;
    private View mInfoView;
    private View mEmptyView;

    /**
     * onCreate reads the date back from these arguments.
     */
    public static DigestFragment newInstance(final String digestDate) {
        final DigestFragment f = new DigestFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_DATE, digestDate);
        f.setArguments(args);

        return f;
    }

    public FrameLayout getLayout() {
        return mRootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mActivityRef != null) {
            mActivityRef.clear();
            mActivityRef = null;
        }
        // Replaced on every onCreate so it refers to the activity now attached.
        mActivityRef = new WeakReference<>(getActivity());

        // A null date turns off both fetching in onCreateView and reloading in setUserVisibleHint.
        mDigestDate = getArguments().getString(ARG_DATE);
        mCurrentDigestIndex.set(0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRootView = (FrameLayout) inflater.inflate(R.layout.digest_fragment, container, false);

        // A new end card is added each time the view is built; it stays hidden until
        // onImageViewExpanded calls slideUp.
        mEndcardFragment = EndcardFragment.newInstance(mDigestDate);
        getChildFragmentManager().beginTransaction().add(R.id.digest_endcard_fragment_container, mEndcardFragment).commit();

        // Must run before fetchDigests, because the success callback writes into mDigestLayout,
        // mInfoView and the CTA wrapper found here.
        setupViews(inflater, container);

        if (mDigestDate != null) {
            fetchDigests();
        }

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Both flags are reset so that a later attach can fetch again.
        mTaskRunning.set(false);
        mTasksRunning.set(0);

        // cancel(true) may interrupt a download; onCancelled then clears that task's ImageView.
        for (BitmapWorkerTask task : mBitmapWorkerTasks) {
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }
        mBitmapWorkerTasks.clear();

        // Every child of mDigestLayout was added as an ImageView by the success callback, so the
        // cast holds. Clearing the views releases the bitmaps from this page, while the shared
        // cache keeps them.
        int childCount = mDigestLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ((ImageView) mDigestLayout.getChildAt(i)).setImageBitmap(null);
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Runs only when no request or batch is in progress and a date is set. A visible page logs
        // a view of the current meme and reloads its images, which come from the cache if already
        // loaded.
        if (!mTaskRunning.get() && mDigestDate != null) {
            Activity activity = mActivityRef.get();
            if (isVisibleToUser && activity != null) {
                int index = mCurrentDigestIndex.get();
                // Before the memes arrive this returns null, so nothing is logged.
                CuriosityClient.Meme m = getMemeFromIndex(index);
                if (m != null) {
                    Context context = activity.getApplicationContext();
                    EventLogger.getInstance(context).onDigestView(mDigestDate, index, m.slug);
                    EventLogger.getInstance(context).trackScreen("digest/" + mDigestDate + "/" + m.slug);
                }
                fetchMemeBitmaps();
            }
        }
    }

    //init and setup views
    protected void setupViews(LayoutInflater inflater, ViewGroup container) {
        // The empty view is inflated now but not attached; showEmptyView swaps it in, and tapping
        // it goes to onClick.
        mRootView.setDrawingCacheEnabled(false);
        mEmptyView = inflater.inflate(R.layout.digest_empty_fragment, container, false);
        mEmptyView.setOnClickListener(this);
        mInfoView = mRootView.findViewById(R.id.digest_info);
        // The listener looks up the CTA wrapper and indicator inside mRootView, so it needs the
        // inflated layout.
        mDigestImageViewListener = new DigestImageViewListener(mRootView);
        mDigestLayout = (DigestLayout) mRootView.findViewById(R.id.digest_layout);
        mDigestLayout.setImageViewListener(mDigestImageViewListener);

        mRootView.findViewById(R.id.btn_digest_meme_tap).setOnClickListener(this);

        Button shareButton = (Button) mRootView.findViewById(R.id.btn_digest_share);
        shareButton.setOnClickListener(this);
    }

    //get digest results callback
    private Callback<CuriosityClient.DigestResult> mDigestResultCallback = new Callback<CuriosityClient.DigestResult>() {
        // Builds the same "<date>-<index>" key used for the cache, e.g. index 1 gives "<date>-1".
        private String getMemeKey(int index) {
            return mDigestDate + "-" + index;

        }

        @Override
        public void success(CuriosityClient.DigestResult digestResult, Response response) {
            mMemes = digestResult.memes;
            int count = mMemes.size();
            Activity activity = mActivityRef.get();

            // A detached fragment touches no views; onDetach has already reset the flags.
            if (isDetached()) {
                return;
            } else if (activity == null || count == 0) {
                mTaskRunning.set(false);
                showEmptyView();
                return;
            }

            Context context = activity.getApplicationContext();

            // Caption i is fully shown only for i == 0, matching the start index. For three memes
            // the captions get alphas 1, 0, 0 and the indicator reads "1 of 3".
            for (int i = 0; i < count; i++) {
                CuriosityClient.Meme m = mMemes.get(i);
                ImageView v = (ImageView) View.inflate(context, R.layout.digest_meme, null);
                TextView tv = (TextView) View.inflate(context, R.layout.digest_info_cta, null);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tv.setText(m.callToAction);
                tv.setAlpha(i == 0 ? 1f : 0f);
                mDigestLayout.addView(v, i, lp);
                ((RelativeLayout) mRootView.findViewById(R.id.digest_meme_cta_wrapper)).addView(tv, -1);
            }

            TextView memeCountView = (TextView) mRootView.findViewById(R.id.digest_meme_indicator);

            memeCountView.setText("1 of " + count);
            memeCountView.setVisibility(View.VISIBLE);
            mInfoView.setVisibility(View.VISIBLE);
            mInfoView.bringToFront();

            // Hands the whole result to DigestUtils under this date.
            DigestUtils.getsInstance(context).setDigestResults(mDigestDate, digestResult);

            // on landing, download the meme images
            if (isDetached()) { //stop image loading if fragment is detached
                mTaskRunning.set(false);
            } else {
                fetchMemeBitmaps();
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // A failed request releases the gate and shows the empty view so the user can retry.
            Log.d(TAG, "Digest Error: " + retrofitError );
            mTaskRunning.set(false);
            showEmptyView();
        }
    };

    private CuriosityClient.Meme getCurrentMeme() {
        return (mMemes != null) ? mMemes.get(mCurrentDigestIndex.get()) : null;
    }

    private CuriosityClient.Meme getMemeFromIndex(int index) {
        // Returns null for a negative index, an index past the end, or when the memes have not
        // arrived yet.
        return (index >= 0 && mMemes != null && index < mMemes.size()) ? mMemes.get(index) : null;
    }

    private void fetchDigests() {
        // getAndSet returns the old value while setting true, so two quick calls start only one
        // request.
        if (!mTaskRunning.getAndSet(true)) { //a task isn't currently executing
            DigestUtils.getsInstance(mActivityRef.get().getApplicationContext()).getDigestResults(mDigestDate, mDigestResultCallback);
        }
    }

    //pull down all the meme images for the current digest date
    private void fetchMemeBitmaps() {
        fetchMemeBitmaps(false);
    }

    /**
     * Starts one task per child of mDigestLayout. Keys follow child order, e.g. child 2 loads into
     * "<date>-2", the same key startWatchIntent reads.
     */
    private void fetchMemeBitmaps(boolean asPreview) {
        if (mDigestLayout != null) {
            mTaskRunning.set(true);
            int childCount = mDigestLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                String key = mDigestDate + "-" + i;
                CuriosityClient.Meme m = getMemeFromIndex(i);
                ImageView im = (ImageView) mDigestLayout.getChildAt(i);
                fetchMemeBitmap(key, im, m);
            }
        }
    }

    /**
     * The first parameter receives the cache key, not the bare date.
     */
    private BitmapWorkerTask fetchMemeBitmap(String dateString, ImageView imageView, CuriosityClient.Meme meme) {
        Context context = mActivityRef.get().getApplicationContext();
        BitmapWorkerTask task = new BitmapWorkerTask(context, imageView);
        String url = meme.getAppImage();
        // The thread pool lets the images load in parallel rather than one after another on the
        // serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dateString, url);
        // onPreExecute has already run on this thread inside executeOnExecutor, so the counter is
        // raised before the task is queued here.
        mBitmapWorkerTasks.add(task);
        return task;
    }

    private void showEmptyView() {
        // Removes the digest layout and end card container as well, leaving only the empty view on
        // this page.
        mRootView.removeAllViewsInLayout();
        mRootView.addView(mEmptyView);
    }

    /**
     * Opens the details screen with the date, index, the meme as JSON and, if it is cached, the
     * current image as a background.
     */
    private void startWatchIntent(){
        Activity activity = mActivityRef.get();
        int digestIndex = mCurrentDigestIndex.get();
        CuriosityClient.Meme meme = getMemeFromIndex(digestIndex);
        Intent watchIntent = new Intent(activity, DetailsActivity.class);
        String cacheKey = mDigestDate + "-" + digestIndex;

        // add bitmap to bundle
        Bitmap bm = BitmapCache.getInstance(activity.getApplicationContext()).getBitmap(cacheKey);
        // A URI is preferred because it keeps the image bytes out of the Intent, whose extras pass
        // through a size-limited binder transaction. Compressed bytes are the fallback when the
        // copy fails. With no cached image, no background extra is sent.
        if (bm != null) {
            Uri uri = ImageUtils.copyBitmapToUri(activity.getApplicationContext(), bm, "blurredBackground");
            if (uri != null) {
                watchIntent.putExtra(ARG_BACKGROUND_URI, uri.toString());
            } else {
                byte[] ba = ImageUtils.compressToByteArray(bm);
                watchIntent.putExtra(ARG_BACKGROUND_DATA, ba);
            }
        }

        // attach meme data to intent bundle
        watchIntent.putExtra(ARG_DATE, mDigestDate);
        watchIntent.putExtra(ARG_INDEX, digestIndex);
        // Serialized with DigestUtils' Gson so the details screen can rebuild the meme.
        watchIntent.putExtra(ARG_MEME, DigestUtils.getsInstance(activity.getApplicationContext()).getGson().toJson(meme));

        startActivity(watchIntent);
    }

    //bring up share intent
    private void startShareIntent() {
        // The share key "<date>-<index>" and the screen path "digest/<date>/<slug>" follow the
        // same formats used for caching and view logging.
        int index = mCurrentDigestIndex.get();
        CuriosityClient.Meme m = getMemeFromIndex(index);
        Context context = mActivityRef.get().getApplicationContext();

        ShareUtils.showShareChooser(getChildFragmentManager(), DigestUtils.toShareContent(m), mDigestDate + "-" + index,
                Session.get().getUser(), "digest/" + mDigestDate + "/" + m.slug, "digest", index);
        EventLogger.getInstance(context).onDigestShare(m, mDigestDate, index);
    }

    @Override
    public void onClick(final View v) {
        int viewID = v.getId();
        final Context context = mActivityRef.get().getApplicationContext();

        // Connectivity is checked once per click; retry and share need it, while the details
        // button does not.
        boolean isConnected = NetworkUtils.isNetworkAvailable(context);
        switch (viewID) {
            case R.id.digest_empty_layout:
                if (isConnected) {
                    fetchDigests();
                } else {
                    Toast.makeText(context, R.string.not_allowed_while_offline, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_digest_meme_tap:
                startWatchIntent();
                break;
            case R.id.btn_digest_share:
                if (isConnected) {
                    startShareIntent();
                } else {
                    Toast.makeText(context, R.string.not_allowed_while_offline, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * params[0] is the cache key and params[1] the image URL. The cache lookup and any download
     * run off the main thread, and the ImageView is held weakly so a pending task does not keep a
     * discarded view alive.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        private final Context context;
        private WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(final Context context, final ImageView imageView) {
            this.context = context;
            setImageView(imageView);
        }

        /**
         * Clears any earlier reference before replacing it.
         */
        public void setImageView(ImageView v){
            if(imageViewReference != null){
                imageViewReference.clear();
            }
            imageViewReference = new WeakReference<>(v);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the thread that called execute, before any background work starts.
            mTasksRunning.incrementAndGet();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            ImageView imageView = imageViewReference.get();
            if(imageView != null) {
                imageView.setImageBitmap(null);
            }
            // The last task to end reopens the gate for setUserVisibleHint and retry.
            if (mTasksRunning.decrementAndGet() == 0) {
                mTaskRunning.set(false);
            }
        }

        @Override
        protected Bitmap doInBackground(final String... params) {
            // A missing key or URL cancels the task, so onCancelled rather than onPostExecute runs
            // and still lowers the counter.
            if (params[0] == null || params[1] == null) {
                cancel(true);
                return null;
            }

            final String dateString = String.valueOf(params[0]);
            final String imageURL = String.valueOf(params[1]);
            final BitmapCache cacheUtils = BitmapCache.getInstance(context);
            // A cache hit skips the network.
            Bitmap bitmap = cacheUtils.getBitmap(dateString);
            if (bitmap == null) { //not found in the cache, download it
                bitmap = ImageUtils.downloadImageFromURL(imageURL, 120, 1, ImageUtils.DEFAULT_BITMAP_CONFIG);
                // Stored under the key so later pages and the details screen reuse it.
                cacheUtils.addBitmapToCache(String.valueOf(dateString), bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            final ImageView imageView = imageViewReference.get();
            // A detached fragment, a cancelled task or a collected view means this page will not
            // show the bitmap. It is not recycled: it stays in the shared cache, which other pages
            // and the details screen read.
            if (isDetached() || isCancelled() || imageView == null) {
                if (imageView != null) imageView.setImageBitmap(null);
                // This path also lowers the counter so the batch can still complete.
                if (mTasksRunning.decrementAndGet() == 0) {
                    mTaskRunning.set(false);
                    mBitmapWorkerTasks.clear();
                }
                return;
            }

            // A null bitmap from a failed download leaves the view as it was.
            if (bitmap != null && imageView != null) {
                try {
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();
                } catch (RuntimeException e) {
                    // Logged so that one image that fails to set does not stop the batch.
                    Log.e(TAG, "Load meme", e);
                }
            }

            // The last task to finish reopens the gate, redraws the page and empties the task
            // queue.
            if (mTasksRunning.decrementAndGet() == 0) {
                mTaskRunning.set(false);
                mRootView.invalidate();
                mBitmapWorkerTasks.clear();
            }
        }
    }

    /**
     * Turns DigestLayout gestures into caption fades, indicator text and changes to
     * mCurrentDigestIndex; caption child i belongs to meme i.
     */
    private class DigestImageViewListener implements DigestLayout.ImageViewListener {

        private final RelativeLayout mDigestCtaWrapperLayout;
        private final TextView mDigestIndexIndicator;

        public DigestImageViewListener(View layout) {
            mDigestCtaWrapperLayout = (RelativeLayout) layout.findViewById(R.id.digest_meme_cta_wrapper);
            mDigestIndexIndicator = (TextView) layout.findViewById(R.id.digest_meme_indicator);
        }

        @Override
        public void onImageViewExpanded(View v, int index, float velocityY) {
            final int childCount = mDigestCtaWrapperLayout.getChildCount();

            // Keeps the read, compare and set of the index together.
            synchronized (mCurrentDigestIndex) {
                final View current = mDigestCtaWrapperLayout.getChildAt(index);

                // Expanding a new index hides its neighbours and shows its caption; expanding
                // index 2 of 5 shows "3 of 5" and sets the index to 2.
                if (mCurrentDigestIndex.get() != index) {
                    if (index > 0) {
                        final View prev = mDigestCtaWrapperLayout.getChildAt(index - 1);
                        if (prev != null) prev.setAlpha(0f);
                    }

                    if (index < childCount - 1) {
                        final View next = mDigestCtaWrapperLayout.getChildAt(index + 1);
                        if (next != null) next.setAlpha(0f);
                    }

                    if (current != null) current.setAlpha(1f);

                    mDigestIndexIndicator.setText((index + 1) + " of " + childCount);

                    mCurrentDigestIndex.set(index);
                } else {
                    // Re-expanding the first meme changes nothing.
                    if (index == 0) {
                        return;
                    }

                    // a hard upward fling on the last meme reveals the end card
                    if (index == childCount - 1 && velocityY < -1000) {
                        mRootView.findViewById(R.id.digest_endcard_fragment_container).bringToFront();
                        getChildFragmentManager().beginTransaction().show(mEndcardFragment).commit();
                        mEndcardFragment.slideUp();
                        return;
                    }

                    // Any other re-expand shows the current caption again over the previous one.
                    if (index > 0) {
                        final View prev = mDigestCtaWrapperLayout.getChildAt(index - 1);
                        if (prev != null) prev.setAlpha(0f);
                    }

                    current.setAlpha(1f);
                }
            }
        }

        @Override
        public void onImageViewCollapsed(View v, int index, float velocityY) {
            // Collapsing makes the previous meme current. For index 2 of 5 the text becomes "2 of
            // 5", which is the new index 1 counted from one, and the index is set to 1.
            final View current = mDigestCtaWrapperLayout.getChildAt(index);

            if (index > 0) {
                final View prev = mDigestCtaWrapperLayout.getChildAt(index - 1);
                if (prev != null) {
                    prev.setAlpha(1f);
                    current.setAlpha(0f);
                }
            }

            if (current != null) current.setAlpha(0f);

            mDigestIndexIndicator.setText((index) + " of " + mDigestCtaWrapperLayout.getChildCount());

            mCurrentDigestIndex.set(index - 1);
        }

        /**
         * Crossfade: the current caption gets 1 - offset and the previous gets offset, e.g. 0.25
         * gives 0.75 and 0.25.
         */
        @Override
        public void onImageViewScrollUp(View v, int index, float scrollOffset) {
            View current = mDigestCtaWrapperLayout.getChildAt(index);
            if (current != null) {
                current.setAlpha(1 - scrollOffset);
                if (index > 0) {
                    final View prev = mDigestCtaWrapperLayout.getChildAt(index - 1);
                    if (prev != null) prev.setAlpha(scrollOffset);
                }
            }
        }

        @Override
        public void onImageViewScrollDown(View v, int index, float scrollOffset) {
            // The same crossfade, except that at index 0 neither caption changes.
            if (index > 0) {
                final View prev = mDigestCtaWrapperLayout.getChildAt(index - 1);
                if (prev != null) prev.setAlpha(scrollOffset);
            }

            if (index != 0) {
                final View current = mDigestCtaWrapperLayout.getChildAt(index);
                if (current != null) current.setAlpha(1 - scrollOffset);
            }
        }

        @Override
        public void onImageViewPress(View v, int index) {
            startWatchIntent();
        }

        @Override
        public void onImageViewSettled(int index) {
            Activity activity = mActivityRef.get();
            if (activity != null) {
                int idx = mCurrentDigestIndex.get();
                CuriosityClient.Meme m = getMemeFromIndex(idx);
                Context context = activity.getApplicationContext();
                if (idx != index) {
                    if (m != null) {
                        EventLogger.getInstance(context).onDigestView(mDigestDate, idx, m.slug);
                        EventLogger.getInstance(context).trackScreen("digest/" + mDigestDate + "/" + m.slug);
                    }
                } else if (index == 0) { // already on first meme
                    EventLogger.getInstance(context).onDigestRefresh(mDigestDate);
                }
            }
        }
    }
}
