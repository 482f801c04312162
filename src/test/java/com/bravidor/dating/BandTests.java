/*
 * Static setup steps for the band screen tests, used before or while a screen is built.
 * loggedInUser chains the others: Bluetooth on with no leftover callback, a server user created,
 * and that user saved locally as the logged-in one.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ListView;

import com.bravidor.common.AppUtils;
import com.bravidor.model.LoginModel;
import com.bravidor.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Test helper for the band screens: Bluetooth on, a server user stored as logged in, list rows. */
final class BandTests {

    static final String BAND_MAC = "C4:7C:8D:6A:10:2F";

    private BandTests() {
    }

    /** Switches Bluetooth on; no band connection is left over from an earlier test. */
    static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppUtils.setCallback(null);
    }

    /** Bluetooth on, and a new server user stored as the logged-in one, the way Login does. */
    static JsonObject loggedInUser(String fname) {
        bluetoothOn();
        Server.start();
        JsonObject user = Server.newUser(fname);
        LoginModel login = new LoginModel();
        // Gson maps the server's user JSON onto UserModel, and the user is saved together with
        // Server.PASSWORD.
        login.setData(new Gson().fromJson(user, UserModel.class));
        ((TapOnApplication) RuntimeEnvironment.getApplication()).getDatabaseHelper().saveUserInfo(login, Server.PASSWORD);
        return user;
    }

    /** Answers "no" to the screen's request to switch Bluetooth on. */
    static void refuseBluetooth(Activity screen) {
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The refusal is delivered as RESULT_CANCELED for the same intent the screen started, as
        // the system does after the user declines.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
    }

    static int userId(JsonObject user) {
        // Server ids are read as ints here, while other tests read them as strings.
        return user.get("id").getAsInt();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view with this id in the list's row, as the row's adapter builds it. */
    static void clickInRow(ListView list, int row, int id) {
        // A null convertView makes the adapter build a fresh row, so the click reaches the
        // listeners the adapter sets. This row is not one of the list's shown children.
        list.getAdapter().getView(row, null, list).findViewById(id).performClick();
    }
}
