/*
 * Wraps one private SharedPreferences file, "deepdream", behind a process-wide instance that
 * MyApplication.onCreate creates through init; getInstance returns null before that. Each getter
 * supplies its own default for a key never written. Every setter writes through apply, so a value
 * read back at once is already the new one while the disk write finishes later. Processed images
 * are kept as a single JSON array string.
 */
package com.lorbedor.app.deepdream.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorbedor.app.deepdream.model.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings and device values, kept in SharedPreferences. MyApplication sets it up.
 */
public class AppPreferences {

    /**
     * getApiUrl returns this whenever no api_url is stored; setApiUrl overrides it, as the tests
     * do.
     */
    public static final String DEFAULT_API_URL = "http://203.0.113.10/dtapi/index.php/v1/";

    private static AppPreferences instance;
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences("deepdream", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Calling init again replaces the instance, but both read the same file, so stored values
        // are kept.
        instance = new AppPreferences(context);
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    private void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** The server's API base URL, ending with '/'. */
    public String getApiUrl() {
        // Callers append paths such as "account/register" directly to this value, which is why the
        // trailing '/' matters.
        return preferences.getString("api_url", DEFAULT_API_URL);
    }

    public void setApiUrl(String apiUrl) {
        put("api_url", apiUrl);
    }

    public String getCountry() {
        return preferences.getString("country", null);
    }

    public void setCountry(String country) {
        put("country", country);
    }

    public String getImei() {
        return preferences.getString("imei", null);
    }

    public void setImei(String imei) {
        put("imei", imei);
    }

    /** "00" until DeviceInfoSetup sets it. */
    public String getSid() {
        return preferences.getString("sid", "00");
    }

    public void setSid(String sid) {
        put("sid", sid);
    }

    public String getUserId() {
        return preferences.getString("user_id", null);
    }

    public void setUserId(String userId) {
        put("user_id", userId);
    }

    /** null until the app registers with the server. */
    public String getTokenId() {
        return preferences.getString("token_id", null);
    }

    public void setTokenId(String tokenId) {
        put("token_id", tokenId);
    }

    public boolean isHomeHelloShown() {
        return preferences.getBoolean("home_hello_shown", false);
    }

    public void setHomeHelloShown(boolean shown) {
        preferences.edit().putBoolean("home_hello_shown", shown).apply();
    }

    public boolean isHomeUploadShown() {
        return preferences.getBoolean("home_upload_shown", false);
    }

    public void setHomeUploadShown(boolean shown) {
        preferences.edit().putBoolean("home_upload_shown", shown).apply();
    }

    public void saveProcessedImages(List<Item> items) {
        JSONArray array = new JSONArray();
        try {
            for (Item item : items) {
                // Each Item becomes an object with "id", "url" and "new_image", taken from
                // getTitle, getPath and getReadStatus; getProcessedImages reads the same keys
                // back.
                array.put(new JSONObject().put("id", item.getTitle()).put("url", item.getPath())
                        .put("new_image", item.getReadStatus()));
            }
        } catch (JSONException e) {
            // Items added before the exception are still saved, and the rest are dropped.
            e.printStackTrace();
        }
        // The whole list replaces what was stored before; nothing is merged.
        put("processed_images", array.toString());
    }

    /** The images saved last, or an empty list. */
    public List<Item> getProcessedImages() {
        List<Item> items = new ArrayList<Item>();
        try {
            // The "[]" default makes a list that was never saved parse as an empty array. Example:
            // a stored [{"id":"7","url":"u","new_image":true}] yields one Item whose title is "7".
            JSONArray array = new JSONArray(preferences.getString("processed_images", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                items.add(new Item(obj.getString("id"), obj.getString("url"), obj.getBoolean("new_image")));
            }
        } catch (JSONException e) {
            // A malformed entry, such as one missing "new_image", ends the loop. The items before
            // it are returned and later ones are lost.
            e.printStackTrace();
        }
        return items;
    }
}
