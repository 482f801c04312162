/*
 * BleScanner callbacks: a matched device was added, or a partial-UUID device was found before
 * scanning stops.
 */
package com.bravidor.common;

import android.bluetooth.BluetoothDevice;

import com.bravidor.model.ScanDataModel;

public interface ScanListener {
    void onScanDataUpdated(ScanDataModel scanDataModel);

    void onDeviceFound(BluetoothDevice device);
}
