/*
 * Lets a signed-in user edit their profile fields, choose which fields others may see, and replace
 * their profile photo. onCreate loads the stored LoginModel and UserPermissionsModel from the
 * database helper, then fills the edit fields, the cached baseline strings and the per-field
 * toggle flags. On save, changed fields are POSTed first, and the permission POST always follows
 * that response. When nothing changed, only the permission POST is sent, and a successful
 * permission response stores the permissions and closes the screen. For the photo, a camera shot
 * or a gallery image lands in one temp file and is cropped to a square. The result is downsampled,
 * shown and uploaded as a multipart JPEG, and an upload success triggers a fresh login so the
 * stored user model picks up the new photo.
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
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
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
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravidor.PreferenceStore;
import com.bravidor.common.LoginSession;
import com.bravidor.common.AppUtils;
import com.bravidor.model.LoginModel;
import com.bravidor.model.UserModel;
import com.bravidor.model.UserPermissionsModel;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * One flag per visibility toggle. onCreate seeds it from the stored permission strings,
     * onClick flips it, and buildPermissionBody sends it as a JSON boolean. The name flag is
     * driven by the first-name row.
     */
    boolean nameChecked = false, pendingFlag = false, emailChecked = false,
            mobileChecked = false, positionChecked = false,
            birthDayChecked = false, companyChecked = false,
            countryChecked = false, addressChecked = false,
            linkChecked = false;

    /**
     * Inputs whose trimmed text is both the update request body and what hasProfileChanged
     * compares against the cached strings.
     */
    EditText firstNameEdit, lastNameEdit, emailEdit, mobileEdit, positionEdit, companyEdit, countryEdit,
            addressEdit, linkEdit;
    /**
     * nameText, positionText and emailHeader are header labels written once in onCreate. The other
     * row labels are extra tap targets for the toggles. birthDayText holds a yyyy-MM-dd string set
     * only by the date picker.
     */
    TextView logoutText, nameText, positionText, emailHeader,
            firstNameView,  emailView, mobileView,
            positionView, birthDayView, companyView,
            countryView, addressView, linkView,
            birthDayText;

    /**
     * The check images show each field's toggle state (checkedIcon or uncheckedIcon) and also
     * accept taps. backButton closes the screen.
     */
    ImageView profileImageView, firstNameCheck, emailCheck,
            mobileCheck, positionCheck, birthDayCheck,
            companyCheck, countryCheck, addressCheck,
            linkCheck, lastNameCheck, backButton;

    /**
     * Row containers whose background switches between selectedBackground and unselectedBackground
     * along with the toggle. Tapping a row flips its field's permission.
     */
    RelativeLayout  firstNameRow, emailRow, mobileRow,
            positionRow, birthDayRow, companyRow,
            countryRow, addressRow, linkRow, lastNameRow;

    Button saveButton;
    /**
     * Assigned in initViews, so dialogs built from it need initViews to have run first.
     */
    Context context;

    // for image select and capture----
    private Uri photoUri = null;
    /**
     * The one working file for both camera output and gallery copies. It is created by
     * createTempPhotoFile, handed to the crop screen by path, and decoded again after cropping.
     */
    private File tempPhotoFile = null;
    /**
     * Backs the image-source dialog. Position 0 launches the camera and any other position opens
     * the gallery.
     */
    private ArrayAdapter<String> imageSourceAdapter = null;
    /**
     * Static destination of the last processed crop, with a random suffix per result.
     * getFileParams attaches the photo only while this is non-empty.
     */
    public static String photoPath = null;

    private Bitmap unusedBitmap = null;

    /**
     * Full-size decode of the cropped temp file. The previous one is recycled before each new
     * decode to release its pixel memory.
     */
    private Bitmap selectedBitmap = null;
    /**
     * Downsampled copy read back from photoPath with a 500 by 500 request size. It is shown in the
     * profile image and compressed into photoBytes.
     */
    private Bitmap scaledBitmap = null;
    /**
     * JPEG bytes of scaledBitmap at quality 100, sent as the multipart file part.
     */
    private byte[] photoBytes = null;
    /**
     * Photo URL from the stored user model, loaded by ProfileImageTask when non-empty.
     */
    String profilePhotoUrl;

    // model
    private LoginModel loginModel;

    /**
     * Application-wide database helper that reads and writes the user info and the permissions
     * model.
     */
    private DatabaseHelper sessionStore;
    /**
     * Shared loader instance. The options show the same placeholder while loading, for an empty
     * URI and on failure, cache in memory and on disk, and honour EXIF orientation.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    /**
     * Used only by ProfileImageTask. The network calls each create their own local loading dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Toggle visuals, loaded in onCreate before any toggle state is applied.
     */
    Drawable checkedIcon ,uncheckedIcon, selectedBackground, unselectedBackground;


    /**
     * Scales the bitmap the view currently holds by one factor, so that its larger side equals
     * dispwidth. The view's layout size is then fixed to the result. The drawable must be a
     * BitmapDrawable and the view's parent must be a RelativeLayout, otherwise the casts throw.
     */
    private void fitImageToWidth(ImageView imgView, int dispwidth) {

        Bitmap bitmap = ((BitmapDrawable)imgView.getDrawable()).getBitmap();

        int bwidth  = bitmap.getWidth();
        int bheight = bitmap.getHeight();
        float newwidth = (float) dispwidth;
        float widthScale = newwidth / bwidth;
        // Both scales use dispwidth as the target, so the smaller one belongs to the longer side.
        // For example, 500x400 with dispwidth 1080 gives widthScale 2.16 and heightScale 2.7.
        float heightScale = newwidth / bheight;
        float proportionalScale;

        // use the smaller scale so the whole image fits
        if (widthScale <= heightScale) {
            proportionalScale = widthScale;
        } else {
            proportionalScale = heightScale;
        }

        // Continuing the example, the chosen 2.16 turns 500x400 into about 1080x864 with the
        // aspect ratio kept.
        Matrix mat = new Matrix();
        mat.postScale(proportionalScale, proportionalScale);
        // Filtering is on for a smoother result. This local shadows the scaledBitmap field, which
        // stays untouched.
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bwidth, bheight, mat, true);
        BitmapDrawable scaledObject = new BitmapDrawable(scaledBitmap);

        int scaledWidth  = scaledBitmap.getWidth();
        int scaledHeight = scaledBitmap.getHeight();
        imgView.setImageDrawable(scaledObject);

        // Setting exact width and height makes the view match the scaled bitmap instead of its
        // layout XML size.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
        lp.width = scaledWidth;
        lp.height = scaledHeight;
        imgView.setLayoutParams(lp);
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1. Only the bytesRead portion of
     * each chunk is written, so the last partial chunk is not padded. Neither stream is closed
     * here; the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Baseline values the form is compared against. They are set from the stored user model in
     * onCreate and refreshed after a successful update. link comes from preferences rather than
     * the user model.
     */
    String firstName, lastName, email, mobile,
            position, birthDay, companyName,
            country, address, link;

    /**
     * Status is matched case-insensitively against "success". A null response does nothing. Both
     * the success and the failure branch end in sendPermissionUpdate, so visibility settings are
     * still sent when the profile update is rejected.
     */
    private void handleProfileUpdateResponse(JSONObject jsonResponse) {

        if (jsonResponse != null) {
            String statusValue = jsonResponse.optString("status");

            if (statusValue != null && statusValue.equalsIgnoreCase("success")) {

                String strEmail = emailEdit.getText().toString().trim();
                String strFirstName = firstNameEdit.getText().toString().trim();
                String strLastName = lastNameEdit.getText().toString().trim();
                String strMobile = mobileEdit.getText().toString().trim();
                String strLink = linkEdit.getText().toString().trim();
                String strPosition = positionEdit.getText().toString().trim();
                String strCompanyName = companyEdit.getText().toString().trim();
                String strCountry = countryEdit.getText().toString().trim();
                String strBirthDay = birthDayText.getText().toString().trim();
                String strAddress = addressEdit.getText().toString().trim();

                // Refreshing the baseline means a second save without further edits counts as
                // unchanged and sends only permissions.
                firstName = strFirstName;
                lastName = strLastName;
                email = strEmail;
                mobile = strMobile;
                link = strLink;
                position = strPosition;
                birthDay = strBirthDay;
                companyName = strCompanyName;
                country = strCountry;
                address = strAddress;

                if (loginModel != null) {
                    UserModel userModel = loginModel.getData();
                    // The username is kept equal to the email, so the later re-login in
                    // buildLoginBody uses the edited address.
                    userModel.setUsername(strEmail);
                    userModel.setFname(strFirstName);
                    userModel.setLname(strLastName);
                    userModel.setEmail(strEmail);
                    userModel.setContact_no(strMobile);
                    userModel.setPosition(strPosition);
                    userModel.setCompany_name(strCompanyName);
                    userModel.setCountry(strCountry);
                    userModel.setDob(strBirthDay);
                    userModel.setOcc_address(strAddress);

                    // The link is not a UserModel field here. It is kept in preferences under
                    // user_model_link, where onCreate reads it back.
                    PreferenceStore.putString(UpdateProfileActivity.this, "user_model_link", strLink);

                    loginModel.setData(userModel);
                    // Saved with the password already held by the model, since the form never
                    // edits it.
                    sessionStore.saveUserInfo(loginModel, loginModel.getData().getPassword());
                }
                sendPermissionUpdate();
            } else {
                // The server message is shown before the permission request goes out.
                AppUtils.showMessageDialog(UpdateProfileActivity.this,
                        jsonResponse.optString("msg"));
                sendPermissionUpdate();
            }
        }
    }

    /**
     * Only status "Success" (case-insensitive) counts. It stores the permission model onClick has
     * been mutating, records the link flag in preferences, shows a toast and finishes. "Error"
     * shows the value under the Error key. Any other status, or a null response, shows the generic
     * invalid-response message and keeps the screen open.
     */
    private void handlePermissionResponse(JSONObject jsonObject) {
        if (jsonObject != null) {
            String statusValue = jsonObject.optString("status");
            if (statusValue != null && !statusValue.equalsIgnoreCase("") &&
                    statusValue.equalsIgnoreCase("Success")) {
                try {
                    sessionStore.savePermissions(permissionsModel);
                    // The link permission lives only in preferences, stored as the text "true" or
                    // "false". onCreate compares it with "false".
                    PreferenceStore.putString(UpdateProfileActivity.this,
                            "user_permit_link", String.valueOf(linkChecked));

                    Toast.makeText(UpdateProfileActivity.this,
                            "User Profile Updated",
                            Toast.LENGTH_SHORT).show();

                    // The screen closes only on this path, so a failed permission update leaves
                    // the form open for another try.
                    finish();
                } catch (Exception ex) {

                }
            } else if (statusValue != null && !statusValue.equalsIgnoreCase("") &&
                    statusValue.equalsIgnoreCase("Error")) {
                AppUtils.showMessageDialog(UpdateProfileActivity.this,
                        jsonObject.optString("Error"));
            } else {
                AppUtils.showMessageDialog(UpdateProfileActivity.this,
                        getString(R.string.strinvalidresponse));
            }
        } else {
            AppUtils.showMessageDialog(UpdateProfileActivity.this,
                    getString(R.string.strinvalidresponse));
        }
    }

    /**
     * On success the user is logged in again so the stored model picks up the new photo URL. The
     * server message is shown on both paths. A null response shows nothing.
     */
    private void handlePhotoUploadResponse(JSONObject jsonObject) {

        if (jsonObject != null) {
            String statusValue = jsonObject.optString("status");
            String msgValue = jsonObject.optString("msg");

            if (statusValue != null && !statusValue.equalsIgnoreCase("") &&
                    statusValue.equalsIgnoreCase("success")) {

                // login() posts asynchronously, so the message dialog appears before the login
                // response is handled.
                if (sessionStore != null) {
                    login();
                }
                AppUtils.showMessageDialog(context, msgValue);

            } else {
                AppUtils.showMessageDialog(context, msgValue);
            }
        }
    }

    /**
     * Rebuilds a LoginModel from the whole response with Gson and stores it with the previous
     * password. It also copies the two link values into preferences, stores the permissions if
     * present and publishes the model to LoginSession. The activity's own loginModel field is not
     * replaced. A non-success status shows the server message.
     */
    private void handleLoginResponse (JSONObject jsonObject) {
        if (jsonObject != null) {
            String statusValue = jsonObject.optString("status");
            if (statusValue != null && !statusValue.equalsIgnoreCase("") &&
                    statusValue.equalsIgnoreCase("success")) {
                try {
                    Gson gson = new Gson();
                    JsonParser parser = new JsonParser();
                    JsonElement responseElement = parser.parse(jsonObject.toString());
                    // This local shadows the field, which is why the password below is read
                    // through this.loginModel.
                    LoginModel loginModel = gson.fromJson(responseElement, LoginModel.class);
                    // keep the stored password, the login response is parsed into a new model
                    String password = this.loginModel.getData().getPassword();

                    sessionStore.saveUserInfo(loginModel, password);
                    // getJSONObject throws when data or data.permissions is absent. The catch then
                    // skips the remaining steps, although saveUserInfo has already run.
                    PreferenceStore.putString(UpdateProfileActivity.this, "user_model_link", jsonObject.getJSONObject("data").optString("link"));
                    PreferenceStore.putString(UpdateProfileActivity.this, "user_permit_link", jsonObject.getJSONObject("data").getJSONObject("permissions").optString("link"));
                    UserPermissionsModel permissionsModel = loginModel.getData().getPermissions();
                    if (permissionsModel != null) {
                        sessionStore.savePermissions(permissionsModel);
                    }
                    // Other screens reading LoginSession see the refreshed model from here on.
                    LoginSession.INSTANCE.setLoginModel(loginModel);
                } catch (Exception ex) {

                }
            } else {
                String msgValue = jsonObject.optString("msg");
                AppUtils.showMessageDialog(context, msgValue);
            }
        }
    }

    /**
     * Not cancelable, so back or an outside tap cannot dismiss it. Only Yes, which logs out, or No
     * closes it.
     */
    private void showLogoutDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(R.string.strLogoutMsg)
                .setCancelable(false)
                .setNegativeButton(R.string.strNo,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.strYes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                logout();
                            }
                        }).show();

    }

    /**
     * Clears the stored user data and sets both boolean preferences to true. It then opens
     * LoginActivity and calls finishAffinity so no screen of the signed-in session stays on the
     * back stack. Nothing happens when sessionStore is null.
     */
    private void logout() {
        if (sessionStore != null) {
            sessionStore.clearUserData();

            AppUtils.saveBooleanPreference(context, getString(R.string.logoinUser),true);
            AppUtils.saveBooleanPreference(context, getString(R.string.pairing),true);
            Intent loginIntent = new Intent(context, LoginActivity.class);
            startActivity(loginIntent);
            finishAffinity();
        }
    }

    /**
     * Looks up every view, so it must run after setContentView. It also prepares the image loader
     * and the source-list adapter and sets context.
     */
    private void initViews () {

        imageLoader = ImageLoader.getInstance();
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_no_img).showImageForEmptyUri(R.drawable.icon_no_img)
                .showImageOnFail(R.drawable.icon_no_img)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

        // context is assigned here. Dialogs created through it, including ProfileImageTask's,
        // depend on this running first.
        context = this;

        profileImageView = (ImageView) findViewById(R.id.img_ProfilePic);
        saveButton = (Button) findViewById(R.id.btnSaveProfile);
        backButton = (ImageView) findViewById(R.id.imgBackUpdateProfile);
        logoutText = (TextView) findViewById(R.id.tvLogout);
        nameText = (TextView) findViewById(R.id.tvNameUpdateprofile);
        positionText = (TextView) findViewById(R.id.tvName_2Updateprofile);
        emailHeader = (TextView) findViewById(R.id.tvEmialUpdateprofile);
        firstNameCheck = (ImageView) findViewById(R.id.imgchkFname);
        emailCheck = (ImageView) findViewById(R.id.imgchkEmail);
        mobileCheck = (ImageView) findViewById(R.id.imgchkMobilno);
        positionCheck = (ImageView) findViewById(R.id.imgchkPosition);
        birthDayCheck = (ImageView) findViewById(R.id.imgchkBirthDay);
        companyCheck = (ImageView) findViewById(R.id.imgchkCompanyName);
        countryCheck = (ImageView) findViewById(R.id.imgchkCountry);
        addressCheck = (ImageView) findViewById(R.id.imgchkBusinessAddress);
        linkCheck =  (ImageView) findViewById(R.id.imgchklink);
        lastNameCheck = (ImageView) findViewById(R.id.imgchkLname);
        firstNameView = (TextView) findViewById(R.id.etFname);
        emailView = (TextView) findViewById(R.id.etEmail);
        mobileView = (TextView) findViewById(R.id.etMobileno);
        positionView = (TextView) findViewById(R.id.etPosition);
        birthDayView = (TextView) findViewById(R.id.etBirthDay);
        companyView = (TextView) findViewById(R.id.etCompanyName);
        countryView = (TextView) findViewById(R.id.etCountry);
        addressView = (TextView) findViewById(R.id.etBusinessAddress);
        linkView = (TextView) findViewById(R.id.txtLLink);
        firstNameRow =   (RelativeLayout) findViewById(R.id.updateProfile_relFirstName);
        emailRow = (RelativeLayout) findViewById(R.id.updateProfile_relEmail);
        mobileRow = (RelativeLayout) findViewById(R.id.updateProfile_relMobileno);
        positionRow = (RelativeLayout) findViewById(R.id.updateProfile_relPosition);
        birthDayRow = (RelativeLayout) findViewById(R.id.updateProfile_relBirthDay);
        companyRow = (RelativeLayout) findViewById(R.id.updateProfile_relCompanyName);
        countryRow = (RelativeLayout) findViewById(R.id.updateProfile_relCountry);
        addressRow = (RelativeLayout) findViewById(R.id.updateProfile_relBusinessAddress);
        linkRow =  (RelativeLayout) findViewById(R.id.relupdateProfileLink);
        lastNameRow =    (RelativeLayout) findViewById(R.id.updateProfile_relLastName);
        firstNameEdit = (EditText) findViewById(R.id.updateProfile_etFirstName);
        lastNameEdit = (EditText) findViewById(R.id.updateProfile_etLastName);
        emailEdit = (EditText) findViewById(R.id.updateProfile_etEmail);
        mobileEdit = (EditText) findViewById(R.id.updateProfile_etMobilNo);
        linkEdit = (EditText) findViewById(R.id.etLink);
        positionEdit = (EditText) findViewById(R.id.updateProfile_etPosition);
        // A TextView, not an EditText, so the birth date can only change through the picker opened
        // from onClick.
        birthDayText = (TextView) findViewById(R.id.updateProfile_txtBirthDay);
        companyEdit = (EditText) findViewById(R.id.updateProfile_etCompanyName);
        countryEdit = (EditText) findViewById(R.id.updateProfile_etCountry);
        addressEdit = (EditText) findViewById(R.id.updateProfile_etBusinessAddress);

        // The order of this resource array matters: showImageSourceDialog treats index 0 as the
        // camera.
        String[] imageSource = getResources().getStringArray(R.array.ImageSelection);
        imageSourceAdapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, imageSource);
    }

    /**
     * Every clickable view shares the single onClick(View) handler, which dispatches by identity.
     * For each field, the row, the label and the check image all toggle the same permission.
     */
    private void setClickListeners () {
        saveButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        logoutText.setOnClickListener(this);
        firstNameCheck.setOnClickListener(this);
        emailCheck.setOnClickListener(this);
        mobileCheck.setOnClickListener(this);
        positionCheck.setOnClickListener(this);
        birthDayCheck.setOnClickListener(this);
        companyCheck.setOnClickListener(this);
        countryCheck.setOnClickListener(this);
        addressCheck.setOnClickListener(this);
        linkCheck.setOnClickListener(this);
        lastNameCheck.setOnClickListener(this);
        birthDayView.setOnClickListener(this);
        birthDayText.setOnClickListener(this);

        firstNameRow.setOnClickListener(this);
        emailRow.setOnClickListener(this);
        mobileRow.setOnClickListener(this);
        positionRow.setOnClickListener(this);
        birthDayRow.setOnClickListener(this);
        companyRow.setOnClickListener(this);
        countryRow.setOnClickListener(this);
        addressRow.setOnClickListener(this);
        linkRow.setOnClickListener(this);

        firstNameView.setOnClickListener(this);
        emailView.setOnClickListener(this);
        mobileView.setOnClickListener(this);
        positionView.setOnClickListener(this);
        birthDayView.setOnClickListener(this);
        companyView.setOnClickListener(this);
        countryView.setOnClickListener(this);
        addressView.setOnClickListener(this);
        linkView.setOnClickListener(this);
        profileImageView.setOnClickListener(this);
    }

    /**
     * Opens the crop screen on the temp file with a 100:100 aspect ratio, so the crop is square
     * and scaled. The result comes back as request code 2. tempPhotoFile must already exist from
     * createTempPhotoFile.
     */
    private void cropImage() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempPhotoFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 100);
        intent.putExtra("aspectY", 100);
        startActivityForResult(intent, 2);
    }

    /**
     * Returns true if any of the ten trimmed field values differs from its cached baseline,
     * ignoring case. An edit that only changes case, such as "paris" to "Paris", counts as
     * unchanged, so only permissions are sent. All ten cached strings must be non-null, because
     * equalsIgnoreCase is called on them.
     */
    private boolean hasProfileChanged () {
        String strEmail = emailEdit.getText().toString().trim();
        String strFirstName = firstNameEdit.getText().toString().trim();
        String strLastName = lastNameEdit.getText().toString().trim();
        String strMobile = mobileEdit.getText().toString().trim();
        String strLink = linkEdit.getText().toString().trim();
        String strPosition = positionEdit.getText().toString().trim();
        String strCompanyName = companyEdit.getText().toString().trim();
        String strCountry = countryEdit.getText().toString().trim();
        String strBirthDay = birthDayText.getText().toString().trim();
        String strAddress = addressEdit.getText().toString().trim();

        // The field text is trimmed but the baseline is not. A stored "Bob " against a field
        // showing "Bob" therefore compares unequal and triggers a full update.
        if (!email.equalsIgnoreCase(strEmail) || !firstName.equalsIgnoreCase(strFirstName)
                || !lastName.equalsIgnoreCase(strLastName) || !link.equalsIgnoreCase(strLink)
                || !mobile.equalsIgnoreCase(strMobile) || !position.equalsIgnoreCase(strPosition)
                || !companyName.equalsIgnoreCase(strCompanyName) || !country.equalsIgnoreCase(strCountry)
                || !birthDay.equalsIgnoreCase(strBirthDay) || !address.equalsIgnoreCase(strAddress)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the update body from the trimmed form values plus the user id and the update flag
     * resource. If the stored user data is null the object stays empty. Any exception is
     * swallowed, and whatever was put before it is still returned.
     */
    private JSONObject buildUpdateRequestBody(){// for webservice
        JSONObject userRequestBody = new JSONObject();
        try {
            if(loginModel.getData() != null){

                userRequestBody.put("userid", loginModel.getData().getId());
                userRequestBody.put("flag", getString(R.string.flag_updateuser));
                userRequestBody.put("fname", firstNameEdit.getText().toString().trim());
                userRequestBody.put("lname", lastNameEdit.getText().toString().trim());
                userRequestBody.put("email", emailEdit.getText().toString().trim());
                userRequestBody.put("contact_no", mobileEdit.getText().toString().trim());
                userRequestBody.put("link", linkEdit.getText().toString().trim());
                userRequestBody.put("position", positionEdit.getText().toString().trim());
                userRequestBody.put("company_name", companyEdit.getText().toString().trim());
                userRequestBody.put("country", countryEdit.getText().toString().trim());
                // dob is sent in the picker's yyyy-MM-dd form, or as whatever text was loaded from
                // the stored model.
                userRequestBody.put("dob", birthDayText.getText().toString().trim());
                userRequestBody.put("occ_address", addressEdit.getText().toString().trim());
            }
        } catch (Exception e) {}
        return userRequestBody;
    }

    /**
     * Shows a modal wait dialog, then POSTs the update body. Every exit path dismisses the dialog:
     * the response listener, the error listener, or the catch if building the request throws. A
     * network error gives the user no message and no permission request follows.
     */
    private void sendProfileUpdate () {
        final ProgressDialog loadingDialog = ProgressDialog.show(this, "",
                getString(R.string.strpleasewait));

        try {
            RequestQueue requestQueue = VolleySingleton.getInstance(UpdateProfileActivity.this).getRequestQueue();
            String requrl = getString(R.string.baseurl) + getString(R.string.wsupdateuser);
            JsonObjectRequest profileUpdateRequest = new JsonObjectRequest(Request.Method.POST,
                    requrl, buildUpdateRequestBody(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if (response != null) {
                        // The permission request is chained from inside this handler, so it only
                        // starts after the update response arrives.
                        handleProfileUpdateResponse(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            });

            // Each attempt waits up to 60000 ms. Retry count and backoff multiplier come from
            // Volley's defaults.
            profileUpdateRequest.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(profileUpdateRequest);
        } catch (Exception e) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Sends every toggle as a JSON boolean together with the user id and the permission flag
     * resource. permissionsModel holds the same choices as "true"/"false" strings. On an exception
     * the partly filled object is still returned.
     */
    private JSONObject buildPermissionBody() {
        JSONObject permissionObject = new JSONObject();
        try {
            permissionObject.put("flag", getString(R.string.flag_profilepermission));
            permissionObject.put("userid", loginModel.getData().getId());
            permissionObject.put("name", nameChecked);
            permissionObject.put("email", emailChecked);
            permissionObject.put("contact_no", mobileChecked);
            permissionObject.put("position", positionChecked);
            permissionObject.put("company_name", companyChecked);
            permissionObject.put("country", countryChecked);
            permissionObject.put("dob", birthDayChecked);
            permissionObject.put("occ_address", addressChecked);
            permissionObject.put("link", linkChecked);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return permissionObject;
    }

    /**
     * Same pattern as sendProfileUpdate, with its own wait dialog and a 60 s timeout. The response
     * is passed on even when null, so handlePermissionResponse shows the invalid-response message.
     */
    private void sendPermissionUpdate () {
        final ProgressDialog loadingDialog = ProgressDialog.show(this, "",
                getString(R.string.strpleasewait));

        try {
            RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
            String requrl = getString(R.string.baseurl) + getString(R.string.wsaddupdateprofilepermission);
            JsonObjectRequest profilePermissionReq = new JsonObjectRequest(Request.Method.POST,
                    requrl, buildPermissionBody(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (loadingDialog != null && loadingDialog.isShowing())
                                loadingDialog.dismiss();
                            handlePermissionResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loadingDialog != null && loadingDialog.isShowing())
                                loadingDialog.dismiss();
                        }

                    });

            profilePermissionReq.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(profilePermissionReq);
        } catch (Exception e) {
            e.printStackTrace();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Multipart upload through VolleySingleton's queue, like the other requests. The dialog is
     * dismissed before parsing, so a JSON parse failure also clears it.
     */
    private void uploadProfilePhoto() {

        // Unlike the JSON requests, construction here has no surrounding try, so the dialog is
        // dismissed only by the listeners.
        final ProgressDialog loadingDialog = ProgressDialog.show(this, "",
                getString(R.string.strpleasewait));

            String requestURL = getString(R.string.baseurl) + getString(R.string.wsupdateprofilephoto);
            MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, requestURL,
                    new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse response) {

                            JSONObject jsonObj;
                            // The body bytes are decoded with the platform default charset before
                            // being parsed as JSON.
                            String jsonParsingString = new String(response.data);
                            try {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                jsonObj = new JSONObject(jsonParsingString);
                                handlePhotoUploadResponse(jsonObj);
                            } catch (JSONException je) {
                                je.printStackTrace();
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                    }) {


                // Form fields of the multipart body. With a null loginModel the map is empty.
                // Otherwise the stored user data must be non-null to read the id.
                @Override
                protected Map<String, String> getTextParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    if (loginModel != null) {
                        String userId = loginModel.getData().getId();
                        params.put("flag", "profile_photo");
                        params.put("userid", userId);
                    }
                    return params;
                }

                // The photo is attached only when photoPath is set. photoPath is assigned just
                // before photoBytes in onActivityResult, and upload starts only after both are
                // set.
                @Override
                protected Map<String, MultipartRequest.MultipartFile> getFileParams() {

                    Map<String, MultipartRequest.MultipartFile> fileparam = new HashMap<String, MultipartRequest.MultipartFile>();
                    if (photoPath != null && !photoPath.trim().equalsIgnoreCase("")) {
                        fileparam.put("profile_photo", new MultipartRequest.MultipartFile("Profile_pic.jpg", photoBytes, "image/jpeg"));
                    }
                    return fileparam;
                }

            };

            // Goes through the same shared queue as the other requests. No retry policy is set
            // here, so Volley's defaults apply.
            VolleySingleton.getInstance(this).addToRequestQueue(multipartRequest);
    }

    /**
     * Credentials come from the activity's loginModel, whose email and username were updated after
     * a successful profile save.
     */
    private JSONObject buildLoginBody() {
        JSONObject loginJson = new JSONObject();
        try {
            String strUsername = loginModel.getData().getEmail();
            String strPassword = loginModel.getData().getPassword();
            loginJson.put("flag", getString(R.string.flag_userlogin));
            loginJson.put("username", strUsername);
            loginJson.put("password", strPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginJson;
    }

    /**
     * Same dialog-and-queue pattern as the other requests. The response goes to
     * handleLoginResponse, and network errors only dismiss the dialog.
     */
    private void login () {
        final ProgressDialog loadingDialog = ProgressDialog.show(this, "", getString(R.string.strpleasewait));

        try {
            RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
            JsonObjectRequest userLoginReq = new JsonObjectRequest(Request.Method.POST, getString(R.string.baseurl) +
                    getString(R.string.wslogin), buildLoginBody(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    handleLoginResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            });

            userLoginReq.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(userLoginReq);
        } catch (Exception e) {
            e.printStackTrace();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Uses a fixed file name, so each photo pick overwrites the last one. The file lives in the
     * external storage root when it is mounted, otherwise in the app's private files directory. It
     * must run before showImageSourceDialog, because both the camera URI and the crop step read
     * this field.
     */
    public void createTempPhotoFile() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tempPhotoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
        } else {
            tempPhotoFile = new File(this.getFilesDir(), "temp_photo.jpg");
        }
    }

    /**
     * Lists the sources from imageSourceAdapter. Choosing the camera starts request code 1 and
     * choosing the gallery starts request code 3; onActivityResult routes both to the crop step.
     */
    public void showImageSourceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.strSelectImg));
        builder.setAdapter(imageSourceAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    AppUtils.createAppFolder(context);

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // When no app can take pictures, the tap does nothing.
                    if (intent.resolveActivity(getPackageManager()) != null) {

                        try {
                            // FileProvider turns the temp file into a content URI the camera app
                            // can write to. If this throws, the error is logged and photoUri keeps
                            // its previous value.
                            photoUri = FileProvider.getUriForFile(UpdateProfileActivity.this,
                                    "com.bravidor.dating.fileprovider", tempPhotoFile);
                        } catch (Exception ex) {
                            Log.e("TakePicture", ex.getMessage());
                        }
                        // EXTRA_OUTPUT makes the camera write the full image into the temp file
                        // rather than returning a thumbnail in the result intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                        startActivityForResult(intent, 1);
                    }
                } else {
                    // select image from gallery...
                    Intent intent = new Intent();

                    // Show only images, no videos or anything else
                    intent.setType("image/*");
                    // GET_CONTENT returns a content URI. Case 3 copies it into the temp file so
                    // the crop step works on a local path for both sources.
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    // Always show the chooser (if there are multiple options
                    // available)
                    startActivityForResult(
                            Intent.createChooser(intent, "Complete action using"), 3);
                }

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only RESULT_OK results are handled. Camera (1) goes straight to cropping, gallery (3) copies
     * into the temp file first, and the crop result (2) is processed and uploaded. Cancelled or
     * failed results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // capture image from camera

                case 1:
                    cropImage();
                    break;
                case 2:
                {
                    // data must be non-null here. A crop result without an image path is ignored
                    // and nothing is uploaded.
                    if (data.getStringExtra("image-path") == null) {
                        break;
                    }
                    // The random int, which may be negative, gives each processed crop its own
                    // file name instead of reusing one.
                    Random generator = new Random();
                    int randomNumber = generator.nextInt();

                    final Bundle extras = data.getExtras();
                    photoPath = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.FolderPath) + File.separator + getString(R.string.profile) + "_" + randomNumber + ".jpg";

                    // Processing and upload happen only when the result carries extras.
                    if (extras != null) {
                        if (selectedBitmap != null) {
                            selectedBitmap.recycle();
                            selectedBitmap = null;
                        }
                        // Reads the temp file whose path was handed to the crop screen, not a
                        // bitmap from the intent.
                        selectedBitmap =
                                BitmapFactory.decodeFile(tempPhotoFile.getPath());
                        ByteArrayOutputStream boas = null;
                        {
                            // Target size for downsampling, so the uploaded image stays near 500
                            // by 500 pixels rather than full camera resolution.
                            int width = 500;
                            int height = 500;
                            AppUtils.setTag(photoPath);

                            // save to file and resize
                            AppUtils.saveBitmapToFile(selectedBitmap, photoPath);
                            scaledBitmap = AppUtils.decodeSampledBitmap(width, height, photoPath);
                            boas = new ByteArrayOutputStream();

                            // If the saved file cannot be decoded, the handler stops here. Nothing
                            // is shown, photoBytes is unchanged and no upload starts.
                            if (scaledBitmap == null) {
                                return;
                            }
                            // Quality 100 re-encodes the downsampled image with as little further
                            // loss as JPEG allows.
                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                    boas);
                            photoBytes = boas.toByteArray();

                        }
                        // The view shows the downsampled image, which fitImageToWidth then
                        // enlarges to the screen width.
                        profileImageView.setImageBitmap(scaledBitmap);

                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay()
                                .getMetrics(displaymetrics);
                        int width = displaymetrics.widthPixels;
                        fitImageToWidth(profileImageView, width);

                        // Without a connection the new photo is shown locally but never sent. The
                        // user must pick it again once online.
                        if (!AppUtils.isNetworkAvailable(UpdateProfileActivity.this)) {
                            AppUtils.showMessageDialog(UpdateProfileActivity.this,
                                    "Please check your internet connection");
                        } else {
                            uploadProfilePhoto();
                        }
                    }
                }
                break;
                // select image from gallery...

                case 3:
                    try {
                        // The streams are closed only when the copy succeeds. An exception is
                        // printed, leaves the streams open and skips cropping.
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        FileOutputStream fileOutputStream = new FileOutputStream(tempPhotoFile);
                        copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                        // Cropping after the copy means case 2 always reads the same temp file,
                        // whatever the source.
                        cropImage();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }

    }

    /**
     * Dispatches by view identity. Each field toggle flips its check image, row background,
     * boolean flag and the matching string in permissionsModel. The link toggle writes its state
     * straight to preferences instead, as soon as it is tapped. The other branches handle logout,
     * back, photo, save and the birth-date picker.
     */
    @Override
    public void onClick(View v) {
        if (v == firstNameRow || v == firstNameView || v == firstNameCheck) {
            if (nameChecked) {
                firstNameCheck.setImageDrawable(uncheckedIcon );
                firstNameRow.setBackground(unselectedBackground);
                nameChecked = false;
                // The model stores the choice as a string. It is only persisted when the
                // permission request later succeeds.
                permissionsModel.setName("false");
            } else {
                firstNameCheck.setImageDrawable(checkedIcon);
                firstNameRow.setBackground(selectedBackground);
                nameChecked = true;
                permissionsModel.setName("true");
            }
        } else if (v == emailRow || v == emailView || v == emailCheck) {
            if (emailChecked) {
                emailCheck.setImageDrawable(uncheckedIcon );
                emailRow.setBackground(unselectedBackground);
                emailChecked = false;
                permissionsModel.setEmail("false");
            } else {
                emailCheck.setImageDrawable(checkedIcon);
                emailRow.setBackground(selectedBackground);
                emailChecked = true;
                permissionsModel.setEmail("true");
            }
        } else if (v == mobileRow || v == mobileView || v == mobileCheck) {
            if (mobileChecked) {
                mobileCheck.setImageDrawable( uncheckedIcon );
                mobileRow.setBackground(unselectedBackground);
                mobileChecked = false;
                permissionsModel.setContact_no("false");
            } else {
                mobileRow.setBackground(selectedBackground);
                mobileCheck.setImageDrawable(checkedIcon);
                mobileChecked = true;
                permissionsModel.setContact_no("true");
            }
        } else if (v == positionRow || v == positionView || v == positionCheck) {
            if (positionChecked) {
                positionCheck.setImageDrawable( uncheckedIcon );
                positionRow.setBackground(unselectedBackground);
                positionChecked = false;
                permissionsModel.setPosition("false");
            } else {
                positionCheck.setImageDrawable(checkedIcon);
                positionRow.setBackground(selectedBackground);
                positionChecked = true;
                permissionsModel.setPosition("true");
            }
        } else if (v == birthDayRow || v == birthDayView || v == birthDayCheck ) {
            if (birthDayChecked)  {
                birthDayCheck.setImageDrawable( uncheckedIcon );
                birthDayRow.setBackground(unselectedBackground);
                birthDayChecked = false;
                permissionsModel.setDob("false");
            } else {
                birthDayCheck.setImageDrawable(checkedIcon);
                birthDayRow.setBackground(selectedBackground);
                birthDayChecked = true;
                permissionsModel.setDob("true");
            }
        } else if
                (v == companyRow || v == companyView || v == companyCheck) {
            if (companyChecked) {
                companyCheck.setImageDrawable( uncheckedIcon );
                companyRow.setBackground(unselectedBackground);
                permissionsModel.setCompany_name("false");
                companyChecked = false;
            } else {
                companyCheck.setImageDrawable(checkedIcon);
                companyRow.setBackground(selectedBackground);
                companyChecked = true;
                permissionsModel.setCompany_name("true");
            }
        } else if (v == countryRow || v == countryView || v==countryCheck)  {
            if (countryChecked) {
                countryCheck.setImageDrawable( uncheckedIcon );
                countryRow.setBackground(unselectedBackground);
                countryChecked = false;
                permissionsModel.setCountry("false");
            } else {
                countryCheck.setImageDrawable(checkedIcon);
                countryRow.setBackground(selectedBackground);
                permissionsModel.setCountry("true");
                countryChecked = true;
            }
        } else if (v == addressRow || v == addressView || v == addressCheck)  {
            if (addressChecked) {
                addressCheck.setImageDrawable( uncheckedIcon );
                addressRow.setBackground(unselectedBackground);
                addressChecked = false;
                permissionsModel.setOcc_address("false");
            } else {
                addressCheck.setImageDrawable(checkedIcon);
                addressRow.setBackground(selectedBackground);
                addressChecked = true;
                permissionsModel.setOcc_address("true");
            }
        } else if (v == linkRow || v == linkView || v == linkCheck)  {
            if (linkChecked) {
                linkCheck.setImageDrawable( uncheckedIcon );
                linkRow.setBackground(unselectedBackground);
                linkChecked = false;
                // Written immediately, so the stored link choice changes even if the user leaves
                // without saving.
                PreferenceStore.putString(UpdateProfileActivity.this, "user_permit_link", "false");
            } else {
                linkCheck.setImageDrawable(checkedIcon);
                linkRow.setBackground(selectedBackground);
                linkChecked = true;
                PreferenceStore.putString(UpdateProfileActivity.this, "user_permit_link", "true");
            }
        } else if(v == logoutText) {
            showLogoutDialog();
        } else if(v == backButton) {
            finish();
        } else if (v == profileImageView) {
            // When the storage check fails, nothing else happens here. onRequestPermissionsResult
            // repeats these two calls when request code 1005 is granted.
            if(AppUtils.checkStoragePermission(this)) {
                createTempPhotoFile();
                showImageSourceDialog();
            }
        } else if (v == saveButton) {
            // Checks run in order: connectivity, then link format only when the link is non-empty,
            // then whether any field changed. Only the last decides between a full update and a
            // permissions-only update.
            if (!AppUtils.isNetworkAvailable(this)) {
                AppUtils.showMessageDialog(UpdateProfileActivity.this,
                        "Please check your internet connection");
            } else if (!linkEdit.getText().toString().equals("") &&
                    !AppUtils.isValidUrl(linkEdit.getText().toString())) {
                AppUtils.showMessageDialog(UpdateProfileActivity.this,
                        "Please enter valid link");
            } else if (hasProfileChanged()) {
                // user has some changes to update
                sendProfileUpdate();
            } else {
                sendPermissionUpdate(); // though the user data is not changed ...but the checkbox permission will be updated
            }
        } else if(v == birthDayText) {
            // An empty or unparseable date leaves the picker on today's date, because the parse
            // failure is ignored.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar selectedDate = Calendar.getInstance();
            String dateString = birthDayText.getText().toString();
            if (dateString != null && ! dateString.equalsIgnoreCase("")) {
                try {
                    Date date = simpleDateFormat.parse(dateString);
                    selectedDate.setTime(date);
                } catch (Exception ex) {

                }
            }

            // Calendar months are zero-based, and DatePickerDialog expects the same, so the value
            // passes through unchanged.
            int mYear = selectedDate.get(Calendar.YEAR);
            int mMonth = selectedDate.get(Calendar.MONTH);
            int mDay = selectedDate.get(Calendar.DAY_OF_MONTH);
            final DatePickerDialog dialog = new DatePickerDialog(
                    this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Only the year, month and day are set, and the time of day is dropped by the
                    // formatter. A month index of 0 formats as 01.
                    Calendar mcal = Calendar.getInstance();
                    mcal.set(Calendar.YEAR, year);
                    mcal.set(Calendar.MONTH, monthOfYear);
                    mcal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String formattedBirthDay = simpleDateFormat.format(mcal.getTime());
                    birthDayText.setText(formattedBirthDay);
                }
            }, mYear, mMonth, mDay);
            dialog.setTitle("Select Birth date");
            dialog.show();
        }
    }

    /**
     * String copies of the stored permissions, used only in onCreate. Each must be non-null. Only
     * a case-insensitive "false" counts as unchecked, so "true", "1" or any other text shows the
     * field as visible.
     */
    String namePermit, emailPermit, mobilePermit, positionPermit, birthDayPermit, companyPermit, countryPermit, addressPermit, linkPermit;
    /**
     * Loaded once in onCreate, mutated in place by onClick, and saved by handlePermissionResponse
     * on success.
     */
    private UserPermissionsModel permissionsModel;
    /**
     * Setup order matters. requestWindowFeature must precede setContentView, views must exist
     * before listeners are attached, and the drawables must be loaded before the toggle states
     * that use them are applied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.updateprofile_screen);

        // The database helper comes from the application object, so every screen shares one store.
        sessionStore = ((TapOnApplication) getApplicationContext()).getDatabaseHelper();// for getting user data..
        loginModel = sessionStore.getUserInfo();
        permissionsModel = sessionStore.getPermissions();
        initViews();
        setClickListeners();
        checkedIcon = getResources().getDrawable(R.drawable.green_check);
        uncheckedIcon = getResources().getDrawable(R.drawable.gray_uchecked);
        selectedBackground = getResources().getDrawable(R.drawable.selected_design);
        unselectedBackground = getResources().getDrawable(R.drawable.unselected_design);

        if (permissionsModel != null) {
            companyPermit = permissionsModel.getCompany_name();
            mobilePermit = permissionsModel.getContact_no();
            countryPermit = permissionsModel.getCountry();
            birthDayPermit = permissionsModel.getDob();
            namePermit = permissionsModel.getName();
            addressPermit = permissionsModel.getOcc_address();
            // The link permission comes from preferences, defaulting to "false" when never stored.
            linkPermit = PreferenceStore.getString(UpdateProfileActivity.this, "user_permit_link", "false");
            positionPermit = permissionsModel.getPosition();
            emailPermit = permissionsModel.getEmail();
            // The link baseline is loaded only when permissions exist. It lives in preferences
            // under user_model_link, not in the user model.
            link = PreferenceStore.getString(UpdateProfileActivity.this, "user_model_link","");

            if (companyPermit.equalsIgnoreCase("false")) {
                companyCheck.setImageDrawable( uncheckedIcon );
                companyRow.setBackground(unselectedBackground);
                companyChecked = false;
            } else {
                companyCheck.setImageDrawable(checkedIcon);
                companyRow.setBackground(selectedBackground);
                companyChecked = true;
            }
            if (mobilePermit.equalsIgnoreCase("false")) {
                mobileCheck.setImageDrawable( uncheckedIcon );
                mobileRow.setBackground(unselectedBackground);
                mobileChecked = false;
            } else {
                mobileRow.setBackground(selectedBackground);
                mobileCheck.setImageDrawable(checkedIcon);
                mobileChecked = true;
            }
            if (countryPermit.equalsIgnoreCase("false")) {
                countryCheck.setImageDrawable( uncheckedIcon );
                countryRow.setBackground(unselectedBackground);
                countryChecked = false;
            } else {
                countryCheck.setImageDrawable(checkedIcon);
                countryRow.setBackground(selectedBackground);
                countryChecked = true;
            }
            if (birthDayPermit.equalsIgnoreCase("false")) {
                birthDayCheck.setImageDrawable( uncheckedIcon );
                birthDayRow.setBackground(unselectedBackground);
                birthDayChecked = false;
            } else {
                birthDayCheck.setImageDrawable(checkedIcon);
                birthDayRow.setBackground(selectedBackground);
                birthDayChecked = true;
            }
            if (namePermit.equalsIgnoreCase("false")) {
                firstNameCheck.setImageDrawable( uncheckedIcon );
                firstNameRow.setBackground(unselectedBackground);
                nameChecked = false;
            } else {
                firstNameCheck.setImageDrawable(checkedIcon);
                firstNameRow.setBackground(selectedBackground);
                nameChecked = true;
            }
            if (addressPermit.equalsIgnoreCase("false")) {
                addressCheck.setImageDrawable( uncheckedIcon );
                addressRow.setBackground(unselectedBackground);
                addressChecked = false;
            } else {
                addressCheck.setImageDrawable(checkedIcon);
                addressRow.setBackground(selectedBackground);
                addressChecked = true;
            }
            if (linkPermit.equalsIgnoreCase("false")) {
                linkCheck.setImageDrawable( uncheckedIcon );
                linkRow.setBackground(unselectedBackground);
                linkChecked = false;
            } else {
                linkCheck.setImageDrawable(checkedIcon);
                linkRow.setBackground(selectedBackground);
                linkChecked = true;
            }
            if (positionPermit.equalsIgnoreCase("false")) {
                positionCheck.setImageDrawable(uncheckedIcon );
                positionRow.setBackground(unselectedBackground);
                positionChecked = false;
            } else {
                positionCheck.setImageDrawable(checkedIcon);
                positionRow.setBackground(selectedBackground);
                positionChecked = true;
            }
            if (emailPermit.equalsIgnoreCase("false")) {
                emailCheck.setImageDrawable( uncheckedIcon );
                emailRow.setBackground(unselectedBackground);
                emailChecked = false;
            } else {
                emailCheck.setImageDrawable(checkedIcon);
                emailRow.setBackground(selectedBackground);
                emailChecked = true;
            }
        }
        if (loginModel != null) {
            // These values become the baseline hasProfileChanged compares against, and they also
            // fill the form.
            firstName = loginModel.getData().getFname();
            lastName = loginModel.getData().getLname();
            email = loginModel.getData().getEmail();
            mobile = loginModel.getData().getContact_no();
            position = loginModel.getData().getPosition();
            birthDay = loginModel.getData().getDob();
            companyName = loginModel.getData().getCompany_name();
            country = loginModel.getData().getCountry();
            address = loginModel.getData().getOcc_address();
            profilePhotoUrl = loginModel.getData().getProfile_photo();

            firstNameEdit.setText(firstName);
            lastNameEdit.setText(lastName);
            emailEdit.setText(email);
            companyEdit.setText(companyName);
            countryEdit.setText(country);
            mobileEdit.setText(mobile);
            linkEdit.setText(link);
            birthDayText.setText(birthDay);
            addressEdit.setText(address);
            positionEdit.setText(position);

            // Header text is set only here, so edits are not reflected in the header before the
            // screen is reopened.
            nameText.setText(firstName + " " + lastName);
            positionText.setText(position);
            emailHeader.setText("Email : " + email);
            // Started last, after the views and the photo URL are ready.
            new ProfileImageTask().execute();

        }
    }

    /**
     * onPreExecute shows the shared wait dialog on the main thread. doInBackground only posts the
     * image load and resize back to the main thread and returns. onPostExecute then dismisses the
     * dialog, so it covers the posting and not the image download.
     */
    private class ProfileImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty or null URL leaves the view with its layout image and skips
                    // resizing.
                    if (profilePhotoUrl != null && ! profilePhotoUrl.equalsIgnoreCase("")) {
                        imageLoader.displayImage(profilePhotoUrl, profileImageView, imageOptions);
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        int width = displaymetrics.widthPixels;
                        // fitImageToWidth scales whatever bitmap the view holds when this runs.
                        fitImageToWidth(profileImageView, width);
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses context, which initViews set before onCreate starts this task.
            progressDialog = ProgressDialog.show(context, "", getString(R.string.strpleasewait));
        }
    }

    /**
     * Only the first grant result is checked. Request code 1005 resumes the photo flow by creating
     * the temp file and showing the source dialog; other codes or a denial do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            switch (requestCode){
                case 1005:
                    createTempPhotoFile();
                    showImageSourceDialog();
                    break;
            }
        }
    }
}
