package com.almevan.app;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * 回收价看板页的点击监听：0 弹出报价对话框，其余关闭页面。
 */
public final class RecycleBoardClickListener implements View.OnClickListener {
    /**
     * Mode 0 opens the price report dialog; any other mode closes the page.
     */
    public final int mode;
    public final RecycleBoardActivity activity;
    public RecycleBoardClickListener(RecycleBoardActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void onClick(View v) {
        switch (mode) {
            // An empty regionName is shown as "本区域". The price field accepts decimal numbers.
            // Units are per jin or per kilogram. The
            // submit button is a plain view, not a dialog button, so it does not close the dialog;
            // its listener receives the dialog and the inputs. It is attached after show().
            case 0 -> { RecycleBoardActivity a = activity; int C = -7697767; ViewGroup wrapL = AppUtil.createVerticalLayout(a); AppUtil.setPaddingDp(wrapL, a, 18, 12, 18, 4); TextView area = AppUtil.createTextView(a, "当前区域：" + (a.regionName.length() == 0 ? "本区域" : a.regionName), 12, C, false); wrapL.addView(area); Spinner material = new Spinner(a); material.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, RecycleBoardActivity.materialNames)); LinearLayout.LayoutParams marginLp = new LinearLayout.LayoutParams(-1, -2); marginLp.topMargin = AppUtil.dp(a, 8); wrapL.addView(material, marginLp); EditText price = new EditText(a); price.setHint("实际成交价，例如 33"); price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); wrapL.addView(price); Spinner unit = new Spinner(a); unit.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, new String[]{"元/斤", "元/公斤"})); wrapL.addView(unit); EditText note = new EditText(a); note.setHint("备注（选填）：比如“昨天卖的，含上门”"); wrapL.addView(note); TextView submitBtn = AppUtil.createPrimaryButton(a, "提交审核"); LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-1, AppUtil.dp(a, 46)); btnLp.topMargin = AppUtil.dp(a, 12); wrapL.addView(submitBtn, btnLp); AlertDialog dialog = new AlertDialog.Builder(a).setTitle("报当前区域回收价").setView(wrapL).setNegativeButton("取消", null).create(); dialog.show(); ViewEffectHelper.attachToDialog(dialog); submitBtn.setOnClickListener(new RecycleSubmitClickListener(a, price, submitBtn, material, unit, note, dialog)); }
            default -> activity.finish();
        }
    }
}
