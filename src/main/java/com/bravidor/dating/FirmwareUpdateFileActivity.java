/*
 * Drives a two-stage over-the-air firmware update of the BLE device whose MAC address is stored in
 * preferences. After Start, a scan match is connected through GattManager, and once a descriptor
 * write is broadcast the user id is sent to the device. A firmware-upgrade broadcast then drops
 * the link and copies the bootloader image out of assets. When the device disconnects in DFU mode
 * the scanner restarts, onDeviceFound hands the device to the DFU service, and the progress
 * listener sends the application image after the bootloader reaches 100%, then clears user data
 * and returns to login. firmwareFile, device and inDfuMode carry state between these callbacks.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravidor.common.AppUtils;
import com.bravidor.common.BleScanner;
import com.bravidor.common.CommandPacketBuilder;
import com.bravidor.common.GattManager;
import com.bravidor.common.LoginSession;
import com.bravidor.common.ScanListener;
import com.bravidor.dfu.dfu.DfuService;
import com.bravidor.model.LoginModel;
import com.bravidor.model.ScanDataModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Activity class is responsible to start firmware update process of Tap-On device
 *
 */
public class FirmwareUpdateFileActivity extends Activity implements LoaderManager.LoaderCallbacks,View.OnClickListener,ScanListener{
	/**
	 * Request codes matched in onActivityResult: one for the Bluetooth enable prompt, one for
	 * location settings.
	 */
	private static final int ENABLE_BT_REQUEST = 1001;
	private static final int ENABLE_LS_REQUEST = 1002;

	Context context;
	ImageView backButton;
	Button startButton;
	TextView firmwareInfoView,currentVersionView,newVersionView;
    private BluetoothAdapter bluetoothAdapter;

	String tag = getClass().getSimpleName();
	String savedMacAddress;
	BleScanner scanner;

	//Target device to update the firmware
	String targetMacAddress,firmwareVersion,latestVersion;

	//Firmware update specific
	private String filePathFromUri;
	/**
	 * Points at the image most recently copied out of assets. startDfu builds its URI from it, and
	 * the progress listener reads its name to tell the bootloader stage from the application
	 * stage.
	 */
	File firmwareFile;
	Uri fileUri;
	String filePath;
	/**
	 * Set in onDeviceFound and reused for the application stage, so both stages target the same
	 * device object.
	 */
	BluetoothDevice device;

	GattManager deviceConnection = null;
	ProgressDialog progressDialog = null;

	/**
	 * Becomes true on the firmware-upgrade broadcast; from then on a disconnect restarts scanning
	 * instead of just closing the progress dialog.
	 */
	boolean inDfuMode = false;

