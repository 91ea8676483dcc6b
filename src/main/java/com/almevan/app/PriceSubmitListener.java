/*
 * Handles clicks on RecyclePriceActivity forms, chosen by mode. Mode 0 requires a non-empty
 * trimmed input and starts a new thread running UiTask3 with it. Any other mode checks a name
 * field and a phone field, then starts a thread running BackgroundTask with both. A failed check
 * shows a short toast and starts nothing.
 */
package com.almevan.app;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public final class PriceSubmitListener implements View.OnClickListener {
    public final int mode;
    public final RecyclePriceActivity activity;
    public final EditText input;
    public final EditText phone;

    public PriceSubmitListener(RecyclePriceActivity recyclePriceActivity, EditText editText, EditText editText2, int i) {
        this.mode = i;
        this.activity = recyclePriceActivity;
        this.input = editText;
        this.phone = editText2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                RecyclePriceActivity recyclePriceActivity = this.activity;
                String str = this.input.getText().toString().trim();
                if (str.length() != 0) {
                    // The work runs on a fresh Thread, so the click handler returns at once.
                    new Thread(new UiTask3(this, str, 24)).start();
                    return;
                } else {
                    Toast.makeText(recyclePriceActivity, "填一下价格", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                RecyclePriceActivity recyclePriceActivity2 = this.activity;
                String str2 = this.input.getText().toString().trim();
                String p = this.phone.getText().toString().trim();
                if (str2.length() == 0) {
                    Toast.makeText(recyclePriceActivity2, "填师傅姓名", Toast.LENGTH_SHORT).show();
                    return;
                } else if (p.length() < 5) {
                    Toast.makeText(recyclePriceActivity2, "填师傅电话", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    new Thread(new BackgroundTask((Object) this, (Object) str2, (Object) p, 23)).start();
                    return;
                }
        }
    }
}
