/*
 * Wraps a scan result model and its BluetoothDevice; two wrappers are equal when their devices
 * share a Bluetooth address, so List.contains or indexOf match one device seen twice.
 */
package com.bravidor.common;

import android.bluetooth.BluetoothDevice;

import com.bravidor.model.ScanDataModel;

public class ScanDevice {
    public ScanDataModel deviceInfo;
    public BluetoothDevice device;

    public ScanDevice(ScanDataModel device) {
        this.deviceInfo = device;
        this.device = device.getDevice();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof ScanDevice){
            ScanDevice sd = (ScanDevice) o;
            return device.getAddress().equals(sd.device.getAddress());
        }

        // Any other object, including null, falls back to identity comparison, which gives false.
        return super.equals(o);
    }

}
