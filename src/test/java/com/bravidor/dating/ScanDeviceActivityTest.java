/*
 * Tests the nearby-exchange screen. It advertises this phone's device id as the Bluetooth adapter
 * name under the app's service UUID, and scans filtered on that UUID. Advertising peers are
 * injected through BandStub, and pressing sync stores their ids and closes the screen. The last
 * test runs two users on one emulated phone: each logs in, publishes a device id, and syncs the
 * other's id, so both end up in each other's contacts. Bluetooth is enabled before every test, and
 * the @After hook clears the subscription.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.os.ParcelUuid;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bravidor.PreferenceStore;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import stub.band.BandStub;

/** Phones advertise their device id under the app's service UUID and collect each other's ids. */
@RunWith(RobolectricTestRunner.class)
public class ScanDeviceActivityTest {

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Every test starts with the default adapter enabled; the refusal test turns it off
        // itself.
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
    }

    @After
    public void unbuy() {
        // The twoUsers test buys the MONTHLY subscription, so it is cleared here so that it does
        // not carry into other tests.
        BillingProcessor.setSubscription(MainActivityTest.MONTHLY, null);
    }

    /** What a phone running the app puts on air: its service UUID, and its name in the scan response. */
    private static void peerAdvertises(BluetoothAdapter adapter, String mac, String name) {
        // A UUID goes on air as 16 bytes in little-endian order: the least significant 64 bits
        // first, then the most significant, each byte-reversed.
        byte[] uuid = new byte[16];
        UUID service = UUID.fromString(RuntimeEnvironment.getApplication().getString(R.string.strServiceUUID));
        ByteBuffer.wrap(uuid).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        // Each element is a length byte followed by a type byte and its data, with the length
        // counting the type byte. That gives 17 = 1 + 16 for the UUID and n + 1 for an n-byte
        // name. The total is (2 + 16) + (2 + n) = 20 + n.
        java.nio.ByteBuffer air = ByteBuffer.allocate(20 + nameBytes.length);
        air.put((byte) 17).put((byte) 0x07).put(uuid).put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        // The bytes are delivered as if received from the device with the given MAC address.
        BandStub.onAir(adapter.getRemoteDevice(mac), air.array());
    }

    @Test
    public void advertisesItsIdScansByUuidAndStoresPeersForLaterFromLogin() {
        // The device id stored at login is what the scan screen puts on air as the adapter name.
        PreferenceStore.putString(app, "login_device_id", "AA:AA:AA:AA:AA:01");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSendReceiveContactId).performClick();
        Activity scan = Robolectric.buildActivity(ScanDeviceActivity.class, Server.nextScreen(login)).setup().get();

        assertEquals("AA:AA:AA:AA:AA:01", adapter.getName());
        ParcelUuid service = ParcelUuid.fromString(app.getString(R.string.strServiceUUID));
        // The advertise data and scan response are read from the screen's private fields by
        // reflection.
        AdvertiseData advertised = ReflectionHelpers.getField(scan, "advertiseData");
        AdvertiseData scanResponse = ReflectionHelpers.getField(scan, "scanResponseData");
        assertEquals(Collections.singletonList(service), advertised.getServiceUuids());
        assertTrue(scanResponse.getIncludeDeviceName());
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertEquals(service, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0)
                .scanFilters().get(0).getServiceUuid());

        // The same MAC advertising twice counts once, and a name not shaped like a device id is
        // not counted, leaving 2 peers.
        peerAdvertises(adapter, "11:00:00:00:00:01", "BB:BB:BB:BB:BB:02");
        peerAdvertises(adapter, "11:00:00:00:00:01", "BB:BB:BB:BB:BB:02");
        peerAdvertises(adapter, "11:00:00:00:00:02", "short name");
        peerAdvertises(adapter, "11:00:00:00:00:03", "CC:CC:CC:CC:CC:03");
        assertEquals("2 " + app.getString(R.string.near_by_tap_on_app_found),
                ((TextView) scan.findViewById(R.id.tvSearchingTapon)).getText().toString());

        scan.findViewById(R.id.btn_sync_contact).performClick();
        // Sync stores the peers' ids in the order they were found, then finishes the screen.
        assertEquals(Arrays.asList("BB:BB:BB:BB:BB:02", "CC:CC:CC:CC:CC:03"),
                PreferenceStore.getStringList(app, "near_contact_list"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void refusedBluetoothClosesAndSyncWithNoPeerSaysNoDeviceFound() {
        adapter.disable();
        Activity refused = Robolectric.buildActivity(ScanDeviceActivity.class).setup().get();
        // With Bluetooth off, the screen asks for it by starting ACTION_REQUEST_ENABLE. Cancelling
        // that request shows the toast and closes the screen.
        ShadowActivity.IntentForResult ask = shadowOf(refused).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(refused).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals("BLE Not Enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        adapter.enable();
        Activity scan = Robolectric.buildActivity(ScanDeviceActivity.class).setup().get();
        // Syncing with no peer found only shows a toast.
        scan.findViewById(R.id.btn_sync_contact).performClick();
        assertEquals("No device found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void advertisingStopsWhenTheScreenLeavesTheFrontAndStartsAgainOnReturn() {
        // The request count follows current advertising: it is 0 after pause and back to 1 after
        // resume.
        ActivityController<ScanDeviceActivity> scan = Robolectric.buildActivity(ScanDeviceActivity.class).setup().pause();
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        scan.resume();
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    /** On user's phone: Main, then (when a peer is near) the scan screen and sync; gives this phone's id. */
    private String meet(JsonObject user, String peersId) {
        ActivityController<MainActivity> main = MainActivityTest.logInToMain(user);
        String own = PreferenceStore.getString(app, "login_device_id", "");
        // The server receives the device id asynchronously after login, so this polls
        // getprofiledetails until it matches this phone's stored id.
        Server.await(() -> own.equals(Server.post("getprofiledetails", "{flag:getprofiledetails, userid:"
                + user.get("id").getAsString() + "}").getAsJsonObject("data").get("device_id").getAsString()));
        if (peersId != null) {
            main.get().findViewById(R.id.btnSendReceiveContactId).performClick();
            Intent scanning = Server.nextScreen(main.get());
            // Main is paused while the scan screen is in front, and resumed afterwards so that it
            // reloads and shows the new contact count.
            main.pause();
            Activity scan = Robolectric.buildActivity(ScanDeviceActivity.class, scanning).setup().get();
            assertEquals(own, adapter.getName());
            // The peer's device id is advertised as its name, the way peerAdvertises shapes a real
            // phone's air data.
            peerAdvertises(adapter, "11:00:00:00:00:09", peersId);
            scan.findViewById(R.id.btn_sync_contact).performClick();
            Server.await(scan::isFinishing);
            main.resume();
            Server.await(() -> MainActivityTest.countLine(main.get()).equals("You have 1 contact"));
        }
        return own;
    }

    @Test
    public void twoUsersExchangingIdsSeeEachOther() {
        Server.start();
        // The subscription is set before any user reaches Main.
        BillingProcessor.setSubscription(MainActivityTest.MONTHLY, new TransactionDetails(new Date(), false));
        JsonObject uma = Server.newUser("Uma");
        JsonObject vic = Server.newUser("Vic");
        // The order matters. Vic logs in first, only to publish a device id. Uma then syncs Vic's
        // id, and finally Vic syncs Uma's.
        String vicsPhone = meet(vic, null);
        String umasPhone = meet(uma, vicsPhone);
        meet(vic, umasPhone);
        assertTrue(MainActivityTest.contacts(uma).contains("\"fname\":\"Vic\""));
        assertTrue(MainActivityTest.contacts(vic).contains("\"fname\":\"Uma\""));
    }
}
