/*
 * Shows the personal centre: a header with a back button and three card sections of rows for
 * nickname, phone, account verifications, courier application, logout and account deletion. Rows
 * are built by addRow, which returns the row for its click listener and, through a one-slot array,
 * hands back the value TextView that the activity keeps in a public field for later updates.
 * Clicks on the clickable rows and on the back button go to PersonalClickListener, each with a
 * distinct index from 0 to 8. saveNickname checks the nickname on the calling thread, then hands
 * it to a TextTask on a new thread, guarded by savingNickname. While UiHelper.getToken returns
 * non-null, onCreate and onResume each start a LogoutTask thread.
 */
package com.almevan.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class PersonalCenterActivity extends Activity {

    public TextView nicknameValue;
    public EditText nicknameInput;
    public TextView phoneValue;
    public TextView communityAuthStatus;
    public TextView realNameAuthStatus;
    public TextView merchantAuthStatus;

    /**
     * Main-looper handler, so work posted to it runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment a nickname save starts; saveNickname ignores calls while it is set.
     */
    public boolean savingNickname = false;

    public static void saveNickname(PersonalCenterActivity activity) {
        EditText input = activity.nicknameInput;
        // A null input means onCreate has not built the page yet; the flag stops a second save
        // from starting while one is running.
        if (input != null && !activity.savingNickname) {
            String name;
            // A null Editable is treated as an empty name, which the length check below then
            // rejects.
            if (input.getText() == null) {
                name = "";
            } else {
                name = activity.nicknameInput.getText().toString().trim();
            }
            // Nicknames must be 2 to 20 characters long.
            if (name.length() < 2 || name.length() > 20) {
                UiHelper.showToast(activity, "昵称请控制在 2–20 个字");
                return;
            }
            // The flag is raised before the thread starts, so a tap arriving in the meantime
            // already sees it.
            activity.savingNickname = true;
            // The save runs off the main thread; TextTask gets the activity, the trimmed name and
            // the code 25.
            new Thread(new TextTask(activity, name, 25)).start();
        }
    }

    /**
     * Thin entry point that just runs saveNickname.
     */
    public static void submitNickname(PersonalCenterActivity activity) {
        saveNickname(activity);
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        if (!UiHelper.canShow(this)) return;

        UiHelper.setupWindow(this);

        LinearLayout root = UiHelper.verticalLayout(this);
        root.setBackgroundColor(-1052689);

        LinearLayout header = UiHelper.horizontalLayout(this);
        header.setPadding(UiHelper.dp(this, 14), UiHelper.dp(this, 8), UiHelper.dp(this, 14), UiHelper.dp(this, 6));
        View back = UiHelper.iconButton(this, R.drawable.ic_back, -12237477);
        back.setOnClickListener(new PersonalClickListener(this, 8));
        header.addView(back, new LinearLayout.LayoutParams(UiHelper.dp(this, 40), UiHelper.dp(this, 40)));
        TextView title = UiHelper.createTextView(this, "个人中心", 18, -12237477, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(new View(this), new LinearLayout.LayoutParams(UiHelper.dp(this, 40),
                UiHelper.dp(this, 1)));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout page = UiHelper.verticalLayout(this);
        UiHelper.setPaddingDp(page, this, 16, 4, 16, 26);
        scroll.addView(page);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout section1 = UiHelper.verticalLayout(this);
        section1.setBackground(UiHelper.roundedBackground(this, -1, 14));
        LinearLayout.LayoutParams s1Layout = new LinearLayout.LayoutParams(-1, -2);
        s1Layout.topMargin = UiHelper.dp(this, 12);

        // The one-slot array acts as an out parameter: addRow stores the value TextView in it
        // while returning the row itself.
        TextView[] nickRef = new TextView[1];
        LinearLayout nickRow = addRow(section1, "昵称", -12237477, "邻居", true, nickRef);
        nicknameValue = nickRef[0];
        nickRow.setOnClickListener(new PersonalClickListener(this, 0));

        TextView[] phoneRef = new TextView[1];
        // The phone row passes showArrow false, so it gets no arrow, stays non-clickable and has
        // no listener.
        addRow(section1, "手机号", -12237477, "—", false, phoneRef);

        // An empty value text leaves only the label and the arrow visible.
        LinearLayout phoneChangeRow = addRow(section1, "修改手机号", -12237477, "", true, null);
        phoneChangeRow.setOnClickListener(new PersonalClickListener(this, 1));

        phoneValue = phoneRef[0];
        page.addView(section1, s1Layout);

        LinearLayout section2 = UiHelper.verticalLayout(this);
        section2.setBackground(UiHelper.roundedBackground(this, -1, 14));
        LinearLayout.LayoutParams s2Layout = new LinearLayout.LayoutParams(-1, -2);
        s2Layout.topMargin = UiHelper.dp(this, 12);

        TextView[] communityRef = new TextView[1];
        TextView[] realNameRef = new TextView[1];
        TextView[] merchantRef = new TextView[1];

        LinearLayout communityRow = addRow(section2, "小区认证", -12237477, "未认证", true, communityRef);
        communityRow.setOnClickListener(new PersonalClickListener(this, 2));

        LinearLayout realNameRow = addRow(section2, "实名认证", -12237477, "未认证", true, realNameRef);
        realNameRow.setOnClickListener(new PersonalClickListener(this, 3));

        LinearLayout merchantRow = addRow(section2, "商家认证", -12237477, "未认证", true, merchantRef);
        merchantRow.setOnClickListener(new PersonalClickListener(this, 4));

        communityAuthStatus = communityRef[0];
        realNameAuthStatus = realNameRef[0];
        merchantAuthStatus = merchantRef[0];

        LinearLayout courierRow = addRow(section2, "成为骑手代取送", -12237477, "去申请", true, null);
        courierRow.setOnClickListener(new PersonalClickListener(this, 5));
        page.addView(section2, s2Layout);

        LinearLayout section3 = UiHelper.verticalLayout(this);
        section3.setBackground(UiHelper.roundedBackground(this, -1, 14));
        LinearLayout.LayoutParams s3Layout = new LinearLayout.LayoutParams(-1, -2);
        s3Layout.topMargin = UiHelper.dp(this, 12);

        LinearLayout logoutRow = addRow(section3, "退出登录", -12237477, "", true, null);
        logoutRow.setOnClickListener(new PersonalClickListener(this, 6));

        // Same row layout with a different label colour, to set the deletion entry apart.
        LinearLayout deleteRow = addRow(section3, "注销账号", -50384, "", true, null);
        deleteRow.setOnClickListener(new PersonalClickListener(this, 7));
        page.addView(section3, s3Layout);

        TextView cancelWarning = UiHelper.createTextView(this, "注销后账号信息将被清除，发布的商品会全部下架，且无法恢复", 11, -7697767, false);
        cancelWarning.setGravity(Gravity.CENTER);
        cancelWarning.setLineSpacing(UiHelper.dp(this, 3), 1);
        LinearLayout.LayoutParams warningLayout = new LinearLayout.LayoutParams(-1, -2);
        warningLayout.topMargin = UiHelper.dp(this, 8);
        warningLayout.leftMargin = UiHelper.dp(this, 20);
        warningLayout.rightMargin = UiHelper.dp(this, 20);
        page.addView(cancelWarning, warningLayout);

        setContentView(root);

        // Only a stored token starts the task; onResume starts it too, and since onResume follows
        // onCreate on first open, the task is launched twice then.
        if (UiHelper.getToken(this) != null) {
            new Thread(new LogoutTask(this, 0)).start();
        }
    }

    public final LinearLayout addRow(LinearLayout parent, String label, int labelColor, String value, boolean showArrow, TextView[] valueRef) {
        // A divider is added only when the card already has children, so dividers fall between
        // rows and never above the first one; for example, the third row sees row, divider, row
        // (count 3) and gets one.
        if (parent.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(-1776406);
            parent.addView(divider, new LinearLayout.LayoutParams(-1, Math.max(1, UiHelper.dp(this, 1))));
        }

        LinearLayout row = UiHelper.horizontalLayout(this);
        row.setMinimumHeight(UiHelper.dp(this, 52));
        UiHelper.setPaddingDp(row, this, 16, 12, 16, 12);

        row.addView(UiHelper.createTextView(this, label, 15, labelColor, false), new LinearLayout.LayoutParams(0, -2, 1));

        TextView valueView = UiHelper.createTextView(this, value, 13, -7697767, false);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        // Long values are capped at 200dp and end with an ellipsis instead of squeezing the label.
        valueView.setMaxWidth(UiHelper.dp(this, 200));
        valueView.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams valueLayout = new LinearLayout.LayoutParams(-2, -2);
        valueLayout.leftMargin = UiHelper.dp(this, 8);
        row.addView(valueView, valueLayout);

        // Only rows with an arrow become clickable.
        if (showArrow) {
            ImageView arrow = UiHelper.tintedIcon(this, R.drawable.ic_w_chev, -7697767);
            LinearLayout.LayoutParams arrowLayout = new LinearLayout.LayoutParams(
                    UiHelper.dp(this, 14), UiHelper.dp(this, 14));
            arrowLayout.leftMargin = UiHelper.dp(this, 6);
            row.addView(arrow, arrowLayout);
            row.setClickable(true);
        } else {
            // A blank view the size of the arrow keeps values in the same column whether or not a
            // row has an arrow.
            View spacer = new View(this);
            LinearLayout.LayoutParams spacerLayout = new LinearLayout.LayoutParams(
                    UiHelper.dp(this, 14), UiHelper.dp(this, 14));
            spacerLayout.leftMargin = UiHelper.dp(this, 6);
            row.addView(spacer, spacerLayout);
        }

        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));

        // A null array means the caller does not need the value view.
        if (valueRef != null) valueRef[0] = valueView;
        return row;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on each return to the screen, so the task is started again each time; with no token
        // nothing starts.
        if (UiHelper.getToken(this) != null) {
            new Thread(new LogoutTask(this, 0)).start();
        }
    }
}
