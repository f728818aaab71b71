package com.jaltabex.slidingmenu.demo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltabex.slidingmenu.MeterHarness;
import com.jaltabex.slidingmenu.bluetooth.le.LCDSegmentTest;
import com.jaltabex.slidingmenu.demo.FileManageActivity;
import com.jaltabex.slidingmenu.demo.MainActivity;
import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.crash.CrashApplication;
import com.jaltabex.slidingmenu.demo.crash.SettingConfig;
import com.jaltabex.slidingmenu.demo.data.db.MeterRecordCache;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecord;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecordItem;

import pl.droidsonroids.gif.GifImageButton;

import java.io.File;
import java.util.ArrayList;

import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The screens for 18-byte frames, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class V1MeterScreensTest {
	private MeterHarness meter;
	private Fragment screen;
	private int hi, lo;

	@Before
	public void setUp() {
		// The cache keeps the context of its first use; each test has a new app.
		ReflectionHelpers.setStaticField(MeterRecordCache.class, "sInstance", null);
		// The screens throttle by the wall clock: at this sampling rate every frame is taken.
		CrashApplication.getSettingConfig().updateSmaplingRate(120000);
	}

	/** 18-byte frame of this model: switch 5, no key (0xFF), digits high/low, flag bytes 11 to 14. */
	private byte[] frame(int high, int low, int f11, int f12, int f13, int f14) {
		byte[] f = LCDSegmentTest.frame(high, low, f11, f12, f13, f14);
		f[4] = (byte) hi;
		f[5] = (byte) lo;
		return f;
	}

	@Test
	public void screen453b() {
		open(0x45, 0x3B, MainFragment.class);
		play("453b");
		// a save that fails says so, and its readings do not join the next recording
		SettingConfig config = new SettingConfig(activity());
		String dir = config.getDirPath();
		config.updateDirPath(new File(dir, record(1).fileName).getPath());
		click(R.id.main_fragment_record);
		meter.send(frame(0x56, 0x78, 0x40, 0x05, 0x40, 0));
		click(R.id.main_fragment_record);
		assertEquals(activity().getString(R.string.file_export_failure), ShadowToast.getTextOfLatestToast());
		config.updateDirPath(dir);
		click(R.id.main_fragment_record);
		meter.send(frame(0x56, 0x78, 0x40, 0x05, 0x40, 0));
		click(R.id.main_fragment_record);
		assertEquals(1, MeterRecordCache.newInstance(activity()).queryAllRecordItemsByRecordId(record(3).id).size());
		// one reading a minute: within the minute a reading is not shown, its flags are
		CrashApplication.getSettingConfig().updateSmaplingRate(1);
		meter.send(frame(0x77, 0x77, 0x28, 0, 0xA0, 0));
		assertEquals(" 5.678", text(R.id.textNumber1));
		assertEquals(View.VISIBLE, view(R.id.tv_max).getVisibility());
	}

	@Test
	public void screen450b() {
		open(0x45, 0x0B, Main450bFragment.class);
		play("450b");
		// HOLD: the indicator shows, the reading stays
		meter.send(frame(0x77, 0x77, 0x20, 0, 0xA0, 0x80));
		assertEquals(" 5.678", text(R.id.textNumber1));
		assertEquals(View.VISIBLE, view(R.id.tv_h).getVisibility());
		// a recording whose readings have no unit saves nothing, and no "saved" dialog appears
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		click(R.id.main_fragment_record);
		meter.send(frame(0x12, 0x34, 0x20, 0, 0, 0));
		assertEquals("", text(R.id.tv_unit));
		click(R.id.main_fragment_stop);
		click(R.id.main_fragment_record);
		assertEquals(1, MeterRecordCache.newInstance(activity()).queryAllRecords().size());
		assertSame(saved, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void screenC052InChartMode() {
		new SettingConfig(RuntimeEnvironment.getApplication()).setDisplayMode(false);
		open(0xC0, 0x52, MainC052Fragment.class);
		play("c052");
		assertEquals(View.VISIBLE, chart().getVisibility());
		assertEquals(View.GONE, table().getVisibility());
		XYSeries series = ReflectionHelpers.getField(screen, "series");
		assertEquals(5.678, series.getY(series.getItemCount() - 1), 1e-9);
		// the next reading rebuilds the series: the older point keeps its fraction
		meter.send(frame(0x12, 0x34, 0x40, 0x05, 0x40, 0));
		assertEquals(5.678, series.getY(series.getItemCount() - 2), 1e-9);
	}

	@Test
	public void screen8238() {
		open(0x82, 0x38, Main8238Fragment.class);
		play("8238");
		// MAX, MIN and low battery indicators follow the frame's flags
		meter.send(frame(0x77, 0x77, 0x2C, 0x80, 0xA0, 0));
		assertEquals(View.VISIBLE, view(R.id.tv_max).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.tv_min).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.tv_rel).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.tv_h).getVisibility());
	}

	@Test
	public void screenMs2225a() {
		host(new MainMS2225AFragment());
		play("c052");
	}

	@Test
	public void screenMs6252d() {
		host(new MainMS6252DFragment());
		play("c052");
	}

	@Test
	public void screenMs6612d() {
		host(new MainMS6612DFragment());
		play("c052");
		// DC -750.0 V, beyond the 600 V range: the chart widens to -1500..1500
		meter.send(frame(0x75, 0x00, 0x90, 0, 0xA0, 0));
		assertEquals("-750.0", text(R.id.textNumber1));
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(screen, "renderer");
		assertEquals(-1500, renderer.getYAxisMin(), 0);
		assertEquals(1500, renderer.getYAxisMax(), 0);
	}

	/** The meter's first frame (bytes 4-5 name the model) opens the screen. */
	private void open(int hi, int lo, Class<?> type) {
		this.hi = hi;
		this.lo = lo;
		meter = MeterHarness.start("00:11:22:33:44:55", "bde spp dev");
		meter.send(frame(0x12, 0x34, 0x20, 0, 0xA0, 0));
		screen = activity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(screen + "", type.isInstance(screen));
	}

	/** Nothing in the app opens these screens: MainActivity hosts one, then the meter sends its frames. */
	private void host(Fragment fragment) {
		hi = 0x22;
		lo = 0x25;
		meter = MeterHarness.start("00:11:22:33:44:55", "bde spp dev");
		show(fragment);
	}

	/** MainActivity shows the screen in its content frame. */
	private void show(Fragment fragment) {
		activity().switchConent(fragment, "t");
		shadowOf(Looper.getMainLooper()).idle();
		screen = fragment;
	}

	/**
	 * DC 12.34 V shows; recording AC 5.678 mA shows it; stopped, 9.999 changes nothing; the end of
	 * the recording saves the record (device id, gear) with its item and an .xlsx, and offers the
	 * records list.
	 */
	private void play(String deviceId) {
		meter.send(frame(0x12, 0x34, 0x20, 0x00, 0xA0, 0));
		assertEquals(" 12.34", text(R.id.textNumber1));
		assertEquals("V", text(R.id.tv_unit));
		assertEquals("DC Voltage", text(R.id.tv_state_hint));

		click(R.id.main_fragment_record);
		meter.send(frame(0x56, 0x78, 0x40, 0x05, 0x40, 0));
		assertEquals(" 5.678", text(R.id.textNumber1));
		assertEquals("mA", text(R.id.tv_unit));
		assertEquals("AC Current", text(R.id.tv_state_hint));
		assertEquals("1", text(R.id.textRxCount1));

		click(R.id.main_fragment_stop);
		meter.send(frame(0x99, 0x99, 0x40, 0x05, 0x40, 0));
		assertEquals(" 5.678", text(R.id.textNumber1));

		click(R.id.main_fragment_record);
		ArrayList<MeterRecord> records = MeterRecordCache.newInstance(activity()).queryAllRecords();
		assertEquals(1, records.size());
		MeterRecord record = records.get(0);
		assertEquals(deviceId, record.deviceId);
		assertEquals("AC Current", record.gear);
		ArrayList<MeterRecordItem> items = MeterRecordCache.newInstance(activity())
				.queryAllRecordItemsByRecordId(record.id);
		assertEquals(1, items.size());
		assertEquals(" 5.678", items.get(0).number);
		assertEquals("mA", items.get(0).unit);
		assertTrue(record.fileName, record.fileName.endsWith(".xlsx"));
		assertTrue(new File(new SettingConfig(activity()).getDirPath(), record.fileName).isFile());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		while (shadowOf(activity()).getNextStartedActivity() != null) {
			// earlier starts (the permission request)
		}
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FileManageActivity.class.getName(),
				shadowOf(activity()).getNextStartedActivity().getComponent().getClassName());

		// the table (display setting) lists the readings since the function changed
		if (table().getVisibility() == View.VISIBLE) {
			assertEquals(View.GONE, chart().getVisibility());
			ListView rows = (ListView) ((ViewGroup) table()).getChildAt(1);
			assertEquals(1, rows.getAdapter().getCount());
		}
		click(R.id.main_fragment_stop);
	}

	/** The newest saved record, once n records are saved. */
	private MeterRecord record(int n) {
		ArrayList<MeterRecord> records = MeterRecordCache.newInstance(activity()).queryAllRecords();
		assertEquals(n, records.size());
		MeterRecord last = records.get(0);
		for (MeterRecord r : records) {
			last = r.id > last.id ? r : last;
		}
		return last;
	}

	private MainActivity activity() {
		return meter.activity();
	}

	private View view(int id) {
		return screen.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View chart() {
		return ((ViewGroup) view(R.id.ll_chart)).getChildAt(0);
	}

	private View table() {
		return ((ViewGroup) view(R.id.ll_chart)).getChildAt(1);
	}

	private void click(int id) {
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A function change with DC -750.0 V, beyond the 600 V range: the y axis runs -1500..1500. */
	@Test
	public void screen450bNegativeReadingWidensChartAndKeepsFractions() {
		open(0x45, 0x0B, Main450bFragment.class);
		negativeReadingWidensChart();
		// analysis mode (landscape): the next readings rebuild the series, older points keep fractions
		meter.send(frame(0x12, 0x34, 0x20, 0, 0xA0, 0));
		meter.send(frame(0x56, 0x78, 0x40, 0, 0xA0, 0));
		XYSeries series = ReflectionHelpers.getField(screen, "series");
		assertEquals(12.34, series.getY(series.getItemCount() - 2), 1e-9);
	}

	@Test
	public void screen453bNegativeReadingWidensChart() {
		open(0x45, 0x3B, MainFragment.class);
		negativeReadingWidensChart();
	}

	private void negativeReadingWidensChart() {
		meter.send(frame(0x75, 0x00, 0x90, 0, 0xA0, 0));
		assertEquals("-750.0", text(R.id.textNumber1));
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(screen, "renderer");
		assertEquals(-1500, renderer.getYAxisMin(), 0);
		assertEquals(1500, renderer.getYAxisMax(), 0);
	}

	@Test
	public void screen8238ReleasesItsSoundWhenRebuiltOrDestroyed() {
		playableDing();
		open(0x82, 0x38, Main8238Fragment.class);
		releasesSound(activity().getSupportFragmentManager(), screen);
	}

	@Test
	public void screen450bReleasesItsSoundWhenRebuiltOrDestroyed() {
		playableDing();
		open(0x45, 0x0B, Main450bFragment.class);
		releasesSound(activity().getSupportFragmentManager(), screen);
	}

	@Test
	public void msScreensReleaseTheirSoundWhenRebuiltOrDestroyed() {
		for (Fragment fragment : new Fragment[] { new MainMS6252DFragment(), new MainMS2225AFragment(),
				new MainMS6612DFragment() }) {
			playableDing();
			host(fragment);
			releasesSound(activity().getSupportFragmentManager(), fragment);
		}
	}

	@Test
	public void chartsKeepTheFractionsOfOlderPoints() {
		new SettingConfig(RuntimeEnvironment.getApplication()).setDisplayMode(false);
		open(0x82, 0x38, Main8238Fragment.class);
		for (Fragment fragment : new Fragment[] { screen, new MainMS6252DFragment(), new MainMS6612DFragment() }) {
			show(fragment);
			meter.send(frame(0x56, 0x78, 0x40, 0x05, 0x40, 0));
			meter.send(frame(0x12, 0x34, 0x40, 0x05, 0x40, 0));
			XYSeries series = ReflectionHelpers.getField(screen, "series");
			assertEquals(fragment + "", 5.678, series.getY(series.getItemCount() - 2), 1e-9);
		}
	}

	@Test
	@Config(qualifiers = "port", shadows = NoGif.class)
	public void switchDialogClosesWhenTheScreenIsLeft() {
		for (Fragment fragment : new Fragment[] { new MainMS6252DFragment(), new MainMS2225AFragment(),
				new MainMS6612DFragment() }) {
			playableDing();
			host(fragment);
			meter.send(frame(0x12, 0x34, 0x20, 0x00, 0xA0, 0));
			Dialog prompt = ShadowDialog.getLatestDialog();
			assertTrue(prompt.isShowing());
			activity().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
			assertFalse(prompt.isShowing());
		}
	}

	/** The GIF library's native code has no build for this host: the prompt's animation stays blank. */
	@Implements(GifImageButton.class)
	public static class NoGif extends ShadowView {
		@Implementation
		protected void setImageResource(int resId) {
		}
	}

	/** The ding resource plays on this host (Robolectric needs its media described). */
	static void playableDing() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.ding),
				new ShadowMediaPlayer.MediaInfo());
	}

	/** A rebuilt view releases the old player; removing the screen releases its player and speech. */
	static void releasesSound(FragmentManager fm, Fragment screen) {
		MediaPlayer first = ReflectionHelpers.getField(screen, "mp");
		fm.beginTransaction().detach(screen).commitNow();
		fm.beginTransaction().attach(screen).commitNow();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer second = ReflectionHelpers.getField(screen, "mp");
		TextToSpeech speech = ReflectionHelpers.getField(screen, "mSpeech");
		fm.beginTransaction().remove(screen).commitNow();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		assertTrue(shadowOf(speech).isShutdown());
	}
}
