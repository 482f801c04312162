/*
 * Drives the contact list on the main screen through its rows, checking what each row shows and
 * what its call, detail and delete views do. Setup creates server users, sets their sharing flags,
 * links them to Kim by their device ids and logs Kim in. Each test then reads rows through a
 * helper that lays out the list again on every call, so row positions always reflect the current
 * list after a delete. Server.await is used wherever the screen updates only after a server round
 * trip.
 */
package com.bravidor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravidor.dating.HistoryActivity;
import com.bravidor.dating.MainActivity;
import com.bravidor.dating.MainActivityTest;
import com.bravidor.dating.R;
import com.bravidor.dating.Server;
import com.bravidor.model.CommonHistoryModel;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A contact row calls (with the phone permission), opens the detail screen, and deletes. */
@RunWith(RobolectricTestRunner.class)
public class ContactBandAdapterTest {

    /**
     * Kim is the logged-in user whose contacts are listed, max is kept to check the detail
     * screen's friend id, and main is the screen under test.
     */
    private JsonObject kim;
    private JsonObject max;
    private MainActivity main;

    /** Kim met Lou (who shares the number) and then Max (who shares nothing); Kim's Main lists them. */
    @Before
    public void kimMetLouAndMax() {
        Server.start();
        JsonObject lou = Server.newUser("Lou");
        // Lou shares only his contact number, which row 0 dials. Max hides his name and email,
        // which gives row 1 its "unknown" and "not available" texts.
        Server.post("addupdateprofilepermission", "{flag:profilepermission, userid:" + lou.get("id").getAsString()
                + ", contact_no:true}");
        String lousPhone = MainActivityTest.deviceOf(lou);
        max = Server.newUser("Max");
        Server.post("addupdateprofilepermission", "{flag:profilepermission, userid:" + max.get("id").getAsString()
                + ", name:false, email:false}");
        String maxsPhone = MainActivityTest.deviceOf(max);
        kim = Server.newUser("Kim");
        // Registering both device ids in this order puts Lou in row 0 and Max in row 1 in the
        // assertions below.
        Server.post("registerdiscovery", "{flag:registerdiscovery, userid:" + kim.get("id").getAsString()
                + ", device_id:['" + lousPhone + "','" + maxsPhone + "']}");
        main = MainActivityTest.logInToMain(kim).get();
        Server.await(() -> MainActivityTest.countLine(main).equals("You have 2 contacts"));
    }

    private View row(int position, int id) {
        ListView list = (ListView) main.findViewById(R.id.lvContactband);
        // populateItems makes the shadow ListView create its child views; without it, getChildAt
        // finds none. Doing it on every call rereads the rows after each change.
        shadowOf(list).populateItems();
        return list.getChildAt(position).findViewById(id);
    }

    @Test
    public void callNeedsThePhonePermissionAndASharedNumberAndTheRowOpensItsDetail() {
        assertEquals("unknown", ((TextView) row(1, R.id.tvUserName)).getText().toString());
        assertEquals("not available", ((TextView) row(1, R.id.tvUserEmail)).getText().toString());
        // Without CALL_PHONE granted, a call click only requests the permission with code 1004 and
        // opens nothing.
        row(0, R.id.imgCall).performClick();
        assertEquals(1004, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(Server.nextScreen(main));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, Lou's shared number goes out as an ACTION_CALL intent,
        // while Max, who shares no number, gets the "permission denied" toast instead of a call.
        row(0, R.id.imgCall).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555 0100", call.getDataString());
        row(1, R.id.imgCall).performClick();
        assertEquals("permission denied", ShadowToast.getTextOfLatestToast());

        // The row's history area opens HistoryActivity with the row's CommonHistoryModel under
        // "model", and its friend id is Max's.
        row(1, R.id.ll_go_to_history).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(max.get("id").getAsString(), ((CommonHistoryModel) detail.getSerializableExtra("model")).getFrd_id());
    }

    @Test
    public void deleteRemovesTheRowOnTheServerAndUpdatesTheCount() {
        // Deleting Lou leaves Max in row 0. Deleting Max too empties Kim's list on screen, where
        // the no-contact note replaces the count, and on the server, which then returns an empty
        // array.
        row(0, R.id.tv_delete_contact).performClick();
        Server.await(() -> MainActivityTest.countLine(main).equals("You have 1 contact"));
        assertEquals("unknown", ((TextView) row(0, R.id.tvUserName)).getText().toString());
        row(0, R.id.tv_delete_contact).performClick();
        Server.await(() -> MainActivityTest.countLine(main).equals(main.getString(R.string.you_dont_have_contact_note)));
        assertEquals("[]", MainActivityTest.contacts(kim));
    }
}
