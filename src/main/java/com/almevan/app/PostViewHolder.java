/*
 * Holds the views of one post card in a list, along with per-row state and three ObjectPool
 * instances. The constructor stores each view argument except root and the image adapter twice:
 * once in its own field and again under a second field name. status, viewCount and rent each get
 * two extra names. Because aliased fields refer to the same object, a change made through one name
 * shows through every other name for that view. The mutable fields (expanded, position, counter,
 * key, postJson, selectedIndex) carry row state between binds.
 */
package com.almevan.app;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import recycler.BaseViewHolder;

public final class PostViewHolder extends BaseViewHolder {
    /**
     * primaryPool, secondaryPool and tertiaryPool are the same objects later exposed as
     * priceAnimator, likeAnimator and actionAnimator.
     */
    public final ObjectPool primaryPool = new ObjectPool();

    public final ObjectPool secondaryPool = new ObjectPool();

    public final ObjectPool tertiaryPool = new ObjectPool();

    public final TextView title;

    public final ImageView cover;

    public final ImageView status;

    public final LinearLayout imageBadge;

    public final FrameLayout imageBox;

    public final RecyclerView imageList;

    public final TextView bubble;

    public final TextView viewCount;

    public final ImageView rect;

    public final TextView fav;

    public final TextView replyView;

    public final LinearLayout heart;

    public final ImageGridAdapter imageAdapter;

    public final TextView range;

    public final TextView arrow;

    public final TextView line;

    public final TextView star;

    public final TextView loc;

    public final LinearLayout tags;

    public final TextView top;

    public final TextView followCount;

    public final TextView block;

    public final TextView rent;

    public final TextView info;

    /**
     * expanded starts false, and position starts at 0 until it is set.
     */
    public boolean expanded;

    public int position;

    public int counter = 0;

    /**
     * key starts as an empty string rather than null, so reading it before it is set does not give
     * null.
     */
    public String key = "";

    /**
     * postJson stays null until a post is stored here.
     */
    public JSONObject postJson;

    /**
     * selectedIndex starts at -1, which is outside any valid list index.
     */
    public int selectedIndex = -1;

    // The names FeedAdapter, ActionClickListener, ActionRunnable3 and the fade listeners read
    // these views and states under (matched by constructor position).
    public final TextView loadingView;
    public final ImageView backdrop;
    public final ImageView avatarView;
    public final ImageView coverView;
    public final LinearLayout cardView;
    public final FrameLayout photoFrame;
    public final RecyclerView imagesView;
    public final TextView emojiView;
    public final TextView pageBadge;
    public final TextView timeView;
    public final ImageView reportButton;
    public final TextView priceView;
    public final TextView helpTag;
    public final TextView badgeView;
    public final TextView areaView;
    public final TextView roomView;
    public final TextView floorView;
    public final TextView likeCountView;
    public final LinearLayout pickupView;
    public final TextView distanceView;
    public final LinearLayout priceRow;
    public final TextView dateView;
    public final TextView addressView;
    public final TextView actionView;
    public final TextView stateView;
    public final TextView chatButton;
    /**
     * These are instance initializers that read fields declared earlier, which Java initializes
     * first in declaration order, so the aliases are never null.
     */
    public final ObjectPool priceAnimator = primaryPool;
    public final ObjectPool likeAnimator = secondaryPool;
    public final ObjectPool actionAnimator = tertiaryPool;

    public PostViewHolder(FrameLayout root, TextView title, ImageView cover, ImageView status, LinearLayout imageBadge, FrameLayout imageBox, RecyclerView imageList, ImageGridAdapter imageAdapter, TextView bubble, TextView viewCount, ImageView rect, TextView fav, TextView replyView, TextView range, TextView arrow, TextView line, TextView star, TextView loc, LinearLayout tags, TextView top, LinearLayout heart, TextView followCount, TextView block, TextView rent, TextView info) {
        // The root view goes to the base holder and is not stored in any field here.
        super(root);

        this.title = title;
        this.cover = cover;
        this.status = status;
        this.imageBadge = imageBadge;
        this.imageBox = imageBox;
        this.imageList = imageList;
        // The image adapter is stored only under imageAdapter and has no second name.
        this.imageAdapter = imageAdapter;
        this.bubble = bubble;
        this.viewCount = viewCount;
        this.rect = rect;
        this.fav = fav;
        this.replyView = replyView;
        this.heart = heart;
        this.range = range;
        this.arrow = arrow;
        this.line = line;
        this.star = star;
        this.loc = loc;
        this.tags = tags;
        this.top = top;
        this.followCount = followCount;
        this.block = block;
        this.rent = rent;
        this.info = info;
        // From here on, each field is another name for a view already stored above.
        this.loadingView = title;
        this.backdrop = cover;
        // status is stored under both avatarView and coverView, so both names refer to one
        // ImageView.
        this.avatarView = status;
        this.coverView = status;
        this.cardView = imageBadge;
        this.photoFrame = imageBox;
        this.imagesView = imageList;
        this.emojiView = bubble;
        // viewCount is likewise stored under both pageBadge and timeView.
        this.pageBadge = viewCount;
        this.timeView = viewCount;
        this.reportButton = rect;
        this.priceView = fav;
        this.helpTag = replyView;
        this.badgeView = range;
        this.areaView = arrow;
        this.roomView = line;
        this.floorView = star;
        this.likeCountView = loc;
        this.pickupView = tags;
        this.distanceView = top;
        this.priceRow = heart;
        this.dateView = followCount;
        this.addressView = block;
        // rent is stored under both actionView and stateView.
        this.actionView = rent;
        this.stateView = rent;
        this.chatButton = info;
    }
}
