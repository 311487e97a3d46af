/*
 * Saves the device's country and identifiers into the AppPreferences singleton in one call. The
 * country comes from the first non-empty of the SIM, network and locale sources. The telephony
 * device ID is then saved as the IMEI, and a unique ID from ConnectivityHelper is stored as the
 * sid when the sid check holds. Each stage has its own try block, so a failed country lookup does
 * not stop the ID stage.
 */
package com.lorbedor.app.deepdream.f;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lorbedor.app.deepdream.app.AppPreferences;

public class DeviceInfoSetup {

    // Debugging
    public static final String TAG = DeviceInfoSetup.class.getSimpleName();

    /**
     * Helper function to setup application device info settings.
     * Device related values are stored in AppPreferences.
     *
     * @param context is application context
     */
    public static void setupDeviceInfo(Context context) {

        try {
            final TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            final String localeCountry = context.getResources().getConfiguration().locale.getCountry(); // from locale
            final String networkCountry = mTelephonyMgr.getNetworkCountryIso(); // from network
            final String simCountry = mTelephonyMgr.getSimCountryIso(); // from sim card

            // The order is SIM, then network, then locale. For example, an empty SIM value and a
            // network value of "fr" store "fr". A locale-only "FR" is stored as "FR | locale" so
            // that weaker source stays marked.
            if (!simCountry.equals("")) {
                AppPreferences.getInstance().setCountry(simCountry);
            } else if (!networkCountry.equals("")) {
                AppPreferences.getInstance().setCountry(networkCountry);
            } else if (!localeCountry.equals("")) {
                AppPreferences.getInstance().setCountry(localeCountry + " | locale");
            }
        } catch (Exception ignored) {
        }

        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String deviceId = tm.getDeviceId();

            if (deviceId != null) {
                AppPreferences.getInstance().setImei(deviceId);
            }

            if (AppPreferences.getInstance().getSid() == "00") {
                // getUniqueId tries the device ID, then android_id, then the Wi-Fi MAC. It
                // zero-pads a short result to 28 characters, or returns "DD_ID_not_set" when
                // nothing is found.
                final String sid = ConnectivityHelper.getUniqueId(context);
                AppPreferences.getInstance().setSid(sid);
            }
        } catch (Exception ignored) {
        }
    }
}
