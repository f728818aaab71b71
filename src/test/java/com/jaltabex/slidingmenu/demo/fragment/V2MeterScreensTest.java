package com.jaltabex.slidingmenu.demo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.jaltabex.slidingmenu.MeterHarness;
import com.jaltabex.slidingmenu.bluetooth.le.V2ParserRulesTest;
import com.jaltabex.slidingmenu.demo.FileManageActivity;
import com.jaltabex.slidingmenu.demo.MainActivity;
import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.crash.CrashApplication;
import com.jaltabex.slidingmenu.demo.crash.SettingConfig;
import com.jaltabex.slidingmenu.demo.data.db.MeterRecordCache;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecord;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecordItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The screens for 20+12-byte frames, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class V2MeterScreensTest {
	private MeterHarness meter;

	@Before
	public void freshCache() {
		// The cache keeps the context of its first use; each test has a new app.
		ReflectionHelpers.setStaticField(MeterRecordCache.class, "sInstance", null);
	}

	/** A 32-byte frame of model (hi, lo): switch 19, no key (0xFF), then (index, value) pairs. */
	private static byte[] frame(int hi, int lo, int... pairs) {
		byte[] f = V2ParserRulesTest.frame(pairs);
		f[4] = (byte) hi;
		f[5] = (byte) lo;
		return f;
	}

	@Test
	public void ms2225aScreen() {
		open(0x22, 0x25, Main2225AFragment.class);
		pair(frame(0x22, 0x25, 9, 0x34, 10, 0x12, 11, 0x20, 12, 0x04, 13, 0xA0));
		shows(" 12.34", "mV");
		assertEquals("DC Voltage", text(R.id.tv_state_hint));
		click(R.id.main_fragment_record);
		pair(frame(0x22, 0x25, 9, 0x78, 10, 0x56, 11, 0x40, 12, 0x05, 13, 0x40));
		shows(" 5.678", "mA");
		assertEquals("AC Current", text(R.id.tv_state_hint));
		stopRecordingSaves("AC Current", " 5.678");
		freezesAndIgnoresStrays(frame(0x22, 0x25, 9, 0x99, 10, 0x99, 11, 0x40, 12, 0x05, 13, 0x40),
				" 5.678", " 9.999");
	}

	@Test
	public void ms6252aScreen() {
		open(0x62, 0x52, Main6252AFragment.class);
		// -1234 m/s, beyond the ±100 range: the chart widens to -2468..2468
		pair(frame(0x62, 0x52, 9, 0x34, 10, 0x12, 11, 0x80, 14, 0x01, 17, 0x20));
		shows("-1234", "m/s");
		yRange(2468);
		assertEquals(View.VISIBLE, view(R.id.tv_vel).getVisibility());
		click(R.id.main_fragment_record);
		pair(frame(0x62, 0x52, 9, 0x56, 10, 0x34, 11, 0x40, 14, 0x02, 18, 0x08));
		shows(" 3.456", "CFM");
		assertEquals(View.VISIBLE, view(R.id.tv_flow).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.tv_vel).getVisibility());
		stopRecordingSaves("CFM", " 3.456");
		// blank digits read EF (plotted as 0 in landscape's analysis mode)
		freezesAndIgnoresStrays(frame(0x62, 0x52, 9, 0xFF, 10, 0xFF, 14, 0x02, 18, 0x08), " 3.456", "EF");
		// a recording whose readings have no unit saves nothing, and no "saved" dialog appears
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		click(R.id.main_fragment_record);
		pair(frame(0x62, 0x52, 9, 0x34, 10, 0x12, 14, 0x01));
		shows(" 1234", "");
		click(R.id.main_fragment_record);
		assertEquals(1, MeterRecordCache.newInstance(activity()).queryAllRecords().size());
		assertSame(saved, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ms6612dScreen() {
		// byte 20 = 0xFE: no extra digits
		open(0x66, 0x12, Main6612DFragment.class);
		pair(frame(0x66, 0x12, 9, 0x34, 10, 0x12, 11, 0x80, 16, 0x20, 20, 0xFE));
		shows("-1234", "LUX");
		yRange(2468);
		assertEquals(View.INVISIBLE, view(R.id.tv_max).getVisibility());
		click(R.id.main_fragment_record);
		pair(frame(0x66, 0x12, 9, 0x67, 10, 0x05, 11, 0x10, 12, 0x04, 16, 0x50, 20, 0xFE));
		shows(" 56.7", "FC");
		assertEquals("ft", text(R.id.tv_unit2));
		assertEquals(View.VISIBLE, view(R.id.tv_max).getVisibility());
		stopRecordingSaves("FC", " 56.7");
		// overload reads OL (not plotted)
		freezesAndIgnoresStrays(frame(0x66, 0x12, 9, 0xFF, 10, 0xFF, 16, 0x50, 20, 0xFE), " 56.7", "OL");
	}

	/** The app starts with a new meter; its first head and tail open the screen. */
	private void open(int hi, int lo, Class<?> screen) {
		meter = MeterHarness.start("00:11:22:33:44:66", "bde spp dev");
		pair(frame(hi, lo));
		Object content = activity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(content + "", screen.isInstance(content));
	}

	private void shows(String number, String unit) {
		assertEquals(number, text(R.id.textNumber1));
		assertEquals(unit, text(R.id.tv_unit));
	}

	/** The live chart's y axis runs from -max to max. */
	private void yRange(int max) {
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(
				activity().getSupportFragmentManager().findFragmentById(R.id.content_frame), "renderer");
		assertEquals(-max, renderer.getYAxisMin(), 0);
		assertEquals(max, renderer.getYAxisMax(), 0);
	}

	/** Record was on for one reading: stopping it saves the record and an .xlsx, and offers the list. */
	private void stopRecordingSaves(String gear, String number) {
		click(R.id.main_fragment_record);
		MeterRecordCache cache = MeterRecordCache.newInstance(activity());
		ArrayList<MeterRecord> records = cache.queryAllRecords();
		assertEquals(1, records.size());
		MeterRecord record = records.get(0);
		assertEquals(gear, record.gear);
		ArrayList<MeterRecordItem> items = cache.queryAllRecordItemsByRecordId(record.id);
		assertEquals(1, items.size());
		assertEquals(number, items.get(0).number);
		assertTrue(record.fileName, record.fileName.endsWith(".xlsx"));
		assertTrue(new File(new SettingConfig(activity()).getDirPath(), record.fileName).isFile());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<String> started = new ArrayList<String>();
		for (Intent i; (i = shadowOf(activity()).getNextStartedActivity()) != null; ) {
			started.add(String.valueOf(i.getComponent()));
		}
		assertTrue(started.toString(), started.contains(
				new ComponentName(activity(), FileManageActivity.class).toString()));
	}

	/** Stopped, frame c changes nothing; then a tail without a head and a lone head neither; its tail does. */
	private void freezesAndIgnoresStrays(byte[] c, String shown, String shownC) {
		click(R.id.main_fragment_stop);
		pair(c);
		assertEquals(shown, text(R.id.textNumber1));
		click(R.id.main_fragment_stop);

		later();
		meter.send(Arrays.copyOfRange(c, 20, 32));
		assertEquals(shown, text(R.id.textNumber1));
		meter.send(Arrays.copyOfRange(c, 0, 20));
		assertEquals(shown, text(R.id.textNumber1));
		meter.send(Arrays.copyOfRange(c, 20, 32));
		assertEquals(shownC, text(R.id.textNumber1));
	}

	/** After a sampling period the meter sends a head and its tail. */
	private void pair(byte[] f) {
		later();
		meter.send(Arrays.copyOfRange(f, 0, 20));
		meter.send(Arrays.copyOfRange(f, 20, 32));
	}

	/** The screens time the sampling period with the wall clock (200 a minute by default). */
	private static void later() {
		try {
			Thread.sleep(60000 / CrashApplication.getSettingConfig().getSmaplingRate() + 10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity activity() {
		return meter.activity();
	}

	private View view(int id) {
		return activity().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ms6252aArrowFollowsTheSwitch() {
		open(0x62, 0x52, Main6252AFragment.class);
		// switch 7, unit not W: the arrow turns to 22.5 degrees
		pair(frame(0x62, 0x52, 7, 7, 9, 0x34, 10, 0x12, 14, 0x01, 17, 0x20));
		Animation turn = view(R.id.iv_arrows).getAnimation();
		assertNotNull("the arrow did not turn", turn);
		assertEquals(22.5f, (Float) ReflectionHelpers.getField(turn, "mToDegrees"), 0);
	}

	@Test
	public void ms6612dReleasesItsSoundWhenRebuiltOrDestroyed() {
		releasesSound(0x66, 0x12, Main6612DFragment.class);
	}

	@Test
	public void ms2225aReleasesItsSoundWhenRebuiltOrDestroyed() {
		releasesSound(0x22, 0x25, Main2225AFragment.class);
	}

	@Test
	public void ms6252aReleasesItsSoundWhenRebuiltOrDestroyed() {
		releasesSound(0x62, 0x52, Main6252AFragment.class);
	}

	/** The screen of model (hi, lo), opened with a playable ding, releases its sound. */
	private void releasesSound(int hi, int lo, Class<?> screen) {
		V1MeterScreensTest.playableDing();
		open(hi, lo, screen);
		V1MeterScreensTest.releasesSound(activity().getSupportFragmentManager(),
				activity().getSupportFragmentManager().findFragmentById(R.id.content_frame));
	}

	@Test
	public void ms6612dShowsAdjustReadingInAnalysisMode() {
		open(0x66, 0x12, Main6612DFragment.class);
		// the meter's ADJ is not a number: shown, not plotted
		pair(frame(0x66, 0x12, 9, 0xEE, 10, 0xEE, 16, 0x20, 20, 0xFE));
		shows("ADJ", "LUX");
	}
}
