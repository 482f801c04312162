/*
 * Asks the server to send a password-reset link. Submit checks that the email is non-empty,
 * matches emailPattern and that a network is available, then posts a JSON body with a flag and the
 * email through the shared Volley queue. A progress dialog covers the request and is closed on
 * response, on error or if setup throws. handleResponse shows the server's msg and, on status
 * success, reveals a line naming the address.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener {

	private static String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]{2,}";
	private Button submitButton;
	Context context;
	private ImageView backButton;
	private EditText emailInput;
	String email;
	TextView resetLinkView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgetpassword_screen);
		bindViews();
		setListeners();
		// context is set after the listeners are attached but before any click can arrive, which
		// is where it is used.
		context = this;
	}
	//Initializing widgets which are declared in layout file
	private void bindViews() {
		submitButton = (Button) findViewById(R.id.btnSubmit);
		emailInput = (EditText) findViewById(R.id.etEnterEmailId);
		backButton = (ImageView) findViewById(R.id.imgBackForgetpwd);
		resetLinkView = (TextView)findViewById(R.id.tvResteLink);
	}

	/**
	 * Analyze the response of web service call
	 * @param response
	 */
	private void handleResponse(JSONObject response) {
		if(response != null){
			String msg = response.optString("msg");
			String sStatus = response.optString("status");
			// optString returns "" for a missing status, so a missing or non-success status falls
			// to the failure branch; both branches show msg.
			if(sStatus.equalsIgnoreCase("success") && (!sStatus.equalsIgnoreCase("")) ){
				AppUtils.showMessageDialog(ForgetPasswordActivity.this, msg);
				resetLinkView.setVisibility(View.VISIBLE);
				// email holds the address captured by buildRequestBody for this request.
				resetLinkView.setText("Passwored Reset activation link sent to "+email);
			}else{
				AppUtils.showMessageDialog(ForgetPasswordActivity.this, msg);
			}

		}
	}

	//Registering click listeners on the screen's widgets
	private void setListeners() {
		submitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}
	/**
	 * build request body to send web service call
	 * @return
	 */
	private JSONObject buildRequestBody(){
		JSONObject userdata = new JSONObject();
		try {
			email = emailInput.getText().toString().trim();
			userdata.put("flag", getString(R.string.flag_forgetpassword));
			userdata.put("email", email);
		} catch (Exception e) {
		}
		// A failed put is swallowed, and the object is returned with whatever was added before it.
		return userdata;
	}
	private void sendResetRequest(){
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.strpleasewait));
		try {
			// Each submit goes through the app's one shared queue.
			RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
					getString(R.string.baseurl)+getString(R.string.wsforgetpassword), buildRequestBody(),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							handleResponse(response);
						}
					}, new Response.ErrorListener() {
				// On failure the dialog is closed and the user is asked to check the connection.
				@Override
				public void onErrorResponse(VolleyError error) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					AppUtils.showMessageDialog(ForgetPasswordActivity.this, "Please check your internet connection");

				}
			});
			// Sets a 60000 ms timeout and one retry; with multiplier 1.0, Volley raises the
			// timeout to 120000 ms for the retry.
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
					1,
					1.0F));
			requestQueue.add(jsObjRequest);
		} catch (Exception e) {
			// If building or queuing throws, the dialog is closed and nothing else is shown.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * All button click on screen
	 * @param v
     */
	@Override
	public void onClick(View v) {
		if(v == submitButton){
			// The trimmed-empty check catches whitespace-only input, which the length test alone
			// would let through.
			if (emailInput.getText() == null || emailInput.getText().toString().trim().equalsIgnoreCase("")
					|| emailInput.getText().length() == 0) {
				Toast.makeText(ForgetPasswordActivity.this, "Please enter Email", Toast.LENGTH_SHORT).show();
			}
			else if (!emailInput.getText().toString().trim().matches(emailPattern)) {
				Toast.makeText(context, getString(R.string.strInvalidemail), Toast.LENGTH_SHORT).show();
			}else{
				if(!AppUtils.isNetworkAvailable(ForgetPasswordActivity.this)){
					AppUtils.showMessageDialog(ForgetPasswordActivity.this, "Please check your internet connection");
				}else{
					sendResetRequest();
				}
			}
		}
		// A separate if rather than else; since a view cannot be both buttons, at most one branch
		// runs.
		if(v == backButton){
			finish();
		}
	}
}
