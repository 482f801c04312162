/*
 * A mutable record for one device, which BleScanner keeps and updates as scan results come in;
 * nothing here computes anything, and each setter just replaces its field. The RSSI sum and list
 * go together: with readings -60, -70 and -80, sumOfRssi is -210 and rssilist holds three entries,
 * so -210 / 3 gives a mean of -70.
 */
package com.bravidor.model;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * One device seen by BleScanner: its address, names, latest RSSI, running RSSI sum and history,
 * trimmed advertising record (hex) and the device itself.
 */
public class ScanDataModel {

    private String deviceMacaddress;
    private String deviceName;
    private String deviceLogicalName;
    private int deviceRssi;
    private int sumOfRssi;
    /**
     * Null until setRssilist runs; the getter hands back the stored list, so adding to it changes
     * this record.
     */
    private ArrayList<Integer> rssilist;
    private String scanRecord;
    private BluetoothDevice device;

    public String getDeviceMacaddress() {
        return deviceMacaddress;
    }

    public void setDeviceMacaddress(String deviceMacaddress) {
        this.deviceMacaddress = deviceMacaddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceLogicalName(String deviceLogicalName) {
        this.deviceLogicalName = deviceLogicalName;
    }

    public void setDeviceRssi(int deviceRssi) {
        this.deviceRssi = deviceRssi;
    }

    public int getSumOfRssi() {
        return sumOfRssi;
    }

    public void setSumOfRssi(int sumOfRssi) {
        this.sumOfRssi = sumOfRssi;
    }

    public ArrayList<Integer> getRssilist() {
        return rssilist;
    }

    public void setRssilist(ArrayList<Integer> rssilist) {
        this.rssilist = rssilist;
    }

    public void setScanRecord(String scanRecord) {
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
}
