/*
 * Runs the main screen after login. It loads the signed-in user from the local database and then
 * branches on a stored have-band flag. Without a band, it settles on a persistent device id, links
 * it to the account on the server, and registers any nearby device ids saved earlier, behind a
 * subscription check that can start a 15-second retry timer. With a band, it sends the saved
 * comma-separated device list or only loads the contact history. Server calls are Volley JSON
 * POSTs whose responses fill the contact list and count, and results from the sync and download
 * screens re-run the sync.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravidor.PreferenceStore;
import com.bravidor.adapter.ContactBandAdapter;
import com.bravidor.common.ActivityHolder;
import com.bravidor.common.AppUtils;
import com.bravidor.common.LoginSession;
import com.bravidor.common.RoundedImageView;
import com.bravidor.model.HistoryModel;
import com.bravidor.model.LoginModel;
import com.bravidor.model.UpdateProfileModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener and billing handler, so the views call onClick and
 * billingHelper calls the handler methods further down.
 */
public class MainActivity extends Activity implements View.OnClickListener, BillingProcessor.IBillingHandler {
	ImageView backImage, bandImage;
	ListView contactList;
	TextView deviceNameText;
	String userId;
	ContactBandAdapter contactAdapter;
	RoundedImageView profileImage;
	Context context;
	/**
	 * Read once in onCreate. It picks the onCreate branch and decides which screens
	 * changeBandButton and syncContactsButton open.
	 */
	private boolean haveBand;
	boolean firstTimeLinked;
	private Button changeBandButton, syncContactsButton, sendReceiveButton,sendLinkButton;
	private RelativeLayout downloadContactLayout;
	/**
	 * Set from the saved comma-separated preference in syncSavedDevices; other methods use their
	 * own local lists of the same name instead.
	 */
	List<String> nearDeviceList;
	private BillingProcessor billingHelper;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	private ProgressDialog progressDialog;
	TextView updateProfileText,listInfoText;
	Button logoutButton;
	DatabaseHelper appSession;
	
	/**
	 * Created only in processNearContacts. onDestroy cancels both the timer and the task inside a
	 * try that swallows any exception.
	 */
	private Timer timer;
    private RetrySyncTask syncTimerTask;
    
    private ActivityHolder activityHolder;
    private NfcAdapter nfcAdapter;

    /**
     * Names already sent to the server by onScanResult, so each name is registered at most once
     * per activity instance.
     */
    private ArrayList<String> discoveredDevices = new ArrayList<>();
    
    
	// Getting all views from Activity
	private void initViews() {
		context = this;
		imageLoader = ImageLoader.getInstance();
		// Shows a placeholder icon while loading, for an empty URI and on failure, caches in
		// memory and on disk, and draws with a corner radius of 20.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_no_img)
				.showImageForEmptyUri(R.drawable.icon_no_img).showImageOnFail(R.drawable.icon_no_img)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();
		profileImage = (RoundedImageView) findViewById(R.id.imgProfileUpdate);
		downloadContactLayout=(RelativeLayout)findViewById(R.id.relDownloadContact);
		deviceNameText = (TextView) findViewById(R.id.tvDeviceName_main);
		backImage = (ImageView) findViewById(R.id.imgBackMain);
		bandImage = (ImageView) findViewById(R.id.img_bandCiecle);

		changeBandButton = (Button) findViewById(R.id.btnchangeBand);
		syncContactsButton = (Button) findViewById(R.id.btnSyncConteacts);
		sendReceiveButton = (Button) findViewById(R.id.btnSendReceiveContactId);
		sendLinkButton = (Button)findViewById(R.id.btnSendLinkConnectApp);
		contactList = (ListView) findViewById(R.id.lvContactband);
		updateProfileText = (TextView) findViewById(R.id.mainScreen_tv_updateProfile);
		listInfoText = (TextView) findViewById(R.id.tv_list_info);
		logoutButton = (Button) findViewById(R.id.btnLogout);
	}

