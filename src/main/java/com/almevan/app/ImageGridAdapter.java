/*
 * RecyclerView adapter that shows a list of image URLs, each as a center-cropped ImageView in a
 * GridImageHolder. Images load through ImageLoader, sized to the host activity's screen width. The
 * host adapter's activity must be a PostFeedActivity, because the width is read through that cast.
 */
package com.almevan.app;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import recycler.BaseViewHolder;

public final class ImageGridAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public final FeedAdapter host;
    public int imageSize;
    public final ArrayList urls = new ArrayList();
    // The name PageIndicatorScrollListener reads the list under.
    public final ArrayList items = urls;

    public ImageGridAdapter(FeedAdapter adapterHost) {
        this.host = adapterHost;
        this.imageSize = ((PostFeedActivity) adapterHost.activity).screenWidth;
    }

    @Override
    public final int getItemCount() {
        return this.urls.size();
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        ImageView imageView = (ImageView) holder.itemView;
        // Out-of-range positions bind nothing.
        if (position >= 0 && position < this.urls.size()) {
            String url = AppUtil.resolveUrl((String) this.urls.get(position));
            Object tag = imageView.getTag();
            // The view is cleared to the placeholder colour only when its tag is absent or differs
            // from the resolved URL. A matching tag keeps the current drawable while display()
            // runs again.
            if (tag == null || !url.equals(tag)) {
                imageView.setImageDrawable(null);
                imageView.setBackgroundColor(-854021);
            }
            ImageLoader.getInstance().display(imageView, url, -854021, this.imageSize, true, 0);
        }
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(this.host.activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // -1 is MATCH_PARENT on both axes, so each cell fills what its parent gives it.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        return new GridImageHolder(imageView);
    }
}
