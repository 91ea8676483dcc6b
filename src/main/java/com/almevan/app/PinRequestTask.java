package com.almevan.app;

import org.json.JSONObject;

/**
 * Main-thread result of a pin request sent by BackgroundTask kind 14. Kind 0 follows an edit
 * (PATCH), kind 1 a new request (POST). Either way the submit button comes back, the 我的申请
 * list reloads and the page scrolls to it (ActivityWrapper kind 4); a new request also clears the
 * form.
 */
public final class PinRequestTask extends ScrollHolder {
    public final int kind;
    public final JSONObject response;

    public PinRequestTask(BackgroundTask owner, JSONObject response, int kind) {
        super(owner);
        this.kind = kind;
        this.response = response;
    }

    @Override
    public final void run() {
        PinActivity activity = (PinActivity) this.host.owner;
        PinActivity.resetSubmitButton(activity);
        String message = this.response == null ? "" : this.response.optString("message", "");
        switch (this.kind) {
            case 0:
                if (activity.submitButton != null) {
                    activity.submitButton.setText("保存修改");
                }
                UiHelper.showToast(activity, message.length() > 0 ? message : "修改已保存，等待管理员审核");
                break;
            default:
                if (activity.titleInput != null) {
                    activity.titleInput.setText("");
                }
                if (activity.contentInput != null) {
                    activity.contentInput.setText("");
                }
                UiHelper.showToast(activity, message.length() > 0 ? message : "已提交申请，等待管理员审核");
                break;
        }
        activity.loadMyPins(false);
        // ActivityWrapper kind 4 scrolls to 我的申请 once the reload has been queued.
        activity.mainHandler.post(new ActionRunnable4(4, this));
    }
}
