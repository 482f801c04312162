/*
 * Displays the band's stored model number, battery level and MAC from preferences. On every resume
 * it searches for that band and connects to it over GATT. onResume clears scannedMacs and, once
 * location is enabled, starts the scan via connectDevice. onScanDataUpdated builds a GattManager
 * only for the first result whose MAC matches targetMacAddress. From then on the broadcast
 * receiver drives the screen: a descriptor write marks it connected and requests the battery, and
 * a disconnect closes it. A firmware-upgrade broadcast drops the GATT link and opens the file
 * screen. onCreate also copies the user record from the database into LoginSession.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravidor.common.AppUtils;
import com.bravidor.common.BleScanner;
import com.bravidor.common.GattManager;
import com.bravidor.common.LoginSession;
import com.bravidor.common.ScanListener;
import com.bravidor.model.LoginModel;
import com.bravidor.model.ScanDataModel;

import java.util.ArrayList;

/**
 * Shows the stored band details, scans for the band whose MAC matches the stored macaddress
 * preference, connects to it, and hands off to FirmwareUpdateFileActivity when a firmware upgrade is signalled.
 */
public class FirmwareUpdateActivity extends Activity implements View.OnClickListener, ScanListener
{

	ImageView backButton;
	Button updateButton;
	TextView batteryView;
	TextView modelNumberView;
	TextView macAddressView;
	TextView connectionStatus;
	BleScanner scanner;
	Context activityContext;
	/**
	 * Created anew for each match in onScanDataUpdated. The receiver uses it to read the battery
	 * after the descriptor write.
	 */
	GattManager deviceConnection;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Read once from preferences in onCreate and only displayed.
	 */
	String macAddress, modelNumber, batteryLevel;

	private void initViews()
	{
		activityContext	= this;
		backButton		= (ImageView) findViewById(R.id.imgBackFirmwareUpdate);
		updateButton 	= (Button)findViewById(R.id.btnUpdateFirmware);
        batteryView 	= (TextView)findViewById(R.id.tvBattery1);
		modelNumberView 	= (TextView)findViewById(R.id.tvModelNo1);
		 connectionStatus 	= (TextView)findViewById(R.id.tvBTConneted);
		 macAddressView 	= (TextView)findViewById(R.id.tvDeviceMacAddress);		
	}

