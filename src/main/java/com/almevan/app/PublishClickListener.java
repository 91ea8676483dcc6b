/*
 * Handles the buttons of a PublishActivity, with one listener per button and action picking the
 * behavior. Cases 0 to 4 set or toggle delivery fields and then ask the activity to redraw them.
 * Case 5 validates the form and starts a background submit, and case 6 offers the photo source
 * dialog while fewer than eight photos are attached. Case 7 opens a dialog with a single-line text
 * field, cases 8 and 9 finish the activity, and any other action calls onMoreClicked. All state it
 * reads and writes lives on the activity, so it must run on the UI thread.
 */
package com.almevan.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

public final class PublishClickListener implements View.OnClickListener {
    public final int action;
    public final PublishActivity activity;

	public PublishClickListener(PublishActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

    @Override
    public void onClick(View v) {
        switch (action) {
        case 0:
            // Cases 0 and 1 assign one of two fixed shipping method strings, and
            // refreshDeliveryStyles redraws from the new value.
            activity.shippingMethod = "\u53ef\u81ea\u53d6";
            activity.refreshDeliveryStyles();
            return;
        case 1:
            activity.shippingMethod = "\u652f\u6301\u5feb\u9012";
            activity.refreshDeliveryStyles();
            return;
        case 2:
            // Cases 2 to 4 each toggle their own flag, so several options can be on at once.
            activity.selfPickupSelected = !activity.selfPickupSelected;
            activity.refreshShippingOptions();
            return;
        case 3:
            activity.expressSelected = !activity.expressSelected;
            activity.refreshShippingOptions();
            return;
        case 4:
            activity.proxySelected = !activity.proxySelected;
            activity.refreshShippingOptions();
            return;
        case 5: {
            ArrayList photos = activity.photos;
            // The checks run in order: an active submit, an active upload, then a missing
            // community binding, and each stops the tap before any field is read.
            if (activity.submitting) {
                AppUtil.showToast(activity, "\u6b63\u5728\u63d0\u4ea4\uff0c\u8bf7\u7a0d\u7b49\u2026");
            } else if (activity.uploading) {
                AppUtil.showToast(activity, "\u56fe\u7247\u8fd8\u5728\u4e0a\u4f20\uff0c\u7a0d\u7b49\u4e00\u4e0b");
            } else if (AppUtil.getCommunityId(activity) <= 0) {
                activity.showBindCommunityDialog();
            } else {
                boolean helpMode = activity.helpMode;
                String title = "\u90bb\u91cc\u4e92\u52a9";
                // Only new help posts take this path; an edited help post, with editId above 0,
                // goes through the general branch below.
                if (helpMode && activity.editId <= 0) {
                    // A new help request is posted to the community board
                    String titleText = PublishActivity.textOf(activity.titleInput).trim();
                    String description = PublishActivity.textOf(activity.descriptionInput).trim();
                    if (description.length() < 5) {
                        AppUtil.showToast(activity, "\u8bf4\u8bf4\u4f60\u9700\u8981\u4ec0\u4e48\u5e2e\u52a9\uff0c\u81f3\u5c11 5 \u4e2a\u5b57");
                    } else {
                        // Photos only trigger a toast here: the help post still goes on, and the
                        // photos are not passed to UiTask3.
                        if (!photos.isEmpty()) {
                            AppUtil.showToast(activity, "\u4e92\u52a9\u4f1a\u53d1\u5230\u5c0f\u533a\u7559\u8a00\u677f\uff0c\u6682\u4e0d\u652f\u6301\u56fe\u7247");
                        }
                        // With an empty draftTitle a dialog is shown instead, its positive button
                        // runs PublishDialogClickListener action 1, and nothing is submitted.
                        if (activity.draftTitle.length() == 0) {
                            new AlertDialog.Builder(activity).setTitle("\u5148\u8ba4\u8bc1\u5c0f\u533a")
                                    .setMessage("\u4e92\u52a9\u4f1a\u53d1\u5230\u5c0f\u533a\u7559\u8a00\u677f\u3002\n\u5199\u6e05\u695a\u9700\u8981\u90bb\u5c45\u5e2e\u4ec0\u4e48\u5fd9\uff1b\u53d1\u5b8c\u90bb\u5c45\u5728\u7559\u8a00\u677f\u5c31\u80fd\u770b\u5230\u5e76\u56de\u590d\u3002")
                                    .setNegativeButton("\u53d6\u6d88", null)
                                    .setPositiveButton("\u53bb\u8ba4\u8bc1", new PublishDialogClickListener(activity, 1)).show();
                        } else {
                            // A blank title is replaced by the start of the description, so a
                            // 30-character description gives its first 20 characters as the title,
                            // and an 8-character one is used whole.
                            if (titleText.length() <= 0) {
                                if (description.length() != 0) {
                                    if (description.length() > 20) {
                                        title = description.substring(0, 20);
                                    } else {
                                        title = description;
                                    }
                                }
                                titleText = title;
                            }
                            // Title and description are joined by a newline into one text, which
                            // is the only post content UiTask3 receives.
                            String content = titleText + "\n" + description;
                            // The limits are checked in order (title 20, description 100, combined
                            // text 1000), and only the first one exceeded is reported.
                            if (titleText.length() > 20) {
                                AppUtil.showToast(activity, "\u6807\u9898\u6700\u591a 20 \u4e2a\u5b57\uff0c\u73b0\u5728 "
                                        + titleText.length() + " \u4e2a\uff0c\u5220\u4e00\u70b9\u518d\u53d1");
                            } else if (description.length() > 100) {
                                AppUtil.showToast(activity, "\u63cf\u8ff0\u6700\u591a 100 \u4e2a\u5b57\uff0c\u73b0\u5728 "
                                        + description.length() + " \u4e2a\uff0c\u5220\u4e00\u70b9\u518d\u53d1");
                            } else if (content.length() > 1000) {
                                AppUtil.showToast(activity, "\u6807\u9898\u52a0\u63cf\u8ff0\u6700\u591a 1000 \u5b57\uff0c\u73b0\u5728 "
                                        + content.length() + " \u5b57\uff0c\u5220\u4e00\u70b9\u518d\u53d1");
                            } else {
                                // submitting is raised before the thread starts, so a second tap
                                // is stopped by the first check above.
                                activity.submitting = true;
                                activity.photoSource = SubmitMorphButton.morph(activity.publishButton);
                                new Thread(new UiTask3(activity, content, 13)).start();
                            }
                        }
                    }
                } else if (!helpMode && activity.editId <= 0 && photos.size() < 1) {
                    AppUtil.showToast(activity, "\u53d1\u5e03\u5546\u54c1\u81f3\u5c11\u9700\u8981 1 \u5f20\u7167\u7247");
                } else {
                    // Unlike the help branch above, the title and description are not trimmed
                    // here.
                    String titleText = PublishActivity.textOf(activity.titleInput);
                    String description = PublishActivity.textOf(activity.descriptionInput);
                    // In help mode a blank title is taken from the first 20 characters of the
                    // description; in every other case the typed title is used unchanged.
                    if (activity.helpMode && titleText.length() <= 0) {
                        if (description.length() != 0) {
                            if (description.length() > 20) {
                                title = description.substring(0, 20);
                            } else {
                                title = description;
                            }
                        }
                    } else {
                        title = titleText;
                    }
                    if (activity.helpMode) {
                        if (description.length() < 5) {
                            AppUtil.showToast(activity, "\u8bf4\u8bf4\u4f60\u9700\u8981\u4ec0\u4e48\u5e2e\u52a9\uff0c\u81f3\u5c11 5 \u4e2a\u5b57");
                            return;
                        }
                    } else if (titleText.length() < 4) {
                        AppUtil.showToast(activity, "\u6807\u9898\u81f3\u5c11\u8981 4 \u4e2a\u5b57");
                        return;
                    }
                    int price;
                    // A price is asked for only for goods without freeShipping; in all other cases
                    // 0 is sent.
                    if (!activity.helpMode && !activity.freeShipping) {
                        String priceText = PublishActivity.textOf(activity.priceInput).trim();
                        if (priceText.length() == 0) {
                            activity.promptForPrice();
                            return;
                        }
                        price = 0;
                        try {
                            // Text that does not parse, such as 12.5 or a number too large for
                            // int, leaves price at 0 and reopens the price prompt.
                            price = Integer.parseInt(priceText);
                        } catch (Exception ignored) {
                        }
                        if (price <= 0) {
                            activity.promptForPrice();
                            return;
                        }
                        // An unchanged price of an edited item is accepted as it is
                        if ((activity.editId <= 0 || activity.selectedIndex <= 0 || price != activity.selectedIndex) && price > 500000) {
                            // Editing an item whose selectedIndex is 600000 and sending 600000
                            // passes; sending 600001, or 600000 on a new item, shows this toast.
                            AppUtil.showToast(activity, "\u5e73\u53f0\u4e0d\u5141\u8bb8\u8d85\u8fc7 50 \u4e07\u5143");
                            return;
                        }
                    } else {
                        price = 0;
                    }
                    if (activity.editId <= 0) {
                        // For new posts only, lastIndex is compared with maxPhotos as the count
                        // and its cap; a negative lastIndex skips the check.
                        int listingCount = activity.lastIndex;
                        if (listingCount >= 0 && listingCount >= activity.maxPhotos) {
                            activity.showListingLimitDialog("\u540c\u65f6\u5728\u67b6\u6700\u591a" + activity.maxPhotos
                                    + " \u4ef6\uff0c\u4e0b\u67b6\u4e00\u4ef6\u6216\u5220\u9664\u540e\u53ef\u518d\u53d1");
                            return;
                        }
                    }
                    JSONArray urls = new JSONArray();
                    // Only photos that have a non-empty url are sent; others are left out of the
                    // request.
                    for (int i = 0; i < photos.size(); i++) {
                        PendingImage photo = (PendingImage) photos.get(i);
                        String url = photo.url;
                        if (url != null && url.length() > 0) {
                            urls.put(photo.url);
                        }
                    }
                    // submitting is set before the PostTask thread starts, so repeat taps are
                    // stopped by the first check.
                    activity.submitting = true;
                    activity.photoSource = SubmitMorphButton.morph(activity.publishButton);
                    new Thread(new PostTask(activity, title, description, price, urls)).start();
                }
            }
            return;
        }
        case 6: {
            ArrayList photos = activity.photos;
            // Eight photos is the cap for new and edited posts alike; only the message differs,
            // and the edit message includes the current count.
            if (photos.size() >= 8) {
                if (activity.editId > 0) {
                    AppUtil.showToast(activity, "\u5df2\u6709 " + photos.size() + " \u5f20\uff0c\u6700\u591a\u652f\u6301 8 \u5f20");
                } else {
                    AppUtil.showToast(activity, "\u6700\u591a 8 \u5f20\u7167\u7247");
                }
            } else if (activity.uploading) {
                AppUtil.showToast(activity, "\u56fe\u7247\u8fd8\u5728\u4e0a\u4f20\uff0c\u7a0d\u7b49\u4e00\u4e0b");
                TextView publishHint = activity.publishHint;
                if (publishHint != null) {
                    publishHint.setText("\u56fe\u7247\u4e0a\u4f20\u4e2d\uff0c\u5b8c\u6210\u540e\u624d\u80fd\u53d1\u5e03");
                    activity.publishHint.setTextColor(-15751190);
                }
            } else {
                // Choosing an item calls PublishDialogClickListener action 0, which receives the
                // index of the chosen row.
                new AlertDialog.Builder(activity).setTitle("\u6dfb\u52a0\u7167\u7247")
                        .setItems(new String[] { "\u62cd\u7167\uff08\u81ea\u52a8\u52a0\u6c34\u5370\uff09", "\u4ece\u76f8\u518c\u9009\u62e9" }, new PublishDialogClickListener(activity, 0))
                        .setNegativeButton("\u53d6\u6d88", null).show();
            }
            return;
        }
        case 7: {
            activity.hideKeyboard();
            EditText editText = new EditText(activity);
            editText.setHint("例如：戴森 / 网易严选");
            editText.setSingleLine(true);
            editText.setTextSize(14.0f);
            editText.setBackground(AppUtil.strokedRoundDrawable(activity, -1, -1776406, 14));
            AppUtil.setPaddingDp(editText, activity, 14, 9, 14, 9);
            ViewGroup linearLayout = AppUtil.createVerticalLayout(activity);
            AppUtil.setPaddingDp(linearLayout, activity, 20, 6, 20, 0);
            linearLayout.addView(editText);
            linearLayout.addView(AppUtil.createTextView(activity, "最多 10 个字，会显示在商品品牌里", 11.0f, -7697767, false));
            // The text field is read by CustomCategoryConfirm action 1 when the positive button is
            // tapped; the negative button only closes the dialog.
            Dialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("自定义品牌")
                    .setView(linearLayout)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new CustomCategoryConfirm(activity, editText, 1))
                    .create();
            dialog.show();
            // Runs after show, once the dialog's window and views exist.
            ViewEffectHelper.attachToDialog(dialog);
            return;
        }
        // Actions 8 and 9 both only close the screen.
        case 8:
            activity.finish();
            return;
        case 9:
            activity.finish();
            return;
        // Every action below 0 or above 9 calls onMoreClicked.
        default: {
            activity.onMoreClicked();
            return;
        }
        }
    }
}
