/*
 * Holds app-wide static state and the helpers the screens call directly. Three fields carry state
 * between calls: buffer keeps the user id bytes for the next command 2, responses collects a
 * transfer's records, and callback holds the GattManager of the current connection for any screen
 * that sends commands. The location and permission helpers report what is missing and ask the
 * user, so the calling activity must handle request codes 1000 and 1002 to 1005 in its result
 * callbacks.
 */
package com.bravidor.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;

import com.bravidor.PreferenceStore;
import com.bravidor.dating.R;
import com.bravidor.model.ResponseModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Static helpers shared by the screens: preferences, hex conversion, the band connection state,
 * dialogs, permission and service checks, and photo files.
 */
public class AppUtils {

    /**
     * The 10 user id bytes of the last command 3 reply. Command 2 sends them back to the band.
     */
    public static byte[] buffer = new byte[10];
    /**
     * The records of the last data transfer, in arrival order.
     */
    public static List<ResponseModel> responses = new ArrayList<>();
    /**
     * Static so the dialog outlives the call that made it; showLocationServiceDialog checks it to
     * avoid stacking a second dialog over a first.
     */
    public static AlertDialog locationDialog;
    /**
     * One connection's manager for all screens, set through setCallback and read through
     * getCallback.
     */
    private static GattManager callback;
    /**
     * Only the latest dialog from showProgress is held, so dismissProgress closes that one.
     */
    private static ProgressDialog progressDialog;
    private static String tag;

    /**
     * Goes through PreferenceStore, so the value lands in the same default preferences file that
     * PreferenceStore reads.
     */
    public static void saveStringPreference(Context context, String key, String value) {
        PreferenceStore.putString(context, key, value);
    }

    /**
     * A key that was never written gives "".
     */
    public static String getStringPreference(Context context, String key) {
        return PreferenceStore.getString(context, key, "");
    }

    /**
     * Written straight to the default preferences, the same file PreferenceStore uses; reading a
     * key stored there as another type throws ClassCastException.
     */
    public static void saveBooleanPreference(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * A key that was never written reads true: a fresh install is a first run and not logged in.
     */
    public static boolean getBooleanPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }

    /**
     * Two hex digits a byte. An odd length is taken as a number's digits and gets a leading 0, so
     * "1ff" gives {0x01, 0xFF}.
     */
    public static byte[] hexToBytes(String hex) {
        // Without the pad, "1ff" would give only {0x1F}, since bytes.length rounds 3 / 2 down to 1
        // and the last digit would be dropped.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt takes either case and throws NumberFormatException on a non-hex pair;
            // values above 0x7F wrap in the cast, so "FF" becomes -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Upper case, two digits a byte: {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        // generateMacAddress below relies on this giving exactly two digits a byte.
        return BleScanner.toHexString(bytes);
    }

