/*
 * Runs one of four detail-page actions, chosen by the function code: 0 scales the heart icon up
 * and chains a UiTaskRunnable when the animation ends, 1 sends the like request, 2 marks the
 * activity as loaded, and any other value fetches the post. The like and fetch paths make blocking
 * network calls and hand either the result or the exception to activity.handler, so the views are
 * only touched in the posted tasks. The fetch path writes postData on the activity before posting.
 */
package com.almevan.app;

import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

/** 详情页点赞、点赞动画和加载帖子内容。 */
public final class PostActionTask implements Runnable {
    public final int function;
    public final DetailActivity activity;

    public PostActionTask(DetailActivity activity, int function) {
        this.function = function;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (function) {
            case 0:
                activity.heartIcon.animate().scaleX(1.2f).scaleY(1.2f).setDuration(180)
                        .withEndAction(new UiTaskRunnable(19, this)).start();
                break;
            case 1: {
                DetailActivity activity=this.activity;
                Handler handler=activity.handler;
                try{
                    JSONObject s = ApiClient.getInstance(activity).post("/api/posts/" + activity.postId + "/like", new JSONObject());
                    Log.i("PostLike", "likeResp=" + s.toString());
                    // When the response has no "liked" field, the like is assumed to have toggled,
                    // so a current liked of true becomes false.
                    boolean likeCriterion = s.has("liked") ? s.optBoolean("liked", false) : !activity.liked;
                    // Without "like_count", the local count moves by one and is floored at zero:
                    // likes 0 after an unlike gives max(0, -1) = 0.
                    int like_count = s.has("like_count")?s.optInt("like_count", 0) : Math.max(0, activity.likes + (likeCriterion ? 1 : -1));
                    handler.post(new UiUpdateTask(this, likeCriterion, like_count,0));
                } catch (Exception e1){
                    // The error code is appended only when the failure is an ApiException.
                    Log.e("PostLike",
                            "like failed id=" + activity.postId + " err=" + e1
                                    + (e1 instanceof ApiException ? " code=" + ((ApiException) e1).errorCode : ""));
                    handler.post(new MainThreadTask(this,e1,13));
                }
                break;
            }
            case 2:
                activity.loaded = true;
                break;
            default: {
                DetailActivity activity1=this.activity;
                Handler handler2=activity1.handler;
                try{
                    JSONObject resp = ApiClient.getInstance(activity1).get("/api/posts/" + activity1.postId, null);
                    JSONObject data = resp.optJSONObject("post");
                    // A response with no "post" object is turned into an exception, so it reaches
                    // the same failure task (18) as a network error.
                    if (data == null) throw new Exception("内容不存在或已下架");
                    activity1.postData = data;
                    handler2.post(new MainThreadTask(this,data,17));
                } catch (Exception e){
                    handler2.post(new MainThreadTask(this,e,18));
                }
            }
        }
    }
}
