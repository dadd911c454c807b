/*
 * Checks how Kickoff.initSharedPreferencesHelper picks the device id: a stored value wins,
 * trimmed; without one the device MAC is used until the ad id is known, and that ad id is then
 * saved. It also checks that GL2JNIActivity's MAC helpers match a MAC rebuilt here from the
 * network interfaces.
 */
package com.telneza.Kickoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.telneza.GameTestBase;
import com.telneza.SimpleGame.GL2JNIActivity;

import org.junit.Test;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** The device id kept in prefs "TFM_ADID" under "tfm_adid". */
public class DeviceIdTest extends GameTestBase {
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("TFM_ADID", Context.MODE_PRIVATE);
    }

    @Test
    public void theStoredIdIsReturnedTrimmedAndKept() {
        // commit writes synchronously, so the value is in place before the call below reads it.
        prefs().edit().putString("tfm_adid", "  stored-id \n").commit();
        assertEquals("stored-id", Kickoff.initSharedPreferencesHelper());
        // Only the returned id is trimmed; the stored text keeps its spaces and newline.
        assertEquals("  stored-id \n", prefs().getString("tfm_adid", null));
    }

    @Test
    public void withoutAStoredIdTheMacStandsInUntilTheAdIdIsKnown() throws Exception {
        // The ad id, once looked up, stays cached for the process; before that it is "".
        String cached = AdsAgent.getDeviceADID();
        String id = Kickoff.initSharedPreferencesHelper();
        // A non-empty cached id means an earlier test in this process already finished the lookup,
        // so the MAC is skipped.
        assertEquals(cached.isEmpty() ? GL2JNIActivity.getDeviceMac() : cached, id);
        // A null id is not saved.
        assertEquals(id, prefs().getString("tfm_adid", null));

        // Consent lets the lookup run (the stand-in derives the id from ANDROID_ID).
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c");
        googlestart.initSDK(0);
        idle();
        if (cached.isEmpty()) {
            // The log line is awaited only when this test started the lookup itself.
            assertTrue(waitFor("Ads-AdMob", "Request ad ID completed"));
        }
        String adId = AdsAgent.getDeviceADID();
        assertFalse(adId.isEmpty());
        // Clearing the prefs forces the next call to derive the id again, now from the known ad
        // id.
        prefs().edit().clear().commit();
        assertEquals(adId, Kickoff.initSharedPreferencesHelper());
        assertEquals(adId, prefs().getString("tfm_adid", null));
    }

    @Test
    public void getDeviceMacFormatsTheFirstIpv4InterfaceAddress() throws Exception {
        // Rebuilds the expected MAC: the first non-loopback address without a colon (IPv4), its
        // interface's hardware bytes as uppercase hex pairs joined by colons, so bytes 0x0A and
        // 0x1B give "0A:1B".
        String expected = null;
        // The label lets the break leave both loops at the first match.
        search:
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress ip : Collections.list(ni.getInetAddresses())) {
                if (!ip.isLoopbackAddress() && !ip.getHostAddress().contains(":")) {
                    StringBuilder mac = new StringBuilder();
                    for (byte b : ni.getHardwareAddress()) {
                        mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
                    }
                    expected = mac.toString();
                    break search;
                }
            }
        }
        // When no interface qualifies, expected stays null and both helpers must return null.
        assertEquals(expected, GL2JNIActivity.getDeviceMac());
        assertEquals(expected, GL2JNIActivity.getLocalMac());
    }
}
