/*
 * Holds one scanned Bluetooth device with its address and signal strength. SetDevice fills every
 * field and marks it valid, while a new instance starts invalid.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.bluetooth.BluetoothDevice;

//***扫描到的DEVICE的（list）结构


public class WDBleDevice {
    BluetoothDevice mDevice;
    String mac;
    int mRssi;
    boolean isValid;

    public void SetDevice(BluetoothDevice device, int rssi){
        mDevice = device;
        mac = mDevice.getAddress();
        mRssi = rssi;

        isValid = true;
    }

    WDBleDevice(){

        isValid = false;
    }


}
