/*
 * Worker-thread loader for PinActivity. Mode 0 searches the user's own PIN requests for the one
 * whose id equals editId and hands its fields to ResultRunnable on the main thread. Other modes
 * read the current community name and pass it to ProfileUpdateTask.
 */
package com.almevan.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads my PIN request by editId (edit mode), or the community name. */
public class PinLoadTask implements Runnable {
    public final int mode;
    public final PinActivity activity;

    public PinLoadTask(PinActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    /**
     * Runs on a worker thread, and results reach the UI only through mainHandler. In edit mode a
     * failure is shown and the form stays; otherwise errors are swallowed and nothing is posted.
     */
    @Override public final void run() {
        switch (mode) {
            case 0 -> {
                PinActivity me = activity;
                try {
                    JSONObject resp = ApiClient.getInstance(me).get("/api/pin/requests/mine", null);
                    JSONObject result = resp;
                    JSONArray list = result.optJSONArray("list");
                    // found is posted whether or not a match exists, empty when none does, and
                    // isFound tells the receiver which case applies.
                    JSONObject found = new JSONObject();
                    boolean isFound = false;
                    // A missing list is treated as empty: the loop ends at once and isFound stays
                    // false.
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        // optInt turns a missing id into 0 before it is compared with editId.
                        if (item != null && item.optInt("id", 0) == me.editId) {
                            found.put("title", item.optString("title", ""));
                            found.put("reason", item.optString("reason", ""));
                            // position defaults to "home", and the other copied fields default to
                            // empty strings.
                            found.put("position", item.optString("position", "home"));
                            found.put("status", item.optString("status", ""));
                            isFound = true;
                            // The loop stops at the first match, so with duplicate ids the
                            // earliest item wins.
                            break;
                        }
                    }
                    me.mainHandler.post(new ResultRunnable(this, isFound, found, 3));
                } catch (final Exception e) {
                    me.mainHandler.post(new Runnable() {
                        @Override public void run() {
                            // handleAuthError gets the first chance at the exception. Otherwise
                            // its message is shown as a toast, or a fixed fallback text when the
                            // message is null.
                            if (!AppUtil.handleAuthError(me, e)) AppUtil.showToast(me, e.getMessage() == null ? "加载失败，请稍后再试" : e.getMessage());
                        }
                    });
                }
            }
            default -> {
                PinActivity me = activity;
                try {
                    JSONObject resp = ApiClient.getInstance(me).get("/api/auth/me", null);
                    JSONObject community = resp.optJSONObject("community");
                    String name = community != null ? community.optString("name", "") : "";
                    // An empty or missing name posts nothing, so the screen keeps what it already
                    // shows.
                    if (name.length() > 0) me.mainHandler.post(new ProfileUpdateTask(this, name, 4));
                } catch (Exception e) {}
            }
        }
    }
}
