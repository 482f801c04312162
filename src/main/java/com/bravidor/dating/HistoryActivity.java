/*
 * Shows a friend's profile opened from a history entry. onCreate builds the views, wires the
 * clicks, reads the friend id from the "model" extra and posts a profile request.
 * handleProfileResponse parses the reply with Gson into profileModel and caches two link values in
 * PreferenceStore. It then fills the header (photo, name, position, email) and builds the row list
 * for the adapter, where each field is gated by a permission string equal to "true". Those
 * permission strings, phoneNumber and emailAddress are shared state that onClick and
 * onRequestPermissionsResult read later to start call, SMS, email and add-contact intents; until
 * the response arrives they keep their defaults.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.bravidor.PreferenceStore;
import com.bravidor.adapter.PermissionAdapter;
import com.bravidor.common.AppUtils;
import com.bravidor.model.CommonHistoryModel;
import com.bravidor.model.ShowPermissionModel;
import com.bravidor.model.UpdateProfileModel;
import com.bravidor.model.UserPermissionsModel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the single click listener, and onClick tells the five clickable views apart
 * by reference comparison.
 */
public class HistoryActivity extends Activity implements View.OnClickListener{

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	Context context;
	ListView historyList;
	RelativeLayout callLayout,messageLayout,emailLayout,saveContactLayout,headerLayout;
	ImageView photoView,backImage;
	CommonHistoryModel historyModel;
	TextView nameView,positionView,titleView,emailView;
	/**
	 * Stays "" when the intent carries no model, and buildProfileRequest then sends an empty
	 * userid.
	 */
	String friendId="";
	/**
	 * Each permission string holds the server's flag as text; only a case-insensitive "true"
	 * counts as granted, so the "" default means hidden or denied.
	 */
	String companyPerm="";
	String contactPerm="";
	String countryPerm="";
	String dobPerm="";
	String emailPerm="";
	String addressPerm="";
	String positionPerm="";
	String namePerm="";
	/**
	 * Filled from the cached "near_user_permit_link" preference rather than from the permissions
	 * model.
	 */
	String linkPerm="";
	
	ArrayList<ShowPermissionModel> permissionList;
	UpdateProfileModel profileModel;
	PermissionAdapter permissionAdapter;
	/**
	 * Assigned only when the matching permission is granted; until then both are null and are
	 * concatenated into the tel:, smsto: or mailto: target as such.
	 */
	String emailAddress,phoneNumber;


	/**
	 * Must run after setContentView, because the activity widgets are looked up in that layout.
	 * The header widgets are looked up on their own inflated view instead.
	 */
	private void initViews() {

		// Image loader and its display options
		imageLoader = ImageLoader.getInstance();
		// Loading, empty-URI and failed images all fall back to the same placeholder icon, and
		// results are cached in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.icon_no_img)
		.showImageForEmptyUri(R.drawable.icon_no_img)
		.showImageOnFail(R.drawable.icon_no_img).cacheInMemory(true).cacheOnDisk(true)
		.considerExifParams(true).build();
		context = this;
		
		historyList =(ListView)findViewById(R.id.lvHistory);
		
		saveContactLayout = (RelativeLayout) findViewById(R.id.relEnd_saveTocontact);
		backImage = (ImageView)findViewById(R.id.imgBackHistory);
		
		titleView = (TextView)findViewById(R.id.history_txt_titleName);
		
		View view =((LayoutInflater)getSystemService(
				LAYOUT_INFLATER_SERVICE)).inflate(R.layout.history_header_view, null);
		photoView =(ImageView)view.findViewById(R.id.imgUserphoto);
		callLayout =(RelativeLayout)view.findViewById(R.id.relCallHistory);
		messageLayout =(RelativeLayout)view.findViewById(R.id.relMessageHistory);
		emailLayout =(RelativeLayout)view.findViewById(R.id.relEmailHistory);
		nameView =(TextView)view.findViewById(R.id.tvNameHistory);
		positionView =(TextView)view.findViewById(R.id.tvName_2History);
		emailView =(TextView)view.findViewById(R.id.tvEmialHistory);

		headerLayout = (RelativeLayout) view.findViewById(R.id.relTopLayout_header);
		// The header is attached here, before handleProfileResponse calls setAdapter, which is the
		// order older ListView versions require; it then scrolls together with the permission
		// rows.
		historyList.addHeaderView(view);

	}

