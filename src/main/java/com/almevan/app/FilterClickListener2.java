/*
 * Handles FilterActivity's buttons by mode. Mode 0 clears the four filter keys and rebuilds the
 * filters, mode 1 returns the selections to the caller as extras, and other modes close without a
 * result.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

import java.util.HashMap;

public final class FilterClickListener2 implements View.OnClickListener {
	public final int mode;
	public final FilterActivity activity;
	public FilterClickListener2(FilterActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	@Override
	public final void onClick(View view) {
		int mode = this.mode;
		String empty = "";
		FilterActivity activity = this.activity;
		switch (mode) {
			case 0: {
				HashMap selections = activity.selections;
				// Keys are set to empty strings, not removed. Mode 1 also turns a missing key into
				// an empty string, so both paths leave the same values.
				selections.put("free", empty);
				selections.put("condition", empty);
				selections.put("price_max", empty);
				selections.put("sort", empty);
				activity.buildFilters();
				return;
			}
			case 1: {
				Intent intent = new Intent();
				HashMap selections = activity.selections;
				String string = (String) selections.get("free");
				if (string == null) {
					string = empty;
				}
				intent.putExtra("free", string);
				string = (String) selections.get("condition");
				if (string == null) {
					string = empty;
				}
				intent.putExtra("condition", string);
				String string2 = (String) selections.get("price_max");
				if (string2 == null) {
					string2 = empty;
				}
				intent.putExtra("price_max", string2);
				String string3 = (String) selections.get("sort");
				if (string3 != null) {
					empty = string3;
				}
				intent.putExtra("sort", empty);
				// -1 is Activity.RESULT_OK; every extra is a non-null string, empty when no choice
				// was made.
				activity.setResult(-1, intent);
				activity.finish();
				return;
			}
			default: {
				activity.finish();
				return;
			}
		}
	}
}
