/*
 * ApiClient.post reports every request here. LandingActivity's register and ApiClient's own
 * adapters implement it.
 */
package com.lorbedor.app.deepdream.api;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * The answer to an ApiClient request: JSON, a Volley error, or a body that is not JSON.
 */
public interface TokenResponseListener {

    void onTokenResult(JSONObject response);

    void onError(VolleyError error);

    void onResponseError(String response);
}
