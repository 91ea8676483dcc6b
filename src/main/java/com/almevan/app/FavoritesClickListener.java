/*
 * Maps a click on a favorites screen view to one action, by the code fixed at construction. Code 0
 * reloads the data, 1 opens the visibility rules screen, 2 opens a document screen for the
 * publishing rules, and any other code closes the activity.
 */
package com.almevan.app;

import android.content.Intent;
import android.view.View;

public class FavoritesClickListener implements View.OnClickListener {
    public final int action;
    public final FavoritesActivity activity;

    public FavoritesClickListener(FavoritesActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int loadType;
        switch (action) {
            case 0:
                loadType = FavoritesActivity.NONE;
                this.activity.loadData(false);
                break;
            case 1:
                this.activity.startActivity(new Intent(this.activity, VisibilityRulesActivity.class));
                break;
            case 2:
                loadType = FavoritesActivity.NONE;
                this.activity.getClass();
                // The document screen gets its title, the server path of the document and a header
                // line through intent extras.
                Intent intent = new Intent(this.activity, DocActivity.class);
                intent.putExtra("title", "发布商品准则");
                intent.putExtra("path", "/api/docs/publish-rules");
                intent.putExtra("eyebrow", "归仓·邻里闲置 · 发布规则");
                this.activity.startActivity(intent);
                break;
            default:
                this.activity.finish();
                break;
        }
    }
}
