package cn.jpush.android.x;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** API 26 helpers: u keeps password fields out of autofill, v lets a one-line chip shrink its text to fit. */
public final class j {
    private j() {
    }

    public static void u(EditText editText) {
        editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }

    public static void v(TextView textView) {
        textView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
