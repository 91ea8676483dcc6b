/*
 * Validates and submits the recycling form shown in a dialog. After the price check, the status
 * view is turned into a progress button, and DocOrFeedbackTask is started on a new thread with the
 * form values, that button and the dialog.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public final class RecycleSubmitClickListener implements View.OnClickListener {
    public final RecycleBoardActivity activity;
    public final EditText priceInput;
    public final TextView statusView;
    public final Spinner categorySpinner;
    public final Spinner conditionSpinner;
    public final EditText remarkInput;
    public final AlertDialog dialog;

    public RecycleSubmitClickListener(final RecycleBoardActivity recycleBoardActivity, final EditText editText, final TextView textView, final Spinner spinner, final Spinner spinner2, final EditText editText2, final AlertDialog alertDialog) {
        this.activity = recycleBoardActivity;
        this.priceInput = editText;
        this.statusView = textView;
        this.categorySpinner = spinner;
        this.conditionSpinner = spinner2;
        this.remarkInput = editText2;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        String price = this.priceInput.getText().toString().trim();
        // Only an empty price is rejected here.
        if (price.length() == 0) {
            Toast.makeText(this.activity, "填一下价格", Toast.LENGTH_SHORT).show();
            return;
        }
        SubmitMorphButton morph = SubmitMorphButton.morph(this.statusView);
        // The category spinner's position indexes materialKeys, so its items must line up with
        // that array. condition is sent as the selected item's text, which becomes "null" when
        // nothing is selected, and the remark is trimmed.
        String str = RecycleBoardActivity.materialKeys[this.categorySpinner.getSelectedItemPosition()];
        new Thread(new DocOrFeedbackTask(this.activity, str, price, String.valueOf(this.conditionSpinner.getSelectedItem()), this.remarkInput.getText().toString().trim(), morph, this.dialog)).start();
    }
}