	/**
	 * MAC addresses already handled by onScanDataUpdated; each address is acted on at most once
	 * for the life of this activity.
	 */
	private ArrayList<String> seenDevices = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.firmware_update_file_screen);
		initViews();
		setListeners();

		// The saved and target addresses both come from the same macaddress preference.
		savedMacAddress = AppUtils.getStringPreference(context, context.getString(R.string.macaddress));
		LoginModel loginResponse = ((TapOnApplication) getApplicationContext()).getDatabaseHelper().getUserInfo();
		LoginSession.INSTANCE.setLoginModel(loginResponse);

		// Fixed text shown as the new version; the images actually sent are whatever assets start
		// with bootloader or application.
		latestVersion="00.00.07";
		targetMacAddress = AppUtils.getStringPreference(context, context.getString(R.string.macaddress));
		firmwareVersion = AppUtils.getStringPreference(context, context.getString(R.string.firmwareversion));

		newVersionView.setText(latestVersion);
		currentVersionView.setText(firmwareVersion);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Unregistered in onDestroy, so the receiver stays active for the whole activity,
		// including while it is not in front.
		registerReceiver(connectionReceiver, AppUtils.buildDeviceIntentFilter());
	}

	/**
	 * Deleting local copy of firmware
	 * @param file
	 */
	private void deleteFile(File file){
		if(file != null && file.exists())
			file.delete();
	}
	/**
	 * Copying the firmware file to local disk
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	private void copyStream(InputStream in, OutputStream out) throws IOException {
		// Copies in 1024-byte chunks until read returns -1; a 2500-byte asset takes writes of
		// 1024, 1024 and 452 bytes. Neither stream is closed here; the caller does that.
		final byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Start copying firmware from asset folder to local disk
	 * based on prefix(bootloader or application)
	 * @param prefix
	 */
	private void copyAssetsWithPrefix(final String prefix) {
		final AssetManager assets = getAssets();
		String[] files = null;
		try {
			// Lists the asset root only. If listing fails, files stays null, nothing is copied and
			// firmwareFile keeps its earlier value.
			files = assets.list("");
		} catch (final IOException e) {
		}
		if (files != null) {
			for (final String file : files) {
				if (file.startsWith(prefix)) {
					InputStream in = null;
					OutputStream out = null;
					try {
						in = assets.open(file);
						// The copy lands in the external storage root under the asset's own name;
						// when several assets share the prefix, firmwareFile ends on the last one
						// listed.
						firmwareFile = new File(Environment.getExternalStorageDirectory(), file);
						out = new FileOutputStream(firmwareFile);
						// On a read or write failure the partial copy is deleted, so the DFU service
						// finds no file and reports an error instead of sending it.
						copyStream(in, out);
					} catch (final IOException e) {
						deleteFile(firmwareFile);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (final IOException e) {
							}
						}
						if (out != null) {
							try {
								out.close();
							} catch (final IOException e) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Start firmware update process
	 * @param fileName
	 * @param fileSize
	 * @param fileType
	 */
	private void startDfuService(String fileName, int fileSize, String fileType) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor settingsEditor = pref.edit();
		// device must already be set by onDeviceFound; this line and the initiator below
		// dereference it.
		settingsEditor.putString("no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME", device.getName());
		settingsEditor.putString("no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME", fileName);
		settingsEditor.putString("no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE", fileType);
		settingsEditor.putString("no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE", String.valueOf(fileSize));
		settingsEditor.apply();

		// keepBond defaults to false when the setting has never been saved.
		final boolean keepBond = pref.getBoolean("settings_keep_bond", false);

		final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
				.setDeviceName(device.getName())
				.setKeepBond(keepBond);
		// filePathFromUri is set only by loadFileFromCursor; on the asset path it is still null
		// and the service works from fileUri.
		starter.setZip(fileUri, filePathFromUri);
		starter.start(this, DfuService.class);
	}

	/**
	 * Finished firmware update process, thus navigating to login screen of the app
	 */
	private void returnToLogin() {
		DatabaseHelper db = ((TapOnApplication) getApplicationContext()).getDatabaseHelper();
		db.getUserInfo();
		if (db != null) {
			// Wipes stored user data and sets both the logoinUser and pairing flags to true. The
			// extra uses the firmwareversion string as both key and value, and finishAffinity
			// closes this activity together with those below it in the task.
			db.clearUserData();
			AppUtils.saveBooleanPreference(context, getString(R.string.logoinUser), true);
			AppUtils.saveBooleanPreference(context, getString(R.string.pairing), true);
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra(getString(R.string.firmwareversion), getString(R.string.firmwareversion));
			startActivity(intent);
			finishAffinity();
		}
	}

	/**
	 * Call is responsible to start actual firmware update process
	 * @param device
	 */
	private void startDfu(BluetoothDevice device){
		// Goes from firmwareFile through a file URI back to a File to read its name and length;
		// the device argument is not read, because startDfuService uses the device field. A
		// 24576-byte image gives "24576", which is parsed back to 24576 as the size.
		fileUri = Uri.fromFile(firmwareFile);
		filePath = fileUri.getPath();
		final File file = new File(filePath);
		final String fileName = file.getName();
		final String fileSize = String.valueOf(file.length());
		// The first entry of dfu_file_type is the type given for the images started here.
		startDfuService(fileName, Integer.parseInt(fileSize), getResources().getStringArray(R.array.dfu_file_type)[0]);
	}

	//Initializing widgets which are declared in layout file
	private void initViews() {
		context = this;
		backButton = (ImageView) findViewById(R.id.imgBackFirmwareUpdateFile);
		startButton = (Button)findViewById(R.id.btnStart);
		firmwareInfoView = (TextView)findViewById(R.id.tvFirmwareInfo);
		newVersionView = (TextView)findViewById(R.id.tvNewVersion);
		currentVersionView = (TextView)findViewById(R.id.tvCurrentVersion);
	}

	//Registering click listeners on the screen's widgets
	private void setListeners() {
		backButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
	}

	/**
	 * Handling firmware update resides device
	 */
	private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Connect, connecting and connect-fail broadcasts are received but produce no action.
			if ("com.bravidor.common.ACTION_DEVICE_CONNECTED".equals(action) ||"com.bravidor.common.ACTION_GATT_CONNECTING".equals(action)||"com.bravidor.common.ACTION_CONNECT_FAIL".equals(action)) {
			} else if ("com.bravidor.common.ACTION_DEVICE_DISCONNECTED".equals(action)) {
				dismissProgress();
				// scanner exists only after connectDevice has run with Bluetooth enabled.
				if(inDfuMode && scanner != null) {
					scanner.startScan(true);
				}
			} else if ("com.bravidor.common.ACTION_DESCRIPTOR_WRITE".equals(action)) {
				sendUserIdCommand();
			}else if ("com.bravidor.common.ACTION_DEVICE_ERROR".equals(action)) {
				dismissProgress();
				Bundle bundle = intent.getExtras();
				// The message is read from the extras under the key held in R.string.message.
				String errorMessage = bundle.getString(context.getString(R.string.message));
				Toast.makeText(context,errorMessage,Toast.LENGTH_LONG).show();
			}else if("com.bravidor.common.ACTION_FIRMWARE_UPGRADE".equalsIgnoreCase(action)){
				dismissProgress();
				inDfuMode = true;
				// Disconnecting the GATT link leads to the disconnected broadcast that, with
				// inDfuMode now true, restarts scanning.
				if(AppUtils.getCallback() != null && AppUtils.getCallback().getGatt() != null){
					AppUtils.getCallback().getGatt().disconnect();
				}
				//Copying the bootloader firmware to start its update
				firmwareInfoView.setText(getString(R.string.strDeviceInDFUMode));
				// Only prepares the file; the transfer starts once the rescan finds the device.
				copyAssetsWithPrefix("bootloader");
			}
		}
	};

	/**
	 * Send user id command when device gets connected
	 */
	private void sendUserIdCommand() {
		if(AppUtils.getCallback() != null) {
			GattManager gattManager = AppUtils.getCallback();
			// Needs LoginSession to be filled, which onCreate does from the database.
			String userId = LoginSession.INSTANCE.getLoginModel().getData().getUser_id();

			CommandPacketBuilder commandPacketBuilder = new CommandPacketBuilder();
			// Builds a packet for command 0x07 carrying the user id, an empty string and zero, and
			// writes it over the shared GattManager.
			byte[] upgradeCommand = commandPacketBuilder.buildPacket(0x07, userId, "", 0L);
			gattManager.writeCommand(upgradeCommand);
		}
	}

	private void showProgress() {
		// Each call replaces the reference, so dismissProgress acts only on the latest dialog.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.strpleasewait));
	}
	private void dismissProgress() {
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Registered in onResume. Of its callbacks, only progress, completion and error do any work;
	 * the rest are empty.
	 */
	private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(final String deviceAddress) {
		}

		@Override
		public void onDeviceDisconnecting(final String deviceAddress) {
		}

		@Override
		public void onDfuProcessStarting(final String deviceAddress) {
		}

		@Override
		public void onEnablingDfuMode(final String deviceAddress) {
		}

		@Override
		public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//Show update progress; on completion move to the next stage
					if(firmwareFile.getName().startsWith("bootloader")){
						firmwareInfoView.setText("Updating Bootloader " + percent + "% completed");
						// At 100% on the bootloader, the local copy is deleted and the application
						// image is copied and sent to the same device, so the second stage starts
						// without another scan.
						if(percent ==100){
							deleteFile(firmwareFile);
							copyAssetsWithPrefix("application");
							startDfu(device);
						}
					}else{
						firmwareInfoView.setText("Updating Application " + percent + "% completed");
						// Reaching 100% on an image whose name does not start with bootloader ends
						// the update and leaves for login.
						if(percent ==100){
							deleteFile(firmwareFile);
							returnToLogin();
						}
					}
				}
			});
		}

		@Override
		public void onFirmwareValidating(final String deviceAddress) {
		}

		@Override
		public void onDfuCompleted(final String deviceAddress) {
			dismissProgress();
		}

		@Override
		public void onDfuAborted(final String deviceAddress) {
		}

		@Override
		public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
			// Shows the library's error message in place of the progress text.
			firmwareInfoView.setText(message);
			// After 200 ms, cancels the DFU service's notification by its id.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					nm.cancel(DfuBaseService.NOTIFICATION_ID);
				}
			}, 200);
		}
	};

	/**
	 * Check device availability to connect
	 */
	public void connectDevice() {
		// With Bluetooth off, the enable prompt is shown, and onActivityResult calls back here if
		// the user enables it.
		if (bluetoothAdapter.isEnabled()) {
			// A new scanner is created on each call; scanning itself is started by the disconnect
			// broadcast once in DFU mode.
			scanner = new BleScanner(context);
			firmwareInfoView.setText("Please wati! Connecting with device");
			showProgress();
		} else {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, ENABLE_BT_REQUEST);
		}
	}

	/**
	 * Stops scanning and starts the firmware update on the found device
	 */
	@Override
	public void onDeviceFound(BluetoothDevice sourceDevice) {
		// A null device is ignored; otherwise scanning stops before the transfer begins on this
		// device.
		if(sourceDevice != null) {
			device =sourceDevice;
			if (scanner != null) {
				scanner.stopScan();
			}
			startDfu(device);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The caller must put the file URI in args under "uri".
		final Uri uri = args.getParcelable("uri");
		return new CursorLoader(this, uri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		loadFileFromCursor(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * Read file info from the loaded cursor and call for firmware update start
	 * @param loader
	 * @param data
	 */
	public void loadFileFromCursor(final Loader<Cursor> loader, final Cursor data) {
		String fileName = null;
		int fileSize = 0;

		// Only the first row is read; a null or empty cursor starts nothing.
		if ((data != null) && data.moveToNext()) {
			fileName = data.getString(data.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			fileSize = data.getInt(data.getColumnIndex(OpenableColumns.SIZE));
			String filePath = null;
			// The DATA column may be absent; filePathFromUri then keeps its previous value, as it
			// also does for an empty path.
			final int dataIndex = data.getColumnIndex(MediaStore.MediaColumns.DATA);
			if (dataIndex != -1) {
				filePath = data.getString(dataIndex);
			}
			if (!TextUtils.isEmpty(filePath)) {
				filePathFromUri = filePath;
			}
			// Uses the device field, so a device must already have been found.
			startDfuService(fileName, fileSize, getResources().getStringArray(R.array.dfu_file_type)[0]);
		}
	}

	/**
	 * Stop looking for matching device and connect with target device
	 * @param scanData
	 */
	@Override
	public void onScanDataUpdated(final ScanDataModel scanData) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the first report of each MAC is processed; later reports of the same
				// address do nothing.
				if(seenDevices == null || (!seenDevices.contains(scanData.getDeviceMacaddress()))) {
					seenDevices.add(scanData.getDeviceMacaddress());

					// The match ignores case, so "aa:bb:cc:dd:ee:ff" matches "AA:BB:CC:DD:EE:FF".
					if(scanData.getDeviceMacaddress().equalsIgnoreCase(targetMacAddress)){
						if(scanner != null) {
							scanner.stopScan();
						}
						// A new GattManager is created per match; the connection outcome comes
						// back as connectionReceiver broadcasts.
						deviceConnection =  new GattManager(context);
						deviceConnection.connect(scanData.getDevice());
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Connects only when the user enabled Bluetooth. If the user declined, the request is
			// not shown again.
			case ENABLE_BT_REQUEST:
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (resultCode == RESULT_OK) {
					connectDevice();
				}
				break;
			case ENABLE_LS_REQUEST:
				LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
				// If GPS is still off, any open location dialog is closed and shown again.
				// Otherwise the device connects if location counts as enabled, and the dialog is
				// closed.
				if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
					if(AppUtils.locationDialog != null && AppUtils.locationDialog.isShowing()){
						AppUtils.locationDialog.dismiss();
					}
					AppUtils.showLocationServiceDialog(this);
				}else{
					if(AppUtils.isLocationEnabled(this)){
						connectDevice();
					}
					if(AppUtils.locationDialog != null && AppUtils.locationDialog.isShowing()){
						AppUtils.locationDialog.dismiss();
					}
				}
				break;
		}
	}

	/**
	 *onClick of screen  back button and start firmware button
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		}else if (v == startButton) {
			// Build.VERSION.SDK is parsed as a number. From Android 6.0 on, connecting needs
			// location to be enabled; below that it connects directly.
			if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.M){
				if(AppUtils.isLocationEnabled(this)){
				connectDevice();
				}
			}else{
				connectDevice();
			}
		}
	}

	@Override
	protected void onResume() {
		// Paired with the unregister call in onDestroy.
		super.onResume();
		// Registers the DfuProgressListener to receive broadcasts relative to the firmware upgrade events
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(scanner != null) {
			scanner.stopScan();
		}
		if(AppUtils.getCallback() != null) {
			GattManager gattManager = AppUtils.getCallback();
			if(gattManager.isConnected()){
				gattManager.disconnect();
			}
		}
		// The receiver registered in onCreate is released here; the field is final and set at
		// construction, so it is non-null.
		if (connectionReceiver != null) {
			unregisterReceiver(connectionReceiver);
		}
		// Unregistered only here, so a stage that ends while the screen is off still starts the next.
		DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
	}

}