	// Set click events to the Views
	private void setClickListeners() {
		backImage.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		changeBandButton.setOnClickListener(this);
		syncContactsButton.setOnClickListener(this);
		profileImage.setOnClickListener(this);
		updateProfileText.setOnClickListener(this);
		sendReceiveButton.setOnClickListener(this);
		sendLinkButton.setOnClickListener(this);
		downloadContactLayout.setOnClickListener(this);
	}

	

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_screen);

		billingHelper = new BillingProcessor(this, "YOUR_PLAY_LICENSE_KEY", this);
		billingHelper.c();

		// Views must be found before listeners are attached to them.
		initViews();
		setClickListeners();

		bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		
		appSession = ((TapOnApplication)getApplicationContext()).getDatabaseHelper();
		// The login model goes into LoginSession before userId is read and before any request
		// builder runs, because they all take the user id from it.
		LoginModel model = appSession.getUserInfo();
		LoginSession.INSTANCE.setLoginModel(model);
		
		haveBand = AppUtils.getBooleanPreference(context, getString(R.string.haveband));
		userId = LoginSession.INSTANCE.getLoginModel().getData().getUser_id();
		if (!haveBand) {
			changeBandButton.setText(getString(R.string.strAddband));
			syncContactsButton.setText(getString(R.string.strdownloadFromnearybyband));
			syncContactsButton.setBackgroundResource(R.drawable.update_firmware_btn);
			syncContactsButton.setTextColor(Color.parseColor("#ffffff"));

			bandImage.setImageResource(R.drawable.android_phone_img);
			String deviceName = Build.MODEL;
			 deviceNameText.setText(deviceName);
			 
			 firstTimeLinked = AppUtils.getBooleanPreference(context,getString(R.string.firstTimeLink));
			 
			 WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		        wifiMan.getConnectionInfo();
		        // The device id is chosen in this order: the stored login_device_id, then the
		        // secure bluetooth_address setting, then a generated address. Each fallback is
		        // stored, so later launches keep the same id.
		        if(PreferenceStore.getString(this, "login_device_id", "").equals("")){
		        	deviceAddress = Settings.Secure.getString(getContentResolver(),"bluetooth_address");
			        PreferenceStore.putString(this, "login_device_id", deviceAddress);
		        }else{
		        	deviceAddress = PreferenceStore.getString(this, "login_device_id", ""); 
		        }
		        
		        if(deviceAddress==null || deviceAddress.equals("")){
		        	deviceAddress = AppUtils.generateMacAddress();
		        	PreferenceStore.putString(this, "login_device_id", deviceAddress);
		        }
				 
		        // The link and history requests are queued without waiting on each other. The link
		        // response then continues into processNearContacts.
		        linkDevice();
			
			loadHistory();
			
		} else {
			changeBandButton.setVisibility(View.VISIBLE);
			bandImage.setImageResource(R.drawable.help_icon_1);
			syncContactsButton.setBackgroundResource(R.drawable.sync_contact_bg);
			syncContactsButton.setTextColor(Color.parseColor("#FF3D00"));
			syncContactsButton.setTypeface(null, Typeface.BOLD);
			syncContactsButton.setText(getString(R.string.strDownloadContactFromBand));
			// The band path never links the device; it only sends the saved device list or loads
			// the history.
			syncSavedDevices();
		}

		// The profile fetch runs in both branches.
		new FetchProfileTask().execute();
		initNfc();
	}

	private class FetchProfileTask extends
			AsyncTask<Void, Void, Void> {
		/**
		 * Builds the body from the flag string and userid. A JSON exception is swallowed, so at
		 * worst the body is only partly filled.
		 */
		private JSONObject buildProfileRequest() {
			JSONObject request = new JSONObject();

			try {
				request.put("flag",
						getString(R.string.flag_getprofiledetails));
				request.put("userid", userId);
				
			} catch (Exception e) {
			}

			return request;
		}

		private void handleProfileResponse(JSONObject response) {

			// optString returns an empty string for a missing status, and an empty status counts
			// as failure. The comparison ignores case, so "SUCCESS" also passes.
			if (response != null) {
				String status = response.optString("status");
				String msg = response.optString("msg");

				if (!status.equalsIgnoreCase("")
						&& status.equalsIgnoreCase("Success")) {
					Gson gson = new Gson();
					JsonParser parser = new JsonParser();
					JsonElement json = parser.parse(response.toString());
					final UpdateProfileModel model = gson.fromJson(json,
							UpdateProfileModel.class);
					final String photoUrl = model.getData()
							.getProfile_photo();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
						}
					});

				} else {
					AppUtils.showMessageDialog(context, msg);
				}
			}

		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
				JsonObjectRequest profileRequest = new JsonObjectRequest(Request.Method.POST,
						getString(R.string.baseurl)
								+ getString(R.string.wsgetprofiledetailbyid),
						buildProfileRequest(),
						new Response.Listener<JSONObject>() {
							public void onResponse(JSONObject response) {
								handleProfileResponse(response);
							};
						}, new Response.ErrorListener() {
							public void onErrorResponse(VolleyError error) {
								
							};
						});

				// A 60000 ms timeout with one retry. With a multiplier of 1, Volley doubles the
				// timeout for the retry to 120000 ms.
				profileRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
				queue.add(profileRequest);
			} catch (Exception e) {
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(context, "",
					getString(R.string.strpleasewait));
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backImage) {
			finish();
		} else if (v == changeBandButton) {
			if (haveBand) {
				startActivity(new Intent(this, FirmwareUpdateActivity.class));
			} else {
				startActivity(new Intent(this, PairbandActivity.class));
			}
		} else if (v == profileImage) {
			// Clicks on the profile image are ignored
		} else if (v == syncContactsButton) {
			// Request codes 1 and 2 both lead onActivityResult to re-run syncSavedDevices when the
			// result is RESULT_OK.
			if(haveBand){
				startActivityForResult(new Intent(context, SyncActivity.class), 1);
			}else{
				Intent i=new Intent(context,DownloadContactActivity.class);
				i.putExtra(getString(R.string.fromMainPage), getString(R.string.fromMainPage));
				this.startActivityForResult(i,2);
			}
			
		} else if (v == updateProfileText) {
			startActivity(new Intent(this, UpdateProfileActivity.class));
		} else if (v == logoutButton) {
			showLogoutDialog();
		}else if(v==downloadContactLayout){
			startActivity(new Intent(this,DownloadContactActivity.class));
		}else if(v==sendReceiveButton){
			checkSubscriptionAndScan();
		}else if(v==sendLinkButton){
			sendLink(v);
		}
	}

	private void showLogoutDialog() {
		// The dialog cannot be cancelled, so the user has to choose No or Yes.
		new AlertDialog.Builder(context).
		setTitle(R.string.app_name).setMessage(R.string.strLogoutMsg)
				.setCancelable(false)
				.setNegativeButton(R.string.strNo, new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						logout();
					}
				}).show();
	}

	/**
	 * Clears the stored user data, sets the logoinUser and pairing preferences, then opens
	 * LoginActivity. finishAffinity closes every activity in the task, so Back cannot return to
	 * this screen. Nothing happens when appSession is null.
	 */
	private void logout() {
		if (appSession != null) {
			appSession.clearUserData();
			AppUtils.saveBooleanPreference(context, getString(R.string.logoinUser), true);
			AppUtils.saveBooleanPreference(context, getString(R.string.pairing), true);
			startActivity(new Intent(context, LoginActivity.class));
			finishAffinity();
		}
	}

	private JSONObject buildHistoryRequest() {
		JSONObject request = new JSONObject();

		try {
			request.put("flag", getString(R.string.flag_historydiscovery));
			request.put("userid", userId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return request;
	}

	/**
	 * The progress dialog closes on a response, on a Volley error, or when building or queuing
	 * throws. On an error, handleHistoryResponse is not called.
	 */
	private void loadHistory() {
		final ProgressDialog dialog = ProgressDialog.show(MainActivity.this,
				"", getString(R.string.strpleasewait));

		try {
			RequestQueue queue = VolleySingleton.getInstance(MainActivity.this).getRequestQueue();
			JsonObjectRequest historyRequest = new JsonObjectRequest(Request.Method.POST,
					getString(R.string.baseurl) + getString(R.string.wshistorydiscovery),
					buildHistoryRequest(),
					new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject response) {
							if ((dialog != null) && dialog.isShowing()) {
								dialog.dismiss();
							}
							handleHistoryResponse(response);
						};
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							if ((dialog != null) && dialog.isShowing()) {
								dialog.dismiss();
							}
						};
					});

			historyRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
			queue.add(historyRequest);
		} catch (Exception e) {
			e.printStackTrace();
			if ((dialog != null) && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	private void handleHistoryResponse(JSONObject response) {
		if (response != null) {
			String status = response.optString("status");
			String msg = response.optString("msg");

			// A successful response is parsed with Gson into HistoryModel, and its data list backs
			// a new adapter each time. For example, 3 entries give the you_have text, then 3, then
			// the plural contacts text. An empty or null list leaves listInfoText unchanged.
			if (!status.equalsIgnoreCase("") && status.equalsIgnoreCase("Success")) {
				Gson gson = new Gson();
				JsonParser parser = new JsonParser();
				JsonElement json = parser.parse(response.toString());
				HistoryModel model = gson.fromJson(json, HistoryModel.class);
				ArrayList historyList = model.getData();
				contactAdapter = new ContactBandAdapter(this, historyList);
				contactList.setAdapter(contactAdapter);
				if(historyList!=null && historyList.size()>0){
					if(historyList.size()==1){
						listInfoText.setText(getString(R.string.you_have)+historyList.size()+getString(R.string.contact));
					}
					else{
						listInfoText.setText(getString(R.string.you_have)+historyList.size()+getString(R.string.contacts));
					}
				}
			} else {
				AppUtils.showMessageDialog(this, msg);
			}
		}
	}

	/**
	 * The count text is chosen by count. Zero shows the no-contacts note, 1 uses the singular
	 * contact string, and any other value such as 5 uses the plural.
	 */
	public void updateContactCount(int count){
		if(count==0){
			listInfoText.setText(getString(R.string.you_dont_have_contact_note));
		}else if(count==1){
			listInfoText.setText(getString(R.string.you_have)+count+getString(R.string.contact));
		}
		else{
			listInfoText.setText(getString(R.string.you_have)+count+getString(R.string.contacts));
		}
	}
	
	/**
	 * Builds flag, userid, device_id and an empty location. A null or empty list gives an empty
	 * device_id array. For example, two ids give an array with those two strings in list order.
	 */
	private JSONObject buildRegisterDiscoveryRequest(List<String> nearDeviceList) {
		JSONObject request = new JSONObject();

		try {
			request.put("flag", getString(R.string.flag_registerdiscovery));
			request.put("userid", LoginSession.INSTANCE.getLoginModel().getData().getUser_id());
			JSONArray deviceidArray = new JSONArray();
			if(nearDeviceList!=null && nearDeviceList.size()>0){
				for (int i = 0; i < nearDeviceList.size(); i++) {
					deviceidArray.put(nearDeviceList.get(i));
				}
			}
			
			request.put("device_id",deviceidArray);
			request.put("location", "");

		} catch (Exception e) {
		}

		return request;
	}

	/**
	 * Shows a blocking progress dialog and POSTs the device ids. Only a response, not an error,
	 * reaches handleRegisterResponse.
	 */
	private void registerDiscoveryUsers(List<String> nearDeviceList) {
		final ProgressDialog dialog = ProgressDialog.show(context, "",
				getString(R.string.strpleasewait));

		try {
			RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
			JsonObjectRequest registerRequest = new JsonObjectRequest(Request.Method.POST,
					getString(R.string.baseurl) + getString(R.string.wsregisterdiscoveryuser),
					buildRegisterDiscoveryRequest(nearDeviceList),
					new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject response) {
							if ((dialog != null) && dialog.isShowing()) {
								dialog.dismiss();
							}
							handleRegisterResponse(response);
						};
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							if ((dialog != null) && dialog.isShowing()) {
								dialog.dismiss();
							}
							
						};
					});

			registerRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
			queue.add(registerRequest);
		} catch (Exception e) {
			if ((dialog != null) && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	private void handleRegisterResponse(JSONObject response) {
		if (response != null) {
			String msg = response.optString("msg");
			String status = response.optString("status");

			// On success, the saved CSV preference and near_contact_list are both emptied, so
			// syncSavedDevices, processNearContacts and RetrySyncTask find nothing left to send.
			if (!status.equalsIgnoreCase("")
					&& status.equalsIgnoreCase("success")) {
				AppUtils.saveStringPreference(context,
						getString(R.string.csvDeviceMac), "");
				PreferenceStore.putStringList(context, "near_contact_list", new ArrayList<String>());
				if (!AppUtils.isNetworkAvailable(context)) {
					AppUtils.showMessageDialog(context,
							"Please check your internet connection");
				} else {
					loadHistory();
				}
			} else {
				// On failure the server message is shown, and the history is still reloaded when
				// the network is up. Offline, a second dialog follows the message.
				AppUtils.showMessageDialog(context, msg);
				if (!AppUtils.isNetworkAvailable(context)) {
					AppUtils.showMessageDialog(context,
							"Please check your internet connection");
				} else {
					loadHistory();
				}
			}
		}

	}

	/**
	 * Set in onCreate on the no-band path and sent as device_id by buildLinkDeviceRequest.
	 */
	String deviceAddress = "";
	
	private JSONObject buildLinkDeviceRequest() {
		JSONObject request = new JSONObject();
		try {
			request.put("flag", getString(R.string.flag_linkdevice));
			request.put("userid", LoginSession.INSTANCE.getLoginModel().getData().getUser_id());
			request.put("device_id", deviceAddress);
		} catch (Exception e) {
		}

		return request;
	}

	/**
	 * The request body uses deviceAddress, so onCreate must set it before calling this.
	 */
	private void linkDevice() {
		final ProgressDialog dialog = ProgressDialog.show(MainActivity.this, "",getString(R.string.strpleasewait));

		try {
			RequestQueue queue = VolleySingleton.getInstance(MainActivity.this).getRequestQueue();
			JsonObjectRequest linkRequest = new JsonObjectRequest(Request.Method.POST,
					getString(R.string.baseurl) + getString(R.string.wslinkdevice),
					buildLinkDeviceRequest(),
					new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject response) {
							if ((dialog != null) && dialog.isShowing()) {
								dialog.dismiss();
							}
							handleLinkDeviceResponse(response);
							// This runs after any response, whatever its status. A Volley error or
							// an exception while queuing skips processNearContacts.
							processNearContacts();
						};
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							if ((dialog != null) && dialog.isShowing()) {
								dialog.dismiss();
							}

						};
					});

			linkRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
			queue.add(linkRequest);
		} catch (Exception e) {
			if ((dialog != null) && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
	
	private void handleLinkDeviceResponse(JSONObject response) {
		if (response != null) {
			String msg = response.optString("msg");
			String status = response.optString("status");

			if (!status.equalsIgnoreCase("") && status.equalsIgnoreCase("success")) {
				// A successful link sets firstTimeLink to false.
				AppUtils.saveBooleanPreference(context, getString(R.string.firstTimeLink), false);
			} else {
				AppUtils.showMessageDialog(context, msg);
			}
		}

	}

	private void syncSavedDevices() {
		String csvDevices;

		// Device ids saved as one comma-separated string under csvDeviceMac.
		csvDevices = AppUtils.getStringPreference(context, getString(R.string.csvDeviceMac));

		// Request server for getting contact list.
		if (csvDevices != null && csvDevices.length() > 0) {
			// For example, "AA,BB" becomes the list [AA, BB] and is sent in one registration
			// request.
			nearDeviceList = new ArrayList<String>(Arrays.asList(csvDevices.split(",")));
			if (!AppUtils.isNetworkAvailable(context)) {
				AppUtils.showMessageDialog(context, "Please check your internet connection");
			} else {
				registerDiscoveryUsers(nearDeviceList);
			}
		} else {
			// With no saved devices, only the history is fetched when the network is available.
			if (!AppUtils.isNetworkAvailable(context)) {
				AppUtils.showMessageDialog(context, "Please check your internet connection");
			} else {
				loadHistory();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 1 and 2 come from the sync and download screens. Code 4 comes from the NFC
		// settings screens opened by sendLink. Code 3, the Bluetooth enable prompt, has no case,
		// so returning from it starts nothing.
		switch (requestCode) {
		case 2:
			if(resultCode==RESULT_OK){
				syncSavedDevices();
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				syncSavedDevices();
			}
			break;
		case 4:
			if(resultCode==RESULT_OK){
	        	startActivity(new Intent(this,NFCActivity.class));
	        }
			break;
		
		}
	}

	private BluetoothLeAdvertiser advertiser;
	@Override
	protected void onDestroy() {
		try {
			if ((advertiser != null)) {
				advertiser.stopAdvertising(advertiseCallback);
			}
		} catch (Exception e) {}

		try {
			 
			 timer.cancel();
			 syncTimerTask.cancel();
        } catch (Exception e) {}

		super.onDestroy();
	}
	

	public final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
		@Override
		public void onStartFailure(int errorCode) {
			super.onStartFailure(errorCode);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// errorCode is read inside the Runnable, so it must stay effectively final.
					switch (errorCode) {
		            case ADVERTISE_FAILED_ALREADY_STARTED:
		            	
		                break;
		            case ADVERTISE_FAILED_DATA_TOO_LARGE:
		            	
		                break;
		            case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
		            	
		                break;
		            case ADVERTISE_FAILED_INTERNAL_ERROR:
		            	
		                break;
		            case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
		            	
		                break;
		        }

				}
			});
		}

		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			super.onStartSuccess(settingsInEffect);
			
		}
	};
	
	public final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {

		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattCharacteristic characteristic) {}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
				BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

			
		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
				boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {}

		@Override
		public void onNotificationSent(BluetoothDevice device, int status) {
			super.onNotificationSent(device, status);
			
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {}
	};

	private ScanCallback scanCallback = new ScanCallback() {

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e("BLE", "Discovery onScanFailed: " + errorCode);
			super.onScanFailed(errorCode);
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			// Results with no device or an empty address are ignored.
			if (result != null && result.getDevice() != null && !TextUtils.isEmpty(result.getDevice().getAddress())) {
				String deviceName;
				// The name comes from the scan record first and then from the device. If neither
				// has one, the result is skipped.
				if (result.getScanRecord().getDeviceName() != null
						&& !TextUtils.isEmpty(result.getScanRecord().getDeviceName())) {
					deviceName = result.getScanRecord().getDeviceName();
				} else {
					if (result.getDevice().getName() == null || TextUtils.isEmpty(result.getDevice().getName())) {
						return;
					}
					deviceName = result.getDevice().getName();
				}
				// Only 17-character names (the length of a MAC address string) are registered
				if (deviceName.length() == 17 && !discoveredDevices.contains(result.getDevice().getName())) {
					// The dedup check and the request both use the device's own name, not the name
					// taken from the scan record.
					discoveredDevices.add(result.getDevice().getName());
					ArrayList<String> devices = new ArrayList<>();
					devices.add(result.getDevice().getName());
					registerDiscoveryUsers(devices);
				}
			}
		}
	};

	    boolean appQuitting=false;
	    
	    
	    private Handler handler = new Handler();
		@Override
		public void a() {
			

		}

		@Override
		public void b() {
			

		}
		@Override
		public void onProductPurchased(String productId, TransactionDetails details) {
			
			
		}

		@Override
		public void onBillingError(int errorCode, Throwable error) {
		}

	
		@Override
		protected void onResume() {
			// Returning from the scan screen, marked by a stored flag, reloads the history. A
			// from_Download_Contact value of 1 re-runs the device sync. Neither flag is changed
			// here.
			if(AppUtils.getBooleanPreference(this, getString(R.string.fromScanDEviceActivity))){
				loadHistory();
			}
			
			if(PreferenceStore.getInt(this, "from_Download_Contact", 0) == 1){
				syncSavedDevices();
			}
			super.onResume();
			
			
		}
		
		/**
		 * Gates the scan screen on the result of billingHelper.d for the monthly product. A null
		 * result, or an exception while reading its nested fields, goes to billingHelper.a
		 * instead.
		 */
		private void checkSubscriptionAndScan(){
			if (!BillingProcessor.isIabServiceAvailable(this)) {
				AppUtils.showMessageDialog(context, "n-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
				finish();
			}

			billingHelper.e();
			TransactionDetails subscription = billingHelper.d("com.bravidor.dating.monthly.subscribe");

			if(subscription!=null){
				try {
					if (subscription.e.c.h ) {
						// Elapsed milliseconds are turned into whole days by integer division. For
						// example, 2,592,000,000 ms gives 30, which reaches the limit, while
						// 2,591,999,999 ms gives 29 and lets the scan go ahead.
						long diff = System.currentTimeMillis() - billingHelper.d("com.bravidor.dating.monthly.subscribe").e.c.d.getTime();
						long day = (diff / 1000 / 60 / 60 / 24);

						if (day >= 30) {
							billingHelper.a(this, "com.bravidor.dating.monthly.subscribe");
						} else {
							// When Bluetooth is off, the system enable prompt is shown instead of
							// the scan screen, and the user has to tap the button again
							// afterwards.
							if (!((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
								int REQUEST_ENABLE_BT = 3;
								Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
							} else {
								startActivity(new Intent(this, ScanDeviceActivity.class));
							}
						}
					}else{
						if (!((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
							int REQUEST_ENABLE_BT = 3;
							Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
						} else {
							startActivity(new Intent(this, ScanDeviceActivity.class));
						}
					}
				} catch (Exception ex) {
					billingHelper.a(this, "com.bravidor.dating.monthly.subscribe");
				}
			}else{
				billingHelper.a(this, "com.bravidor.dating.monthly.subscribe");
			}
		}
		
		/**
		 * The send-link button is shown only when the device reports the NFC feature and runs API
		 * 16 or later. sendLink is reachable only through that button.
		 */
		private void initNfc(){
			activityHolder = new ActivityHolder(this);
			nfcAdapter = NfcAdapter.getDefaultAdapter(context);
			
			if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC) && Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
	        	sendLinkButton.setVisibility(View.VISIBLE);
	        }
			
		}
		
		
		/**
		 * First NFC itself must be on, then NDEF push, and only then does NFCActivity open. Each
		 * settings screen returns with code 4, and a RESULT_OK there also opens NFCActivity.
		 */
		public void sendLink(View view){
	        if (!nfcAdapter.isEnabled()) {
	            startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS),4);
	        } else if (!nfcAdapter.isNdefPushEnabled()) {
	            startActivityForResult(new Intent(Settings.ACTION_NFCSHARING_SETTINGS),4);
	        } else {
	        	 startActivity(new Intent(this,NFCActivity.class));
	        }
	        
	    }
		
		private void processNearContacts(){
			List<String> near_device_list = PreferenceStore.getStringList(this, "near_contact_list");
		// With an empty saved list nothing happens, and no billing check runs.
		if(near_device_list.size()>0){
			if (!BillingProcessor.isIabServiceAvailable(this)) {
				AppUtils.showMessageDialog(context, "n-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
				finish();
			}

			billingHelper.e();
			TransactionDetails subscription = billingHelper.d("com.bravidor.dating.monthly.subscribe");
			
			if(subscription!=null){
				try {
					if (subscription.e.c.h ) {
						long diff = System.currentTimeMillis() - billingHelper.d("com.bravidor.dating.monthly.subscribe").e.c.d.getTime();
						long day = (diff / 1000 / 60 / 60 / 24);

						if (day >= 30) {
							billingHelper.a(this, "com.bravidor.dating.monthly.subscribe");
						} else {
							// The same 30-day rule as in checkSubscriptionAndScan decides whether
							// the saved ids are sent now.
							registerDiscoveryUsers(near_device_list);
						}
					}else{
						registerDiscoveryUsers(near_device_list);
					}
				} catch (Exception ex) {
					billingHelper.a(this, "com.bravidor.dating.monthly.subscribe");
					
					
			        // On an exception or a null result, a retry task starts 500 ms later and then
			        // repeats every 15 seconds. Each call creates a new Timer and replaces the
			        // fields, and onDestroy cancels only the latest one.
			        timer = new Timer();
			        syncTimerTask = new RetrySyncTask();
			        timer.schedule(syncTimerTask, 500, 15 * 1000);
				}
			}else{
				billingHelper.a(this, "com.bravidor.dating.monthly.subscribe");
				
			        timer = new Timer();
			        syncTimerTask = new RetrySyncTask();
			        timer.schedule(syncTimerTask, 500, 15 * 1000);
			}
			
			}
		}
		
		
		/**
		 * Runs on the Timer thread and moves its work to the UI thread, because
		 * registerDiscoveryUsers shows a dialog. Each tick re-reads near_contact_list. It
		 * registers only when the result is non-null and either the nested h flag is false or
		 * fewer than 30 whole days have passed. A null result or any exception skips that tick.
		 */
		private class RetrySyncTask extends TimerTask {

			@Override
			public void run() {
				MainActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						List<String> nearDeviceList = PreferenceStore.getStringList(MainActivity.this, "near_contact_list");
						try {
							// Once a registration succeeds, handleRegisterResponse empties this
							// list, so later ticks do nothing until the timer is cancelled.
							if (nearDeviceList.size() > 0) {
								billingHelper.e();
								TransactionDetails subscription = billingHelper.d("com.bravidor.dating.monthly.subscribe");

								if (subscription != null) {
									if (!subscription.e.c.h || (System.currentTimeMillis() - subscription.e.c.d.getTime()) / 1000 / 60 / 60 / 24 < 30) {
										registerDiscoveryUsers(nearDeviceList);
									}
								}
							}
						} catch (Exception ex) {

						}

					}
				});

			}

		}
	

}
