/*
 * Makes blocking API calls and then posts the result to the activity's mainHandler as a
 * ProfileUpdateTask. Mode 0 builds a region label from community status and posts it with code 26.
 * Other modes fetch provider categories, keep the last good list in the activity, and post with
 * code 27.
 */
package com.almevan.app;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProvidersLoader implements Runnable {
    public final ProvidersActivity activity;
    public final int mode;

    public ProvidersLoader(ProvidersActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ProvidersActivity activity = this.activity;
                // This default label is kept when the request fails or returns no usable fields.
                String regionName = "\u5f53\u524d\u533a\u57df";
                try {
                    JSONObject json = ApiClient.getInstance(activity).get("/api/me/community-status", null);
                    JSONObject community = json.optJSONObject("community");
                    if (community != null) {
                        String district = community.optString("district", "").trim();
                        String town = community.optString("town", "").trim();
                        String city = community.optString("city", "").trim();
                        // District wins, with town appended: district A and town B give AB. If
                        // district is empty, city C gives C, and town alone is never used.
                        if (district.length() > 0) {
                            regionName = district + town;
                        } else if (city.length() > 0) {
                            regionName = city;
                        }
                    }
                } catch (Throwable ignored) {
                }
                activity.mainHandler.post(new ProfileUpdateTask(this, regionName, 26));
                return;
            }
            default: {
                ProvidersActivity activity = this.activity;
                JSONArray categories = null;
                try {
                    JSONObject result = ApiClient.getInstance(activity).get("/api/provider-categories", null);
                    categories = result.optJSONArray("categories");
                } catch (Exception ignored) {
                }
                // An empty or failed fetch keeps the old cache, and loadFailed is true only when
                // no cached list exists either.
                if (categories != null && categories.length() > 0) {
                    activity.cachedProviders = categories;
                    activity.loadFailed = false;
                } else {
                    activity.loadFailed = activity.cachedProviders == null;
                }
                // Posts the fresh list if it is non-empty, else the cache, which is null when
                // nothing has ever loaded.
                JSONArray providers = categories != null && categories.length() > 0 ? categories : activity.cachedProviders;
                activity.mainHandler.post(new ProfileUpdateTask(this, providers, 27));
                return;
            }
        }
    }
}
