/*
 * Drives MainActivity against the simulated meter from MeterHarness. The first complete data frame
 * decides which meter screen is shown and stores the model under the device's address. A dropped
 * link is reported in the title, which then returns to connected. The title in topTv is the device
 * name followed by the connection state in brackets.
 */
package com.jaltabex.slidingmenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.jaltabex.slidingmenu.demo.MainActivity;
import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.crash.CrashApplication;
import com.jaltabex.slidingmenu.demo.fragment.Main2225AFragment;
import com.jaltabex.slidingmenu.demo.fragment.MainFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs with the landscape resource qualifier, so the landscape layouts are the ones loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ConnectTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final String NAME = "bde spp dev";

	@Test
	public void connectsIdentifiesV1MeterRemembersItAndReconnectsAfterDrop() {
		MeterHarness meter = MeterHarness.start(ADDRESS, NAME);
		assertEquals(NAME + "(connected)", title(meter.activity()));
		// Notifications on 0000ffb2 are switched on at the meter through its configuration descriptor.
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
				.getBluetoothGatts();
		// The last connection the app opened is the live one, as in MeterHarness.
		BluetoothGattDescriptor ccc = gatts.get(gatts.size() - 1).getServices().get(0)
				.getCharacteristic(MeterHarness.READ_UUID)
				.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.getValue());

		// The frame is 18 bytes with 0x55 first. Bytes 4 and 5 come back as the stored model
		// "453B".
		byte[] frame = new byte[18];
		frame[0] = 0x55;
		frame[4] = 0x45;
		frame[5] = 0x3B;
		meter.send(frame);
		assertTrue(content(meter.activity()) instanceof MainFragment);
		assertEquals("453B", CrashApplication.getConfig().getCurrentDevice(ADDRESS).deviceMode);

		// A plain launch opens the stored device's screen before any frame arrives.
		meter = MeterHarness.relaunch();
		assertTrue(content(meter.activity()) instanceof MainFragment);
		assertEquals(NAME + "(connected)", title(meter.activity()));

		// The title passes through the disconnected state and back within one drop, so a watcher
		// records every text it takes instead of reading it once afterwards.
		final List<String> titles = new ArrayList<String>();
		((TextView) meter.activity().findViewById(R.id.topTv)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				titles.add(s.toString());
			}
		});
		meter.drop();
		// Passing the list as the message shows every title seen if the check fails.
		assertTrue(titles.toString(), titles.contains(NAME + "(disconnected)"));
		assertEquals(NAME + "(connected)", title(meter.activity()));
	}

	@Test
	public void v2HeadAndTailIdentify2225AfterAStrayTailAndFeedItAfterResume() {
		MeterHarness meter = MeterHarness.start(ADDRESS, NAME);
		// A 12-byte tail with no head before it must not be taken as a frame.
		meter.send(new byte[12]);
		byte[] head = new byte[20];
		head[4] = 0x22;
		head[5] = 0x25;
		meter.send(head);
		// The 20-byte head and this 12-byte tail together form one frame, which selects the 2225
		// screen.
		meter.send(new byte[12]);
		assertTrue(content(meter.activity()) instanceof Main2225AFragment);
		assertEquals("ms2225d", CrashApplication.getConfig().getCurrentDevice(ADDRESS).deviceMode);

		// Back from another screen (e.g. the more screen) each frame still arrives once and is shown.
		meter.controller().pause().resume();
		byte[] reading = new byte[32];
		reading[4] = 0x22;
		reading[5] = 0x25;
		reading[7] = 19;
		reading[8] = (byte) 0xFF;
		reading[9] = 0x34;
		reading[10] = 0x12;
		reading[11] = 0x20;
		reading[12] = 0x04;
		reading[13] = (byte) 0xA0;
		// With the default 200 per minute the wait is 60000 / 200 + 10 = 310 ms. That is just over
		// one sampling period, so the next reading is taken.
		try {
			// the screen takes a reading once per sampling period (wall clock)
			Thread.sleep(60000 / CrashApplication.getSettingConfig().getSmaplingRate() + 10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// The 32-byte reading goes out as a 20-byte head and a 12-byte tail, in two notifications.
		meter.send(Arrays.copyOfRange(reading, 0, 20));
		meter.send(Arrays.copyOfRange(reading, 20, 32));
		assertEquals(" 12.34", ((TextView) meter.activity().findViewById(R.id.textNumber1)).getText().toString());
	}

	private static String title(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.topTv)).getText().toString();
	}

	private static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}
