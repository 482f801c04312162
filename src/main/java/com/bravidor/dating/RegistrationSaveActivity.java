/*
 * Lets a newly registered user choose which profile fields other users may see, then sends those
 * choices to the server. onCreate binds the views, makes this activity the click listener for all
 * ten check icons and both buttons, and reads the user id from the launching Intent. Each check
 * icon click flips one boolean and swaps its drawable. The save button, when the network is up,
 * posts the booleans through the shared Volley queue. A success reply opens the login screen and
 * closes this screen and the activities below it that share its affinity; any other reply shows a
 * dialog.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravidor.common.AppUtils;

import org.json.JSONObject;

public class RegistrationSaveActivity extends Activity implements View.OnClickListener{

    Button saveButton;
    String userId;

    ImageView firstNameCheck,emailCheck,mobileCheck,positionCheck,birthDayCheck,companyCheck,countryCheck,businessAddressCheck,haveBandCheck, backButton;
    ImageView linkCheck;

    RelativeLayout firstNameLayout,emailLayout,mobileLayout,positionLayout,birthDayLayout,companyLayout,countryLayout,businessAddressLayout,haveBandLayout,linkLayout;
    TextView firstNameView,emailView,mobileView,positionView,birthDayView,companyNameView,countryView,businessAddressView,haveBandView;
    /**
     * Icons for the shared and unshared states, loaded in onCreate. onClick assigns one of them on
     * every toggle, so both must be set before the first click is handled.
     */
    Drawable checkedDrawable,uncheckedDrawable;

    /**
     * Sharing flags, one per check icon: name and email start shared and the rest start unshared.
     * onClick flips them and buildSaveParams reads them when save is tapped.
     */
    boolean nameShared =  true;
    boolean emailShared =  true;
    boolean contactShared =  false;
    boolean positionShared =  false;
    boolean birthDayShared =  false;
    boolean companyShared = false;
    boolean countryShared = false;
    boolean addressShared = false;
    boolean haveBandShared = false;
    boolean linkShared = false;

    /**
     * Must run after setContentView, because lookups by id search the inflated layout. It must
     * also run before setClickListeners, which calls methods on the buttons and check icons found
     * here.
     */
    private void bindViews() {

        saveButton = (Button) findViewById(R.id.btnSave);
        backButton= (ImageView) findViewById(R.id.imgBackRegisterSave);

        firstNameCheck = (ImageView) findViewById(R.id.imgchkFname);
        emailCheck = (ImageView) findViewById(R.id.imgchkEmail);
        mobileCheck = (ImageView) findViewById(R.id.imgchkMobilno);
        positionCheck = (ImageView) findViewById(R.id.imgchkPosition);
        birthDayCheck = (ImageView) findViewById(R.id.imgchkBirthDay);
        companyCheck =(ImageView) findViewById(R.id.imgchkCompanyName);
        countryCheck =(ImageView) findViewById(R.id.imgchkCountry);
        businessAddressCheck =(ImageView) findViewById(R.id.imgchkBusinessAddress);
        haveBandCheck =(ImageView) findViewById(R.id.imgchkHaveBand);
        linkCheck =(ImageView) findViewById(R.id.imgchkLink);

        firstNameView = (TextView) findViewById(R.id.tvFname);
        emailView = (TextView) findViewById(R.id.tvEmail);
        mobileView = (TextView) findViewById(R.id.tvMobileno);
        positionView = (TextView) findViewById(R.id.tvPosition);
        birthDayView = (TextView) findViewById(R.id.tvBirthDay);
        companyNameView =(TextView) findViewById(R.id.tvCompanyName);
        countryView =(TextView) findViewById(R.id.tvCountry);
        businessAddressView =(TextView) findViewById(R.id.tvBusinessAddress);
        haveBandView =(TextView) findViewById(R.id.tvHaveBand);

        firstNameLayout = (RelativeLayout)findViewById(R.id.relFirstName);
        emailLayout = (RelativeLayout)findViewById(R.id.relEmail);
        mobileLayout = (RelativeLayout)findViewById(R.id.relMobileno);
        positionLayout = (RelativeLayout)findViewById(R.id.relPosition);
        birthDayLayout = (RelativeLayout)findViewById(R.id.relBirthDay);
        companyLayout = (RelativeLayout)findViewById(R.id.relCompanyName);
        countryLayout = (RelativeLayout)findViewById(R.id.relCountry);
        businessAddressLayout = (RelativeLayout)findViewById(R.id.relBusinessAddress);
        haveBandLayout = (RelativeLayout)findViewById(R.id.relHaveBand);
        linkLayout = (RelativeLayout)findViewById(R.id.relLink);

    }

    /**
     * A status of Success in any letter case opens LoginActivity, and finishAffinity closes this
     * screen and the activities below it with the same affinity, so back does not return to
     * registration. A status of Error shows the reply's Error field. Any other status shows the
     * generic invalid-response text, including a missing one, for which optString gives an empty
     * string. A null reply does nothing.
     */
    private void handleSaveResponse(JSONObject response) {
        if (response != null) {
            String status = response.optString("status");
            if (status != null && !status.equalsIgnoreCase("") && status.equalsIgnoreCase("Success")) {
                try {
                    response.optString("msg");
                    Intent intent = new Intent(RegistrationSaveActivity.this,LoginActivity.class);
                    startActivity(intent);
                    finishAffinity();
                } catch (final Exception e) {
                }
            } else {
                if (status != null && !status.equalsIgnoreCase("")
                        && status.equalsIgnoreCase("Error")) {
                    AppUtils.showMessageDialog(RegistrationSaveActivity.this, response.optString("Error"));
                } else {
                    AppUtils.showMessageDialog(RegistrationSaveActivity.this, getString(R.string.strinvalidresponse));
                }
            }

        }
    }


    /**
     * Sends the save and back controls and every check icon to onClick, which tells them apart by
     * reference. If bindViews has not run first, these calls are made on null.
     */
    private void setClickListeners() {
        saveButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        firstNameCheck.setOnClickListener(this);
        emailCheck.setOnClickListener(this);
        mobileCheck.setOnClickListener(this);
        positionCheck.setOnClickListener(this);
        birthDayCheck.setOnClickListener(this);
        companyCheck.setOnClickListener(this);
        countryCheck.setOnClickListener(this);
        businessAddressCheck.setOnClickListener(this);
        haveBandCheck.setOnClickListener(this);
        linkCheck.setOnClickListener(this);
    }

    /**
     * Builds the POST body from the permission flag string, the user id read in onCreate, and each
     * sharing flag as a JSON boolean. For example, if no icon has been tapped, name and email are
     * true, and contact_no, position, company_name, country, dob, link and occ_address are false.
     */
    private JSONObject buildSaveParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("flag",getString(R.string.flag_profilepermission));
            params.put("userid",userId);
            params.put("name",nameShared);
            params.put("email",emailShared);
            params.put("contact_no",contactShared);
            params.put("position",positionShared);
            params.put("company_name",companyShared);
            params.put("country",countryShared);
            params.put("dob",birthDayShared);
            params.put("link",linkShared);
            params.put("occ_address",addressShared);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Shows a modal please-wait dialog, then queues a POST to the base URL joined with the
     * profile-permission endpoint. Both listeners dismiss the dialog, and only a response reaches
     * handleSaveResponse. If building or queueing throws, the catch dismisses the dialog so it
     * does not stay on screen.
     */
    private void submitRegistration() {
        final ProgressDialog progressDialog = ProgressDialog.show(RegistrationSaveActivity.this, "", getString(R.string.strpleasewait));
        try {
            RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getString(R.string.baseurl) + getString(R.string.wsaddupdateprofilepermission), buildSaveParams(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                            handleSaveResponse(jsonObject);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            });
            // Volley policy with a 60000 ms timeout, one retry and a backoff multiplier of 1.0.
            // The retry adds the current timeout times the multiplier, so the second attempt waits
            // 120000 ms, about three minutes in total.
            request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
            queue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Each click is tested against every branch by reference, and at most one branch matches. A
     * check icon always changes its flag and its drawable together. For example, the first tap on
     * the mobile icon sets contactShared to true and shows the checked icon, and a second tap
     * reverts both. Back only finishes the screen.
     */
    @Override
    public void onClick(View view) {
        if (view == firstNameCheck) {
            if (nameShared) {
                firstNameCheck.setImageDrawable(uncheckedDrawable);
                nameShared = false;
            }
            else {
                firstNameCheck.setImageDrawable(checkedDrawable);
                nameShared = true;
            }
        }

        if (view == emailCheck) {
            if (emailShared) {
                emailCheck.setImageDrawable(uncheckedDrawable);
                emailShared = false;
            }
            else {
                emailCheck.setImageDrawable(checkedDrawable);
                emailShared = true;
            }
        }
        if (view == mobileCheck) {
            if (contactShared) {
                mobileCheck.setImageDrawable(uncheckedDrawable);
                contactShared = false;
            }

            else {
                mobileCheck.setImageDrawable(checkedDrawable);
                contactShared = true;
            }
        }

        if (view ==positionCheck) {
            if (positionShared) {
                positionCheck.setImageDrawable(uncheckedDrawable);
                positionShared = false;
            }
            else {
                positionCheck.setImageDrawable(checkedDrawable);
                positionShared = true;
            }
        }

        if (view == birthDayCheck) {
            if (birthDayShared) {
                birthDayCheck.setImageDrawable(uncheckedDrawable);
                birthDayShared = false;
            }
            else {
                birthDayCheck.setImageDrawable(checkedDrawable );
                birthDayShared = true;
            }
        }

        if (view ==companyCheck){
            if(companyShared) {
                companyCheck.setImageDrawable(uncheckedDrawable );
                companyShared = false;
            }
            else {
                companyCheck.setImageDrawable(checkedDrawable);
                companyShared = true;
            }
        }

        if (view ==countryCheck){
            if(countryShared) {
                countryCheck.setImageDrawable(uncheckedDrawable);
                countryShared = false;
            }
            else {
                countryCheck.setImageDrawable(checkedDrawable);
                countryShared = true;
            }
        }

        if (view ==businessAddressCheck){
            if(addressShared) {
                businessAddressCheck.setImageDrawable(uncheckedDrawable);
                addressShared = false;
            }
            else {
                businessAddressCheck.setImageDrawable(checkedDrawable );
                addressShared = true;
            }
        }

        if (view ==haveBandCheck){
            if(haveBandShared) {
                haveBandCheck.setImageDrawable(uncheckedDrawable);
                haveBandShared = false;
            }
            else {
                haveBandCheck.setImageDrawable(checkedDrawable);
                haveBandShared = true;
            }
        }

        if (view ==linkCheck){
            if(linkShared) {
                linkCheck.setImageDrawable(uncheckedDrawable);
                linkShared = false;
            }
            else {
                linkCheck.setImageDrawable(checkedDrawable);
                linkShared = true;
            }
        }

        if (view == backButton){
            finish();
        }

        if (view == saveButton) {
            // With no network, no request is made and the chosen flags stay as they are, so the
            // user can tap save again.
            if (!AppUtils.isNetworkAvailable(this))
                AppUtils.showMessageDialog(RegistrationSaveActivity.this, "Please check your internet connection");
            else
                submitRegistration();
        }
    }


    /**
     * setContentView must run before bindViews, and bindViews before setClickListeners. Clicks are
     * dispatched only after onCreate returns, so loading the drawables last still happens before
     * any toggle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_registrationsave_screen);
        bindViews();
        setClickListeners();

        checkedDrawable = this.getResources().getDrawable(R.drawable.red_check_mark);
        uncheckedDrawable = this.getResources().getDrawable(R.drawable.red_uncheck_mark);
        // getExtras() returns null when the Intent has no extras, and this line would then throw,
        // so the caller must supply extras. If the user_id key is missing, userId is null and is
        // sent as such.
        userId = getIntent().getExtras().getString("user_id");

    }
}
