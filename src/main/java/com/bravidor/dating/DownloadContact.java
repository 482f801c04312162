/*
 * Scans for nearby bands over Bluetooth LE, lists each newly seen one and saves its MAC address to
 * the app database as a download device. onCreate takes the default Bluetooth adapter and calls
 * connectDevice. From Android M onward it does so only when AppUtils reports location enabled.
 * connectDevice either builds a BleScanner or asks the user to turn Bluetooth on. Scan results
 * arrive through onScanDataUpdated and are deduplicated by MAC in macAddresses before they reach
 * the DeviceAdapter. A broadcast receiver registered in onResume tracks connection events in the
 * connected flag and dismisses the shared progress dialog.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.bravidor.adapter.DeviceAdapter;
import com.bravidor.common.AppUtils;
import com.bravidor.common.BleScanner;
import com.bravidor.common.ScanDevice;
import com.bravidor.common.ScanListener;
import com.bravidor.model.DownloadDeviceModel;
import com.bravidor.model.ScanDataModel;

import java.util.ArrayList;

public class DownloadContact extends Activity implements ScanListener
{
    private static final String TAG = DownloadContact.class.getSimpleName();
    ListView            deviceList;
    DeviceAdapter       deviceAdapter;
    BleScanner scanner;
    TapOnApplication    app;
    private BluetoothAdapter bluetoothAdapter;
    private DatabaseHelper repository;

    /**
     * MACs already listed. Entries are only ever added, never cleared, so a band appears at most
     * once while this activity lives.
     */
    private ArrayList<String> macAddresses = new ArrayList<>();
    /**
     * Set true only by the device-connected broadcast and false by the connecting or connect-fail
     * broadcasts. A disconnect broadcast leaves it unchanged.
     */
    private boolean         connected;



    /**
     * Binds the list view and gets the database helper from the application object, which must be
     * a TapOnApplication for the cast to succeed.
     */
    private void initViews()
    {
        deviceList = (ListView) findViewById(R.id.lvDeviceList);
        // A touch outside the window does not finish the activity.
        setFinishOnTouchOutside(false);
        app                 = (TapOnApplication) getApplicationContext();
        repository         = app.getDatabaseHelper();
    }

    private void initListeners()
    {

    }


    /**
     * Needs bluetoothAdapter assigned first, as onCreate does. If Bluetooth is off, the scanner is
     * created later in onActivityResult under request 1001.
     */
    public void connectDevice()
    {

        if(bluetoothAdapter.isEnabled())
        {
            scanner              = new BleScanner(this);
        }
        else
        {
            Intent enableIntent     = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1001);
        }

    }

    @Override
    public void onDeviceFound(BluetoothDevice device)
    {

    }

    /**
     * Each scan result is posted with runOnUiThread, so the MAC list, the adapter and the database
     * write all run on the main thread.
     */
    @Override
    public void onScanDataUpdated(final ScanDataModel scanData)
    {
        // add devices to the modelList

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Deduplicates by MAC. For example, three results from one band add one row and
                // one database record, and a second band adds a second row.
                if(macAddresses == null || !macAddresses.contains(scanData.getDeviceMacaddress()))
                {
                    macAddresses.add(scanData.getDeviceMacaddress());
                    deviceAdapter.addBand(new ScanDevice(scanData));
                    DownloadDeviceModel downloadDeviceModel = new DownloadDeviceModel();
                    downloadDeviceModel.setMacAddress(scanData.getDeviceMacaddress());
                    // Each first sighting is stored at once, so the database already holds it even
                    // if the screen is closed straight after.
                    repository.saveDownloadDevice(downloadDeviceModel);
                }
            }
        });
    }


    /**
     * Request 1001 answers the enable-Bluetooth prompt from connectDevice. The adapter is fetched
     * again, and the scanner is created only if Bluetooth is now on; otherwise the screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 1001 :
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(bluetoothAdapter.isEnabled())
                {
                    scanner= new BleScanner(this);
                }
                else
                {
                    finish();
                }
                break;
            // For 1002 the GPS provider is checked. If it is on and AppUtils agrees location is
            // enabled, scanning starts and any location dialog still showing is dismissed. If it
            // is off, the dialog is shown again.
            case 1002 :
                LocationManager manager;
                manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean isLocationEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if(isLocationEnabled)
                {
                    if(AppUtils.isLocationEnabled(this))
                    {
                        connectDevice();
                    }
                    if(AppUtils.locationDialog != null && AppUtils.locationDialog.isShowing())
                    {
                        AppUtils.locationDialog.dismiss();
                    }
                }
                else
                {
                    if(AppUtils.locationDialog != null && AppUtils.locationDialog.isShowing())
                    {
                        AppUtils.locationDialog.dismiss();
                    }
                    AppUtils.showLocationServiceDialog(this);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_contact);



        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Build.VERSION.SDK holds the API level as a string. From M (23) on, BLE scan results need
        // location, so the scan starts only when AppUtils reports location enabled.
        if(Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.M){
            if(AppUtils.isLocationEnabled(this)){
                connectDevice();
            }
        }else{
            connectDevice();
        }

        initViews();
        initListeners();
        deviceAdapter = new DeviceAdapter(this);
        deviceList.setAdapter(deviceAdapter);


    }

    /**
     * Stops the scan, disconnects the shared AppUtils callback if it still holds a connection, and
     * unregisters the receiver added in onResume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(scanner != null)
        scanner.stopScan();

        if(AppUtils.getCallback() != null)
        if(AppUtils.getCallback().isConnected())
        {
            AppUtils.getCallback().disconnect();
        }
        unregisterReceiver(connectionReceiver);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        registerReceiver(connectionReceiver,  AppUtils.buildDeviceIntentFilter());

    }

    /**
     * Handles connection broadcasts by updating connected, showing a short toast for most states
     * and dismissing the progress dialog. Any other action is ignored.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.bravidor.common.ACTION_DEVICE_CONNECTED".equals(action))
            {
                connected = true;
                Toast.makeText(DownloadContact.this, "Device connected", Toast.LENGTH_SHORT).show();
                AppUtils.dismissProgress();
            }
            else if ("com.bravidor.common.ACTION_GATT_CONNECTING".equals(action))
            {
                connected = false;
                Toast.makeText(DownloadContact.this, "AGATT CONNECTING", Toast.LENGTH_SHORT).show();
                AppUtils.dismissProgress();
            }
            else if ("com.bravidor.common.ACTION_CONNECT_FAIL".equals(action))
            {
                connected = false;
                AppUtils.dismissProgress();
            }
            else if("com.bravidor.common.ACTION_DEVICE_DISCONNECTED".equals(action))
            {
               Toast.makeText(DownloadContact.this, "Device disconnected", Toast.LENGTH_SHORT).show();
               AppUtils.dismissProgress();
            }
            else if("com.bravidor.common.ACTION_DESCRIPTOR_WRITE".equals(action)){
                Toast.makeText(DownloadContact.this, "DESCRIPTOR_WRITE", Toast.LENGTH_SHORT).show();
                AppUtils.dismissProgress();
            }
        }

    };

}
