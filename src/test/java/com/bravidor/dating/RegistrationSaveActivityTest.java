/*
 * Covers the screen that posts a new user's share choices, keyed by the user_id extra. A
 * successful save finishes the screen and opens Login. The choices are read back through a server
 * login, which returns them as "true"/"false" strings under permissions. A save for an unknown id
 * must show the server's error and start nothing.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share choices after registration are posted, stored by the server, then Login opens. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationSaveActivityTest {

    @Before
    public void startServer() {
        Server.start();
    }

    private static RegistrationSaveActivity open(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationSaveActivity.class)
                .putExtra("user_id", userId);
        // setup runs the screen to resume, so its toggles are ready to click.
        return Robolectric.buildActivity(RegistrationSaveActivity.class, intent).setup().get();
    }

    @Test
    public void toggledChoicesAreStoredAndLoginOpens() {
        JsonObject user = Server.newUser("Hal");
        RegistrationSaveActivity screen = open(user.get("id").getAsString());
        // newUser already shares name and email, so this click turns name off. The next two clicks
        // turn mobile and link on, which gives the expected name false, email true, contact_no
        // true, link true and dob false.
        screen.findViewById(R.id.imgchkFname).performClick();
        screen.findViewById(R.id.imgchkMobilno).performClick();
        screen.findViewById(R.id.imgchkLink).performClick();
        screen.findViewById(R.id.btnSave).performClick();

        // The save is answered asynchronously, so the looper is run until the screen finishes.
        Server.await(screen::isFinishing);
        assertEquals(LoginActivity.class.getName(), Server.nextScreen(screen).getComponent().getClassName());
        JsonObject shared = Server.stored(user.get("username").getAsString(), Server.PASSWORD)
                .getAsJsonObject("permissions");
        assertEquals("false", shared.get("name").getAsString());
        assertEquals("true", shared.get("email").getAsString());
        assertEquals("true", shared.get("contact_no").getAsString());
        assertEquals("true", shared.get("link").getAsString());
        assertEquals("false", shared.get("dob").getAsString());
    }

    @Test
    public void aRefusedSaveShowsTheServersErrorAndStays() {
        // An id the server does not know makes it refuse the save.
        RegistrationSaveActivity screen = open("no-such-user");
        screen.findViewById(R.id.btnSave).performClick();

        assertEquals("User not found", Server.awaitMessage());
        assertNull(Server.nextScreen(screen));
    }
}
