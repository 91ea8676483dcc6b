/*
 * Applies the result of a help-page data load to HelpActivity. An unverified result only shows the
 * verify prompt. Otherwise it hides the verify container, fills in the community name and member
 * stats, and picks one pinned entry for the pinned card. The first present entry wins, checked in
 * this order: a pinned item, a pinned notice, a pinned message. Host fields record which one was
 * used. It then starts follow-up background work, and on the first run for the activity it also
 * loads the chat and another HelpDataLoader.
 */
package com.almevan.app;

import android.view.View;

import org.json.JSONObject;

public final class HelpDataUpdater implements Runnable {
    public final JSONObject community;
    public final JSONObject pinnedItem;
    public final JSONObject pinnedMessage;
    public final JSONObject pinnedNotice;
    public final HelpDataLoader loader;
    public final boolean verified;

    public HelpDataUpdater(HelpDataLoader loader, boolean verified, JSONObject community, JSONObject pinnedItem, JSONObject pinnedMessage, JSONObject pinnedNotice) {
        this.loader = loader;
        this.verified = verified;
        this.community = community;
        this.pinnedItem = pinnedItem;
        this.pinnedMessage = pinnedMessage;
        this.pinnedNotice = pinnedNotice;
    }

    @Override
    public final void run() {
        HelpActivity host = this.loader.activity;
        // An unverified result shows the prompt and leaves every other view as it was.
        if (!verified) {
            HelpActivity.showVerifyPrompt(host, true);
            return;
        }
        // This is reset here so that the check after loadChat only sees a prompt raised by that
        // call.
        host.needVerify = false;
        if (host.vContainer != null) {
            host.vContainer.setVisibility(View.GONE);
        }
        if (host.cardContainer != null) {
            host.cardContainer.setVisibility(View.VISIBLE);
        }
        JSONObject community = this.community;
        if (community != null) {
            String optString = community.optString("name", "");
            // An empty name leaves the status text and cachedText alone, but the title is still
            // set, to an empty string in that case.
            if (optString.length() > 0) {
                host.cachedText = optString;
                host.tvStatus.setText(optString);
                host.tvStatus.setTextColor(-15066598);
            }
            if (host.tvTitle != null) {
                host.tvTitle.setText(optString);
            }
            // loadCounter stores the member count, which becomes the registered figure in the
            // stats line; the online figure is always shown as 0.
            host.loadCounter = community.optInt("members", 0);
            if (host.statsView != null) {
                host.statsView.setText("注册 " + host.loadCounter + " · 在线 0");
            }
            String optString2 = community.optString("address", "");
            if (optString2.length() == 0) {
                optString2 = community.optString("district", "");
            }
            int optInt = community.optInt("members", 0);
            int optInt2 = community.optInt("members", 0);
            if (optInt > 0) {
                optString2.getClass();
            }
            if (host.statsView != null) {
                host.statsView.setText("注册 " + optInt2 + " · 在线 0");
            }
            community.optInt("no", community.optInt("id", 0));
            host.chatActive.setText("看看邻居在聊什么");
        }
        // Without a community, the status shows the name cached by an earlier run, or the
        // activity's default name if nothing was cached.
        if (community == null && host.tvStatus != null) {
            if (host.cachedText.length() > 0) {
                host.tvStatus.setText(host.cachedText);
            } else {
                host.showDefaultName();
            }
        }
        if (host.ncCard != null) {
            // All pinned-entry state is reset first so that nothing from an earlier run carries
            // over. After the pick below, at most one source has set its fields.
            host.messagesLoaded = false;
            host.listLoaded = false;
            host.lastName = "";
            host.pageIndex = 0;
            host.pageSize = 0;
            JSONObject obj = this.pinnedItem;
            String str = "";
            String hint = "";
            // Pinned item first, then a pinned notice, then a pinned message
            if (obj != null && obj.optInt("id", 0) > 0) {
                str = obj.optString("title", "");
                host.pageIndex = obj.optInt("id", 0);
            } else {
                JSONObject obj2 = this.pinnedNotice;
                if (obj2 != null && obj2.optString("title", "").trim().length() > 0) {
                    str = obj2.optString("title", "");
                    host.lastName = obj2.optString("reason", "");
                    host.listLoaded = true;
                } else {
                    JSONObject obj3 = this.pinnedMessage;
                    if (obj3 != null) {
                        str = obj3.optString("body", "");
                        host.pageSize = obj3.optInt("id", 0);
                        host.messagesLoaded = true;
                    }
                }
            }
            // A blank chosen text, including a present message with an empty body, shows the
            // empty-pin state and makes the card unclickable.
            if (str.trim().length() <= 0) {
                host.cachedBody = "";
                host.pinnedName.setText("本小区暂无置顶");
                host.pinnedName.setTextColor(-855638017);
                host.ncCard.setClickable(false);
                host.ncCard.setVisibility(View.VISIBLE);
                host.pinnedName.setClickable(false);
                host.ncAddr.setClickable(false);
                if (host.pinRow != null) {
                    host.pinRow.setClickable(false);
                }
                hint = "管理员发布置顶后会显示在这里";
            } else {
                host.cachedBody = str.trim();
                host.pinnedName.setText(host.cachedBody);
                host.pinnedName.setTextColor(-1);
                // The hint comes from the same source as the text: the item's description or a
                // default line, the notice's reason, or a fixed line for a message.
                if (obj != null && host.pageIndex > 0) {
                    hint = obj.optString("description", "");
                    if (hint.length() == 0) {
                        hint = "点击查看这件闲置的详情";
                    }
                } else if (host.listLoaded) {
                    hint = host.lastName;
                } else if (host.messagesLoaded) {
                    hint = "点击进入留言板查看完整内容";
                }
                // Only the card itself takes clicks here; the name, address and pin row stay
                // unclickable.
                host.ncCard.setClickable(true);
                host.pinnedName.setClickable(false);
                host.ncAddr.setClickable(false);
                if (host.pinRow != null) {
                    host.pinRow.setClickable(false);
                }
            }
            if (host.ncAddr != null) {
                host.ncAddr.setText(hint.trim());
                // The hint line is hidden when it is blank, so the empty row takes no space.
                host.ncAddr.setVisibility(hint.trim().length() > 0 ? View.VISIBLE : View.GONE);
            }
            host.ncCard.setVisibility(View.VISIBLE);
        }
        if (community != null) {
            int optInt3 = community.optInt("id", 0);
            // Only a positive id starts the task with code 11; a missing id reads as 0 and starts
            // nothing.
            if (optInt3 > 0) {
                new Thread(new ActivityActionTask(optInt3, 11, host)).start();
            }
        }
        if (community != null) {
            community.optInt("id", 0);
        }
        // pendingRefresh lets this block run once per activity. The HelpDataLoader reload is
        // skipped if loadChat raised the verify prompt.
        if (!host.pendingRefresh) {
            host.pendingRefresh = true;
            host.loadChat();
            if (host.needVerify) {
                return;
            }
            new Thread(new HelpDataLoader(host, 0)).start();
        }
    }
}
