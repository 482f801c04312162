package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stub.server.WebServiceStub;

/**
 * Test helper: starts the web service stand-in at R.string.baseurl, waits for its replies on the
 * main looper, seeds users through its HTTP API and logs them in through the login screen.
 */
public final class Server {

    public static final String PASSWORD = "secret1";
    private static final AtomicInteger COUNT = new AtomicInteger();

    private Server() {
    }

    /** Once per JVM; later calls find the port served and do nothing. */
    public static void start() {
        try {
            WebServiceStub.start(baseUrl());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static String baseUrl() {
        return RuntimeEnvironment.getApplication().getString(R.string.baseurl);
    }

    /** Runs the main looper until done holds (replies arrive on Volley's threads), or fails after 10 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("no reply in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a message dialog (not a progress dialog) and gives its text. */
    public static String awaitMessage() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Posts a JSON body to baseurl + path, as the app does, and gives the reply. */
    public static JsonObject post(String path, String json) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = http.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = http.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A new user with password PASSWORD, a unique username and email, sharing name and email. */
    public static JsonObject newUser(String fname) {
        String username = fname.toLowerCase() + System.nanoTime() + COUNT.incrementAndGet();
        JsonObject user = post("registration", "{flag:userregister, username:" + username + ", password:" + PASSWORD
                + ", fname:" + fname + ", lname:Tester, email:'" + username + "@example.com', contact_no:'555 0100'"
                + ", link:'http://example.com/" + username + "', company_name:Acme, country:Norway}").getAsJsonObject("data");
        post("addupdateprofilepermission", "{flag:profilepermission, userid:" + user.get("id").getAsString()
                + ", name:true, email:true}");
        return user;
    }

    /** Logs in through the login screen and checks that it opens Main. */
    public static void logIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        await(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
    }

    /** The next screen the activity started, past its permission requests; null when none. */
    public static Intent nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }
}
