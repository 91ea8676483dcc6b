/*
 * Runnable meant for a background thread that sends one network request, in one of two modes fixed
 * by the constructor. Mode 0 builds a listing from PublishActivity's current selections and either
 * creates it or updates it. Mode 1 files a report against a post. Mode 0 hands its result to the
 * activity's mainHandler, and mode 1 uses runOnUiThread. The owner and target fields hold
 * different types in each mode and are cast back in run(), so each constructor's pairing must be
 * kept.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PostTask implements Runnable {

    /**
     * 0 for the publish constructor and 1 for the report constructor; run() treats any value other
     * than 0 as a report.
     */
    public final int mode;
    /**
     * In mode 0 owner is the PublishActivity and target is the JSONArray of images. In mode 1
     * owner is the Runnable and target is the Activity.
     */
    public final Object owner;
    public final String title;
    public final String description;
    /**
     * Holds the price in mode 0 and the post id in mode 1.
     */
    public final int number;
    public final Object target;
    /** The screen this task reports to in either mode. */
    public final Activity activity;

    public PostTask(PublishActivity publishActivity, String str, String str2, int i, JSONArray jSONArray) {
        this.mode = 0;
        this.owner = publishActivity;
        this.activity = publishActivity;
        this.title = str;
        this.description = str2;
        this.number = i;
        this.target = jSONArray;
    }

    public PostTask(String str, String str2, Activity activity, int i, Runnable runnable) {
        this.mode = 1;
        this.title = str;
        this.description = str2;
        this.target = activity;
        this.activity = activity;
        this.number = i;
        this.owner = runnable;
    }

    @Override
    public final void run() {
        int i = this.mode;
        Object obj = this.owner;
        Object obj2 = this.target;
        String str = this.title;
        switch (i) {
            case 0:
                PublishActivity publishActivity = (PublishActivity) obj;
                Handler handler = publishActivity.mainHandler;
                try {
                    JSONObject jSONObject = new JSONObject();
                    // Help mode wins over free shipping: with helpMode true the type is "help"
                    // even when freeShipping is set; otherwise freeShipping gives "free", else
                    // "sale".
                    jSONObject.put("type", publishActivity.helpMode ? "help" : publishActivity.freeShipping ? "free" : "sale");
                    jSONObject.put("title", str);
                    jSONObject.put("description", this.description);
                    jSONObject.put("price", this.number);
                    // In help mode a fixed category string is sent. Otherwise the selected
                    // category is sent, or a fixed fallback string when the selection is empty.
                    jSONObject.put("category", publishActivity.helpMode ? "\u6c42\u52a9" : publishActivity.selectedCategory.length() > 0 ? publishActivity.selectedCategory : "\u5176\u4ed6");
                    jSONObject.put("brand", publishActivity.helpMode ? "" : publishActivity.selectedBrand);
                    jSONObject.put("subcategory", publishActivity.helpMode ? "" : publishActivity.selectedSubCategory);
                    jSONObject.put("condition_level", publishActivity.helpMode ? "" : publishActivity.draftDescription);
                    jSONObject.put("contact_hint", publishActivity.helpMode ? "\u5c0f\u533a\u5185\u4e92\u52a9" : publishActivity.selfPickupSelected ? "\u53ef\u81ea\u53d6" : "");
                    boolean z = false;
                    // All three delivery flags are false in help mode. Note that pickup_ok below
                    // comes from proxySelected, not selfPickupSelected.
                    jSONObject.put("pickup_supported", !publishActivity.helpMode && publishActivity.selfPickupSelected);
                    jSONObject.put("express_ok", !publishActivity.helpMode && publishActivity.expressSelected);
                    if (!publishActivity.helpMode && publishActivity.proxySelected) {
                        z = true;
                    }
                    jSONObject.put("pickup_ok", z);
                    jSONObject.put("images", obj2);
                    // The request runs on this thread; only the response is posted. A positive
                    // editId sends a PATCH to the post's own path, so editId 42 goes to
                    // /api/posts/42. Zero or a negative editId sends a POST that creates a new
                    // post. The response goes to UiTask3 with code 10.
                    handler.post(new UiTask3(this, publishActivity.editId > 0 ? ApiClient.getInstance(publishActivity).patch("/api/posts/" + publishActivity.editId, jSONObject) : ApiClient.getInstance(publishActivity).post("/api/posts", jSONObject), 10));
                    return;
                } catch (Throwable th) {
                    handler.post(new UiTask3(this, th, 11));
                    return;
                }
            default:
                Activity activity = (Activity) obj2;
                try {
                    JSONObject jSONObject2 = new JSONObject();
                    jSONObject2.put("reason", str);
                    String str2 = this.description;
                    // A null detail is sent as an empty string, so the key is always present.
                    if (str2 == null) {
                        str2 = "";
                    }
                    jSONObject2.put("detail", str2);
                    // The post id is placed in the path, so 7 gives /api/posts/7/report; the
                    // response body is not read.
                    ApiClient.getInstance(activity).post("/api/posts/" + this.number + "/report", jSONObject2);
                    activity.runOnUiThread(new ActionRunnable4(19, this));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new ActionRunnable5(this, e, 1));
                    return;
                }
        }
    }
}
