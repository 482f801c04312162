/*
 * Checks the forgot-password screen against the test server. A known address gets the server's
 * message plus the reset-link label, and an unknown one gets only the server's message. Empty or
 * malformed input is stopped by a toast before any request. Every test starts a fresh server and
 * screen.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Forgot password posts the email; only a known one brings the reset-link line. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    private ForgetPasswordActivity screen;

    @Before
    public void open() {
        // The server is started before the screen is built, so any request from the screen finds
        // it.
        Server.start();
        screen = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
    }

    /**
     * Fills the email field and presses submit; callers read the outcome from the server message,
     * the label or a toast.
     */
    private void submit(String email) {
        ((EditText) screen.findViewById(R.id.etEnterEmailId)).setText(email);
        screen.findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void knownEmailShowsTheResetLinkLine() {
        String email = Server.newUser("Cat").get("email").getAsString();
        submit(email);

        assertEquals("A password reset link has been sent to " + email, Server.awaitMessage());
        TextView resetLink = (TextView) screen.findViewById(R.id.tvResteLink);
        assertEquals(View.VISIBLE, resetLink.getVisibility());
        // The label is compared exactly, including its own spelling, so editing that string breaks
        // this assert.
        assertEquals("Passwored Reset activation link sent to " + email, resetLink.getText().toString());
    }

    @Test
    public void unknownEmailShowsTheServersMessageOnly() {
        submit("nobody@example.com");

        assertEquals("No account is registered with nobody@example.com", Server.awaitMessage());
        // The label stays GONE when the server refuses the address.
        assertEquals(View.GONE, screen.findViewById(R.id.tvResteLink).getVisibility());
    }

    @Test
    public void anAddressWithASubdomainDigitsHyphenOrCapitalsIsSent() {
        // Capitals, a hyphen, a digit and a subdomain all pass the local check and reach the
        // server.
        submit("nobody@Mail-2.example.co");

        assertEquals("No account is registered with nobody@Mail-2.example.co", Server.awaitMessage());
    }

    @Test
    public void emptyOrMalformedEmailIsRefusedBeforeAnyRequest() {
        submit("  ");
        assertEquals("Please enter Email", ShadowToast.getTextOfLatestToast());
        // An address with no dot after the at sign is refused locally with strInvalidemail.
        submit("someone@example");
        assertEquals(screen.getString(R.string.strInvalidemail), ShadowToast.getTextOfLatestToast());
        // No dialog appeared, so neither input reached the server.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
