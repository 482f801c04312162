/*
 * Checks how the scanner tells band advertisements from others by walking the advertising data as
 * length-type-value structures, and that a found device reaches the listening context. The static
 * matchers take hex text. The last test feeds raw bytes through BandStub.onAir, then starts and
 * stops a scan with Bluetooth off, and passes when neither call throws.
 */
package com.bravidor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContextWrapper;

import com.bravidor.model.ScanDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.band.BandStub;

/** Which advertisements are bands: the band service in a complete UUID list, DFU mode's in a partial one. */
@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {

    /**
     * An advertising structure of length 2, type 01 (flags), value 06. Every sample starts with
     * it, so the matchers must skip it by its length byte.
     */
    private static final String FLAGS = "020106";
    /**
     * The band service UUID 807F715C-B226-426A-B0F0-404B42314B3A, in the
     * least-significant-byte-first order that advertisements carry. A 1107 before it means 17
     * bytes of type 07, the complete 128-bit list; 1106 means type 06, the incomplete list.
     */
    private static final String BAND = "3A4B31424B40F0B06A4226B25C717F80";
    private static final String DFU = "23D1BCEA5F782315DEEF121230150000";

    @Test
    public void completeListWithTheBandService() {
        assertTrue(BleScanner.matchesCompleteUuid(FLAGS + "1107" + BAND + "000000", null));
        // A structure of another type before the list is skipped by its length, so the UUID list
        // need not come first.
        assertTrue(BleScanner.matchesCompleteUuid(FLAGS + "0509" + "54617021" + "1107" + BAND, null));
        assertFalse(BleScanner.matchesCompleteUuid(FLAGS + "1106" + BAND, null));
        assertFalse(BleScanner.matchesCompleteUuid(FLAGS + "1107" + DFU, null));
        // The length byte promises 16 UUID bytes but only 14 follow, so the match fails instead of
        // reading past the data.
        assertFalse(BleScanner.matchesCompleteUuid(FLAGS + "1107" + BAND.substring(4), null)); // runs past the end
    }

    @Test
    public void partialListWithTheDfuService() {
        assertTrue(BleScanner.matchesPartialUuid(FLAGS + "1106" + DFU + "0000", null));
        // A partial list holding another UUID does not end the search; the next structure of type
        // 06 still matches.
        assertTrue(BleScanner.matchesPartialUuid(FLAGS + "1106" + BAND + "1106" + DFU, null));
        assertFalse(BleScanner.matchesPartialUuid(FLAGS + "1107" + DFU, null));
        // Text that is not hex gives false rather than an exception.
        assertFalse(BleScanner.matchesPartialUuid("zz06" + DFU, null));
    }

    /** The context a screen gives the scanner: it hears what the scan finds. */
    private static class Listener extends ContextWrapper implements ScanListener {
        BluetoothDevice found;

        Listener() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onScanDataUpdated(ScanDataModel scanDataModel) {
        }

        @Override
        public void onDeviceFound(BluetoothDevice device) {
            found = device;
        }
    }

    @Test
    public void aNamelessDfuDeviceIsFoundAndAScanBluetoothOffCouldNotStartStops() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Listener listener = new Listener();
        BleScanner scanner = new BleScanner(listener);
        BluetoothDevice nameless = adapter.getRemoteDevice("00:11:22:33:44:66");
        BandStub.onAir(nameless, AppUtils.hexToBytes(FLAGS + "1106" + DFU));
        // Only the partial-list DFU UUID is advertised and the device has no name, yet
        // onDeviceFound still receives it.
        assertEquals(nameless, listener.found);

        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        scanner.startScan(true);
        scanner.stopScan();
    }
}
