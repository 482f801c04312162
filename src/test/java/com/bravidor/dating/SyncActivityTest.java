/*
 * Runs SyncActivity against BandStub devices. syncWith saves the band's MAC, opens the screen, and
 * then has a different band and the wanted band each advertise once. The tests cover a band with
 * records, one with none, one registered to id 99, and a refused Bluetooth request. They check the
 * result code, the stored responses and the server's discovery history.
 */
package com.bravidor.dating;

import static com.bravidor.dating.BandTests.BAND_MAC;
import static com.bravidor.dating.BandTests.idle;
import static com.bravidor.dating.BandTests.refuseBluetooth;
import static com.bravidor.dating.BandTests.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.bravidor.common.AppUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.band.BandStub;

/** Sync from the own band: connect to the saved band, take its records, post their MACs, return OK. */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

    /**
     * The test links this MAC to Fay on the server. The band's second record has a MAC that this
     * test links to no one.
     */
    private static final String FRIEND_BAND = "AA:BB:CC:00:00:01";

    private SyncActivity syncWith(BandStub band) {
        Context app = RuntimeEnvironment.getApplication();
        // The MAC is stored before the activity is built, so it is already in place whichever
        // lifecycle step reads it.
        AppUtils.saveStringPreference(app, app.getString(R.string.macaddress), BAND_MAC);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // This band advertises ahead of the saved one, so the first scan result the screen gets
        // has a different address.
        new BandStub("11:22:33:44:55:66").advertise();   // someone else's band: not connected to
        band.advertise();
        return sync;
    }

    @Test
    public void recordsArePostedAndTheirOwnersBecomeContacts() {
        JsonObject user = BandTests.loggedInUser("Sam");
        JsonObject friend = Server.newUser("Fay");
        Server.post("linkdevice", "{flag:linkdevice, userid:" + userId(friend) + ", device_id:'" + FRIEND_BAND + "'}");
        BandStub band = new BandStub(BAND_MAC).registeredTo(userId(user)).met(FRIEND_BAND).met("AA:BB:CC:00:00:02");

        SyncActivity sync = syncWith(band);
        Server.await(sync::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
        // There are two responses, one for each of the band's two records.
        assertEquals(2, AppUtils.responses.size());
        // Only the linked MAC produces a discovery entry, and its frd_id is Fay's user id.
        JsonObject history = Server.post("historydiscovery", "{flag:historydiscovery, userid:" + userId(user) + "}");
        assertEquals(1, history.getAsJsonArray("data").size());
        assertEquals(userId(friend), history.getAsJsonArray("data").get(0).getAsJsonObject().get("frd_id").getAsInt());
    }

    @Test
    public void noRecordsReturnsOkAtOnce() {
        JsonObject user = BandTests.loggedInUser("Tor");
        SyncActivity sync = syncWith(new BandStub(BAND_MAC).registeredTo(userId(user)));
        // No server wait is needed here: after idle, the screen is already finishing with
        // RESULT_OK.
        idle();
        assertTrue(sync.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
    }

    @Test
    public void bandOfSomeoneElseIsToasted() {
        BandTests.loggedInUser("Uma");
        // The band is registered to id 99. The screen toasts the mismatch and stays open.
        SyncActivity sync = syncWith(new BandStub(BAND_MAC).registeredTo(99));
        idle();
        assertEquals("User ID not match", ShadowToast.getTextOfLatestToast());
        assertFalse(sync.isFinishing());
    }

    @Test
    public void refusedBluetoothIsNotAskedForAgain() {
        // With Bluetooth off the screen asks to enable it. After the refusal, nothing further is
        // started for a result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        refuseBluetooth(sync);
        assertNull(shadowOf(sync).getNextStartedActivityForResult());
    }
}
