/*
 * Walks Main's send-link button through the device's NFC state. With NFC off, the button asks for
 * the NFC settings; with NFC on, it asks for the Beam settings. A successful result from that
 * screen opens NFCActivity, which sets the stored user link as the push message. The user and link
 * are stored directly, without a server, and haveband is false.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.bravidor.PreferenceStore;
import com.bravidor.common.AppUtils;
import com.bravidor.model.LoginModel;
import com.bravidor.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Main's send-link button walks through the NFC and Beam settings, then beams the link. */
@RunWith(RobolectricTestRunner.class)
public class NFCActivityTest {

    @Test
    public void sendLinkAsksForNfcThenBeamThenBeamsTheLink() {
        Application app = RuntimeEnvironment.getApplication();
        // The device is made to report the NFC feature before the screens run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        UserModel user = new UserModel();
        user.setId("7");
        LoginModel login = new LoginModel();
        login.setData(user);
        ((TapOnApplication) app).getDatabaseHelper().saveUserInfo(login, "secret");
        AppUtils.saveBooleanPreference(app, app.getString(R.string.haveband), false);
        PreferenceStore.putString(app, "user_model_link", "http://example.org/ann");

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadowMain = shadowOf(main);
        main.findViewById(R.id.btnSendLinkConnectApp).performClick();
        // The first press, with NFC off, asks for the NFC settings screen for a result.
        ShadowActivity.IntentForResult asked = shadowMain.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NFC_SETTINGS, asked.intent.getAction());

        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        shadowOf(nfc).setEnabled(true);
        main.findViewById(R.id.btnSendLinkConnectApp).performClick();
        asked = shadowMain.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NFCSHARING_SETTINGS, asked.intent.getAction());

        // A RESULT_OK from the Beam settings screen is what makes Main open NFCActivity.
        shadowMain.receiveResult(asked.intent, Activity.RESULT_OK, null);
        Intent opened = shadowMain.getNextStartedActivity();
        assertEquals(NFCActivity.class.getName(), opened.getComponent().getClassName());
        // NFCActivity is built from the intent Main started, so it gets whatever Main put in it.
        Robolectric.buildActivity(NFCActivity.class, opened).setup();
        // The first record of the push message carries the stored link as its URI.
        assertEquals("http://example.org/ann",
                shadowOf(nfc).getNdefPushMessage().getRecords()[0].toUri().toString());
    }
}
