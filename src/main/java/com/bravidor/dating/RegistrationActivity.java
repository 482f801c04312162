/*
 * Runs the account sign-up screen. It collects profile fields, a band choice and an optional
 * photo, and on submit checks the required fields before three chained POST requests: an
 * availability check, the registration itself and a multipart profile-photo upload. Each request's
 * response handler starts the next one, and the last one opens a success dialog that moves to
 * RegistrationSaveActivity with the new user id. A photo comes from the camera or the gallery into
 * tempPhotoFile, goes through CropImage, and is then shrunk into the thumbnail bytes that are
 * uploaded. The form values, userId, photoPath, photoBytes and the progress dialog are fields
 * shared across these callbacks.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.bravidor.common.RoundedImageView;
import com.bravidor.common.AppUtils;
import com.bravidor.model.RegistrationModel;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the single click listener for every tappable view, and onClick works out which
 * view was tapped by comparing references.
 */
public class RegistrationActivity extends Activity implements View.OnClickListener {
	RelativeLayout noBandLayout, haveBandLayout;
	private ImageView noBandImage, haveBandImage, backImage;
	private EditText usernameField, firstNameField, lastNameField, emailField ,
			 agentCodeField, mobileField, linkField, positionField,
			 passwordField, companyField, countryField, addressField;
	TextView spareView, birthDayView;
	/**
	 * false means the "have band" option is selected, which is the default set in onCreate;
	 * buildRegistrationParams sends the inverse as have_band.
	 */
	boolean noBand = false;
	private ProgressDialog spareDialog = null;
	Drawable selectedDrawable, deselectedDrawable, errorDrawable,
			textBoxDrawable;
	private RoundedImageView addPhotoView;

	/**
	 * Content URI made by FileProvider for tempPhotoFile, which the camera app writes its output
	 * to; if the URI cannot be made, the value from the previous pick stays.
	 */
	private Uri photoUri = null;
	/**
	 * Set by prepareTempFile before the chooser opens. The camera output, the gallery copy and the
	 * CropImage input and output all use this one path.
	 */
	private File tempPhotoFile = null;
	private ArrayAdapter<String> imageSourceAdapter = null;

	private Bitmap pendingBitmap = null;
	/**
	 * Full-size decoded crop result; the previous bitmap is recycled before a new one is assigned.
	 */
	private Bitmap originalBitmap = null;
	private Bitmap thumbnailBitmap = null;
	/**
	 * Set to a fresh file name after each successful crop; getFileParams uploads the thumbnail
	 * only while this is non-blank and photoBytes is present.
	 */
	public static String photoPath = null;

	/**
	 * JPEG bytes of the 150x150 thumbnail at quality 100; these, not the full image, are what the
	 * upload sends.
	 */
	private byte[] photoBytes = null;

	Button submitButton;
	private String firstName, lastName, email, agentCode, contactNo, link,
			position, password, companyName, country, dateOfBirth, username,
			occupationAddress;
	/**
	 * null until a "Success" registration response fills it; the upload's userid parameter and the
	 * success dialog's intent extra both read it.
	 */
	String userId;

