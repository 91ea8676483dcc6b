package com.almevan.app;

import android.view.View;

/** A board post card, its avatar or "还有 N 条回复": BoardClickListener2 opens BoardDetailActivity. */
public final class BoardPostClickListener implements View.OnClickListener {
    public final BoardActivity board;
    public final int postId;
    public final int action;

    public BoardPostClickListener(BoardActivity board, int postId, int action) {
        this.board = board;
        this.postId = postId;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        new BoardClickListener2(board, postId, action).onClick(view);
    }
}
