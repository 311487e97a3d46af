/*
 * Every call goes through post, which adds the app's identity fields to the given params, sends
 * them as a form-encoded POST to getApiUrl() plus the path, and parses the body as JSON. The
 * public methods differ only in path, extra params and listener type. fetchProcessedImages and
 * updateDownload pass each of TokenResponseListener's three outcomes to the matching method of
 * their own listener.
 */
package com.lorbedor.app.deepdream.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorbedor.app.deepdream.app.AppPreferences;
import com.lorbedor.app.deepdream.app.MyApplication;
import com.lorbedor.app.deepdream.f.SignatureHasher;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs to the app's server, at the API base URL of AppPreferences, with the app's token_id, uuid
 * and user_id, through MyApplication's request queue.
 */
public class ApiClient {

    public void postJson(String path, TokenResponseListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        // Only the register call carries the app's signature hash; every other path sends the
        // identity fields alone.
        if (path.equals("account/register")) {
            params.put("signature", SignatureHasher.getAppSignatureHash(MyApplication.getInstance()));
        }
        post(path, params, listener);
    }

    public void fetchProcessedImages(final ProcessedImageListener listener) {
        post("photo/processed", new HashMap<String, String>(), new TokenResponseListener() {
            @Override
            public void onTokenResult(JSONObject response) {
                listener.onProcessedImg(response);
            }

            @Override
            public void onError(VolleyError error) {
                listener.onError(error);
            }

            @Override
            public void onResponseError(String response) {
                listener.onResponseError(response);
            }
        });
    }

    public void updateDownload(String imageId, final DownloadUpdateListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("image_id", imageId);
        post("photo/download", params, new TokenResponseListener() {
            @Override
            public void onTokenResult(JSONObject response) {
                listener.onDownloadUpdated(response);
            }

            @Override
            public void onError(VolleyError error) {
                listener.onError(error);
            }

            @Override
            public void onResponseError(String response) {
                listener.onResponseError(response);
            }
        });
    }

    private void post(String path, final Map<String, String> params, final TokenResponseListener listener) {
        AppPreferences preferences = AppPreferences.getInstance();
        // These three overwrite any key of the same name the caller put in params. uuid is filled
        // from getSid, not from a separate uuid setting.
        params.put("token_id", preferences.getTokenId());
        params.put("uuid", preferences.getSid());
        params.put("user_id", preferences.getUserId());
        // Volley refuses null values; a value not known yet is not sent.
        params.values().removeAll(Collections.singleton(null));

        // Example: a register call made before any token exists has token_id and user_id null, so
        // by now params hold only signature and uuid.
        StringRequest request = new StringRequest(Request.Method.POST, preferences.getApiUrl() + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json;
                        // A body that is not JSON, even one sent with a 2xx status, goes to
                        // onResponseError as raw text instead of throwing.
                        try {
                            json = new JSONObject(response);
                        } catch (JSONException e) {
                            listener.onResponseError(response);
                            return;
                        }
                        listener.onTokenResult(json);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Connection failures, timeouts and non-2xx statuses arrive here and never
                        // reach onTokenResult.
                        listener.onError(error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body. It is the caller's own map,
                // changed in place above.
                return params;
            }
        };
        MyApplication.getInstance().getRequestQueue().add(request);
    }
}