    /**
     * Reads each pair of hex digits as one character: "30302E3037" gives "00.07".
     */
    public static String hexToString(String hex) {
        StringBuilder text = new StringBuilder();
        // The i + 1 bound skips a trailing odd digit rather than failing: "303" gives "0". Each
        // pair becomes the char with that code, 0 to 255.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }

    /**
     * The GattManager of the band connected now, or null.
     */
    public static GattManager getCallback() {
        return callback;
    }

    public static void setCallback(GattManager gattManager) {
        callback = gattManager;
    }

    public static void showProgress(Context context, String message) {
        // Title left empty; the returned dialog is kept so dismissProgress can close it.
        progressDialog = ProgressDialog.show(context, "", message);
    }

    public static void dismissProgress() {
        // The null check covers a dismiss before any show; isShowing skips a dialog that is
        // already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static void showMessageDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Asks the user to switch location on. The button opens the location settings, whose result
     * comes back to the activity as request 1002. A dialog still showing is replaced.
     */
    public static void showLocationServiceDialog(final Activity activity) {
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
        // Not cancelable, so back and outside taps leave it up; only the Settings button, which
        // also closes it, or a later call here removes it.
        locationDialog = new AlertDialog.Builder(activity)
                .setMessage("Please turn on location services to find nearby devices")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity's onActivityResult gets request 1002 when the user comes
                        // back from settings, where location can be checked again.
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1002);
                    }
                })
                .create();
        locationDialog.show();
    }

    public static boolean isNetworkAvailable(Context context) {
        // Needs the ACCESS_NETWORK_STATE permission; a network that is still connecting counts as
        // unavailable.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the GPS or the network provider is on. When both are off, the location dialog is
     * shown (the context must be an Activity) and the answer is false.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }
        // A context that isn't an Activity, such as the application context, makes this cast throw
        // ClassCastException.
        showLocationServiceDialog((Activity) context);
        return false;
    }

    /**
     * True when held. Otherwise the permission is requested as 1003 and the answer is false.
     */
    public static boolean checkLocationPermission(Context context) {
        return checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION, 1003);
    }

    /**
     * True when held. Otherwise the permission is requested as 1004 and the answer is false.
     */
    public static boolean checkPhonePermission(Context context) {
        return checkPermission(context, Manifest.permission.CALL_PHONE, 1004);
    }

    /**
     * True when held. Otherwise the permission is requested as 1005 and the answer is false.
     */
    public static boolean checkStoragePermission(Context context) {
        return checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1005);
    }

    private static boolean checkPermission(Context context, String permission, int requestCode) {
        // A false answer means asked, not refused: the user's choice arrives later in the
        // activity's onRequestPermissionsResult with the request code, where the caller must try
        // again.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Asks at once for every permission the app checks that is not yet held (request 1000).
     */
    public static void requestPermissions(Activity activity) {
        // Only missing permissions are gathered, so the system never asks again for one already
        // granted, and nothing is requested when all three are held.
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.size() > 0) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), 1000);
        }
    }

    public static boolean isValidUrl(String url) {
        // matches() needs the whole string to be an address, not just to contain one; a null url
        // throws.
        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * A random address such as "3A:0F:9C:11:E2:7B", always 17 characters.
     */
    public static String generateMacAddress() {
        byte[] bytes = new byte[6];
        new Random().nextBytes(bytes);
        String hex = bytesToHex(bytes);
        // Six random bytes give 12 hex digits: the first pair starts the string and each of the
        // other five gets a colon before it, 2 + 5 × 3 = 17 characters.
        StringBuilder mac = new StringBuilder(hex.substring(0, 2));
        for (int i = 2; i < hex.length(); i += 2) {
            mac.append(':').append(hex, i, i + 2);
        }
        return mac.toString();
    }

    /**
     * Every action that GattManager and the band adapters broadcast.
     */
    public static IntentFilter buildDeviceIntentFilter() {
        // A receiver registered with this filter gets all twelve actions and tells them apart by
        // the action string, which must match the sender's character for character.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravidor.common.ACTION_DEVICE_CONNECTED");
        filter.addAction("com.bravidor.common.ACTION_DEVICE_DISCONNECTED");
        filter.addAction("com.bravidor.common.ACTION_DESCRIPTOR_WRITE");
        filter.addAction("com.bravidor.common.ACTION_DEVICE_REGISTERED");
        filter.addAction("com.bravidor.common.ACTION_DEVICE_ALREADY_REGISTER");
        filter.addAction("com.bravidor.common.ACTION_DEVICE_UNREGISTERED");
        filter.addAction("com.bravidor.common.ACTION_GET_REGISTER_USERID");
        filter.addAction("com.bravidor.common.ACTION_SET_UTCTIMME_SUCCESS");
        filter.addAction("com.bravidor.common.ACTION_FIRMWARE_UPGRADE");
        filter.addAction("com.bravidor.common.ACTION_READ_DATA_OK");
        filter.addAction("com.bravidor.common.ACTION_READ_DATA_FINISH");
        filter.addAction("com.bravidor.common.ACTION_DEVICE_ERROR");
        return filter;
    }

    /**
     * Makes the R.string.FolderPath folder on external storage, where profile photos are kept.
     */
    public static void createAppFolder(Context context) {
        // The name comes from R.string.FolderPath, so changing that string moves the folder for
        // every caller.
        File folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.FolderPath));
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * Keeps the path of the photo being saved.
     */
    public static void setTag(String value) {
        tag = value;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100, making the folder if needed. A null bitmap or a
     * failed write leaves no file.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String path) {
        try {
            File file = new File(path);
            // A path with no folder part makes getParentFile() null; the call then throws and ends
            // in the catch like any other failure.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {

        }
    }

    /**
     * Decodes the file at a power-of-two sample size that keeps it at least width x height. Null
     * when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(int width, int height, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only reads the size into outWidth and outHeight; decodeFile returns no bitmap
        // for it.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: a 4000 x 3000 file asked at 500 x 500 doubles to 2, then 4; at 8 the height 375
        // falls short, so it decodes at 1000 x 750. A file that can't be read reports sizes of -1
        // and stays at 1.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
