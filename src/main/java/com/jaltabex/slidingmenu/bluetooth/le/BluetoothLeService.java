/*
 * Bound service that owns one BluetoothLeClass and turns its events into broadcast intents:
 * connection, disconnection, discovered services, and each changed characteristic, with its value
 * bytes as the extra. Clients bind, take the service through LocalBinder, then call initialize
 * before connect; the other public methods forward straight to the same object. The connected
 * broadcast comes from an override of the onConnected hook, because BluetoothLeClass has no
 * listener for that event. Characteristic reads and write results are received but not broadcast.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

/**
 * Bound service that holds the GATT connection to one meter (a BluetoothLeClass) and reports its
 * events as broadcasts.
 */
public class BluetoothLeService extends Service {
	private final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	private final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	private final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	private final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	/**
	 * The binder hands out this very instance, so callers use it directly within the same process.
	 */
	private final IBinder mBinder = new LocalBinder();
	private BluetoothLeClass mBLE;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The anonymous subclass can override the package-private hook because both classes share
		// a package; it runs before service discovery is requested.
		mBLE = new BluetoothLeClass(this) {
			@Override
			void onConnected() {
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
			}
		};
		mBLE.setOnDisconnectListener(new BluetoothLeClass.OnDisconnectListener() {
			@Override
			public void onDisconnect(BluetoothGatt gatt) {
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		});
		mBLE.setOnServiceDiscoverListener(new BluetoothLeClass.OnServiceDiscoverListener() {
			@Override
			public void onServiceDiscover(BluetoothGatt gatt) {
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		});
		mBLE.setOnDataAvailableListener(new BluetoothLeClass.OnDataAvailableListener() {
			// Left empty: read and write results reach no broadcast, so only notifications carry
			// data out.
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				// The bytes are taken from the characteristic at callback time and travel inside
				// the intent.
				sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
			}
		});
	}

	/**
	 * Looks up the Bluetooth adapter. Returns false when the device has no Bluetooth.
	 */
	public boolean initialize() {
		// Must return true before connect is called, since connect needs the adapter found here.
		return mBLE.initialize();
	}

	/**
	 * Connects to the meter at address; the result is reported through the broadcasts.
	 */
	public boolean connect(final String address) {
		return mBLE.connect(address);
	}

	/**
	 * Keeps the gatt for a reconnect; close is what releases it.
	 */
	public void disconnect() {
		mBLE.disconnect();
	}

	public void close() {
		mBLE.close();
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		mBLE.setCharacteristicNotification(characteristic, enabled);
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBLE.getSupportedGattServices();
	}
}
