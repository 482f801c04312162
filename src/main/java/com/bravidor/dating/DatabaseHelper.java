/*
 * Keeps the app's local SQLite store: a prebuilt database file shipped in the assets is copied
 * into the app's database folder on first run, then opened directly and used to save and load one
 * logged-in user record, one permissions record and a set of known device MAC addresses. Callers
 * must run createDatabase and then openDatabase before any save or get method, because all of
 * those use the database field that openDatabase sets. The user and permission tables are kept as
 * single-row tables: a save updates every row when any row exists and inserts otherwise, and a
 * read keeps the last row. The schema comes from the bundled file, so the SQLiteOpenHelper create
 * and upgrade hooks do nothing.
 */
package com.bravidor.dating;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravidor.model.DownloadDeviceModel;
import com.bravidor.model.LoginModel;
import com.bravidor.model.UserModel;
import com.bravidor.model.UserPermissionsModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so it is shared by all instances and replaced by each constructor call; the asset
     * copy and the path lookups read it, so a helper must be constructed before createDatabase or
     * openDatabase run.
     */
    private static Context context;
    private static final String DATABASE_NAME = "tapon_db.sqlite";
    /**
     * Handle set by openDatabase and null until then; every query, insert, update and delete in
     * this class goes through it.
     */
    SQLiteDatabase database;

    public DatabaseHelper(final Context context) {
        // Fixed at version 1 with no cursor factory; the SQLiteOpenHelper side is only used by
        // createDatabase to open a database before the asset copy.
        super(context, DATABASE_NAME, null, 1);
        DatabaseHelper.context = context;
    }

    /**
     * Left empty because the tables come from the copied asset file rather than from SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Left empty, so a version change would not alter the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * True when download_device_tbl already has a row whose mac column equals this string; the
     * cursor is closed on every path before returning.
     */
    private boolean hasDevice(String macaddress){
        Cursor cursor = database.query("download_device_tbl", null, " mac = ? ", new String[]{macaddress}, null, null, null);
        boolean hasObject = false;
        if (cursor != null && cursor.getCount()>0) {
            hasObject = true;
        }
        if(cursor !=null){
            cursor.close();
        }
        return hasObject;
    }

    /**
     * Adds the device's MAC only when it is not already stored, keeping one row per address; a
     * null model is ignored and only the mac column is written.
     */
    public void saveDownloadDevice(DownloadDeviceModel model){
        ContentValues values = new ContentValues();
        if(model!=null){
            if(! hasDevice(model.getMacAddress())){
                values.put("mac",model.getMacAddress());
                database.insert("download_device_tbl", null, values);
            }
        }
    }

    // Copies the bundled database from the assets into the app's databases folder.
    private void copyDatabaseFromAssets() throws IOException {
        // Writes over whatever file is at the database path, including the one made by
        // getReadableDatabase in createDatabase.
        String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();
        OutputStream myOutput = new FileOutputStream(outFileName);
        InputStream myInput = context.getAssets().open(DATABASE_NAME);
        // Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myInput.close();
        myOutput.flush();
        myOutput.close();
    }

    /**
     * Only checks that a file exists at the database path; its contents are not inspected.
     */
    private boolean databaseExists() {
        String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();
        File dbFile = new File(outFileName);
        return dbFile.exists();
    }

    /**
     * Runs the asset copy only when no database file is present, so later launches keep the
     * existing file and the data saved in it.
     */
    public void createDatabase() throws IOException {
        if (!databaseExists()) {
            // Opening through the helper first creates the database file and its folder, so the
            // FileOutputStream in copyDatabaseFromAssets has a directory to write into; the copy
            // then replaces that file's bytes.
            this.getReadableDatabase();
            copyDatabaseFromAssets();
        }
    }

    /**
     * Copies every field of the login response's user into userinfo_tbl together with the given
     * password; nothing is written when getData() is null.
     */
    public void saveUserInfo(LoginModel userInfo, String password){
        ContentValues values = new ContentValues();
        if(userInfo.getData()!=null) {
            // The id is stored as an integer, so a non-numeric id string makes Integer.valueOf
            // throw NumberFormatException.
            values.put("id", Integer.valueOf(userInfo.getData().getId()));
            values.put("user_type", userInfo.getData().getUser_type());
            values.put("username", userInfo.getData().getUsername());
            values.put("password", password);
            values.put("fname", userInfo.getData().getFname());
            values.put("mname", userInfo.getData().getMname());
            values.put("lname", userInfo.getData().getLname());
            values.put("profile_photo", userInfo.getData().getProfile_photo());
            values.put("email", userInfo.getData().getEmail());
            values.put("email_token", userInfo.getData().getEmail_token());
            values.put("email_act_status", userInfo.getData().getEmail_act_status());
            values.put("gender", userInfo.getData().getGender());
            values.put("address_1", userInfo.getData().getAddress_1());
            values.put("address_2", userInfo.getData().getAddress_2());
            values.put("landmark", userInfo.getData().getLandmark());
            values.put("state", userInfo.getData().getState());
            values.put("zipcode", userInfo.getData().getZipcode());
            values.put("country", userInfo.getData().getCountry());
            values.put("contact_no", userInfo.getData().getContact_no());
            values.put("dob", userInfo.getData().getDob());
            values.put("company_name", userInfo.getData().getCompany_name());
            values.put("position", userInfo.getData().getPosition());
            values.put("occupation", userInfo.getData().getOccupation());
            values.put("occ_address", userInfo.getData().getOcc_address());
            values.put("occ_contact", userInfo.getData().getOcc_contact());
            values.put("device_id", userInfo.getData().getDevice_id());
            values.put("subscription_id", userInfo.getData().getSubscription_id());
            values.put("product_id", userInfo.getData().getProduct_id());
            values.put("last_login_device", userInfo.getData().getLast_login_device());
            values.put("last_login_time", userInfo.getData().getLast_login_time());
            values.put("deleted", userInfo.getData().getDeleted());
            values.put("updated", userInfo.getData().getUpdated());
            values.put("dated", userInfo.getData().getDated());
            // An update with a null where clause rewrites every row, so the table keeps only the
            // row inserted on the first save; a second login, for example, replaces the first
            // user's values in place.
            if(hasUserInfo()){
                database.update("userinfo_tbl", values, null,null);
            }else{
                database.insert("userinfo_tbl", null, values);
            }
        }
    }

    /**
     * Same single-row pattern as saveUserInfo for the eight permission columns; a null model
     * writes nothing.
     */
    public void savePermissions(UserPermissionsModel permissions){
        ContentValues values = new ContentValues();
        if(permissions!=null){
            values.put("company_name",permissions.getCompany_name());
            values.put("contact_no",permissions.getContact_no());
            values.put("country",permissions.getCountry());
            values.put("dob",permissions.getDob());
            values.put("email",permissions.getEmail());
            values.put("name",permissions.getName());
            values.put("occ_address",permissions.getOcc_address());
            values.put("position",permissions.getPosition());

            if(hasPermissions()){
                database.update("permission_tbl", values, null,null);
            }else{
                database.insert("permission_tbl", null, values);
            }
        }
    }

    /**
     * Opens the copied file directly with flags 0, which is SQLiteDatabase.OPEN_READWRITE,
     * separately from the helper's own connection; this handle is the one all other methods use.
     */
    public void openDatabase() {
        database = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, 0);
    }

    /**
     * Uses a COUNT query; true when at least one user row exists, which saveUserInfo uses to
     * choose update or insert.
     */
    public Boolean hasUserInfo(){
        return DatabaseUtils.queryNumEntries(database, "userinfo_tbl") > 0;
    }

    /**
     * Empties both the user and permission tables; device MACs in download_device_tbl stay in
     * place.
     */
    public void clearUserData(){
        database.delete("userinfo_tbl",null,null);
        database.delete("permission_tbl",null,null);
    }

    /**
     * Returns a LoginModel whose data is built from userinfo_tbl; with no rows the model comes
     * back with no data set, and with several rows each one overwrites the previous setData, so
     * the last row wins.
     */
    public LoginModel getUserInfo(){
        LoginModel loginModel = new LoginModel();
        Cursor cursor = database.query("userinfo_tbl", null,null, null, null, null, null);
        if(cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();
            do {
                UserModel userModel = new UserModel();
                // The integer id column fills both id and user_id as strings, so 42 becomes "42"
                // in both; SyncActivity later reads user_id from this model.
                userModel.setId(String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))));
                userModel.setUser_id(String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))));
                userModel.setUser_type(cursor.getString(cursor.getColumnIndex("user_type")));
                userModel.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                userModel.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                userModel.setFname(cursor.getString(cursor.getColumnIndex("fname")));
                userModel.setMname(cursor.getString(cursor.getColumnIndex("mname")));
                userModel.setLname(cursor.getString(cursor.getColumnIndex("lname")));
                userModel.setProfile_photo(cursor.getString(cursor.getColumnIndex("profile_photo")));
                userModel.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                userModel.setEmail_token(cursor.getString(cursor.getColumnIndex("email_token")));
                userModel.setEmail_act_status(cursor.getString(cursor.getColumnIndex("email_act_status")));
                userModel.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                userModel.setAddress_1(cursor.getString(cursor.getColumnIndex("address_1")));
                userModel.setAddress_2(cursor.getString(cursor.getColumnIndex("address_2")));
                userModel.setLandmark(cursor.getString(cursor.getColumnIndex("landmark")));
                userModel.setState(cursor.getString(cursor.getColumnIndex("state")));
                userModel.setZipcode(cursor.getString(cursor.getColumnIndex("zipcode")));
                userModel.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                userModel.setContact_no(cursor.getString(cursor.getColumnIndex("contact_no")));
                userModel.setDob(cursor.getString(cursor.getColumnIndex("dob")));
                userModel.setCompany_name(cursor.getString(cursor.getColumnIndex("company_name")));
                userModel.setPosition(cursor.getString(cursor.getColumnIndex("position")));
                userModel.setOccupation(cursor.getString(cursor.getColumnIndex("occupation")));
                userModel.setOcc_address(cursor.getString(cursor.getColumnIndex("occ_address")));
                userModel.setOcc_contact(cursor.getString(cursor.getColumnIndex("occ_contact")));
                userModel.setDevice_id(cursor.getString(cursor.getColumnIndex("device_id")));
                userModel.setSubscription_id(cursor.getString(cursor.getColumnIndex("subscription_id")));
                userModel.setProduct_id(cursor.getString(cursor.getColumnIndex("product_id")));
                userModel.setLast_login_device(cursor.getString(cursor.getColumnIndex("last_login_device")));
                userModel.setLast_login_time(cursor.getString(cursor.getColumnIndex("last_login_time")));
                userModel.setDeleted(cursor.getString(cursor.getColumnIndex("deleted")));
                userModel.setUpdated(cursor.getString(cursor.getColumnIndex("updated")));
                userModel.setDated(cursor.getString(cursor.getColumnIndex("dated")));
                loginModel.setData(userModel);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return loginModel;
    }

    /**
     * Same read pattern for permission_tbl; an empty table yields a model with no fields set, and
     * with several rows the last one wins.
     */
    public UserPermissionsModel getPermissions(){
        Cursor cursor = database.query("permission_tbl", null,null, null, null, null, null);
        UserPermissionsModel model = new UserPermissionsModel();
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            do {
                // String.valueOf turns a null column into the text "null" for these two fields,
                // while the other fields stay null.
                model.setCompany_name(String.valueOf(cursor.getString(cursor.getColumnIndex("company_name"))));
                model.setContact_no(String.valueOf(cursor.getString(cursor.getColumnIndex("contact_no"))));
                model.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                model.setDob(cursor.getString(cursor.getColumnIndex("dob")));
                model.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                model.setName(cursor.getString(cursor.getColumnIndex("name")));
                model.setOcc_address(cursor.getString(cursor.getColumnIndex("occ_address")));
                model.setPosition(cursor.getString(cursor.getColumnIndex("position")));
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return model;
    }

    /**
     * True when permission_tbl has any row; savePermissions uses this to choose update or insert.
     */
    public Boolean hasPermissions(){
        return DatabaseUtils.queryNumEntries(database, "permission_tbl") > 0;
    }


}
