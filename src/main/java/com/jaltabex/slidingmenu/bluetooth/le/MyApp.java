package com.jaltabex.slidingmenu.bluetooth.le;

import android.app.Application;

/**
 * Holds one scan activity reference for the whole process. It is null until setDeviceScanActivity
 * is called.
 */
public class MyApp extends Application {
    public DeviceScanActivity1 getDeviceScanActivity() {

        return mDeviceScanActivity;
    }

    public void setDeviceScanActivity(DeviceScanActivity1 deviceScanActivity1) {
        this.mDeviceScanActivity = deviceScanActivity1;
    }

    public DeviceScanActivity1 mDeviceScanActivity;



}
