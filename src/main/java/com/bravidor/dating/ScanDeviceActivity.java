/*
 * Finds nearby phones running the same app over Bluetooth LE and lets the user sync with them.
 * Each phone sets its adapter name to a stored device id and advertises a fixed service UUID, with
 * the name in the scan response. It then scans for 10 seconds, filtered on the same UUID, and adds
 * every new 17-character name to foundDevices while refreshing the count label. onResume starts
 * this once location permission and location are on, asking the user to enable Bluetooth first if
 * needed. onPause stops advertising and onBackPressed stops both. Sync either stores the list
 * locally when opened from login, or posts it to the server and saves it as a comma-separated
 * preference.
 */
package com.bravidor.dating;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravidor.PreferenceStore;
import com.bravidor.common.AppUtils;
import com.bravidor.common.LoginSession;
import com.bravidor.font.HelveticaNeuBold;
import com.bravidor.font.HelveticaNeueLight;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * this activity is used to start advertising the service and scan for other device.
 */

public class ScanDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private AdvertiseSettings advertiseSettings;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseData advertiseData;
    private AdvertiseData scanResponseData;
    /**
     * Id this phone broadcasts as its adapter name. initViews keeps it under login_device_id, so
     * the same id is reused on later launches.
     */
    private String deviceId;
    private BluetoothLeScanner scanner;
    /**
     * Names of matched devices, in discovery order and without duplicates. The scan callback fills
     * it and the sync button reads it.
     */
    private ArrayList<String> foundDevices = new ArrayList<>();
    private Context context;
    private HelveticaNeuBold searchingLabel, syncContactButton;
    private HelveticaNeueLight closeLabel;
    /**
     * Comma-joined copy of foundDevices, set only after a successful server registration.
     */
    private String macList = "";
    /**
     * Created on the main thread and used to end each scan after its delay.
     */
    private Handler handler = new Handler();
    /**
     * True only when the launching Intent has FROM_LOGIN equal to the string true. It decides
     * whether sync saves locally or calls the server.
     */
    private boolean fromLogin = false;

    /**
     * The same instance is passed to startAdvertising and stopAdvertising, since the platform
     * stops an advertisement by the callback that started it. On failure, every error code reaches
     * the default branch and returns, so the screen stays as it is; success needs no action.
     */
    public final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(final int errorCode) {
            super.onStartFailure(errorCode);
            ScanDeviceActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (errorCode) {
                        default:
                            return;
                    }
                }
            });
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }
    };

    /**
     * scan device callback for scanning ble device
     */
    private ScanCallback scanCallback = new ScanCallback() {

        // Reads the name from the scan record first, because the advertised name arrives in the
        // scan response, and uses the device's name only when the record has none. Only names of
        // exactly 17 characters count, and each is added once. For example, a third distinct name
        // sets the label to 3 followed by the found text. Results with no device, no address or no
        // name are dropped.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if (result == null
                    || result.getDevice() == null
                    || TextUtils.isEmpty(result.getDevice().getAddress())) {
                return;
            }

            if (result.getScanRecord().getDeviceName() != null
                    && !TextUtils.isEmpty(result.getScanRecord().getDeviceName())) {
                String address = result.getScanRecord().getDeviceName();
                if (address.length() == 17) {
                    if (!foundDevices.contains(address)) {
                        foundDevices.add(address);
                        if (foundDevices.size() == 1)
                            searchingLabel.setText(foundDevices.size() + " " + getString(R.string.near_by_tap_on_app_found));
                        else
                            searchingLabel.setText(foundDevices.size() + " " + getString(R.string.near_by_tap_on_app_found));
                    }
                }
            } else if (result.getDevice().getName() != null
                    && !TextUtils.isEmpty(result.getDevice().getName())) {

                String address = result.getDevice().getName();
                if (address.length() == 17) {
                    if (!foundDevices.contains(address)) {
                        foundDevices.add(address);
                        if (foundDevices.size() == 1)
                            searchingLabel.setText(foundDevices.size() + " " + getString(R.string.near_by_tap_on_app_found));
                        else
                            searchingLabel.setText(foundDevices.size() + " " + getString(R.string.near_by_tap_on_app_found));
                    }
                }
            } else {
                return;
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        // Only logged; names already found stay in the list and on the label.
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("BLE", "Discovery onScanFailed: " + errorCode);
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Stops the scan and the advertisement before leaving. scanner and advertiser stay null until
     * BLE has started, so each stop call sits in its own try block and a failure in one does not
     * skip the other. handleRegisterResponse and the close and sync clicks leave through here as
     * well, so they get the same cleanup.
     */
    @Override
    public void onBackPressed() {
        try {
            scanner.stopScan(scanCallback);
        } catch (Exception e) {
        }

        try {
            if (advertiser != null)
                advertiser.stopAdvertising(advertiseCallback);
        } catch (Exception e) {
        }

        finish();
        super.onBackPressed();
    }


    /**
     * Posts the found names while a modal please-wait dialog is shown, with a 60000 ms timeout and
     * one retry. A network error dismisses the dialog and shows the connection message, and a
     * reply goes to handleRegisterResponse. If building or queueing throws, the dialog is
     * dismissed and nothing else is shown.
     */
    private void sendDiscoveryRegistration(List<String> foundDevices) {
        final ProgressDialog progressDialog = ProgressDialog.show(ScanDeviceActivity.this, "", getString(R.string.strpleasewait));
        try {
            RequestQueue queue = VolleySingleton.getInstance(ScanDeviceActivity.this).getRequestQueue();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getString(R.string.baseurl) + getString(R.string.wsregisterdiscoveryuser), buildRegisterBody(foundDevices),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                            handleRegisterResponse(jsonObject);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    AppUtils.showMessageDialog(context, "Please check your internet connection");
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
            queue.add(request);
        } catch (Exception e) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * On a success status in any case, it first clears the csvDeviceMac preference. If the network
     * is still up, it stores the list as CSV (two names A and B become A,B), sets the
     * fromScanDEviceActivity flag and leaves through onBackPressed so BLE stops. If the network
     * dropped in between, the preference stays empty and the screen stays open. On any other
     * status it shows the reply's msg and, when offline, a second connection dialog.
     */
    private void handleRegisterResponse(JSONObject response) {
        if (response != null) {
            String message = response.optString("msg");
            String status = response.optString("status");
            if (!status.equalsIgnoreCase("") && status.equalsIgnoreCase("success")) {
                AppUtils.saveStringPreference(context, getString(R.string.csvDeviceMac), "");
                if (!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.showMessageDialog(context, "Please check your internet connection");
                } else {
                    macList = TextUtils.join(",", foundDevices);
                    AppUtils.saveStringPreference(ScanDeviceActivity.this, getString(R.string.csvDeviceMac), macList);
                    AppUtils.saveBooleanPreference(ScanDeviceActivity.this, getString(R.string.fromScanDEviceActivity), true);
                    onBackPressed();
                }
            } else {
                AppUtils.showMessageDialog(context, message);
                if (!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.showMessageDialog(context, "Please check your internet connection");
                }
            }
        }
    }

    /**
     * Holds the flag, the logged-in user's id from LoginSession, the names as a JSON array in
     * discovery order, and an empty location. A null or empty list yields an empty array, though
     * onClick calls this only with at least one name. If the session has no login data, the
     * exception is caught and the partly filled object is still returned.
     */
    private JSONObject buildRegisterBody(List<String> foundDevices) {
        JSONObject params = new JSONObject();
        try {
            params.put("flag", getString(R.string.flag_registerdiscovery));
            params.put("userid", LoginSession.INSTANCE.getLoginModel().getData().getUser_id());

            JSONArray deviceArray = new JSONArray();

            if (foundDevices != null && foundDevices.size() > 0)
                for (int i = 0; i < foundDevices.size(); i++) {
                    deviceArray.put(foundDevices.get(i));
                }
            params.put("device_id", deviceArray);
            params.put("location", "");
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Binds the label and the two click targets, reads FROM_LOGIN, and settles deviceId. It takes
     * the stored id if there is one, otherwise the system bluetooth_address setting, otherwise an
     * id from AppUtils.generateMacAddress. Whichever it picks is written back under
     * login_device_id. startBleIfEnabled and setupAdvertising use the adapter obtained here.
     */
    private void initViews() {
        context = ScanDeviceActivity.this;

        searchingLabel = (HelveticaNeuBold) findViewById(R.id.tvSearchingTapon);
        syncContactButton = (HelveticaNeuBold) findViewById(R.id.btn_sync_contact);
        closeLabel = (HelveticaNeueLight) findViewById(R.id.tvCloseDownloadContact);
        closeLabel.setOnClickListener(this);
        syncContactButton.setOnClickListener(this);

        if (getIntent().hasExtra("FROM_LOGIN") && getIntent().getStringExtra("FROM_LOGIN").equals("true"))
            fromLogin = true;

        if (PreferenceStore.getString(context, "login_device_id", "").equals("")) {
            deviceId = Settings.Secure.getString(getContentResolver(), "bluetooth_address");
            PreferenceStore.putString(context, "login_device_id", deviceId);
        } else
            deviceId = PreferenceStore.getString(context, "login_device_id", "");

        if (deviceId == null || deviceId.equals("")) {
            deviceId = AppUtils.generateMacAddress();
            PreferenceStore.putString(context, "login_device_id", deviceId);
        }

        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Request code 3 is matched in onActivityResult, which starts advertising and scanning once
     * the user turns Bluetooth on, or closes the screen if they decline. If Bluetooth is already
     * on, both start at once.
     */
    private void startBleIfEnabled() {
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 3);
        } else {
            startAdvertising();
            startScanning();
        }
    }

    /**
     * @method-> use to start advertising
     */
    private void startAdvertising() {
        // Rebuilt on every start, so the name, data and advertiser come from the adapter as it is
        // now.
        setupAdvertising();
        try {
            advertiser.startAdvertising(advertiseSettings, advertiseData, scanResponseData, advertiseCallback);
        } catch (Exception e) {
        }
    }

    /**
     * @method-> use to setup advertising request
     */
    private void setupAdvertising() {
        // The scan response carries this name through setIncludeDeviceName. Other phones read it
        // in onScanResult and keep it when it is 17 characters long.
        bluetoothAdapter.setName(deviceId);

        // The main packet carries only the service UUID that scanners filter on, and the name
        // travels in the scan response.
        advertiseData = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(UUID.fromString(getString(R.string.strServiceUUID)))).build();

        scanResponseData = new AdvertiseData.Builder().setIncludeDeviceName(true).build();
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        BluetoothAdapter adapter = manager.getAdapter();
        advertiser = adapter.getBluetoothLeAdvertiser();
        // The builder's defaults decide mode, power level and connectability.
        advertiseSettings = new AdvertiseSettings.Builder().build();
    }

    /**
     * @method-> use to scan bluetooth devices
     */

    private void startScanning() {
        // Filtering on the same service UUID means only phones advertising it reach onScanResult,
        // and SCAN_MODE_LOW_LATENCY scans at the highest duty cycle. The scan stops after 10000
        // ms. Each call, including the one on every onResume, starts a fresh scan with its own
        // stop timer, while foundDevices keeps the names found earlier.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(UUID.fromString(getString(R.string.strServiceUUID))))
                .build();
        scanFilters.add(scanFilter);
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        scanner.startScan(scanFilters, settings, scanCallback);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(scanCallback);
            }
        }, 10000);
    }

    /**
     * For request code 1002, BLE starts when AppUtils reports location enabled, and any AppUtils
     * location dialog is dismissed. The two branches differ only in which of these happens first.
     * Request code 3 is the Bluetooth prompt from startBleIfEnabled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1002:
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (AppUtils.isLocationEnabled(ScanDeviceActivity.this)) {
                        startBleIfEnabled();
                    }
                    if (AppUtils.locationDialog != null && AppUtils.locationDialog.isShowing())
                        AppUtils.locationDialog.dismiss();
                } else {
                    if (AppUtils.locationDialog != null && AppUtils.locationDialog.isShowing())
                        AppUtils.locationDialog.dismiss();
                    if (AppUtils.isLocationEnabled(ScanDeviceActivity.this)) {
                        startBleIfEnabled();
                    }
                }

                break;
            case 3:
                //user did not enable BT
                if (resultCode == RESULT_CANCELED) {
                    // Without Bluetooth there is nothing to advertise or scan, so the screen
                    // closes.
                    Toast.makeText(this, "BLE Not Enabled", Toast
                            .LENGTH_SHORT).show();
                    finish();
                } else if (resultCode == RESULT_OK) {
                    //user enabled BT so lets advertise
                    startAdvertising();
                    startScanning();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Close leaves through onBackPressed. Sync needs at least one found name. When opened from
     * login, it saves the list under near_contact_list and leaves without a request; otherwise it
     * posts the list if the network is up.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.tvCloseDownloadContact:
                onBackPressed();
                break;
            case R.id.btn_sync_contact:
                if (foundDevices != null && foundDevices.size() > 0) {
                    if (fromLogin) {
                        PreferenceStore.putStringList(ScanDeviceActivity.this, "near_contact_list", foundDevices);
                        onBackPressed();
                    } else {
                        if (!AppUtils.isNetworkAvailable(context)) {
                            AppUtils.showMessageDialog(context, "Please check your internet connection");
                        } else {
                            sendDiscoveryRegistration(foundDevices);
                        }
                    }
                } else {
                    Toast.makeText(context, "No device found", Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scan_device);
        initViews();
    }

    /**
     * Only the first grant result is checked. For request code 1003, a grant starts BLE if
     * location is on, and other codes return. A denial does nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 1003:
                        if (AppUtils.isLocationEnabled(ScanDeviceActivity.this))
                            startBleIfEnabled();
                        break;
                    default:
                        return;
                }
            }

        }
    }

    /**
     * Runs each time the screen returns, but starts BLE only when AppUtils reports the location
     * permission granted and location enabled. Otherwise nothing starts until
     * onRequestPermissionsResult or onActivityResult does it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppUtils.checkLocationPermission(ScanDeviceActivity.this)) {
            if (AppUtils.isLocationEnabled(ScanDeviceActivity.this))
                startBleIfEnabled();
        }
    }

    /**
     * Advertising stops whenever the screen leaves the front; onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // advertiser is null until setupAdvertising has run.
            if (advertiser != null)
                advertiser.stopAdvertising(advertiseCallback);
        } catch (Exception e) {
        }
    }

}
