package com.almevan.app;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;

/**
 * A row of the rules list: opens RuleDetailActivity with the number, title and description the row
 * shows and the details array as JSON text (absent when the rule has none).
 */
public final class RuleClickListener implements View.OnClickListener {
    public final RulesActivity activity;
    public final String number;
    public final String title;
    public final String desc;
    public final JSONArray details;

    public RuleClickListener(RulesActivity activity, String number, String title, String desc, JSONArray details) {
        this.activity = activity;
        this.number = number;
        this.title = title;
        this.desc = desc;
        this.details = details;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(this.activity, RuleDetailActivity.class);
        intent.putExtra("index", this.number);
        intent.putExtra("title", this.title);
        intent.putExtra("desc", this.desc);
        if (this.details != null) {
            intent.putExtra("details", this.details.toString());
        }
        this.activity.startActivity(intent);
    }
}
