/*
 * Checks that the device list and the app settings survive a new store object built over the same
 * application. That is how they are read back after a restart.
 */
package com.jaltabex.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jaltabex.slidingmenu.demo.crash.SHConfig;
import com.jaltabex.slidingmenu.demo.crash.SettingConfig;
import com.jaltabex.slidingmenu.demo.data.BLEDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

	@Test
	public void storedDevicesReadBackWithAliasAndModel() {
		Application app = RuntimeEnvironment.getApplication();
		SHConfig config = new SHConfig(app);
		config.addDevice(new BLEDevice("00:11:22:33:44:01", "bde spp dev", "bde spp dev"));
		config.addDevice(new BLEDevice("00:11:22:33:44:02", "bde spp dev", "Bench meter", "C052"));
		// The first device was added with only three fields. The update gives it an alias and a
		// model, and the checks below show that both replace what was stored under that address.
		config.udateDevice(new BLEDevice("00:11:22:33:44:01", "bde spp dev", "Lab meter", "ms6612d"));

		SHConfig read = new SHConfig(app);
		// A probe with no alias still counts as existing, so the alias plays no part in the match.
		assertTrue(read.IsExistDevice(new BLEDevice("00:11:22:33:44:01", "bde spp dev", null)));
		assertEquals("Lab meter", read.getCurrentDevice("00:11:22:33:44:01").aliasName);
		assertEquals("ms6612d", read.getCurrentDevice("00:11:22:33:44:01").deviceMode);
		assertEquals("Bench meter", read.getCurrentDevice("00:11:22:33:44:02").aliasName);
		assertEquals("C052", read.getCurrentDevice("00:11:22:33:44:02").deviceMode);
	}

	@Test
	public void settingsDefaultToRate200SoundOffTableAndKeepEachOther() {
		Application app = RuntimeEnvironment.getApplication();
		SettingConfig config = new SettingConfig(app);
		// A fresh app starts at 200 per minute with sound off and table display. The two later
		// changes must each persist without undoing the other or the rate.
		assertEquals(200, config.getSmaplingRate());
		assertFalse(config.getSoundSwitch());
		assertTrue(config.isTableDisplayMode());

		config.updateSoundSwitch(true);
		config.setDisplayMode(false);
		SettingConfig read = new SettingConfig(app);
		assertEquals(200, read.getSmaplingRate());
		assertTrue(read.getSoundSwitch());
		assertFalse(read.isTableDisplayMode());
	}
}
