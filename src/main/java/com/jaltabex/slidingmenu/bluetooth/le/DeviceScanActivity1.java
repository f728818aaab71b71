/*
 * Scans for Bluetooth LE devices whose name equals DEVICE_NAME and lists them. Tapping one
 * connects through BluetoothLeClass and opens MainActivity with the device name and address.
 * Scanning runs in repeating SCAN_PERIOD windows: the end of each window stops the scan, resets
 * the adapter's device flags and starts the next window. This goes on until onPause or a tap
 * clears every pending handler callback. BluetoothLeClass events come back through the listener
 * fields. Service discovery turns on notifications for the UUID_READ_DATA characteristic, and each
 * matching notification frame is passed to mMeterActivity, which a disconnect finishes.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.jaltabex.slidingmenu.demo.MainActivity;
import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.data.DataCenterUtil;

import java.util.List;

public class DeviceScanActivity1 extends ListActivity {
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeClass mBLE;
	/**
	 * mScanning is true only between startLeScan and the next stop. foundBleFlag only makes the
	 * first sighting of DEVICE_NAME get logged once.
	 */
	private boolean mScanning, foundBleFlag;
	private Handler mHandler;
	private static final String TAG = DeviceScanActivity1.class.getSimpleName();
	private static final String DEVICE_NAME = "bde spp dev";
	private static final String UUID_READ_DATA = "0000ffb2-0000-1000-8000-00805f9b34fb";
	private static final long SCAN_PERIOD = 2000;
	/**
	 * Counts frames forwarded to mMeterActivity, so that an RSSI read is requested on every third
	 * one.
	 */
	private int readRssiTimer = 0;
	/**
	 * Receives decoded frames. This class only clears it, in onResume and on disconnect; while it
	 * is null, notification frames are dropped.
	 */
	public MainActivity mMeterActivity = null;
	private DeviceScanActivity1 mThis;
	private Intent MainIndent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setTitle(R.string.title_devices);
		mHandler = new Handler();

		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		//auto turn on bluetooth
		mBluetoothAdapter.enable();

		mBLE = new BluetoothLeClass(this);
		if (!mBLE.initialize()) {
			Log.e(TAG, "Unable to initialize Bluetooth");
			finish();
		}
		// Routes BluetoothLeClass events to the anonymous listener fields declared below; each is
		// registered once per activity instance.
		mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
		mBLE.setOnDataAvailableListener(mOnDataAvailable);
		mBLE.setOnDisconnectListener(mOnDisconnectListener);
		mBLE.setOnReadRemoteRssiListener(mOnReadRemoteRssiListener);

		mThis = this;

		// Save DeviceScanActivity Activity Reference.
		MyApp app = (MyApp) getApplication();
		// Hands this instance to the application object so other screens can reach it.
		app.setDeviceScanActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume drops the previous connection, list and meter screen, so returning from
		// MainActivity always starts a fresh scan with nothing connected.
		if (mLeDeviceListAdapter != null)
			mLeDeviceListAdapter.clear();
		if (mBLE != null) {
			mBLE.disconnect();
			mBLE.close();
		}
		mMeterActivity = null;
		mLeDeviceListAdapter = new LeDeviceListAdapter(this);
		setListAdapter(mLeDeviceListAdapter);
		scanLeDevice(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final BluetoothDevice device = mLeDeviceListAdapter.getDevice(position).mDevice;
		if (device == null)
			return;

		// Stops scanning before connecting. removeCallbacksAndMessages(null) also cancels the
		// pending end of the window, which would otherwise restart the scan.
		if (mScanning) {
			mHandler.removeCallbacksAndMessages(null);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;
		}
		if (mBLE != null) {
			mBLE.connect(device.getAddress());
			// The extras carry the tapped device's name and address, with the first-use flag set
			// to false.
			MainIndent = new Intent(DeviceScanActivity1.this,MainActivity.class);
			MainIndent.putExtra(DataCenterUtil.DEVICE_NAME, device.getName());
			MainIndent.putExtra(DataCenterUtil.DEVICE_ADDRESS, device.getAddress());
			MainIndent.putExtra(DataCenterUtil.EXTRAS_FIRST_USE, false);
			startActivity(MainIndent);
		}
	}

	/**
	 * With true, posts the end of the current window and starts scanning. For example, a call at 0
	 * ms stops and restarts the scan at 2000 ms, 4000 ms and so on. With false, drops every
	 * pending mHandler callback, including the window end and the delayed runnables posted in
	 * displayGattServices.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					invalidateOptionsMenu();

					// Clean BLE Device List Adapter.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list is redrawn here only when it is empty, because any listed
							// device gets redrawn by each scan result that matches it.
							mLeDeviceListAdapter.clearDevicesFlag();

							if (mLeDeviceListAdapter.mLeDevices.size() == 0) {
								mLeDeviceListAdapter.notifyDataSetChanged();
							}

							scanLeDevice(true);
						}
					});
				}
			}, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mHandler.removeCallbacksAndMessages(null);
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		invalidateOptionsMenu();
	}

	/**
	 * Logs every service, characteristic and descriptor. The only action taken is enabling
	 * notification on the characteristic whose UUID string equals UUID_READ_DATA; UUID.toString
	 * gives lowercase hex, which matches the constant's form. A null list returns at once.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		for (BluetoothGattService gattService : gattServices) {
			int serviceType = gattService.getType();
			Log.e(TAG, "-->service type:" + Utils.getServiceType(serviceType));

			Log.e(TAG, "-->includedServices size:" + gattService.getIncludedServices().size());

			Log.e(TAG, "-->service uuid:" + gattService.getUuid());

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				Log.e(TAG, "---->char uuid:" + gattCharacteristic.getUuid());

				int permission = gattCharacteristic.getPermissions();
				Log.e(TAG, "---->char permission:" + Utils.getCharPermission(permission));

				int property = gattCharacteristic.getProperties();
				Log.e(TAG, "---->char property:" + Utils.getCharPropertie(property));

				byte[] data = gattCharacteristic.getValue();
				if (data != null && data.length > 0) {
					Log.e(TAG, "---->char value:" + new String(data));
				}

				Log.e(TAG, "---->hacktao:" + gattCharacteristic.getUuid().toString());
				Log.i("leo", gattCharacteristic.getUuid().toString());

				if(gattCharacteristic.getUuid().toString().equals(UUID_READ_DATA)) {
					mBLE.setCharacteristicNotification(gattCharacteristic, true);	
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
						}
					}, 500);
				}

				for (BluetoothGattDescriptor gattDescriptor : gattCharacteristic.getDescriptors()) {
					Log.e(TAG, "-------->desc uuid:" + gattDescriptor.getUuid());
					int descPermission = gattDescriptor.getPermissions();
					Log.e(TAG, "-------->desc permission:" + Utils.getDescPermission(descPermission));

					byte[] desData = gattDescriptor.getValue();
					if (desData != null && desData.length > 0) {
						Log.e(TAG, "-------->desc value:" + new String(desData));
					}
				}
			}

		}
	}

	private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {

		@Override
		public void onServiceDiscover(BluetoothGatt gatt) {
			// Runs after GATT service discovery, so the notification subscription happens once per
			// connection.
			displayGattServices(mBLE.getSupportedGattServices());
		}
	};

	private BluetoothLeClass.OnDisconnectListener mOnDisconnectListener = new BluetoothLeClass.OnDisconnectListener() {
		@Override
		public void onDisconnect(BluetoothGatt gatt) {
			// Closes the meter screen when the link drops; nulling it stops later frames from
			// being forwarded.
			if (mMeterActivity != null) {
				mMeterActivity.finish();
				mMeterActivity = null;
			}
		}
	};

	private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "onCharRead " + gatt.getDevice().getName() + " read " + characteristic.getUuid().toString()
						+ " -> " );
			}
		}
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.e(TAG, "onCharWrite " + gatt.getDevice().getName() + " write " + characteristic.getUuid().toString()
					+ " -> " + new String(characteristic.getValue()));
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final String s = new String(characteristic.getValue());
			Log.e("hacktao", "onCharNotify " + gatt.getDevice().getName() + " rx " + characteristic.getUuid().toString()
					+ " -> " + "hacktao number:" + s.length());
			for (int i = 0 ; i < s.length(); i++) {
				Log.e("hacktao", "number" + i + " " + characteristic.getValue()[i]);
			}
			
			// Only frames of exactly 18 bytes whose first byte is 0x55 are copied and forwarded.
			// For example, with mMeterActivity set, forwarded frames bring the counter to 1, 2,
			// then 3, and the third one requests readRemoteRssi and resets the counter to 0.
			// Frames that arrive while mMeterActivity is null are not counted.
			if (characteristic.getValue().length == 18 && characteristic.getValue()[0] == 0x55) {
				byte []data = new byte[18];
				for (int i= 0; i < 18; i++) {
					data[i] = characteristic.getValue()[i];
				}
				if (mMeterActivity != null) {
					mMeterActivity.onCharacteristicChanged(data);				
					readRssiTimer++;
					if (readRssiTimer >= 3) {
						gatt.readRemoteRssi();
						readRssiTimer = 0;
					}					
				}
			}
		}
	};

	private BluetoothLeClass.OnReadRemoteRssiListener mOnReadRemoteRssiListener = new BluetoothLeClass.OnReadRemoteRssiListener() {
		@Override
		public void OnReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			Log.i("leo", "rssi" + rssi + "mac=" + device.getAddress() + " name=" + device.getName());
			if (!foundBleFlag && DEVICE_NAME.equals(device.getName())) {
				foundBleFlag = true;
				Log.i("leo", "Found ble");
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (DEVICE_NAME.equals(device.getName())==true) {
						WDBleDevice bleDevice = mLeDeviceListAdapter.getDeviceByMac(device.getAddress());
						if (bleDevice != null) {
							bleDevice.SetDevice(device, rssi);
						}
						else {
							bleDevice = new WDBleDevice();
							bleDevice.SetDevice(device, rssi);
							mLeDeviceListAdapter.addDevice(bleDevice);
						}
						mLeDeviceListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

}
