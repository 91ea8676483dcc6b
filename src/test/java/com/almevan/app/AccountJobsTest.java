/*
 * Drives the account screens the way a person would: each test builds an activity with
 * Robolectric, sets its fields or clicks a row by its text, then calls waitUntil, which idles the
 * main looper until the app's background requests to the local backend have updated the screen.
 * The base class resets that backend before every test, so each test starts without earlier data.
 * Most tests call signIn(ME) before building the activity so that the stored session already
 * exists, while the code-login test signs in through LoginActivity itself. Results are checked on
 * screen (texts, toasts, started intents) and then in the stored session or by calling the API
 * directly.
 */
package com.almevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

/**
 * Jobs of the account screens: code login, password, change phone, personal centre, certificates,
 * settings (update check, password row), blocked users and AI authorizations.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

    /**
     * Every test signs in with this one number; the backend reset before each test keeps one
     * test's changes from reaching the next.
     */
    static final String ME = "13800000007";

    @Test
    public void codeLoginFillsTheCodeAndSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.phoneInput.setText(ME);
        // The listener's second argument picks the action: 1 leads to a code being fetched and
        // filled in, as the wait below checks, and 3 signs in.
        new LoginClickListener(login, 1).onClick(null);
        waitUntil("the dev code", () -> login.codeInput.getText().length() > 0);
        assertEquals("验证码已自动填入", login.statusText.getText().toString());
        // The agreement box is ticked only when the layout has one, so the test runs with either
        // layout.
        if (login.agreeCheckBox != null) login.agreeCheckBox.setChecked(true);
        new LoginClickListener(login, 3).onClick(null);
        // Both conditions are needed: the token shows the session was stored, and finishing shows
        // the screen moved on to the next one.
        waitUntil("the session", () -> UiHelper.getToken(login) != null && login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ME, new JSONObject(UiHelper.getUserJson(login)).optString("phone"));
    }

    @Test
    public void settingsPasswordRowSetsThePassword() throws Exception {
        signIn(ME);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Opening the password screen needs no network, so the started intent can be read at once
        // without waiting.
        click(settings, "登录密码");
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), open.getComponent().getClassName());
        // The screen is built from the intent Settings sent, so it sees the same extras.
        PasswordActivity pw = Robolectric.buildActivity(PasswordActivity.class, open).setup().get();
        new PasswordClickListener(pw, 0).onClick(null);
        waitUntil("the code", () -> pw.codeInput.getText().length() > 0);
        // The password has letters only and no digit; the test shows that the screen accepts it
        // and saves it.
        pw.newPasswordInput.setText("aLongPassphraseWithoutAnyDigitsAtAllOk");
        pw.confirmPasswordInput.setText("aLongPassphraseWithoutAnyDigitsAtAllOk");
        new PasswordClickListener(pw, 1).onClick(null);
        waitUntil("saved", () -> pw.isFinishing());
        assertEquals("登录密码已保存", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // Logging in with the new password straight through the API proves that the server stored
        // it, not only that the screen closed.
        JSONObject r = ApiClient.getInstance(pw).post("/api/auth/login-password", new JSONObject().put("phone", ME).put("password", "aLongPassphraseWithoutAnyDigitsAtAllOk"));
        assertTrue(r.optString("token").length() > 0);
    }

    @Test
    public void settingsUpdateCheckAndCertCenter() throws Exception {
        signIn(ME);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "检查更新");
        // The check may end in a toast or in a dialog; the wait accepts either, and the row text
        // is asserted afterwards.
        waitUntil("the check", () -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("已是最新", settings.updateValue.getText().toString());
        CertCenterActivity cert = Robolectric.buildActivity(CertCenterActivity.class).setup().get();
        waitUntil("statuses", () -> cert.realnameStatusText.getText().length() > 0);
        click(cert, "实名认证");
        assertEquals(RealnameActivity.class.getName(), shadowOf(cert).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void realnameIsReadFromTheIdCardSubmittedAndApproved() throws Exception {
        signIn(ME);
        RealnameActivity realname = Robolectric.buildActivity(RealnameActivity.class).setup().get();
        waitUntil("the form", () -> screenText(realname).contains("立即认证"));
        // The parents of the two photo views are what gets clicked; the loop handles the front
        // side first, then the back.
        for (View side : new View[] {(View) realname.frontPhotoView.getParent(), (View) realname.backPhotoView.getParent()}) {
            side.performClick();
            // Using each side's hashCode gives a different content URI per side, so the two
            // registered streams do not replace each other.
            Uri uri = Uri.parse("content://media/external/images/media/" + side.hashCode());
            shadowOf(realname.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(PublishJobsTest.photo(true)));
            // The result is returned to the request the click just started, as if the picker had
            // returned the registered image.
            shadowOf(realname).receiveResult(shadowOf(realname).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        }
        // Recognition is done once the ID number has all 18 characters and a validity date has
        // been read.
        waitUntil("the recognised card", () -> realname.idInput.getText().length() == 18 && realname.validUntil.length() > 0);
        assertTrue(realname.resultView.getText().toString().startsWith("姓名：" + realname.nameInput.getText() + "\n身份证号：330106"));
        click(realname, "立即认证");
        waitUntil("the submission", () -> "已提交，审核通过后会通知你".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Without this, the submission would stay under review until the backend's review delay
        // ran out, and the status would not yet read approved.
        settleReviews();
        CertCenterActivity cert = Robolectric.buildActivity(CertCenterActivity.class).setup().get();
        waitUntil("the approval", () -> "已认证".contentEquals(cert.realnameStatusText.getText()));
    }

    @Test
    public void personalCenterShowsAndSavesTheNickname() throws Exception {
        signIn(ME);
        PersonalCenterActivity pc = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        // The phone number is shown masked, so only the mask is checked.
        waitUntil("the phone", () -> pc.phoneValue.getText().toString().contains("****"));
        click(pc, "昵称");
        assertNotNull(pc.nicknameInput);
        // A 17-character name; the assertion below shows it is stored and displayed whole.
        pc.nicknameInput.setText("住在三号楼二单元爱种花草的新名字啊");
        PersonalCenterActivity.submitNickname(pc);
        // Saving is over when the flag clears and the input field has been dropped, which the
        // screen does after a successful save.
        waitUntil("saved", () -> !pc.savingNickname && pc.nicknameInput == null);
        assertEquals("住在三号楼二单元爱种花草的新名字啊", pc.nicknameValue.getText().toString());
        assertEquals("昵称已更新", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aiAuthCreatesAndRevokes() throws Exception {
        signIn(ME);
        AiAuthActivity ai = Robolectric.buildActivity(AiAuthActivity.class).setup().get();
        waitUntil("the list", () -> !ai.loading);
        assertTrue(screenText(ai).contains("还没有授权任何 AI 助手"));
        click(ai, "新建授权");
        ai.inputField.setText("Claude");
        click(ai, "创建授权");
        // Visibility 0 is View.VISIBLE: the overlay holding the new token is on screen.
        waitUntil("the token", () -> ai.overlay != null && ai.overlay.getVisibility() == 0);
        assertTrue(ai.credentialText.length() > 0);
        click(ai, "复制");
        assertTrue(ai.copied);
        click(ai, "我已保存");
        waitUntil("the list", () -> !ai.loading && screenText(ai).contains("Claude"));
        // A whole-text match is used because a substring search for this text could land on the
        // revoke-all button instead.
        exact(ai.credentialList, "撤销").performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(-1).performClick();
        // A revoked entry shows when it was revoked, which is why this text appears.
        waitUntil("revoked", () -> screenText(ai).contains("已于") && !ai.loading);
        assertEquals("已撤销", String.valueOf(ShadowToast.getTextOfLatestToast()));

        click(ai, "新建授权");
        ai.inputField.setText("ChatGPT");
        click(ai, "创建授权");
        waitUntil("the token", () -> ai.overlay.getVisibility() == 0);
        click(ai, "复制");
        click(ai, "我已保存");
        waitUntil("the list", () -> !ai.loading && screenText(ai).contains("ChatGPT"));
        click(ai, "全部撤销");
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(-1).performClick();
        // The count is 1 because only the ChatGPT authorization is still active; the Claude one
        // was revoked above.
        waitUntil("all revoked", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已撤销 "));
        assertEquals("已撤销 1 个授权", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; unlike
     * viewWithText it also looks inside invisible views, and it returns null when nothing matches.
     */
    static android.view.View exact(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View v = exact(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    @Test
    public void changePhoneWithTheNewNumbersCode() throws Exception {
        signIn(ME);
        ChangePhoneActivity cp = Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();
        cp.newPhoneInput.setText("13900000008");
        click(cp, "获取验证码");
        waitUntil("the code sent", () -> "已发到新手机号".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The screen does not show the code, so the test requests one for the new number itself
        // and types in the dev_code from the reply.
        JSONObject sent = ApiClient.getInstance(cp).post("/api/auth/send-code", new JSONObject().put("phone", "13900000008").put("purpose", "login"));
        cp.codeInput.setText(sent.optString("dev_code"));
        click(cp, "确认修改");
        waitUntil("changed", () -> cp.isFinishing());
        // The stored session is updated to the new number, not only the server record.
        assertEquals("13900000008", new JSONObject(UiHelper.getUserJson(cp)).optString("phone"));
    }

    @Test
    public void profileEditSavesTheNickname() throws Exception {
        signIn(ME);
        ProfileEditActivity pe = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        // Waiting for the loaded nickname means the name typed next is set after the load has
        // filled the field.
        waitUntil("the profile", () -> pe.nicknameInput.getText().length() > 0);
        pe.nicknameInput.setText("楼下小王");
        ProfileEditActivity.saveNickname(pe);
        waitUntil("saved", () -> pe.isFinishing());
        assertEquals("资料已更新", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals("楼下小王", new JSONObject(UiHelper.getUserJson(pe)).optString("nickname"));
    }

    @Test
    public void meShowsTheMenuRows() throws Exception {
        signIn(ME);
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        // Passes as soon as either count has been set to zero or more, that is, once the screen
        // has a count from the server or from its cache.
        waitUntil("the count", () -> me.itemCount >= 0 || me.cachedCount >= 0);
        click(me, "个人中心");
        assertEquals(PersonalCenterActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        click(me, "设置");
        assertEquals(SettingsActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blockedUsersListIsEmpty() throws Exception {
        signIn(ME);
        BlockedUsersActivity b = Robolectric.buildActivity(BlockedUsersActivity.class).setup().get();
        // The list has loaded when the loading flag clears; with no blocked users, the empty-list
        // text is shown.
        waitUntil("the list", () -> !b.loading);
        assertTrue(screenText(b).contains("还没有拉黑任何人"));
    }
}
