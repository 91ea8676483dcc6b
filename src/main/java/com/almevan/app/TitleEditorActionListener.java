/*
 * Turns keyboard actions into a single submit on one of three screens, picked by mode. Each branch
 * decides which IME actions or Enter key events count. It calls the screen's static submit only
 * when there is no key event or the event is a key-down, so the paired key-up does not fire a
 * second time. Returning true marks the action as consumed; false leaves it to the default
 * handling.
 */
package com.almevan.app;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class TitleEditorActionListener implements TextView.OnEditorActionListener {

  public final int mode;
  public final Activity activity;

  public TitleEditorActionListener(Activity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    switch (mode) {
      case 0: {
        PersonalCenterActivity personalCenterActivity = (PersonalCenterActivity) activity;
        // Either IME_ACTION_DONE or an Enter key event counts, whether the key is pressed or
        // released.
        boolean isEnterEvent = actionId == EditorInfo.IME_ACTION_DONE
            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
        if (isEnterEvent) {
          // A key's up event is consumed without a second submit.
          if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            PersonalCenterActivity.submitNickname(personalCenterActivity);
          }
          // Consumed even on key-up, so the default editor handling does not act on the release.
          return true;
        }
        return false;
      }
      case 1: {
        PickupRidersActivity pickupRidersActivity = (PickupRidersActivity) activity;
        // Unlike the other modes, Enter counts here only on key-down, so an Enter key-up falls
        // through and returns false.
        boolean isEnterEvent = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
            && event.getAction() == KeyEvent.ACTION_DOWN);
        // Search, Done and Go from the soft keyboard all trigger the rider search.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
            || actionId == EditorInfo.IME_ACTION_DONE
            || actionId == EditorInfo.IME_ACTION_GO
            || isEnterEvent) {
          // A key's up event is consumed without a second search.
          if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            PickupRidersActivity.startSearch(pickupRidersActivity);
          }
          return true;
        }
        return false;
      }
      // Any mode other than 0 or 1 must be a SearchActivity, where only IME_ACTION_SEARCH or Enter
      // counts.
      default: {
        SearchActivity searchActivity = (SearchActivity) activity;
        boolean isEnterEvent = actionId == EditorInfo.IME_ACTION_SEARCH
            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
        if (isEnterEvent) {
          // A key's up event is consumed without a second search.
          if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            SearchActivity.doSearch(searchActivity);
          }
          return true;
        }
        // Other actions are not consumed, so the editor applies its default behavior.
        return false;
      }
    }
  }
}
