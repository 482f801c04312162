/*
 * Drives the band info screen under Robolectric, with preferences written before the screen is
 * built because the first asserts expect them on screen straight after setup. One test walks the
 * whole front-side life of the screen. The stored details are shown, and an advertising band gets
 * connected, with its reported battery replacing the stored one. The update button then opens the
 * file screen, and pausing drops the shared callback. Finally, a stored firmware version alone
 * stops the same button from opening anything. The other test checks that refusing Bluetooth
 * finishes the screen without asking again.
 */
package com.bravidor.dating;

import static com.bravidor.dating.BandTests.BAND_MAC;
import static com.bravidor.dating.BandTests.idle;
import static com.bravidor.dating.BandTests.refuseBluetooth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.TextView;

import com.bravidor.common.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.band.BandStub;

/** Band info shows the stored details, connects to the saved band while in front, update opens the firmware screen. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {

    /**
     * Reads a label's current text by view id; the cast throws ClassCastException if the id is not
     * a TextView.
     */
    private static String text(FirmwareUpdateActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStoredDetailsConnectsAndOpensTheFirmwareScreen() {
        BandTests.bluetoothOn();
        Context app = RuntimeEnvironment.getApplication();
        AppUtils.saveStringPreference(app, app.getString(R.string.macaddress), BAND_MAC);
        AppUtils.saveStringPreference(app, app.getString(R.string.batterylevel), "40%");
        AppUtils.saveStringPreference(app, app.getString(R.string.modelno), "TB-01");
        // The band is created before the screen but advertises only after setup, so the connection
        // happens while the screen is resumed.
        BandStub band = new BandStub(BAND_MAC);
        ActivityController<FirmwareUpdateActivity> controller = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup();
        FirmwareUpdateActivity info = controller.get();
        assertEquals("40%", text(info, R.id.tvBattery1));
        assertEquals("TB-01", text(info, R.id.tvModelNo1));
        assertEquals(BAND_MAC, text(info, R.id.tvDeviceMacAddress));

        band.advertise();
        idle();
        assertEquals("Connected", text(info, R.id.tvBTConneted));
        // The seeded 40% has been overwritten with the 87% the band reports on connecting, so the
        // screen writes the battery back to preferences.
        assertEquals("87%", AppUtils.getStringPreference(app, app.getString(R.string.batterylevel)));

        info.findViewById(R.id.btnUpdateFirmware).performClick();
        assertEquals(FirmwareUpdateFileActivity.class.getName(), Server.nextScreen(info).getComponent().getClassName());
        // The callback is checked only after pause(), not right after the click.
        controller.pause();
        assertNull(AppUtils.getCallback());   // the band is let go for the firmware screen

        // Only this preference differs from the first click, yet now no screen is started.
        AppUtils.saveStringPreference(app, app.getString(R.string.firmwareversion), "00.00.07");
        info.findViewById(R.id.btnUpdateFirmware).performClick();
        assertNull(Server.nextScreen(info));
    }

    @Test
    public void refusedBluetoothClosesTheScreen() {
        // Bluetooth is off before setup, so refuseBluetooth has an enable request to answer.
        BluetoothAdapter.getDefaultAdapter().disable();
        FirmwareUpdateActivity info = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
        refuseBluetooth(info);
        // No second enable request is queued, and the screen finishes itself.
        assertNull(shadowOf(info).getNextStartedActivityForResult());
        assertTrue(info.isFinishing());
    }
}
