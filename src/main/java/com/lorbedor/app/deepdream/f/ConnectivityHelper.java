package com.lorbedor.app.deepdream.f;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorbedor.app.deepdream.R;
import com.gc.materialdesign.b.a_2;

/**
 * ConnectivityHelper class contains helper methods related to connectivity.
 */
public class ConnectivityHelper {

    /**
     * Helper function to check Network Connectivity also shows MaterialStyle Alert Dialog <strong>if there is no internet</strong>.
     *
     * @param context is application context
     * @param activity is current activity
     * @return true if there is Network Connectivity on target device
     */
    public static boolean isOnlineOrWarn(final Context context, final Activity activity) {

        // A network that is still connecting counts as online.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        final boolean isOnline = (activeNetworkInfo != null) && activeNetworkInfo.isConnectedOrConnecting();

        // The dialog is shown only when offline. A failure while showing it is printed and
        // ignored, and the offline result is still returned.
        if (!isOnline) {
            try {
                final a_2 dialog = new a_2(activity, context.getString(R.string.no_internet));
                dialog.show();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return isOnline;
    }

    /**
     * Helper function to check Network Connectivity.
     *
     * @param context is application context
     */
    public static boolean isOnline(final Context context) {

        // This is the same check as isOnlineOrWarn without the dialog, and "connecting" also
        // counts as online.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        final boolean isOnline = (activeNetworkInfo != null) && activeNetworkInfo.isConnectedOrConnecting();

        return isOnline;
    }

    /**
     * Helper function to check if the uniqueID is blacklisted or not.
     *
     * @param uniqueID is unique ID of this device.
     */
    private static boolean isBlacklisted(String uniqueID) {

        // The ID is checked for an exact match, then a prefix, then a suffix, and any hit means
        // blacklisted. Matching is case-sensitive. uniqueID must be non-null, and getUniqueId only
        // calls this after a null check.
        for (int i = 0; i < blacklistedIds.length; i++) {
            if (uniqueID.equals(blacklistedIds[i])) {
                // isBlacklisted
                return true;
            }
        }

        for (int i = 0; i < blacklistedPrefixes.length; i++) {
            if (uniqueID.startsWith(blacklistedPrefixes[i])) {
                // isBlacklisted
                return true;
            }
        }

        for (int i = 0; i < blacklistedSuffixes.length; i++) {
            if (uniqueID.endsWith(blacklistedSuffixes[i])) {
                // isBlacklisted
                return true;
            }
        }

        // not blacklisted
        return false;
    }

    /**
     * Helper function to generate a unique ID for this device.<br><br>
     *
     * Search for a unique ID on the device in this order:<br>
     * 1) device-id only if not blacklisted<br>
     * 2) android_id<br>
     * 3) wifi mac-address<br><br>
     *
     * Note: in case a unique id couldnot be found this function will return "DD_ID_not_set".
     *
     * @param context is application context
     */
    public static String getUniqueId(Context context) {
        // Each source below is tried only while uniqueID is still null, so the first ID found
        // wins.
        String uniqueID = null;

        // 1) device-id only if not blacklisted
        final TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        uniqueID = telephonyMgr.getDeviceId();
        if (uniqueID != null) {
            // A blacklisted device id is dropped so that the android_id fallback gets a chance.
            if (isBlacklisted(uniqueID)) {
                uniqueID = null;
            }
        }

        // 2) android_id
        if (uniqueID == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The android_id is taken as is, without the blacklist check.
            uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // 3) wifi mac-address
        if (uniqueID == null) {
            // The MAC address is read only when Wi-Fi is both connected and enabled; otherwise
            // uniqueID stays null.
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean wifiConnected = false;
            // A device without Wi-Fi has no Wi-Fi network info.
            NetworkInfo wifiInfo = conMgr != null ? conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
            if (wifiInfo != null) {
                wifiConnected = wifiInfo.getState() == NetworkInfo.State.CONNECTED;
            }

            if (wifiConnected) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    uniqueID = wifiManager.getConnectionInfo().getMacAddress();
                }
            }
        }


        // the size is padded to total 28 char
        if (uniqueID != null) {
            String prefix = "DD_ID_";
            // The ID is padded to 28 characters by putting zeros between "DD_ID_" and the ID. For
            // example, a 15-char ID gives 6 + 15 = 21, so 7 zeros are added. An ID whose prefixed
            // length is 28 or more is returned unchanged, without the "DD_ID_" prefix.
            int len = prefix.length() + uniqueID.length();
            if (len < 28) {
                // in case of device id size is smaller than 28
                // will add "0" to the beginning
                int diff = 28 - len;
                for (int i = 0; i < diff; i++) {
                    prefix += "0";
                }
                uniqueID = prefix.concat(uniqueID);
            }
        }

        // in case we couldn't find any unique number
        if (uniqueID == null) {
            // This fallback is not padded, so it is shorter than 28 characters.
            uniqueID = "DD_ID_not_set";
        }
        return uniqueID;
    }

    // BLACKLISTED IDs

    private static final String[] blacklistedIds = {"", "0", "unknown", "739463", "52443443484950", "88508850885050", "000000000000000", "001068000000006", "004400152020000",
            "004999010640000", "012345678901237", "012345678912345", "0123456789abcde", "012379000772883", "088508850885050", "111111111111111", "111111111111119", "113456798945455",
            "135790246811220", "345630000000115", "352005048247251", "355195000000017", "355692547693084", "356299046587760", "356591000000222", "358000043654134",
            "358673013795895", "358701042909755", "862280010599525", "8552502717594321"};
    /**
     * These are matched with startsWith and endsWith in isBlacklisted.
     */
    private static final String[] blacklistedPrefixes = {"00000", "10000"};
    private static final String[] blacklistedSuffixes = {"0000000000"};

    private static int index = 0;

}
