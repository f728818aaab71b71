/*
 * Keeps a list of BLEDevice records in memory and mirrors it, as one JSON string, under a single
 * key in a private SharedPreferences file. The constructor loads the stored list. Add and update
 * change the in-memory list and then serialize and rewrite the whole list. The stored shape is
 * {"setting":[{address, device_name, alias_name, device_mode}, ...]}, and jsonToDevice and
 * deviceToJson are inverses over those four fields. Lookups are linear scans in insertion order.
 */
package com.jaltabex.slidingmenu.demo.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jaltabex.slidingmenu.demo.data.BLEDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class SHConfig {

    private static final String TAG = "SHConfig";
    private Context mAppContext;

    private SharedPreferences mSharedPrefs;
    public static final String COMMON_SETTING = "common.setting";
    private static final String DEVICE_NAME = "device_name";
    private static final String ADDRESS = "address";
    private static final String ALIAS_NAME = "alias_name";
    private static final String DEVICE_MODE = "device_mode";

    /**
     * In-memory copy that all lookups read; it is written out whole after every add or update.
     */
    List<BLEDevice> mBluetoothDevices;

    public SHConfig(Context context) {
        mAppContext = context;
        mBluetoothDevices = new ArrayList<>();
        mSharedPrefs = mAppContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        try {
            readSharedPrefs();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A match needs both the same address and the same device name, so a stored entry with the
     * same address but another name returns false.
     */
    public Boolean IsExistDevice(BLEDevice device) {
        for (BLEDevice item : mBluetoothDevices) {
            if (item.address.equals(device.address) && item.deviceName.equals(device.deviceName)) {
                return true;
            }
        }
        return false;
    }

    public Boolean IsExistDevicebyAds(String address) {
        for (BLEDevice item : mBluetoothDevices) {
            if (item.address.equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry with an equal address, or null when none matches.
     */
    public BLEDevice getCurrentDevice(String address) {
        for (BLEDevice item : mBluetoothDevices) {
            if (address.equals(item.address)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Copies alias and mode onto every stored entry with the same address, leaving address and
     * name as they were, then persists; it returns true even when no entry matched.
     */
    public boolean udateDevice(BLEDevice device) {
        for (BLEDevice item : mBluetoothDevices) {
            if (device.address.equals(item.address)) {
                item.aliasName = device.aliasName;
                item.deviceMode = device.deviceMode;
            }
        }
        updateBluetooth();
        return true;
    }

    /**
     * No duplicate check is made here, so the same device can be stored twice unless the caller
     * checks with IsExistDevice first.
     */
    public Boolean addDevice(BLEDevice device) {
        mBluetoothDevices.add(device);
        updateBluetooth();
        return true;
    }

    /**
     * An absent key leaves the list unchanged. Malformed JSON makes the JSONObject constructor
     * throw, and the constructor above catches this, leaving the list empty.
     */
    public void readSharedPrefs() throws JSONException {// 用于获取之前保存在本地文件的数据
        String strSetting = mSharedPrefs.getString(COMMON_SETTING, null);

        if (strSetting != null) {
            Log.d(TAG, "readSharedPrefs reading :");
            JSONObject jsonSetting = new JSONObject(strSetting);
            List<BLEDevice> devices = jsonToDevice(jsonSetting);
            // jsonToDevice always returns a list, possibly empty, so this branch is always taken
            // once a string was stored.
            if (devices != null) {
                mBluetoothDevices.clear();
                mBluetoothDevices.addAll(devices);
            }
        }
    }

    private void updateBluetooth() {
        JSONObject jsonBluetooth = deviceToJson();
        writeSharedPrefs(jsonBluetooth.toString());
    }

    public List<BLEDevice> jsonToDevice(JSONObject jsonObject) {
        List<BLEDevice> devices = new ArrayList<BLEDevice>();
        // A missing "setting" array yields an empty list, and a missing field in an entry reads
        // back as an empty string through optString.
        JSONArray jsonArray = jsonObject.optJSONArray("setting");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonDevice = jsonArray.optJSONObject(i);
                BLEDevice device = new BLEDevice();
                device.address = jsonDevice.optString(ADDRESS);
                device.deviceName = jsonDevice.optString(DEVICE_NAME);
                device.aliasName = jsonDevice.optString(ALIAS_NAME);
                device.deviceMode = jsonDevice.optString(DEVICE_MODE);
                devices.add(device);

            }
        }
        return devices;
    }

    /**
     * Builds the shape that jsonToDevice reads. A null field is dropped by JSONObject.put, so it
     * reads back later as an empty string rather than null.
     */
    public JSONObject deviceToJson() {
        JSONObject jsonSetting = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (BLEDevice device : mBluetoothDevices) {
                Log.d(TAG, "timerToJson:" + device.address + device.deviceName
                        + device.aliasName + device.deviceMode);
                JSONObject jsonDevice = new JSONObject();
                jsonDevice.put(ADDRESS, device.address);
                jsonDevice.put(DEVICE_NAME, device.deviceName);
                jsonDevice.put(ALIAS_NAME, device.aliasName);
                jsonDevice.put(DEVICE_MODE, device.deviceMode);
                jsonArray.put(jsonDevice);
            }
            jsonSetting.put("setting", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonSetting;
    }

    /**
     * A null text leaves the key removed. apply commits to memory at once and writes to disk in
     * the background.
     */
    public void writeSharedPrefs(String text) {
        SharedPreferences.Editor e = mSharedPrefs.edit();
        e.remove(COMMON_SETTING);
        if (text != null) {
            e.putString(COMMON_SETTING, text);
        }
        e.apply();
    }
}
