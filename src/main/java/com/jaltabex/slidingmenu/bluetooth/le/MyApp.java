/*
 * Application subclass that holds a DeviceScanActivity1 reference so other components can reach
 * that activity through its getter and setter.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import com.jaltabex.slidingmenu.demo.crash.CrashApplication;

public class MyApp extends CrashApplication {
    public DeviceScanActivity1 getDeviceScanActivity() {

        return mDeviceScanActivity;
    }

    public void setDeviceScanActivity(DeviceScanActivity1 deviceScanActivity1) {
        this.mDeviceScanActivity = deviceScanActivity1;
    }

    public DeviceScanActivity1 mDeviceScanActivity;



}
