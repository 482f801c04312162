/*
 * Runs the two-stage band firmware update end to end. The start button sends an upgrade command,
 * and the band comes back in DFU mode. The screen then starts DfuService with bootloader.zip and,
 * on that stage's 100% progress broadcast, with application.zip, before clearing the user and
 * handing over to Login. The library's service is started as the system would start it and run
 * until it has opened its package and tried to connect; then its link is failed, as the transfer
 * is not rebuilt. Progress reaches the screen as local broadcasts using the library's own action
 * and extras. Further tests check that the second stage starts with the screen stopped, and that a
 * refused Bluetooth request is not repeated.
 */
package com.bravidor.dating;

import static com.bravidor.dating.BandTests.BAND_MAC;
import static com.bravidor.dating.BandTests.idle;
import static com.bravidor.dating.BandTests.refuseBluetooth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravidor.common.AppUtils;
import com.bravidor.dfu.dfu.DfuService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import stub.band.BandStub;

/** Firmware update: upgrade command, band back in DFU mode, bootloader then application through DfuService, then Login. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateFileActivityTest {

    /**
     * Application context used by the helpers to read queued services and to send and receive
     * local broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The DFU service started for the band, run until it has opened its package and tried the band; the package file's name. */
    private String startedDfuWith() {
        // Each call takes the oldest queued started service and removes it, so the retry read
        // further down sees the one queued after it.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(BAND_MAC, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // Only the last path segment is kept, so the caller compares package names, not where the
        // file lives.
        String file = ((Uri) service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI)).getLastPathSegment();

        // Collects the library's log lines so a failing assert prints the whole log.
        List<String> log = new ArrayList<>();
        BroadcastReceiver logger = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.add(intent.getStringExtra(DfuBaseService.EXTRA_LOG_MESSAGE));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(logger, new IntentFilter(DfuBaseService.BROADCAST_LOG));
        BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BAND_MAC);
        // Counts links to the band opened so far, so the wait below notices only the DFU service's
        // own new link.
        int earlierLinks = shadowOf(band).getBluetoothGatts().size();
        // As the system starts it: the intent is handled on the service's own worker thread.
        ServiceController<DfuService> dfu = Robolectric.buildService(DfuService.class, service).create().startCommand(0, 1);
        // The library logs "Connecting" before it calls connectGatt: wait for its link itself.
        Server.await(() -> shadowOf(band).getBluetoothGatts().size() > earlierLinks || shadowOf(dfu.get()).isStoppedBySelf());
        assertTrue(log.toString(), log.contains("[DFU] Firmware file opened successfully"));
        assertTrue(log.toString(), log.contains("[DFU] Connecting to DFU target..."));
        // The transfer is the bootloader's side, not rebuilt: the phone's stack gives up the link (status 133).
        List<BluetoothGatt> links = shadowOf(band).getBluetoothGatts();
        // The newest link is the one the DFU service just opened.
        BluetoothGatt link = links.get(links.size() - 1);
        shadowOf(link).getGattCallback().onConnectionStateChange(link, 133, BluetoothProfile.STATE_DISCONNECTED);
        Server.await(() -> shadowOf(dfu.get()).isStoppedBySelf());
        // The service has stopped itself; destroying it leaves the next stage to start from a
        // fresh service.
        dfu.destroy();
        // The library starts itself again on a failed link, with the same package; that retry is left unrun.
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(file, ((Uri) retry.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI)).getLastPathSegment());
        // Unregistered so a second call does not keep adding to this call's list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(logger);
        return file;
    }

    /** What the DFU library's service reports while it sends a package. */
    private void dfuProgress(int percent) {
        // Carries the band's address and the percent, then idles so the screen's receiver has run
        // before the caller asserts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, BAND_MAC)
                .putExtra(DfuBaseService.EXTRA_DATA, percent));
        idle();
    }

    @Test
    public void updatesBootloaderThenApplicationThenAsksToPairAgain() {
        // The band belongs to a logged-in user because the flow ends by clearing that user's
        // stored info.
        BandStub band = new BandStub(BAND_MAC).registeredTo(BandTests.userId(BandTests.loggedInUser("Eve")));
        AppUtils.saveStringPreference(app, app.getString(R.string.macaddress), BAND_MAC);
        FirmwareUpdateFileActivity update = Robolectric.buildActivity(FirmwareUpdateFileActivity.class).setup().get();
        TextView info = (TextView) update.findViewById(R.id.tvFirmwareInfo);
        // Start comes before the advertisement: the click queues the upgrade command and the first
        // advertisement lets it reach the band.
        update.findViewById(R.id.btnStart).performClick();
        band.advertise();
        idle();

        assertTrue(band.inDfuMode());
        assertEquals(update.getString(R.string.strDeviceInDFUMode), info.getText().toString());
        // Entering DFU mode alone starts no service; the band must advertise again in DFU mode.
        assertNull(shadowOf(app).getNextStartedService());
        band.advertise();
        idle();
        assertEquals("bootloader.zip", startedDfuWith());

        // 40% gives the bootloader-stage text; 100% ends that stage and starts the application
        // package.
        dfuProgress(40);
        assertEquals("Updating Bootloader 40% completed", info.getText().toString());
        dfuProgress(100);
        assertEquals("application.zip", startedDfuWith());
        // 100% for the application stage ends the update.
        dfuProgress(100);

        Intent login = Server.nextScreen(update);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // logoinUser is set and the stored user is cleared, which is the state Login opens with
        // here.
        assertTrue(AppUtils.getBooleanPreference(app, app.getString(R.string.logoinUser)));
        assertNull(((TapOnApplication) app).getDatabaseHelper().getUserInfo().getData());
        // Login is built from the intent handed over, and its alert appears on setup.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals("Firmware Upgrade completed, Please pair again",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void bootloaderFinishedWhileTheScreenIsOffStillStartsTheApplication() {
        BandStub band = new BandStub(BAND_MAC).registeredTo(BandTests.userId(BandTests.loggedInUser("Ivy")));
        AppUtils.saveStringPreference(app, app.getString(R.string.macaddress), BAND_MAC);
        ActivityController<FirmwareUpdateFileActivity> update = Robolectric.buildActivity(FirmwareUpdateFileActivity.class).setup();
        update.get().findViewById(R.id.btnStart).performClick();
        band.advertise();
        idle();
        band.advertise();
        idle();
        assertEquals("bootloader.zip", ((Uri) shadowOf(app).getNextStartedService().getParcelableExtra(DfuBaseService.EXTRA_FILE_URI)).getLastPathSegment());
        // The screen is paused and stopped before the bootloader reaches 100%, so the stage change
        // must not depend on the screen being in front.
        update.pause().stop();
        dfuProgress(100);
        assertEquals("application.zip", ((Uri) shadowOf(app).getNextStartedService().getParcelableExtra(DfuBaseService.EXTRA_FILE_URI)).getLastPathSegment());
    }

    @Test
    public void refusedBluetoothIsNotAskedForAgain() {
        // The enable request comes from pressing start, and after it is refused no further request
        // follows.
        BluetoothAdapter.getDefaultAdapter().disable();
        Activity update = Robolectric.buildActivity(FirmwareUpdateFileActivity.class).setup().get();
        update.findViewById(R.id.btnStart).performClick();
        refuseBluetooth(update);
        assertNull(shadowOf(update).getNextStartedActivityForResult());
    }
}
