/*
 * Worker for the token screen: mode 0 revokes every token and any other mode fetches the token
 * list. Each mode calls ApiClient synchronously and hands the result or the exception to the
 * activity's main Handler.
 */
package com.almevan.app;

import android.os.Handler;

import org.json.JSONObject;

/** MCP 令牌：mode 0 撤销全部令牌，其余加载令牌列表；结果交回主线程处理 */
public final class McpTokenTask implements Runnable {
    public final AiAuthActivity activity;
    public final int mode;
    public McpTokenTask(AiAuthActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void run() {
        switch (mode) {
            case 0: {
                AiAuthActivity a = this.activity;
                Handler mainHandler = a.mainHandler;
                try {
                    JSONObject resp = ApiClient.getInstance(a).post("/api/me/mcp/tokens/revoke-all", new JSONObject());
                    // A reply without "revoked" counts as 0; ActivityActionTask mode 1 receives
                    // the count.
                    final int rv = resp.optInt("revoked", 0);
                    mainHandler.post(new ActivityActionTask(rv, 1, this));
                } catch (final Exception e) {
                    // A revoke error goes to UiTask2 mode 5; for the list, the reply goes to mode
                    // 6 and an error to mode 7.
                    mainHandler.post(new UiTask2(this, e, 5));
                }
                break;
            } default: {
                AiAuthActivity a = this.activity;
                Handler mainHandler = a.mainHandler;
                try {
                    final JSONObject resp = ApiClient.getInstance(a).get("/api/me/mcp/tokens", null);
                    mainHandler.post(new UiTask2(this, resp, 6));
                } catch (final Exception e) {
                    mainHandler.post(new UiTask2(this, e, 7));
                }
                break;
            }
        }
    }
}
