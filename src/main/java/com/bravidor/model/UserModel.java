/*
 * A plain data holder with a getter and a setter for nearly every field, so it can be filled
 * either by a JSON mapper that matches field names to keys or by hand from a table row. Every
 * value is kept as a String, ids, dates and flags included, so no parsing, checking or conversion
 * happens here. A key missing from a reply leaves its field null, and the only nested value is the
 * permissions object.
 */
package com.bravidor.model;

/**
 * The user record of a login, registration or profile reply (its "data" object), also
 * read back from userinfo_tbl. Field names are the server's JSON keys.
 */
public class UserModel {

    /**
     * id and user_id are two separate strings; nothing here links one to the other, so callers
     * must pick the one the server or the table expects.
     */
    private String id;
    private String user_id;
    private String user_type;
    private String username;
    private String password;
    /**
     * The three name parts are stored apart, so any full name is joined by the caller, and mname
     * stays null when it was never set.
     */
    private String fname;
    private String mname;
    private String lname;
    /**
     * Whatever string the reply or the table holds; loading the image is left to the screens.
     */
    private String profile_photo;
    private String email;
    private String email_token;
    private String email_act_status;
    private String gender;
    private String address_1;
    private String address_2;
    private String landmark;
    private String state;
    private String zipcode;
    private String country;
    private String contact_no;
    /**
     * The birth date stays text in whatever format it arrived in; comparing or sorting it needs
     * parsing first, because string order only matches date order for formats such as
     * year-month-day.
     */
    private String dob;
    private String company_name;
    private String position;
    /**
     * occupation, occ_address and occ_contact sit beside address_1, address_2 and contact_no as
     * separate values; setting one never changes another.
     */
    private String occupation;
    private String occ_address;
    private String occ_contact;
    /**
     * A plain string like the rest; it is not checked against any band address here.
     */
    private String device_id;
    private String subscription_id;
    private String product_id;
    private String last_login_device;
    private String last_login_time;
    /**
     * deleted, updated and dated are text too, so a test on them must compare strings, not numbers
     * or booleans.
     */
    private String deleted;
    private String updated;
    private String dated;
    /**
     * Unlike the other fields it has no setter, so a UserModel built by hand through setters keeps
     * it null; only code that writes fields directly fills it, and callers must check for null
     * before reading it.
     */
    private UserPermissionsModel permissions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_type() {
        return user_type;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getMname() {
        return mname;
    }

    public void setMname(String mname) {
        this.mname = mname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getProfile_photo() {
        return profile_photo;
    }

    public void setProfile_photo(String profile_photo) {
        this.profile_photo = profile_photo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail_token() {
        return email_token;
    }

    public void setEmail_token(String email_token) {
        this.email_token = email_token;
    }

    public String getEmail_act_status() {
        return email_act_status;
    }

    public void setEmail_act_status(String email_act_status) {
        this.email_act_status = email_act_status;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAddress_1() {
        return address_1;
    }

    public void setAddress_1(String address_1) {
        this.address_1 = address_1;
    }

    public String getAddress_2() {
        return address_2;
    }

    public void setAddress_2(String address_2) {
        this.address_2 = address_2;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getContact_no() {
        return contact_no;
    }

    public void setContact_no(String contact_no) {
        this.contact_no = contact_no;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getOcc_address() {
        return occ_address;
    }

    public void setOcc_address(String occ_address) {
        this.occ_address = occ_address;
    }

    public String getOcc_contact() {
        return occ_contact;
    }

    public void setOcc_contact(String occ_contact) {
        this.occ_contact = occ_contact;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getSubscription_id() {
        return subscription_id;
    }

    public void setSubscription_id(String subscription_id) {
        this.subscription_id = subscription_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getLast_login_device() {
        return last_login_device;
    }

    public void setLast_login_device(String last_login_device) {
        this.last_login_device = last_login_device;
    }

    public String getLast_login_time() {
        return last_login_time;
    }

    public void setLast_login_time(String last_login_time) {
        this.last_login_time = last_login_time;
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getDated() {
        return dated;
    }

    public void setDated(String dated) {
        this.dated = dated;
    }

    public UserPermissionsModel getPermissions() {
        return permissions;
    }
}
