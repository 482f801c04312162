/*
 * Scans for Bluetooth LE advertisements and sorts each advertiser by the 128-bit service UUIDs in
 * its scan record. Scanning starts in the constructor, through the pre-Lollipop adapter callback
 * or the newer BluetoothLeScanner, and both callbacks feed onDeviceScanned. A device whose record
 * carries the expected complete UUID list is stored in the devices map under its MAC address and
 * reported through onScanDataUpdated. Later sightings of that device update its RSSI history in
 * place. A device matching the incomplete UUID list is reported through onDeviceFound and ends the
 * scan, and every start or stop of a scan clears the map.
 */
package com.bravidor.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.bravidor.model.ScanDataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class BleScanner {
    private BluetoothAdapter bluetoothAdapter;
    private ScanSettings scanSettings;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    /**
     * Set true when a scan is started, and on newer platforms only if a scanner was obtained;
     * stopScan sets it false.
     */
    public boolean scanning = false;
    private final String tag = "ScanDevices";
    /**
     * Devices accepted by addDevice, keyed by MAC address in insertion order; startScan and
     * stopScan both clear it.
     */
    private LinkedHashMap<String, ScanDataModel> devices = new LinkedHashMap<>();
    static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Stays empty, so the newer scanner delivers every advertisement and the UUID checks do all
     * the filtering.
     */
    private List<ScanFilter> scanFilters = new ArrayList<>();
    public ScanListener listener;
    /**
     * Model of the device most recently added.
     */
    private ScanDataModel currentScan;
    private Context context;

    @SuppressLint("NewApi")
    public BleScanner(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        this.context = context;
        // The Context must implement ScanListener, or this cast throws ClassCastException before
        // any scan starts.
        this.listener = (ScanListener) context;

        // Scanning begins as soon as the object is built, so the listener can get callbacks right
        // after construction.
        startScan(true);
    }


    /**
     * Writes each byte as two uppercase hex digits, high nibble first. Masking with 255 keeps
     * negative bytes from being sign-extended, so {0x0A, (byte) 0xFF} gives "0AFF". An empty array
     * gives an empty string.
     */
    public static String toHexString(byte[] value) {
        char[] buffer = new char[value.length * 2];

        for (int i = 0; i < value.length; ++i) {
            int v = value[i] & 255;
            buffer[i * 2] = HEX_DIGITS[v >>> 4];
            buffer[i * 2 + 1] = HEX_DIGITS[v & 15];
        }

        return new String(buffer);
    }

    /**
     * Walks the hex scan record one AD structure at a time and returns true when a structure of
     * type 0x07 (complete list of 128-bit service UUIDs) holds exactly the expected text, compared
     * case-insensitively. Each structure spans 2 + length*2 hex characters. A length byte of 0x11
     * (17) covers the type byte plus 16 UUID bytes, which is 32 hex characters, and the cursor
     * then advances by 36.
     */
    public static boolean matchesCompleteUuid(String scanRecord, BluetoothDevice device) {
        boolean result = false;
        int index = 0;

        while (true) {
            // Stops when fewer characters remain than a length byte and a type byte need.
            if (index + 4 > scanRecord.length()) {
                break;
            }

            // Parse the AD Structure which is in format
            // LENGTH (first byte) <AD Type (one byte)> <Data (LENGTH - 1 bytes)>
            int hexlen = 0;
            try {
                hexlen = Integer.parseInt(scanRecord.substring(index, index + 2), 16);
            } catch (Exception e) {
            }

            // A zero length, such as the zero padding after the last structure, ends the walk. So
            // does an unparsable length, which leaves hexlen at 0.
            if (hexlen == 0) {
                break;
            }

            // A structure that claims more bytes than remain is treated as the end of the record.
            if (index + 2 + hexlen * 2 > scanRecord.length()) {
                break;
            }

            // Extract field type which is the second byte after LENGTH
            int type = Integer.parseInt(scanRecord.substring(index + 2, index + 2 + 2), 16);

            switch (type) {
                case 0x07:
                    // This is all data after the type byte, so if one structure lists several
                    // UUIDs, the whole list must equal the single expected value.
                    String uuid = scanRecord.substring(index + 2 + 2, index + 2 + hexlen * 2);
                    if (uuid.equalsIgnoreCase("3A4B31424B40F0B06A4226B25C717F80")) {
                        result = true;
                    }
                    break;
            }

            if (result) {
                break;
            }

            index += 2 + hexlen * 2;
        }

        return result;
    }

    @SuppressLint("NewApi")
    private void createScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {

                // Batched results are ignored; only onScanResult feeds onDeviceScanned.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    // Raw advertisement bytes, passed on untrimmed just as the pre-Lollipop
                    // callback passes them.
                    byte[] scanRecord = result.getScanRecord().getBytes();

                    onDeviceScanned(device, rssi, scanRecord);
                }
            };
        }
    }

    private void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null) {
            return;
        }

        // For a device already in the map, only its latest RSSI, running RSSI sum, RSSI list and
        // trimmed scan record change. The listener is not called again, so readers see these
        // changes only through the shared ScanDataModel.
        if (devices != null && devices.containsKey(device.getAddress())) {
            ScanDataModel scanDataModel = devices.get(device.getAddress());
            scanDataModel.setDeviceRssi(rssi);
            scanDataModel.setSumOfRssi(scanDataModel.getSumOfRssi() + rssi);
            scanDataModel.getRssilist().add(rssi);
            scanDataModel.setScanRecord(toHexString(trimTrailingZeros(scanRecord)));

        } else {
            // Unknown devices are matched on the untrimmed record; its trailing zero padding
            // parses as a zero length and ends the walk.
            String scanRecordHex = toHexString(scanRecord);


            // The complete-list check runs first, so a record carrying both lists is added rather
            // than reported as found.
            if (matchesCompleteUuid(scanRecordHex, device)) {
                addDevice(device, rssi, scanRecord);
            } else if (matchesPartialUuid(scanRecordHex, device)) {

                // A partial match is not added to the map. The listener gets the device and the
                // scan stops, which also clears the map.
                listener.onDeviceFound(device);
                stopScan();
            }
        }

    }

    /**
     * Uses the same AD structure walk as matchesCompleteUuid but looks for type 0x06 (incomplete
     * list of 128-bit service UUIDs) with its own expected value. A non-matching 0x06 structure
     * resets the result and the walk goes on.
     */
    public static boolean matchesPartialUuid(String scanRecord, BluetoothDevice device) {
        boolean result = false;
        int index = 0;

        while (true) {
            if (index + 4 > scanRecord.length()) {
                break;
            }

            // Parse the AD Structure which is in format
            // LENGTH (first byte) <AD Type (one byte)> <Data (LENGTH - 1 bytes)>
            int hexlen = 0;
            try {
                hexlen = Integer.parseInt(scanRecord.substring(index, index + 2), 16);
            } catch (Exception e) {
            }

            if (hexlen == 0) {
                break;
            }

            if (index + 2 + hexlen * 2 > scanRecord.length()) {
                break;
            }

            // Extract field type which is the second byte after LENGTH
            int type = Integer.parseInt(scanRecord.substring(index + 2, index + 2 + 2), 16);

            switch (type) {
                case 0x06:

                    String uuid = scanRecord.substring(index + 2 + 2, index + 2 + hexlen * 2);

                    if (uuid.equalsIgnoreCase("23D1BCEA5F782315DEEF121230150000")) {
                        result = true;
                    } else {
                        result = false;
                    }

                    break;
            }

            if (result) {
                break;
            }

            index += 2 + hexlen * 2;
        }

        return result;
    }

    /**
     * Drops trailing zero bytes and keeps inner zeros: {1, 0, 2, 0, 0} becomes {1, 0, 2}. An
     * all-zero or empty array becomes empty.
     */
    static byte[] trimTrailingZeros(byte[] b) {
        int i = b.length - 1;
        while (i >= 0 && b[i] == 0) {
            i--;
        }
        i++;
        return Arrays.copyOf(b, i);
    }

    @SuppressLint("NewApi")
    public void stopScan() {
        // Stops through the API that startScan chose for this platform level, then clears the map
        // so a later scan treats every device as new.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            scanning = false;
            if (devices != null) {
                if (devices.size() > 0) {
                    devices.clear();
                }

            }
        } else {
            // The newer scanner is null if startScan could not obtain one.
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
            scanning = false;
            if (devices != null) {
                if (devices.size() > 0) {
                    devices.clear();
                }

            }
        }
    }

    /**
     * Builds the tracking model for a newly matched device. The device name fills both name
     * fields, the RSSI sum and list start from this one reading, and the scan record is trimmed of
     * trailing zeros before hex conversion. The model replaces any entry under the same MAC
     * address and is then passed to the listener.
     */
    public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String deviceAddress = device.getAddress();

        currentScan = new ScanDataModel();
        currentScan.setDeviceMacaddress(deviceAddress);
        currentScan.setDeviceName(device.getName());
        currentScan.setDeviceLogicalName(device.getName());
        currentScan.setDeviceRssi(rssi);
        currentScan.setSumOfRssi(rssi);
        scanRecord = trimTrailingZeros(scanRecord);
        currentScan.setScanRecord(BleScanner.toHexString(scanRecord));
        ArrayList<Integer> rssilist = new ArrayList<Integer>();
        rssilist.add(rssi);
        currentScan.setRssilist(rssilist);
        currentScan.setDevice(device);
        devices.put(deviceAddress, currentScan);
        listener.onScanDataUpdated(currentScan);

    }

    /**
     * Callback for the pre-Lollipop adapter scan API; it shares onDeviceScanned with the newer
     * callback.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            onDeviceScanned(device, rssi, scanRecord);
        }
    };

    @SuppressLint("NewApi")
    public void startScan(boolean singleScan) {

        // Clears the map first so devices seen in an earlier scan are treated as new.
        if (devices != null) {
            if (devices.size() > 0) {
                devices.clear();
            }

        }


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.startLeScan(leScanCallback);
            scanning = true;
        } else {
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            // Low-latency mode favours quick discovery over battery use.
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettings = settingsBuilder.build();


            // Taken from the default adapter rather than the one held from the constructor. If it
            // comes back null, nothing is started.
            leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

            createScanCallback();

            if (leScanner != null) {
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
            // scanning stays false when no scanner was available.
            scanning = leScanner != null;
        }
    }
}
