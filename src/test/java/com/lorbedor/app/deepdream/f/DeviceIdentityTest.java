/*
 * Checks how the device identity and details are built from telephony, secure settings and Wi-Fi
 * state, and checks the signing-hash helper. ConnectivityHelper.getUniqueId takes the first usable
 * source and pads it after DD_ID_ to 28 characters. DeviceInfoSetup.setupDeviceInfo stores the
 * country, IMEI and sid in AppPreferences, and SignatureHasher turns text or the app's signing
 * certificate into hex. Runs with the plain Robolectric runner, with no server.
 */
package com.lorbedor.app.deepdream.f;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorbedor.app.deepdream.ServerTestBase;
import com.lorbedor.app.deepdream.app.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single telephony shadow, so the device ids and country codes set on it are what the code
     * under test reads.
     */
    private final ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

    @Test
    public void uniqueIdSkipsBlacklistedDeviceIdsAndPadsTo28() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6a7b8");
        // These device ids are refused, so the ANDROID_ID is used: DD_ID_ (6 characters) plus six
        // zeros plus the 16-character id makes 28.
        for (String blacklisted : new String[]{"unknown", "000001234567", "1230000000000"}) {
            telephony.setDeviceId(blacklisted);
            assertEquals("DD_ID_000000a1b2c3d4e5f6a7b8", ConnectivityHelper.getUniqueId(app));
        }
        telephony.setDeviceId("35123456789012");
        // A 14-character device id is accepted and gets eight zeros: 6 + 8 + 14 = 28.
        assertEquals("DD_ID_0000000035123456789012", ConnectivityHelper.getUniqueId(app));
        telephony.setDeviceId("3512345678901234567890123");
        // A 25-character id, longer than the 22 characters that follow the prefix, is returned as
        // it stands with no prefix.
        assertEquals("3512345678901234567890123", ConnectivityHelper.getUniqueId(app));

        telephony.setDeviceId(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // With no device id and no ANDROID_ID, and Wi-Fi not yet connected, the fixed
        // DD_ID_not_set is returned.
        assertEquals("DD_ID_not_set", ConnectivityHelper.getUniqueId(app));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf(wifi).setConnectionInfo(info);
        // Once Wi-Fi is connected the 17-character MAC address is used and gets five zeros: 6 + 5
        // + 17 = 28.
        assertEquals("DD_ID_0000002:00:00:aa:bb:cc", ConnectivityHelper.getUniqueId(app));
    }

    @Test
    public void deviceInfoTakesCountryFromSimThenNetworkThenLocaleAndSidOnce() {
        telephony.setSimCountryIso("fr");
        telephony.setNetworkCountryIso("de");
        telephony.setDeviceId("35123456789012");
        DeviceInfoSetup.setupDeviceInfo(app);
        AppPreferences preferences = AppPreferences.getInstance();
        // The SIM country wins over the network country, and the device id is stored as the IMEI.
        assertEquals("fr", preferences.getCountry());
        assertEquals("35123456789012", preferences.getImei());
        assertEquals("DD_ID_0000000035123456789012", preferences.getSid());

        telephony.setSimCountryIso("");
        telephony.setDeviceId("35999999999999");
        DeviceInfoSetup.setupDeviceInfo(app);
        assertEquals("de", preferences.getCountry());
        // An empty SIM country falls back to the network country, and the sid keeps its first
        // value although the device id changed, so it is only set once.
        assertEquals("DD_ID_0000000035123456789012", preferences.getSid());

        telephony.setNetworkCountryIso("");
        DeviceInfoSetup.setupDeviceInfo(app);
        // With both country codes empty the country comes from the locale and is tagged with " |
        // locale".
        assertEquals("US | locale", preferences.getCountry());
    }

    @Test
    public void signatureHashIsTheHmacOfTheSigningCertificate() throws Exception {
        // Both expected values are fixed: the first checks the hash of plain text, the second the
        // hash of the certificate set just below.
        assertEquals("43a3ed1f9f0a4f890dbff80ac902479156fbb4e59e8f780d18f7a91305560404", SignatureHasher.hmacHex("abc"));
        // The package's signatures are replaced with ServerTestBase.SIGNATURE so that
        // getAppSignatureHash reads a known certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature(ServerTestBase.SIGNATURE)};
        assertEquals("6f2cd25f2865932b6b0f311456470197d69afd4f414a4dfe874756b0d6ce20b4", SignatureHasher.getAppSignatureHash(app));
    }
}