	/**
	 * Uses the smaller of the two ratios so the whole bitmap fits a square of the given side and
	 * one edge touches it. For example, a 400x200 bitmap with bound 1080 gives xScale 2.7 and
	 * yScale 5.4, so it becomes 1080x540. The drawable must be a BitmapDrawable and the layout
	 * params must be RelativeLayout.LayoutParams, or the casts throw. The only caller passes the
	 * screen width in pixels.
	 */
	private void scaleImage(ImageView view, int boundBoxInDp)
	{
		// Get the ImageView's bitmap
		Bitmap bitmap = ((BitmapDrawable)view.getDrawable()).getBitmap();

		// Get current dimensions
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Determine how much to scale: the dimension requiring less scaling is
		// closer to the its side. This way the image always stays inside your
		// bounding box AND either x/y axis touches it.  
		float xScale = (float) boundBoxInDp/width;
		float yScale = (float) boundBoxInDp/ height;
		float scale = (xScale <= yScale) ? xScale : yScale;

		// Create a matrix for the scaling and add the scaling data
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// Create a new bitmap and convert it to a format understood by the ImageView
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		// The size is read back from the new bitmap because scaling rounds to whole pixels.
		width = scaledBitmap.getWidth();//output
		height = scaledBitmap.getHeight();//output
		BitmapDrawable result = new BitmapDrawable(scaledBitmap);

		// Apply the scaled bitmap
		view.setImageDrawable(result);

		// Now change ImageView's dimensions to match the scaled image
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// Resizing the view to the bitmap keeps it from stretching or letterboxing the result.
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);

	}


	/**
	 * Ignores a null response. Any status other than "Success" (ignoring case) shows the server's
	 * msg in a dialog.
	 */
	private void handleProfileResponse(JSONObject response) {


		if(response != null) {
			String status = response.optString("status");
			String msg = response.optString("msg");
			if(!status.equalsIgnoreCase("") && status.equalsIgnoreCase("Success")) {
				    JsonParser json = new  JsonParser();
					JsonElement userInfoJson = json.parse(response.toString());
					Gson gson = new  Gson();
					// Gson maps the whole response, including data and its permissions, into
					// profileModel, which the save-contact branch of onClick reads later.
					profileModel = gson.fromJson(userInfoJson, UpdateProfileModel.class);
					
					

					final String photoUrl = profileModel.getData().getProfile_photo();
					// The links are read from the raw JSON. A missing data or permissions object
					// throws, is only logged, and leaves the previously stored preference values
					// in place.
					try {
						PreferenceStore.putString(HistoryActivity.this, "near_user_model_link", response.getJSONObject("data").optString("link"));
						PreferenceStore.putString(HistoryActivity.this, "near_user_permit_link", response.getJSONObject("data").getJSONObject("permissions").optString("link"));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if(photoUrl!=null && !photoUrl.equalsIgnoreCase("")){

						// Universal Image Loader fetches asynchronously; scaleImage then resizes
						// whatever bitmap photoView holds at that moment.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								imageLoader.displayImage(photoUrl, photoView, displayOptions);
								DisplayMetrics displayMetrics = new DisplayMetrics();
								getWindowManager().getDefaultDisplay()
								.getMetrics(displayMetrics);
								int width = displayMetrics.widthPixels;
								scaleImage(photoView, width);
							}
						});
						
					}

					String fname = profileModel.getData().getFname();
					titleView.setText(fname);

					UserPermissionsModel userPermissionsModel = profileModel.getData().getPermissions();
					permissionList = new ArrayList<ShowPermissionModel>();
					// Reads back the value just stored from the permissions link. If that write
					// was skipped, this is the older cached value or "".
					linkPerm = PreferenceStore.getString(HistoryActivity.this, "near_user_permit_link", "");

					 // When the response has no permissions object, every flag keeps its earlier
					 // value, which is "" on first load.
					 if(userPermissionsModel!= null){
						 companyPerm = userPermissionsModel.getCompany_name();
						 contactPerm = userPermissionsModel.getContact_no();
						 countryPerm = userPermissionsModel.getCountry();
						 dobPerm = userPermissionsModel.getDob();
						 emailPerm = userPermissionsModel.getEmail();
						 addressPerm = userPermissionsModel.getOcc_address();
						 positionPerm = userPermissionsModel.getPosition();
						 namePerm = userPermissionsModel.getName();
						 
					 }

					 
					 // INVISIBLE hides the text but keeps its space, so the header layout does not
					 // shift.
					 if(namePerm!=null && namePerm.equalsIgnoreCase("true")){

						 nameView.setText(profileModel.getData().getFname()+" "+profileModel.getData().getLname());

					 }else{
			        		nameView.setVisibility(View.INVISIBLE);
			        	}
			        	
			        	if(positionPerm!=null && positionPerm.equalsIgnoreCase("true")){
			        		positionView.setText(profileModel.getData().getPosition());
						}else{
			        		positionView.setVisibility(View.INVISIBLE);
			        	}

				// Rows are appended in a fixed order (Company, Mobile, Country, Date of Birth,
				// Business Address, Link), each only when its flag is "true".
				if(companyPerm!=null && companyPerm.equalsIgnoreCase("true")){
		            		
		            		ShowPermissionModel model = new ShowPermissionModel();
		            		model.setPerName("Company");
		            		model.setPerValue(profileModel.getData().getCompany_name());
		            		permissionList.add(model);
		            }

		            if(contactPerm!=null && contactPerm.equalsIgnoreCase("true")){
		            		
		            		ShowPermissionModel model = new ShowPermissionModel();
		            		model.setPerName("Mobile");
		            		 // Kept in a field so that the call and SMS actions in onClick can
		            		 // dial the same number.
		            		 phoneNumber = profileModel.getData().getContact_no();
		            			model.setPerValue(phoneNumber);
		            		permissionList.add(model);
		            }

		            if(countryPerm!=null && countryPerm.equalsIgnoreCase("true")){
		            		
		            		ShowPermissionModel model = new ShowPermissionModel();
		            		model.setPerName("Country");
		            		model.setPerValue(profileModel.getData().getCountry());
		            		permissionList.add(model);
		            }

		            if(dobPerm!=null && dobPerm.equalsIgnoreCase("true")){
		            		
		            		ShowPermissionModel model = new ShowPermissionModel();
		            		model.setPerName("Date of Birth");
		            		model.setPerValue(profileModel.getData().getDob());
		            		permissionList.add(model);
		            }

		            if(addressPerm!=null && addressPerm.equalsIgnoreCase("true")){
		            		
		            		ShowPermissionModel model = new ShowPermissionModel();
		            		model.setPerName("Business Address");
		            		model.setPerValue(profileModel.getData().getOcc_address());
		            		permissionList.add(model);
		            }

		            // A granted email permission fills emailAddress for the email action and shows
		            // it in the header; otherwise the header email is hidden.
		            if(emailPerm!=null && emailPerm.equalsIgnoreCase("true")){
		            	  ShowPermissionModel model = new ShowPermissionModel();
			                model.setPerName("Email");
			                emailAddress = profileModel.getData().getEmail();
				            	model.setPerValue(emailAddress);
		            	
		            	 emailView.setText(profileModel.getData().getEmail());
		            }else{
		               	emailView.setVisibility(View.INVISIBLE);
		            }

		            if(linkPerm!=null && linkPerm.equalsIgnoreCase("true")){
		            					
		            		ShowPermissionModel model = new ShowPermissionModel();
		            		model.setPerName("Link");
		            		// The row value comes from the "near_user_model_link" preference
		            		// written above.
		            		model.setPerValue(PreferenceStore.getString(HistoryActivity.this, "near_user_model_link", ""));
		            		permissionList.add(model);
		            	
		            }
		            
		            // A new adapter is built on every successful response, replacing the previous
		            // list.
		            permissionAdapter = new PermissionAdapter(this, permissionList);
					historyList.setAdapter(permissionAdapter);

			}else{
				AppUtils.showMessageDialog(HistoryActivity.this, msg);
			}
		}
	}

	
	private void setClickListeners() {
		backImage.setOnClickListener(this);
		callLayout.setOnClickListener(this);
		emailLayout.setOnClickListener(this);
		messageLayout.setOnClickListener(this);
		saveContactLayout.setOnClickListener(this);
		
	}


	/**
	 * Build JSON Object for getProfile Ws
	 * @return JsonObject
	 */
	private JSONObject buildProfileRequest()
	{
		// Sends the flag resource and friendId. A JSONException from put is swallowed, so a partly
		// filled object can be returned.
		JSONObject obj  =  new JSONObject();
		try{
			obj.put("flag",  getString(R.string.flag_getprofiledetails) );
			obj.put("userid", friendId );
		}catch (Exception ex) {
		}
		return obj;
	}

    
	/**
	 * Shows a modal progress dialog, and both the success and the error listener dismiss it before
	 * doing anything else.
	 */
	private void fetchProfile() {
		final ProgressDialog progressDialog = ProgressDialog.show(HistoryActivity.this,"", getString(R.string.strpleasewait));
		try {
			RequestQueue requestQueue = VolleySingleton.getInstance(HistoryActivity.this).getRequestQueue();
			JsonObjectRequest httpRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.baseurl) +  getString(R.string.wsgetprofiledetailbyid),buildProfileRequest(),
					new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if(progressDialog != null &&  progressDialog.isShowing() ) {
						progressDialog.dismiss();
					}
					handleProfileResponse(response);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					if(progressDialog != null &&  progressDialog.isShowing() ) {
						progressDialog.dismiss();
					}
					AppUtils.showMessageDialog(HistoryActivity.this, "Please check your internet connection");
				}
			});
			int socketTimeout = 60000;// 60 seconds
			// Timeout of 60000 ms, one retry and backoff multiplier 1, so the retry waits 60000 +
			// 60000 × 1 = 120000 ms.
			DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1,  1f);
			httpRequest.setRetryPolicy(policy);
			requestQueue.add(httpRequest);
		}catch (Exception ex) {
			if(progressDialog != null &&  progressDialog.isShowing() ) {
				progressDialog.dismiss();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == backImage){
			finish();

		}else if(v == callLayout){
			// When checkPhonePermission returns false nothing happens here; a grant that comes
			// back with request code 1004 repeats the call in onRequestPermissionsResult.
			if (AppUtils.checkPhonePermission(context)) {
				if(contactPerm.equalsIgnoreCase("true")){
					// ACTION_CALL places the call directly instead of opening the dialer, which is
					// why the runtime phone permission is checked first.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:"+phoneNumber));
					startActivity(intent);
				}else{
					Toast.makeText(context,"permission denied", Toast.LENGTH_SHORT).show();
				}
			}
		}else if(v == messageLayout){
			if(contactPerm.equalsIgnoreCase("true")){
				// smsto: with ACTION_SENDTO opens a messaging app addressed to the number and
				// needs no runtime permission.
				Uri smsUri = Uri.parse("smsto:"+phoneNumber);
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
				startActivity(smsIntent);
				
					}else{
						Toast.makeText(context,"permission denied", Toast.LENGTH_SHORT).show();

					}
			
		}else if(v == emailLayout){
			if(emailPerm.equalsIgnoreCase("true")){
				
				  // mailto: with ACTION_SENDTO limits the chooser to email apps, and the subject
				  // is prefilled.
				  Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                          "mailto",emailAddress, null));
      intent.putExtra(Intent.EXTRA_SUBJECT, "TapOn message");  
      
      startActivity(Intent.createChooser(intent, "E-MAIL")); 
				
			}else{
				Toast.makeText(context,"permission denied", Toast.LENGTH_SHORT).show();

			}
		}else if(v == saveContactLayout){
			// Opens the system insert-contact screen, adding only the fields whose flags are
			// "true". The name falls back to the company name when the name is not shared. Without
			// profileModel the form opens empty.
			Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
			contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			if(profileModel!= null && profileModel.getData()!=null){
				if(companyPerm!=null && companyPerm.equalsIgnoreCase("true")){
					contactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY,profileModel.getData().getCompany_name());
				}
				if(contactPerm!=null && contactPerm.equalsIgnoreCase("true")){
					contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE,profileModel.getData().getContact_no());
				}
				if(emailPerm!=null && emailPerm.equalsIgnoreCase("true")){
					contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, profileModel.getData().getEmail());
				}
				if(addressPerm!=null && addressPerm.equalsIgnoreCase("true")){
					contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL,profileModel.getData().getOcc_address());
				}
				if(positionPerm!=null && positionPerm.equalsIgnoreCase("true")){
					contactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE,profileModel.getData().getPosition());
				}
				if(namePerm!=null && namePerm.equalsIgnoreCase("true")){
					contactIntent.putExtra(ContactsContract.Intents.Insert.NAME,profileModel.getData().getFname()+" "+profileModel.getData().getLname());

				}else if(companyPerm!=null && companyPerm.equalsIgnoreCase("true")){
					contactIntent.putExtra(ContactsContract.Intents.Insert.NAME,profileModel.getData().getCompany_name());
				}
			}
			startActivityForResult(contactIntent, 1);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history_screen);

		initViews();

		setClickListeners();
		Intent i = getIntent();
		// Expects extras to be present and "model" to hold a CommonHistoryModel; a null model
		// leaves friendId as "".
		historyModel = (CommonHistoryModel)  i.getExtras().get("model");
		if(historyModel!=null){
			friendId = historyModel.getFrd_id();
		}
		fetchProfile();
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, so a request for several permissions succeeds on the
		// first one alone.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
			// Repeats the call path from onClick once the phone permission is granted.
			case 1004: // phone call permission request
				if (AppUtils.checkPhonePermission(context))
				{
					if(contactPerm.equalsIgnoreCase("true")){
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:"+phoneNumber));
						startActivity(intent);
					}else{
						Toast.makeText(context,"permission denied", Toast.LENGTH_SHORT).show();

					}
				}
				break;
			default:
				break;
			}
		}
	}
}
