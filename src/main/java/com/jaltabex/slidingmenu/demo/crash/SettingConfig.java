/*
 * Keeps four settings in fields mirrored to a private SharedPreferences file: sampling rate, sound
 * switch, history directory and table display mode. The constructor loads them with defaults, each
 * setter changes one field, and every setter then calls writeSharedPrefs, which writes back all
 * four.
 */
package com.jaltabex.slidingmenu.demo.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.json.JSONException;

/**
 * 设置保存
 *
 */
@SuppressWarnings("all")
public class SettingConfig {

    private static final String TAG = "SettingConfig";
    private SharedPreferences mSharedPrefs;

    public static final String CONFIG_SETTING = "config.setting";
    //保存采样率的key
    private static final String SAMPLING_RATE = "sampling.rate";
    //保存声音开关
    private static final String SOUND_SWITCH = "sound.switch";
    //保存历史记录路径的key
    private static final String PATH_DIR = "path.dir";
    //保存显示类型
    private static final String DISPLAY_MODE = "display.mode";

    //采样率
    private int mSamplingRate;
    //声音开关
    private boolean mSoundSwitch;
    //历史记录路径
    private String mDirPath;

    /**
     * True selects table display mode; it defaults to true when nothing is stored.
     */
    private boolean mTable;

    private Context mAppContext;

    public SettingConfig(Context context) {
        mAppContext = context;
        mSharedPrefs = mAppContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        try {
            readSharedPrefs();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新采样率
     */
    public Boolean updateSmaplingRate(int rate) {
        mSamplingRate = rate;
        writeSharedPrefs();
        return true;
    }

    /**
     * 获取采样率
     */
    public int getSmaplingRate() {
        return mSamplingRate;
    }

    /**
     * 更新声音开关
     */
    public Boolean updateSoundSwitch(Boolean on) {
        mSoundSwitch = on;
        writeSharedPrefs();
        return true;
    }

    /**
     * 获取声音开关
     */
    public Boolean getSoundSwitch() {
        return mSoundSwitch;
    }

    /**
     * 更新历史纪录路径
     */
    public Boolean updateDirPath(String dir) {
        mDirPath = dir;
        writeSharedPrefs();
        return true;
    }

    /**
     * 获取历史纪录路径
     */
    public String getDirPath() {
        return mDirPath;
    }

    /**
     * 读取本地保存的设置
     */
    public void readSharedPrefs() throws JSONException {

        // Defaults when a key is absent: rate 200, sound off, the path from InitPathDir, and table
        // mode on.
        mSamplingRate = mSharedPrefs.getInt(SAMPLING_RATE, 200);
        mSoundSwitch = mSharedPrefs.getBoolean(SOUND_SWITCH, false);
        // InitPathDir runs on every read, even when a path is stored, because it is evaluated as
        // the default argument.
        mDirPath = mSharedPrefs.getString(PATH_DIR, InitPathDir());
        mTable = mSharedPrefs.getBoolean(DISPLAY_MODE, true);
    }

    /**
     * All four values are written every time, so changing one setting also rewrites the others
     * from the current fields. Each remove followed by a put of the same key in one editor leaves
     * just the new value, and each apply commits whatever has been queued so far.
     */
    public void writeSharedPrefs() {
        SharedPreferences.Editor e = mSharedPrefs.edit();
        e.remove(SAMPLING_RATE);
        e.putInt(SAMPLING_RATE, mSamplingRate);
        e.remove(SOUND_SWITCH);
        e.putBoolean(SOUND_SWITCH, mSoundSwitch);
        e.apply();
        e.remove(PATH_DIR);
        e.putString(PATH_DIR, mDirPath);
        e.apply();
        e.remove(DISPLAY_MODE);
        e.putBoolean(DISPLAY_MODE, mTable);
        e.apply();
    }


    public boolean isTableDisplayMode() {
        return mTable;
    }

    public void setDisplayMode(boolean tableDisplayMode) {
        mTable = tableDisplayMode;
        writeSharedPrefs();
    }

    /**
     * Example: with storage mounted and a storage root of /storage/emulated/0, the result is
     * /storage/emulated/0/mastech. The folder itself is not created here.
     */
    private String InitPathDir() {
        String path;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mastech";
        } else {
            path = mAppContext.getFilesDir().getAbsolutePath() + File.separator + "mastech";
        }
        Log.v("path", path);
        return path;
    }
}
