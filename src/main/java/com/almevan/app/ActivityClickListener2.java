/*
 * Routes a view click to one of several activities chosen by mode. Each branch casts the stored
 * Activity to the type it expects and acts on the int arg. Mode 0 changes an AI authorization
 * scope, modes 1 and 2 start background threads for a positive id, and modes 3 and 4 navigate or
 * switch tabs. Mode 6 dispatches group chat controls, and every other mode asks to cancel a pin in
 * PinActivity. The activity must match the mode's type, or the cast throws ClassCastException on
 * click.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

public final class ActivityClickListener2 implements View.OnClickListener {

  /**
   * Selects the branch in onClick, and so also fixes which Activity subclass the activity field
   * must be.
   */
  public final int mode;
  public final Activity activity;
  /**
   * Holds a scope index, a record id, a tab index or a group control number, depending on mode.
   */
  public final int arg;

  public ActivityClickListener2(Activity activity, int arg, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.arg = arg;
  }

  /** Group chat controls: arg is the control, handled by mode 6. */
  public ActivityClickListener2(GroupActivity activity, int arg) {
    this(activity, arg, 6);
  }

  @Override
  public final void onClick(View view) {
    switch (mode) {
      case 0: {
        AiAuthActivity aiAuthActivity = (AiAuthActivity) activity;
        int i = arg;
        // Tapping the scope that is already selected does nothing.
        if (i != aiAuthActivity.selectedScope) {
          // Scope 0 is applied at once. Any other scope goes through a confirmation dialog whose
          // positive listener receives the chosen index i.
          if (i == 0) {
            aiAuthActivity.selectedScope = 0;
            aiAuthActivity.renderScopeOptions();
            aiAuthActivity.updateScopeHint();
          } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(aiAuthActivity);
            builder.setTitle("\u5141\u8bb8 AI \u4ee3\u4f60\u64cd\u4f5c\uff1f");
            builder.setMessage("\u5f00\u542f\u540e\uff0c\u8fd9\u4e2a AI \u53ef\u4ee5\u4ee3\u4f60\u53d1\u5e03\u5546\u54c1\u3001\u6539\u4ef7\u3001\u4e0b\u67b6\u3001\u53d1\u6d88\u606f\uff0c\u64cd\u4f5c\u4f1a\u8bb0\u5728\u4f60\u7684\u8d26\u53f7\u4e0b\u3002\u53ea\u6388\u6743\u7ed9\u4f60\u4fe1\u4efb\u7684\u5de5\u5177\u3002");
            builder.setNegativeButton("\u53d6\u6d88", new AiAuthClickListener(aiAuthActivity, 0));
            builder.setPositiveButton("\u786e\u8ba4\u5f00\u542f", new AiAuthDialogListener(aiAuthActivity, i, 0));
            AlertDialog dialog = builder.show();
            // Only recolors the confirm button; any throwable is swallowed, so the dialog still
            // works with its default color.
            try {
              dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFFFF3B30);
            } catch (Throwable ignored) {
            }
          }
        }
        break;
      }
      case 1: {
        BlockedUsersActivity blockedUsersActivity = (BlockedUsersActivity) activity;
        int i = arg;
        if (i > 0) {
          // The view is disabled before the thread starts, so repeated taps cannot launch a second
          // task for the same id. The task also receives the view.
          view.setEnabled(false);
          new Thread(new BackgroundTask2(blockedUsersActivity, i, view, 0)).start();
        }
        break;
      }
      case 2: {
        BoardDetailActivity boardDetailActivity = (BoardDetailActivity) activity;
        int i = arg;
        if (i > 0) {
          new Thread(new ActivityActionTask(i, 4, boardDetailActivity)).start();
        }
        break;
      }
      case 3: {
        HelpActivity helpActivity = (HelpActivity) activity;
        int i = arg;
        // Ids of zero or below open BoardActivity. Positive ids open that board through the
        // board_id extra; for example, arg 7 opens board 7.
        if (i <= 0) {
          Intent intentToSquare = new Intent(helpActivity, BoardActivity.class);
          helpActivity.startActivity(intentToSquare);
        } else {
          if (i > 0) {
            Intent intentToBoard = new Intent(helpActivity, BoardDetailActivity.class);
            intentToBoard.putExtra("board_id", i);
            helpActivity.startActivity(intentToBoard);
          }
        }
        break;
      }
      case 4: {
        NeighborActivity neighborActivity = (NeighborActivity) activity;
        int i = arg;
        neighborActivity.selectTab(i);
        // Tab 0 scrolls to sectionLayout; any other tab scrolls to listLayout.
        LinearLayout nextHistoryTab = (i == 0) ? neighborActivity.sectionLayout : neighborActivity.listLayout;
        if (nextHistoryTab != null) {
          // Posted to the scroll view so the scroll runs after the pending layout pass.
          neighborActivity.scrollView.post(new UiTask(neighborActivity, nextHistoryTab, 18));
        }
        break;
      }
      case 6: {
        GroupActivity groupActivity = (GroupActivity) activity;
        // Control numbers are 0 album, 1 camera, 2 close, 3 login, 4 scroll, 5 attach toggle and 6
        // voice; any other value sends the typed text.
        switch (arg) {
          case 0: {
            groupActivity.attachPanel.setVisibility(View.GONE);
            Intent pickIntent = new Intent("android.intent.action.GET_CONTENT");
            pickIntent.setType("image/*");
            // 311 (album) and 312 (camera) are the codes GroupActivity's result handler checks.
            groupActivity.startActivityForResult(pickIntent, 311);
            break;
          }
          case 1: {
            groupActivity.attachPanel.setVisibility(View.GONE);
            try {
              // Any exception while building the file or URI, or while launching the camera, lands
              // in the catch and shows a toast instead.
              java.io.File dir = CaptureProvider.getCaptureDir(groupActivity);
              // A timestamped name gives each capture its own file. cameraFile and cameraUri are
              // stored on the activity so they outlive this click.
              groupActivity.cameraFile = new java.io.File(dir, "group_" + System.currentTimeMillis() + ".jpg");
              groupActivity.cameraUri = CaptureProvider.getCaptureUri(groupActivity, groupActivity.cameraFile);
              Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
              // "output" is the extra name camera apps read as the target URI for the full-size
              // image.
              captureIntent.putExtra("output", groupActivity.cameraUri);
              groupActivity.startActivityForResult(captureIntent, 312);
            } catch (Exception ignored) {
              AppUtil.showToast(groupActivity, "\u6ca1\u6709\u53ef\u7528\u7684\u76f8\u673a\u5e94\u7528");
            }
            break;
          }
          case 2:
            groupActivity.finish();
            break;
          case 3:
            groupActivity.startActivity(new Intent(groupActivity, LoginActivity.class));
            break;
          case 4:
            groupActivity.hideScrollHint();
            if (groupActivity.scrollView != null && groupActivity.messageContainer != null) {
              groupActivity.scrollView.post(new GroupChatTask(groupActivity, 4));
            }
            break;
          case 5:
            groupActivity.attachPanel.setVisibility(groupActivity.attachPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            break;
          case 6:
            groupActivity.startVoiceInput();
            break;
          default:
            groupActivity.sendText();
            break;
        }
        break;
      }
      default: {
        // Every mode not handled above, including 5, lands here, so activity must be a
        // PinActivity.
        PinActivity pinActivity = (PinActivity) activity;
        int i = arg;
        // Non-positive ids get no dialog. The negative button has no listener and only dismisses;
        // the positive button passes the id to ConfirmDeleteClickListener with mode 2.
        if (i > 0) {
          new AlertDialog.Builder(pinActivity).setTitle("\u53d6\u6d88\u8fd9\u6761\u7f6e\u9876\uff1f").setMessage("\u53d6\u6d88\u540e\u4e0d\u518d\u5c55\u793a\u5728\u7f6e\u9876\u4f4d\uff0c\u7533\u8bf7\u8bb0\u5f55\u4f1a\u4fdd\u7559\uff0c\u53ef\u4ee5\u518d\u63d0\u4ea4\u65b0\u7684\u3002").setNegativeButton("\u518d\u60f3\u60f3", null).setPositiveButton("\u53d6\u6d88\u7f6e\u9876", new ConfirmDeleteClickListener(pinActivity, i, 2)).show();
        }
        break;
      }
    }
  }
}
