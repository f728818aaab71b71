package com.jaltabex.slidingmenu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jaltabex.slidingmenu.bluetooth.le.BluetoothLeService;
import com.jaltabex.slidingmenu.demo.MainActivity;
import com.jaltabex.slidingmenu.demo.data.DataCenterUtil;

import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Shared test helper: starts MainActivity as the app does and plays the meter through Robolectric's
 * Bluetooth shadows. The meter offers one service with the read characteristic 0000ffb2 (with its
 * client configuration descriptor); frames go to the BluetoothGattCallback that the app passed to
 * connectGatt.
 */
public class MeterHarness {
	public static final UUID READ_UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
	private static final UUID SERVICE_UUID = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// The harness of the last launch; a relaunch ends it first (only within the same test).
	private static MeterHarness current;

	private final Application app;
	private final String address;
	private final String name;
	private final BluetoothDevice device;
	private final BluetoothGattCharacteristic characteristic;
	private final ServiceController<BluetoothLeService> service;
	private final ActivityController<MainActivity> controller;

	/** Starts MainActivity as DeviceScanActivity1 hands a device on, and connects the meter. */
	public static MeterHarness start(String address, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra(DataCenterUtil.DEVICE_NAME, name);
		intent.putExtra(DataCenterUtil.DEVICE_ADDRESS, address);
		intent.putExtra(DataCenterUtil.EXTRAS_FIRST_USE, false);
		return launch(intent, address, name);
	}

	/** Ends the running MainActivity, then a plain launch (no extras) with the same meter. */
	public static MeterHarness relaunch() {
		if (current == null || current.app != RuntimeEnvironment.getApplication()) {
			throw new IllegalStateException("relaunch() needs a start() in this test");
		}
		return launch(new Intent(current.app, MainActivity.class), current.address, current.name);
	}

	/** Launches MainActivity with the given intent; address and name are the meter's. */
	static MeterHarness launch(Intent intent, String address, String name) {
		if (current != null && current.app == RuntimeEnvironment.getApplication()) {
			current.finish();
		}
		current = new MeterHarness(intent, address, name);
		return current;
	}

	private MeterHarness(Intent intent, String address, String name) {
		this.app = RuntimeEnvironment.getApplication();
		this.address = address;
		this.name = name;
		// A phone where the user has granted what the app asks for: MainActivity requests nothing.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		characteristic = meterCharacteristic();

		// The service that MainActivity binds.
		Intent serviceIntent = new Intent(app, BluetoothLeService.class);
		service = Robolectric.buildService(BluetoothLeService.class, serviceIntent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
				new ComponentName(app, BluetoothLeService.class), service.get().onBind(serviceIntent));

		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		connect();
	}

	/** The running MainActivity. */
	public MainActivity activity() {
		return controller.get();
	}

	// For tests in this package that take MainActivity through its lifecycle.
	ActivityController<MainActivity> controller() {
		return controller;
	}

	/** The meter sends a frame: notification on the read characteristic, then the main looper idles. */
	public void send(byte[] frame) {
		BluetoothGatt gatt = gatt();
		characteristic.setValue(frame);
		// As the platform does; this callback's default hands on to the older one without the value.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, frame);
		idle();
	}

	/** The meter drops the connection; the main looper idles. */
	public void drop() {
		shadowOf(gatt()).notifyDisconnection(address);
		idle();
	}

	// The meter answers the connection the app opened: connected, then its services are found.
	private void connect() {
		ShadowBluetoothGatt shadowGatt = shadowOf(gatt());
		shadowGatt.addDiscoverableService(characteristic.getService());
		shadowGatt.allowCharacteristicNotification(characteristic);
		shadowGatt.notifyConnection(address);
		idle();
	}

	// The last connection opened to the meter.
	private BluetoothGatt gatt() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		if (gatts.isEmpty()) {
			throw new IllegalStateException("the app opened no connection to " + address);
		}
		return gatts.get(gatts.size() - 1);
	}

	private void finish() {
		controller.pause().stop().destroy();
		service.destroy();
		idle();
	}

	private static BluetoothGattCharacteristic meterCharacteristic() {
		BluetoothGattService s = new BluetoothGattService(SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(READ_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ);
		c.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(c);
		return c;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
