package com.jaltabex.slidingmenu.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {

	/** From the app's start, opens the menu with the top button and taps the given entry. */
	private static <T extends Activity> T openFromMenu(int entry, Class<T> page) {
		MainActivity main = FirstStartTest.launch();
		main.findViewById(R.id.topButton).performClick();
		main.findViewById(entry).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(page.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(page, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void helpEntryShowsTheBrandsContact() {
		HelpActivity help = openFromMenu(R.id.left_help, HelpActivity.class);
		assertEquals(help.getString(R.string.help_contant_mastech), text(help, R.id.help_line0));
		assertEquals(help.getString(R.string.help_email_mastech), text(help, R.id.help_line1));
		assertEquals(help.getString(R.string.help_tel_mastech), text(help, R.id.help_line2));
	}

	@Test
	public void aboutEntryShowsVersionWebsiteAndCopyrightAndOpensTheSite() {
		AboutActivity about = openFromMenu(R.id.left_about, AboutActivity.class);
		assertEquals(about.getString(R.string.about_version), text(about, R.id.about_line0));
		assertEquals(about.getString(R.string.about_website_mastech), text(about, R.id.about_line1));
		assertEquals(about.getString(R.string.about_website_copyright_mastech), text(about, R.id.about_line2));

		long now = SystemClock.uptimeMillis();
		about.findViewById(R.id.about_line1).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// the browser opens the address the line shows
		assertEquals(text(about, R.id.about_line1), web.getData().getHost());
	}
}
