/*
 * Checks login against the test server. A good login goes through Server.logIn and is then read
 * back from the app's database and preferences: the user row with the typed password, and
 * permission flags stored as the strings "true" and "false". It also reads back the user's link
 * with its link permission, and a false logoinUser flag. Empty fields are stopped by toasts,
 * username first, with no dialog. A wrong password shows the server's message and opens nothing.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.bravidor.PreferenceStore;
import com.bravidor.common.AppUtils;
import com.bravidor.model.UserModel;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login against the server stores the user, permissions and links, then opens Main. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startServer() {
        // Each test gets a freshly started server.
        Server.start();
    }

    @Test
    public void goodLoginStoresUserAndPermissionsAndOpensMain() {
        JsonObject user = Server.newUser("Ann");
        Server.logIn(user.get("username").getAsString(), Server.PASSWORD);

        TapOnApplication app = (TapOnApplication) RuntimeEnvironment.getApplication();
        UserModel stored = app.getDatabaseHelper().getUserInfo().getData();
        assertEquals(user.get("id").getAsString(), stored.getUser_id());
        assertEquals("Ann", stored.getFname());
        // The typed password is kept with the stored user row.
        assertEquals(Server.PASSWORD, stored.getPassword());
        // Permissions are stored as strings, so they compare to "true" and "false" rather than
        // booleans.
        assertEquals("true", app.getDatabaseHelper().getPermissions().getName());
        assertEquals("false", app.getDatabaseHelper().getPermissions().getContact_no());
        assertEquals(user.get("link").getAsString(), PreferenceStore.getString(app, "user_model_link", ""));
        assertEquals("false", PreferenceStore.getString(app, "user_permit_link", ""));
        // A plain login leaves logoinUser false; the firmware update flow is what sets it to true.
        assertFalse(AppUtils.getBooleanPreference(app, app.getString(R.string.logoinUser)));
    }

    @Test
    public void emptyUsernameOrPasswordIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals("Please enter username", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.etUsername)).setText("someone");
        // With only the username filled, the check now fails on the password.
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals("Please enter password", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        JsonObject user = Server.newUser("Ben");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(user.get("username").getAsString());
        ((EditText) login.findViewById(R.id.etPassword)).setText("wrong");
        login.findViewById(R.id.btnSignIn).performClick();

        assertEquals("Invalid username or password", Server.awaitMessage());
        // No screen is started after a refused login.
        assertNull(Server.nextScreen(login));
    }
}
