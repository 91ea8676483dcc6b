/*
 * Applies one page of community search results to a CommunityActivity and redraws its result list.
 * run copies the task's page, the match total and the region-lock flag onto the activity, and
 * updates the quota from meta. It then appends the page's items to activity.results, clearing the
 * list first on page 1 so that later pages accumulate. It rebuilds resultContainer from the whole
 * accumulated list: an empty list gives a region notice or a not-found message, otherwise each
 * result gets a clickable card. Finally it shows or hides load-more by comparing the list size
 * with the match total.
 */
package com.almevan.app;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommunitySearchResultsUpdater implements Runnable {
   public final ActivityActionTask holder;
   public final int pageSize;
   /**
    * When this is true and nothing matched, run shows the region-not-open notice instead of a
    * not-found message.
    */
   public final boolean regionLocked;
   /**
    * Optional response metadata; only "remaining" is read, and -1 is passed to updateQuota when
    * that key is absent.
    */
   public final JSONObject meta;
   public final JSONArray items;

   public CommunitySearchResultsUpdater(ActivityActionTask holder, int pageSize, boolean regionLocked, JSONObject meta, JSONArray items) {
      this.holder = holder;
      this.pageSize = pageSize;
      this.regionLocked = regionLocked;
      this.meta = meta;
      this.items = items;
   }

   @Override
   public final void run() {
      ActivityActionTask task = this.holder;
      CommunityActivity activity = (CommunityActivity)task.activity;
      // searching is cleared before any early return, so every path through run leaves it false.
      activity.searching = false;
      // enabled is never reassigned; it only supplies true to setSingleLine and setClickable for
      // each card.
      boolean enabled = true;
      int i = task.page;
      activity.page = i;
      // The match total is kept in activity.mode and compared against the result count at the end.
      activity.mode = this.pageSize;
      activity.ready = this.regionLocked;
      JSONObject meta = this.meta;
      if (meta != null) {
         activity.updateQuota(meta.optInt("remaining", -1));
      }

      // The first page replaces the previous results.
      if (i == 1) {
         activity.results.clear();
      }

      JSONArray array = this.items;
      JSONObject item;
      // optJSONObject returns null for null or non-object entries, so those are skipped; a null
      // items array adds nothing, but the existing list is still redrawn.
      if (array != null) {
         for(i = 0; i < array.length(); ++i) {
            item = array.optJSONObject(i);
            if (item != null) {
               activity.results.add(item);
            }
         }
      }

      ArrayList results = activity.results;
      // The container is rebuilt from scratch, so after page 2 it shows page 1's cards again,
      // followed by the new ones.
      activity.resultContainer.removeAllViews();
      View panel = activity.resultsFooter;
      if (panel != null) {
         // The footer shows whether or not there are results.
         panel.setVisibility(View.VISIBLE);
      }

      if (results.isEmpty()) {
         // ready holds the regionLocked value set above; this branch returns before any cards are
         // added.
         if (activity.ready) {
            activity.searchStatusText.setText("该区域暂未开放");
            activity.searchStatusText.setTextColor(-12237477);
            TextView notice = AppUtil.createTextView(activity, "目前只开放江苏、上海地区，其他区域陆续开放", 11.5F, -7697767, false);
            notice.setPadding(0, AppUtil.dp(activity, 6), 0, AppUtil.dp(activity, 6));
            activity.resultContainer.addView(notice);
            panel = activity.loadMoreButton;
            if (panel != null) {
               panel.setVisibility(View.GONE);
            }

            return;
         } else {
            activity.searchStatusText.setTextColor(-7697767);
            TextView statusView = activity.searchStatusText;
            StringBuilder builder;
            CharSequence status;
            // query is read without a null check, so it must be non-null here; an empty query
            // falls back to the generic message.
            if (activity.query.length() > 0) {
               builder = new StringBuilder("没找到「");
               builder.append(activity.query);
               builder.append("」，换个关键词，或点上方「上报」");
               status = builder.toString();
            } else {
               status = "没找到相关小区，换个关键词试试";
            }

            statusView.setText(status);
            // Unlike the region branch, this has no null check, so loadMoreButton must exist
            // whenever nothing matched.
            activity.loadMoreButton.setVisibility(View.GONE);
            return;
         }
      } else {
         TextView statusView = activity.searchStatusText;
         StringBuilder builder;
         CharSequence status;
         if (activity.query.length() > 0) {
            builder = new StringBuilder("「");
            builder.append(activity.query);
            builder.append("」的搜索结果");
            status = builder.toString();
         } else {
            status = "搜索结果";
         }

         statusView.setText(status);
         i = 0;

         while(i < results.size()) {
            item = (JSONObject)results.get(i);
            LinearLayout card = AppUtil.createVerticalLayout(activity);
            card.setBackground(AppUtil.roundedDrawable(activity, -1, 14));
            AppUtil.setPaddingDp(card, activity, 16, 13, 16, 13);
            LinearLayout header = AppUtil.createHorizontalLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView nameView = AppUtil.createTextView(activity, item.optString("name", ""), 14.5F, -12237477, true);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            header.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1.0F));
            header.addView(AppUtil.createTextView(activity, "认证 ›", 12.5F, -16022336, true));
            card.addView(header);
            StringBuilder address = new StringBuilder();
            // Missing keys become empty strings and the street address is trimmed, so a
            // whitespace-only address is dropped by the join below.
            String[] parts = new String[]{item.optString("province", ""), item.optString("city", ""), item.optString("district", ""), item.optString("address", "").trim()};

            // Join the non-empty address parts.
            int k;
            // Example: an empty province, a city "A", a district "B" and an empty address give "A
            // · B"; if all four are empty, the placeholder text is used.
            for(k = 0; k < 4; ++k) {
               String part = parts[k];
               if (part.length() != 0) {
                  if (address.length() > 0) {
                     address.append(" · ");
                  }

                  address.append(part);
               }
            }

            String addressText;
            if (address.length() > 0) {
               addressText = address.toString();
            } else {
               addressText = "地址待补充";
            }

            TextView addressView = AppUtil.createTextView(activity, addressText, 11.5F, -7697767, false);
            addressView.setSingleLine(enabled);
            addressView.setEllipsize(TextUtils.TruncateAt.END);
            addressView.setPadding(0, AppUtil.dp(activity, 4), 0, 0);
            card.addView(addressView);
            card.setClickable(enabled);
            // Each listener gets the same JSONObject that is held in results, plus the constant 1.
            card.setOnClickListener(new CommunityClickListener(activity, item, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = AppUtil.dp(activity, 9);
            activity.resultContainer.addView(card, params);
            ++i;
         }

         // Hide "load more" once every match has been shown.
         panel = activity.loadMoreButton;
         // results holds every page loaded so far, so this compares the running total with the
         // match total. With mode 20, 20 results hide the button and 15 show it.
         if (results.size() >= activity.mode) {
            // 8 and 0 are View.GONE and View.VISIBLE, passed to setVisibility below.
            i = 8;
         } else {
            i = 0;
         }

         panel.setVisibility(i);
      }
   }
}
