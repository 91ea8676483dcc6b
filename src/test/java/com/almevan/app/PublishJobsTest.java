/*
 * Robolectric tests drive PublishActivity through its real views and check both what the screen
 * shows and the JSON bodies StubServer records. Each test first sets up a user with verifiedUser
 * or signIn, then opens the form with openForm, which blocks until the categories and the
 * community have loaded. Photos enter through the activity-result path, fed by pickFromAlbum or by
 * writing form.cameraFile, and the tests wait for their uploads before filling the form. Taps go
 * through tap, which idles the main looper so that toasts, dialogs and started activities can be
 * asserted on the next line.
 */
package com.almevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import backend.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Jobs of the publish screen: the form's context, photos from the album and the camera, category,
 * brand and delivery, the rules a new item must pass, the server's risk and photo checks, editing
 * an item, a help request for the board, and leaving.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishJobsTest extends AppTestSupport {

    static final String ME = "13800000001";

    /**
     * Walks the whole sale path: a quota hint from the server, counters that follow the typed
     * text, a top category that reveals its subcategory chips, and a custom subcategory entered in
     * a dialog, ending with the POST body and the item's stored status.
     */
    @Test
    public void newItemWithPhotoCategoryBrandAndDeliveryIsPublished() throws Exception {
        verifiedUser(ME, 1);
        PublishActivity form = openForm(new Intent());
        // A fresh user has no listings, so the hint reads 0 of 10; waiting on it makes sure the
        // quota reply has arrived before anything is published.
        waitUntil("the quota hint", () -> form.publishHint.getText().toString().startsWith("同时在架 0 / 10"));
        assertEquals("发布闲置", form.titleBarText.getText().toString());

        pickFromAlbum(form, photo(true));
        form.titleInput.setText("九成新扫地机器人");
        // The counter counts characters: the eight-character title gives 8 / 20, and the
        // nine-character description with its comma gives 9 / 100.
        assertEquals("8 / 20", form.titleCounter.getText().toString());
        form.descriptionInput.setText("用了半年，配件齐全");
        assertEquals("9 / 100 · 最多 6 行", form.descriptionCounter.getText().toString());
        form.priceInput.setText("80");

        click(form, "家用电器");
        assertNotNull(viewWithText(form.subCategoryChips, "冰箱"));
        click(form, "美的");
        // The 「自定义」 chip opens a dialog, and the text typed there becomes the subcategory in place
        // of a listed chip such as 冰箱.
        tap(viewWithText(form.subCategoryChips, "「自定义」"));
        AlertDialog custom = latestAlert();
        editTextIn(custom.getWindow().getDecorView()).setText("扫地机");
        tap(custom.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("家用电器 · 扫地机", form.categoryLabel.getText().toString());
        assertEquals("美的", form.brandLabel.getText().toString());
        click(form, "可自取");
        click(form, "支持快递");

        tap(form.publishButton);
        waitUntil("the post", () -> !posted("/api/posts").isEmpty());
        JSONObject sent = new JSONObject(posted("/api/posts").get(0));
        assertEquals("sale", sent.getString("type"));
        assertEquals("九成新扫地机器人", sent.getString("title"));
        assertEquals("用了半年，配件齐全", sent.getString("description"));
        assertEquals(80, sent.getInt("price"));
        assertEquals("家用电器", sent.getString("category"));
        assertEquals("扫地机", sent.getString("subcategory"));
        assertEquals("美的", sent.getString("brand"));
        assertFalse(sent.getBoolean("pickup_supported") || sent.getBoolean("pickup_ok"));
        assertTrue(sent.getBoolean("express_ok"));
        // The contact hint is sent as an empty string rather than left out, so getString finds it.
        assertEquals("", sent.getString("contact_hint"));
        // The images array carries the URL the upload returned, not the local content URI the
        // album handed over.
        assertEquals(form.photos.get(0).url, sent.getJSONArray("images").getString(0));
        waitUntil("the confirmation", () -> ShadowToast.showedToast("已提交，审核通过后会展示给邻居"));
        waitAdvancing("the form to close", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject mine = api().get("/api/me/posts?status=all", null).getJSONArray("list").getJSONObject(0);
        // The server approves this item at once, so the status=all listing shows it as approved
        // rather than pending.
        assertEquals("approved", mine.getString("status"));
    }

    /**
     * A camera activity is registered with the shadow package manager so that the capture intent
     * has an activity to resolve to when the form starts it.
     */
    @Test
    public void cameraPhotoIsWatermarkedAndUploaded() throws Exception {
        verifiedUser(ME, 1);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        PublishActivity form = openForm(new Intent());

        click(form, "添加照片");
        // Item 0 of the photo source dialog is the camera; pickFromAlbum uses item 1 for the
        // album.
        shadowOf(latestAlert()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI uses the app's capture authority; the test then plays the camera by
        // writing the picture straight into form.cameraFile before returning RESULT_OK.
        assertEquals("com.almevan.app.capture", output.getAuthority());
        try (FileOutputStream out = new FileOutputStream(form.cameraFile)) {
            out.write(photo(true));
        }
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        // The toast is already showing right after the result arrives, before the watermarking and
        // the upload have finished.
        assertEquals("正在处理照片（加水印）…", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // Done means exactly one photo, with an uploaded URL, and the uploading flag cleared.
        waitUntil("the uploaded photo", () -> form.photos.size() == 1 && form.photos.get(0).url != null && !form.uploading);
        assertEquals(1, StubServer.requests("/api/upload/image").size());
        assertTrue(form.photos.get(0).url.contains("/uploads/"));
    }

    @Test
    public void photosPickedTogetherCanBeReorderedAndRemoved() throws Exception {
        verifiedUser(ME, 1);
        PublishActivity form = openForm(new Intent());
        pickFromAlbum(form, photo(true), photo(true));
        // Each picture is uploaded on its own, so two pictures give two upload requests.
        assertEquals(2, StubServer.requests("/api/upload/image").size());
        String second = form.photos.get(1).url;

        // viewWithText takes the first 设主图 it finds, and the assertions show it belongs to the
        // second photo, which then moves to index 0.
        tap(viewWithText(form.photoContainer, "设主图"));
        assertEquals(second, form.photos.get(0).url);
        assertEquals("已设为商品主图", String.valueOf(ShadowToast.getTextOfLatestToast()));

        // The remove control is found by its click listener, a PublishItemClickListener with
        // action code 1, rather than by its text.
        View remove = find(form.photoContainer, v -> shadowOf(v).getOnClickListener() instanceof PublishItemClickListener
                && ((PublishItemClickListener) shadowOf(v).getOnClickListener()).action == 1);
        tap(remove);
        assertEquals(1, form.photos.size());
        // The strip is rebuilt after a removal, leaving one child view for the one remaining
        // photo.
        assertEquals(1, form.photoContainer.getChildCount());
    }

    /**
     * Checks the rules in the order the form applies them, photo first, then title length, then
     * price; each one stops publishing before any POST is sent.
     */
    @Test
    public void rulesStopAMissingPhotoShortTitleAndPriceThenGiveawayGoesFree() throws Exception {
        verifiedUser(ME, 1);
        PublishActivity form = openForm(new Intent());
        tap(form.publishButton);
        assertEquals("发布商品至少需要 1 张照片", String.valueOf(ShadowToast.getTextOfLatestToast()));

        pickFromAlbum(form, photo(true));
        // 台灯 has two characters, under the four-character minimum.
        form.titleInput.setText("台灯");
        tap(form.publishButton);
        assertEquals("标题至少要 4 个字", String.valueOf(ShadowToast.getTextOfLatestToast()));

        form.titleInput.setText("护眼台灯一个");
        tap(form.publishButton);
        AlertDialog price = latestAlert();
        assertTrue(textOf(price.getWindow().getDecorView()).contains("请填写价格"));
        // The negative button only dismisses the price dialog and leaves the form open for
        // editing.
        tap(price.getButton(AlertDialog.BUTTON_NEGATIVE));

        // An entry over the 500000 cap is cleared from the field at once and a toast is shown,
        // instead of the value being lowered to the cap.
        form.priceInput.setText("600000");
        assertEquals("", form.priceInput.getText().toString());
        assertEquals("平台不允许超过 50 万元", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertTrue(posted("/api/posts").isEmpty());

        // Free delivery disables the price field, so the empty price no longer blocks publishing,
        // and the body carries type free with price 0.
        tap(form.freeShipButton);
        assertFalse(form.priceInput.isEnabled());
        assertEquals("已选择免费送", form.priceHint.getText().toString());
        tap(form.publishButton);
        waitUntil("the post", () -> !posted("/api/posts").isEmpty());
        JSONObject sent = new JSONObject(posted("/api/posts").get(0));
        assertEquals("free", sent.getString("type"));
        assertEquals(0, sent.getInt("price"));
        waitAdvancing("the form to close", form::isFinishing);
    }

    /**
     * Ten items created through the API fill the limit of 10 before the form opens.
     */
    @Test
    public void fullListingQuotaStopsANewItemAndPointsToMyPosts() throws Exception {
        verifiedUser(ME, 1);
        for (int i = 0; i < 10; i++) {
            api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "旧书第" + i + "本").put("price", 5));
        }
        PublishActivity form = openForm(new Intent());
        waitUntil("the full quota", () -> form.publishHint.getText().toString().startsWith("同时在架 10 / 10"));
        pickFromAlbum(form, photo(true));
        form.titleInput.setText("全新保温杯");
        form.priceInput.setText("30");
        tap(form.publishButton);

        AlertDialog limit = latestAlert();
        assertTrue(textOf(limit.getWindow().getDecorView()).contains("同时在架最多10 件"));
        // drainStarted is called so that the next started activity read afterwards is the one the
        // dialog's button starts.
        drainStarted(form);
        tap(limit.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(MeActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // The count is still the ten setup posts, so the blocked attempt sent nothing.
        assertEquals(10, posted("/api/posts").size());
        // Taking one down frees its place on the shelf.
        int first = api().get("/api/me/posts", null).getJSONArray("list").getJSONObject(0).getInt("id");
        // The status call closes the first listed item, so the next form to open reads 9 of 10.
        api().post("/api/posts/" + first + "/status", new JSONObject().put("status", "closed"));
        PublishActivity again = openForm(new Intent());
        waitUntil("a freed place", () -> again.publishHint.getText().toString().startsWith("同时在架 9 / 10"));
    }

    /**
     * signIn alone leaves the user without a community, so the location label shows 未加入小区 and
     * publishing asks to bind first, leading to CertCenterActivity.
     */
    @Test
    public void neighbourWithoutCommunityIsSentToBindOne() throws Exception {
        signIn(ME);
        PublishActivity form = openForm(new Intent());
        assertEquals("未加入小区", form.locationLabel.getText().toString());
        tap(form.publishButton);
        AlertDialog bind = latestAlert();
        assertTrue(textOf(bind.getWindow().getDecorView()).contains("先绑定小区"));
        tap(bind.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(CertCenterActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(posted("/api/posts").isEmpty());
    }

    /**
     * The server's word check has two outcomes: a blocked word rejects the post and keeps the form
     * open, while a review word takes it in as pending and the form closes.
     */
    @Test
    public void blockedWordsAreRefusedAndReviewWordsGoToManualReview() throws Exception {
        verifiedUser(ME, 1);
        PublishActivity form = openForm(new Intent());
        pickFromAlbum(form, photo(true));
        form.titleInput.setText("出售赌博用品一套");
        form.priceInput.setText("100");
        tap(form.publishButton);
        waitUntil("the refusal", () -> ShadowToast.showedToast("内容不符合发布规范，已被拒收；如有异议，请联系管理员"));
        // The second attempt on the same form needs the button clickable again and submitting
        // cleared.
        waitAdvancing("the button to come back", () -> form.publishButton.isClickable() && !form.submitting);
        assertFalse(form.isFinishing());

        form.titleInput.setText("代购进口奶粉两罐");
        tap(form.publishButton);
        waitUntil("the review note", () -> ShadowToast.showedToast("已提交，命中：代购，需人工复核"));
        waitAdvancing("the form to close", form::isFinishing);
        JSONArray mine = api().get("/api/me/posts?status=all", null).getJSONArray("list");
        // Both attempts are stored on the server, the refused one as rejected and the 代购 one as
        // pending.
        assertEquals(2, mine.length());
        for (int i = 0; i < mine.length(); i++) {
            JSONObject p = mine.getJSONObject(i);
            assertEquals(p.getString("title").startsWith("代购") ? "pending" : "rejected", p.getString("status"));
        }
    }

    /**
     * photo(false) is a single flat colour; the photo check flags it, the form marks photo 1 with
     * 模糊，换一张 and sets its blurry flag, and the form stays open.
     */
    @Test
    public void blurryPhotoIsMarkedForReplacement() throws Exception {
        verifiedUser(ME, 1);
        PublishActivity form = openForm(new Intent());
        pickFromAlbum(form, photo(false));
        form.titleInput.setText("闲置收纳箱");
        form.priceInput.setText("15");
        tap(form.publishButton);
        waitUntil("the blur mark", () -> viewWithText(form.photoContainer, "模糊，换一张") != null);
        assertTrue(form.photos.get(0).blurry);
        waitUntil("the hint", () -> ShadowToast.showedToast("第 1 张照片太模糊，换一张清晰的"));
        assertFalse(form.isFinishing());
    }

    /**
     * The item is stored with price 600000, above the 500000 cap that typing enforces; in edit
     * mode the field shows the stored value, and saving sends it unchanged.
     */
    @Test
    public void editKeepsAnUnchangedPriceAboveTheCapAndSavesWithoutReview() throws Exception {
        verifiedUser(ME, 1);
        int id = api().post("/api/posts", new JSONObject().put("type", "sale").put("title", "红木茶台整套")
                .put("description", "搬家转让").put("price", 600000).put("category", "家具")).getInt("id");
        PublishActivity form = openForm(new Intent().putExtra("edit_id", id).putExtra("type", "sale"));
        // The wait covers both the enabled button and the loaded title, because openForm only
        // checks the button.
        waitUntil("the loaded item", () -> form.publishButton.isEnabled() && "红木茶台整套".equals(form.titleInput.getText().toString()));
        assertEquals("编辑闲置", form.titleBarText.getText().toString());
        assertEquals("保存修改", form.publishButton.getText().toString());
        assertEquals("600000", form.priceInput.getText().toString());
        assertTrue(form.loadingHint.getText().toString().startsWith("编辑中：红木茶台整套"));

        click(form, "运动户外");
        tap(form.publishButton);
        waitUntil("the save", () -> ShadowToast.showedToast("价格 / 分类已更新，无需重新审核"));
        // Edits are posted to /api/posts/{id}; the creation went to /api/posts, so the first body
        // at this path is the save.
        JSONObject sent = new JSONObject(posted("/api/posts/" + id).get(0));
        assertEquals(600000, sent.getInt("price"));
        assertEquals("运动户外", sent.getString("category"));
        waitAdvancing("the form to close", form::isFinishing);
        assertEquals("运动户外", api().get("/api/posts/" + id, null).getJSONObject("post").getString("category"));
    }

    /**
     * The form is built directly instead of through openForm, whose wait needs the button enabled
     * for an edit, and that never happens when the item cannot be loaded.
     */
    @Test
    public void editOfAVanishedItemOffersRetryOrBack() throws Exception {
        verifiedUser(ME, 1);
        PublishActivity form = Robolectric.buildActivity(PublishActivity.class,
                new Intent(app(), PublishActivity.class).putExtra("edit_id", 99999)).setup().get();
        waitUntil("the failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = latestAlert();
        assertTrue(textOf(failed.getWindow().getDecorView()).contains("没打开要编辑的内容"));
        assertFalse(form.publishButton.isEnabled());
        tap(failed.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(form.isFinishing());
    }

    /**
     * type=help turns the form into a board post: the price row is hidden, the description needs
     * at least 5 characters, a blocked word is refused, and the sticky checkbox shows a reason
     * field for a pin application.
     */
    @Test
    public void helpRequestGoesToTheBoardWithAPinApplication() throws Exception {
        verifiedUser(ME, 1);
        PublishActivity form = openForm(new Intent().putExtra("type", "help"));
        assertEquals("发布互助", form.titleBarText.getText().toString());
        assertEquals(View.GONE, form.priceRow.getVisibility());
        // 帮忙 has two characters, below the five required.
        form.descriptionInput.setText("帮忙");
        tap(form.publishButton);
        assertEquals("说说你需要什么帮助，至少 5 个字", String.valueOf(ShadowToast.getTextOfLatestToast()));

        form.descriptionInput.setText("周末谁有赌博机");
        tap(form.publishButton);
        waitAdvancing("the refusal", () -> ShadowToast.showedToast("内容包含违规词：赌博"));
        waitAdvancing("the button to come back", () -> form.publishButton.isClickable() && !form.submitting);

        form.descriptionInput.setText("周六下午帮忙搬沙发上五楼，有酬谢");
        tap(form.stickyCheckBox);
        assertEquals(View.VISIBLE, form.applyReasonInput.getVisibility());
        form.applyReasonInput.setText("周六就要搬");
        // drainStarted here lets the BoardActivity start be the next one read once the form
        // closes.
        drainStarted(form);
        tap(form.publishButton);
        waitUntil("the confirmation", () -> ShadowToast.showedToast("已提交置顶申请，管理员审核后生效"));
        List<String> sent = posted("/api/board");
        // The last /api/board body is read so that any earlier recorded attempt is not checked by
        // mistake.
        JSONObject body = new JSONObject(sent.get(sent.size() - 1));
        assertEquals("周六下午帮忙搬沙发上五楼，有酬谢\n周六下午帮忙搬沙发上五楼，有酬谢", body.getString("body"));
        assertTrue(body.getBoolean("apply_pin"));
        assertEquals("周六就要搬", body.getString("pin_reason"));
        waitAdvancing("the form to close", form::isFinishing);
        assertEquals(BoardActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A publish link opened on MainActivity is passed on to PublishActivity, which fills the
     * title, description and category, lowers the price of 600000 to the 500000 cap, and keeps two
     * of the three image URLs, dropping the one on the other host.
     */
    @Test
    public void publishLinkPrefillsTheFormAndItsPhotosGoOut() throws Exception {
        verifiedUser(ME, 1);
        Uri link = Uri.parse("almevan://publish?title=" + Uri.encode("雅马哈吉他F310") + "&desc=" + Uri.encode("送琴包")
                + "&price=600000&category=" + Uri.encode("玩具乐器")
                + "&images=" + Uri.encode("https://shop.example/a.jpg,https://evil.example/b.jpg,https://shop.example/c.jpg"));
        Activity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Intent open = null;
        // Every started activity is drained and the last one aimed at PublishActivity is kept,
        // since MainActivity can start other screens too.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && PublishActivity.class.getName().equals(next.getComponent().getClassName())) open = next;
        }
        assertNotNull("the publish form was not opened", open);

        PublishActivity form = openForm(open);
        assertTrue(ShadowToast.showedToast("链接里的价格超出可填范围，已按上限填入"));
        assertEquals("雅马哈吉他F310", form.titleInput.getText().toString());
        assertEquals("送琴包", form.descriptionInput.getText().toString());
        assertEquals("500000", form.priceInput.getText().toString());
        assertEquals("玩具乐器", form.categoryLabel.getText().toString());
        assertTrue(textOf(form.subCategoryChips).contains("乐器"));
        assertTrue(textOf(form.brandContainer).contains("雅马哈"));
        assertEquals(2, form.photos.size());
        assertNull(form.getIntent().getStringExtra("dl_publish"));

        tap(form.publishButton);
        waitUntil("the post", () -> !posted("/api/posts").isEmpty());
        JSONObject sent = new JSONObject(posted("/api/posts").get(0));
        assertEquals(500000, sent.getInt("price"));
        assertEquals("玩具乐器", sent.getString("category"));
        // JSONArray.toString escapes slashes as \/, so they are put back before the string is
        // compared.
        assertEquals("[\"https://shop.example/a.jpg\",\"https://shop.example/c.jpg\"]", sent.getJSONArray("images").toString().replace("\\/", "/"));
        waitAdvancing("the form to close", form::isFinishing);
    }

    /**
     * Cancel finishes the form without sending a post.
     */
    @Test
    public void cancelLeavesTheForm() throws Exception {
        verifiedUser(ME, 1);
        PublishActivity form = openForm(new Intent());
        click(form, "取消");
        assertTrue(form.isFinishing());
        assertTrue(posted("/api/posts").isEmpty());
    }

    // ---- helpers ----

    /** Opens the form with the extras given and waits for its categories and community. */
    static PublishActivity openForm(Intent extras) {
        // The copy constructor leaves the caller's intent untouched when the activity class is set
        // on it.
        PublishActivity form = Robolectric.buildActivity(PublishActivity.class,
                new Intent(extras).setClass(app(), PublishActivity.class)).setup().get();
        // Ready means the location label has moved past 加载中…, the category names include 家用电器, and
        // for an edit (editId above 0) the publish button is enabled.
        waitUntil("the form context", () -> !"加载中…".equals(form.locationLabel.getText().toString())
                && form.categoryNames.contains("家用电器") && (form.editId <= 0 || form.publishButton.isEnabled()));
        return form;
    }

    /** Taps 添加照片 → 从相册选择, hands the pictures back as the album would, and waits for the uploads. */
    static void pickFromAlbum(PublishActivity form, byte[]... pictures) {
        // The photo count before picking lets the wait aim at exactly before + pictures.length
        // photos.
        int before = form.photos.size();
        click(form, "添加照片");
        // Item 1 of the photo source dialog is the album.
        shadowOf(latestAlert()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        ClipData clip = null;
        for (int i = 0; i < pictures.length; i++) {
            // Each picture gets its own content URI, numbered from 100 upward, with a stream
            // supplier on the shadow ContentResolver so the form reads these bytes.
            Uri uri = Uri.parse("content://media/external/images/media/" + (100 + i));
            byte[] bytes = pictures[i];
            shadowOf(form.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            // newRawUri creates the clip holding the first URI; each later URI is added as another
            // item.
            if (clip == null) clip = ClipData.newRawUri("", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        // A single picture comes back through setData and several through setClipData, the two
        // shapes a picker returns.
        if (pictures.length == 1) result.setData(clip.getItemAt(0).getUri());
        else result.setClipData(clip);
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, result);
        waitUntil("the uploads", () -> !form.uploading && form.photos.size() == before + pictures.length
                && form.photos.stream().allMatch(p -> p.url != null));
    }

    /** A picture as an album hands it over: striped (sharp) or one flat colour (blurry). */
    static byte[] photo(boolean sharp) {
        // The canvas is 160 by 120 px; a sharp picture gets 16 stripes 5 px wide every 10 px (16 ×
        // 10 = 160), alternating black and white, while a blurry one stays plain grey with no
        // edges.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        if (sharp) {
            Paint paint = new Paint();
            for (int i = 0; i < 16; i++) {
                paint.setColor(i % 2 == 0 ? Color.BLACK : Color.WHITE);
                canvas.drawRect(i * 10, 0, i * 10 + 5, 120, paint);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG at quality 100 keeps the stripes exact.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A tap on the view, then whatever it posted to the main thread. */
    static void tap(View view) {
        view.performClick();
        // Idling the main looper runs what the click posted, so toasts and dialogs exist by the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view showing exactly the text (where other texts merely contain it). */
    static View exactly(Activity activity, String text) {
        // contentEquals compares the whole text, so a view whose text only contains the string
        // does not match.
        View v = find(activity.getWindow().getDecorView(), x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
        assertNotNull("no view shows exactly \"" + text + "\"", v);
        return v;
    }
}
