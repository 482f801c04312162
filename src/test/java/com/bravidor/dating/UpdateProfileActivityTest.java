/*
 * Each test creates and logs in a fresh user, then builds UpdateProfileActivity, which fills its
 * fields and share-permission icons from that login. The tests edit fields or flip icons, press
 * save, and then compare three places: the toast or message, the profile stored on the server, and
 * the app's DatabaseHelper. Logout is checked through the helper, the logoinUser preference and
 * the screen started next.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.bravidor.common.AppUtils;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The stored profile and share rows are shown, edited and saved; logout. */
@RunWith(RobolectricTestRunner.class)
public class UpdateProfileActivityTest {

    private JsonObject user;
    private UpdateProfileActivity screen;
    /**
     * This is the app's database helper, read after saving to check that the screen also wrote its
     * local copy.
     */
    private DatabaseHelper store;

    @Before
    public void logInAndOpen() {
        Server.start();
        user = Server.newUser("Ida");
        Server.logIn(user.get("username").getAsString(), Server.PASSWORD);
        screen = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        store = ((TapOnApplication) screen.getApplication()).getDatabaseHelper();
    }

    private String text(int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private JsonObject stored() {
        return Server.stored(user.get("username").getAsString(), Server.PASSWORD);
    }

    @Test
    public void changedFieldsArePostedThenThePermissions() {
        assertEquals("Ida", text(R.id.updateProfile_etFirstName));
        assertEquals(user.get("email").getAsString(), text(R.id.updateProfile_etEmail));
        assertEquals(user.get("link").getAsString(), text(R.id.etLink));
        // assertSame compares object identity, so the screen must set exactly its checkedIcon or
        // uncheckedIcon instance, not an equal drawable.
        assertSame(screen.checkedIcon, ((ImageView) screen.findViewById(R.id.imgchkFname)).getDrawable());
        assertSame(screen.uncheckedIcon, ((ImageView) screen.findViewById(R.id.imgchkMobilno)).getDrawable());

        ((EditText) screen.findViewById(R.id.updateProfile_etFirstName)).setText("Idun");
        // The click flips the mobile-number permission from unchecked to shared. The server and
        // the helper then hold it as the string "true".
        screen.findViewById(R.id.imgchkMobilno).performClick();
        screen.findViewById(R.id.btnSaveProfile).performClick();

        Server.await(screen::isFinishing);
        assertEquals("User Profile Updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Idun", stored().get("fname").getAsString());
        // Permissions are stored and read back as the strings "true" and "false", not as booleans.
        assertEquals("true", stored().getAsJsonObject("permissions").get("contact_no").getAsString());
        assertEquals("Idun", store.getUserInfo().getData().getFname());
        assertEquals("true", store.getPermissions().getContact_no());
    }

    @Test
    public void unchangedFieldsPostThePermissionsAlone() {
        screen.findViewById(R.id.imgchkEmail).performClick();
        screen.findViewById(R.id.btnSaveProfile).performClick();

        Server.await(screen::isFinishing);
        assertEquals("false", stored().getAsJsonObject("permissions").get("email").getAsString());
        // The server's updated field stays empty even though a permission changed: the click
        // turned email from shared to "false".
        assertEquals("", stored().get("updated").getAsString());
        assertEquals("false", store.getPermissions().getEmail());
    }

    @Test
    public void anInvalidLinkIsRefused() {
        ((EditText) screen.findViewById(R.id.etLink)).setText("not a link");
        screen.findViewById(R.id.btnSaveProfile).performClick();

        // The refusal comes as a message, not a toast, and nothing is saved: the screen stays open
        // and the server keeps the old link.
        assertEquals("Please enter valid link", Server.awaitMessage());
        assertFalse(screen.isFinishing());
        assertEquals(user.get("link").getAsString(), stored().get("link").getAsString());
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() {
        screen.findViewById(R.id.tvLogout).performClick();
        // This confirms the logout dialog with its positive button.
        Server.press(AlertDialog.BUTTON_POSITIVE);

        assertFalse(store.hasUserInfo());
        // logoinUser is true after logout. In the splash test, the route goes to main only once
        // this flag is false.
        assertTrue(AppUtils.getBooleanPreference(screen, screen.getString(R.string.logoinUser)));
        assertEquals(LoginActivity.class.getName(), Server.nextScreen(screen).getComponent().getClassName());
    }
}
