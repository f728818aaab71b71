/*
 * Shows live readings from a meter. Readings arrive as 18-byte packets and are parsed into one
 * shared LCDSegment. They appear as digits, status flags, a rotating needle and button images, and
 * optionally as a scrolling line chart or a table. onCharacteristicChanged throttles packets by
 * the configured sampling rate, then on the UI thread updates the views, speaks the reading,
 * appends table and trace items, and posts messages to a Handler that redraws the chart, rotates
 * the needle and resets button images. Turning recording off saves the trace items to the database
 * and to an Excel file named from the current time. lcddata is first created by updateState in
 * onCreateView, while mBLEState is still false.
 */
package com.jaltabex.slidingmenu.demo.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltabex.slidingmenu.bluetooth.le.LCDSegment;
import com.jaltabex.slidingmenu.demo.FileManageActivity;
import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.crash.CrashApplication;
import com.jaltabex.slidingmenu.demo.crash.SettingConfig;
import com.jaltabex.slidingmenu.demo.data.DataCenterUtil;
import com.jaltabex.slidingmenu.demo.data.FontManager;
import com.jaltabex.slidingmenu.demo.data.db.MeterRecordCache;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecord;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecordItem;
import com.jaltabex.slidingmenu.demo.file.ExcelUtil;
import com.jaltabex.slidingmenu.demo.view.MeterTableView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import pl.droidsonroids.gif.GifImageButton;

public class MainMS6252DFragment extends Fragment implements OnClickListener
{

	private static final String TAG = "MainFragment";

	private static final boolean D = true;

	TextView MeterFunction, MeterNumber, MeterRxCount;
	private ImageButton ibStop, ibRecord, ibAnalysis;
	private ImageView mFunc, mBluetooth, mRange, mRelc, mSun, mHzduty, needleView;
	private TextView mTvMax, mTvMin, mTvH;
	private TextView mIvLowPower;
	private ImageView mIvBluetooth;
	private TextView tv_function;
	private TextView tv_unit;
	private FrameLayout mFramelayout_main, mFramelayout_chart;

	View view;

	/**
	 * isFuncStop makes onCharacteristicChanged drop every packet. isFuncRecord collects trace
	 * items. isFuncAnalysis feeds the chart and swaps the main panel for the chart panel.
	 * onActivityCreated sets isFuncAnalysis in landscape.
	 */
	Boolean isFuncStop = false, isFuncRecord = false, isFuncAnalysis = false;

	/**
	 * Stamped on every table and trace item and passed to saveToDB as the record's device id.
	 */
	private static final String DEVICE_ID = "c052";

	/**
	 * updateState resets the display only while this is false.
	 */
	private Boolean mBLEState = false;
	/**
	 * One instance, overwritten in place by parseLCDData for each packet. The runnable posted in
	 * onCharacteristicChanged reads its fields when it runs, not when the packet was parsed.
	 */
	private LCDSegment lcddata;
	private int rxCount = 0;
	private TextToSpeech mSpeech = null;
	/**
	 * Time of the last sample accepted by isGetData. It starts at construction time, so the first
	 * packet is accepted only after one full interval.
	 */
	long mCurrentMilliSeconds = System.currentTimeMillis();
	/**
	 * Time of the last spoken reading, used by isMakeSound to keep a 4 second gap.
	 */
	long mSoundMilliSeconds = System.currentTimeMillis();
	private Dialog alertDialog = null;
	private MediaPlayer mp;
	/**
	 * Dialog position chosen by isShowDialog, from 1 to 4; 0 means no position has been chosen
	 * yet.
	 */
	private int currentSwitch = 0;
	/**
	 * Counts recorded packets whose number is not "0.L". It is shown in MeterRxCount while
	 * recording and reset by updateUI and onClick.
	 */
	private int recordNum;
	private Timer timer;
	/**
	 * Raw packets kept while recording; onClick only checks whether it is empty before saving.
	 */
	private List<byte[]> recordList = new ArrayList<byte[]>();

	// 图表== begin
	private GraphicalView chart;
	private XYMultipleSeriesRenderer renderer;
	private XYMultipleSeriesDataset mDataset;

	/**
	 * Scratch buffers used by updateChart to copy the series before rebuilding it, which caps the
	 * copy at 9999 points.
	 */
	double[] xv = new double[10000];
	double[] yv = new double[10000];
	private XYSeries series;
	private String title = "";

	/**
	 * addY carries the latest reading from the UI runnable to updateChart, which runs later from
	 * handler message 1.
	 */
	private double addX = -1, addY;

	/**
	 * When the function text differs from this, the chart is rescaled and the table and series are
	 * cleared.
	 */
	private String last_stringLcdFunction = "";

	/**
	 * Axis bounds. yMin and yMax are replaced by updateCharSettings and reused by every later
	 * updateChart call.
	 */
	private double xMin = 0, xMax = 10, yMin = -200, yMax = 200;

	/**
	 * Set by the chart's touch listener. updateChart returns early while it is true, so a reading
	 * that arrives during a touch is not plotted.
	 */
	private boolean chartBeingTouched = false;

	// 图表 end
	// ================

	private MeterTableView table;

	/**
	 * Items shown in the table. It is cleared on a function change while analysing and when
	 * analysis is switched on; its size gives the next item index.
	 */
	private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();

	/**
	 * Items collected while recording. saveToDB stores them, and onClick clears them after every
	 * stop.
	 */
	private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>();

