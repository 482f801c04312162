/*
 * Shows the NFC screen. With a stored profile link it sets an NDEF message holding that link, for
 * the adapter to push when another phone is held close; with no link it shows a notice instead.
 * When there is no adapter but a link is stored, the screen stays as laid out.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.bravidor.PreferenceStore;

/**
 * Beams the user's profile link (the user_model_link preference) to a nearby phone as an NDEF
 * URI record. Opened from Main once NFC and Beam are on.
 */
public class NFCActivity extends Activity {

	private TextView messageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nfc_screen);
		messageView = (TextView) findViewById(R.id.tvNfcMessage);

		String link = PreferenceStore.getString(this, "user_model_link", "");
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (link == null || link.trim().equalsIgnoreCase("")) {
			messageView.setText(getString(R.string.strNfcNoLink));
		} else if (nfcAdapter != null) {
			nfcAdapter.setNdefPushMessage(new NdefMessage(NdefRecord.createUri(link)), this);
		}
	}
}
