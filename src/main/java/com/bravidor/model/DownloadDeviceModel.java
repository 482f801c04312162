/*
 * A single mutable field, the band's MAC address, carried between the table and the code that uses
 * it.
 */
package com.bravidor.model;

/**
 * A band whose contacts were downloaded, stored by MAC address in download_device_tbl.
 */
public class DownloadDeviceModel {

    private String macAddress;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
