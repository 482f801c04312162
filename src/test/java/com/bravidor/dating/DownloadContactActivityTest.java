/*
 * Runs the nearby-band download screen: advertisements fed through BandStub are counted, and
 * closing stores the found MACs and returns a result that Main acts on. Main opens the screen for
 * a result, and the test hands that result back by hand, which makes Main send the saved MACs to
 * the server. The other tests cover the Bluetooth-off request and a pause followed by a resume.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.bravidor.common.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import stub.band.BandStub;

/** Nearby bands are counted once each; closing saves their MACs and Main sends them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadContactActivityTest {

    private static final String BAND_UUID = "3A4B31424B40F0B06A4226B25C717F80";

    private static void advertise(BluetoothAdapter adapter, String mac, String uuidHex) {
        // Each advertisement carries one structure, a complete 128-bit UUID list, with no flags
        // structure before it.
        BandStub.onAir(adapter.getRemoteDevice(mac), AppUtils.hexToBytes("1107" + uuidHex));
    }

    @Test
    public void closingSavesEachBandOnceAndMainSendsThem() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        Server.start();
        // Rae's device belongs to a server user; the other advertised MACs belong to no user on
        // the server.
        String raesBand = MainActivityTest.deviceOf(Server.newUser("Rae"));
        MainActivity main = MainActivityTest.logInToMain(Server.newUser("Sam")).get();
        main.findViewById(R.id.btnSyncConteacts).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(DownloadContactActivity.class, opened.intent).setup().get();

        advertise(adapter, raesBand, BAND_UUID);
        // Rae is advertised twice and a fourth device carries an unknown UUID, yet only two bands
        // count: duplicates are counted once and non-band UUIDs are ignored.
        advertise(adapter, raesBand, BAND_UUID);
        advertise(adapter, "C0:00:00:00:00:02", BAND_UUID);
        advertise(adapter, "C0:00:00:00:00:03", "00112233445566778899AABBCCDDEEFF");
        ShadowLooper.idleMainLooper();
        assertEquals("Downloaded 2 Contact from near by band",
                ((TextView) screen.findViewById(R.id.tvSearchingTapon)).getText().toString());

        screen.findViewById(R.id.tvCloseDownloadContact).performClick();
        // Closing saves the MACs as comma-separated text in order of discovery.
        assertEquals(raesBand + ",C0:00:00:00:00:02", AppUtils.getStringPreference(app, app.getString(R.string.csvDeviceMac)));
        shadowOf(main).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Of the two MACs only Rae's maps to a user, so Sam ends with one contact.
        Server.await(() -> MainActivityTest.countLine(main).equals("You have 1 contact"));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().disable();
        Activity screen = Robolectric.buildActivity(DownloadContactActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        // The enable request uses request code 1001.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE + " 1001", ask.intent.getAction() + " " + ask.requestCode);
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        // Refusing to enable Bluetooth finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resumingAgainKeepsOneScanRunning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        Robolectric.buildActivity(DownloadContactActivity.class).setup().pause().resume();
        // Pausing and resuming leaves exactly one active scan, not two.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }
}
