/*
 * Click handler for chat message actions, chosen by action: 0 previews text as a single image, 1
 * opens map navigation to coordinates held in text, and any other value copies text to the
 * clipboard.
 */
package com.almevan.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

/** 查看图片 / 打开位置 / 复制崩溃信息 */
public class MessageActionListener implements View.OnClickListener {
    public final ChatActivity activity;
    public final String text;
    public final int action;
    public MessageActionListener(ChatActivity activity, String text, int action) { this.action = action; this.activity = activity; this.text = text; }
    @Override public final void onClick(View v) {
        switch (action) {
            case 0: {
                ChatActivity a = this.activity;
                ArrayList<String> single = new ArrayList<String>();
                // The preview screen takes a list under "images", so the single entry is wrapped
                // in one.
                single.add(this.text);
                a.startActivity(new Intent(a, ImagePreviewActivity.class).putStringArrayListExtra("images", single));
                break;
            } case 1: {
                ChatActivity a = this.activity;
                try {
                    // text must hold two comma-separated numbers; for example, "31.2,121.4" passes
                    // 31.2 and 121.4 in that order, and text without a comma shows the format
                    // toast.
                    String[] p = this.text.split(",");
                    if (p.length < 2) { Toast.makeText(a, "位置格式不对", Toast.LENGTH_SHORT).show(); }
                    else {
                        // Any exception in this block, including a part that fails to parse as a
                        // double, shows the no-map-app toast.
                        AppUtil.openMapNavigation(this.activity, Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()), "我的位置", true);
                    }
                } catch (Exception e) { Toast.makeText(a, "没有可用的地图应用", Toast.LENGTH_SHORT).show(); }
                break;
            } default: {
                ChatActivity a = this.activity;
                String text = this.text;
                // Clipboard errors are swallowed, and the "copied" toast is shown in every case.
                try { ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE); if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("崩溃信息", text)); } catch (Throwable ignored) {}
                Toast.makeText(a, "已复制，发给管理员即可", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
