/*
 * Drives MainActivity with the billing stub: first with no subscription recorded, then with one
 * set while the screen stays open. Gus logs in with Fay's device stored under near_contact_list.
 * While unpaid, the test expects purchase flows and no contacts on the server. Once a subscription
 * is set, it expects the stored contact to go out, then a Bluetooth request, and after enabling
 * Bluetooth the scan screen. The billing state is static, so the list is cleared first and the
 * subscription is removed after the test.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bravidor.PreferenceStore;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** Unpaid, Main starts the purchase flow and sends nothing; once bought, it sends and scans. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionGateTest {

    @Test
    public void unpaidStartsThePurchaseFlowAndABoughtSubscriptionLetsContactsGoOut() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Server.start();
        // The started-purchase list is static and keeps entries from earlier tests, so it is
        // emptied before anything is counted.
        BillingProcessor.getPurchasesStarted().clear();
        JsonObject fay = Server.newUser("Fay");
        String faysPhone = MainActivityTest.deviceOf(fay);
        JsonObject gus = Server.newUser("Gus");
        PreferenceStore.putStringList(app, "near_contact_list", new ArrayList<>(Arrays.asList(faysPhone)));

        ActivityController<MainActivity> controller = MainActivityTest.logInToMain(gus);
        MainActivity main = controller.get();
        // This waits until opening Main has started a purchase flow on its own, before any click
        // happens.
        Server.await(() -> !BillingProcessor.getPurchasesStarted().isEmpty());
        main.findViewById(R.id.btnSendReceiveContactId).performClick();
        // There are two entries for the monthly product: one started when Main opened and one
        // started by the click.
        assertEquals(Arrays.asList(MainActivityTest.MONTHLY, MainActivityTest.MONTHLY), BillingProcessor.getPurchasesStarted());
        // Nothing went out: no screen was started, and the server holds no contacts for Gus.
        assertNull(Server.nextScreen(main));
        assertEquals("[]", MainActivityTest.contacts(gus));

        // A renewing subscription bought while Main is open: its retry sends the stored contacts (first try after 0.5 s, then every 15 s).
        BillingProcessor.setSubscription(MainActivityTest.MONTHLY, new TransactionDetails(new Date(), true));
        // This is wall-clock polling. Each round sleeps 50 ms, then runs what is due on the main
        // looper, until the count line shows one contact or 20 s have passed. A timeout then shows
        // up as the mismatch in the assertion below.
        long end = System.currentTimeMillis() + 20000;
        while (!MainActivityTest.countLine(main).equals("You have 1 contact") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("You have 1 contact", MainActivityTest.countLine(main));

        main.findViewById(R.id.btnSendReceiveContactId).performClick();
        // With a subscription, the first click asks to enable Bluetooth. Enabling the default
        // adapter is what lets the second click open the scan screen.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        BluetoothAdapter.getDefaultAdapter().enable();
        main.findViewById(R.id.btnSendReceiveContactId).performClick();
        assertEquals(ScanDeviceActivity.class.getName(), Server.nextScreen(main).getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @After
    public void unbuy() {
        // This runs even when the test fails, so the static subscription never carries over into
        // the next test.
        BillingProcessor.setSubscription(MainActivityTest.MONTHLY, null);
    }
}
