/*
 * Connects to the user's saved band over Bluetooth LE, tells it to sync, and once the band reports
 * its data has been read, registers the discovered devices with the server. onCreate loads the
 * stored user into LoginSession and starts a BLE scan when Bluetooth is on and, from Android M
 * onward, location is enabled. Each new scan result whose MAC matches the saved address gets a
 * GATT connection. Progress arrives as broadcasts handled by statusReceiver, which is registered
 * only while the activity is resumed: a descriptor write sends the sync command, and a read-finish
 * broadcast starts the discovery upload, whose success closes the activity with RESULT_OK.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravidor.common.AppUtils;
import com.bravidor.common.BleScanner;
import com.bravidor.common.CommandPacketBuilder;
import com.bravidor.common.GattManager;
import com.bravidor.common.LoginSession;
import com.bravidor.common.ScanListener;
import com.bravidor.model.LoginModel;
import com.bravidor.model.ScanDataModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncActivity extends Activity implements View.OnClickListener, ScanListener{

    ImageView imgBack,imgDownArrow,imgBox;
    TextView statusText,subStatusText;
    BleScanner scanner;
    /**
     * MAC address read from preferences; scan results are compared to it ignoring case.
     */
    String macAddress;
    Context context;
    private boolean connected;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * MACs already handled this session, so each device gets at most one connection attempt.
     */
    private ArrayList<String> foundMacs = new ArrayList<>();
    String tag = getClass().getSimpleName();
    GattManager connection = null;

    private void bindViews(){
        context =  this;
        imgBack =  (ImageView) findViewById(R.id.imgBacksync);
        imgDownArrow = (ImageView) findViewById(R.id.imgDownArrow);
        imgBox=  (ImageView) findViewById(R.id.imgBox);
        statusText = (TextView) findViewById(R.id.tv11);
        subStatusText = (TextView) findViewById(R.id.tv22);
    }
    private void setClickListeners(){
        imgBack.setOnClickListener(this);
        imgDownArrow.setOnClickListener(this);
        imgBox.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sync_screen);
        bindViews();
        setClickListeners();
        // Reloads the saved user into the session, because sendSyncCommand and buildDiscoveryJson
        // read the user id from LoginSession.
        LoginModel loginModel = ((TapOnApplication) getApplicationContext()).getDatabaseHelper().getUserInfo();
        LoginSession.INSTANCE.setLoginModel(loginModel);
        macAddress = AppUtils.getStringPreference(context, getString(R.string.macaddress));
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Build.VERSION.SDK is the API level as a string and is parsed here to compare with M (API
        // 23); from M onward BLE scan results need location services enabled.
        int currentapiVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
            if (AppUtils.isLocationEnabled(SyncActivity.this)) {
                startScan();
            }
        } else {
            startScan();
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so broadcasts sent while the activity is
        // in the background are not handled.
        registerReceiver(statusReceiver, AppUtils.buildDeviceIntentFilter());
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(statusReceiver);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On 1001, the Bluetooth-enable request from startScan, the scan starts only if the user
        // accepted. On 1002 the GPS provider is checked: if it is on and
        // AppUtils.isLocationEnabled agrees, the scan starts; otherwise the location dialog is
        // shown.
        switch (requestCode) {
            case 1001:
              bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
              if (resultCode == RESULT_OK) {
                startScan();
              }
              break;
            case 1002:
              LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
              boolean isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
              if (isGpsEnabled) {
                if (AppUtils.isLocationEnabled(SyncActivity.this)) {
                  startScan();
               }
              } else {
               AppUtils.showLocationServiceDialog(SyncActivity.this);
              }
              break;
        }
    }


    /**
     * With Bluetooth on, this method only creates a BleScanner with this activity as context;
     * otherwise it opens the system enable dialog, and onActivityResult with 1001 calls back here.
     */
    public void startScan() {
        if (bluetoothAdapter.isEnabled()) {
            scanner = new BleScanner(context);
        } else {
            Intent btSettingsIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(btSettingsIntent, 1001);
        }
    }

    /**
     * Writes a command packet built from the session's user id to the GattManager held by
     * AppUtils, then asks it for the battery level; nothing happens when AppUtils holds no
     * GattManager.
     */
    private void sendSyncCommand(){
        if(AppUtils.getCallback() !=null){
            GattManager gattManager = AppUtils.getCallback();
            String userId = LoginSession.INSTANCE.getLoginModel().getData().getUser_id();
            CommandPacketBuilder cmdBuilder = new CommandPacketBuilder();
            gattManager.writeCommand(cmdBuilder.buildPacket(4, userId, "", 0));
            gattManager.readBattery();
        }
    }

    /**
     * Request body with the discovery flag, the user id, every MAC in AppUtils.responses as the
     * device_id array, and an empty location; any exception is swallowed and the object is
     * returned with whatever was put so far.
     */
    private JSONObject buildDiscoveryJson(){
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("flag", getString(R.string.flag_registerdiscovery));
            jsonData.put("userid", LoginSession.INSTANCE.getLoginModel().getData().getUser_id());
            JSONArray array = new JSONArray();
            if (AppUtils.responses != null && AppUtils.responses.size() > 0) {
                    for (int i = 0; i < AppUtils.responses.size(); i++){
                        array.put(AppUtils.responses.get(i).getMacAddress());
                    }
            }
            jsonData.put("device_id", array);
            jsonData.put("location", "");
        }catch (Exception ex){}
        return jsonData;
    }

    /**
     * Posts the discovery body with Volley; Volley delivers results on the main thread, where a
     * response goes to handleRegisterResponse and any error shows a connection message.
     */
    private void registerDiscovery() {

        try {
            RequestQueue requestQueue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    getString(R.string.baseurl) + getString(R.string.wsregisterdiscoveryuser), buildDiscoveryJson(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleRegisterResponse(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtils.showMessageDialog(context, "Please check your internet connection");
                }
            }
            );
            // 60 s timeout and one retry with multiplier 1.0; the retry's timeout grows to 120 s
            // (60 s plus 60 × 1.0), so up to about three minutes can pass before the error
            // listener runs.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
            requestQueue.add(jsObjRequest);

        } catch (Exception ex) {
        }
    }
    /**
     * Only a status of "success", in any letter case, closes the screen with RESULT_OK; any other
     * status shows the server's msg text, and a null response does nothing.
     */
    private void handleRegisterResponse(JSONObject response) {
        if (response != null) {
            String message = response.optString("msg");
            String statusString = response.optString("status");
            if (!statusString.equalsIgnoreCase("") && statusString.equalsIgnoreCase("success")) {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            } else {
                AppUtils.showMessageDialog(context, message);
            }
        }
    }
    /**
     * Raw device callbacks are ignored; matching is done in onScanDataUpdated.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device) {
    }

    @Override
    public void onScanDataUpdated(final ScanDataModel scanData) {
        // Runs the check on the UI thread, so foundMacs and connection are changed from one thread
        // even if scan callbacks arrive from another.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first sighting of a MAC records it, and a GATT connection starts only if it
                // equals the saved address, so repeated results for the same band never connect a
                // second time.
                if (foundMacs == null || !foundMacs.contains(scanData.getDeviceMacaddress())) {
                    foundMacs.add(scanData.getDeviceMacaddress());
                     if(scanData.getDeviceMacaddress().equalsIgnoreCase(macAddress)){
                        connection = new GattManager(context);
                        connection.connect(scanData.getDevice());
                     }
                }
            }
        });
    }


    /**
     * Maps connection broadcasts to screen updates: connected and connecting set the flag, a
     * disconnect closes the screen, a descriptor write shows the connected text and sends the sync
     * command, read-ok closes with RESULT_OK, and read-finish uploads the discovered devices when
     * a network is available.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.bravidor.common.ACTION_DEVICE_CONNECTED".equals(action)){
             connected = true;
            }else if("com.bravidor.common.ACTION_GATT_CONNECTING".equals(action)){
             connected = false;
            }else if("com.bravidor.common.ACTION_CONNECT_FAIL".equals(action)){
             connected = false;
            }else if("com.bravidor.common.ACTION_DEVICE_DISCONNECTED".equals(action)){
             // A disconnect finishes without setting a result.
             finish();
            }else if("com.bravidor.common.ACTION_DESCRIPTOR_WRITE".equals(action)){
             statusText.setText(getString(R.string.strbandconnected));
             // The sync command waits for the descriptor-write broadcast rather than the connect
             // broadcast.
             sendSyncCommand();
            }else if("com.bravidor.common.ACTION_DEVICE_ERROR".equals(action)){
             Bundle b = intent.getExtras();
             // The error text is read from the extras under the key stored in R.string.message.
             String err = b.getString(context.getString(R.string.message));
             Toast.makeText(context, err, Toast.LENGTH_LONG).show();
            }else  if("com.bravidor.common.ACTION_READ_DATA_OK".equals(action)){
             statusText.setText(getString(R.string.strdownladContectComplited));
             Intent data = new Intent();
             // This path returns RESULT_OK without a server upload; the upload runs only on the
             // read-finish broadcast.
             SyncActivity.this.setResult(RESULT_OK, data);
             finish();
            }else  if("com.bravidor.common.ACTION_READ_DATA_FINISH".equals(action)){
             if (AppUtils.isNetworkAvailable(context)) {
               registerDiscovery();
             } else {
                AppUtils.showMessageDialog(context, "Please check your internet connection");
            }
            }
        }
    };
    /**
     * Stops the scanner if one was created and disconnects the GattManager held by AppUtils if it
     * is still connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanner != null) {
            scanner.stopScan();
        }
        if(AppUtils.getCallback() !=null){
            GattManager gattManager = AppUtils.getCallback();
            if (gattManager.isConnected()) {
                gattManager.disconnect();
            }
        }
    }
    @Override
    public void onClick(View v) {
        // Back also returns RESULT_OK with an empty intent, the same result as a completed sync.
        if (v == imgBack){
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        }
        if (v == imgDownArrow){
        }
        if (v == imgBox){
        }
    }
}
