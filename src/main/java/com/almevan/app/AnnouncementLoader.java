/*
 * Fetches the latest announcements off the main thread and hands the outcome to the
 * AnnouncementActivity on its UI thread. Mode 0 searches them for the one whose id matches
 * announcementId and, if it has text, delivers that text and its pinned state. The default mode
 * delivers the whole list or signals failure. Both modes block on the network, so run must not be
 * called on the main thread.
 */
package com.almevan.app;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnnouncementLoader implements Runnable {
    public final int mode;
    public final AnnouncementActivity activity;
    public final String announcementId;

    public AnnouncementLoader(final AnnouncementActivity announcementActivity, final String str, final int i) {
        this.mode = i;
        this.activity = announcementActivity;
        this.announcementId = str;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final Activity host = this.activity;
                try {
                    JSONArray list = ApiClient.getInstance(host).get("/api/announcements?limit=10", null).optJSONArray("list");
                    JSONObject announcement = null;
                    // Stops at the first item whose id string matches. A null list or no match
                    // leaves announcement null and ends the run with nothing shown, and the catch
                    // below swallows any exception the same way.
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        if (item != null && this.announcementId.equals(item.optString("id", ""))) {
                            announcement = item;
                            break;
                        }
                    }
                    if (announcement == null) {
                        return;
                    }
                    // content is preferred and summary is the fallback when content is missing or
                    // blank; if both are blank nothing is shown.
                    String text = announcement.optString("content", "").trim();
                    if (text.length() == 0) {
                        text = announcement.optString("summary", "").trim();
                    }
                    // is_pinned defaults to true when the field is absent.
                    boolean pinned = announcement.optBoolean("is_pinned", true);
                    if (text.length() == 0) {
                        return;
                    }
                    host.runOnUiThread(new ResultRunnable(this, text, pinned, 0));
                } catch (final Exception e) {
                }
                return;
            }
            default: {
                final Activity host2 = this.activity;
                JSONArray list2;
                try {
                    list2 = ApiClient.getInstance(host2).get("/api/announcements?limit=10", null).optJSONArray("list");
                } catch (Exception e2) {
                    // A failed request is reported through UiTaskRunnable code 2. A successful one
                    // passes list2 to UiTask2 code 8 even when it is null.
                    host2.runOnUiThread(new UiTaskRunnable(2, this));
                    return;
                }
                host2.runOnUiThread(new UiTask2(this, list2, 8));
                return;
            }
        }
    }
}
