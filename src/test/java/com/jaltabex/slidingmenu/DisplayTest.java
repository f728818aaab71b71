/*
 * Walks the display screen reached from the more screen, which has two switches for table and
 * meter display. Only the switch that is on can be tapped, and tapping it turns the other one on
 * and stores the mode. The choice must survive a later rate change on the more screen and be shown
 * again by a new display screen.
 */
package com.jaltabex.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.RadioGroup;

import com.jaltabex.slidingmenu.demo.DisplayActivity;
import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.SettingActivity;
import com.jaltabex.slidingmenu.demo.crash.SettingConfig;
import com.jaltabex.slidingmenu.demo.view.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

	@Test
	public void switchesBetweenTableAndMeterAndKeepsTheChoiceWhenTheRateChanges() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<SettingActivity> more = Robolectric.buildActivity(SettingActivity.class).setup();
		// The more screen only starts the display screen, so the test builds that screen from the
		// intent the shadow recorded.
		more.get().findViewById(R.id.setting_display).performClick();
		DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class,
				shadowOf(more.get()).getNextStartedActivity()).setup().get();
		SwitchButton table = (SwitchButton) display.findViewById(R.id.sb1);
		SwitchButton meter = (SwitchButton) display.findViewById(R.id.sb2);
		assertTrue(table.isChecked() && table.isEnabled());
		assertFalse(meter.isChecked() || meter.isEnabled());

		table.performClick();
		assertTrue(meter.isChecked() && meter.isEnabled());
		assertFalse(table.isChecked() || table.isEnabled());
		assertFalse(new SettingConfig(app).isTableDisplayMode());

		// Back on the more screen a new rate must not bring the old display mode back.
		display.findViewById(R.id.module_a_3_return_btn).performClick();
		assertTrue(display.isFinishing());
		// The pause and resume return to the more screen. A rate chosen after that must write only
		// the rate, not the display mode the screen held before.
		more.pause().resume();
		((RadioGroup) more.get().findViewById(R.id.setting_rate)).getChildAt(0).performClick();
		assertFalse(new SettingConfig(app).isTableDisplayMode());
		assertEquals(60, new SettingConfig(app).getSmaplingRate());

		// A new display screen reads the stored meter mode, and tapping meter switches back to
		// table.
		display = Robolectric.buildActivity(DisplayActivity.class).setup().get();
		meter = (SwitchButton) display.findViewById(R.id.sb2);
		assertTrue(meter.isChecked());
		meter.performClick();
		assertTrue(((SwitchButton) display.findViewById(R.id.sb1)).isChecked());
		assertTrue(new SettingConfig(app).isTableDisplayMode());
	}
}
