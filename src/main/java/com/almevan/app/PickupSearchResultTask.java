/*
 * Fills a PickupRidersActivity's results layout with the outcome of a pickup search, taking the
 * activity and the query from the NicknameSubmitTask it is given. It updates the quota from meta
 * and clears the old views. It then adds either a single message for a closed region or for no
 * matches, or up to five tappable rows followed by optional notes. It edits views, so it must run
 * on the thread that owns them.
 */
package com.almevan.app;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PickupSearchResultTask implements Runnable {
    /**
     * Its source must be a PickupRidersActivity and its data the query String, as run casts both.
     */
    public final NicknameSubmitTask state;
    public final boolean hasMore;
    public final JSONObject meta;
    public final JSONArray riders;
	public final int totalCount;
	/**
	 * Used only when riders is empty, where it chooses the closed-region message over the no-match
	 * message.
	 */
	public final boolean regionClosed;

	public PickupSearchResultTask(NicknameSubmitTask state, JSONObject meta, JSONArray riders,
            boolean hasMore, int totalCount, boolean regionClosed) {
		this.state = state;
        this.meta = meta;
        this.riders = riders;
        this.hasMore = hasMore;
		this.totalCount = totalCount;
		this.regionClosed = regionClosed;
    }

    @Override
    public void run() {
        PickupRidersActivity state = (PickupRidersActivity)this.state.source;
        if (this.meta != null) {
            // A meta without the remaining key passes -1 to updateQuota.
            state.updateQuota(this.meta.optInt("remaining", -1));
        }
        String query = (String) this.state.data;
        // Old results are cleared first so every branch below starts from an empty layout.
        state.resultsLayout.removeAllViews();
        int resultCount = 0;
        if (this.riders == null || this.riders.length() == 0) {
			if (this.regionClosed) {
                TextView hint = AppUtil.createTextView(state, "\u8be5\u533a\u57df\u6682\u672a\u5f00\u653e", 13.0f, -12237477, true);
                hint.setPadding(0, AppUtil.dp(state, 8), 0, 0);
                state.resultsLayout.addView(hint);
                TextView body = AppUtil.createTextView(state, "\u76ee\u524d\u53ea\u5f00\u653e\u6c5f\u82cf\u3001\u4e0a\u6d77\u5730\u533a\uff0c\u5176\u4ed6\u533a\u57df\u9646\u7eed\u5f00\u653e", 11.5f, -7697767, false);
                body.setPadding(0, AppUtil.dp(state, 4), 0, AppUtil.dp(state, 8));
                state.resultsLayout.addView(body);
                return;
            }
            TextView empty = AppUtil.createTextView(state, "\u6ca1\u627e\u5230\u300c" + query + "\u300d\u76f8\u5173\u7684\u5c0f\u533a", 12.0f, -7697767, false);
            empty.setPadding(AppUtil.dp(state, 4), AppUtil.dp(state, 6), 0, AppUtil.dp(state, 6));
            state.resultsLayout.addView(empty);
            return;
        } else {
            int i = 0;
            // At most five rows are shown
            while (i < this.riders.length()) {
				// resultCount counts only rows actually added, so skipped entries do not use up
				// the five places; if entries 0 and 2 are invalid, entries 1 and 3 to 6 fill the
				// list.
				if (resultCount >= 5) {
					break;
				}
				JSONObject rider = this.riders.optJSONObject(i);
				if (rider == null) {
					++i;
					continue;
				}
				int id = rider.optInt("id", 0);
				boolean directory = false;
				// An entry without a positive id falls back to directory_id and is flagged as a
				// directory, and RiderSelectListener gets that flag with the id.
				if (id <= 0) {
					id = rider.optInt("directory_id", 0);
					directory = true;
				}
				String name = rider.optString("name", "");
				// Entries with no positive id in either key, or with an empty name, are skipped
				// without a row.
				if (id <= 0 || name.length() == 0) {
					++i;
					continue;
				}
				// Both parts default to empty, so with neither key the address is empty and no
				// second line is added.
				String address = rider.optString("district", "") + rider.optString("town", "");
				LinearLayout row = AppUtil.createHorizontalLayout(state);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setBackground(AppUtil.roundedDrawable(state, -1, 10));
				AppUtil.setPaddingDp(row, state, 12, 10, 12, 10);
				ViewGroup texts = AppUtil.createVerticalLayout(state);
				texts.addView(AppUtil.createTextView(state, name, 13.0f, -12237477, true));
				if (address.length() > 0) {
					TextView addressView = AppUtil.createTextView(state, address, 11.0f, -7697767, false);
					addressView.setPadding(0, AppUtil.dp(state, 2), 0, 0);
					texts.addView(addressView);
				}
				// Width 0 with weight 1 lets the text column take the spare width and keeps the
				// trailing arrow at the right edge.
				row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
				row.addView(AppUtil.createTextView(state, "\u203A", 14.0f, -7697767, true));
				row.setClickable(true);
				row.setOnClickListener(new RiderSelectListener(state, id, name, directory));
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rowParams.bottomMargin = AppUtil.dp(state, 6);
				state.resultsLayout.addView(row, rowParams);
				++resultCount;
				++i;
			}
			// A positive totalCount from the server wins; otherwise the array length is used. The
			// note appears whenever this is above the rows shown, so 12 results with 5 shown add
			// it, and so do 4 entries with one skipped.
			int total = this.totalCount > 0 ? this.totalCount : this.riders.length();
			if (total > resultCount) {
				TextView limitNote = AppUtil.createTextView(state, "\u5171 " + total + " \u6761\uff0c\u53ea\u663e\u793a\u524d 5 \u6761\uff0c\u8f93\u5165\u66f4\u5b8c\u6574\u7684\u5c0f\u533a\u540d\u53ef\u7f29\u5c0f\u8303\u56f4", 11.0f, -7697767, false);
				limitNote.setPadding(AppUtil.dp(state, 4), AppUtil.dp(state, 4), 0, AppUtil.dp(state, 4));
				state.resultsLayout.addView(limitNote);
			}
            // Independent of the limit note above, so both notes can appear.
            if (this.hasMore) {
                TextView note = AppUtil.createTextView(state, "\u7ed3\u679c\u53ef\u80fd\u4e0d\u5168\uff0c\u53ef\u6362\u4e2a\u5173\u952e\u8bcd\u518d\u641c", 11.0f, -7697767, false);
                note.setPadding(AppUtil.dp(state, 4), AppUtil.dp(state, 4), 0, AppUtil.dp(state, 4));
                state.resultsLayout.addView(note);
            }
        }
    }
}
