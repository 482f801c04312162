/*
 * Covers pairing a band from scan to Main. Advertisements fill a list, and pressing pair registers
 * the band to the logged-in user, links its MAC on the server, sets the band's clock and stores
 * the MAC and battery. A registered dialog then leads to Main with haveband set. A band owned by
 * another user is taken over only after a yes in a confirm dialog, and a user id of 0 is refused
 * by the band and toasted. Other tests skip pairing, refuse Bluetooth, and check that band
 * broadcasts are acted on only while the screen is resumed.
 */
package com.bravidor.dating;

import static com.bravidor.dating.BandTests.BAND_MAC;
import static com.bravidor.dating.BandTests.idle;
import static com.bravidor.dating.BandTests.refuseBluetooth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.bravidor.common.AppUtils;
import com.bravidor.model.LoginModel;
import com.bravidor.model.UserModel;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.band.BandStub;

/** Pair a band: scan, list, register, link on the server, set the time, registered dialog, Main with the band. */
@RunWith(RobolectricTestRunner.class)
public class PairbandActivityTest {

    @Test
    public void pairsAFreeBand() {
        JsonObject user = BandTests.loggedInUser("Pia");
        BandStub band = new BandStub(BAND_MAC);
        PairbandActivity pair = Robolectric.buildActivity(PairbandActivity.class).setup().get();
        band.advertise();
        // Two advertisements from one band still give a single list row.
        band.advertise();
        idle();

        ListView list = (ListView) pair.findViewById(R.id.lvPairBand);
        assertEquals(1, list.getAdapter().getCount());
        // The count in the heading matches the single row.
        assertEquals("FOUND (1) TAP-ON BAND. TAP PAIR TO START", ((TextView) pair.findViewById(R.id.tvFoundband)).getText().toString());
        BandTests.clickInRow(list, 0, R.id.relPair);
        // Waits for the registered dialog's OK view; the asserts after it expect the band
        // registered, its clock set and the server linked by then.
        Server.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dailog_bandRegi_txt_ok) != null);

        assertEquals(BandTests.userId(user), band.registeredUser());
        // Any positive clock value counts as set; the exact time is not checked.
        assertTrue(band.clock() > 0);
        assertEquals(BAND_MAC, AppUtils.getStringPreference(pair, pair.getString(R.string.macaddress)));
        // 87% is the battery the band reports, not a seeded value.
        assertEquals("87%", AppUtils.getStringPreference(pair, pair.getString(R.string.batterylevel)));
        JsonObject profile = Server.post("getprofiledetailbyid", "{flag:getprofiledetails, userid:" + BandTests.userId(user) + "}");
        assertEquals(BAND_MAC, profile.getAsJsonObject("data").get("device_id").getAsString());

        ShadowDialog.getLatestDialog().findViewById(R.id.dailog_bandRegi_txt_ok).performClick();
        assertEquals(MainActivity.class.getName(), Server.nextScreen(pair).getComponent().getClassName());
        assertTrue(AppUtils.getBooleanPreference(pair, pair.getString(R.string.haveband)));
    }

    @Test
    public void takesOverABandRegisteredToSomeoneElse() {
        JsonObject user = BandTests.loggedInUser("Ola");
        // 99 is the other owner, who keeps the band until the user says yes.
        BandStub band = new BandStub(BAND_MAC).registeredTo(99);
        PairbandActivity pair = Robolectric.buildActivity(PairbandActivity.class).setup().get();
        band.advertise();
        idle();
        BandTests.clickInRow((ListView) pair.findViewById(R.id.lvPairBand), 0, R.id.relPair);
        idle();
        // Pressing pair alone does not overwrite the other owner.
        assertEquals(99, band.registeredUser());
        ShadowDialog.getLatestDialog().findViewById(R.id.dailog_connect_txt_yes).performClick();
        Server.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dailog_bandRegi_txt_ok) != null);
        assertEquals(BandTests.userId(user), band.registeredUser());
    }

    @Test
    public void bandRefusalIsToasted() {
        BandTests.bluetoothOn();
        // A user with id 0 is stored directly, without the server.
        UserModel nobody = new UserModel();
        nobody.setId("0");
        LoginModel login = new LoginModel();
        login.setData(nobody);
        ((TapOnApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper().saveUserInfo(login, "");
        BandStub band = new BandStub(BAND_MAC);
        PairbandActivity pair = Robolectric.buildActivity(PairbandActivity.class).setup().get();
        band.advertise();
        idle();
        BandTests.clickInRow((ListView) pair.findViewById(R.id.lvPairBand), 0, R.id.relPair);
        idle();
        assertEquals("Invalid User ID", ShadowToast.getTextOfLatestToast());
        // The refused band stays unregistered, at 0.
        assertEquals(0, band.registeredUser());
    }

    @Test
    public void clickHereGoesOnWithoutBand() {
        BandTests.loggedInUser("Kai");
        PairbandActivity pair = Robolectric.buildActivity(PairbandActivity.class).setup().get();
        // The pager here has two pages.
        assertEquals(2, ((ViewPager) pair.findViewById(R.id.pager)).getAdapter().getCount());
        pair.findViewById(R.id.paireband_relEnd_clickHere).performClick();
        assertEquals(MainActivity.class.getName(), Server.nextScreen(pair).getComponent().getClassName());
        // Going on without a band leaves haveband false.
        assertFalse(AppUtils.getBooleanPreference(pair, pair.getString(R.string.haveband)));
    }

    @Test
    public void refusedBluetoothIsNotAskedForAgain() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PairbandActivity pair = Robolectric.buildActivity(PairbandActivity.class).setup().get();
        refuseBluetooth(pair);
        assertNull(shadowOf(pair).getNextStartedActivityForResult());
    }

    @Test
    public void bandEventsAreHandledOnceAndOnlyInFront() {
        BandTests.bluetoothOn();
        // The screen is set up and then paused before any broadcast is sent.
        ActivityController<PairbandActivity> pair = Robolectric.buildActivity(PairbandActivity.class).setup().pause();
        Intent disconnected = new Intent("com.bravidor.common.ACTION_DEVICE_DISCONNECTED");
        pair.get().sendBroadcast(disconnected);
        idle();
        // No toast while paused; one after resume. The receiver acts only in front and handles
        // each broadcast once.
        assertEquals(0, ShadowToast.shownToastCount());
        pair.resume().get().sendBroadcast(disconnected);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
