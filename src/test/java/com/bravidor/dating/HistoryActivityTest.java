/*
 * Tests the contact detail screen, which shows and acts on only what the contact has allowed. The
 * helper stores the contact's sharing flags on the test server, opens the screen with a history
 * row holding only the contact's id, and waits for the list adapter before forcing its rows. One
 * test checks the shared name, email and list rows. It also checks that call, message, email and
 * save-to-contacts start intents with the shared values. The other test checks that every refused
 * action toasts and that saving carries no name.
 */
package com.bravidor.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravidor.model.CommonHistoryModel;
import com.bravidor.model.ShowPermissionModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A contact's profile shows and acts on only the fields that contact shares. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Before
    public void setUp() {
        Server.start();
        // CALL_PHONE is granted for every test because the call button is pressed in both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /** Opens the detail screen for friend, as a contact row does, once the profile has loaded. */
    private static Activity detailOf(JsonObject friend, String sharedFlags) {
        // The flags are posted before the screen opens, and sharedFlags is spliced in as raw JSON
        // fields.
        Server.post("addupdateprofilepermission", "{flag:profilepermission, userid:" + friend.get("id").getAsString()
                + ", " + sharedFlags + "}");
        // Gson builds the row from a one-field object, so every other field of the model keeps its
        // default.
        CommonHistoryModel row = new Gson().fromJson("{frd_id:'" + friend.get("id").getAsString() + "'}",
                CommonHistoryModel.class);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("model", row);
        Activity detail = Robolectric.buildActivity(HistoryActivity.class, open).setup().get();
        ListView list = (ListView) detail.findViewById(R.id.lvHistory);
        // The adapter is set only once the profile has arrived, so its presence marks the load as
        // finished.
        Server.await(() -> list.getAdapter() != null);
        // Creates the list's child views so the rows can be looked up.
        shadowOf(list).populateItems();
        return detail;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePermittedFieldsAndActsOnThem() {
        JsonObject nia = Server.newUser("Nia");
        Activity detail = detailOf(nia, "name:true, email:true, contact_no:true, link:true, company_name:false");
        assertEquals("Nia", text(detail, R.id.history_txt_titleName));
        assertEquals("Nia Tester", text(detail, R.id.tvNameHistory));
        assertEquals(nia.get("email").getAsString(), text(detail, R.id.tvEmialHistory));
        // This second name label stays INVISIBLE even with the name shared.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.tvName_2History).getVisibility());
        ListView list = (ListView) detail.findViewById(R.id.lvHistory);
        // The list has header views, so the adapter is unwrapped to reach only the permission
        // rows.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.tvTitle)).getText() + ": " + ((TextView) row.findViewById(R.id.tvDesc)).getText());
        }
        // Only the shared mobile and link appear as rows, in that order; the email sits in its own
        // label and the refused company is absent.
        assertEquals("[Mobile: 555 0100, Link: " + nia.get("link").getAsString() + "]", shown.toString());
        assertEquals("Link", ((ShowPermissionModel) rows.getItem(1)).getPerName());

        detail.findViewById(R.id.relCallHistory).performClick();
        assertEquals("tel:555 0100", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.relMessageHistory).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:555 0100", sms.getAction() + " " + sms.getDataString());
        detail.findViewById(R.id.relEmailHistory).performClick();
        // The email action arrives wrapped, and the inner intent carries the address as its
        // scheme-specific part.
        Intent email = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(nia.get("email").getAsString(), email.getData().getSchemeSpecificPart());
        detail.findViewById(R.id.relEnd_saveTocontact).performClick();
        Intent save = shadowOf(detail).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, save.getAction());
        assertEquals("Nia Tester", save.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("555 0100", save.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // No COMPANY extra, because company_name was false.
        assertFalse(save.hasExtra(ContactsContract.Intents.Insert.COMPANY));
    }

    @Test
    public void refusedFieldsSayPermissionDenied() {
        Activity detail = detailOf(Server.newUser("Oz"), "name:false, email:false, contact_no:false");
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.tvNameHistory).getVisibility());
        for (int id : new int[] {R.id.relCallHistory, R.id.relMessageHistory, R.id.relEmailHistory}) {
            detail.findViewById(id).performClick();
            assertEquals("permission denied", ShadowToast.getTextOfLatestToast());
        }
        // Exactly three toasts: one per refused action, and none from opening the screen.
        assertEquals(3, ShadowToast.shownToastCount());
        detail.findViewById(R.id.relEnd_saveTocontact).performClick();
        // Saving still opens the insert screen, but without the refused name.
        assertFalse(shadowOf(detail).getNextStartedActivity().hasExtra(ContactsContract.Intents.Insert.NAME));
    }
}
