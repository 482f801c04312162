/*
 * Signs a user in. onCreate requests permissions, wires the buttons and shows a notice when it is
 * relaunched after a firmware upgrade. Sign-in checks the fields, then performLogin posts them.
 * The response listener stores the device id before handleLoginResponse maps the reply to
 * LoginModel. On success it saves the user, password and permissions through the application's
 * DatabaseHelper and caches two links. It then sets LoginSession, resets three boolean
 * preferences, opens MainActivity and clears the task. The other controls only open registration,
 * password recovery, download-contact and scan-device screens.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.bravidor.PreferenceStore;
import com.bravidor.common.AppUtils;
import com.bravidor.common.LoginSession;
import com.bravidor.model.LoginModel;
import com.bravidor.model.UserPermissionsModel;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{
	
	private Button registerButton;
	private Button signInButton,scanButton;
	private TextView forgotPasswordView;
	private EditText passwordField, usernameField;
	private ImageView downloadImage;
	TapOnApplication app;
	Context context;
	private DatabaseHelper userSession;
	private RelativeLayout endLayout;
	/**
	 * Starts as "". It is overwritten only when the response has a data object, but it is always
	 * written to "login_device_id".
	 */
	private String deviceId = "";
	
	private void initViews() {
		context = this;
		registerButton = (Button) findViewById(R.id.btnRegistor);
		signInButton = (Button) findViewById(R.id.btnSignIn);
		scanButton = (Button) findViewById(R.id.btnSendReceiveContactId);

		forgotPasswordView = (TextView) findViewById(R.id.tvForgerPssword);
		passwordField = (EditText) findViewById(R.id.etPassword);
		usernameField = (EditText) findViewById(R.id.etUsername);
		downloadImage = (ImageView)findViewById(R.id.imgDownload);
		endLayout = (RelativeLayout)findViewById(R.id.relEnd);
	}
	
	/**
	 * Both branches fall through to dismiss the dialog, which performLogin leaves open on success.
	 */
	private void handleLoginResponse(JSONObject response, ProgressDialog progressDialog) {
		
		if(response != null) {
			String status = response.optString("status");
			if(status!= null && !status.equalsIgnoreCase("") && status.equalsIgnoreCase("success")) {
					try {
						
						 JsonParser json = new  JsonParser();
						 JsonElement userInfoJson = json.parse(response.toString());
						 Gson gson = new  Gson();
						 LoginModel loginModel = gson.fromJson(userInfoJson, LoginModel.class);

						app =  (TapOnApplication) getApplicationContext();
						userSession = app.getDatabaseHelper();
						String password = passwordField.getText().toString().trim();
						// The trimmed password is stored, while buildLoginRequest sends the
						// untrimmed text.
						userSession.saveUserInfo(loginModel,password);
						
						// A missing data or permissions object throws here, after the user info is
						// already saved, and ends in the invalid-response dialog.
						PreferenceStore.putString(LoginActivity.this, "user_model_link", response.getJSONObject("data").optString("link"));
						PreferenceStore.putString(LoginActivity.this, "user_permit_link", response.getJSONObject("data").getJSONObject("permissions").optString("link"));
						
						UserPermissionsModel permissionsModel = loginModel.getData().getPermissions();
						if(permissionsModel!= null){
							userSession.savePermissions(permissionsModel);
						
						}
						 // Makes the logged-in model available to other screens through the
						 // LoginSession singleton.
						 LoginSession.INSTANCE.setLoginModel(loginModel);
						 AppUtils.saveBooleanPreference(context, getString(R.string.haveband), false);
						 startActivity(new Intent(this, MainActivity.class));
				        	
				        	AppUtils.saveBooleanPreference(context, getString(R.string.logoinUser), false);
				        	AppUtils.saveBooleanPreference(context, getString(R.string.fromScanDEviceActivity), false);
						 // finishAffinity closes this activity and those below it in the task, so
						 // Back from MainActivity does not return to login.
						 finishAffinity();
						
					} catch (Exception ex) {
						AppUtils.showMessageDialog(LoginActivity.this, getString(R.string.strinvalidresponse));
					}
			} else {
				String msg = response.optString("msg");
				AppUtils.showMessageDialog(LoginActivity.this, msg);
			}
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	
	private void setClickListeners() {

		registerButton.setOnClickListener(this);
		signInButton.setOnClickListener(this);
		scanButton.setOnClickListener(this);
		
		 forgotPasswordView.setOnClickListener(this);
		 downloadImage.setOnClickListener(this);
		 endLayout.setOnClickListener(this);
	}

	/**
	 * Build JSON Object for User Login Ws
	 * @return JsonObject
	 */
	private JSONObject buildLoginRequest() {
		JSONObject obj  =  new JSONObject();
		try{
			String username =  usernameField.getText().toString().trim();
	        // Unlike the username, the password is not trimmed, so spaces the user typed are sent
	        // as part of it.
	        String password =  passwordField.getText().toString();
			obj.put("flag",  getString(R.string.flag_userlogin) );
			obj.put("username", username );
			obj.put("password", password );
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * User Login API
	 */
	private void performLogin() {
		final ProgressDialog progressDialog = ProgressDialog.show(LoginActivity.this,"", getString(R.string.strpleasewait));
		try {
			RequestQueue requestQueue = VolleySingleton.getInstance(LoginActivity.this).getRequestQueue();
			JsonObjectRequest httpRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.baseurl) +  getString(R.string.wslogin),buildLoginRequest(),
					new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					
					try {
						// Read before the status is checked, so it runs on failed logins too; a
						// reply with no data object is only logged.
						deviceId = response.getJSONObject("data").optString("device_id");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					PreferenceStore.putString(LoginActivity.this, "login_device_id", deviceId);
					handleLoginResponse(response, progressDialog);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					AppUtils.showMessageDialog(LoginActivity.this, "Please check your internet connection");
				}
			});
			int socketTimeout = 60000;// 60 seconds
			// Same policy as elsewhere: 60000 ms, one retry, multiplier 1, so the second attempt
			// allows 120000 ms.
			DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1,  1f);
			httpRequest.setRetryPolicy(policy);
			requestQueue.add(httpRequest);
		}catch (Exception ex) {
			ex.printStackTrace();
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public void onClick(View v) {

		// The checks are separate ifs rather than else-ifs, but each compares against a different
		// view, so at most one branch runs.
		if(v == registerButton){
			startActivity(new Intent(this, RegistrationActivity.class));
		}

		if(v == signInButton){
			if(AppUtils.isNetworkAvailable(this)){
				
				// Trimming first rejects input made only of whitespace as well as empty input.
				if(usernameField.getText() == null || usernameField.getText().toString().trim().equalsIgnoreCase("") || usernameField.getText().toString().length() == 0){
					Toast.makeText(this, "Please enter username", Toast.LENGTH_SHORT).show();
					return;
				}else if(passwordField.getText() == null || passwordField.getText().toString().trim().equalsIgnoreCase("") || passwordField.getText().toString().length() == 0){
					Toast.makeText(this, "Please enter password", Toast.LENGTH_SHORT).show();
					return;
				}
				performLogin();
			}else{
				AppUtils.showMessageDialog(LoginActivity.this, "Please check your internet connection");
				return;
			}

		}

		if(v == forgotPasswordView){
			startActivity(new Intent(this, ForgetPasswordActivity.class));

		}
		
		if(v == endLayout || v== downloadImage){
			startActivity(new Intent(this, DownloadContactActivity.class));

		}
		if(v== scanButton){
			Intent i = new Intent(LoginActivity.this,ScanDeviceActivity.class);
			// The flag is passed as the string "true", not as a boolean.
			i.putExtra("FROM_LOGIN", "true");
			startActivity(i);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_screen);
		// Runtime permissions are requested as soon as the screen opens, before any button is
		// used.
		AppUtils.requestPermissions(LoginActivity.this);
		initViews();
		setClickListeners();

		if (getIntent().getExtras() != null)
		{
			// The notice appears only when the extra stored under the firmwareversion resource key
			// holds that same resource string.
			if (getIntent().getExtras().getString(getString(R.string.firmwareversion)) != null &&
					getIntent().getExtras().getString(getString(R.string.firmwareversion)).equalsIgnoreCase(getString(R.string.firmwareversion)) )
			{
				AppUtils.showMessageDialog(context, "Firmware Upgrade completed, Please pair again");
			}
		}
	}

}
