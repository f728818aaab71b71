/*
 * Drives a first start of the app: MainActivity is launched from the package's launch intent with
 * nothing stored. The test then checks the title, the login page in the content frame, the hidden
 * connect and more buttons, the side menu opened and closed by the top button, and the scan
 * button's hand-over to DeviceScanActivity1.
 */
package com.jaltabex.slidingmenu.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jaltabex.slidingmenu.bluetooth.le.DeviceScanActivity1;
import com.jaltabex.slidingmenu.demo.fragment.LeftFragment;
import com.jaltabex.slidingmenu.demo.fragment.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	/** Starts MainActivity the way the launcher does, from the manifest's launch intent. */
	static MainActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the manifest's launcher entry is not MainActivity, as every later check
		// would then be looking at the wrong screen.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Runs work that setup posted to the main looper, such as fragment transactions, before
		// the caller looks at any view.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void firstStartShowsLoginTogglesMenuAndLeadsToScan() {
		MainActivity activity = launch();

		assertEquals(activity.getString(R.string.app_name),
				((TextView) activity.findViewById(R.id.topTv)).getText().toString());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginFragment);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.connectButton).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.module_a_3_return_more_more_btn).getVisibility());

		View menu = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof LeftFragment);
		// The menu frame holds LeftFragment, but its view is not shown until the top button is
		// clicked, and a second click hides it again.
		assertFalse(menu.isShown());
		activity.findViewById(R.id.topButton).performClick();
		assertTrue(menu.isShown());
		activity.findViewById(R.id.topButton).performClick();
		assertFalse(menu.isShown());

		// LoginFragment's button starts the scan screen. Robolectric only records that intent,
		// which getNextStartedActivity returns, and does not launch the activity.
		activity.findViewById(R.id.login_scan).performClick();
		assertEquals(DeviceScanActivity1.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
