package com.jaltabex.slidingmenu.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.jaltabex.slidingmenu.bluetooth.le.LCDSegment;
import com.jaltabex.slidingmenu.demo.crash.CrashApplication;
import com.jaltabex.slidingmenu.demo.data.db.MeterRecordCache;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecord;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecordItem;
import com.jaltabex.slidingmenu.demo.view.MeterTableView;
import com.jaltabex.slidingmenu.demo.view.ScrawlView;

import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Records list, record table, record chart, scrawl. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	@Before
	public void freshCache() {
		// The cache keeps the context of its first use for the whole process; each test has a new app.
		ReflectionHelpers.setStaticField(MeterRecordCache.class, "sInstance", null);
	}

	/** An 18-byte v1 frame reading DC " 12.xx" V. */
	private static byte[] frame(int low) {
		byte[] f = new byte[18];
		f[7] = 1;
		f[8] = 1;
		f[9] = (byte) low;
		f[10] = 0x12;
		f[11] = 0x20;
		f[13] = (byte) 0xA0;
		return f;
	}

	/**
	 * Saves a record as the meter screens do: trace items from parsed frames, then saveRecord. A
	 * negative value stores a one-byte item instead of a frame.
	 */
	private static long save(String fileName, long saveTime, int... lows) {
		LCDSegment lcd = new LCDSegment();
		MeterRecord record = new MeterRecord();
		ArrayList<MeterRecordItem> items = new ArrayList<MeterRecordItem>();
		for (int low : lows) {
			lcd.parseLCDData(frame(low));
			MeterRecordItem item = new MeterRecordItem();
			item.index = items.size() + 1;
			item.receivedTime = saveTime - 1000 + items.size() * 200;
			item.number = lcd.stringLcdNumber;
			item.unit = lcd.stringLcdUnit;
			item.data = low < 0 ? new byte[1] : frame(low);
			item.timeDiff = 200;
			item.deviceId = "450b";
			item.parent = record;
			items.add(item);
		}
		record.fileName = fileName;
		record.saveTime = saveTime;
		record.deviceId = "450b";
		record.gear = lcd.stringLcdFunction;
		return cache().saveRecord(items);
	}

	private static MeterRecordCache cache() {
		return MeterRecordCache.newInstance(RuntimeEnvironment.getApplication());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		T a = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return a;
	}

	/** Opens the activity that {@code from} started last, with the intent it used. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	private static FileManageActivity list() {
		return open(FileManageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FileManageActivity.class));
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static File dirFile(String name) {
		return new File(CrashApplication.getSettingConfig().getDirPath(), name);
	}

	/** The first view under v whose class is named {@code type} or, with text, the TextView showing it. */
	private static View find(View v, String type, String text) {
		if (text == null ? v.getClass().getSimpleName().equals(type)
				: v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View t = find(((ViewGroup) v).getChildAt(i), type, text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static void rename(View row, String name) {
		assertTrue(row.performLongClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(dialog.getWindow().getDecorView(), "EditText", null)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void listShowsNewestFirstDeletesRenamesAndOpensTable() {
		long older = save("2024-05-01-10:00:00.xlsx", 1000L, 0x34, 0x35);
		long newer = save("2024-05-02-10:00:00.xlsx", 2000L, 0x36);
		FileManageActivity a = list();
		ListView lv = (ListView) a.findViewById(R.id.lv_filemanger);
		assertEquals(2, lv.getChildCount());
		assertEquals("2024-05-02-10:00:00.xlsx", text(lv.getChildAt(0), R.id.device_time));
		assertEquals("DC Voltage", text(lv.getChildAt(0), R.id.device_function));

		rename(lv.getChildAt(1), "");
		assertEquals("2024-05-01-10:00:00.xlsx", cache().queryAllRecords().get(1).fileName);
		assertEquals("2024-05-01-10:00:00.xlsx", text(lv.getChildAt(1), R.id.device_time));
		rename(lv.getChildAt(1), "bench");
		assertEquals("bench", cache().queryAllRecords().get(1).fileName);
		assertEquals("bench", text(lv.getChildAt(1), R.id.device_time));

		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.tv_del).getVisibility());
		a.findViewById(R.id.tv_edit).performClick();
		idle();
		View del = lv.getChildAt(0).findViewById(R.id.tv_del);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		idle();
		assertEquals(1, cache().queryAllRecords().size());
		assertTrue(cache().queryAllRecordItemsByRecordId(newer).isEmpty());
		assertEquals(1, lv.getChildCount());

		lv.getChildAt(0).performClick();
		FileActivity table = next(a, FileActivity.class);
		assertEquals(older, table.getIntent().getLongExtra("RECORD_ID", -1));
		assertEquals("bench", text(table, R.id.topTv));
	}

	private static FileActivity table() {
		FileManageActivity a = list();
		((ListView) a.findViewById(R.id.lv_filemanger)).getChildAt(0).performClick();
		return next(a, FileActivity.class);
	}

	@Test
	public void tableShowsItemsCountAndFunctionAndExports() {
		save("2024-05-03-10:00:00.xlsx", 3000L, 0x34, 0x35, 0x36);
		FileActivity a = table();
		ViewGroup holder = (ViewGroup) a.findViewById(R.id.linearLayout1);
		MeterTableView table = (MeterTableView) holder.getChildAt(0);
		ListView rows = (ListView) table.getChildAt(1);
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals(" 12.35", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(3)).getText().toString());
		assertEquals("Count: 3", text(a, R.id.tv1));
		assertEquals("Function: DC Voltage", text(a, R.id.tv2));

		File xlsx = dirFile("2024-05-03-10:00:00.xlsx");
		xlsx.delete();
		a.findViewById(R.id.tv_edit).performClick();
		assertTrue(xlsx.length() > 0);
	}

	private static FileActivitySecond chart() {
		FileActivity a = table();
		a.findViewById(R.id.chartImgBtn).performClick();
		return next(a, FileActivitySecond.class);
	}

	@Test
	public void chartPlotsValuesSavesExportsAndOpensScrawl() {
		save("2024-05-04-10:00:00.xlsx", 4000L, 0x34, 0x35);
		FileActivitySecond a = chart();
		XYSeries series = ReflectionHelpers.getField(a, "series");
		assertEquals(2, series.getItemCount());
		assertEquals(12.35, series.getY(1), 1e-9);
		assertEquals(a.getString(R.string.file_number) + 2, text(a, R.id.tv1));

		File jpg = dirFile("scrawl.jpg");
		jpg.delete();
		a.findViewById(R.id.scrawlImgBtn).performClick();
		assertTrue(jpg.length() > 0);
		File xlsx = dirFile("2024-05-04-10:00:00.xlsx");
		xlsx.delete();
		a.findViewById(R.id.tv_edit).performClick();
		assertTrue(xlsx.length() > 0);

		a.findViewById(R.id.chartImgBtn).performClick();
		assertNotNull(ScrawlActivity.sTargetBitmap);
		assertEquals(ScrawlActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tableAndChartPlotOnlyParsedReadingsWhenOtherItemsComeFirst() {
		save("2024-05-06-10:00:00.xlsx", 6000L, -1, 0x34, 0x35);
		FileActivitySecond a = chart();
		for (Activity shown : new Activity[] { a, Robolectric.buildActivity(FileActivity.class, a.getIntent()).setup().get() }) {
			XYSeries series = ReflectionHelpers.getField(shown, "series");
			assertEquals(2, series.getItemCount());
			assertEquals(1, series.getX(0), 1e-9);
			assertEquals(12.34, series.getY(0), 1e-9);
			assertEquals(12.35, series.getY(1), 1e-9);
		}
	}

	@Test
	public void tableAndChartOpenRecordsOfMoreThan10000Items() {
		int[] lows = new int[10001];
		Arrays.fill(lows, 0x34);
		save("2024-05-07-10:00:00.xlsx", 7000L, lows);
		FileActivitySecond a = chart();
		XYSeries series = ReflectionHelpers.getField(a, "series");
		assertEquals(10001, series.getItemCount());
		assertEquals(10000, series.getX(10000), 1e-9);
		assertEquals("Count: 10001", text(a, R.id.tv1));
	}

	private static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void drag(View v, float fromX, float fromY, float toX, float toY) {
		touch(v, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(v, MotionEvent.ACTION_MOVE, toX, toY);
		touch(v, MotionEvent.ACTION_UP, toX, toY);
		idle();
	}

	@Test
	public void scrawlAddsAndUndoesShapeAndSavesOnOk() {
		save("2024-05-05-10:00:00.xlsx", 5000L, 0x34, 0x35);
		FileActivitySecond chart = chart();
		chart.findViewById(R.id.chartImgBtn).performClick();
		ScrawlActivity a = next(chart, ScrawlActivity.class);
		ScrawlView scrawl = (ScrawlView) find(a.getWindow().getDecorView(), "ScrawlView", null);
		ViewGroup column = (ViewGroup) scrawl.getChildAt(0);
		View toolBar = column.getChildAt(0);
		ViewGroup panel = (ViewGroup) column.getChildAt(1);
		assertSame(ScrawlActivity.sTargetBitmap, ((BitmapDrawable) panel.getBackground()).getBitmap());

		// A tap on a shape of the tool bar makes a copy; the next drag drops it on the panel.
		find(toolBar, "LineShape", null).performClick();
		float y = toolBar.getBottom() + 200;
		touch(scrawl, MotionEvent.ACTION_DOWN, 300, y);
		touch(scrawl, MotionEvent.ACTION_MOVE, 300, y);
		idle();
		touch(scrawl, MotionEvent.ACTION_UP, 300, y);
		idle();
		assertEquals(1, panel.getChildCount());
		// Its bottom-left corner pulled to near its right edge stops there rather than collapse it.
		View shape = panel.getChildAt(0);
		float bottom = panel.getTop() + shape.getBottom() - 10;
		touch(scrawl, MotionEvent.ACTION_DOWN, shape.getLeft() + 10, bottom);
		touch(scrawl, MotionEvent.ACTION_MOVE, shape.getRight() - 10, bottom);
		touch(scrawl, MotionEvent.ACTION_UP, shape.getRight() - 10, bottom);
		idle();
		assertEquals(280, shape.getWidth());
		// Pulled a little, the bottom-left and top-right corners move their own edges, as top-left does.
		int left = shape.getLeft(), top = shape.getTop();
		drag(scrawl, left + 2, bottom, left + 12, bottom);
		assertEquals(270, shape.getWidth());
		assertEquals(left + 12, shape.getLeft());
		drag(scrawl, shape.getRight() - 10, panel.getTop() + top + 10, shape.getRight() - 10, panel.getTop() + top - 20);
		assertEquals(190, shape.getHeight());
		assertEquals(top - 20, shape.getTop());
		find(toolBar, null, a.getString(R.string.file_del)).performClick();
		assertEquals(0, panel.getChildCount());

		File jpg = dirFile("scrawl.jpg");
		jpg.delete();
		find(toolBar, null, a.getString(R.string.main_activity_ok)).performClick();
		assertTrue(jpg.length() > 0);
	}
}
