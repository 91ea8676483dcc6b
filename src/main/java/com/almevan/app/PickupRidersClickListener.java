/*
 * Dispatches clicks on the pickup riders screen by the code fixed at construction. Code 0 opens
 * the community screen, 1 reloads the riders with argument 0 and 2 closes the activity. Code 3
 * swaps the collapsed search bar for the input bar, 4 and 5 both reset the search, and any other
 * code starts a search.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class PickupRidersClickListener implements View.OnClickListener {
    public final int action;
    public final PickupRidersActivity activity;

    public PickupRidersClickListener(PickupRidersActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int loadType;
        switch (action) {
            case 0:
                this.activity.startActivity(new Intent(this.activity, CommunityActivity.class));
                break;
            case 1:
                loadType = PickupRidersActivity.DEFAULT_MODE;
                this.activity.loadRiders(0);
                break;
            case 2:
                this.activity.finish();
                break;
            case 3:
                this.activity.searchBar.setVisibility(View.GONE);
                this.activity.searchInputBar.setVisibility(View.VISIBLE);
                // The edit text must have focus before showSoftInput, which acts on the focused
                // view. Flag 1 asks for an implicit show, and any failure leaves the input bar
                // open without a keyboard.
                this.activity.searchEdit.requestFocus();
                try {
                    InputMethodManager imm = (InputMethodManager) this.activity.getSystemService("input_method");
                    if (imm != null) {
                        imm.showSoftInput(this.activity.searchEdit, 1);
                    }
                } catch (Exception ignored) {
                }
                break;
            case 4:
                PickupRidersActivity.resetSearch(this.activity);
                break;
            case 5:
                PickupRidersActivity.resetSearch(this.activity);
                break;
            default:
                PickupRidersActivity.startSearch(this.activity);
                break;
        }
    }
}
