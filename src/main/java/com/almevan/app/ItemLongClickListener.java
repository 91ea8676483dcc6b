/*
 * Long-press handler whose mode decides both the activity type and the target type. Mode 0 treats
 * target as a chat message string in GroupActivity and offers a two-item action list. Every other
 * mode treats target as a MessagesActivity conversation JSON and confirms its deletion by id.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

public final class ItemLongClickListener implements View.OnLongClickListener {

  public final int mode;
  public final Activity activity;
  /**
   * Must be a String for mode 0 and a JSONObject for any other mode, or the cast fails.
   */
  public final Object target;

  public ItemLongClickListener(Activity activity, Object target, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.target = target;
  }

  @Override
  public final boolean onLongClick(View view) {
    switch (mode) {
      case 0: {
        GroupActivity groupActivity = (GroupActivity) activity;
        String text = (String) target;
        // MultiActionDialogListener receives the message text with mode 1 and gets the tapped
        // item's index.
        new AlertDialog.Builder(groupActivity).setItems(new String[]{ "\u590D\u5236", "\u4E3E\u62A5" }, new MultiActionDialogListener(groupActivity, text, 1)).show();
        return true;
      }
      default: {
        MessagesActivity messagesActivity = (MessagesActivity) activity;
        JSONObject jsonObject = (JSONObject) target;
        int optInt = jsonObject.optInt("id", 0);
        // A conversation without a positive id gets no dialog, but the long press is still
        // consumed.
        if (optInt > 0) {
          new AlertDialog.Builder(messagesActivity).setTitle("删除会话？").setMessage("只从消息列表移除，不影响商品和对方的聊天记录。").setNegativeButton("取消", null).setPositiveButton("删除", new ConfirmDeleteClickListener(messagesActivity, optInt, 1)).show();
        }
        // Returning true in both branches marks the long press as handled.
        return true;
      }
    }
  }
}
