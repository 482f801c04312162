/*
 * Scans for nearby bands, counts the distinct ones found, and saves their MACs as one
 * comma-separated preference when the user leaves. onCreate reads the caller's source extra and
 * wires the close button. The scan starts from onResume through connectDevice once
 * AppUtils.checkLocationPermission passes, or later from the permission and activity results.
 * onScanDataUpdated records each new MAC and shows the running count. Both back and close call
 * finishWithResult before finish, so the MAC preference and the RESULT_OK reply are set before the
 * activity ends.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.bravidor.PreferenceStore;
import com.bravidor.common.AppUtils;
import com.bravidor.common.BleScanner;
import com.bravidor.common.ScanListener;
import com.bravidor.model.ScanDataModel;

import java.util.ArrayList;

public class DownloadContactActivity extends Activity implements View.OnClickListener,ScanListener
{
    private static final String TAG = DownloadContactActivity.class
            .getSimpleName();
    TextView closeButton;
    TextView statusText;
    BleScanner scanner;
    Context  activityContext;
    /**
     * Stays empty unless the launching intent has an extra keyed by the fromMainPage string.
     * finishWithResult compares it with that same string.
     */
    String source = "";
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Distinct MACs seen since creation. finishWithResult joins them, so two entries A and B are
     * saved as "A,B".
     */
    private ArrayList<String> macAddresses = new ArrayList<>();
    /**
     * Set true only by the device-connected broadcast and false by connecting or connect-fail.
     */
    private boolean connected;

    private void initViews() {
        activityContext = this;
        setFinishOnTouchOutside(false);
        closeButton = (TextView) findViewById(R.id.tvCloseDownloadContact);
        statusText  = (TextView) findViewById(R.id.tvSearchingTapon);

    }

    private void setListeners() {
        closeButton.setOnClickListener(this);

    }
	
	/**
	 * RESULT_OK is set only when the activity was launched from the main page; other callers get
	 * the default cancelled result. The preference is written only when at least one band was
	 * found, so an empty scan leaves the earlier value in place.
	 */
	private void finishWithResult(){
		if(source.equalsIgnoreCase(getString(R.string.fromMainPage)))
        {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);      
        }
        if (macAddresses != null && macAddresses.size() > 0)
        {
            String csvDevices = TextUtils.join(",", macAddresses);
            AppUtils.saveStringPreference(activityContext, getString(R.string.csvDeviceMac), csvDevices);
        }
	}
	

    /**
     * Stops any earlier scan and creates the scanner when Bluetooth is on. Otherwise it asks the
     * user to enable it, and the answer comes back as request 1001.
     */
    public void connectDevice()
    {

        // The boolean result is discarded; whether the scan starts depends only on the Bluetooth
        // state.
        AppUtils.isLocationEnabled(this);
        if(bluetoothAdapter.isEnabled())
        {
            // This method runs again on every resume and after the permission and settings
            // results, so the previous scanner is stopped before a new one replaces it.
            if (scanner != null)
                scanner.stopScan();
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

    @Override
    public void onScanDataUpdated(final ScanDataModel scanData)
    {
        // add devices to the modelList

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only a new MAC changes the text. After a third distinct band it reads
                // "Downloaded 3 Contact from near by band"; repeated results change nothing.
                if(macAddresses == null || !macAddresses.contains(scanData.getDeviceMacaddress()))
                {
                    macAddresses.add(scanData.getDeviceMacaddress());
                    statusText.setText("Downloaded " + macAddresses.size() + " Contact from near by band");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1001 is the enable prompt from connectDevice. If the user declines, finish runs
        // without finishWithResult, so no MACs are saved and no result is set.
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
            // For 1002 the GPS provider decides the outcome: scanning starts and a showing
            // location dialog is dismissed when it is on, and the dialog is shown again when it is
            // off.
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

	/**
	 * Back acts like the close button, except that the from_Download_Contact flag is not written.
	 */
	@Override
	public void onBackPressed()
	{
	    finishWithResult();
		finish();	
	}

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            // Records in preferences that the user left through the close button; among the exits
            // here, only this one writes the flag.
            PreferenceStore.saveIntPreference(DownloadContactActivity.this, "from_Download_Contact", 1);
            finishWithResult();
            finish();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_contact_new);
        // Both the extras bundle and the string are checked, so a launch without the extra keeps
        // source empty.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString(getString(R.string.fromMainPage)) != null) {
            source = getIntent().getExtras().getString(	getString(R.string.fromMainPage));
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initViews();
        setListeners();

    }

    /**
     * Stops the scan and disconnects the shared AppUtils callback if it is still connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanner != null)
            scanner.stopScan();

        if (AppUtils.getCallback() != null)
            if (AppUtils.getCallback().isConnected()) {
                AppUtils.getCallback().disconnect();
            }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered in onResume, so unregistering here keeps the pair balanced
        // across each pause and resume.
        unregisterReceiver(connectionReceiver);
    }

     	/**
     	 * Acts only when the first result is a grant and the request code is 1003. It then starts
     	 * scanning and shows the location-services dialog; a denial or any other code does
     	 * nothing.
     	 */
     	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1003:
                    connectDevice();
                    AppUtils.showLocationServiceDialog(this);
                    break;
                default:
                	break;
            }
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(connectionReceiver,  AppUtils.buildDeviceIntentFilter());
        // Scanning restarts on every resume, but only when AppUtils.checkLocationPermission
        // returns true.
        if(AppUtils.checkLocationPermission(this))
            connectDevice();

    }

    /**
     * Sets connected on the connected, connecting and fail broadcasts, shows a toast for most
     * states and dismisses the progress dialog. Unknown actions are ignored.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bravidor.common.ACTION_DEVICE_CONNECTED".equals(action)) {
                connected = true;
                Toast.makeText(DownloadContactActivity.this, "Device connected", Toast.LENGTH_SHORT).show();
                AppUtils.dismissProgress();
            } else if ("com.bravidor.common.ACTION_GATT_CONNECTING".equals(action)) {
                connected = false;
                Toast.makeText(DownloadContactActivity.this, "AGATT CONNECTING", Toast.LENGTH_SHORT).show();
                AppUtils.dismissProgress();
            } else if ("com.bravidor.common.ACTION_CONNECT_FAIL".equals(action)) {
                connected = false;
                AppUtils.dismissProgress();
            } else if ("com.bravidor.common.ACTION_DEVICE_DISCONNECTED".equals(action)) {
                Toast.makeText(DownloadContactActivity.this, "Device disconnected", Toast.LENGTH_SHORT).show();
                AppUtils.dismissProgress();
            } else if ("com.bravidor.common.ACTION_DESCRIPTOR_WRITE".equals(action)) {
                Toast.makeText(DownloadContactActivity.this, "DESCRIPTOR_WRITE", Toast.LENGTH_SHORT).show();
                AppUtils.dismissProgress();
            }
        }

    };




}
