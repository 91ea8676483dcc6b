/*
 * Shows a full-screen, vertically paging feed of posts. The posts are identified by integer ids
 * passed in the launching intent, and the feed can open with a shared-element zoom from a tapped
 * view. launch runs in the calling activity and picks the entry path. On the zoom path it saves
 * the source view's look in static fields, which restoreZoomView later puts back. Otherwise it
 * leaves a window snapshot in a static field, and onCreate takes that field once and uses it as a
 * backdrop. After layout, loadInfo keeps a per-id info cache, fed by preloadNeighbors and by each
 * resume after the first.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.ChangeBounds;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static fields below carry state from launch, which runs in the caller, into this activity
 * and its later restore. They hold one source view at a time, so a newer launch overwrites them.
 */
public class PostFeedActivity
extends Activity {
    // State of the shared-element source view, restored once the zoom transition is over.
    public static WeakReference zoomViewRef = null;
    /**
     * Captured by launch before clipToRoundedOutline changes the source view; restoreZoomView
     * writes it back only when it is non-null.
     */
    public static Drawable savedBackground = null;
    public static ViewOutlineProvider savedOutlineProvider = null;
    /**
     * Unlike the two fields above, restoreZoomView writes this back whenever the source view is
     * still reachable, since a boolean has no null case.
     */
    public static boolean savedClipToOutline = false;
    // Window snapshot used as a blurred backdrop when opening without a zoom transition.
    public static Bitmap snapshot = null;
    public RecyclerView recyclerView;
    public FeedAdapter adapter;
    // Counts adapter binds, for the bind log.
    public int bindCount = 0;
    public FrameLayout containerLayout;
    /**
     * Post ids in page order; only positive ids from the intent extra are added.
     */
    public final ArrayList ids = new ArrayList();
    /**
     * Maps a post id to its info JSON. loadInfo puts a null value before its thread starts, so the
     * key's presence alone stops a second non-refresh load of that id.
     */
    public final HashMap infoCache = new HashMap();
    public PostViewHolder currentHolder;
    /**
     * Delayed PostFeedRunnable and SimpleTaskRunnable tasks run on the main thread through this
     * handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Page to open at; onCreate resets it to 0 when it is outside the id list.
     */
    public int startIndex = 0;
    public int pageIndex = 0;
    /**
     * Replaced by the real display width in onCreate, and later used as the prefetch and
     * cache-lookup size.
     */
    public int screenWidth = 720;
    /**
     * Both are set from the zoom_name extra; zoomEnabled is cleared if transition setup throws,
     * while initialZoom keeps the requested value.
     */
    public boolean zoomEnabled;
    public boolean initialZoom;
    public boolean exitStarted;
    public boolean closing = false;
    /**
     * False until the first onResume finishes, so the refresh in onResume is skipped on the first
     * resume.
     */
    public boolean resumed;
    public boolean enterStarted;
    public boolean fullyLoaded;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zoom is requested only when zoom_name is present and non-empty, and launch adds that
        // extra only on its shared-element path.
        this.zoomEnabled = this.initialZoom = this.getIntent() != null && this.getIntent().getStringExtra("zoom_name") != null && this.getIntent().getStringExtra("zoom_name").length() > 0;
        if (this.zoomEnabled) {
            try {
                // Window features have to be requested before setContentView, so this block runs
                // first. Any throw in the block turns zoom off, and the activity then opens
                // without the shared element.
                this.getWindow().requestFeature(13);
                try {
                    // Inner try, so a failure here leaves zoom enabled.
                    this.getWindow().setSharedElementsUseOverlay(false);
                }
                catch (Throwable throwable) {
                }
                // The enter transition is held until startEnterTransition releases it, letting the
                // shared element animate towards laid-out content.
                this.postponeEnterTransition();
                Window window = this.getWindow();
                ChangeBounds enter = new ChangeBounds();
                enter.setDuration(200L);
                enter.setInterpolator(new DecelerateInterpolator(1.5f));
                enter.addListener(new SharedElementListener(this));
                window.setSharedElementEnterTransition(enter);
                // The return transition has no listener; restoring the source view afterwards is
                // scheduled by finishWithTransition.
                ChangeBounds ret = new ChangeBounds();
                ret.setDuration(180L);
                ret.setInterpolator(new DecelerateInterpolator(1.5f));
                window.setSharedElementReturnTransition(ret);
                // Queued 900 ms ahead; if an earlier line in this block throws, it is never
                // queued.
                this.mainHandler.postDelayed(new PostFeedRunnable(this, 1), 900L);
            }
            catch (Throwable t) {
                this.zoomEnabled = false;
            }
        }
        this.screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        UiHelper.setStatusBarLight(this);
        // Ids of zero or below are dropped; launch writes 0 for null posts, so those never become
        // pages.
        int[] rawIds = this.getIntent() == null ? null : this.getIntent().getIntArrayExtra("ids");
        if (rawIds != null) {
            int length = rawIds.length;
            int i = 0;
            while (i < length) {
                int id = rawIds[i];
                if (id > 0) {
                    this.ids.add(id);
                }
                ++i;
            }
        }
        this.startIndex = this.getIntent() == null ? 0 : this.getIntent().getIntExtra("index", 0);
        // With no ids the activity ends before any view exists. With zoom on, this goes through
        // finishWithTransition, which also releases the postponed enter transition.
        if (this.ids.isEmpty()) {
            this.finishWithTransition();
            return;
        }
        // An out-of-range index falls back to the first page, not the last.
        if (this.startIndex < 0 || this.startIndex >= this.ids.size()) {
            this.startIndex = 0;
        }
        try {
            this.getWindow().setBackgroundDrawable(new ColorDrawable(-15591909));
        }
        catch (Throwable throwable) {
        }
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(-15591909);
        // The static snapshot is read and cleared in one step, so a bitmap left by launch serves
        // at most one onCreate and is not kept in the static field afterward.
        Bitmap snap = snapshot;
        snapshot = null;
        // Layers are stacked in add order: blurred snapshot, translucent scrim, then the feed and
        // the close button.
        if (!this.zoomEnabled && snap != null && !snap.isRecycled()) {
            ImageView bg = new ImageView(this);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bg.setImageBitmap(snap);
            // RenderEffect needs API 31. Below that, no blur is applied here, but launch already
            // passed full = false to captureWindow, so the bitmap shown is the small resampled
            // one.
            if (Build.VERSION.SDK_INT >= 31) {
                try {
                    // A 22 dp radius in pixels, e.g. 66 px at density 3.
                    float radius = 22.0f * this.getResources().getDisplayMetrics().density;
                    bg.setRenderEffect(BlurEffects.createDecalBlurEffect(radius, radius));
                }
                catch (Throwable throwable) {
                }
            }
            rootLayout.addView(bg, new FrameLayout.LayoutParams(-1, -1));
            View scrim = new View(this);
            scrim.setBackgroundColor(603979776);
            rootLayout.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        } else if (!this.zoomEnabled) {
            rootLayout.setBackgroundColor(-14999514);
        }
        this.recyclerView = new RecyclerView(this);
        // A vertical, non-reversed list; together with PagerSnapHelper below, each fling settles
        // on a single item, giving page-by-page scrolling.
        LinearLayoutManager lm = new LinearLayoutManager(this, 1, false);
        lm.setItemPrefetchEnabled(true);
        this.recyclerView.setLayoutManager(lm);
        this.recyclerView.setBackgroundColor(0);
        this.adapter = new FeedAdapter(this, 1);
        this.recyclerView.setAdapter(this.adapter);
        new PagerSnapHelper().attachToRecyclerView(this.recyclerView);
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setItemViewCacheSize(5);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.addOnScrollListener(new RecyclerScrollListener(1, this));
        // Unpauses the shared loader so requests from the first binds are served.
        ImageLoader.getInstance().setPaused(false);
        rootLayout.addView(this.recyclerView, new FrameLayout.LayoutParams(-1, -1));
        TextView closeBtn = UiHelper.createTextView(this, "\u2715", 16.0f, -1, true);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setBackground(UiHelper.roundedDrawable(this, 1929379840, 999));
        closeBtn.setContentDescription("\u5173\u95ed");
        closeBtn.setClickable(true);
        closeBtn.setOnClickListener(new MultiClickListener(7, this));
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(UiHelper.dp(this, 36), UiHelper.dp(this, 36));
        closeLp.gravity = Gravity.TOP | Gravity.RIGHT;
        closeLp.rightMargin = UiHelper.dp(this, 16);
        // The top margin adds the status bar height so the button sits below the bar, e.g. 14 dp
        // plus 24 dp of bar.
        closeLp.topMargin = UiHelper.dp(this, 14) + UiHelper.statusBarHeight(this);
        rootLayout.addView(closeBtn, closeLp);
        this.setContentView(rootLayout);
        // Runs on the main thread once the view is attached after setContentView.
        this.recyclerView.post(new PostFeedRunnable(this, 0));
    }

    /**
     * Releases the postponed enter transition at most once. The flag lets timers, callbacks and
     * finishWithTransition all call this without restarting it, and a follow-up task is queued 600
     * ms after the release.
     */
    public final void startEnterTransition() {
        if (this.zoomEnabled && !this.enterStarted) {
            this.enterStarted = true;
            try {
                this.startPostponedEnterTransition();
            }
            catch (Throwable throwable) {
            }
            this.mainHandler.postDelayed(new PostFeedRunnable(this, 2), 600L);
        }
    }

    /**
     * With zoom, the enter transition is released first so exiting never waits on a postponed
     * entry. The source view and container get rounded outlines, the return transition runs, and
     * the source view is restored later. Without zoom, the activity simply finishes.
     */
    public final void finishWithTransition() {
        if (this.zoomEnabled) {
            try {
                this.startEnterTransition();
            }
            catch (Throwable throwable) {
            }
            try {
                View zoomView = zoomViewRef == null ? null : (View)zoomViewRef.get();
                if (zoomView != null) {
                    PostFeedActivity.clipToRoundedOutline(zoomView);
                }
                // clipToRoundedOutline returns early on null, so an unset container is skipped.
                PostFeedActivity.clipToRoundedOutline(containerLayout);
            }
            catch (Throwable throwable) {
            }
            try {
                this.finishAfterTransition();
            }
            catch (Throwable throwable) {
            }
            // The 320 ms delay is longer than the 180 ms return transition, so the source view
            // gets its original outline and background back after the animation ends.
            this.mainHandler.postDelayed(new SimpleTaskRunnable(2), 320L);
        } else {
            this.finish();
        }
    }

    /**
     * Builds the id array (0 for null posts), clamps the index and chooses one of three starts: a
     * shared-element zoom when a view is given and the chosen post has a positive id, a scale
     * animation when a view is given but zoom is impossible or its setup threw, otherwise a plain
     * start.
     */
    public static void launch(Activity from, FrameLayout zoomView, ArrayList posts, int index) {
        if (posts == null || posts.isEmpty()) {
            return;
        }
        int[] arrayIds = new int[posts.size()];
        for (int i = 0; i < posts.size(); ++i) {
            JSONObject p = (JSONObject)posts.get(i);
            arrayIds[i] = p == null ? 0 : p.optInt("id", 0);
        }
        // Clamps into the array, e.g. index 7 with 5 posts gives 4 and index -1 gives 0.
        int indexFinal = Math.max(0, Math.min(index, arrayIds.length - 1));
        Intent intent = new Intent(from, PostFeedActivity.class);
        intent.putExtra("ids", arrayIds);
        intent.putExtra("index", indexFinal);
        boolean canZoom = zoomView != null && arrayIds[indexFinal] > 0;
        if (!canZoom) {
            try {
                // On the non-zoom path the caller's window is left in the static field for
                // onCreate: full size on API 31+ where onCreate blurs it, and downscaled
                // otherwise.
                snapshot = PostFeedActivity.captureWindow(from, Build.VERSION.SDK_INT >= 31);
            }
            catch (Throwable t) {
                snapshot = null;
            }
        } else {
            // Cleared so no snapshot from an earlier launch reaches a zoom entry.
            snapshot = null;
        }
        if (canZoom) {
            try {
                // The name is derived from the post id and also sent as zoom_name, so both sides
                // of the transition use the same name.
                String transitionName = UiHelper.postImageKey(arrayIds[indexFinal]);
                zoomView.setTransitionName(transitionName);
                try {
                    // The view's state is saved before clipToRoundedOutline replaces its outline
                    // provider and clip flag, so restoreZoomView can undo both.
                    zoomViewRef = new WeakReference<FrameLayout>(zoomView);
                    savedBackground = zoomView.getBackground();
                    savedOutlineProvider = zoomView.getOutlineProvider();
                    savedClipToOutline = zoomView.getClipToOutline();
                    PostFeedActivity.clipToRoundedOutline(zoomView);
                }
                catch (Throwable throwable) {
                }
                intent.putExtra("zoom_name", transitionName);
                try {
                    String url = PostFeedActivity.firstImageUrl((JSONObject)posts.get(indexFinal));
                    if (url.length() > 0) {
                        // Warm the cache at the sizes the feed will request.
                        int ms = Math.round(from.getResources().getDisplayMetrics().widthPixels * 0.8f);
                        // With a 1080 px wide screen, these three requests use sizes max(720, 864)
                        // = 864, then 720, then max(24, 60) = 60.
                        ImageLoader.getInstance().prefetch(UiHelper.resolveUrl(url), Math.max(720, ms));
                        ImageLoader.getInstance().prefetch(UiHelper.resolveUrl(url), 720);
                        ImageLoader.getInstance().prefetch(UiHelper.resolveUrl(url), Math.max(24, from.getResources().getDisplayMetrics().widthPixels / 18));
                    }
                }
                catch (Throwable throwable) {
                }
                // Returns only if startActivity succeeds. A throw anywhere in this block falls
                // through to the scale animation, keeping whatever transition name and outline
                // changes were already applied.
                from.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(from, zoomView, transitionName).toBundle());
                return;
            }
            catch (Throwable throwable) {
            }
        }
        if (zoomView != null) {
            UiHelper.startWithScaleAnimation(from, intent, zoomView);
            return;
        }
        from.startActivity(intent);
    }

    /**
     * Swaps in a RoundOutlineProvider and turns on clipping. A null view or a thrown error is
     * ignored, so callers need no checks.
     */
    public static void clipToRoundedOutline(View view) {
        if (view == null) {
            return;
        }
        try {
            view.setOutlineProvider(new RoundOutlineProvider(1));
            view.setClipToOutline(true);
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Undoes launch's changes if the weak reference still holds the view; a collected view leaves
     * nothing to restore. A null saved drawable or provider is not written, so the view keeps its
     * current one. The saved fields are not cleared, so repeated calls apply the same state again.
     */
    public static void restoreZoomView() {
        View view = zoomViewRef == null ? null : (View)zoomViewRef.get();
        if (view != null) {
            try {
                view.setClipToOutline(savedClipToOutline);
                if (savedBackground != null) {
                    view.setBackground(savedBackground);
                }
                if (savedOutlineProvider != null) {
                    view.setOutlineProvider(savedOutlineProvider);
                }
            }
            catch (Throwable throwable) {
            }
        }
    }

    // The name SimpleTaskRunnable kind 2 calls restoreZoomView under, 320 ms after the return
    // transition starts.
    public static void onScheduledRun() {
        restoreZoomView();
    }

    /**
     * Draws the decor view into a new ARGB_8888 bitmap the size of the window. Returns null when
     * there is no decor view, when it has not been laid out (zero width or height), or when
     * drawing throws.
     */
    public static Bitmap captureWindow(Activity activity, boolean full) {
        try {
            View root = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
            if (root != null) {
                int w = root.getWidth();
                int h = root.getHeight();
                if (w > 0 && h > 0) {
                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    root.draw(canvas);
                    if (full) {
                        return bitmap;
                    }
                    // Downscale repeatedly to get a cheap blur.
                    int bw = Math.max(1, w / 18);
                    int bh = Math.max(1, h / 18);
                    Bitmap small = bitmap;
                    for (int i = 0; i < 3; ++i) {
                        small = Bitmap.createScaledBitmap(small, bw, bh, true);
                    }
                    return small;
                }
            }
        }
        catch (Throwable throwable) {
        }
        return null;
    }

    /**
     * Accepts images either as a JSON array or as a string holding a JSON array, and returns the
     * first entry. An absent, empty or unparsable value, or a null post, which throws inside the
     * try, gives an empty string.
     */
    public static String firstImageUrl(JSONObject post) {
        try {
            JSONArray a = post.optJSONArray("images");
            if (a != null && a.length() > 0) {
                return a.optString(0, "");
            }
            String raw = post.optString("images", "");
            if (raw.length() == 0) {
                return "";
            }
            // A string that is not a JSON array makes this constructor throw, ending in the catch.
            JSONArray old = new JSONArray(raw);
            return old.length() > 0 ? old.optString(0, "") : "";
        }
        catch (Exception e) {
        }
        return "";
    }

    /**
     * A non-refresh load runs once per id, because the placeholder marks the id as requested
     * before the thread starts. A refresh skips both the check and the placeholder, so an existing
     * entry stays readable while a new thread loads it; each call starts its own thread.
     */
    public final void loadInfo(int postId, boolean refreshExisting) {
        if (!refreshExisting && this.infoCache.containsKey(postId)) {
            return;
        }
        if (!refreshExisting) {
            this.infoCache.put(postId, null);
        }
        new Thread(new UiUpdateTask(this, postId, refreshExisting, 3)).start();
    }

    /**
     * Touches up to five ids, two on either side of the first visible position, clamped to the
     * list. For example, position 0 of 10 covers 0..2 and position 5 covers 3..7.
     */
    public static void preloadNeighbors(PostFeedActivity activity) {
        ArrayList list = activity.ids;
        // During a zoom entry, nothing is loaded until fullyLoaded is true.
        if (activity.zoomEnabled && !activity.fullyLoaded) {
            return;
        }
        try {
            JSONObject info;
            Integer postId;
            LinearLayoutManager lm = (LinearLayoutManager)activity.recyclerView.getLayoutManager();
            if (lm == null) {
                return;
            }
            int idx = lm.findFirstVisibleItemPosition();
            if (idx < 0) {
                return;
            }
            int ms = activity.screenWidth;
            int start = Math.max(0, idx - 2);
            int next = Math.min(list.size() - 1, idx + 2);
            int i = start;
            while (i <= next) {
                postId = (Integer)list.get(i);
                activity.loadInfo(postId.intValue(), false);
                // The first call for an id has only just stored the null placeholder, so images
                // are prefetched only for ids whose info already arrived.
                info = (JSONObject)activity.infoCache.get(postId);
                if (info != null) {
                    String url = PostFeedActivity.firstImageUrl(info);
                    if (url.length() > 0) {
                        ImageLoader.getInstance().prefetch(UiHelper.resolveUrl(url), ms);
                    }
                }
                ++i;
            }
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Shows the current post's first image straight from the memory cache, using the same size key
     * launch prefetched, e.g. max(720, 864) = 864 for a 1080 px screen. Returns true only if the
     * holder, URL, cached bitmap and matching first child all exist.
     */
    public static boolean showCachedImage(PostFeedActivity activity) {
        try {
            if (activity.currentHolder == null || activity.currentHolder.imageAdapter.urls.isEmpty()) {
                return false;
            }
            String url = UiHelper.resolveUrl((String)activity.currentHolder.imageAdapter.urls.get(0));
            if (url.length() == 0) {
                return false;
            }
            int ms = activity.screenWidth;
            Bitmap cached = ImageLoader.getInstance().getFromMemory(url, Math.max(720, Math.round(ms * 0.8f)));
            if (cached == null) {
                return false;
            }
            View child = activity.currentHolder.imageList.getChildAt(0);
            // The tag check makes sure the child was bound to this URL, so a recycled view showing
            // another image is left alone.
            if (!(child instanceof ImageView) || !url.equals(child.getTag())) {
                return false;
            }
            ImageView imageView = (ImageView)child;
            // Cancels any running fade so it cannot override the alpha of 1 set below.
            imageView.animate().cancel();
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(cached);
            imageView.setAlpha(1.0f);
            return true;
        }
        catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Runs only with zoom and at most once while not finishing. If the activity is already
     * finishing, it just restores the source view and leaves exitStarted unset; otherwise it marks
     * the exit, restores the view and queues a follow-up 600 ms later.
     */
    public static void beginExit(PostFeedActivity activity) {
        if (!activity.zoomEnabled || activity.exitStarted) {
            return;
        }
        if (activity.isFinishing()) {
            PostFeedActivity.restoreZoomView();
            return;
        }
        activity.exitStarted = true;
        PostFeedActivity.restoreZoomView();
        activity.mainHandler.postDelayed(new PostFeedRunnable(activity, 3), 600L);
    }

    /**
     * On each resume after the first, reloads info with refresh on for the first visible page, or
     * for startIndex when no page is visible. Refresh mode means cached entries are fetched again
     * rather than skipped.
     */
    @Override
    public final void onResume() {
        int targetIndex;
        super.onResume();
        if (this.resumed && this.recyclerView != null && !this.ids.isEmpty()) {
            targetIndex = this.startIndex;
            try {
                LinearLayoutManager lm = (LinearLayoutManager)this.recyclerView.getLayoutManager();
                if (lm != null && lm.findFirstVisibleItemPosition() >= 0) {
                    targetIndex = lm.findFirstVisibleItemPosition();
                }
            }
            catch (Throwable throwable) {
            }
            if (targetIndex >= 0 && targetIndex < this.ids.size()) {
                this.loadInfo((Integer)this.ids.get(targetIndex), true);
            }
        }
        this.resumed = true;
    }

    /**
     * With zoom, back goes through finishWithTransition so the return animation and the
     * source-view restore run; otherwise the default handling finishes the activity.
     */
    @Override
    public final void onBackPressed() {
        if (this.zoomEnabled) {
            this.finishWithTransition();
            return;
        }
        super.onBackPressed();
    }
}
