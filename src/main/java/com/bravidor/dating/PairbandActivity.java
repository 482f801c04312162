/*
 * Scans for nearby bands over Bluetooth LE, lists each newly seen one, and drives the pairing
 * handshake through broadcasts from the GATT layer. The handshake runs as a chain: a descriptor
 * write triggers sendUserInfo, a registered reply triggers the link-device web call, a success
 * status triggers sendUtcTime, and the time acknowledgement shows the final dialog that opens
 * MainActivity. A band that reports an existing registration instead raises showConnectDialog, and
 * a reported user id leads to unregisterUser, whose confirmation sends the user info again. Every
 * step shares the GattManager from AppUtils.getCallback() and the user held in LoginSession, and
 * bandReceiver only hears events between onResume and onPause.
 */
package com.bravidor.dating;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravidor.adapter.PairBandAdapter;
import com.bravidor.common.AppUtils;
import com.bravidor.common.BleScanner;
import com.bravidor.common.CommandPacketBuilder;
import com.bravidor.common.GattManager;
import com.bravidor.common.LoginSession;
import com.bravidor.common.ScanDevice;
import com.bravidor.common.ScanListener;
import com.bravidor.model.LoginModel;
import com.bravidor.model.ScanDataModel;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

public class PairbandActivity extends FragmentActivity implements OnClickListener,
		ScanListener {

	/**
	 * Fetched in onCreate and fetched again when the enable-Bluetooth request returns, before
	 * startScan reads isEnabled on it.
	 */
	private BluetoothAdapter bluetoothAdapter;

	/*
	 * Layout variables
	 */
	TextView foundText;
	ListView bandListView;
	RelativeLayout clickHereLayout;
	ImageView nextButton, previousButton, backButton;

	/*
	 * Adapters
	 */
	PairBandAdapter listAdapter;
	ViewPager viewPager;
	HelpPagerAdapter pagerAdapter;

	/*
	 * BLE Scanner
	 */
	BleScanner bleScanner;

	/**
	 * Set to the activity in bindViews so that listeners and callbacks can show dialogs without
	 * capturing an inner-class "this".
	 */
	Context activityContext;

	private boolean connected;

	/*
	 * List to keep track of the found devices macs
	 */
	private ArrayList<String> foundMacs = new ArrayList<>();

	String className = getClass().getSimpleName();

	/**
	 * findViewById only works after setContentView, so onCreate must call this after inflating the
	 * layout.
	 */
	private void bindViews() {
		activityContext = this;
		foundText = (TextView) findViewById(R.id.tvFoundband);
		nextButton = (ImageView) findViewById(R.id.imgNext);
		previousButton = (ImageView) findViewById(R.id.imgPrevious);
		backButton = (ImageView) findViewById(R.id.imgBackPairband);
		bandListView = (ListView) findViewById(R.id.lvPairBand);
		clickHereLayout = (RelativeLayout) findViewById(R.id.paireband_relEnd_clickHere);
	}

	/**
	 * All four views share one listener, and onClick tells them apart by comparing view
	 * references.
	 */
	private void setClickListeners() {
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		clickHereLayout.setOnClickListener(this);
	}

	/**
	 * The dialog cannot be cancelled, so the user must answer it. Yes sends command 3 to the band
	 * with the reformatted MAC, and No only shows the use-without-band message, leaving the band
	 * unpaired.
	 */
	private void showConnectDialog(final Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dailog_connect_band);
		dialog.setCancelable(false);
		dialog.show();
		TextView yesText = (TextView) dialog
				.findViewById(R.id.dailog_connect_txt_yes);
		TextView noText = (TextView) dialog
				.findViewById(R.id.dailog_connect_txt_no);
		yesText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// If no GattManager is registered, the tap closes the dialog and sends nothing.
				if (AppUtils.getCallback() != null) {
					GattManager gattManager = AppUtils.getCallback();
					String macAddress = gattManager.getAddress();
					macAddress = reformatMacAddress(macAddress);
					macAddress = macAddress.replace(":", "");
					CommandPacketBuilder commandPacketBuilder = new CommandPacketBuilder();
					byte[] commandPacket = commandPacketBuilder.buildPacket(3,
							macAddress, "", 0);
					gattManager.writeCommand(commandPacket);
				}
			}
		});
		noText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AppUtils.showMessageDialog(context,
						getString(R.string.strUserAppwithoutBand));
			}
		});
	}

	/**
	 * Sends command 2 carrying the user id the band reported; the band's
	 * ACTION_DEVICE_UNREGISTERED reply then makes bandReceiver call sendUserInfo.
	 */
	private void unregisterUser(String userId) {
		if (AppUtils.getCallback() != null) {
			GattManager gattManager = AppUtils.getCallback();
			CommandPacketBuilder commandPacketBuilder = new CommandPacketBuilder();
			byte[] commandPacket = commandPacketBuilder.buildPacket(2,
					userId, "", 0);
			gattManager.writeCommand(commandPacket);
		}
	}

	/**
	 * A null response is ignored. Only a status equal to "success", in any letter case, moves on
	 * to the time sync; any other status shows the server's msg text.
	 */
	private void handleLinkResponse(JSONObject response) {
		if (response != null) {
			String msg = response.optString("msg");
			String status = response.optString("status");
			if (!status.equalsIgnoreCase("")
					&& status.equalsIgnoreCase("success")) {
				sendUtcTime();
			} else {
				AppUtils.showMessageDialog(activityContext, msg);

			}

		}
	}

	/**
	 * Swaps the first eight characters with everything after the ninth. For example,
	 * "AA:BB:CC:DD:EE:FF" becomes "DD:EE:FF:AA:BB:CC", and the callers then strip the colons to
	 * get "DDEEFFAABBCC". An input shorter than nine characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private String reformatMacAddress(String current) {
		String macFirstPart = current.substring(0, 8);
		String macSecondPart = current.substring(9, current.length());
		String reFormattedAddress = macSecondPart + ":" + macFirstPart;
		return reFormattedAddress;
	}

	/**
	 * Final step of a successful pairing. OK records that the user has a band, clears the pairing
	 * flags, and opens MainActivity with the logged-in user id.
	 */
	private void showBandRegisteredDialog(final Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dailog_band_registered);
		dialog.setCancelable(false);
		dialog.show();
		TextView okayText = (TextView) dialog
				.findViewById(R.id.dailog_bandRegi_txt_ok);
		okayText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("user_id", LoginSession.INSTANCE.getLoginModel()
								.getData().getUser_id());
				AppUtils.saveBooleanPreference(context,
						getString(R.string.haveband), true);
				AppUtils.saveBooleanPreference(context,
						getString(R.string.pairing), false);
				AppUtils.saveBooleanPreference(context,
						getString(R.string.fromScanDEviceActivity), false);
				startActivity(intent);
				// Closes this activity and every activity below it in the task, so Back from
				// MainActivity cannot return to pairing.
				finishAffinity();
			}
		});
	}

	/**
	 * Command 1 carries the reformatted, colon-free MAC plus the logged-in user id. It runs after
	 * a descriptor write and again after the band confirms an unregister.
	 */
	private void sendUserInfo() {
		if (AppUtils.getCallback() != null) {
			GattManager gattManager = AppUtils.getCallback();
			String macAddress = gattManager.getAddress();
			macAddress = reformatMacAddress(macAddress);
			macAddress = macAddress.replace(":", "");
			CommandPacketBuilder commandPacketBuilder = new CommandPacketBuilder();
			byte[] commandPacket = commandPacketBuilder.buildPacket(1,
					macAddress, LoginSession.INSTANCE.getLoginModel().getData()
							.getUser_id(), 0);
			gattManager.writeCommand(commandPacket);
		}
	}

	/**
	 * Sends the current local wall-clock time as a seconds count, so the band can show local time
	 * without knowing the zone. A ParseException skips the write silently, and then the success
	 * broadcast never arrives.
	 */
	private void sendUtcTime() {
		if (AppUtils.getCallback() != null) {
			GattManager gattManager = AppUtils.getCallback();
			CommandPacketBuilder commandPacketBuilder = new CommandPacketBuilder();
			String userId = LoginSession.INSTANCE.getLoginModel().getData().getUser_id();
			long utcSeconds = System.currentTimeMillis() / 1000;
			Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat localFormat = new SimpleDateFormat(
					"dd:MM:yy HH:mm:ss");
			SimpleDateFormat gmtFormat = new SimpleDateFormat(
					"dd:MM:yy HH:mm:ss");
			gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			String timeStampString = gmtFormat.format(currentTimestamp);
			try {
				// Reading the GMT text as local time shifts it by the zone offset. With a UTC+1
				// zone and 12:00 GMT, the text "12:00" parses as 11:00 UTC, which is utcSeconds -
				// 3600. The difference is 3600, so timeToSend is utcSeconds + 3600.
				long gmtReadAsLocalSeconds = localFormat.parse(timeStampString)
						.getTime() / 1000;
				long timeToSend = utcSeconds
						+ (utcSeconds - gmtReadAsLocalSeconds);
				byte[] commandPacket = commandPacketBuilder.buildPacket(6,
						userId, "", timeToSend);
				gattManager.writeCommand(commandPacket);
			} catch (ParseException e) {
			}
		}
	}

	/**
	 * device_id is the raw address from GattManager, not the reformatted one, and it is left out
	 * when no GattManager exists. Any exception is swallowed, so the request can go out with only
	 * part of the fields.
	 */
	private JSONObject buildLinkDeviceJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("flag", getString(R.string.flag_linkdevice));
			jsonObject.put("userid", LoginSession.INSTANCE.getLoginModel()
					.getData().getUser_id());
			if (AppUtils.getCallback() != null) {
				GattManager gattManager = AppUtils.getCallback();
				jsonObject.put("device_id", gattManager.getAddress());
			}
		} catch (Exception exception) {
		}
		return jsonObject;
	}

	/**
	 * The progress dialog is dismissed on success, on a Volley error, and when building the
	 * request throws. Only a success response goes on to handleLinkResponse.
	 */
	private void requestLinkDevice() {
		final ProgressDialog progressDialog = ProgressDialog.show(
				PairbandActivity.this, "",
				getString(R.string.strpleasewait));
		try {
			RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(
					Method.POST,
					getString(R.string.baseurl)
							+ getString(R.string.wslinkdevice),
					buildLinkDeviceJson(), new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if (progressDialog != null
									&& progressDialog.isShowing())
								progressDialog.dismiss();
							handleLinkResponse(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (progressDialog != null
									&& progressDialog.isShowing())
								progressDialog.dismiss();
							AppUtils.showMessageDialog(activityContext,
									"Please check your internet connection");
						}
					});
			// Volley's timeout is 60 seconds, with one retry and no backoff growth, so a dead
			// server can hold the dialog for about two minutes.
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
			requestQueue.add(jsObjRequest);
		} catch (Exception exception) {
			if (progressDialog != null
					&& progressDialog.isShowing())
				progressDialog.dismiss();
		}

	}

	/**
	 * Handles the GATT layer's broadcasts, advancing or ending the pairing chain one event at a
	 * time.
	 */
	private final BroadcastReceiver bandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.bravidor.common.ACTION_DEVICE_CONNECTED".equals(action)) {
				connected = true;
			} else if ("com.bravidor.common.ACTION_GATT_CONNECTING".equals(action)) {
				connected = false;
			} else if ("com.bravidor.common.ACTION_CONNECT_FAIL".equals(action)) {
				connected = false;
			} else if ("com.bravidor.common.ACTION_DEVICE_DISCONNECTED".equals(action)) {
				Toast.makeText(context, "Device disconnected",
						Toast.LENGTH_SHORT).show();

				if (listAdapter != null) {
					listAdapter.dismissProgress();
				}

			} else if ("com.bravidor.common.ACTION_DESCRIPTOR_WRITE".equals(action)) {
				// Once notifications are set up on the band, the activity starts the handshake by
				// sending the user info.
				sendUserInfo();
			} else if ("com.bravidor.common.ACTION_DEVICE_ALREADY_REGISTER".equals(action)) {
				if (listAdapter != null) {
					listAdapter.dismissProgress();
				}
				if (AppUtils.getCallback() != null) {
					GattManager gattManager = AppUtils.getCallback();
					gattManager.readBattery();
					gattManager.readModelNumber();
					AppUtils.saveStringPreference(context,
							getString(R.string.macaddress),
							gattManager.getAddress());
				}
				// The battery and model-number reads go out and the MAC is saved before the user
				// chooses, so both answers find the address stored.
				showConnectDialog(context);
			} else if ("com.bravidor.common.ACTION_DEVICE_REGISTERED".equals(action)) {
				if (listAdapter != null) {
					listAdapter.dismissProgress();
				}
				if (AppUtils.getCallback() != null) {
					GattManager gattManager = AppUtils.getCallback();
					gattManager.readBattery();
					AppUtils.saveStringPreference(context,
							getString(R.string.macaddress),
							gattManager.getAddress());
				}
				// The band has accepted the user, but pairing completes only after the server
				// links the device, so with no network the chain stops here.
				if (!AppUtils.isNetworkAvailable(context)) {
					AppUtils.showMessageDialog(context,
							"Please check your internet connection");
				} else {
					requestLinkDevice();
				}
			} else if ("com.bravidor.common.ACTION_DEVICE_UNREGISTERED".equals(action)) {
				// After the old registration is cleared, the same user-info command is sent again
				// to register this user.
				sendUserInfo();
			} else if ("com.bravidor.common.ACTION_DEVICE_ERROR".equals(action)) {
				if (listAdapter != null) {
					listAdapter.dismissProgress();
				}
				Toast.makeText(
						context,
						intent.getExtras().getString(
								context.getString(R.string.message)),
						Toast.LENGTH_LONG).show();

			} else if ("com.bravidor.common.ACTION_GET_REGISTER_USERID".equals(action)) {
				// The band reports the user id already stored on it, which is needed to build the
				// unregister command.
				String userId = intent.getExtras().getString(
						context.getString(R.string.message));
				unregisterUser(userId);
			} else if ("com.bravidor.common.ACTION_SET_UTCTIMME_SUCCESS".equals(action)) {
				showBandRegisteredDialog(context);
			}
		}
	};

	@Override
	public void onDeviceFound(BluetoothDevice device) {

	}

	@Override
	public void onScanDataUpdated(final ScanDataModel scanData) {

		// Scan results arrive from the scanner. List, adapter and TextView changes must happen on
		// the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// This if condition will make sure that from the scanListener
				// response, only new device address are moved forward.

				if (foundMacs == null
						|| !foundMacs.contains(scanData.getDeviceMacaddress())) {

					foundMacs.add(scanData.getDeviceMacaddress());

					// foundMacs holds each address once, so a band that advertises repeatedly
					// appears only once, and the count shown equals the number of distinct bands.
					listAdapter.addBand(new ScanDevice(scanData));
					foundText.setText("FOUND "
							+ ("(" + foundMacs.size() + ")")
							+ " TAP-ON BAND. TAP PAIR TO START");

				}

			}

		});
	}

	/**
	 * If Bluetooth is off, asks the user to enable it. The answer comes back to onActivityResult
	 * under request code 1001, which retries this method.
	 */
	public void startScan() {
		if (bluetoothAdapter.isEnabled()) {
			bleScanner = new BleScanner(this);
		} else {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1001);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1001:
			// The adapter is fetched again, and a scan starts only if the user agreed; a refusal
			// leaves the screen without a scanner.
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (resultCode == RESULT_OK) {
				startScan();
			}
			break;
		// After the user returns from location settings, a scan starts only when the GPS provider
		// and AppUtils.isLocationEnabled both allow it. Otherwise any stale location dialog is
		// closed and a new one is shown.
		case 1002:

			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (AppUtils.isLocationEnabled(this)) {
					startScan();
				}
				if (AppUtils.locationDialog != null
						&& AppUtils.locationDialog.isShowing()) {
					AppUtils.locationDialog.dismiss();
				}
			} else {
				if (AppUtils.locationDialog != null
						&& AppUtils.locationDialog.isShowing()) {
					AppUtils.locationDialog.dismiss();
				}
				AppUtils.showLocationServiceDialog(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == nextButton) {
			// ViewPager clamps the index to its page range, so pressing next on the last page or
			// previous on the first does nothing.
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
		} else if (v == previousButton) {
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		} else if (v == clickHereLayout) {
			// Skips pairing. The haveband flag is saved as false so the rest of the app runs
			// without a band, and finishAffinity clears the task.
			Intent intent = new Intent(activityContext, MainActivity.class);
			intent.putExtra("user_id", LoginSession.INSTANCE.getLoginModel()
							.getData().getUser_id());
			startActivity(intent);
			AppUtils.saveBooleanPreference(activityContext,
					getString(R.string.haveband), false);
			AppUtils.saveBooleanPreference(activityContext,
					getString(R.string.pairing), false);
			AppUtils.saveBooleanPreference(activityContext,
					getString(R.string.fromScanDEviceActivity), false);
			finishAffinity();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pairband_screen);
		bindViews();
		setClickListeners();
		// The stored user is loaded into LoginSession before any command, dialog or web request
		// reads the user id from it.
		LoginModel loginModel = ((TapOnApplication) getApplicationContext())
				.getDatabaseHelper().getUserInfo();
		LoginSession.INSTANCE.setLoginModel(loginModel);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// On Android 6.0 and later, scanning waits until location is enabled; earlier versions
		// scan at once.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.M) {
			if (AppUtils.isLocationEnabled(PairbandActivity.this)) {
				startScan();
			}
		} else {
			startScan();
		}
		pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		listAdapter = new PairBandAdapter(this);
		bandListView.setAdapter(listAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving this screen stops scanning and drops any open GATT connection, including one
		// that has just finished pairing.
		if (bleScanner != null) {
			bleScanner.stopScan();
		}
		if (AppUtils.getCallback() != null) {
			GattManager gattManager = AppUtils.getCallback();
			if (gattManager.isConnected()) {
				gattManager.disconnect();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so broadcasts that arrive while the activity
		// is paused are lost.
		unregisterReceiver(bandReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// From Android 13, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from
		// within the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(bandReceiver, AppUtils.buildDeviceIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(bandReceiver, AppUtils.buildDeviceIntentFilter());
		}
	}

}
