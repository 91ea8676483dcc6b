package cn.jpush.android.x;

import android.view.View;
import android.widget.EditText;

/** API 26 helper for password fields: keeps them out of autofill. */
public final class j {
    private j() {
    }

    public static void u(EditText editText) {
        editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }
}
