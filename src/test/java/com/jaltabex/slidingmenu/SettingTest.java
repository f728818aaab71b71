/*
 * Covers the more screen opened from MainActivity. Saving the alias keeps the stored model, and a
 * blank alias is not saved. The rate and sound choices are stored at once, and the display entry
 * starts DisplayActivity. After the more screen finishes, MainActivity resumes and its title shows
 * the new alias with the connection state.
 */
package com.jaltabex.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaltabex.slidingmenu.demo.DisplayActivity;
import com.jaltabex.slidingmenu.demo.MainActivity;
import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.SettingActivity;
import com.jaltabex.slidingmenu.demo.crash.CrashApplication;
import com.jaltabex.slidingmenu.demo.crash.SettingConfig;
import com.jaltabex.slidingmenu.demo.data.BLEDevice;
import com.jaltabex.slidingmenu.demo.view.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SettingTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final String NAME = "bde spp dev";

	@Test
	public void moreScreenRenamesKeepsModelSetsRateAndSoundAndOpensDisplay() {
		// The device is stored with an alias and a model before the launch, so MainActivity and
		// the more screen find both.
		CrashApplication.getConfig().addDevice(new BLEDevice(ADDRESS, NAME, "Bench meter", "453B"));
		MeterHarness meter = MeterHarness.start(ADDRESS, NAME);
		meter.activity().findViewById(R.id.module_a_3_return_more_more_btn).performClick();
		// MainActivity only starts the more screen, so the test builds it from the intent that was
		// started.
		ActivityController<SettingActivity> more = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(meter.activity()).getNextStartedActivity()).setup();
		SettingActivity setting = more.get();

		EditText alias = (EditText) setting.findViewById(R.id.setting_alias);
		assertEquals("Bench meter", alias.getText().toString());
		// An alias of only a space is not saved, and the stored alias stays as it was.
		alias.setText(" ");
		setting.findViewById(R.id.setting_save).performClick();
		assertEquals("Bench meter", CrashApplication.getConfig().getCurrentDevice(ADDRESS).aliasName);
		alias.setText("Lab meter");
		setting.findViewById(R.id.setting_save).performClick();
		BLEDevice stored = CrashApplication.getConfig().getCurrentDevice(ADDRESS);
		assertEquals("Lab meter", stored.aliasName);
		// Renaming must keep the model stored with the device.
		assertEquals("453B", stored.deviceMode);

		// The rates are offered in rising order; the last is 600 per minute.
		RadioGroup rates = (RadioGroup) setting.findViewById(R.id.setting_rate);
		// The last button is picked by position, because the test relies only on the order of the
		// rates.
		rates.getChildAt(rates.getChildCount() - 1).performClick();
		assertEquals(600, CrashApplication.getSettingConfig().getSmaplingRate());
		SwitchButton sound = (SwitchButton) setting.findViewById(R.id.setting_sound);
		assertFalse(sound.isChecked());
		sound.performClick();
		assertTrue(CrashApplication.getSettingConfig().getSoundSwitch());
		// A new SettingConfig reads the same 600, so the choice was written out and not only held
		// in the shared instance.
		assertEquals(600, new SettingConfig(RuntimeEnvironment.getApplication()).getSmaplingRate());

		setting.findViewById(R.id.setting_display).performClick();
		Intent display = shadowOf(setting).getNextStartedActivity();
		assertEquals(DisplayActivity.class.getName(), display.getComponent().getClassName());

		setting.findViewById(R.id.module_a_3_return_btn).performClick();
		assertTrue(setting.isFinishing());
		// Finishing the more screen returns to MainActivity, played here by a pause and resume.
		// Idling lets the title update that this triggers run.
		meter.controller().pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lab meter(connected)", title(meter.activity()));
	}

	private static String title(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.topTv)).getText().toString();
	}
}
