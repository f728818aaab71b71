/*
 * Backs a list view of scanned BLE devices. A scanning caller adds devices with addDevice, which
 * marks each one valid, and calls clearDevicesFlag from time to time, which drops entries not
 * added again since the previous call and clears the flag on the rest. getView draws each row,
 * showing an alias saved in the app config for a known address in place of the advertised name.
 * mLeDevices is public, so positions passed to getDevice and getItem index straight into the list
 * that callers can also change.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.crash.CrashApplication;
import com.jaltabex.slidingmenu.demo.crash.SHConfig;

import java.util.ArrayList;
import java.util.Iterator;

public class LeDeviceListAdapter extends BaseAdapter {
    private Activity mContext;
    public ArrayList<WDBleDevice> mLeDevices;
    private LayoutInflater mInflator;
    
    private SHConfig shConfig;
    
    public LeDeviceListAdapter(Activity context) {
        mContext = context;
        mLeDevices = new ArrayList<WDBleDevice>();
        mInflator = mContext.getLayoutInflater();
        CrashApplication.getApplication();
        // The config is read once at construction; getView uses it for every alias lookup.
        shConfig = CrashApplication.getConfig();
    }


    /**
     * contains() uses WDBleDevice equality, which that class leaves as object identity, so a
     * second instance for the same mac is added as a new row.
     */
    public void addDevice(WDBleDevice device) {
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device);
        }

        // The flag is set even when the device is already listed, so a device seen again survives
        // the next clearDevicesFlag.
        device.isValid = true;

    }

    public void removeDevice(WDBleDevice device) {
        // remove(Object) also matches by equals, which here is identity, so only this exact
        // instance is removed.
        if (mLeDevices.contains(device)) {
            mLeDevices.remove(device);
        }
    }

    // Drops devices not seen since the last call, then resets the flag for the next round
    public void clearDevicesFlag() {
        for (Iterator<WDBleDevice> it = mLeDevices.iterator(); it.hasNext(); ) {
            WDBleDevice d = it.next();
            if (!d.isValid) {
                it.remove();
            }
        }

        // Flags are reset only after pruning. Example: A valid and B not; B is removed, then A is
        // set false, so A must be added again before the next call or it is dropped too.
        for (int i = 0; i < mLeDevices.size(); i++) {
            WDBleDevice d = mLeDevices.get(i);
            d.isValid = false;
        }
    }

    public WDBleDevice getDevice(int position) {
        return mLeDevices.get(position);
    }

    public WDBleDevice getDeviceByMac(String deviceMac) {
        for (WDBleDevice d : mLeDevices) {
            // Matches on the mac string that SetDevice copies from the device and returns the
            // first match, or null if none matches.
            if (d.mac.equals(deviceMac)) {
                return d;
            }
        }
        return null;
    }

    public void clear() {
        mLeDevices.clear();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it changes for a device when earlier entries are pruned.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // General ListView optimization code.
        ViewHolder viewHolder;
        if (view == null) {
            view = mInflator.inflate(R.layout.listitem_devicetest, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
            viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
            viewHolder.deviceRssi = (TextView) view.findViewById(R.id.device_rssi);
            view.setTag(viewHolder);
        } else {
            // A recycled row reuses the holder stored in its tag, which skips the findViewById
            // lookups.
            viewHolder = (ViewHolder) view.getTag();
        }
        WDBleDevice device = mLeDevices.get(i);
        final String deviceName = device.mDevice.getName();
        // A null or empty advertised name shows the unknown_device text, and the alias is not
        // checked.
        if (deviceName != null && deviceName.length() > 0) {

            // The alias lookup is keyed by the Bluetooth address, not by the name.
            if (shConfig.IsExistDevicebyAds(device.mDevice.getAddress())) {
                String aliasName = shConfig.getCurrentDevice(device.mDevice.getAddress()).aliasName;
                viewHolder.deviceName.setText(aliasName);
            } else {
                viewHolder.deviceName.setText(deviceName);
            }
        } else {
            viewHolder.deviceName.setText(R.string.unknown_device);
        }
        viewHolder.deviceAddress.setText(device.mDevice.getAddress());
        // The RSSI is shown with a unit suffix, for example -60 becomes "-60dBm".
        viewHolder.deviceRssi.setText(String.valueOf(device.mRssi) + "dBm");

        return view;
    }


    class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRssi;
    }
}
