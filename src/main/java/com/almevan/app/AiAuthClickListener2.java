/*
 * Handles every click on the AI authorization screen, choosing the behavior from the action code
 * given at construction and reading and writing the host activity's fields directly. Action 4
 * clears the content area and builds a creation form in it. That form's button is wired to action
 * 6, which reaches the default branch: it checks the name, builds a JSON request from the chosen
 * scope level and expiry, and hands it to a new thread. Actions 0, 1, 2 and 5 delegate to host
 * methods, and action 3 asks for confirmation before revoking.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiAuthClickListener2 implements View.OnClickListener {

    /**
     * Fixed at construction: 0 copy, 1 and 2 back handling, 3 revoke-all prompt, 4 open the form,
     * 5 reload, and any other value create.
     */
    public final int action;
    public final AiAuthActivity activity;

    public AiAuthClickListener2(AiAuthActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: { // copy
                AiAuthActivity.copyCredential(activity);
                break;
            }
            case 1: { // back
                AiAuthActivity host = activity;
                host.confirmBackIfPicking();
                break;
            }
            // Unlike action 1, this goes straight to the activity's normal back handling with no
            // picking check.
            case 2: {
                activity.onBackPressed();
                break;
            }
            case 3: { // revoke all
                AiAuthActivity host = activity;
                int count = host.usedCount;
                // With nothing active there is nothing to revoke, so zero or negative counts end
                // here without a dialog.
                if (count <= 0) {
                    break;
                }
                AlertDialog.Builder b = new AlertDialog.Builder(host);
                b.setTitle("撤销全部授权？");
                b.setMessage("当前有 " + count + " 个有效授权，撤销后全部立即失效。");
                b.setNegativeButton("取消", null);
                // The confirm button uses the other listener class with its own action 3; this
                // branch only shows the prompt.
                b.setPositiveButton("全部撤销", new AiAuthClickListener(host, 3));
                AlertDialog dlg = b.show();
                // The dialog is already showing by now, so a failure while restyling its button is
                // swallowed and the dialog still works.
                try {
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(0xFFFF3B30);
                } catch (Throwable e) {
                    // ignore styling failures
                }
                break;
            }
            case 4: { // show the new-credential form
                AiAuthActivity host = activity;
                // Refuse to open the form once the active count reaches the limit. For example,
                // maxCount 5 with usedCount 5 shows the toast and leaves the current content
                // untouched.
                if (host.usedCount >= host.maxCount) {
                    UiHelper.showToast(host,
                            "最多 " + host.maxCount + " 个有效凭据，请先撤销旧的");
                    break;
                }
                // Flag form mode and reset the choices to scope level 0 and 30 days, so every
                // opening of the form starts from the same defaults. The old content is removed
                // before the form is added.
                host.scopePicking = true;
                host.titleView.setText("新建 AI 授权");
                host.revokeAllButton.setVisibility(View.GONE);
                host.contentLayout.removeAllViews();
                host.selectedScope = 0;
                host.selectedDays = 30;

                host.contentLayout.addView(host.createSectionLabel("给谁用", true));
                ViewGroup nbox = UiHelper.createCardLayout(host, 16);
                LinearLayout nameRow = UiHelper.createHorizontalLayout(host);
                nameRow.setGravity(Gravity.CENTER_VERTICAL);
                nameRow.setMinimumHeight(UiHelper.dp(host, 44));
                host.inputField = new EditText(host);
                host.inputField.setHint("例如 ChatGPT、Claude、你自己的助手");
                host.inputField.setHintTextColor(0xFF8A8A99);
                host.inputField.setTextColor(0xFF45455B);
                host.inputField.setTextSize(14);
                host.inputField.setSingleLine(true);
                // The 20-character LengthFilter matches the "0 / 20" counter label, and that label
                // is handed to the text watcher below.
                host.inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                host.inputField.setBackground(null);
                UiHelper.setPaddingDp(host.inputField, host, 0, 0, 0, 0);
                // Width 0 with weight 1 lets the field take all the space the counter leaves. In
                // these params -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
                nameRow.addView(host.inputField, new LinearLayout.LayoutParams(0, -2, 1));
                final TextView nCount = UiHelper.createTextView(host, "0 / 20", 11.5f, 0xFF8A8A99, false);
                nCount.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams npl = new LinearLayout.LayoutParams(-2, -2);
                npl.leftMargin = UiHelper.dp(host, 8);
                nameRow.addView(nCount, npl);
                nbox.addView(nameRow, new LinearLayout.LayoutParams(-1, -2));
                // The focus listener receives the whole card rather than the field as its target.
                host.inputField.setOnFocusChangeListener(new FocusHighlightListener(host, nbox, 0));
                host.inputField.addTextChangedListener(new MultiTextWatcher(nCount, 0));
                host.contentLayout.addView(nbox);

                host.contentLayout.addView(host.createSectionLabel("权限", false));
                // The container is assigned to the host before renderScopeOptions runs, because
                // that method takes no arguments and works only from host state.
                host.scopeContainer = UiHelper.createVerticalLayout(host);
                host.renderScopeOptions();
                host.contentLayout.addView(host.scopeContainer);
                host.scopeHint = UiHelper.createTextView(host,
                        "已开启写权限：AI 可以发布商品、改价、下架、代你发消息，请只授权给你信任的工具",
                        12, 0xFFFF3B30, true);
                host.scopeHint.setLineSpacing(UiHelper.dp(host, 2), 1.0f);
                host.scopeHint.setBackground(UiHelper.roundedDrawable(host, 0xFFFDECEC, 10));
                UiHelper.setPaddingDp(host.scopeHint, host, 10, 8, 10, 8);
                // The write-permission warning is created hidden but already added to the layout,
                // so it can appear in place under the scope options without rebuilding the form.
                host.scopeHint.setVisibility(View.GONE);
                LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
                hp.topMargin = UiHelper.dp(host, 12);
                host.contentLayout.addView(host.scopeHint, hp);

                host.contentLayout.addView(host.createSectionLabel("多久失效", false));
                ViewGroup ebox = UiHelper.createCardLayout(host, 16);
                LinearLayout erow = UiHelper.createHorizontalLayout(host);
                erow.setGravity(Gravity.CENTER_VERTICAL);
                // addExpiryChoices receives this row, so the expiry options are placed inside the
                // card.
                host.addExpiryChoices(erow);
                ebox.addView(erow);
                host.contentLayout.addView(ebox);

                TextView tip = UiHelper.createTextView(host, "凭证只保存在你的账号下，创建后明文只显示一次。",
                        11.5f, 0xFF8A8A99, false);
                tip.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
                tp.topMargin = UiHelper.dp(host, 14);
                host.contentLayout.addView(tip, tp);

                host.createButton = UiHelper.createPrimaryButton(host, "创建授权");
                // No case handles 6, so this button lands in the default branch, which submits the
                // form.
                host.createButton.setOnClickListener(new AiAuthClickListener2(host, 6));
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
                cp.topMargin = UiHelper.dp(host, 16);
                host.contentLayout.addView(host.createButton, cp);
                break;
            }
            case 5: { // reload
                AiAuthActivity host = activity;
                host.loadCredentials();
                break;
            }
            default: { // create
                AiAuthActivity host = activity;
                // ready works as an in-flight guard. Once it is set below, further taps return
                // here, so repeated taps send only one create request.
                if (host.ready) return;
                // A missing field counts as an empty name, which the next check rejects.
                String name = host.inputField == null ? "" :
                        host.inputField.getText().toString().trim();
                if (name.length() == 0) {
                    UiHelper.showToast(host, "给这个授权起个名字，好分清是给哪个 AI 用的");
                    return;
                }
                // Set the guard and dim the button before building the request, so the tap shows
                // its effect at once.
                host.ready = true;
                if (host.createButton != null) {
                    host.createButton.setText("创建中…");
                    host.createButton.setAlpha(0.6f);
                }
                JSONObject body = new JSONObject();
                try {
                    body.put("name", name);
                    JSONArray scopes = new JSONArray();
                    JSONArray baseScopes = host.presetList;
                    String[] defaultScopes = {"account:read", "posts:read", "messages:read"};
                    ArrayList<String> readScopes = new ArrayList<>();
                    // Empty or non-string entries come back from optString as "" and are skipped.
                    if (baseScopes != null) {
                        for (int i = 0; i < baseScopes.length(); i++) {
                            String scope = baseScopes.optString(i, "");
                            if (scope.length() > 0) {
                                readScopes.add(scope);
                            }
                        }
                    }
                    // 服务端未给出可用的读权限时使用默认读权限
                    if (readScopes.isEmpty()) {
                        for (String scope : defaultScopes) {
                            readScopes.add(scope);
                        }
                    }
                    for (String scope : readScopes) {
                        scopes.put(scope);
                    }
                    // Scope levels add up. Level 1 adds posts:write, and level 2 adds both write
                    // scopes. For example, level 2 with no preset list sends account:read,
                    // posts:read, messages:read, posts:write and messages:write.
                    if (host.selectedScope >= 1) {
                        scopes.put("posts:write");
                    }
                    if (host.selectedScope >= 2) {
                        scopes.put("messages:write");
                    }
                    body.put("scopes", scopes);
                    // This is 30 unless the expiry choice changed it after the form opened.
                    body.put("expires_days", host.selectedDays);
                } catch (Exception e) {
                    // body stays partially filled
                }
                // The request runs off the click thread. UiTask2 receives the host and the body
                // along with its own action 3.
                Thread thread = new Thread(new UiTask2(host, body, 3));
                thread.start();
                break;
            }
        }
    }
}
