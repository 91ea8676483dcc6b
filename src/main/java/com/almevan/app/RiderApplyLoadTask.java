/*
 * Loads rider application data on a background thread and posts the result to the activity's
 * mainHandler. Mode 0 fetches the agreement version. Any other mode fetches the current status and
 * proof list, and tries a second endpoint when the first call throws. Errors never escape run:
 * they leave empty defaults, which are still posted.
 */
package com.almevan.app;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RiderApplyLoadTask implements Runnable {
	public final int mode;
    public final RiderApplyActivity activity;

	public RiderApplyLoadTask(RiderApplyActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                // Stays empty if the request throws, so the UI callback is posted in every case.
                String version = "";
                try {
                    version = ApiClient.getInstance(activity)
                            .get("/api/pickup/agreement", null)
                            .optString("version", "");
                } catch (Exception ignored) {
                }
                activity.mainHandler.post(new ActionRunnable5(this, version, 2));
                break;
            default:
                String status = "";
                JSONArray proofs = null;
                try {
                    // Status and proofs come from the same response; proofs stays null when the
                    // key is absent.
                    JSONObject response = ApiClient.getInstance(activity).get("/api/pickup/me", null);
                    status = response.optString("status", "");
                    proofs = response.optJSONArray("proofs");
                } catch (Exception ignored) {
                    // Fall back to the application endpoint
                    try {
                        JSONObject response = ApiClient.getInstance(activity).get("/api/pickup/apply", null);
                        status = response.optString("status", "");
                        proofs = response.optJSONArray("proofs");
                    } catch (Exception ignored2) {
                    }
                }
                // Posted even when both requests failed, with an empty status and null proofs.
                activity.mainHandler.post(new BackgroundTask(this, status, proofs, 26));
                break;
        }
    }
}