	/**
	 * Time of the last table item. Only addRecordItem sets it, but both item builders read it to
	 * compute timeDiff.
	 */
	private long lastReceivedTime = 0;

	/**
	 * True shows the table and hides the chart. It is read from SettingConfig.
	 */
	private boolean showTable = true;

	/**
	 * Needle angle in degrees. updateSwitch writes it and handler message 2 reads it.
	 */
	private float degree = -90;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs after onCreateView, so initView has already applied the default showTable. onResume
	 * reapplies the table or chart choice from SettingConfig.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Context context = getActivity();

		SettingConfig config = new SettingConfig(context);

		showTable = config.isTableDisplayMode();

		Configuration configuration = context.getResources().getConfiguration();

		if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation) { // 横屏

			// 图表
			isFuncAnalysis = true;
		}

	}

	/**
	 * initView must run before initSource, because updateState, called from initSource, writes to
	 * the views that initView looks up.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.mainc052_activity, null);

		initView();

		initLoaction();

		initSource();

		initSound();

		return view;
	}

	/**
	 * Releases any earlier player before creating the click sound played by showDialog, then
	 * resets the display.
	 */
	private void initSource()
	{
		if (mp != null) {
			mp.release();
		}
		mp = MediaPlayer.create(getActivity(), R.raw.ding);

		updateState();
	}

	/**
	 * While not connected, replaces lcddata with a fresh LCDSegment and shows its default strings.
	 * The needle returns to switch 0 (-90 degrees) and the flags follow the new segment.
	 */
	private void updateState()
	{
		if (!mBLEState) {
			lcddata = new LCDSegment();
			MeterNumber.setText(lcddata.stringLcdNumber);
			tv_function.setText(lcddata.stringLcdFunction);
			tv_unit.setText(lcddata.stringLcdUnit);

			updateSwitch(0, "");
			updateLedFlag(lcddata);
		}
	}

	/**
	 * Blanks the number and unit, shows "OFF", sends the needle to -90 degrees and sets the flags
	 * from the current lcddata.
	 */
	private void initDisconnectState()
	{
		MeterNumber.setText("");
		tv_function.setText("OFF");
		tv_unit.setText("");

		updateSwitch(0, "");
		updateLedFlag(lcddata);
	}

	/**
	 * Looks up all views and builds a one-series green line chart with circle points. The chart
	 * and a MeterTableView are added to the same LinearLayout, and one of the two is hidden
	 * according to showTable.
	 */
	private void initView()
	{
		mTvMax = (TextView) view.findViewById(R.id.tv_max);
		mTvMin = (TextView) view.findViewById(R.id.tv_min);
		mTvH = (TextView) view.findViewById(R.id.tv_h);
		mIvLowPower = (TextView) view.findViewById(R.id.tv_rel);
		mIvBluetooth = (ImageView) view.findViewById(R.id.iv_bluetooth);

		MeterNumber = (TextView) view.findViewById(R.id.textNumber1);

		Typeface font = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");

		MeterNumber.setTypeface(font);

		MeterRxCount = (TextView) view.findViewById(R.id.textRxCount1);

		ibStop = (ImageButton) view.findViewById(R.id.main_fragment_stop);
		ibStop.setOnClickListener(this);

		ibRecord = (ImageButton) view.findViewById(R.id.main_fragment_record);
		ibRecord.setOnClickListener(this);

		ibAnalysis = (ImageButton) view.findViewById(R.id.main_fragment_analysis);
		ibAnalysis.setOnClickListener(this);

		needleView = (ImageView) view.findViewById(R.id.iv_arrows);

		mFunc = (ImageView) view.findViewById(R.id.iv_mainactivity_func);
		mBluetooth = (ImageView) view.findViewById(R.id.iv_mainactivity_bluetooth);
		mRange = (ImageView) view.findViewById(R.id.iv_mainactivity_range);
		mRelc = (ImageView) view.findViewById(R.id.iv_mainactivity_relc);
		mSun = (ImageView) view.findViewById(R.id.iv_mainactivity_sun);
		mHzduty = (ImageView) view.findViewById(R.id.iv_mainactivity_hzduty);
		tv_unit = (TextView) view.findViewById(R.id.tv_unit);
		tv_function = (TextView) view.findViewById(R.id.tv_state_hint);

		mFramelayout_main = (FrameLayout) view.findViewById(R.id.framelayout_main);
		mFramelayout_chart = (FrameLayout) view.findViewById(R.id.framelayout_chart);

		// 图表
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_chart);

		series = new XYSeries(title);
		mDataset = new XYMultipleSeriesDataset();
		mDataset.addSeries(series);
		int color = Color.GREEN;
		PointStyle style = PointStyle.CIRCLE;
		renderer = buildRenderer(color, style, true);

		renderer.setBackgroundColor(Color.parseColor("#303030"));

		renderer.setApplyBackgroundColor(true);

		renderer.setMarginsColor(Color.argb(0, 243, 243, 243));

		renderer.setChartTitleTextSize(30);

		renderer.setAxisTitleTextSize(25);

		renderer.setLegendTextSize(60);

		renderer.setMargins(new int[] {50, 50, 50, 30});

		renderer.setXLabelsColor(Color.WHITE);
		renderer.setYLabelsColor(0, Color.WHITE);
		renderer.setLabelsTextSize(20);

		// Initial window: x from 0 to 10 and y from -200 to 200, using the field values.
		setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
		renderer.setXAxisOffsetFromBottom((float) 0.5);
		chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);

		chart.setOnTouchListener(new OnTouchListener()
		{

			// Returns false so the chart still receives the event for its own panning, zooming and
			// click handling; the listener only tracks whether a finger is down.
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					chartBeingTouched = true;
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					chartBeingTouched = false;
				}
				return false;
			}
		});

		renderer.setClickEnabled(true);
		renderer.setSelectableBuffer(30);

		chart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no point near the tap, the tap is converted to chart coordinates and x is
				// rounded, for example 3.6 becomes 4, and that x is set on every series renderer.
				// With a hit, only the selected series gets the point's x, after a bounds check on
				// its index.
				SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();

				if (seriesSelection == null) {
					double[] xy = chart.toRealPoint(0);
					Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);
					int x = (int) Math.round(xy[0]);
					int rendererCount = renderer.getSeriesRendererCount();
					for (int i = 0; i < rendererCount; i++) {
						XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
						// display data values separately for each selection
						seriesRenderer.setCurrentTouchXValue(x);
					}

				} else {
					Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
					Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
					Log.e(TAG, "XXXX: " + seriesSelection.getXValue());

					int rendererCount = renderer.getSeriesRendererCount();
					int selectionSeries = seriesSelection.getSeriesIndex();

					if (selectionSeries >= 0 && selectionSeries < rendererCount) {
						XYSeriesRenderer seriesRenderer =
						        (XYSeriesRenderer) renderer.getSeriesRendererAt(selectionSeries);
						// display data values separately for each selection
						seriesRenderer.setCurrentTouchXValue(seriesSelection.getXValue());
					}
				}
			}
		});

		layout.addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		table = new MeterTableView(getActivity());

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// 14 dp side margins, converted to pixels, for the table only.
		layoutParams.leftMargin = (int) MeterTableView.convertDpToPixel(14, getActivity());
		layoutParams.rightMargin = layoutParams.leftMargin;

		layout.addView(table, layoutParams);

		if (showTable) {
			chart.setVisibility(View.GONE);
		}
		else {
			table.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the connection state. Only a disconnect changes the display at once, through
	 * updateState; when connected, views change only as packets arrive.
	 */
	public void onStateChanged(Boolean BLEstate)
	{

		mBLEState = BLEstate;
		updateState();
	}

	/**
	 * Returns true at most once per 60000 / sampling-rate milliseconds, and records the time when
	 * it does. For example, a rate of 120 gives 500 ms, and a rate of 7 gives 8571 ms by integer
	 * division.
	 */
	public boolean isGetData()
	{
		long currentMilliSeconds = System.currentTimeMillis();

		CrashApplication app = CrashApplication.getApplication();

		SettingConfig config = app.getSettingConfig();
		long interval = 60 * 1000 / config.getSmaplingRate();
		if (currentMilliSeconds - mCurrentMilliSeconds < interval) {
			return false;
		}

		mCurrentMilliSeconds = currentMilliSeconds;

		return true;
	}

	/**
	 * Allows speech at most once every 4000 ms and records the time when it allows it.
	 */
	public boolean isMakeSound()
	{
		long currentMilliSeconds = System.currentTimeMillis();
		if (currentMilliSeconds - mSoundMilliSeconds < 4 * 1000) {
			return false;
		}

		mSoundMilliSeconds = currentMilliSeconds;

		return true;
	}

	/**
	 * Returns false while the main panel is hidden or in landscape. Otherwise the switch code maps
	 * to a position: 26 gives 1; 24, 25 or function "hEF" give 2; anything else gives 3; function
	 * "NCV" overrides to 4. It returns true only when the position differs from currentSwitch,
	 * including the first time from 0, and stores the new position. Repeated packets at code 26
	 * therefore yield true once, then false.
	 */
	private boolean isShowDialog(int switch_info, String unit)
	{
		if (mFramelayout_main == null || mFramelayout_main.getVisibility() != View.VISIBLE) {
			return false;
		}

		FragmentActivity activity = getActivity();
		if (activity != null && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return false;
		}

		int position = 0;

		if (lcddata.switchInfo == 26) {
			position = 1;
		}
		else if (lcddata.switchInfo == 24 || lcddata.switchInfo == 25 || "hEF".equalsIgnoreCase(lcddata.stringLcdFunction)) {
			position = 2;
		}
		else {
			position = 3;
		}

		// NCV 模式，不弹出对话框
		if ("NCV".equalsIgnoreCase(lcddata.stringLcdFunction)) {
			position = 4;
		}


		if (currentSwitch == 0) {
			currentSwitch = position;
			return true;
		}

		if (currentSwitch != position) {
			currentSwitch = position;
			return true;
		}

		return false;
	}

	/**
	 * Does nothing without an activity or in landscape. Otherwise it stops speech, replaces any
	 * showing dialog with one showing the animation for position 1, 2 or 3, and plays the click
	 * sound. Position 4 only hides the dialog and plays nothing.
	 */
	private void showDialog()
	{

		Context context = getActivity();
		if (context == null) {
			return;
		}

		Configuration configuration = context.getResources().getConfiguration();
		if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation) { // 横屏
			return;
		}

		stopSound();

		if (currentSwitch == 1) {
			GifImageButton gif = new GifImageButton(getActivity());
			gif.setImageResource(R.drawable.gif_c052_a);
			// Dismisses the previous dialog before alertDialog is overwritten, so only one dialog
			// is showing at a time.
			hideDialog();

			alertDialog =
			        new AlertDialog.Builder(getActivity())
			                .setTitle(R.string.main_activity_check)
			                .setView(gif)
			                .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener()
			                {

				                @Override
				                public void onClick(DialogInterface dialog, int which)
				                {
				                }
			                }).create();

			alertDialog.show();
		}
		else if (currentSwitch == 2) {
			GifImageButton gif = new GifImageButton(getActivity());
			gif.setImageResource(R.drawable.gif_c052_ua);
			hideDialog();

			alertDialog =
			        new AlertDialog.Builder(getActivity())
			                .setTitle(R.string.main_activity_check)
			                .setView(gif)
			                .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener()
			                {

				                @Override
				                public void onClick(DialogInterface dialog, int which)
				                {
				                }
			                }).create();

			alertDialog.show();
		}
		else if (currentSwitch == 3) {
			GifImageButton gif = new GifImageButton(getActivity());
			gif.setImageResource(R.drawable.gif_c052_o);
			hideDialog();
			alertDialog =
			        new AlertDialog.Builder(getActivity())
			                .setTitle(R.string.main_activity_check)
			                .setView(gif)
			                .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener()
			                {

				                @Override
				                public void onClick(DialogInterface dialog, int which)
				                {
				                }
			                }).create();

			alertDialog.show();
		} else if (currentSwitch == 4) {
			hideDialog();
			return;
		}
		mp.start();
	}

	/**
	 * The reference is dropped only when the dialog was showing; a dialog that is not showing
	 * keeps its reference until it is replaced.
	 */
	private void hideDialog()
	{
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * Packets of any length other than 18 are ignored. Packets rejected by isGetData, and readings
	 * on hold, still update the flags, needle and button images but leave the number, chart,
	 * table, speech and records untouched. Every other packet is processed on the UI thread.
	 */
	public void onCharacteristicChanged(final byte[] data)
	{
		if (getActivity() == null) {
			return;
		}

		// Stop get data
		if (isFuncStop) {
			return;
		}

		if (data.length == 18) {

			// Overwrites the shared lcddata before any check, so even a throttled packet changes
			// what later code reads.
			lcddata.parseLCDData(data);

			if (!isGetData()) {
				// set the flags
				// set the switch info
				updateLedFlag(lcddata);
				updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
				updateButton(lcddata.buttonInfo);
				return;
			}

			if (lcddata.hold == 1) {
				Log.v("debug", "holding");

				// set the flags
				// set the switch info
				updateLedFlag(lcddata);
				updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
				updateButton(lcddata.buttonInfo);
				return;
			}

			if (getActivity() != null) {

				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The rest runs on the UI thread because it writes to views and to the
						// chart and table data.
						rxCount++;
						// update the lcd information
						MeterNumber.setText(lcddata.stringLcdNumber);
						tv_function.setText(lcddata.stringLcdFunction);
						tv_unit.setText(lcddata.stringLcdUnit);

						// set the flags
						// set the switch info
						updateLedFlag(lcddata);
						updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
						updateButton(lcddata.buttonInfo);

						if (MainMS6252DFragment.this.isMakeSound()) {
							String unitString = DataCenterUtil.getEnglishUnit(lcddata.stringLcdUnit, getActivity());
							makeSound(lcddata.stringLcdNumber + unitString);
						}

						// A trace item is added for every displayed packet, including "0.L"
						// readings. recordList and recordNum count only the other readings.
						if (isFuncRecord) {
							addTraceRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);

							/* 正常 */
							if (!"0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
								recordList.add(data);
								recordNum++;
								updateUI();// 更新UI
							}

						}

						if (isFuncAnalysis) {

							// This return leaves the whole runnable. For a "0.L" reading while
							// analysing, last_stringLcdFunction, the table item and the dialog
							// check are all skipped.
							if ("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
								return;
							}
							else if (!lcddata.stringLcdFunction.equals(last_stringLcdFunction)) {
								// A new function rescales the y axis and clears the table list,
								// the table and the series before the first point in the new
								// function.
								updateCharSettings(lcddata);
								recordItemsList.clear();
								table.clear();
								series.clear();
							}

							// updateChart reads addY when handler message 1 is processed later on
							// the handler's thread.
							addY = lcddata.interLcdNumber;
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
						}

						last_stringLcdFunction = lcddata.stringLcdFunction;

						// A table item is added for every displayed packet, whether or not
						// analysis is on.
						addRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);

						if (isShowDialog(lcddata.switchInfo, lcddata.stringLcdUnit)) {
							showDialog();
						}
					}
				});
			}
		}
	}

	/**
	 * Passed to the TextToSpeech constructor in initSound. It only reports on the engine status;
	 * the language is set by initSound and makeSound.
	 */
	private class TTSListener implements OnInitListener
	{

		@Override
		public void onInit(int status)
		{
			// The warning appears when the device language is not English; makeSound stays
			// silent in that case.
			if (status == TextToSpeech.SUCCESS) {
				// 判断语言是否为英语
				if (!curLocale.equals("en")) {
					Toast.makeText(getActivity(), "sound system is not support language ", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shuts down any earlier engine before creating a new one. It then stores the device language
	 * code, such as "en", in curLocale and asks the engine for English.
	 */
	private void initSound()
	{

		if (mSpeech != null) {
			mSpeech.stop();
			mSpeech.shutdown();
			mSpeech = null;
		}

		mSpeech = new TextToSpeech(getActivity(), new TTSListener());
		curLocale = getResources().getConfiguration().locale.getLanguage();

		mSpeech.setLanguage(Locale.ENGLISH);
	}

	/**
	 * Speaks only when the sound setting is on and curLocale is exactly "en". English is requested
	 * on every call, and an exception from setLanguage is printed before speaking still goes
	 * ahead.
	 */
	private void makeSound(String text)
	{

		CrashApplication app = CrashApplication.getApplication();
		boolean soundSwitch = app.getSettingConfig().getSoundSwitch();

		if (soundSwitch) {
			if (curLocale.equals("en")) {
				try {
					mSpeech.setLanguage(Locale.ENGLISH);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// QUEUE_FLUSH makes a new reading cut off one still being spoken.
				mSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}

	/**
	 * Called by showDialog so that speech stops before the dialog and its click sound.
	 */
	private void stopSound()
	{
		if (mSpeech != null && mSpeech.isSpeaking()) {
			mSpeech.stop();
		}
	}

	/**
	 * Removes the series, copies up to 9999 points into xv and yv, rebuilds the series from them,
	 * appends the new reading at x equal to the point count, and re-adds the series. Once the
	 * series holds 10000 points, the copy keeps the first 9999 and the new value is added at x =
	 * 9999.
	 */
	private void updateChart()
	{

		if (chartBeingTouched) {
			return;
		}

		addX = 0;
		addY = addY;

		mDataset.removeSeries(series);
		int length = series.getItemCount();

		// Once there are 10 points the x window slides. With 15 points it spans 7 to 17, so the
		// newest point, at x = 15, sits REVERSE_POINTS_COUNT units from the right edge.
		if (length >= 10) {
			setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT,
			        yMin, yMax, Color.WHITE, Color.WHITE);
		}

		// Now we add our last points to our dataset.
		if (length > 9999) {
			length = 9999;
		}
		for (int i = 0; i < length; i++) {
			xv[i] = series.getX(i);
			yv[i] = series.getY(i);
		}
		series.clear();
		for (int k = 0; k < length; k++) {
			series.add(xv[k], yv[k]);
		}

		addX = length;

		series.add(addX, addY);

		mDataset.addSeries(series);

		// setting the label display for each series individually
		int rendererCount = renderer.getSeriesRendererCount();

		for (int i = 0; i < rendererCount; i++) {
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
			// setDisplayChartValues(display) - displays the value label for
			// each of the chart points in the series (Float labels)
			seriesRenderer.setDisplayChartValues(true);

			// setChartValuesTextSize(size) - sets the text size to be used for
			// each of the chart point labels
			seriesRenderer.setChartValuesTextSize(30);
			seriesRenderer.setChartValuesTextColor(Color.WHITE);

			// setChartValuesWithXValue(display) - if true displays the label as the X value,
			// if false displays as the Y value
			seriesRenderer.setChartValuesWithXValue(true);
		}

		// Forces the chart view to redraw with the rebuilt series and axes.
		chart.invalidate();
	}

	/**
	 * Builds a renderer with a single series renderer: the given color, point style and fill, and
	 * a line width of 3.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill)
	{
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		XYSeriesRenderer r = new XYSeriesRenderer();

		r.setColor(color);
		r.setPointStyle(style);
		r.setFillPoints(fill);
		r.setLineWidth(3);

		renderer.addSeriesRenderer(r);

		return renderer;
	}

	/**
	 * Called at init, on each function change and on every chart update after 10 points. Each call
	 * resets titles, colors, label counts, legend and zoom, so only the axis bounds differ between
	 * calls. The axis titles are set and then blanked.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, double xMin,
	        double xMax, double yMin, double yMax, int axesColor, int labelsColor)
	{
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);

		renderer.setAxesColor(Color.parseColor("#FFFFFF"));

		renderer.setLabelsColor(Color.parseColor("#FFFFFF"));

		renderer.setGridColor(Color.parseColor("#FFFFFF"));
		renderer.setXLabels(10);
		renderer.setYLabels(10);
		renderer.setXTitle("");
		renderer.setYTitle("");

		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		renderer.setPointSize((float) 1);
		renderer.setShowLegend(false);

		renderer.setZoomEnabled(true);

		renderer.setDisplayValues(true);
	}

	/**
	 * While recording, shows the count; otherwise it resets recordNum to 0 and hides the counter.
	 */
	public void updateUI()
	{
		if (isFuncRecord) {
			MeterRxCount.setVisibility(view.VISIBLE);
			MeterRxCount.setText("" + recordNum);
		}
		else {
			recordNum = 0;
			MeterRxCount.setVisibility(view.INVISIBLE);
		}
	}

	/**
	 * Each indicator is shown only when its flag field equals 1; any other value hides it.
	 */
	public void updateLedFlag(LCDSegment lcddata)
	{
		if (lcddata.max == 1)
			mTvMax.setVisibility(view.VISIBLE);
		else
			mTvMax.setVisibility(view.INVISIBLE);
		if (lcddata.min == 1)
			mTvMin.setVisibility(view.VISIBLE);
		else
			mTvMin.setVisibility(view.INVISIBLE);

		if (lcddata.hold == 1)
			mTvH.setVisibility(view.VISIBLE);
		else
			mTvH.setVisibility(view.INVISIBLE);

		if (lcddata.low_battery == 1)
			mIvLowPower.setVisibility(view.VISIBLE);
		else
			mIvLowPower.setVisibility(view.INVISIBLE);

	}

	/**
	 * Maps a switch code to a needle angle, for example 26 to 90 degrees and 0 to -90 degrees,
	 * then posts handler message 2. An unmapped code returns without posting, so the needle keeps
	 * its last angle.
	 */
	public void updateSwitch(int switch_info, String unit)
	{
		switch (switch_info)
		{
			case 0:
				degree = -90;
				break;
			case 24:
				degree = 50;
				break;
			case 25:
				degree = 70;
				break;
			case 26:
				degree = 90;
				break;
			case 7:
				degree = 10;
				break;
			case 1:
				degree = -50;
				break;
			case 3:
				degree = -70;
				break;
			case 15:
				degree = -30;
				break;
			case 19:
				degree = -10;
				break;
			case 18:
				degree = 30;
				break;
			default:
				return;
		}

		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
	}

	/**
	 * Sets the toggle image for a known button code, then always posts message 3. The handler for
	 * message 3 resets all six images, so a toggle image lasts only until that message is handled.
	 */
	public void updateButton(int button_info)
	{

		switch (button_info)
		{
			case 2:
				// range
				mRange.setImageResource(R.drawable.main_activity_rangec052_toggle);
				break;
			case 4:
				mRelc.setImageResource(R.drawable.main_activity_relc052_toggle);
				// REL
				break;
			case 16:
				mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052_toggle);
				// hz/duty
				break;
			case 8:
				mSun.setImageResource(R.drawable.main_activity_sunc052_toggle);
				// light
				break;
			case 7:
				mFunc.setImageResource(R.drawable.main_activity_funcc052_toggle);
				// switch var
				break;
			default:
				break;
		}
		Message msg = new Message();
		msg.what = 3;
		handler.sendMessage(msg);
	}

	public void updateButtonToStart()
	{
		mFunc.setImageResource(R.drawable.main_activity_funcc052);
		mBluetooth.setImageResource(R.drawable.main_activity_bluetoothc052);
		mRange.setImageResource(R.drawable.main_activity_rangec052);
		mRelc.setImageResource(R.drawable.main_activity_relc052);
		mSun.setImageResource(R.drawable.main_activity_sunc052);
		mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052);
	}

	/**
	 * The gap, in x units, between the newest chart point and the right edge of the sliding
	 * window.
	 */
	private static final float REVERSE_POINTS_COUNT = 2;

	/**
	 * Created by a field initializer, so it is bound to the Looper of the thread that constructs
	 * the fragment. Message 1 redraws the chart, message 2 sets the needle angle, and message 3
	 * resets the button images.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 1: // Update Chart
					updateChart();
					super.handleMessage(msg);
					break;
				case 2: // transform needle
					// From and to angles are equal, so the needle jumps to degree rather than
					// turning. It pivots at half the width and 90% of the height, and setFillAfter
					// keeps it there after the animation ends.
					RotateAnimation animation = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, 0.5f,
					        Animation.RELATIVE_TO_SELF, 0.9f);
					animation.setDuration(1000);
					animation.setFillAfter(true);
					needleView.startAnimation(animation);
					break;
				case 3: // Update Button
					updateButtonToStart();
					break;
				default:
					break;
			}

		}
	};

	public String getCurrentTime()
	{
		long currentTimeMillis = System.currentTimeMillis();

		// Formats the current time as "yyyy-MM-dd-HH:mm:ss". onClick uses the result as the name
		// of the saved file.
		return new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date(currentTimeMillis));
	}

	/**
	 * Posts message 2 so that the needle update runs on the handler's thread.
	 */
	private class NeedleTask extends TimerTask
	{
		@Override
		public void run()
		{
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Picks a symmetric y range by function name; an unknown name keeps the previous range. If the
	 * current reading's magnitude exceeds yMax, the range is widened to about twice that
	 * magnitude. For example, AC Voltage reading 750 gives (int)(1500 + 0.5) = 1500, so the range
	 * becomes -1500 to 1500. The x window is reset to 0 to 10.
	 */
	private void updateCharSettings(LCDSegment lcddata)
	{

		if (lcddata.stringLcdFunction.equals("AC Voltage")) {
			yMin = -600;
			yMax = 600;
		}
		else if (lcddata.stringLcdFunction.equals("DC Voltage")) {
			yMin = -600;
			yMax = 600;
		}
		else if (lcddata.stringLcdFunction.equals("DC Current")) {
			yMin = -600;
			yMax = 600;
		}
		else if (lcddata.stringLcdFunction.equals("AC Current")) {
			yMin = -600;
			yMax = 600;
		}
		else if (lcddata.stringLcdFunction.equals("Resistance")) {
			yMin = -60;
			yMax = 60;
		}
		else if (lcddata.stringLcdFunction.equals("Capacitance")) {
			yMin = -100;
			yMax = 100;
		}
		else if (lcddata.stringLcdFunction.equals("Frequency")) {
			yMin = -100;
			yMax = 100;
		}
		else if (lcddata.stringLcdFunction.equals("Duty Cycle")) {
			yMin = -100;
			yMax = 100;
		}
		else if (lcddata.stringLcdFunction.equals("Temperature")) {
			yMin = -200;
			yMax = 200;
		}

		if (Math.abs(lcddata.interLcdNumber) > yMax) {
			yMax = (int) (Math.abs(lcddata.interLcdNumber) * 2.0 + 0.5);
			yMin = -yMax;
		}

		setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);

		series.clear();
	}

	public void OnReadRemoteRssi(final int rssi)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
	}

	/**
	 * Dismisses any showing dialog so it does not outlive the fragment's view.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		hideDialog();
	}

	/**
	 * Releases the speech engine and the media player, which initSound and initSource created.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mSpeech != null) {
			mSpeech.shutdown();
			mSpeech = null;
		}
		if (mp != null) {
			mp.release();
			mp = null;
		}

	}

	@Override
	public void onClick(View v)
	{

		switch (v.getId()) {
			case R.id.main_fragment_stop:
				// While stop is on, onCharacteristicChanged returns at once, so readings, records
				// and the chart all freeze.
				if (isFuncStop) {
					isFuncStop = false;

					ibStop.setImageResource(R.drawable.main_activity_stop);
				}
				else {
					isFuncStop = true;

					ibStop.setImageResource(R.drawable.main_activity_stop_toggle);
				}
				break;
			case R.id.main_fragment_record:
				if (isFuncRecord) {
					// The flag is cleared and updateUI runs before saving, so the counter is reset
					// and hidden even when saving fails.
					isFuncRecord = false;

					ibRecord.setImageResource(R.drawable.main_activity_record);

					updateUI();// 更新UI

					// When every sample was "0.L", nothing is saved and the trace items are
					// dropped.
					if (recordList.size() == 0) {
						traceRecordItemsList.clear();
						return;
					}

					String fileName = getCurrentTime();
					String excleFileName = fileName + ".xlsx";
					long saved;
					try {

						// The current function text is stored with the record; the file name is
						// the timestamp plus ".xlsx".
						saved = saveToDB(excleFileName, DEVICE_ID, lcddata.stringLcdFunction);

					} catch (Exception e) {
						e.printStackTrace();

						// On failure the user is told, the counter and lists are cleared and no
						// dialog is shown.
						Toast.makeText(getActivity(), getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
						recordNum = 0;
						recordList.clear();
						traceRecordItemsList.clear();
						return;
					}

					recordNum = 0;

					recordList.clear();

					traceRecordItemsList.clear();

					// Nothing was saved (no trace items), so no saved file is reported.
					if (saved == -1) {
						return;
					}

					// The positive button only closes the dialog; the negative one opens
					// FileManageActivity.
					new AlertDialog.Builder(getActivity())
					        .setTitle("")
					        .setMessage(getString(R.string.main_activity_file_save) + fileName)
					        .setPositiveButton(getString(R.string.main_activity_cancel),
					                new DialogInterface.OnClickListener()
					                {
						                @Override
						                public void onClick(DialogInterface dialog, int which)
						                {
						                }
					                })
					        .setNegativeButton(getString(R.string.main_activity_see),
					                new DialogInterface.OnClickListener()
					                {
						                @Override
						                public void onClick(DialogInterface dialog, int which)
						                {
							                Intent intent =
							                        new Intent(MainMS6252DFragment.this.getActivity(),
							                                FileManageActivity.class);
							                startActivity(intent);

						                }
					                }).show();

				}
				else {
					isFuncRecord = true;

					ibRecord.setImageResource(R.drawable.main_activity_record_toggle);

					updateUI();
				}
				break;
			case R.id.main_fragment_analysis:

				// While the chart panel shows, the main panel is GONE, so isShowDialog returns
				// false and no dialogs appear.
				if (isFuncAnalysis) {
					isFuncAnalysis = false;

					ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_normal);

					mFramelayout_main.setVisibility(View.VISIBLE);
					mFramelayout_chart.setVisibility(View.GONE);
				}
				else {

					// clear signals if any
					recordItemsList.clear();
					table.clear();
					series.clear();

					isFuncAnalysis = true;

					ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_toggle);

					mFramelayout_main.setVisibility(View.GONE);
					mFramelayout_chart.setVisibility(View.VISIBLE);
				}

				break;
			default:
				break;
		}
	}

	/**
	 * Reapplies the table or chart choice on every resume, so a change made in the settings screen
	 * takes effect when the user returns.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Context context = getActivity();
		SettingConfig config = new SettingConfig(context);
		if (config.isTableDisplayMode()) {
			table.setVisibility(View.VISIBLE);
			chart.setVisibility(View.GONE);
		}
		else
		{
			table.setVisibility(View.GONE);
			chart.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Device language code, set by initSound and compared with "en" by onInit and makeSound.
	 */
	private String curLocale;

	private int SetLanguage(String curLocal)
	{

		// Maps a Locale constant name such as "UK" to that Locale and returns the engine's
		// setLanguage result. Any other name returns 0.
		return curLocal.equals("CANADA") ? mSpeech.setLanguage(Locale.CANADA) : curLocal.equals("CANADA_FRENCH") ? mSpeech
		        .setLanguage(Locale.CANADA_FRENCH) : curLocal.equals("CHINA") ? mSpeech.setLanguage(Locale.CHINA)
		        : curLocal.equals("CHINESE") ? mSpeech.setLanguage(Locale.CHINESE) : curLocal.equals("ENGLISH") ? mSpeech
		                .setLanguage(Locale.ENGLISH) : curLocal.equals("FRANCE") ? mSpeech.setLanguage(Locale.FRANCE)
		                : curLocal.equals("FRENCH") ? mSpeech.setLanguage(Locale.FRENCH) : curLocal.equals("GERMAN") ? mSpeech
		                        .setLanguage(Locale.GERMAN) : curLocal.equals("GERMANY") ? mSpeech
		                        .setLanguage(Locale.GERMANY) : curLocal.equals("ITALIAN") ? mSpeech
		                        .setLanguage(Locale.ITALIAN) : curLocal.equals("ITALY") ? mSpeech
		                        .setLanguage(Locale.ITALY) : curLocal.equals("JAPAN") ? mSpeech.setLanguage(Locale.JAPAN)
		                        : curLocal.equals("JAPANESE") ? mSpeech.setLanguage(Locale.JAPANESE) : curLocal
		                                .equals("KOREA") ? mSpeech.setLanguage(Locale.KOREA) : curLocal.equals("KOREAN") ? mSpeech
		                                .setLanguage(Locale.KOREAN) : curLocal.equals("PRC") ? mSpeech
		                                .setLanguage(Locale.PRC) : curLocal.equals("ROOT") ? mSpeech
		                                .setLanguage(Locale.ROOT) : curLocal.equals("SIMPLIFIED_CHINESE") ? mSpeech
		                                .setLanguage(Locale.SIMPLIFIED_CHINESE) : curLocal.equals("TAIWAN") ? mSpeech
		                                .setLanguage(Locale.TAIWAN) : curLocal.equals("TRADITIONAL_CHINESE") ? mSpeech
		                                .setLanguage(Locale.TRADITIONAL_CHINESE) : curLocal.equals("UK") ? mSpeech
		                                .setLanguage(Locale.UK) : curLocal.equals("US") ? mSpeech
		                                .setLanguage(Locale.US) : 0;
	}

	private void initLoaction()
	{

	}

	private void addRecordItem(String number, String unit, byte[] data)
	{
		// Rejects an empty number, an empty unit unless the number is "EF", and null data. "EF"
		// with no unit is stored with unit "N/A".
		if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null) {
			return;
		}

		if (TextUtils.isEmpty(unit)) {
			unit = "N/A";
		}

		long currentTimeMillis = System.currentTimeMillis();

		int size = recordItemsList.size();
		// Indexes are 1-based: an empty list gives 1, and three items give 4.
		int index = 1;
		if (size != 0) {
			index += size;
		}

		// The first item gets 200 ms. Later items get the time since the previous table item; for
		// example, items at 1000 and 1350 ms give 350.
		long timeDiff = 200; /* 默认一秒钟5次 */

		if (lastReceivedTime != 0) {
			timeDiff = currentTimeMillis - lastReceivedTime;
		}

		lastReceivedTime = currentTimeMillis;

		MeterRecordItem recordItem = new MeterRecordItem();
		recordItem.receivedTime = currentTimeMillis;
		recordItem.index = index;
		recordItem.number = number;
		recordItem.unit = unit;
		recordItem.data = data;
		recordItem.timeDiff = timeDiff;
		recordItem.deviceId = DEVICE_ID;

		recordItemsList.add(recordItem);

		table.addRecord(recordItem);
	}

	/**
	 * Uses the same filtering as addRecordItem, with indexes counted within the trace list.
	 * onCharacteristicChanged calls it before addRecordItem, so lastReceivedTime still holds the
	 * previous packet's time and timeDiff is the gap since that packet. This method does not
	 * update lastReceivedTime itself.
	 */
	private void addTraceRecordItem(String number, String unit, byte[] data)
	{
		if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null) {
			return;
		}

		if (TextUtils.isEmpty(unit)) {
			unit = "N/A";
		}

		long currentTimeMillis = System.currentTimeMillis();

		int index = 1;

		index += traceRecordItemsList.size();

		long timeDiff = 200; /* 默认一秒钟5次 */

		if (lastReceivedTime != 0) {
			timeDiff = currentTimeMillis - lastReceivedTime;
		}

		MeterRecordItem recordItem = new MeterRecordItem();
		recordItem.receivedTime = currentTimeMillis;
		recordItem.index = index;
		recordItem.number = number;
		recordItem.unit = unit;
		recordItem.data = data;
		recordItem.timeDiff = timeDiff;
		recordItem.deviceId = DEVICE_ID;

		traceRecordItemsList.add(recordItem);
	}

	/**
	 * Returns -1 when there is nothing to save. Otherwise it links each item to one new
	 * MeterRecord, saves the items through MeterRecordCache, writes the same items to the Excel
	 * file and returns the id from the cache. Any exception from either write reaches onClick.
	 */
	private long saveToDB(String excleFileName, String deviceId, String gear) throws Exception
	{
		if (traceRecordItemsList.isEmpty()) {
			return -1;
		}

		long currentTimeMillis = System.currentTimeMillis();

		MeterRecord record = new MeterRecord();
		record.fileName = excleFileName;
		record.saveTime = currentTimeMillis;
		record.deviceId = deviceId;
		record.gear = gear;

		for (MeterRecordItem recordItem : traceRecordItemsList) {
			recordItem.parent = record;
		}

		long id = MeterRecordCache.newInstance(getActivity()).saveRecord(traceRecordItemsList);

		ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, excleFileName);

		// The list is cleared only after both the database and the Excel file are written. On an
		// exception the caller clears it.
		traceRecordItemsList.clear();

		return id;
	}
}
