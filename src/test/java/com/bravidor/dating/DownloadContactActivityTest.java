package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.widget.TextView;

import com.bravidor.common.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: nearby bands are counted once each; closing saves their MACs and returns OK to Main. */
@RunWith(RobolectricTestRunner.class)
public class DownloadContactActivityTest {

    private static final String BAND_UUID = "3A4B31424B40F0B06A4226B25C717F80";

    private static void advertise(BluetoothAdapter adapter, String mac, String uuidHex) {
        byte[] record = AppUtils.hexToBytes("1107" + uuidHex);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings_CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static final int ScanSettings_CALLBACK_TYPE_ALL_MATCHES = 1;

    @Test
    public void closingSavesEachBandOnceAndReturnsOkToMain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        Intent fromMain = new Intent(app, DownloadContactActivity.class)
                .putExtra(app.getString(R.string.fromMainPage), app.getString(R.string.fromMainPage));
        Activity screen = Robolectric.buildActivity(DownloadContactActivity.class, fromMain).setup().get();

        advertise(adapter, "C0:00:00:00:00:01", BAND_UUID);
        advertise(adapter, "C0:00:00:00:00:01", BAND_UUID);
        advertise(adapter, "C0:00:00:00:00:02", BAND_UUID);
        advertise(adapter, "C0:00:00:00:00:03", "00112233445566778899AABBCCDDEEFF");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("Downloaded 2 Contact from near by band",
                ((TextView) screen.findViewById(R.id.tvSearchingTapon)).getText().toString());

        screen.findViewById(R.id.tvCloseDownloadContact).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("C0:00:00:00:00:01,C0:00:00:00:00:02",
                AppUtils.getStringPreference(app, app.getString(R.string.csvDeviceMac)));
    }
}
