/*
 * Opens PublishActivity in edit mode for the post that DetailActivity is showing, passing the
 * post's id and its type as extras.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

/** Launches PublishActivity in edit mode for the shown post. */
public final class EditPublishClickListener implements View.OnClickListener {
    public final int mode;
    public final DetailActivity activity;
    public final JSONObject json;

    public EditPublishClickListener(DetailActivity activity, JSONObject json, int mode) { this.mode = mode; this.activity = activity; this.json = json; }

    @Override public final void onClick(View v) {
        // The two branches are identical, so mode makes no difference to the launched intent.
        switch (mode) {
            case 0 -> {
                DetailActivity a = activity;
                Intent editIntent = new Intent(a, PublishActivity.class);
                // edit_id comes from the activity's postId and not from the JSON, so both have to
                // describe the same post.
                editIntent.putExtra("edit_id", a.postId);
                // The type falls back to "sale" when the JSON has no type.
                editIntent.putExtra("type", json.optString("type", "sale"));
                a.startActivity(editIntent);
            }
            default -> {
                DetailActivity a = activity;
                Intent editIntent = new Intent(a, PublishActivity.class);
                editIntent.putExtra("edit_id", a.postId);
                editIntent.putExtra("type", json.optString("type", "sale"));
                a.startActivity(editIntent);
            }
        }
    }
}
