/*
 * Connects GattManager over shadow Bluetooth links and records every broadcast action it sends, to
 * check how it enables notifications, reads band details and reacts to dropped links. A receiver
 * registered with the AppUtils device filter fills the actions list in arrival order. Idling the
 * main looper after each connection event lets queued callbacks and broadcasts run before the
 * assertions. The read chain runs only after readBattery, each reply starting the next read, and
 * stores its results as preferences while a per-connection log file collects the raw values.
 */
package com.bravidor.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.bravidor.dating.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stub.band.BandStub;

/** GattManager's descriptor queue, its battery → model → firmware read chain, and a log file per connection. */
@RunWith(RobolectricTestRunner.class)
public class GattManagerTest {

    private static final String BAND_MAC = "C4:7C:8D:6A:10:2F";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast actions in the order they arrived. Tests compare the whole list, so an extra or
     * reordered broadcast fails them.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void listen() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, AppUtils.buildDeviceIntentFilter());
    }

    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    @Test
    public void everyDescriptorIsWrittenInTurnThenOneBroadcast() {
        // The manager writes ENABLE_NOTIFICATION_VALUE to both descriptors of the band's notify
        // characteristic, one after the other, and broadcasts ACTION_DESCRIPTOR_WRITE once, after
        // the last write.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("807F715C-B226-426A-B0F0-404B42314B3A"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString("807F715E-B226-426A-B0F0-404B42314B3A"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor first = new BluetoothGattDescriptor(UUID.randomUUID(), 0);
        BluetoothGattDescriptor second = new BluetoothGattDescriptor(UUID.randomUUID(), 0);
        notify.addDescriptor(first);
        notify.addDescriptor(second);
        service.addCharacteristic(notify);

        GattManager manager = new GattManager(app);
        manager.connect(device("00:11:22:33:44:55"));
        // The service is added before the connection is reported, so discovery after connecting
        // finds it.
        shadowOf(manager.getGatt()).addDiscoverableService(service);
        shadowOf(manager.getGatt()).notifyConnection("00:11:22:33:44:55");
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, first.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, second.getValue());
        assertEquals(List.of("com.bravidor.common.ACTION_DEVICE_CONNECTED",
                "com.bravidor.common.ACTION_DESCRIPTOR_WRITE"), actions);
        // Connecting registers the manager as the shared AppUtils callback.
        assertEquals(manager, AppUtils.getCallback());
    }

    @Test
    public void readChainSavesBandDetailsAndEachConnectionLogsToItsOwnFile() throws Exception {
        new BandStub(BAND_MAC);
        File logDir = new File(Environment.getExternalStorageDirectory(), "TapOnLog");

        GattManager manager = new GattManager(app);
        manager.connect(device(BAND_MAC));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions.contains("com.bravidor.common.ACTION_DESCRIPTOR_WRITE"));
        // readBattery starts the chain: the battery reply leads to the model read, and that reply
        // to the firmware read. All three preferences are set by the time this call returns.
        manager.readBattery();

        // Preferences hold display text while the log holds raw hex. Battery byte 0x57 is stored
        // as "87%", and firmware bytes 30302E30302E3035 are the ASCII of "00.00.05".
        assertEquals("87%", AppUtils.getStringPreference(app, app.getString(R.string.batterylevel)));
        assertEquals("TB-01", AppUtils.getStringPreference(app, app.getString(R.string.modelno)));
        assertEquals("00.00.05", AppUtils.getStringPreference(app, app.getString(R.string.firmwareversion)));
        File[] logs = logDir.listFiles();
        assertEquals(1, logs.length);
        assertFalse(logs[0].getName(), logs[0].getName().contains(":")); // FAT storage takes no colons
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("BatteryLevel: 57") && log.contains("FirmwareVersion: 30302E30302E3035"));

        Thread.sleep(5);
        manager.getGatt().disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions.contains("com.bravidor.common.ACTION_DEVICE_DISCONNECTED"));
        // A new manager connecting to the same band after the disconnect opens a second log file
        // instead of appending to the first.
        new GattManager(app).connect(device(BAND_MAC));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, logDir.listFiles().length);
    }

    /** The band service on this link, its notify characteristic with two descriptors; gives the second. */
    private static BluetoothGattDescriptor bandService(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("807F715C-B226-426A-B0F0-404B42314B3A"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString("807F715E-B226-426A-B0F0-404B42314B3A"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor second = new BluetoothGattDescriptor(UUID.randomUUID(), 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.randomUUID(), 0));
        notify.addDescriptor(second);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        return second;
    }

    @Test
    public void eachDroppedLinkIsHandledAndLeavesNoWritesForTheNextOne() {
        String mac = "00:11:22:33:44:55";
        GattManager manager = new GattManager(app);
        manager.connect(device(mac));
        BluetoothGatt first = manager.getGatt();
        BluetoothGattDescriptor unwritten = bandService(first);
        // With this empty callback the first write is never confirmed, so the second descriptor is
        // still queued when the link drops.
        shadowOf(first).setGattCallback(new BluetoothGattCallback() {
        }); // the band never confirms the first descriptor write
        // The manager's callback is driven by hand with status 0 for connect, discovery and
        // disconnect, so the first link drops with writes still pending.
        manager.gattCallback.onConnectionStateChange(first, 0, BluetoothProfile.STATE_CONNECTED);
        manager.gattCallback.onServicesDiscovered(first, 0);
        manager.gattCallback.onConnectionStateChange(first, 0, BluetoothProfile.STATE_DISCONNECTED);

        // Reconnecting starts with an empty write queue: the first link's leftover descriptor
        // stays unwritten, while the new link's descriptor is written.
        manager.connect(device(mac));
        BluetoothGatt second = manager.getGatt();
        BluetoothGattDescriptor fresh = bandService(second);
        shadowOf(second).notifyConnection(mac);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(unwritten.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, fresh.getValue());

        // A reported disconnection closes the link, makes getGatt return null and isConnected
        // false, and broadcasts ACTION_DEVICE_DISCONNECTED.
        shadowOf(second).notifyDisconnection(mac);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(second).isClosed());
        assertNull(manager.getGatt());
        assertFalse(manager.isConnected());
        // The first link sends no ACTION_DESCRIPTOR_WRITE because its writes never finished; only
        // the second link's completed queue adds one.
        assertEquals(List.of("com.bravidor.common.ACTION_DEVICE_CONNECTED", "com.bravidor.common.ACTION_DEVICE_DISCONNECTED",
                "com.bravidor.common.ACTION_DEVICE_CONNECTED", "com.bravidor.common.ACTION_DESCRIPTOR_WRITE",
                "com.bravidor.common.ACTION_DEVICE_DISCONNECTED"), actions);
    }
}