	/**
	 * The "msg" of the registration response. It is shown in the success dialog whether the photo
	 * upload succeeds or fails with a network error.
	 */
	private String registrationMessage;
	private static String EMAIL_PATTERN = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]{2,}";
	ProgressDialog progressDialog = null;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registration_screen);
		// bindViews has to run before setListeners, which attaches listeners to the views it
		// finds; the drawables are loaded before any click can arrive.
		photoPath = null; // a new screen has no picked photo; a stale static path would upload null bytes
		bindViews();
		setListeners();
		selectedDrawable = getResources().getDrawable(R.drawable.selected);
		deselectedDrawable = getResources().getDrawable(R.drawable.deslect);
		errorDrawable = getResources().getDrawable(R.drawable.error_state);
		textBoxDrawable = getResources().getDrawable(R.drawable.text_box);
		// The chooser treats item 0 of this array as the camera and any other item as the gallery.
		String[] arr = getResources().getStringArray(R.array.ImageSelection);
		imageSourceAdapter = new ArrayAdapter<>(this,
				android.R.layout.select_dialog_item, arr);
		// Default state shows "have band" selected, matching noBand = false.
		haveBandImage.setImageDrawable(selectedDrawable);
		noBandImage.setImageDrawable(deselectedDrawable);
		noBand = false;

	}

	/**
	 * The OK button passes userId to the next screen and finishes this one, so going back does not
	 * return to the form. Because the dialog is cancelable, dismissing it with back leaves the
	 * user on the form without moving on.
	 */
	private void showSuccessDialog(final Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.app_name)).setMessage(message)
				.setNeutralButton(context.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(context,RegistrationSaveActivity.class);
								intent.putExtra("user_id", userId);
								startActivity(intent);
								finish();
							}
						}).setCancelable(true).create().show();
	}

	/**
	 * The hint is visible only while the field is empty. For an invalid email, which has text, the
	 * error background and the toast carry the message instead.
	 */
	private void showFieldError(EditText editText, String action) {

		editText.setBackground(errorDrawable);
		editText.setHint(action);
		editText.setHintTextColor(Color.parseColor("#FF3D00"));
		editText.requestFocus();
	}

	/**
	 * Reads in 1 KB chunks until read returns -1 and writes only bytesRead each time, so a short
	 * final chunk is copied exactly. Neither stream is closed here; the caller closes both.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {

		byte[] buffer = new byte[1024]; // Adjust if you want
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Only a status of "Available" (any case) goes on to submitRegistration, with the progress
	 * dialog left showing through the next request. "Unavailable" hides it and shows the server's
	 * msg; any other status just hides it.
	 */
	private void handleAvailabilityResponse(JSONObject response) {

		if (response != null) {
			String status = response.optString("status");
			if ((status != null) && (!status.equalsIgnoreCase(""))
					&& (status.equalsIgnoreCase("Available"))) {

				submitRegistration();
				try {
					response.optString("msg");
				} catch (Exception e) {
					hideProgress();
				}
			} else {
				hideProgress();
				if ((status != null) && (!status.equalsIgnoreCase(""))
						&& (status.equalsIgnoreCase("Unavailable"))) {
					String message = response.optString("msg");
					AppUtils.showMessageDialog(context, message);
				}
			}
		}
	}

	/**
	 * Undoes showFieldError when the user taps the field again: normal background, original hint
	 * and grey hint text.
	 */
	private void resetFieldError(EditText editText, String hintText) {
		editText.setBackground(textBoxDrawable);
		editText.setHint(hintText);
		editText.setHintTextColor(Color.parseColor("#8B8B8B"));
	}

	/**
	 * On "Success" the whole response is parsed again by Gson into RegistrationModel to read
	 * data.id. Any exception, such as a null data object, hides the progress dialog and stops the
	 * chain before the photo upload. An "Error" status shows the msg; other statuses end silently.
	 */
	private void handleRegistrationResponse(JSONObject response) {

		if (response != null) {
			String status = response.optString("status");

			if ((status != null) && (!status.equalsIgnoreCase(""))
					&& (status.equalsIgnoreCase("Success"))) {
				try {
					RegistrationModel registrationModel = new Gson()
							.fromJson(new JsonParser().parse(response.toString()),
									RegistrationModel.class);

					userId = registrationModel.getData().getId();
					registrationMessage = response.optString("msg");
					uploadProfilePhoto();
				} catch (Exception e) {
					hideProgress();
				}
			} else {
				hideProgress();
				if ((status != null) && (!status.equalsIgnoreCase(""))
						&& (status.equalsIgnoreCase("Error"))) {
					String message = response.optString("msg");
					AppUtils.showMessageDialog(context, message);
				}
			}
		}
	}

	private void bindViews() {

		// Stored for the anonymous Volley and dialog callbacks, which need the activity as a
		// Context.
		context = this;
		noBandLayout = (RelativeLayout) findViewById(R.id.realIDonthaveBand);
		haveBandLayout = (RelativeLayout) findViewById(R.id.realIhaveBand);
		addPhotoView = (RoundedImageView) findViewById(R.id.imgAddPhoto);
		noBandImage = (ImageView) findViewById(R.id.imgIdontHaveBand);
		haveBandImage = (ImageView) findViewById(R.id.imgIhaaveBand);
		backImage = (ImageView) findViewById(R.id.imgBackRegister);
		usernameField = (EditText) findViewById(R.id.etUsername);
		firstNameField = (EditText) findViewById(R.id.etFirstName);
		lastNameField = (EditText) findViewById(R.id.etLastName);
		emailField = (EditText) findViewById(R.id.etEmail);
		agentCodeField = (EditText) findViewById(R.id.etAgentCode);
		mobileField = (EditText) findViewById(R.id.etMobilNo);
		linkField = (EditText) findViewById(R.id.etLink);
		positionField = (EditText) findViewById(R.id.etPosition);
		passwordField = (EditText) findViewById(R.id.etPassword_register);
		birthDayView = (TextView) findViewById(R.id.etBirthDay);
		companyField = (EditText) findViewById(R.id.etCompanyName);
		countryField = (EditText) findViewById(R.id.etCountry);
		addressField = (EditText) findViewById(R.id.etBusinessAddress);
		submitButton = (Button) findViewById(R.id.btnsubmitReg);
		// Together these let a long business address wrap over several lines instead of scrolling
		// sideways.
		addressField.setHorizontallyScrolling(false);
		addressField.setRawInputType(InputType.TYPE_CLASS_TEXT);

	}

	/**
	 * The caller has already hidden the progress dialog. Only a "success" status leads to the
	 * success dialog and the next screen; any other status shows the upload's msg and leaves the
	 * user on the form.
	 */
	private void handlePhotoUploadResponse(JSONObject response) {

		if (response != null) {
			String status = response.optString("status");
			String msg = response.optString("msg");
			if ((status != null) && (!status.equalsIgnoreCase(""))
					&& (status.equalsIgnoreCase("success"))) {
				showSuccessDialog(context, registrationMessage);
			} else {
				AppUtils.showMessageDialog(context, msg);
			}
		}
	}

	private void setListeners() {

		// Taps on the name, email, password and username fields go through onClick so that an
		// error state is cleared when the user returns to that field.
		addPhotoView.setOnClickListener(this);
		noBandImage.setOnClickListener(this);
		haveBandImage.setOnClickListener(this);
		backImage.setOnClickListener(this);
		noBandLayout.setOnClickListener(this);
		haveBandLayout.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		birthDayView.setOnClickListener(this);
		firstNameField.setOnClickListener(this);
		lastNameField.setOnClickListener(this);
		emailField.setOnClickListener(this);
		agentCodeField.setOnClickListener(this);
		passwordField.setOnClickListener(this);
		usernameField.setOnClickListener(this);
	}

	/**
	 * Sends the temp file's path to CropImage. An aspect of 100:100 asks for a square crop, and
	 * request code 2 brings the result to onActivityResult.
	 */
	private void startCrop() {

		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", this.tempPhotoFile.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 100);
		intent.putExtra("aspectY", 100);
		startActivityForResult(intent, 2);
	}

	/**
	 * email must be assigned before this runs, which onClick does just before calling
	 * checkEmailAvailability. If a put throws, the exception is printed and the partly filled
	 * object is still returned.
	 */
	private JSONObject buildEmailCheckParams() {
		JSONObject requestParams = new JSONObject();
		try {
			requestParams.put("flag",
					getString(R.string.flag_checkusername));
			requestParams.put("keyword", email);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestParams;

	}

	private void checkEmailAvailability() {
		// The one place the progress dialog is shown for a submit; the later requests rely on it
		// still being up, and each failure or final step hides it.
		showProgress();
		try {
			RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();

			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
					Method.POST, getString(R.string.baseurl)
							+ getString(R.string.wsemailavailability),
					buildEmailCheckParams(),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							handleAvailabilityResponse(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgress();
							AppUtils.showMessageDialog(context, error.toString());
							return;

						}
					});

			// Volley adds timeout × multiplier on each retry: the first attempt waits 60,000 ms,
			// the single retry 120,000 ms, after which the error listener runs.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
					60000, 1, 1.0F));

			queue.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
			hideProgress();
		}
		return;

	}

	/**
	 * All form fields must have been copied from the views first, which onClick does before the
	 * request chain starts.
	 */
	private JSONObject buildRegistrationParams() {
		JSONObject requestParams = new JSONObject();
		try {
			requestParams.put("flag",
					getString(R.string.flag_userregister));
			requestParams.put("username", username);
			requestParams.put("password", password);
			requestParams.put("fname", firstName);
			requestParams.put("lname", lastName);
			requestParams.put("email", email);
			requestParams.put("agent", agentCode);
			requestParams.put("contact_no", contactNo);
			requestParams.put("link", link);
			requestParams.put("position", position);
			requestParams.put("company_name", companyName);
			requestParams.put("country", country);
			requestParams.put("dob", dateOfBirth);
			requestParams.put("occ_address", occupationAddress);
			// Example: with "have band" selected, noBand is false and have_band is sent as "true".
			if (!noBand) {
				requestParams.put("have_band", "true");
			} else
				requestParams.put("have_band", "false");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestParams;
	}

	/**
	 * Reached only from an "Available" availability response, so it does not show the progress
	 * dialog again.
	 */
	private void submitRegistration() {
		try {
			RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();

			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
					Method.POST, getString(R.string.baseurl)
							+ getString(R.string.wsregistration),
					buildRegistrationParams(),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							handleRegistrationResponse(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgress();
							AppUtils.showMessageDialog(context, error.toString());
							return; }
					}

			);

			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
					60000, 1, 1.0F));

			queue.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
			hideProgress();
		}
		return;
	}

	/**
	 * Runs only after registration has produced userId. Uses the shared VolleySingleton queue,
	 * like the two earlier requests.
	 */
	private void uploadProfilePhoto() {

		MultipartRequest photoUpload = new MultipartRequest(Method.POST,
				getString(R.string.baseurl)
						+ getString(R.string.wsupdateprofilephoto),
				new Response.Listener<NetworkResponse>() {
					@Override
					public void onResponse(NetworkResponse response) {
						// The bytes are decoded with the platform default charset. The progress
						// dialog is hidden before parsing, so both a parsed reply and a
						// JSONException dismiss it.
						String body = new String(response.data);
						try {
							hideProgress();
							JSONObject jsonObject = new JSONObject(body);
							handlePhotoUploadResponse(jsonObject);
						} catch (JSONException e) {
							e.printStackTrace();
							hideProgress();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						hideProgress();
						// The account exists already: go on to the share choices without the photo.
						showSuccessDialog(context, registrationMessage);
					}

				}

		) {
			@Override
			protected Map<String, String> getTextParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("flag", "profile_photo");
				// userId comes from the registration response; this request is created only after
				// it is set.
				params.put("userid", userId);

				return params;

			}

			@Override
			protected Map<String, MultipartRequest.MultipartFile> getFileParams() {
				Map<String, MultipartRequest.MultipartFile> fileParams = new HashMap<String, MultipartRequest.MultipartFile>();
				// A picked photo (photoPath) is sent as photoBytes, the 150x150 thumbnail; without
				// those bytes the placeholder goes instead.
				if ((photoPath != null)
						&& (!photoPath.trim().equalsIgnoreCase("")) && photoBytes != null) {
					fileParams.put("profile_photo",
							new MultipartRequest.MultipartFile(
									"Profile_pic.jpg", photoBytes, "image/jpeg"));
				} else {
					// No photo chosen, or its thumbnail failed: upload the default placeholder image
					Drawable placeholder = getResources().getDrawable(
							R.drawable.icon_no_img);
					// convertDrawableToJpeg casts to BitmapDrawable, so the placeholder resource
					// must be a bitmap. The check and the put each encode it separately.
					if (convertDrawableToJpeg(context, placeholder) != null)
						fileParams
								.put("profile_photo",
										new MultipartRequest.MultipartFile(
												"Profile_pic.jpg",
												convertDrawableToJpeg(context,
														placeholder),
												"image/jpeg"));
				}

				return fileParams;
				
			}

		};

		VolleySingleton.getInstance(this).addToRequestQueue(photoUpload);
		return;
	}

	/**
	 * Each call creates a new dialog and overwrites the field, so hideProgress can dismiss only
	 * the latest one.
	 */
	private void showProgress() {
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.strpleasewait));
	}

	/**
	 * Can be called more than once; a later call finds the dialog not showing and does nothing.
	 */
	private void hideProgress() {
		if ((progressDialog != null) && (progressDialog.isShowing()))
			progressDialog.dismiss();
	}

	/**
	 * Uses the root of external storage when it is mounted and otherwise the app's internal files
	 * directory. The name stays the same, so each pick overwrites the previous temp image. This
	 * has to run before showImageChooser because both the camera URI and the gallery copy use
	 * tempPhotoFile.
	 */
	public void prepareTempFile() {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			tempPhotoFile = new File(Environment.getExternalStorageDirectory(),
					"temp_photo.jpg");
		} else
			tempPhotoFile = new File(getFilesDir(), "temp_photo.jpg");
	}

	/**
	 * Fails with a ClassCastException unless the drawable is a BitmapDrawable; it encodes the
	 * bitmap as JPEG at quality 80.
	 */
	public byte[] convertDrawableToJpeg(Context context, Drawable drawable) {
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		return stream.toByteArray();
	}

	public void showImageChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				RegistrationActivity.this);
		builder.setTitle(getString(R.string.strSelectImg));
		builder.setAdapter(imageSourceAdapter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						if (which == 0) {
							AppUtils.createAppFolder(context);
							Intent cameraIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// If no app can take pictures, choosing the camera does nothing.
							if (cameraIntent.resolveActivity(getPackageManager()) != null) {
								try {
									// FileProvider needs an authority that matches a provider
									// declared for the app; on failure only a log line is written.
									photoUri = FileProvider
											.getUriForFile(RegistrationActivity.this,
													"com.bravidor.dating.fileprovider",
													tempPhotoFile);
								} catch (Exception e) {
									Log.e("TakePicture",
											e.getMessage());
								}
								cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
								startActivityForResult(cameraIntent, 1);
							}
						} else {
							Intent galleryIntent = new Intent();
							galleryIntent.setType("image/*");
							galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(
									galleryIntent, "Complete action using"), 3);
						}
					}
				});

		builder.create().show();
		return;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case 1:
				startCrop();
				break;
			case 2:
				// CropImage signals success with an "image-path" extra; without it the crop result
				// is ignored.
				if (data.getStringExtra("image-path") == null)
					break;
				// nextInt can be negative, so the name may end in something like "_-42.jpg"; the
				// random part keeps each crop in a new file.
				int randomNumber = new Random().nextInt();
				Bundle extras = data.getExtras();
				photoPath = Environment.getExternalStorageDirectory()
						+ File.separator
						+ getString(R.string.FolderPath)
						+ File.separator
						+ getString(R.string.profile)
						+ "_" + randomNumber
						+ ".jpg";
				if (extras == null)
					break;
				if (this.originalBitmap != null) {
					this.originalBitmap.recycle();
					this.originalBitmap = null;
				}
				// The cropped image is read back from tempPhotoFile, the same path handed to
				// CropImage.
				this.originalBitmap = BitmapFactory.decodeFile(tempPhotoFile
						.getPath());
				AppUtils.setTag(photoPath);
				AppUtils.saveBitmapToFile(this.originalBitmap, photoPath);
				// The thumbnail is decoded again from the file that was just saved, at 150x150. If
				// decoding fails, photoBytes and the preview keep whatever they held before.
				this.thumbnailBitmap = AppUtils.decodeSampledBitmap(150, 150,
						photoPath);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				if (this.thumbnailBitmap == null)
					break;
				this.thumbnailBitmap
						.compress(Bitmap.CompressFormat.JPEG, 100,
								stream);
				this.photoBytes = stream.toByteArray();
				addPhotoView.setImageBitmap(this.thumbnailBitmap);
				break;
			case 3:
				try {
					// The gallery item is copied into tempPhotoFile because CropImage is given a
					// file path, not a content URI. If opening or copying fails, the exception is
					// printed and no crop starts.
					InputStream inputStream = getContentResolver()
							.openInputStream(data.getData());
					FileOutputStream outputStream = new FileOutputStream(
							tempPhotoFile);
					copyStream(inputStream, outputStream);
					outputStream.close();
					inputStream.close();
					startCrop();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
	}

	@Override
	public void onClick(View view) {

		// Tapping one of these fields clears any earlier error on it.
		if (view == usernameField)
			resetFieldError(usernameField, getString(R.string.strUsername));
		else if (view == firstNameField)
			resetFieldError(firstNameField, getString(R.string.strFirstname));
		else if (view == lastNameField)
			resetFieldError(lastNameField, getString(R.string.strlastname));
		else if (view == emailField)
			resetFieldError(emailField, getString(R.string.strEmail));
		else if (view == passwordField)
			resetFieldError(passwordField, getString(R.string.strPassword));
		else if (view == submitButton) {
			// Checks run in a fixed order: username, password, first name, last name, email
			// present, email format, optional link, network. Each failure returns, so only the
			// first problem is reported. The trimmed check catches whitespace-only input, e.g. "
			// ".
			if ((usernameField.getText() == null)
					|| (usernameField.getText().toString().trim()
							.equalsIgnoreCase(""))
					|| (usernameField.getText().length() == 0)) {
				Toast.makeText(context, getString(R.string.strAddUsernamme),
						Toast.LENGTH_SHORT).show();
				showFieldError(usernameField,
						getString(R.string.strAddUsernamme));
				return;
			}

			if ((passwordField.getText() == null)
					|| (passwordField.getText().toString().trim()
							.equalsIgnoreCase(""))
					|| (passwordField.getText().length() == 0)) {
				Toast.makeText(context, getString(R.string.strAddpassword),
						Toast.LENGTH_SHORT).show();
				showFieldError(passwordField,
						getString(R.string.strAddpassword));
				return;

			}
			if ((firstNameField.getText() == null)
					|| (firstNameField.getText().toString().trim()
							.equalsIgnoreCase(""))
					|| (firstNameField.getText().length() == 0)) {
				Toast.makeText(context, getString(R.string.strAddfirstname),
						Toast.LENGTH_SHORT).show();
				showFieldError(firstNameField,
						getString(R.string.strAddfirstname));
				return;

			}
			if ((lastNameField.getText() == null)
					|| (lastNameField.getText().toString().trim()
							.equalsIgnoreCase(""))
					|| (lastNameField.getText().length() == 0)) {
				Toast.makeText(context, getString(R.string.strAddlastname),
						Toast.LENGTH_SHORT).show();
				showFieldError(lastNameField,
						getString(R.string.strAddlastname));
				return;

			}
			if ((emailField.getText() == null)
					|| (emailField.getText().toString().trim()
							.equalsIgnoreCase(""))
					|| (emailField.getText().length() == 0)) {
				Toast.makeText(context, getString(R.string.strAddemail),
						Toast.LENGTH_SHORT).show();
				showFieldError(emailField, getString(R.string.strAddemail));
				return;

			}
			if (!emailField.getText().toString().trim()
					.matches(EMAIL_PATTERN)) {
				showFieldError(emailField, getString(R.string.strInvalidemail));
				Toast.makeText(context, getString(R.string.strInvalidemail),
						Toast.LENGTH_SHORT).show();
				return;

			}

			// The link is optional: it is checked only when the field is not empty.
			if (linkField.getText().toString().equals("") == false) {

				if (AppUtils.isValidUrl(linkField.getText().toString()) == false) {
					AppUtils.showMessageDialog(this,
							"Please enter valid link");
					return;

				}

			}

			if (!AppUtils.isNetworkAvailable(context)) {
				AppUtils.showMessageDialog(context,
						"Please check your internet connection");
				return;
			}

			// The values are copied into fields because the request builders read them later.
			// Position, company, country, password and address are kept as typed; the others are
			// trimmed.
			username = usernameField.getText().toString().trim();
			firstName = firstNameField.getText().toString().trim();
			lastName = lastNameField.getText().toString().trim();
			email = emailField.getText().toString().trim();
			agentCode = agentCodeField.getText().toString().trim();
			contactNo = mobileField.getText().toString().trim();
			link = linkField.getText().toString().trim();
			position = positionField.getText().toString();
			companyName = companyField.getText().toString();
			country = countryField.getText().toString();
			dateOfBirth = birthDayView.getText().toString().trim();
			password = passwordField.getText().toString();
			occupationAddress = addressField.getText().toString();

			checkEmailAvailability();
			return;

		}else if (view == birthDayView) {
			{ 
				// The same yyyy-MM-dd format both reads the current text to preset the picker and
				// writes the chosen date. If the text does not parse, the picker opens on today.
				final SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd");
				Calendar mcurrentDate = Calendar.getInstance();
				String strDate = birthDayView.getText().toString();
				if ((strDate != null) && (!strDate.equalsIgnoreCase(""))) {
					try {
						mcurrentDate.setTime(formatter.parse(strDate));
					} catch (Exception e) {

					}

				}

				int mYear = mcurrentDate.get(Calendar.YEAR);
				int mMonth = mcurrentDate.get(Calendar.MONTH);
				int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog mDatePicker = new DatePickerDialog(
						RegistrationActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view,
									int selectedyear, int selectedmonth,
									int selectedday) {
								// DatePicker months start at 0, like Calendar's, so they pass
								// straight through; choosing 5 March 1990 gives selectedmonth 2
								// and the text "1990-03-05".
								Calendar c = Calendar.getInstance();
								c.set(Calendar.YEAR, selectedyear);
								c.set(Calendar.MONTH, selectedmonth);
								c.set(Calendar.DAY_OF_MONTH, selectedday);
								birthDayView.setText(formatter.format(c
										.getTime()));
							}
						}, mYear, mMonth, mDay);
				mDatePicker.setTitle("Select Birth date");
				mDatePicker.show();

			}

			return;
			
		}else if (view == addPhotoView) {

			// Without storage permission nothing opens here. A grant later delivered under request
			// code 1005 runs the same two steps in onRequestPermissionsResult.
			if (AppUtils.checkStoragePermission(RegistrationActivity.this)) {
				prepareTempFile();
				showImageChooser();
			}

			return;
			
		}else if (view == noBandImage) {

			// The icon and its surrounding layout act the same way, and each choice switches the
			// other option's image to deselected.
			noBandImage.setImageDrawable(selectedDrawable);
			haveBandImage.setImageDrawable(deselectedDrawable);
			noBand = true;
			return;

		}else if (view == haveBandImage) {

			haveBandImage.setImageDrawable(selectedDrawable);
			noBandImage.setImageDrawable(deselectedDrawable);
			noBand = false;
			return;

		} else if (view == haveBandLayout) {

			haveBandImage.setImageDrawable(selectedDrawable);
			noBandImage.setImageDrawable(deselectedDrawable);
			noBand = false;
			return;

		} else if (view == noBandLayout) {

			noBandImage.setImageDrawable(selectedDrawable);
			haveBandImage.setImageDrawable(deselectedDrawable);
			noBand = true;
			return;

		} else if (view == backImage) {
			finish();
			return;

		}
		if (view == spareView) {

		} else
			return;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first grant result is checked, and only code 1005 leads on to the image
		// chooser.
		if (grantResults != null && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			switch (requestCode) {

			case 1005:
				prepareTempFile();
				showImageChooser();
				break;
			default:
				break;
			}
		}
	}
}
