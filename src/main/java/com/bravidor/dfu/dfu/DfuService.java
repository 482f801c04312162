/*
 * Subclasses the Nordic DFU service only to name the activity that its progress notification
 * opens.
 */
package com.bravidor.dfu.dfu;

import android.app.Activity;

import com.bravidor.dating.FirmwareUpdateFileActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU library's service, started by FirmwareUpdateFileActivity; its notification opens that screen.
 */
public class DfuService extends DfuBaseService {

	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return FirmwareUpdateFileActivity.class;
	}
}
