/*
 * Exercises the photo chooser on the registration and profile screens from start to finish. A
 * 600x300 picture is handed back as the gallery or camera result and passed through the crop
 * activity. The result is then checked twice: as the thumbnail on screen, and as the bytes the
 * server serves at the user's profile_photo URL. The helpers must run in order: choose records the
 * source request, and cropAfter answers it and picks up the crop request the screen starts in
 * reply. Server.start runs before every test, because the screens post to it.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import eu.janmuller.android.simplecropimage.CropImage;

/** A camera or gallery picture is cropped square, shown as the thumbnail and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickTest {

    @Before
    public void setUp() {
        Server.start();
        // The grant is made on the shadow application before any screen is built, so it holds for
        // every activity the test creates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** 600x300: red outer thirds, a green square in the middle that a centred square crop keeps. */
    private static void writePicture(OutputStream out) throws IOException {
        // The picture is twice as wide as it is high, so a centred square crop keeps a 300x300
        // region and drops 150 columns on each side.
        Bitmap picture = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // Columns 150 to 449 are exactly the columns a centred 300-wide crop of a 600-wide picture
        // keeps, so every kept pixel is green and every dropped pixel is red.
        for (int x = 150; x < 450; x++) {
            for (int y = 0; y < 300; y++) {
                picture.setPixel(x, y, Color.GREEN);
            }
        }
        // PNG is lossless, so the colours reach the screen unchanged. Closing the stream here
        // means the file or content URI is complete before the screen reads it.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Picks item (0 camera, 1 gallery) in the chooser that tapping the photo view opens. */
    private static IntentForResult choose(Activity screen, int photoView, int item) {
        screen.findViewById(photoView).performClick();
        // Only the latest dialog is clicked, so the chooser must be the last dialog the screen
        // opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Idling the main looper runs the work the item click posted, so the start-for-result is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** Answers the source's result, then runs the crop screen it opens and hands back its result. */
    private static void cropAfter(Activity screen, IntentForResult source, Intent sourceResult) {
        // Answering with RESULT_OK makes the screen start the crop activity, and the next
        // started-for-result intent is that crop request.
        shadowOf(screen).receiveResult(source.intent, Activity.RESULT_OK, sourceResult);
        Intent cropRequest = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The crop activity is built from the exact request intent, so it sees the same image URI
        // and options. setup runs it through to resume, and whatever result it has set by then is
        // passed back to the screen.
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropRequest).setup().get();
        shadowOf(screen).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    private static void assertGreenSquare(Bitmap bitmap, int side) {
        assertEquals(side, bitmap.getWidth());
        assertEquals(side, bitmap.getHeight());
        // Only two opposite corners are checked. A crop shifted either way, or left uncropped,
        // would put red at one of them. The tolerance of 8 allows for colour blending when the
        // image is scaled.
        for (int pixel : new int[] {bitmap.getPixel(0, 0), bitmap.getPixel(side - 1, side - 1)}) {
            assertEquals(0xFF, Color.green(pixel), 8);
            assertEquals(0, Color.red(pixel), 8);
        }
    }

    private static Bitmap served(JsonObject user) {
        byte[] photo = Server.get(user.get("profile_photo").getAsString());
        return BitmapFactory.decodeByteArray(photo, 0, photo.length);
    }

    @Test
    public void galleryPictureOnRegistrationIsCroppedShownAndUploaded() throws IOException {
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        File picture = new File(screen.getCacheDir(), "gallery.png");
        writePicture(new FileOutputStream(picture));
        // A gallery result carries the chosen picture as the intent's data URI; here that is a
        // file in the screen's cache directory.
        cropAfter(screen, choose(screen, R.id.imgAddPhoto, 1), new Intent().setData(Uri.fromFile(picture)));
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imgAddPhoto)).getDrawable()).getBitmap();
        // The registration thumbnail is expected at 150 pixels square, whatever the size of the
        // source.
        assertGreenSquare(thumbnail, 150);

        // System.nanoTime keeps the username unique, because the server keeps users for the whole
        // JVM.
        String username = "joy" + System.nanoTime();
        // The same text goes into username, password and both names. Each one-element array only
        // carries a view id for the loop.
        for (int[] field : new int[][] {{R.id.etUsername}, {R.id.etPassword_register}, {R.id.etFirstName}, {R.id.etLastName}}) {
            ((EditText) screen.findViewById(field[0])).setText(username);
        }
        ((EditText) screen.findViewById(R.id.etEmail)).setText(username + "@example.com");
        screen.findViewById(R.id.btnsubmitReg).performClick();
        assertEquals("Registration successful", Server.awaitMessage());
        // The username doubles as the password, matching what the loop typed.
        assertGreenSquare(served(Server.stored(username, username)), 150);
    }

    @Test
    public void cameraPictureOnProfileIsUploadedThenTheStoredUserRefreshed() throws IOException {
        JsonObject user = Server.newUser("Kim");
        Server.logIn(user.get("username").getAsString(), Server.PASSWORD);
        // A resolvable activity is registered for ACTION_IMAGE_CAPTURE, so the capture intent has
        // a handler in the package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        UpdateProfileActivity screen = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        IntentForResult capture = choose(screen, R.id.img_ProfilePic, 0);
        // A camera result carries no data; the picture is expected at the EXTRA_OUTPUT URI the
        // screen put in its request. The test writes the picture there itself and answers with a
        // null intent.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(screen.getContentResolver().openOutputStream(output));
        cropAfter(screen, capture, null);

        assertEquals("Profile photo updated", Server.awaitMessage());
        // The local user record is refreshed after the upload reply, so this polls until its
        // profile_photo is no longer empty.
        Server.await(() -> !"".equals(store(screen).getUserInfo().getData().getProfile_photo()));
        JsonObject stored = Server.stored(user.get("username").getAsString(), Server.PASSWORD);
        assertEquals(stored.get("profile_photo").getAsString(), store(screen).getUserInfo().getData().getProfile_photo());
        // The profile upload keeps the full 300-pixel square, unlike the 150-pixel registration
        // upload.
        assertGreenSquare(served(stored), 300);
    }

    private static DatabaseHelper store(Activity screen) {
        return ((TapOnApplication) screen.getApplication()).getDatabaseHelper();
    }
}
