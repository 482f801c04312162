/*
 * Drives the registration form against the running server. It checks four cases: a successful
 * sign-up with its follow-on share-choices screen, acceptance of an unusual email address,
 * refusals for a taken email or username, and local validation of empty or malformed fields. Each
 * test gets a freshly built screen, and fill types a complete form that later steps overwrite
 * field by field.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration checks the email, registers, uploads the photo and opens share choices. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    /**
     * A new instance is built before each test, so typed text and dialogs do not carry between
     * tests.
     */
    private RegistrationActivity screen;

    @Before
    public void open() {
        Server.start();
        screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void fill(String username, String email) {
        type(R.id.etUsername, username);
        type(R.id.etPassword_register, "pw12");
        type(R.id.etFirstName, "Dan");
        type(R.id.etLastName, "Reg");
        type(R.id.etEmail, email);
    }

    @Test
    public void registrationWithoutPhotoUploadsThePlaceholderAndOpensShareChoices() {
        // The username must be unique, because the server keeps users registered by earlier tests.
        String username = "dan" + System.nanoTime();
        fill(username, username + "@example.com");
        type(R.id.etMobilNo, "555 0101");
        screen.findViewById(R.id.btnsubmitReg).performClick();

        assertEquals("Registration successful", Server.awaitMessage());
        // Pressing the neutral button of the success dialog is what opens the share-choices
        // screen.
        Server.press(AlertDialog.BUTTON_NEUTRAL);
        Intent next = Server.nextScreen(screen);
        assertEquals(RegistrationSaveActivity.class.getName(), next.getComponent().getClassName());

        JsonObject user = Server.stored(username, "pw12");
        // The screen passes the server's id for the new user as the user_id extra.
        assertEquals(user.get("id").getAsString(), next.getStringExtra("user_id"));
        assertEquals("555 0101", user.get("contact_no").getAsString());
        // With no photo picked, the placeholder drawable is what gets uploaded. Width and the
        // centre pixel at (48, 48) are compared rather than raw bytes, since re-encoding changes
        // the bytes.
        byte[] photo = Server.get(user.get("profile_photo").getAsString());
        Bitmap placeholder = BitmapFactory.decodeResource(screen.getResources(), R.drawable.icon_no_img);
        Bitmap served = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(placeholder.getWidth(), served.getWidth());
        assertEquals(placeholder.getPixel(48, 48), served.getPixel(48, 48));
    }

    @Test
    public void anAddressWithDigitsCapitalsOrATwoLetterDomainIsAccepted() {
        String username = "ida" + System.nanoTime();
        // The domain part mixes a capital, a digit and a hyphen, and ends in a two-letter label;
        // registration must still succeed.
        fill(username, username + "@Mail-2.example.co");
        screen.findViewById(R.id.btnsubmitReg).performClick();

        assertEquals("Registration successful", Server.awaitMessage());
    }

    @Test
    public void takenEmailOrUsernameShowsTheServersMessage() {
        JsonObject taken = Server.newUser("Eve");
        String username = "fay" + System.nanoTime();
        fill(username, taken.get("email").getAsString());
        screen.findViewById(R.id.btnsubmitReg).performClick();
        assertEquals(taken.get("email").getAsString() + " is already registered", Server.awaitMessage());

        // The taken username is paired with a fresh email, so only the username check can refuse
        // it.
        fill(taken.get("username").getAsString(), username + "@example.com");
        screen.findViewById(R.id.btnsubmitReg).performClick();
        assertEquals("Username already exists", Server.awaitMessage());
        // Neither refusal leads on to another screen.
        assertNull(Server.nextScreen(screen));
    }

    @Test
    public void aMissingOrMalformedFieldIsMarked() {
        // With every field empty, the username is reported first, as both a toast and the field's
        // hint.
        screen.findViewById(R.id.btnsubmitReg).performClick();
        assertEquals(screen.getString(R.string.strAddUsernamme), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.strAddUsernamme), hint(R.id.etUsername));

        fill("gus", "gus@example");
        // A single space counts as a missing first name.
        type(R.id.etFirstName, " ");
        screen.findViewById(R.id.btnsubmitReg).performClick();
        assertEquals(screen.getString(R.string.strAddfirstname), hint(R.id.etFirstName));

        type(R.id.etFirstName, "Gus");
        screen.findViewById(R.id.btnsubmitReg).performClick();
        // "gus@example" has no dot after the @, so the email check rejects it once the names pass.
        // No dialog appears, meaning no request was sent.
        assertEquals(screen.getString(R.string.strInvalidemail), hint(R.id.etEmail));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private String hint(int id) {
        return ((EditText) screen.findViewById(id)).getHint().toString();
    }
}
