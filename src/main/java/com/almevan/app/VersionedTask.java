package com.almevan.app;

import java.util.HashMap;

/**
 * The filter screen's live count. Kind 9 runs off the main thread: it asks the backend how many
 * posts match the chosen filters (page_size 1, reading "total") and posts kind 10 with that total.
 * Kind 10, on the main thread, shows it on the apply button unless the filters were rebuilt since,
 * which the version number tells.
 */
public final class VersionedTask implements Runnable {
    public final int value;
    public final int kind;
    public final Object target;

    public VersionedTask(int value, int kind, Object target) {
        this.value = value;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 9: {
                FilterActivity activity = (FilterActivity) target;
                int total = -1;
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("page", "1");
                    params.put("page_size", "1");
                    // Only chosen filters are sent; an empty value means no limit.
                    putIfSet(params, "category", activity.category);
                    putIfSet(params, "subcategory", activity.subCategory);
                    putIfSet(params, "type", activity.type);
                    putIfSet(params, "free", (String) activity.selections.get("free"));
                    putIfSet(params, "condition", (String) activity.selections.get("condition"));
                    putIfSet(params, "price_max", (String) activity.selections.get("price_max"));
                    putIfSet(params, "sort", (String) activity.selections.get("sort"));
                    total = ApiClient.getInstance(activity).get("/api/posts", params).optInt("total", -1);
                } catch (Exception ignored) {
                    // A failed count leaves total at -1, and the button offers the result anyway.
                }
                activity.mainHandler.post(new VersionedTask(total, 10, this));
                return;
            }
            default: {
                VersionedTask request = (VersionedTask) target;
                FilterActivity activity = (FilterActivity) request.target;
                // A newer rebuild has started its own count, so this one is dropped.
                if (request.value != activity.loadVersion || activity.statusView == null) return;
                activity.statusView.setText(value >= 0 ? "查看 " + value + " 件" : "查看结果");
                return;
            }
        }
    }

    private static void putIfSet(HashMap<String, String> params, String key, String value) {
        if (value != null && value.length() > 0) params.put(key, value);
    }
}
