package com.almevan.app;

import android.view.View;

import org.json.JSONObject;

/** "删除" under my own board post: MultiActionClickListener2 mode 2 asks and then deletes. */
public final class BoardDeleteClickListener implements View.OnClickListener {
    public final BoardActivity board;
    public final JSONObject post;
    public final int mode;

    public BoardDeleteClickListener(BoardActivity board, JSONObject post, int mode) {
        this.board = board;
        this.post = post;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        new MultiActionClickListener2(board, post, mode).onClick(view);
    }
}
