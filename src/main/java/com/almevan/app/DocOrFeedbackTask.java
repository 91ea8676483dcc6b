/*
 * Does one of two network jobs, chosen by the mode its constructor sets. Mode 0 loads a document
 * for DocActivity, either from path or, when path is empty and key is "third_party", from that
 * list inside /api/rules agreements. It then passes title, version, effective date and content to
 * the UI thread through ActionRunnable3. Mode 1 posts recycle price feedback for
 * RecycleBoardActivity's region and reports the outcome through that activity's handler.
 */
package com.almevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DocOrFeedbackTask implements Runnable {
    /**
     * The fields are loosely typed so both modes can share them. In mode 1, path holds the
     * category, key holds the price text, unitView and noteView hold plain strings, and container
     * holds the dialog.
     */
    public final int mode; public final Activity activity; public final String path; public final String key; public final Object unitView; public final Object noteView; public final KeyEvent.Callback container; public final Object label;

    public DocOrFeedbackTask(DocActivity activity, String path, String key, TextView unit, TextView note, LinearLayout sheet, TextView submit) {
        this.mode = 0; this.activity = activity; this.path = path; this.key = key; this.unitView = unit; this.noteView = note; this.container = sheet; this.label = submit;
    }

    public DocOrFeedbackTask(RecycleBoardActivity activity, String category, String price, String unit, String note, SubmitMorphButton submit, AlertDialog dialog) {
        this.mode = 1; this.activity = activity; this.path = category; this.key = price; this.unitView = unit; this.noteView = note; this.label = submit; this.container = dialog;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                DocActivity host = (DocActivity) activity;
                String title = "";
                String version = "";
                String effective = "";
                // This failure text stays as content if a request throws, or if path is empty and
                // key is not "third_party".
                CharSequence content = "内容加载失败，请检查网络后重试";
                try {
                    if (path != null && path.length() > 0) {
                        JSONObject data = ApiClient.getInstance(host).get(path, null);
                        title = data.optString("title", "");
                        version = data.optString("version", "");
                        effective = data.optString("effective_at", "");
                        content = AppUtil.buildRichText(data);
                    } else if ("third_party".equals(key)) {
                        JSONObject rules = ApiClient.getInstance(host).get("/api/rules", null);
                        JSONObject agreements = rules.optJSONObject("agreements");
                        // A missing agreements object or list leaves thirdParty null, and the loop
                        // condition then ends the loop at once.
                        JSONArray thirdParty = agreements != null ? agreements.optJSONArray(key) : null;
                        StringBuilder text = new StringBuilder();
                        for (int i = 0; thirdParty != null && i < thirdParty.length(); i++) {
                            String item = thirdParty.optString(i, "");
                            if (item.length() > 0) {
                                // Non-empty items are joined by blank lines and the trim drops the
                                // last separator, so ["A", "", "B"] becomes "A\n\nB".
                                text.append(item).append("\n\n");
                            }
                        }
                        String trimed = text.toString().trim();
                        SpannableStringBuilder rich = new SpannableStringBuilder();
                        if (trimed != null && trimed.length() > 0) {
                            AppUtil.appendParagraph(rich, trimed, false);
                        }
                        // In this branch an empty list yields empty rich text rather than the
                        // failure message.
                        content = rich;
                    }
                } catch (Exception ignored) {
                }
                // Reached on every mode 0 run, including after an exception, so the UI always
                // receives the four values.
                host.runOnUiThread(new ActionRunnable3(this, title, version, effective, content, 0));
                break;
            }
            default: {
                RecycleBoardActivity host = (RecycleBoardActivity) activity;
                Handler handler = host.handler;
                try {
                    JSONObject body = new JSONObject();
                    body.put("region_id", host.regionId);
                    body.put("category", path);
                    // A blank or non-numeric price makes parseDouble throw, and the catch below
                    // then reports it as a failure before anything is posted.
                    body.put("price", Double.parseDouble(key));
                    body.put("unit", unitView);
                    body.put("note", noteView);
                    JSONObject data = ApiClient.getInstance(host).post("/api/recycle/feedback", body);
                    // Success goes to the handler as UiTask3 21 and any failure as 22.
                    handler.post(new UiTask3(this, data, 21));
                } catch (Throwable exception) {
                    // The error is logged under the submit tag before the failure result is
                    // posted.
                    AppUtil.reportError("RecycleBoardActivity#submit", exception);
                    handler.post(new UiTask3(this, exception, 22));
                }
                break;
            }
        }
    }
}