	private void setListeners()
	{
		backButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);
	}
	/**
	 * Requires bluetoothAdapter, which onResume assigns before calling this. With Bluetooth off,
	 * the user's answer comes back as request 1001.
	 */
	public void connectDevice()
    {

    	if(bluetoothAdapter.isEnabled())
    	{
    		if(scanner != null)
    		scanner.stopScan();
    		scanner 				= new BleScanner(activityContext);
    	}
    	else
    	{
    		Intent enableIntent 	= new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        	startActivityForResult(enableIntent, 1001);
    	}
    }
	
	private final BroadcastReceiver connectionReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();

			if ("com.bravidor.common.ACTION_DEVICE_CONNECTED".equals(action)) 
			{
				connectionStatus.setText("Not Connected");
			} 
			else if ("com.bravidor.common.ACTION_GATT_CONNECTING".equals(action)) 
			{

			} 
			else if ("com.bravidor.common.ACTION_CONNECT_FAIL".equals(action)) 
			{
				connectionStatus.setText("Not Connected");
			} 
			else if("com.bravidor.common.ACTION_DEVICE_DISCONNECTED".equals(action))
			{
				Toast.makeText(context, "Device disconnected", Toast.LENGTH_SHORT).show();
				connectionStatus.setText("Not Connected");
				finish();
			}
			else if("com.bravidor.common.ACTION_DESCRIPTOR_WRITE".equals(action))
			{
				// Status reads Connected only after the descriptor-write broadcast. The battery is
				// then requested if a GattManager has been created.
				connectionStatus.setText("Connected");
				
				if(deviceConnection != null)
				{
					deviceConnection.readBattery();
				}
			}
			else if("com.bravidor.common.ACTION_DEVICE_ERROR".equals(action))
			{
				// Expects the broadcast to carry extras holding text under the key named by the
				// message string resource.
				Toast.makeText(context, intent.getExtras().getString(context.getString(R.string.message)), Toast.LENGTH_LONG).show();
			}
			else if("com.bravidor.common.ACTION_FIRMWARE_UPGRADE".equalsIgnoreCase(action))
			{
                // The shared GATT link is dropped before the file screen starts. This activity is
                // not finished, and its onPause then stops the scan and disconnects the callback.
                if(AppUtils.getCallback() != null && AppUtils.getCallback().getGatt() != null)
                {
                    AppUtils.getCallback().getGatt().disconnect();
                }
                Intent i = new Intent();
                i.setComponent(new ComponentName(context, FirmwareUpdateFileActivity.class));
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
			}
		}

	};
	
	@Override
	public void onDeviceFound(BluetoothDevice device)
	{

	}

	/**
	 * Cleared on each resume, so the target band can be matched again after returning to this
	 * screen.
	 */
	private ArrayList<String> scannedMacs = new ArrayList<String>();
	String className = getClass().getSimpleName();
	/**
	 * Same preference as macAddress, read again at the end of onCreate; results are compared with
	 * it ignoring case.
	 */
	String targetMacAddress;
	@Override
	public void onScanDataUpdated(final ScanDataModel scanData)
	{
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				// Only the first result per MAC is examined. When the target's first result
				// matches, one GattManager connects, and later results from that band are skipped
				// until the next resume clears the list.
				if(scannedMacs == null || !scannedMacs.contains(scanData.getDeviceMacaddress()))
				{
					scannedMacs.add(scanData.getDeviceMacaddress());
					
					if(scanData.getDeviceMacaddress().equalsIgnoreCase(targetMacAddress))
					{
						deviceConnection = new GattManager(activityContext);
						deviceConnection.connect(scanData.getDevice());
					}
				}
			}
		});
	}
	
	/**
	 * For 1001, connectDevice runs again when the user enabled Bluetooth. If the user declined,
	 * the screen closes, since onResume would ask again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case 1001:
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (resultCode == RESULT_OK)
				connectDevice();
			else
				finish();
			break;

		// For 1002 scanning starts when both the GPS provider and AppUtils report location on, and
		// a showing dialog is dismissed; otherwise the location dialog is shown again.
		case 1002:
			LocationManager manager;
			manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean isLocationEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (isLocationEnabled)
			{
				if (AppUtils.isLocationEnabled(this))
				{
					connectDevice();
				}
				if (AppUtils.locationDialog != null && AppUtils.locationDialog.isShowing())
				{
					AppUtils.locationDialog.dismiss();
				}
			}
			else
			{
				if (AppUtils.locationDialog != null && AppUtils.locationDialog.isShowing())
				{
					AppUtils.locationDialog.dismiss();
				}
				AppUtils.showLocationServiceDialog(this);
			}
			break;
		}
	}

	@Override
	public void onClick(View view) 
	{
		if(view == backButton){
			finish();
		}else if(view == updateButton){
			// Opens the file screen only when the stored firmwareversion differs from "00.00.07"
			// ignoring case; an equal value makes the button do nothing.
			if(!AppUtils.getStringPreference(activityContext, getString(R.string.firmwareversion)).equalsIgnoreCase("00.00.07")){
				startActivity(new Intent(activityContext,FirmwareUpdateFileActivity.class));			
			}
		}
	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The title feature is requested before setContentView, which the framework requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.firmware_update_screen);
		initViews();
		setListeners();
		// These reads use activityContext, which is assigned in initViews, so initViews must run
		// first.
		macAddress = AppUtils.getStringPreference(activityContext, getString(R.string.macaddress));
		batteryLevel = AppUtils.getStringPreference(activityContext,  getString(R.string.batterylevel));
		modelNumber = AppUtils.getStringPreference(activityContext, getString(R.string.modelno));

		
            modelNumberView.setText(modelNumber);
			batteryView.setText(batteryLevel);
			macAddressView.setText(macAddress);
			
		// Puts the stored user into the LoginSession singleton for use elsewhere.
		TapOnApplication app = (TapOnApplication)getApplicationContext();
        DatabaseHelper databaseHelper = app.getDatabaseHelper();
        LoginModel userInfo = databaseHelper.getUserInfo();
        LoginSession.INSTANCE.setLoginModel(userInfo);

        targetMacAddress = AppUtils.getStringPreference(activityContext, getString(R.string.macaddress));
	}
	
	/**
	 * Leaving the front: unregisters the receiver, stops any scan and drops the shared GATT
	 * callback's connection if it is still open, so the firmware screen can find the band.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		unregisterReceiver(connectionReceiver);
		if(scanner != null)
		scanner.stopScan();
		
		if(AppUtils.getCallback() != null)
		if(AppUtils.getCallback().isConnected())
		{
			AppUtils.getCallback().disconnect();
		}
		
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Registers the receiver that onPause unregisters, refreshes the adapter and clears
		// scannedMacs. It then scans only if AppUtils reports location enabled.
		registerReceiver(connectionReceiver, AppUtils.buildDeviceIntentFilter());
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		scannedMacs.clear();
		if (AppUtils.isLocationEnabled(this))
		{
			connectDevice();
		}
	}

}
