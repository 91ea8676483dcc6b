/*
 * Callback through which a single JSONObject response is handed back.
 */
package com.almevan.app;

import org.json.JSONObject;

public interface JsonResultCallback {
  void onResult(JSONObject resp);
}
