/*
 * Holds the board screen, the tapped post and its author's name, and on each click builds a fresh
 * ActionClickListener from them and delegates to it, so the reply behaviour itself lives in that
 * class.
 */
package com.almevan.app;

import android.view.View;

import org.json.JSONObject;

/** "回复" under a board post: ActionClickListener kind 0 (reply mode, hint "回复 name…", keyboard). */
public final class BoardReplyClickListener implements View.OnClickListener {
    public final BoardActivity board;
    public final JSONObject post;
    public final String authorName;
    public final int kind;

    public BoardReplyClickListener(BoardActivity board, JSONObject post, String authorName, int kind) {
        this.board = board;
        this.post = post;
        this.authorName = authorName;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        new ActionClickListener(board, post, authorName, kind).onClick(view);
    }
}
