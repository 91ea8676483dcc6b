/*
 * Calls dialProvider with the provider JSON it was built with when its view is clicked. Both
 * action codes lead to the same call, so the code given at construction does not change the
 * outcome.
 */
package com.almevan.app;

import android.view.View;

import org.json.JSONObject;

public final class ProviderClickListener implements View.OnClickListener {
    public final int action;
    public final ProvidersActivity activity;
    public final JSONObject provider;

    public ProviderClickListener(ProvidersActivity activity, JSONObject provider, int action) {
        this.action = action;
        this.activity = activity;
        this.provider = provider;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                ProvidersActivity.dialProvider(this.activity, provider);
                break;
            default:
                ProvidersActivity.dialProvider(this.activity, provider);
                break;
        }
    }
}
