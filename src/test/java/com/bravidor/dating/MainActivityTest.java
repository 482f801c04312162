/*
 * Tests the main screen after login. It links this phone's generated id to the user on the server
 * and sends the stored met devices: phone ids from preferences, or band MACs when a band is kept.
 * It then shows the resulting contacts with a count line, and logs out. The static helpers are
 * used by other tests to link devices, log in straight to Main, read the count line and fetch a
 * user's contacts. A subscription bought through BillingProcessor outlives the test that bought
 * it, so it is undone after each test.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bravidor.PreferenceStore;
import com.bravidor.common.AppUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** Main lists the contacts from the server, links this phone and sends what was met; logout. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Product id of the subscription bought in the first test and removed in unbuy.
     */
    public static final String MONTHLY = "com.bravidor.dating.monthly.subscribe";

    /**
     * Set in startServer before each test.
     */
    private Application app;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        Server.start();
    }

    /** The billing stand-in keeps what a test bought for the whole JVM: unbuy it. */
    @After
    public void unbuy() {
        BillingProcessor.setSubscription(MONTHLY, null);
    }

    /** Links a new device id to the user on the server, as that user's own phone or band did; gives the id. */
    public static String deviceOf(JsonObject user) {
        // A new id from generateMacAddress is posted as the user's device id and returned for
        // other tests to use as a met device.
        String id = AppUtils.generateMacAddress();
        Server.post("linkdevice", "{flag:linkdevice, userid:" + user.get("id").getAsString() + ", device_id:'" + id + "'}");
        return id;
    }

    public static ActivityController<MainActivity> logInToMain(JsonObject user) {
        // Logging in through the server first means Main finds a stored user when it is set up.
        Server.logIn(user.get("username").getAsString(), Server.PASSWORD);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static String countLine(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_list_info)).getText().toString();
    }

    /**
     * Returns the user's contacts as the raw JSON text of the data field.
     */
    public static String contacts(JsonObject user) {
        return Server.post("historydiscovery", "{flag:historydiscovery, userid:" + user.get("id").getAsString() + "}")
                .get("data").toString();
    }

    @Test
    public void linksThisPhoneSendsStoredContactsAndListsThem() {
        JsonObject bea = Server.newUser("Bea");
        String beasPhone = deviceOf(bea);
        JsonObject al = Server.newUser("Al");
        // The subscription is in place before Main is built.
        BillingProcessor.setSubscription(MONTHLY, new TransactionDetails(new Date(), false));
        // The stored list holds the other user's device id, as if this phone had met that device.
        PreferenceStore.putStringList(app, "near_contact_list", new ArrayList<>(Arrays.asList(beasPhone)));

        MainActivity main = logInToMain(al).get();
        // The count line changes only after the server round trips, so the test waits for its
        // exact text.
        Server.await(() -> countLine(main).equals("You have 1 contact"));
        ListView list = (ListView) main.findViewById(R.id.lvContactband);
        shadowOf(list).populateItems();
        assertEquals("Bea Tester", ((TextView) list.getChildAt(0).findViewById(R.id.tvUserName)).getText().toString());
        assertEquals(bea.get("email").getAsString(),
                ((TextView) list.getChildAt(0).findViewById(R.id.tvUserEmail)).getText().toString());
        // Ids are removed from the stored list once they have been sent.
        assertTrue(PreferenceStore.getStringList(app, "near_contact_list").isEmpty());
        String thisPhone = PreferenceStore.getString(app, "login_device_id", "");
        assertEquals(17, thisPhone.length());
        // The id this phone stored is the one the server now holds as the user's device_id.
        assertEquals(thisPhone, Server.post("getprofiledetails", "{flag:getprofiledetails, userid:"
                + al.get("id").getAsString() + "}").getAsJsonObject("data").get("device_id").getAsString());
    }

    @Test
    public void withABandSendsTheSavedBandMacsAndReloads() {
        JsonObject cy = Server.newUser("Cy");
        String cysBand = deviceOf(cy);
        JsonObject di = Server.newUser("Di");
        Server.logIn(di.get("username").getAsString(), Server.PASSWORD);
        // With haveband set, the band MACs saved in csvDeviceMac are what Main sends, and that
        // value is emptied once sent.
        AppUtils.saveBooleanPreference(app, app.getString(R.string.haveband), true);
        AppUtils.saveStringPreference(app, app.getString(R.string.csvDeviceMac), cysBand);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Server.await(() -> countLine(main).equals("You have 1 contact"));
        assertEquals("", AppUtils.getStringPreference(app, app.getString(R.string.csvDeviceMac)));
    }

    @Test
    public void logoutAsksThenClearsTheUserAndOpensLogin() {
        MainActivity main = logInToMain(Server.newUser("Ed")).get();
        main.findViewById(R.id.btnLogout).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.strLogoutMsg), shadowOf(ask).getMessage().toString());
        // The logout work runs on the main looper, which is drained before the stored user is
        // checked.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((TapOnApplication) app).getDatabaseHelper().hasUserInfo());
        assertEquals(LoginActivity.class.getName(), Server.nextScreen(main).getComponent().getClassName());
    }
}
