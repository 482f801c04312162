/*
 * Runs the DownloadContact screen against BandStub advertisers, checking its list, the
 * download_device_tbl table and the download button. storedMacs counts the table rows directly and
 * closes its cursor, so a duplicate in storage shows even when the list hides it.
 */
package com.bravidor.dating;

import static com.bravidor.dating.BandTests.BAND_MAC;
import static com.bravidor.dating.BandTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.bravidor.common.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.band.BandStub;

/** The band list screen lists each band once, stores each MAC once, and its download button connects. */
@RunWith(RobolectricTestRunner.class)
public class DownloadContactTest {

    private static int storedMacs() {
        TapOnApplication app = (TapOnApplication) RuntimeEnvironment.getApplication();
        try (Cursor rows = app.getDatabaseHelper().database.query("download_device_tbl", null, null, null, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void listsAndStoresEachBandOnceAndConnectsOnDownload() {
        BandTests.bluetoothOn();
        // A non-null resolve means the screen is declared and can be started by intent.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                new Intent(RuntimeEnvironment.getApplication(), DownloadContact.class), 0));
        BandStub band = new BandStub(BAND_MAC);
        BandStub other = new BandStub("11:22:33:44:55:66");
        DownloadContact screen = Robolectric.buildActivity(DownloadContact.class).setup().get();
        // The band advertises twice, yet the list and the table each end up with two entries.
        band.advertise();
        other.advertise();
        band.advertise();
        idle();

        ListView list = (ListView) screen.findViewById(R.id.lvDeviceList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, storedMacs());
        // A second screen hearing the band again adds no row, so stored MACs stay unique across
        // screens, not only within one.
        Robolectric.buildActivity(DownloadContact.class).setup();
        band.advertise();
        idle();
        assertEquals(2, storedMacs());

        // Row 0 is the first band advertised. Its download button connects, shows "Device
        // connected" and leaves the shared AppUtils callback connected.
        BandTests.clickInRow(list, 0, R.id.btnDownload);
        idle();
        assertTrue(ShadowToast.showedToast("Device connected"));
        assertTrue(AppUtils.getCallback().isConnected());
    }
}
