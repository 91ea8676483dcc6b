/*
 * Opens the board detail screen for one post when a view is clicked, passing the post id in the
 * "board_id" extra. The action code is stored, but every value, zero or otherwise, takes the same
 * path, and an id of zero or below does nothing.
 */
package com.almevan.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public final class BoardClickListener2 implements View.OnClickListener {

    public final int action;
    public final BoardActivity activity;
    public final int targetPostId;

    public BoardClickListener2(BoardActivity activity, int targetPostId, int action) {
        this.action = action;
        this.activity = activity;
        this.targetPostId = targetPostId;
    }

    /**
     * The activity doubles as the Context that builds and starts the Intent.
     */
    @Override public final void onClick(View _clicked) {
        Context context = activity;
        switch (action) {
            case 0:
                if (targetPostId > 0) { Intent intent = new Intent(context, BoardDetailActivity.class); intent.putExtra("board_id", targetPostId); context.startActivity(intent); }
                break;
            default:
                if (targetPostId > 0) { Intent intent = new Intent(context, BoardDetailActivity.class); intent.putExtra("board_id", targetPostId); context.startActivity(intent); }
                break;
        }
    }

}
