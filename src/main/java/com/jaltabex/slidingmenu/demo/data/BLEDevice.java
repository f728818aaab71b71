/*
 * A mutable record for one Bluetooth device entry, with public fields that SHConfig reads and
 * writes directly.
 */
package com.jaltabex.slidingmenu.demo.data;

public class BLEDevice {
    public String address;
    public String deviceName;
    public String aliasName;
    public String deviceMode;

    /**
     * Leaves all four fields null.
     */
    public BLEDevice() {

    }

    /**
     * Sets the mode to an empty string rather than null.
     */
    public BLEDevice(String address, String deviceName, String aliasName) {
        this.address = address;
        this.deviceName = deviceName;
        this.aliasName = aliasName;
        this.deviceMode = "";
    }

    public BLEDevice(String address, String deviceName, String aliasName, String deviceMode) {
        this.address = address;
        this.deviceName = deviceName;
        this.aliasName = aliasName;
        this.deviceMode = deviceMode;
    }
}
