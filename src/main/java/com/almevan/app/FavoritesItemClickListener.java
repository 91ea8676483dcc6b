/*
 * Handles clicks on a favorites list entry, with mode choosing the action taken on the item's
 * JSON. The actions are: confirm relisting, toggle, delete, open the editor, run a background post
 * action, or open the detail screen. Actions that need an id read "id" with default 0 and stop
 * when it is not positive.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class FavoritesItemClickListener implements View.OnClickListener {

  public final int mode;
  public final FavoritesActivity activity;
  public final JSONObject item;

  public FavoritesItemClickListener(FavoritesActivity activity, JSONObject item, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.item = item;
  }

  /**
   * The view argument is accepted but not stored, so this behaves like the three-argument
   * constructor.
   */
  public FavoritesItemClickListener(FavoritesActivity activity, JSONObject item, TextView view, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onClick(View view) {
    // Modes 1 and 3 both toggle, and modes 2 and 5 both delete; each pair goes through the same
    // static helper.
    switch (mode) {
      case 0: {
        FavoritesActivity favoritesActivity = activity;
        JSONObject jsonObject = item;
        int optInt = jsonObject.optInt("id", 0);
        // A missing or non-positive id only shows a toast, so no dialog can carry an invalid id.
        if (optInt <= 0) {
          AppUtil.showToast(favoritesActivity, "\u5546\u54c1\u7f16\u53f7\u4e22\u4e86\uff0c\u5237\u65b0\u540e\u518d\u8bd5");
        } else {
          // The positive button hands the id to FavoritesDialogClickListener with mode 0. The
          // negative button has no listener and only dismisses.
          new AlertDialog.Builder(favoritesActivity).setTitle("\u786e\u8ba4\u91cd\u65b0\u4e0a\u67b6\uff1f").setMessage("\u91cd\u65b0\u4e0a\u67b6\u540e 30 \u5929\u4ece\u8fd9\u4e00\u523b\u91cd\u65b0\u8ba1\u7b97\uff0c\u4f1a\u5360\u4e00\u4e2a\u5728\u67b6\u540d\u989d\u3002").setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u91cd\u65b0\u4e0a\u67b6", new FavoritesDialogClickListener(favoritesActivity, optInt, 0)).show();
        }
        break;
      }
      case 1: {
        FavoritesActivity.confirmToggle(activity, item);
        break;
      }
      case 2: {
        FavoritesActivity.confirmDelete(activity, item);
        break;
      }
      case 3: {
        FavoritesActivity.confirmToggle(activity, item);
        break;
      }
      case 4: {
        FavoritesActivity favoritesActivity = activity;
        JSONObject jsonObject = item;
        int optInt = jsonObject.optInt("id", 0);
        if (optInt <= 0) {
          AppUtil.showToast(favoritesActivity, "\u8fd9\u4ef6\u5546\u54c1\u7684\u7f16\u53f7\u4e22\u4e86\uff0c\u4e0b\u62c9\u5237\u65b0\u540e\u518d\u70b9\u7f16\u8f91");
        } else {
          Intent intent = new Intent(favoritesActivity, PublishActivity.class);
          intent.putExtra("edit_id", optInt);
          // The edit screen gets the item's type, falling back to "sale" when the key is absent.
          intent.putExtra("type", jsonObject.optString("type", "sale"));
          favoritesActivity.startActivity(intent);
        }
        break;
      }
      case 5: {
        FavoritesActivity.confirmDelete(activity, item);
        break;
      }
      case 6: {
        FavoritesActivity favoritesActivity = activity;
        JSONObject jsonObject = item;
        // Without a token the user is sent to login; with one, a non-positive id silently does
        // nothing.
        if (AppUtil.getToken(favoritesActivity) != null) {
          int optInt = jsonObject.optInt("id", 0);
          if (optInt > 0) {
            new Thread(new PostActionTask2(favoritesActivity, optInt, 1)).start();
          }
        } else {
          favoritesActivity.startActivity(new Intent(favoritesActivity, LoginActivity.class));
        }
        break;
      }
      // Any mode not listed above opens the detail screen, passing id 0 and an empty title when
      // those keys are missing.
      default: {
        Intent intent = new Intent(activity, DetailActivity.class);
        intent.putExtra("id", item.optInt("id", 0));
        intent.putExtra("title", item.optString("title", ""));
        AppUtil.startWithScaleAnimation(activity, intent, view);
        break;
      }
    }
  }
}
