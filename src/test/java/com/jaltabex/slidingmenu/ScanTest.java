/*
 * Exercises the device scan screen through Robolectric's Bluetooth shadows, feeding scan results
 * to the registered LeScanCallback by hand. The list keeps only devices with the meter's name and
 * shows a stored alias in place of it. It forgets a device that is not seen again in a later scan
 * round. Time moves on by idling the main looper, which runs the rounds' delayed work. A tap on a
 * row ends scanning and starts MainActivity with that device.
 */
package com.jaltabex.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltabex.slidingmenu.bluetooth.le.DeviceScanActivity1;
import com.jaltabex.slidingmenu.demo.MainActivity;
import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.crash.CrashApplication;
import com.jaltabex.slidingmenu.demo.data.BLEDevice;
import com.jaltabex.slidingmenu.demo.data.DataCenterUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	private static final String METER = "bde spp dev";

	@Test
	public void listsMetersDropsUnseenOnesAndHandsTheTappedOneToMainActivity() {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions and the LE feature are granted up front, as on a phone where the user has
		// allowed them.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice fresh = device(adapter, "00:11:22:33:44:01", METER);
		BluetoothDevice known = device(adapter, "00:11:22:33:44:02", METER);
		BluetoothDevice other = device(adapter, "00:11:22:33:44:03", "other dev");
		CrashApplication.getConfig().addDevice(new BLEDevice(known.getAddress(), METER, "Bench meter"));

		DeviceScanActivity1 scan = Robolectric.buildActivity(DeviceScanActivity1.class).setup().get();
		// This is the callback the screen registered when it started, and results are pushed into
		// it directly.
		BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
		callback.onLeScan(fresh, -67, new byte[0]);
		callback.onLeScan(known, -70, new byte[0]);
		// This device has the strongest signal but another name, so it must not be listed.
		callback.onLeScan(other, -40, new byte[0]);
		idle();

		ListAdapter list = scan.getListAdapter();
		assertEquals(2, list.getCount());
		assertRow(scan, 0, METER, fresh.getAddress(), "-67dBm");
		// Rows keep arrival order. The known device shows its stored alias, and each row shows its
		// signal strength in dBm.
		assertRow(scan, 1, "Bench meter", known.getAddress(), "-70dBm");

		// Both were seen in the first round; in the second only the known one is, so the other goes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(2, list.getCount());
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(known, -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(1, list.getCount());
		// The row now shows the newer signal, -60 instead of -70.
		assertRow(scan, 0, "Bench meter", known.getAddress(), "-60dBm");

		ListView listView = scan.getListView();
		// The row view is built through the adapter, so performItemClick reaches the list's item
		// click handler.
		listView.performItemClick(list.getView(0, null, listView), 0, 0);
		Intent next = shadowOf(scan).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(METER, next.getStringExtra(DataCenterUtil.DEVICE_NAME));
		assertEquals(known.getAddress(), next.getStringExtra(DataCenterUtil.DEVICE_ADDRESS));
		// The default true is passed, so the check fails if the screen leaves out the first-use
		// flag.
		assertFalse(next.getBooleanExtra(DataCenterUtil.EXTRAS_FIRST_USE, true));

		// MainActivity is launched with exactly the intent the scan screen built. Its title uses
		// the stored alias rather than the advertised name.
		MainActivity main = MeterHarness.launch(next, known.getAddress(), METER).activity();
		assertEquals("Bench meter(" + main.getString(R.string.connected) + ")",
				((TextView) main.findViewById(R.id.topTv)).getText().toString());
	}

	@Test
	public void tappingOrLeavingEndsTheScanRoundsAndComingBackStartsThem() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The controller is kept so the test can pause and resume the screen.
		ActivityController<DeviceScanActivity1> controller = Robolectric.buildActivity(DeviceScanActivity1.class).setup();
		DeviceScanActivity1 scan = controller.get();
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device(adapter, "00:11:22:33:44:01", METER), -67, new byte[0]);
		idle();

		// a tap stops the scan for good, not just until the next round
		ListView listView = scan.getListView();
		listView.performItemClick(scan.getListAdapter().getView(0, null, listView), 0, 0);
		// Five seconds is longer than the two-second steps above, so a round that restarted the
		// scan would leave a callback registered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		// leaving the screen stops the rounds; coming back starts them again
		controller.pause().resume();
		// Resume starts a scan at once, without waiting for a round.
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		controller.pause();
		// After a pause, a pending round must not start scanning again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		// The count is exactly one, so the rounds after resume replace the scan rather than adding
		// a second one.
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * Builds the row at the given position fresh from the adapter and compares its name, address
	 * and signal texts.
	 */
	private static void assertRow(DeviceScanActivity1 scan, int position, String name, String address, String rssi) {
		View row = scan.getListAdapter().getView(position, null, scan.getListView());
		assertEquals(name, ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		assertEquals(address, ((TextView) row.findViewById(R.id.device_address)).getText().toString());
		assertEquals(rssi, ((TextView) row.findViewById(R.id.device_rssi)).getText().toString());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
