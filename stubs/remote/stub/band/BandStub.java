/*
 * Stand-in for the band, the BLE wristband the app pairs with, which can't be had here. It runs on
 * Robolectric's Bluetooth shadows: it advertises like the band (the band service in a complete list
 * of 128-bit UUIDs; once in DFU mode, the DFU service in a partial list), accepts GATT connections,
 * offers the band service (write and notify characteristics, the notify one with its descriptor),
 * the battery and device-information services, and answers each command written to it with a
 * notification computed from its own state: registered user, clock, records of bands it met.
 * What it sends "over the air" is posted to the main looper: idle it to let the band answer.
 */
package stub.band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BandStub {
    static final UUID BAND_SERVICE = UUID.fromString("807F715C-B226-426A-B0F0-404B42314B3A");
    static final UUID COMMAND = UUID.fromString("807F715D-B226-426A-B0F0-404B42314B3A");
    static final UUID REPLY = UUID.fromString("807F715E-B226-426A-B0F0-404B42314B3A");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID MODEL_NUMBER = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");

    private final BluetoothDevice device;
    private final Handler air = new Handler(Looper.getMainLooper());
    /** The registered user's id as commands carry it (10 bytes, right-aligned), null when free. */
    private byte[] userId;
    /** One record a band met: its MAC (6 bytes) and device type (1 = band). */
    private final List<byte[]> met = new ArrayList<>();
    /** UTC seconds, as set by command 6. */
    private long clock;
    private boolean dfuMode;
    /**
     * Battery, model and firmware stay fixed in this stub, while a real band's battery level drops
     * as it runs.
     */
    private final int battery = 87;
    private final String model = "TB-01";
    private final String firmware = "00.00.05";

    private BluetoothGatt link;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic reply;
    private boolean notifying;

    public BandStub(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Tap-On Band");
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** As if paired with this user before. */
    public BandStub registeredTo(int user) {
        userId = ByteBuffer.allocate(10).putInt(6, user).array();
        return this;
    }

    /** Records a band met nearby; data transfers (command 4) send the records. */
    public BandStub met(String mac) {
        byte[] record = new byte[7];
        System.arraycopy(macBytes(mac), 0, record, 0, 6);
        record[6] = 1;
        met.add(record);
        return this;
    }

    /** The registered user, 0 when none. */
    public int registeredUser() {
        return userId == null ? 0 : ByteBuffer.wrap(userId).getInt(6);
    }

    public long clock() {
        return clock;
    }

    public boolean inDfuMode() {
        return dfuMode;
    }

    /** Sends one advertising packet to every scan running now; a connected band doesn't advertise. */
    public void advertise() {
        // A real BLE device keeps advertising at intervals on its own. Here one packet goes out
        // per call, only to scans already running when the looper runs the task, so tests must
        // call advertise after scanning starts.
        air.post(() -> {
            if (link != null) return;
            onAir(device, advertisingData());
        });
    }

    /** Hands one advertising packet of this device to every scan running now (also for other senders). */
    public static void onAir(BluetoothDevice device, byte[] advertisingData) {
        // Every packet reports a fixed signal strength of -60 dBm, whereas a real scan reports the
        // strength it measured.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData),
                -60, SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Flags, then the service list: complete (0x07) with the band service, or partial (0x06) with DFU's. */
    private byte[] advertisingData() {
        ByteBuffer data = ByteBuffer.allocate(31);
        data.put(new byte[]{2, 0x01, 0x06, 17, (byte) (dfuMode ? 0x06 : 0x07)});
        UUID service = dfuMode ? DFU_SERVICE : BAND_SERVICE;
        data.put(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
        return data.array();
    }

    /** A phone connects: the band takes the link, offers its services, and reports connected. */
    private void accept(BluetoothGatt gatt) {
        if (dfuMode) return; // the bootloader serves the DFU library only
        ShadowBluetoothGatt radio = shadowOf(gatt);
        app = radio.getGattCallback();
        radio.setGattCallback(new Link());
        BluetoothGattService band = new BluetoothGattService(BAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        band.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        reply = new BluetoothGattCharacteristic(REPLY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        reply.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        band.addCharacteristic(reply);
        BluetoothGattService power = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        power.addCharacteristic(readable(BATTERY_LEVEL, new byte[]{(byte) battery}));
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(MODEL_NUMBER, model.getBytes()));
        info.addCharacteristic(readable(FIRMWARE_REVISION, firmware.getBytes()));
        radio.addDiscoverableService(band);
        radio.addDiscoverableService(power);
        radio.addDiscoverableService(info);
        radio.allowCharacteristicNotification(reply);
        link = gatt;
        notifying = false;
        air.post(() -> radio.notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    /** Passes each event on to the app's callback, and takes the writes meant for the band. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) link = null;
            // Arrives later, as over the air; a closed client gets no more events.
            air.post(() -> {
                if (!shadowOf(gatt).isClosed()) app.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic.getUuid().equals(COMMAND)) receive(characteristic.getValue());
        }
    }

    /** One command: byte 0 is its id; the reply starts with the id and a status byte (0 = done). */
    private void receive(byte[] command) {
        int status;
        switch (command[0]) {
            case 1: // register: MAC, then the user id
                status = !ownMac(command) ? 3 : userId != null ? 1 : isZero(part(command, 7, 10)) ? 4 : 0;
                if (status == 0) userId = part(command, 7, 10);
                send(1, status);
                break;
            case 2: // unregister: the registered user's id
                status = userId == null ? 2 : userMatches(command) ? 0 : 5;
                if (status == 0) userId = null;
                send(2, status);
                break;
            case 3: // registered user id, asked with the MAC
                status = !ownMac(command) ? 3 : userId == null ? 2 : 0;
                send(concat(new byte[]{3, (byte) status}, status == 0 ? userId : new byte[10]));
                break;
            case 4: // data transfer: the record count, then each record
                status = checkUser(command);
                send(4, status, status == 0 ? met.size() : 0);
                for (int i = 0; status == 0 && i < met.size(); i++) {
                    byte[] seen = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) clock).array();
                    send(concat(new byte[]{4, 0, (byte) (i + 1)}, concat(met.get(i), seen)));
                }
                break;
            case 6: // set time: user id, then UTC seconds, little-endian
                status = checkUser(command);
                if (status == 0) clock = ByteBuffer.wrap(command, 11, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                send(6, status);
                break;
            case 7: // firmware upgrade: acknowledge, drop the link, restart in the bootloader
                status = checkUser(command);
                send(7, status);
                if (status == 0) air.post(() -> {
                    dfuMode = true;
                    if (link != null) shadowOf(link).notifyDisconnection(device.getAddress());
                });
                break;
            default:
                break;
        }
    }

    private int checkUser(byte[] command) {
        return userId == null ? 2 : userMatches(command) ? 0 : 5;
    }

    private boolean userMatches(byte[] command) {
        return Arrays.equals(part(command, 1, 10), userId);
    }

    /** The app sends the band's address with its two halves swapped: AA:BB:CC:DD:EE:FF as DDEEFFAABBCC. */
    private boolean ownMac(byte[] command) {
        byte[] mac = macBytes(device.getAddress());
        return Arrays.equals(part(command, 1, 6), concat(Arrays.copyOfRange(mac, 3, 6), Arrays.copyOfRange(mac, 0, 3)));
    }

    private void send(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        send(bytes);
    }

    private void send(byte[] value) {
        air.post(() -> {
            if (link == null || !notifying) return;
            reply.setValue(value);
            app.onCharacteristicChanged(link, reply);
        });
    }

    private static byte[] part(byte[] bytes, int from, int length) {
        return bytes.length < from + length ? null : Arrays.copyOfRange(bytes, from, from + length);
    }

    private static boolean isZero(byte[] bytes) {
        if (bytes == null) return true;
        for (byte b : bytes) if (b != 0) return false;
        return true;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static byte[] macBytes(String mac) {
        String hex = mac.replace(":", "");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }
}
