/*
 * Wraps Android's GATT client for one remote device at a time: initialize looks up the adapter,
 * connect opens or reuses a BluetoothGatt, and the system's callbacks on mGattCallback are passed
 * on to whichever listeners are set. On connection the onConnected hook runs, and then service
 * discovery starts; a successful discovery goes to the service-discover listener. The shared state
 * is the adapter plus the single gatt and the address it was opened for. initialize must succeed
 * before connect, and close drops the gatt so that the next connect opens a fresh one. Any
 * listener may be unset, in which case its events are dropped.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * GATT connection to one device, owned by an activity; its events go to the listeners set on it.
 */
public class BluetoothLeClass {
	private final static String TAG = BluetoothLeClass.class.getSimpleName();

	// Client characteristic configuration descriptor: writing it turns notifications on at the device.
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private Context mContext;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The address the current gatt was opened for; connect compares it to decide whether to reuse
	 * the gatt. close leaves it in place, but reuse also needs a non-null gatt.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * Null before the first connect and after close; disconnect keeps it, so a later connect to
	 * the same address can reconnect it.
	 */
	private BluetoothGatt mBluetoothGatt;

	public interface OnServiceDiscoverListener {
		public void onServiceDiscover(BluetoothGatt gatt);
	}

	public interface OnDataAvailableListener {
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	}

	/**
	 * Called for every STATE_DISCONNECTED, whatever the status, so an error drop is reported the
	 * same way as a requested disconnect.
	 */
	public interface OnDisconnectListener {
		public void onDisconnect(BluetoothGatt gatt);
	}

	public interface OnReadRemoteRssiListener {
		public void OnReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
	}

	private OnServiceDiscoverListener mOnServiceDiscoverListener;
	private OnDataAvailableListener mOnDataAvailableListener;
	private OnDisconnectListener mOnDisconnectListener;
	private OnReadRemoteRssiListener mOnReadRemoteRssiListener;

	public BluetoothLeClass(Context c) {
		mContext = c;
	}

	public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
		mOnServiceDiscoverListener = l;
	}

	public void setOnDataAvailableListener(OnDataAvailableListener l) {
		mOnDataAvailableListener = l;
	}

	public void setOnDisconnectListener(OnDisconnectListener l) {
		mOnDisconnectListener = l;
	}

	public void setOnReadRemoteRssiListener(OnReadRemoteRssiListener l) {
		mOnReadRemoteRssiListener = l;
	}

	/**
	 * One callback object serves every gatt this instance opens, so the listeners see events only
	 * from the current connection.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// onConnected runs before discovery is requested, so a subclass hears of the
			// connection first; the boolean from discoverServices (whether the request started) is
			// only logged.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				onConnected();
				Log.i(TAG, "Connected to GATT server, discovering services: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				if (mOnDisconnectListener != null) {
					mOnDisconnectListener.onDisconnect(gatt);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On a failed discovery no listener is called, so a caller waiting for services gets
			// no event.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			} else if (mOnServiceDiscoverListener != null) {
				mOnServiceDiscoverListener.onServiceDiscover(gatt);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (mOnDataAvailableListener != null) {
				mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The status is not passed on, so the listener gets failed writes as well.
			if (mOnDataAvailableListener != null) {
				mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (mOnDataAvailableListener != null) {
				mOnDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (mOnReadRemoteRssiListener != null) {
				mOnReadRemoteRssiListener.OnReadRemoteRssi(gatt, rssi, status);
			}
		}
	};

	/**
	 * Called when the connection is up, before service discovery starts.
	 */
	void onConnected() {
	}

	/**
	 * Looks up the Bluetooth adapter. Returns false when the device has no Bluetooth.
	 */
	public boolean initialize() {
		// The manager is looked up once and kept, but the adapter is fetched again on each call.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Connects to the device at address; a known connection to the same address is reused.
	 */
	public boolean connect(final String address) {
		// initialize must have returned true first, or mBluetoothAdapter is still null.
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// Same address with a gatt still held: ask it to reconnect instead of opening a new one;
		// the result only says whether the request started.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			return mBluetoothGatt.connect();
		}
		// A gatt for another address is closed first, so only one connection is held at a time.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		final BluetoothDevice device;
		try {
			// getRemoteDevice throws IllegalArgumentException for an address that isn't a valid
			// colon-separated hardware address.
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Invalid address " + address);
			return false;
		}
		// autoConnect false makes a direct connection attempt; the outcome arrives later in
		// onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		// Recorded so that a later connect to the same address takes the reuse branch.
		mBluetoothDeviceAddress = address;
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt == null) {
			return;
		}
		// Only the link is dropped; the gatt stays, and STATE_DISCONNECTED later reaches the
		// disconnect listener.
		mBluetoothGatt.disconnect();
	}

	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		// Releases the client; the next connect opens a new gatt, even for the same address.
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * Turns notifications of the characteristic on or off, locally and at the device (through its
	 * client configuration descriptor).
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothGatt not initialized");
			return;
		}
		// The local switch only makes the stack deliver notifications; the descriptor write below
		// is what asks the device to send them.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		// A characteristic without the configuration descriptor gets only the local setting.
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			// The write is asynchronous, and its result isn't reported through any listener here.
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			// Null rather than empty when there is no gatt; the list is filled only after
			// discovery has succeeded.
			return null;
		}
		return mBluetoothGatt.getServices();
	}
}
