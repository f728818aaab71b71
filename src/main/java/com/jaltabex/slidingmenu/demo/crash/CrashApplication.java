/*
 * Runs at process start: it installs the custom crash handler, then creates the two
 * preference-backed config objects and exposes the instance and both configs through static
 * getters.
 */
package com.jaltabex.slidingmenu.demo.crash;

import android.app.Application;

@SuppressWarnings("all")
public class CrashApplication extends Application {
    private static CrashApplication sInstance;
    public static SHConfig shConfig;
    public static SettingConfig settingConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        CustomCrashHandler.getInstance().setCustomCrashHanler(getApplicationContext());
        // The static fields stay null until this method has run, so the getters below return null
        // before the application is created.
        sInstance = this;
        shConfig = new SHConfig(this);
        settingConfig = new SettingConfig(this);
    }

    public static CrashApplication getApplication() {
        return sInstance;
    }

    public static SHConfig getConfig() {
        return shConfig;
    }
    public static SettingConfig getSettingConfig(){
        return settingConfig;
    }
}
