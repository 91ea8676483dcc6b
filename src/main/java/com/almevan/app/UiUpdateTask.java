/*
 * Carries a target object, a boolean and an int, and its type decides what these three values
 * mean. Types 0 and 2 and the default branch apply a like or signup result to views. Types 1 and 3
 * make network calls through ApiClient and post their results back through the target activity's
 * mainHandler. The target is cast according to the type, so pairing a target with the wrong type
 * throws ClassCastException.
 */
package com.almevan.app;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiUpdateTask implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int value;
    public final int type;

    public UiUpdateTask(Runnable runnable, boolean z, int i, int i2) {
        this.type = i2;
        this.target = runnable;
        this.flag = z;
        this.value = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.type;
        boolean z = this.flag;
        Object obj = this.target;
        int i2 = this.value;
        switch (i) {
            case 0:
                DetailActivity detailActivity = ((PostActionTask) obj).activity;
                // Clears the refreshing flag and stores the server's like state, clamping a
                // negative count to 0.
                detailActivity.refreshing = false;
                detailActivity.liked = z;
                detailActivity.likes = Math.max(0, i2);
                detailActivity.updateLikeState();
                // The pop animation, the dot burst and the count animation run only when the post
                // became liked. Unliking only updates the state.
                if (z) {
                    View view = detailActivity.heartIcon;
                    if (view != null) {
                        view.animate().cancel();
                        detailActivity.heartIcon.setScaleX(1.0f);
                        detailActivity.heartIcon.setScaleY(1.0f);
                        // Scale is reset before shrinking to 0.8 over 150 ms, so a repeated like
                        // starts again from full size. The end action is PostActionTask type 0.
                        detailActivity.heartIcon.animate().scaleX(0.8f).scaleY(0.8f).setDuration(150L).setInterpolator(new DecelerateInterpolator()).withEndAction(new PostActionTask(detailActivity, 0)).start();
                    }
                    FrameLayout frameLayout = detailActivity.touchOverlay;
                    if (frameLayout != null) {
                        View view2 = detailActivity.heartIcon;
                        int[] iArr = DetailActivity.PALETTE;
                        if (view2 != null && ViewAnimations.isAnimationEnabled(view2)) {
                            // Burst of eight coloured dots flying out from the heart's centre.
                            int[] iArr2 = new int[2];
                            int[] iArr3 = new int[2];
                            view2.getLocationInWindow(iArr2);
                            frameLayout.getLocationInWindow(iArr3);
                            // The heart's centre is moved from window coordinates into the
                            // overlay's coordinates by subtracting the overlay's own window
                            // position.
                            float width = (iArr2[0] - iArr3[0]) + (view2.getWidth() / 2.0f);
                            float height = (iArr2[1] - iArr3[1]) + (view2.getHeight() / 2.0f);
                            frameLayout.setClipChildren(false);
                            frameLayout.setClipToPadding(false);
                            for (int i4 = 0; i4 < 8; i4++) {
                                View view3 = new View(view2.getContext());
                                GradientDrawable gradientDrawable = new GradientDrawable();
                                gradientDrawable.setShape(1);
                                gradientDrawable.setColor(iArr[i4 % 8]);
                                view3.setBackground(gradientDrawable);
                                // Dot sizes cycle through 4, 5 and 6 dp by index mod 3, and the
                                // margins centre each dot on the heart.
                                int iDpToPx = ViewAnimations.dpToPx(view2, (i4 % 3) + 4);
                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iDpToPx, iDpToPx);
                                layoutParams.leftMargin = Math.round(width - (iDpToPx / 2.0f));
                                layoutParams.topMargin = Math.round(height - (iDpToPx / 2.0f));
                                frameLayout.addView(view3, layoutParams);
                                // Angles are 45° apart and start at −90°, so dot 0 moves straight
                                // up. Even-numbered dots travel 24 dp and odd-numbered dots travel
                                // 34 dp.
                                double d = ((i4 * 6.283185307179586d) / 8.0d) - 1.5707963267948966d;
                                float fDpToPx = ViewAnimations.dpToPx(view2, (i4 % 2 * 10) + 24) * 1.0f;
                                // Each dot fades out over 600 ms and then removes itself from its
                                // parent through ViewAnimRunnable type 4.
                                view3.animate().translationX(((float) Math.cos(d)) * fDpToPx).translationY(((float) Math.sin(d)) * fDpToPx).alpha(0.0f).setDuration(600L).setInterpolator(new DecelerateInterpolator(1.6f)).withEndAction(new ViewAnimRunnable(view3, 4)).start();
                            }
                        }
                    }
                    TextView textView = detailActivity.likeCountText;
                    if (textView != null) {
                        ViewAnimations.animateTextChange(textView, String.valueOf(detailActivity.likes));
                    }
                }
                break;
            case 1:
                // Type 1 requests page number value of recommended posts, 30 per page with free
                // posts excluded. The category filter is added only when sourceTag is not empty.
                MainActivity mainActivity = (MainActivity) obj;
                Handler handler = mainActivity.mainHandler;
                String str = mainActivity.sourceTag;
                try {
                    HashMap map = new HashMap();
                    map.put("page", String.valueOf(i2));
                    map.put("page_size", "30");
                    map.put("exclude_free", "1");
                    map.put("sort", "recommend");
                    if (str.length() > 0) {
                        map.put("category", str);
                    }
                    JSONObject jSONObject = ApiClient.getInstance(mainActivity).get("/api/posts", map);
                    JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("list");
                    // The whole response and its list, which is null if absent, go to
                    // BackgroundTask 9. Any failure goes to UiTask 1 instead.
                    handler.post(new BackgroundTask(this, jSONObject, jSONArrayOptJSONArray, 9));
                } catch (Exception e) {
                    handler.post(new UiTask(this, e, 1));
                }
                break;
            case 2:
                // Type 2 reaches the PinNoticeClickListener through the ActionRunnable4 payload
                // and writes the signup flag and count into slot 0 of its flags and counts arrays.
                PinNoticeClickListener pinNoticeClickListener = (PinNoticeClickListener) ((ActionRunnable4) obj).payload;
                pinNoticeClickListener.flags[0] = z;
                pinNoticeClickListener.counts[0] = i2;
                pinNoticeClickListener.titleView.setText(z ? "取消报名" : "我要报名");
                View view4 = pinNoticeClickListener.titleView;
                int i5 = z ? -10592656 : -15751190;
                view4.setBackground(AppUtil.roundedDrawable(pinNoticeClickListener.activity, i5, 12));
                pinNoticeClickListener.hintView.setText(PinNoticeActivity.buildSignupCountText(i2, pinNoticeClickListener.code));
                Toast.makeText(pinNoticeClickListener.activity, z ? "报名成功，自有 " + i2 + " 人报名" : "已取消报名", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                // Type 3 fetches one post by the id held in value. It prefers the nested "post"
                // object and falls back to the whole response when that object is absent.
                PostFeedActivity postFeedActivity = (PostFeedActivity) obj;
                JSONObject jSONObjectOptJSONObject = null;
                try {
                    JSONObject jSONObject2 = ApiClient.getInstance(postFeedActivity).get("/api/posts/" + i2, null);
                    jSONObjectOptJSONObject = jSONObject2.optJSONObject("post");
                    if (jSONObjectOptJSONObject == null) {
                        jSONObjectOptJSONObject = jSONObject2;
                    }
                } catch (Exception unused) {
                }
                // ProfileUpdateTask 14 is posted in every case and receives null when the request
                // failed.
                postFeedActivity.mainHandler.post(new ProfileUpdateTask(this, jSONObjectOptJSONObject, 14));
                break;
            default:
                ViewUpdateTask viewUpdateTask = (ViewUpdateTask) obj;
                // The default branch updates a feed like button. The ViewUpdateTask supplies the
                // activity as arg, the post JSON as data and the TextView as target.
                PostFeedActivity postFeedActivity2 = (PostFeedActivity) viewUpdateTask.arg;
                // Clears the activity's closing flag, then writes the new count and liked state
                // back into the post JSON so that later reads of that object see the server
                // result.
                postFeedActivity2.closing = false;
                try {
                    ((JSONObject) viewUpdateTask.data).put("like_count", i2);
                    ((JSONObject) viewUpdateTask.data).put("liked", z);
                } catch (Exception unused2) {
                }
                // The label puts a filled or hollow heart before the count, so a liked post with 5
                // likes reads "♥ 5".
                ViewAnimations.animateTextChange((TextView) viewUpdateTask.target, (z ? "♥ " : "♡ ") + i2);
                ((TextView) viewUpdateTask.target).setTextColor(z ? -2534097 : -10592656);
                break;
        }
    }

    public UiUpdateTask(Object obj, int i, boolean z, int i2) {
        this.type = i2;
        this.target = obj;
        this.value = i;
        this.flag = z;
    }
}
