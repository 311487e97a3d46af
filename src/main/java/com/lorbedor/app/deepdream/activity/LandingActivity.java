/*
 * Decides where a launch goes. onCreate fills in device info and, when online, asks the server's
 * check_server_status. The answer leads to one of three ends: a blocking maintenance dialog that
 * closes this screen, a one-time registration, or openMain directly. Every path except maintenance
 * ends in openMain, which starts ServiceUpdate and hands over to MainActivity, so a network or
 * server failure never keeps the user here.
 */
package com.lorbedor.app.deepdream.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.api.ApiClient;
import com.lorbedor.app.deepdream.api.TokenResponseListener;
import com.lorbedor.app.deepdream.app.AppPreferences;
import com.lorbedor.app.deepdream.app.MyApplication;
import com.lorbedor.app.deepdream.f.ConnectivityHelper;
import com.lorbedor.app.deepdream.f.DeviceInfoSetup;
import com.lorbedor.app.deepdream.service.ServiceMaintenanceStatus;
import com.lorbedor.app.deepdream.service.ServiceUpdate;
import com.gc.materialdesign.b.a_2;

import org.json.JSONObject;

/**
 * The launcher: sets up the device info, asks the server whether it is in maintenance, registers
 * the app once, then starts ServiceUpdate and opens MainActivity. ServiceMaintenanceStatus's
 * notification opens it again with the server's status and message.
 */
public class LandingActivity extends AppCompatActivity {

    public static final String TAG = LandingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any request, because the requests below read device values such as the sid
        // from AppPreferences.
        DeviceInfoSetup.setupDeviceInfo(getApplicationContext());

        // When present, the message is shown first, and the status check below still runs, so the
        // maintenance dialog can follow it.
        String message = getIntent().getStringExtra("message");
        if (message != null) {
            new a_2(this, message).show();
        }

        if (ConnectivityHelper.isOnlineOrWarn(this, this)) {
            checkServerStatus();
        } else {
            // The stored gallery works offline.
            openMain();
        }
    }

    private void checkServerStatus() {
        String url = AppPreferences.getInstance().getApiUrl() + "account/check_server_status";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optString gives "" for a missing field, so an answer without status
                        // falls through to the token check.
                        if ("maintenance".equals(response.optString("status"))) {
                            showMaintenance(response.optString("message"));
                        } else if (AppPreferences.getInstance().getTokenId() == null) {
                            register();
                        } else {
                            openMain();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, such as a timeout or a non-2xx status, is handled as
                        // if the server were up.
                        openMain();
                    }
                });
        MyApplication.getInstance().getRequestQueue().add(request);
    }

    private void showMaintenance(String message) {
        // The service is started before the dialog appears, so it runs even if the user never
        // presses OK.
        startService(new Intent(this, ServiceMaintenanceStatus.class));
        new MaterialDialog.Builder(this)
                .title(R.string.deepdream_label)
                .content(message)
                .positiveText(R.string.lable_ok)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Finishes without openMain, so neither ServiceUpdate nor MainActivity is
                        // started from here during maintenance.
                        finish();
                    }
                })
                .show();
    }

    private void register() {
        new ApiClient().postJson("account/register", new TokenResponseListener() {
            @Override
            public void onTokenResult(JSONObject response) {
                // Any status other than "success" stores nothing, so token_id stays null and the
                // next launch tries to register again.
                if ("success".equals(response.optString("status"))) {
                    AppPreferences.getInstance().setTokenId(response.optString("token_id"));
                    AppPreferences.getInstance().setUserId(response.optString("user_id"));
                }
                // All three outcomes go on to openMain, so a failed registration never blocks the
                // app.
                openMain();
            }

            @Override
            public void onError(VolleyError error) {
                openMain();
            }

            @Override
            public void onResponseError(String response) {
                openMain();
            }
        });
    }

    private void openMain() {
        startService(new Intent(this, ServiceUpdate.class));
        startActivity(new Intent(this, MainActivity.class));
        // finish keeps LandingActivity off the back stack, so Back from MainActivity leaves the
        // app instead of running these checks again.
        finish();
    }
}
