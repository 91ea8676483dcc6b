/*
 * Click handler shared by many screens. mode picks the action, first holds the screen or task
 * object, and second holds the item the click refers to. Each case casts both to the types it
 * expects, so a mismatched pairing throws ClassCastException on click. Most cases stay on the main
 * thread and either open another screen with the item's id and title as extras, or put a pending
 * or failed item back into an input and redraw. Modes 7 and the default start work on a new
 * thread.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class MultiActionClickListener2 implements View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;

    public MultiActionClickListener2(final Object obj, final Object obj2, final int i) {
        this.mode = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void onClick(View view) {
        // mode selects which screen's click action runs
        switch (this.mode) {
            case 0: {
                AnnouncementActivity announcementActivity = (AnnouncementActivity) this.first;
                announcementActivity.announcement = (JSONObject) this.second;
                announcementActivity.renderDetail();
                // Shows the tapped announcement as the current detail and scrolls to the top, when
                // a scroll view exists.
                if (announcementActivity.scrollView != null) {
                    announcementActivity.scrollView.scrollTo(0, 0);
                }
                return;
            }
            case 1: {
                BoardActivity boardActivity = (BoardActivity) this.first;
                // second is a String[] whose element 0 is the draft text. List.remove matches
                // arrays by identity, so this must be the same array instance stored in
                // pendingItems.
                boardActivity.pendingItems.remove(this.second);
                if (boardActivity.composer != null) {
                    boardActivity.composer.setVisibility(View.VISIBLE);
                }
                if (boardActivity.input != null) {
                    // The removed item's text goes back into the composer with the cursor placed
                    // after its last character.
                    boardActivity.input.setText(((String[]) this.second)[0]);
                    boardActivity.input.setSelection(boardActivity.input.getText().length());
                }
                boardActivity.renderPosts();
                return;
            }
            case 2: {
                BoardActivity boardActivity2 = (BoardActivity) this.first;
                // This only asks for confirmation, and the id reaches ConfirmDeleteClickListener
                // mode 0 through the delete button. A post without an id passes 0.
                int optInt = ((JSONObject) this.second).optInt("id", 0);
                new AlertDialog.Builder(boardActivity2).setTitle("删除这条留言？").setMessage("删除后不再展示给邻居").setNegativeButton("取消", null).setPositiveButton("删除", new ConfirmDeleteClickListener(boardActivity2, optInt, 0)).show();
                return;
            }
            case 3: {
                BoardDetailActivity boardDetailActivity = (BoardDetailActivity) this.first;
                // Same pattern as mode 1, for replies on the detail screen, and the input also
                // takes focus.
                boardDetailActivity.pendingReplies.remove(this.second);
                boardDetailActivity.replyInput.setText(((String[]) this.second)[0]);
                boardDetailActivity.replyInput.setSelection(boardDetailActivity.replyInput.getText().length());
                boardDetailActivity.replyInput.requestFocus();
                boardDetailActivity.renderReplies();
                return;
            }
            case 4: {
                Context context = (ChatActivity) this.first;
                JSONObject post = (JSONObject) this.second;
                int postId = post.optInt("id", 0);
                // A shared post opens only when its id is positive; otherwise the tap does
                // nothing.
                if (postId > 0) {
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("id", postId);
                    intent.putExtra("title", post.optString("title", ""));
                    context.startActivity(intent);
                }
                return;
            }
            case 5: {
                ChatActivity chatActivity = (ChatActivity) this.first;
                String[] item = (String[]) this.second;
                // item[1] is the status line. A status starting with "发送失败" (send failed) marks a
                // failed message, which is resent as text at once. Any other pending item goes
                // back into the input and the messages are reloaded.
                boolean failed = item[1] != null && item[1].startsWith("发送失败");
                // The item is removed and the list redrawn before either branch, so the old entry
                // leaves the screen before any resend.
                chatActivity.pendingMessages.remove(item);
                chatActivity.renderQuickItems();
                if (failed) {
                    chatActivity.startBackgroundTask(item[0], "text");
                } else {
                    if (chatActivity.input != null) {
                        chatActivity.input.setText(item[0]);
                        chatActivity.input.setSelection(chatActivity.input.getText().length());
                    }
                    chatActivity.loadMessages();
                }
                return;
            }
            case 6: {
                Context context2 = (CommentsActivity) this.first;
                Intent intent2 = new Intent(context2, DetailActivity.class);
                JSONObject comment = (JSONObject) this.second;
                // Comments link to their post through post_id and post_title, and a missing
                // post_id is sent as 0.
                intent2.putExtra("id", comment.optInt("post_id", 0));
                intent2.putExtra("title", comment.optString("post_title", ""));
                context2.startActivity(intent2);
                return;
            }
            case 7: {
                DetailActivity detailActivity = (DetailActivity) this.first;
                TextView textView = (TextView) this.second;
                // Only positive post ids qualify. expanded is set before the thread starts, so it
                // works as a once-only guard and later taps do nothing. Meanwhile the label reads
                // "上架中…" (listing in progress).
                if (detailActivity.postId > 0 && !detailActivity.expanded) {
                    detailActivity.expanded = true;
                    textView.setText("上架中…");
                    new Thread(new MainThreadTask(detailActivity, textView, 21)).start();
                }
                return;
            }
            case 8: {
                GroupActivity groupActivity = (GroupActivity) this.first;
                String[] item2 = (String[]) this.second;
                // Same resend-or-edit logic as mode 5, applied to group messages.
                boolean failed2 = item2[1] != null && item2[1].startsWith("发送失败");
                groupActivity.pendingMessages.remove(item2);
                groupActivity.addReportItems();
                if (failed2) {
                    groupActivity.sendMessage(item2[0], "text");
                } else {
                    if (groupActivity.input != null) {
                        groupActivity.input.setText(item2[0]);
                        groupActivity.input.setSelection(groupActivity.input.getText().length());
                    }
                    groupActivity.loadGroup();
                }
                return;
            }
            case 9: {
                ArrayList<String> images = new ArrayList<>();
                // The preview gets a one-element list built from the tapped string.
                images.add((String) this.second);
                Context groupContext = (GroupActivity) this.first;
                Intent intent3 = new Intent(groupContext, ImagePreviewActivity.class);
                intent3.putStringArrayListExtra("images", images);
                groupContext.startActivity(intent3);
                return;
            }
            case 10: {
                HelpDetailActivity helpDetailActivity = (HelpDetailActivity) this.first;
                // Same draft-restore pattern as mode 1, for help replies.
                helpDetailActivity.helpItems.remove(this.second);
                if (helpDetailActivity.replyInput != null) {
                    helpDetailActivity.replyInput.setText(((String[]) this.second)[0]);
                    helpDetailActivity.replyInput.setSelection(helpDetailActivity.replyInput.getText().length());
                }
                HelpDetailActivity.renderItems(helpDetailActivity);
                return;
            }
            case 11: {
                Context historyContext = (HistoryActivity) this.first;
                Intent intent4 = new Intent(historyContext, DetailActivity.class);
                JSONObject entry = (JSONObject) this.second;
                intent4.putExtra("id", entry.optInt("id", 0));
                intent4.putExtra("title", entry.optString("title", ""));
                historyContext.startActivity(intent4);
                return;
            }
            case 12: {
                JSONObject market = (JSONObject) this.second;
                MainBannerUpdateTask mainBannerUpdateTask = (MainBannerUpdateTask) this.first;
                // The banner is marked opened before navigating. Label "notice" opens the
                // announcement screen with the banner id as a string and is_pinned true. Any other
                // label opens the pin notice with that label as pin_type.
                mainBannerUpdateTask.activity.bannerOpened = true;
                if ("notice".equals(mainBannerUpdateTask.label)) {
                    Intent intent5 = new Intent(mainBannerUpdateTask.activity, AnnouncementActivity.class);
                    intent5.putExtra("id", String.valueOf(mainBannerUpdateTask.data.optInt("id", 0)));
                    intent5.putExtra("is_pinned", true);
                    intent5.putExtra("title", mainBannerUpdateTask.title);
                    intent5.putExtra("summary", mainBannerUpdateTask.hint);
                    intent5.putExtra("time_text", mainBannerUpdateTask.status);
                    mainBannerUpdateTask.activity.startActivity(intent5);
                } else {
                    Intent intent6 = new Intent(mainBannerUpdateTask.activity, PinNoticeActivity.class);
                    intent6.putExtra("position_text", "首页置顶");
                    intent6.putExtra("pin_type", mainBannerUpdateTask.label);
                    intent6.putExtra("notice_id", String.valueOf(mainBannerUpdateTask.data.optInt("id", 0)));
                    intent6.putExtra("title", mainBannerUpdateTask.title);
                    intent6.putExtra("body", mainBannerUpdateTask.hint);
                    intent6.putExtra("time_text", mainBannerUpdateTask.status);
                    // Market extras are attached only for a market object with a positive id;
                    // otherwise the pin notice gets none of them.
                    if (market != null && market.optInt("id", 0) > 0) {
                        intent6.putExtra("market_id", market.optInt("id", 0));
                        intent6.putExtra("market_title", market.optString("title", ""));
                        intent6.putExtra("market_start", market.optString("start_at", ""));
                        intent6.putExtra("market_end", market.optString("end_at", ""));
                        intent6.putExtra("market_location", market.optString("location", ""));
                        intent6.putExtra("market_desc", market.optString("description", ""));
                        intent6.putExtra("market_capacity", market.optInt("capacity", 0));
                        intent6.putExtra("market_joined", market.optInt("joined", 0));
                        intent6.putExtra("market_is_joined", market.optBoolean("is_joined", false));
                    }
                    mainBannerUpdateTask.activity.startActivity(intent6);
                }
                return;
            }
            case 13: {
                Context messagesContext = (MessagesActivity) this.first;
                // Catching Throwable turns any failure to open the chat into a report plus a long
                // toast.
                try {
                    Intent intent7 = new Intent(messagesContext, ChatActivity.class);
                    intent7.putExtra("id", ((JSONObject) this.second).optInt("id", 0));
                    messagesContext.startActivity(intent7);
                } catch (Throwable th) {
                    AppUtil.reportError("MessagesActivity#openChat", th);
                    Toast.makeText(messagesContext, "打不开会话：" + AppUtil.describeError(th), Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 14: {
                Context neighborContext = (NeighborActivity) this.first;
                Intent intent8 = new Intent(neighborContext, DetailActivity.class);
                JSONObject post2 = (JSONObject) this.second;
                intent8.putExtra("id", post2.optInt("id", 0));
                intent8.putExtra("title", post2.optString("title", ""));
                neighborContext.startActivity(intent8);
                return;
            }
            case 15:
                PublishActivity.focusEditText((PublishActivity) this.first, (EditText) this.second);
                return;
            case 16: {
                String sortKey = (String) this.second;
                SearchActivity searchActivity = (SearchActivity) this.first;
                // Tapping the current sort field flips its direction, and tapping a different
                // field selects it ascending. For example, two taps on the same key leave it
                // ascending again.
                if (sortKey.equals(searchActivity.sortField)) {
                    searchActivity.sortAscending = !searchActivity.sortAscending;
                } else {
                    searchActivity.sortField = sortKey;
                    searchActivity.sortAscending = true;
                }
                searchActivity.renderSortBar();
                // The search reruns only when a keyword exists; with an empty keyword only the
                // sort bar is redrawn.
                if (searchActivity.keyword.length() > 0) {
                    SearchActivity.doSearch(searchActivity);
                }
                return;
            }
            case 17: {
                ActionRunnable5 actionRunnable5 = (ActionRunnable5) this.first;
                ((SearchActivity) ((DeferredUiTask) actionRunnable5.target).target).searchInput.setText((String) this.second);
                SearchActivity.doSearch((SearchActivity) ((DeferredUiTask) actionRunnable5.target).target);
                return;
            }
            case 18: {
                SearchActivity searchActivity2 = (SearchActivity) this.first;
                // Element 1 of this array holds the query text, unlike the other String[] items in
                // this class, which use element 0.
                searchActivity2.searchInput.setText(((String[]) this.second)[1]);
                searchActivity2.searchInput.setSelection(searchActivity2.searchInput.getText().length());
                SearchActivity.doSearch(searchActivity2);
                return;
            }
            default: {
                // The row is dimmed and the notice marked read locally before the server hears of
                // it, so the list redraws at once.
                view.setAlpha(0.62f);
                SysMsgActivity sysMsgActivity = (SysMsgActivity) this.first;
                JSONObject notice = (JSONObject) this.second;
                boolean wasRead = notice.optBoolean("read", false);
                try {
                    notice.put("read", true);
                } catch (Exception e) {
                }
                sysMsgActivity.renderList(sysMsgActivity.notices);
                // The unread count drops by one only when the notice was unread and the count is
                // positive. Tapping an already read notice, or tapping with a count of 0, leaves
                // it unchanged.
                if (!wasRead && sysMsgActivity.unreadCount > 0) {
                    sysMsgActivity.unreadCount = sysMsgActivity.unreadCount - 1;
                }
                int noticeId = notice.optInt("id", 0);
                // DeferredUiTask code 8 receives the id and the notice on a new thread; a notice
                // without an id passes 0.
                new Thread(new DeferredUiTask(sysMsgActivity, noticeId, notice, 8)).start();
                return;
            }
        }
    }
}
