/*
 * Shows live readings from a meter whose 18-byte frames are parsed into a shared LCDSegment. Each
 * frame updates the number, function and unit text, the flag indicators, a needle image turned to
 * the switch position, and the button images. It can also speak the value, buffer frames for
 * export to the database and a spreadsheet, and plot values in a chart or table. onCreateView must
 * run first: it builds the views and, through initSource and updateState, creates lcddata before
 * any frame arrives. Chart redraws, needle animation and button resets are queued as Messages on
 * one Handler, and several updates also go through runOnUiThread.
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
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MainMS6612DFragment extends Fragment implements View.OnClickListener {

	View view;
	/**
	 * Stamped on every record item and passed as the device id when a recording is saved.
	 */
	private static final String DEVICE_ID = "c052";
	private static final String TAG = "MainFragment";
	/**
	 * Gates the debug logging in the chart click listener.
	 */
	private static final boolean D = true;
	TextView MeterNumber;
	TextView MeterFunction;
	TextView MeterRxCount;
	private int rxCount = 0;
	private LCDSegment lcddata;

	// func,
	private ImageView mFunc;
	// hz/duty,
	private ImageView mHzduty;
	// range,
	private ImageView mRange;
	// sun,
	private ImageView mSun;
	// bluetooth,
	private ImageView mBluetooth;
	// rel + c,
	private ImageView mRelc;
	private Timer timer;
	private TextView tv_unit;
	private TextView tv_function;
	private MediaPlayer mp;
	private ImageButton ibStop;
	private ImageButton ibRecord;
	private ImageButton ibAnalysis;
	private TextToSpeech mSpeech = null;
	/**
	 * Time of the last frame that passed the sampling gate in isGetData. It starts at construction
	 * time, so frames arriving within the first interval are only partly shown.
	 */
	long mCurrentMilliSeconds = System.currentTimeMillis();
	/**
	 * Time speech was last allowed by isMakeSound; starting at construction time delays the first
	 * spoken value by four seconds.
	 */
	long mSoundMilliSeconds = System.currentTimeMillis();
	private FrameLayout mFramelayout_main;
	private FrameLayout mFramelayout_chart;
	private Dialog alertDialog = null;
	private TextView mTvMax;
	private TextView mTvMin;
	private TextView mTvH;
	private TextView mIvLowPower;
	private ImageView mIvBluetooth;
	/**
	 * Last dialog category picked by isShowDialog: 0 means none seen yet, 1 to 4 are the
	 * categories it assigns.
	 */
	private int currentSwitch = 0;
	/**
	 * Toggled by the stop, record and analysis buttons: stop drops incoming frames, record buffers
	 * them, analysis feeds the chart and table.
	 */
	Boolean isFuncStop = false;
	Boolean isFuncRecord = false;
	Boolean isFuncAnalysis = false;
	private String curLocale;
	private Boolean mBLEState = false;
	/**
	 * Raw frames buffered while recording. They are stored by reference, not copied, and an empty
	 * list means nothing is saved when recording stops.
	 */
	private List<byte[]> recordList = new ArrayList<byte[]>();
	private int recordNum;

	private XYMultipleSeriesDataset mDataset;
	/**
	 * Shift that keeps the newest point off the right edge of the chart. With 15 points the X axis
	 * runs from 7 to 17.
	 */
	private static final float REVERSE_POINTS_COUNT = 2;
	private GraphicalView chart;
	/**
	 * Scratch buffers that updateChart uses to rebuild the series. Their size is why it keeps at
	 * most 9999 old points.
	 */
	double[] xv = new double[10000];
	double[] yv = new double[10000];
	private XYSeries series;
	private XYMultipleSeriesRenderer renderer;
	private String title = "";
	/**
	 * Set by updateChart to the number of points already plotted, so a new point lands at the next
	 * X position.
	 */
	private double addX = -1;
	private double addY;
	private ImageView needleView;
	/**
	 * Function text of the previous accepted frame. When the text changes, the chart axes are
	 * reset and the table and series are cleared.
	 */
	private String last_stringLcdFunction = "";
	private double xMin = 0;
	private double xMax = 10;
	/**
	 * Current Y axis limits. updateCharSettings replaces them when the measured function changes,
	 * and updateChart reuses them while scrolling the X axis.
	 */
	private double yMin = -200;
	private double yMax = 200;

	/**
	 * True between a finger going down and up on the chart. While it is true, updateChart skips
	 * redraws, so those readings are not plotted.
	 */
	private boolean chartBeingTouched = false;
	private MeterTableView table;
	private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();
	private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>();
	/**
	 * Time of the last item added by addRecordItem. Both add methods read it to compute timeDiff,
	 * but only addRecordItem updates it.
	 */
	private long lastReceivedTime = 0;
	/**
	 * Table or chart display mode read from SettingConfig. onResume reads the setting again and
	 * applies it whenever the fragment resumes.
	 */
	private boolean showTable = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context act = this.getActivity();
		showTable = new SettingConfig(act).isTableDisplayMode();

		final int orientation = act.getResources().getConfiguration().orientation;
		// In landscape, analysis starts switched on, so accepted frames feed the chart and table
		// straight away.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isFuncAnalysis = true;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view.
		view = inflater.inflate(R.layout.mainc052_activity, null);
		initView();
		initLoaction();
		initSource();
		initSound();
		return view;
	}

	/**
	 * Releases any earlier player before making a new one. The updateState call here creates the
	 * first LCDSegment that onCharacteristicChanged needs.
	 */
	private void initSource() {
		if (mp != null) {
			mp.release();
		}
		mp = MediaPlayer.create(getActivity(), R.raw.ding);
		updateState();
	}

	/**
	 * reset the UI state while not connected
	 */
	private void updateState() {
		// A fresh LCDSegment is created only while disconnected, so the display shows its default
		// fields and the needle goes to position 0. While connected, the existing segment is kept
		// and nothing is reset.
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
	 * when bluetooth disconnect call the method to update UI
	 * 
	 */
	private void initDisconnectState() {
		// Blanks the number and unit, shows "OFF" and turns the needle back to position 0. It
		// reuses the current lcddata for the flags, so that object must already exist.
		MeterNumber.setText("");
		tv_function.setText("OFF");
		tv_unit.setText("");
		updateSwitch(0, "");
		updateLedFlag(lcddata);
	}

	private void initView() {
		mTvMax = (TextView) view.findViewById(R.id.tv_max);
		mTvMin = (TextView) view.findViewById(R.id.tv_min);
		mTvH = (TextView) view.findViewById(R.id.tv_h);
		mIvLowPower = (TextView) view.findViewById(R.id.tv_rel);
		mIvBluetooth = (ImageView) view.findViewById(R.id.iv_bluetooth);

		MeterNumber = (TextView) view.findViewById(R.id.textNumber1);
		// Loads a digit-style font for the main reading.
		Typeface mTypeFace = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");
		MeterNumber.setTypeface(mTypeFace);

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

		LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_chart);

		// The chart has one series with an empty title; every plotted value goes into it.
		series = new XYSeries(title);
		mDataset = new XYMultipleSeriesDataset();
		mDataset.addSeries(series);

		renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);
		renderer.setBackgroundColor(Color.parseColor("#303030"));
		renderer.setApplyBackgroundColor(true);
		// Transparent margins let the layout background show around the dark plot area.
		renderer.setMarginsColor(Color.argb(0, 0xF3, 0xF3, 0xF3));
		renderer.setChartTitleTextSize(30);
		renderer.setAxisTitleTextSize(25);
		renderer.setLegendTextSize(60);
		renderer.setMargins(new int[] { 50, 50, 50, 30 });
		renderer.setXLabelsColor(Color.WHITE);
		renderer.setYLabelsColor(0, Color.WHITE);
		renderer.setLabelsTextSize(20);
		setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
		// Moves the X axis labels up from the bottom edge.
		renderer.setXAxisOffsetFromBottom(0.5f);

		chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);

		// stop chart updates while the user touches the chart
		chart.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View viewv, MotionEvent motionEvent) {
				// Returning false leaves the event unconsumed, so the chart still gets it for its
				// own zoom, pan and click handling.
				int action = motionEvent.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					chartBeingTouched = true;
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					chartBeingTouched = false;
				}
				return false;
			}
		});

		// enable the chart click events
		renderer.setClickEnabled(true);
		renderer.setSelectableBuffer(30);

		chart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Null means the tap was not within the selectable buffer of any point.
				SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
				if (seriesSelection == null) {

					// Converts the tap from screen coordinates to data coordinates on scale 0. The
					// X value is rounded and handed to every series renderer.
					double[] xy = chart.toRealPoint(0);
					if (D)
						Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);

					int curX = (int) Math.round(xy[0]);
					int seriesCount = renderer.getSeriesRendererCount();
					for (int i = 0; i < seriesCount; i++) {
						XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
						r.setCurrentTouchXValue(curX);
					}

				} else {

					if (D)
						Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
					if (D)
						Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
					if (D)
						Log.e(TAG, "XXXX: " + seriesSelection.getXValue());
					int seriesCount = renderer.getSeriesRendererCount();
					int seriesIndex = seriesSelection.getSeriesIndex();
					// Guards against an index outside the renderer list before casting.
					if (seriesIndex >= 0 && seriesIndex < seriesCount) {
						XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(seriesIndex);
						r.setCurrentTouchXValue(seriesSelection.getXValue());
					}

				}
			}
		});

		layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		table = new MeterTableView(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Converts 14 dp to pixels and uses it as the table's left and right margin.
		layoutParams.leftMargin = (int) MeterTableView.convertDpToPixel(14, getActivity());
		layoutParams.rightMargin = layoutParams.leftMargin;

		layout.addView(table, layoutParams);

		// Only one of the chart and the table is visible at a time.
		if (showTable) {
			chart.setVisibility(View.GONE);
		} else {
			table.setVisibility(View.GONE);
		}

	}

	/**
	 * Called when blue tooth has changed
	 * 
	 * @param state
	 */
	public void onStateChanged(Boolean state) {
		// Stores the new connection state. On a disconnect, updateState resets the display; on a
		// connect it leaves the display as it is.
		mBLEState = state;
		updateState();
	}

	public boolean isGetData() {
		long interval = 0;
		long currentTimeMillis = System.currentTimeMillis();
		// The sampling rate is read as samples per minute. For example, a rate of 120 gives 60000
		// / 120 = 500 ms between accepted frames. A rate of zero would throw ArithmeticException.
		interval = (60 * 1000) / CrashApplication.getApplication().getSettingConfig().getSmaplingRate();
		// Returns true at most once per interval and moves the timestamp only when it does.
		if (currentTimeMillis - mCurrentMilliSeconds < interval) {
			return false;
		}
		mCurrentMilliSeconds = currentTimeMillis;
		return true;
	}

	public boolean isMakeSound() {
		long cruuent = System.currentTimeMillis();
		// Allows speech at most once every 4000 ms.
		if (cruuent - mSoundMilliSeconds < 4 * 1000) {
			return false;
		}
		mSoundMilliSeconds = cruuent;
		return true;
	}

	/**
	 * Update the switch of the equipment Avoid repeat to set the switch and
	 * show dialog related
	 * 
	 * @param switchInfo
	 * @param unit
	 * @return true if the switch changed and the dialog should be shown
	 */
	private boolean isShowDialog(int switchInfo, String unit) {
		// Returns false without changing currentSwitch when the main panel is hidden or the screen
		// is landscape. The category is then checked again on a later frame.
		if (mFramelayout_main == null || mFramelayout_main.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (getActivity() != null) {
			if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return false;
			}
		}
		// The category is worked out from lcddata, not from the parameters. Position 26 gives 1.
		// Positions 24 or 25, or function "hEF", give 2. Any other position gives 3, and function
		// "NCV" overrides all of these with 4. For example, moving from position 18 (category 3)
		// to 26 (category 1) returns true.
		int newSwitch = 0;
		if (lcddata.switchInfo == 26) {
			newSwitch = 1;
		} else if (lcddata.switchInfo == 24 || lcddata.switchInfo == 25 || "hEF".equalsIgnoreCase(lcddata.stringLcdFunction)) {
			newSwitch = 2;
		} else {
			newSwitch = 3;
		}

		if ("NCV".equalsIgnoreCase(lcddata.stringLcdFunction)) {
			newSwitch = 4;
		}

		// True the first time any category is seen and on every later change; repeated frames in
		// the same category return false.
		if (currentSwitch == 0) {
			currentSwitch = newSwitch;
			return true;
		} else if (currentSwitch != newSwitch) {
			currentSwitch = newSwitch;
			return true;
		}
		return false;
	}

	/**
	 * show the dialog prompt the user
	 */
	private void showDialog() {
		// preset requires the orientation of the screen is portrait mode
		Context act = this.getActivity();
		// The fragment may be detached when this runs.
		if (act == null) return;
		if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return;
		}
		// Stops any speech before the dialog and its sound.
		stopSound();
		if (currentSwitch == 1) {
			GifImageButton gif = new GifImageButton(getActivity());
			gif.setImageResource(R.drawable.gif_c052_a);
			// Any earlier dialog is dismissed first, so at most one of these dialogs is on screen.
			hideDialog();
			alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.main_activity_check)
					.setView(gif)
					.setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			alertDialog.show();
		} else if (currentSwitch == 2) {
			GifImageButton gif = new GifImageButton(getActivity());
			gif.setImageResource(R.drawable.gif_c052_ua);
			hideDialog();
			alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.main_activity_check)
					.setView(gif)
					.setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			alertDialog.show();
		} else if (currentSwitch == 3) {
			GifImageButton gif = new GifImageButton(getActivity());
			gif.setImageResource(R.drawable.gif_c052_o);
			hideDialog();
			alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.main_activity_check)
					.setView(gif)
					.setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			alertDialog.show();
		} else if (currentSwitch == 4) {
			// Category 4 only removes any open dialog and plays no sound.
			hideDialog();
			return;
		}
		// The sound is played after a dialog is shown for categories 1 to 3.
		mp.start();
	}

	private void hideDialog() {
		// The reference is cleared only after a dismissal; a dialog the user already closed keeps
		// its reference until the next call.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	public void onCharacteristicChanged(final byte[] data) {
		// The fragment may be detached when this callback fires.
		if (getActivity() == null) {
			return;
		}

		if (isFuncStop) {
			return;
		}
		// Frames of any other length are ignored before parsing.
		if (data.length != 18)
			return;
		// Parses into the single shared lcddata, so the runnable posted below reads whatever frame
		// was parsed last when it runs.
		lcddata.parseLCDData(data);

		// A frame that arrives inside the sampling interval updates only the flags, needle and
		// buttons; the reading, sound, recording and chart are not touched.
		if (!isGetData()) {
			updateLedFlag(lcddata);
			updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
			updateButton(lcddata.buttonInfo);
			return;
		}

		// While the meter reports hold, only the indicators are refreshed and the displayed number
		// stays frozen.
		if (lcddata.hold == 1) {
			Log.v("debug", "holding");
			updateLedFlag(lcddata);
			updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
			updateButton(lcddata.buttonInfo);
			return;
		}

		if (getActivity() != null) {
			// Screen and list updates are done through runOnUiThread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rxCount++;

					MeterNumber.setText(lcddata.stringLcdNumber);
					tv_function.setText(lcddata.stringLcdFunction);
					tv_unit.setText(lcddata.stringLcdUnit);
					updateLedFlag(lcddata);
					updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);

					updateButton(lcddata.buttonInfo);
					// make sound
					if (isMakeSound()) {
						String unit = DataCenterUtil.getEnglishUnit(lcddata.stringLcdUnit, getActivity());
						makeSound(lcddata.stringLcdNumber + unit);
					}

					// While recording, a trace item is added for every accepted frame that passes
					// its own filters. The raw frame and the on-screen counter skip "0.L"
					// readings.
					if (isFuncRecord) {
						// save to temp array
						addTraceRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);
						if (!"0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
							recordList.add(data);
							recordNum++;

							updateUI();
						}
					}

					if (isFuncAnalysis) {
						// can't draw symbol chart
						if ("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
							// This return leaves the whole runnable. In analysis mode, a "0.L"
							// reading also skips the function tracking, the table row and the
							// dialog check below.
							return;
						}

						// clear tables
						if (!lcddata.stringLcdFunction.equals(last_stringLcdFunction)) {
							updateCharSettings(lcddata);
							recordItemsList.clear();
							table.clear();
							series.clear();
						}

						// addY is read later by updateChart when the handler processes message 1.
						addY = lcddata.interLcdNumber;
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}

					// Updated on every accepted frame that reaches here, whether analysis is on or
					// off.
					last_stringLcdFunction = lcddata.stringLcdFunction;

					// save the original data
					addRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);
					if (isShowDialog(lcddata.switchInfo, lcddata.stringLcdUnit)) {
						showDialog();
					}
				}
			});

		}
	}

	/**
	 * initialize the TTS
	 */
	private void initSound() {
		// Shuts down any earlier engine before creating a new one.
		if (mSpeech != null) {
			mSpeech.stop();
			mSpeech.shutdown();
			mSpeech = null;
		}
		mSpeech = new TextToSpeech(getActivity(), new TTSListener());
		// The device language code is stored; makeSound speaks only when it is "en".
		curLocale = getResources().getConfiguration().locale.getLanguage();
		mSpeech.setLanguage(Locale.ENGLISH);
	}

	/**
	 * make Sound
	 */
	private void makeSound(final String world) {
		// Speaks only when the sound setting is on and the device language is English. QUEUE_FLUSH
		// drops any speech still queued.
		if (CrashApplication.getApplication().getSettingConfig().getSoundSwitch()) {
			if (curLocale.equals("en")) {
				try {
					mSpeech.setLanguage(Locale.ENGLISH);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mSpeech.speak(world, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}

	/**
	 * stop Sound
	 */
	private void stopSound() {
		if (mSpeech != null) {
			if (mSpeech.isSpeaking()) {
				mSpeech.stop();
			}
		}
	}

	// Update chart
	private void updateChart() {
		// A reading that arrives while the chart is being touched is dropped, not saved for later.
		if (chartBeingTouched) {
			return;
		}
		addX = 0;
		addY = addY;

		// The series is taken out of the dataset while it is rebuilt and added back at the end.
		mDataset.removeSeries(series);
		int length = series.getItemCount();

		// Once there are ten or more points, the X axis scrolls to show the last ten. With 12
		// points the axis runs from 4 to 14, and the new point goes at x = 12.
		if (length >= (10)) {
			setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT, yMin, yMax, Color.WHITE, Color.WHITE);

		}

		// Rebuilding keeps only the first 9999 points. At the cap, the last old point is replaced
		// by the new one at x = 9999, while the X window is still worked out from the uncapped
		// count.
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

		// New points always go at the next integer X, so X counts readings rather than time.
		addX = length;

		series.add(addX, addY);
		mDataset.addSeries(series);

		int length2 = renderer.getSeriesRendererCount();
		// Turns on value labels, with their X values, for every series renderer.
		for (int i = 0; i < length2; i++) {
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
			seriesRenderer.setDisplayChartValues(true);
			seriesRenderer.setChartValuesTextSize(30);
			seriesRenderer.setChartValuesTextColor(Color.WHITE);
			seriesRenderer.setChartValuesWithXValue(true);
		}
		chart.invalidate();

	}

	// 创建曲线渲染器
	protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
		// Builds a renderer with one series renderer, matching the single series added in
		// initView.
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(color);
		r.setPointStyle(style);
		r.setFillPoints(fill);
		r.setLineWidth(3);
		renderer.addSeriesRenderer(r);
		return renderer;
	}

	// 设置坐标参数
	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, double xMin, double xMax, double yMin, double yMax,
			int axesColor, int labelsColor) {

		// Sets the axis range and styling. Colors are fixed to white here, and the X and Y titles
		// end up empty.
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
		// Zoom stays enabled; the touch listener pauses chart updates during gestures.
		renderer.setZoomEnabled(true);
		renderer.setDisplayValues(true);
	}

	public void updateUI() {
		// Shows the count of buffered frames while recording. Turning recording off resets the
		// count to zero and hides it.
		if (isFuncRecord) {
			MeterRxCount.setVisibility(view.VISIBLE);
			MeterRxCount.setText("" + recordNum);
		} else {
			recordNum = 0;
			MeterRxCount.setVisibility(view.INVISIBLE);
		}
	}

	/**
	 * Update LCD display information
	 * 
	 * @param lcdData
	 */
	public void updateLedFlag(final LCDSegment lcdData) {

		// Each flag from the meter is shown when it is 1 and hidden for any other value.
		if (lcdData.max == 1) {
			mTvMax.setVisibility(view.VISIBLE);
		} else {
			mTvMax.setVisibility(view.INVISIBLE);
		}
		if (lcdData.min == 1) {
			mTvMin.setVisibility(view.VISIBLE);

		} else {
			mTvMin.setVisibility(view.INVISIBLE);
		}

		if (lcdData.hold == 1) {
			mTvH.setVisibility(view.VISIBLE);

		} else {
			mTvH.setVisibility(view.INVISIBLE);
		}
		if (lcdData.low_battery == 1) {
			mIvLowPower.setVisibility(view.VISIBLE);

		} else {
			mIvLowPower.setVisibility(view.INVISIBLE);
		}
	}

	/**
	 * Needle angle in degrees, set by updateSwitch and read when message 2 is handled; -90 matches
	 * position 0.
	 */
	private float degree = -90;
	/**
	 * A Handler made with no Looper argument is bound to the Looper of the thread that creates the
	 * fragment. Messages 1, 2 and 3 redraw the chart, turn the needle and reset the buttons, in
	 * the order they were sent.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				updateChart();
				super.handleMessage(msg);
				break;
			case 2:
				// Both angles are the same, so the needle jumps to the angle and stays there
				// because of setFillAfter. The pivot is at half the width and 90 percent of the
				// height of the image.
				RotateAnimation animation = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF,
						(float) 0.9);
				animation.setDuration(1000);
				animation.setFillAfter(true);
				needleView.startAnimation(animation);
				break;
			case 3:
				updateButtonToStart();
				break;
			default:
				break;
			}

		}
	};

	public void updateSwitch(int switchInfo, String unit) {

		// Maps a switch position to a needle angle. For example, position 18 gives 30 degrees.
		// Unknown positions return without sending a message, so the needle stays where it was.
		switch (switchInfo) {
		case 1:
			degree = -50;
			break;
		case 3:
			degree = -70;
			break;
		case 7:
			degree = 10;
			break;
		case 15:
			degree = -30;
			break;
		case 18:
			degree = 30;
			break;
		case 19:
			degree = -10;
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
		case 0:
			degree = -90;
			break;
		default:
			return;

		}
		Message message = new Message();
		message.what = 2;
		handler.sendMessage(message);
	}

	public void updateButton(int buttonInfo) {
		// Shows the pressed image for the reported button; code 11 changes nothing.
		switch (buttonInfo) {
		case 2:
			mRange.setImageResource(R.drawable.main_activity_rangec052_toggle);
			break;
		case 7:
			mFunc.setImageResource(R.drawable.main_activity_funcc052_toggle);
			break;
		case 8:
			mSun.setImageResource(R.drawable.main_activity_sunc052_toggle);
			break;
		case 4:
			mRelc.setImageResource(R.drawable.main_activity_relc052_toggle);
			break;
		case 11:
			break;
		case 16:
			mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052_toggle);
			break;
		default:
			break;

		}
		// The reset queued here restores every normal image once the handler runs it, so the
		// pressed image lasts only until then.
		Message message = new Message();
		message.what = 3;
		handler.sendMessage(message);

	}

	public void updateButtonToStart() {
		mFunc.setImageResource(R.drawable.main_activity_funcc052);
		mBluetooth.setImageResource(R.drawable.main_activity_bluetoothc052);
		mRange.setImageResource(R.drawable.main_activity_rangec052);
		mRelc.setImageResource(R.drawable.main_activity_relc052);
		mSun.setImageResource(R.drawable.main_activity_sunc052);
		mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052);
	}

	public String getCurrentTime() {
		// The result is used as the base name of saved recordings, in
		// year-month-day-hour:minute:second form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return sdf.format(curDate);
	}

	private class TTSListener implements TextToSpeech.OnInitListener {

		@Override
		public void onInit(int status) {
			// After a successful start, warns when the device language is not English, since
			// makeSound then stays silent.
			if (status == TextToSpeech.SUCCESS) {
				if (!curLocale.equals("en")) {
					Toast.makeText(getActivity(), "sound system is not support language ", Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	private int SetLanguage(String language) {
		// Maps a Locale constant name to the matching Locale. It returns the engine's setLanguage
		// result, or 0 for a name it does not know.
		if (language.equals("CANADA")) {
			return mSpeech.setLanguage(Locale.CANADA);
		} else if (language.equals("CANADA_FRENCH")) {
			return mSpeech.setLanguage(Locale.CANADA_FRENCH);
		} else if (language.equals("CHINA")) {
			return mSpeech.setLanguage(Locale.CHINA);
		} else if (language.equals("CHINESE")) {
			return mSpeech.setLanguage(Locale.CHINESE);
		} else if (language.equals("ENGLISH")) {
			return mSpeech.setLanguage(Locale.ENGLISH);
		} else if (language.equals("FRANCE")) {
			return mSpeech.setLanguage(Locale.FRANCE);
		} else if (language.equals("FRENCH")) {
			return mSpeech.setLanguage(Locale.FRENCH);
		} else if (language.equals("GERMAN")) {
			return mSpeech.setLanguage(Locale.GERMAN);
		} else if (language.equals("GERMANY")) {
			return mSpeech.setLanguage(Locale.GERMANY);
		} else if (language.equals("ITALIAN")) {
			return mSpeech.setLanguage(Locale.ITALIAN);
		} else if (language.equals("ITALY")) {
			return mSpeech.setLanguage(Locale.ITALY);
		} else if (language.equals("JAPAN")) {
			return mSpeech.setLanguage(Locale.JAPAN);
		} else if (language.equals("JAPANESE")) {
			return mSpeech.setLanguage(Locale.JAPANESE);
		} else if (language.equals("KOREA")) {
			return mSpeech.setLanguage(Locale.KOREA);
		} else if (language.equals("KOREAN")) {
			return mSpeech.setLanguage(Locale.KOREAN);
		} else if (language.equals("PRC")) {
			return mSpeech.setLanguage(Locale.PRC);
		} else if (language.equals("ROOT")) {
			return mSpeech.setLanguage(Locale.ROOT);
		} else if (language.equals("SIMPLIFIED_CHINESE")) {
			return mSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
		} else if (language.equals("TAIWAN")) {
			return mSpeech.setLanguage(Locale.TAIWAN);
		} else if (language.equals("TRADITIONAL_CHINESE")) {
			return mSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
		} else if (language.equals("UK")) {
			return mSpeech.setLanguage(Locale.UK);
		} else if (language.equals("US")) {
			return mSpeech.setLanguage(Locale.US);
		}

		return 0;
	}

	private void updateCharSettings(LCDSegment lcddata) {
		// Gives each known function a preset symmetric Y range; an unknown function keeps the
		// previous range.
		if (lcddata.stringLcdFunction.equals("AC Voltage")) {
			yMin = -600;
			yMax = 600;
		} else if (lcddata.stringLcdFunction.equals("DC Voltage")) {
			yMin = -600;
			yMax = 600;
		} else if (lcddata.stringLcdFunction.equals("DC Current")) {
			yMin = -600;
			yMax = 600;
		} else if (lcddata.stringLcdFunction.equals("AC Current")) {
			yMin = -600;
			yMax = 600;
		} else if (lcddata.stringLcdFunction.equals("Resistance")) {
			yMin = -60;
			yMax = 60;
		} else if (lcddata.stringLcdFunction.equals("Capacitance")) {
			yMin = -100;
			yMax = 100;
		} else if (lcddata.stringLcdFunction.equals("Frequency")) {
			yMin = -100;
			yMax = 100;
		} else if (lcddata.stringLcdFunction.equals("Duty Cycle")) {
			yMin = -100;
			yMax = 100;
		} else if (lcddata.stringLcdFunction.equals("Temperature")) {
			yMin = -200;
			yMax = 200;
		}

		// 当前值超出范围时，按当前值的两倍重新设置坐标
		if (Math.abs(lcddata.interLcdNumber) > yMax) {
			yMax = (int) (Math.abs(lcddata.interLcdNumber) * 2.0 + 0.5);
			yMin = -yMax;
		}

		// Also resets the X axis to 0 to 10 and drops the plotted points, so plotting starts again
		// for the new function.
		setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
		series.clear();
	}

	public void OnReadRemoteRssi(final int rssi) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Dismisses any open dialog along with the view.
		super.onDestroyView();
		hideDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the speech engine and the media player; both are created again by onCreateView
		// if it runs.
		if (mSpeech != null) {
			mSpeech.shutdown();
			mSpeech = null;
		}
		if (mp != null) {
			mp.release();
			mp = null;
		}

	}

	/**
	 * Queues message 2 so the needle is set again to the current angle.
	 */
	private class NeedleTask extends TimerTask {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_fragment_analysis:
			// Turning analysis off shows the meter panel. Turning it on first clears the table,
			// its list and the plot, then shows the chart panel.
			if (isFuncAnalysis == true) {
				isFuncAnalysis = false;
				ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_normal);
				mFramelayout_main.setVisibility(View.VISIBLE);
				mFramelayout_chart.setVisibility(View.GONE);
			} else {
				recordItemsList.clear();
				table.clear();
				series.clear();

				isFuncAnalysis = true;
				ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_toggle);
				mFramelayout_main.setVisibility(View.GONE);
				mFramelayout_chart.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.main_fragment_record:
			// Stopping a recording updates the counter, then saves the buffered trace items.
			// Starting one only changes the button and shows the counter.
			if (isFuncRecord == true) {

				isFuncRecord = false;
				ibRecord.setImageResource(R.drawable.main_activity_record);
				updateUI();

				// save to file and clear temp array
				if (recordList.size() == 0) {
					// With no recorded frames, nothing is saved and the trace list is dropped.
					traceRecordItemsList.clear();
					return;
				}
				// The save time gives both the file name and the confirmation text.
				String time = getCurrentTime();
				String name = time + ".xlsx";
				long saved;
				try {
					// The function currently shown is stored as the record's gear.
					saved = saveToDB(name, DEVICE_ID, lcddata.stringLcdFunction);

				} catch (Exception e) {
					// On failure the user is told, the buffers are cleared and no confirmation is
					// shown.
					e.printStackTrace();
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

				// alert dialog
				new AlertDialog.Builder(getActivity())
						.setTitle("")
						.setMessage(getString(R.string.main_activity_file_save) + time)
						.setPositiveButton(getString(R.string.main_activity_cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).setNegativeButton(getString(R.string.main_activity_see), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(getActivity(), FileManageActivity.class);
								startActivity(intent);
							}
						}).show();

			} else {
				isFuncRecord = true;
				ibRecord.setImageResource(R.drawable.main_activity_record_toggle);
				updateUI();
			}
			break;
		case R.id.main_fragment_stop:
			// While stop is on, onCharacteristicChanged returns before parsing, so the display
			// freezes.
			if (isFuncStop == true) {
				isFuncStop = false;
				ibStop.setImageResource(R.drawable.main_activity_stop);
			} else {
				isFuncStop = true;
				ibStop.setImageResource(R.drawable.main_activity_stop_toggle);
			}
			break;
		default:
			break;
		}

	}

	@Override
		public void onResume() {
			super.onResume();
			// Reads the setting again on every resume, so a change made on another screen applies
			// on return, overriding the choice made in initView.
			boolean isTableMode = new SettingConfig(getActivity()).isTableDisplayMode();
			if (isTableMode) {
				table.setVisibility(View.VISIBLE);
				chart.setVisibility(View.GONE);
			} else {
				table.setVisibility(View.GONE);
				chart.setVisibility(View.VISIBLE);
			}
		}

	private void addRecordItem(String number, String unit, final byte[] rawData) {
		// filter
		if (TextUtils.isEmpty(number)) {
			return;
		}
		if (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) {
			return;
		}
		if (rawData == null) {
			return;
		}
		if (TextUtils.isEmpty(unit)) {
			unit = "N/A";
		}
		long receivedTime = System.currentTimeMillis();
		// Both branches give size + 1, so indexes start at 1.
		int index = recordItemsList.size() == 0 ? 1 : recordItemsList.size() + 1;
		long timeDiff = 0;
		// The very first item gets a gap of 200 ms; later items get the time since the previous
		// record item.
		if (lastReceivedTime == 0) {
			timeDiff = 200;
		} else {
			timeDiff = receivedTime - lastReceivedTime;
		}
		// Only this method moves lastReceivedTime, so the trace items below measure their gap from
		// the previous record item.
		lastReceivedTime = receivedTime;
		MeterRecordItem item = new MeterRecordItem();
		item.receivedTime = receivedTime;
		item.index = index;
		item.number = number;
		item.unit = unit;
		item.data = rawData;
		item.timeDiff = timeDiff;
		item.deviceId = DEVICE_ID;
		recordItemsList.add(item);
		table.addRecord(item);
	}

	/**
	 * Uses the same filters as addRecordItem but builds the buffer that is saved when recording
	 * stops. It is called before addRecordItem for the same frame, so its gap is measured from the
	 * previous frame's record item.
	 */
	private void addTraceRecordItem(String number, String unit, final byte[] rawData) {
		// filter
		if (TextUtils.isEmpty(number)) {
			return;
		}
		if (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) {
			return;
		}
		if (rawData == null) {
			return;
		}
		if (TextUtils.isEmpty(unit)) {
			unit = "N/A";
		}
		long receivedTime = System.currentTimeMillis();
		// Numbering restarts at 1 after each save, because the list is cleared.
		int index = traceRecordItemsList.size() + 1;
		long timeDiff = 0;
		if (lastReceivedTime == 0) {
			timeDiff = 200;
		} else {
			timeDiff = receivedTime - lastReceivedTime;
		}
		MeterRecordItem item = new MeterRecordItem();
		item.receivedTime = receivedTime;
		item.index = index;
		item.number = number;
		item.unit = unit;
		item.data = rawData;
		item.timeDiff = timeDiff;
		item.deviceId = DEVICE_ID;
		traceRecordItemsList.add(item);
	}

	private long saveToDB(String fileName, String deviceId, String gear) throws Exception {
		// Returns -1 and writes nothing when there are no trace items. Otherwise items are linked
		// to the record, stored, written to the spreadsheet and only then cleared. On any exception
		// the caller clears the list.
		if (traceRecordItemsList.isEmpty()) {
			return -1;
		}
		long ret = 0;
		long currentTime = System.currentTimeMillis();
		MeterRecord record = new MeterRecord();
		record.fileName = fileName;
		record.saveTime = currentTime;
		record.deviceId = deviceId;
		record.gear = gear;
		// Every item points to the one record built for this save, before they are stored
		// together.
		for (MeterRecordItem item : traceRecordItemsList) {
			item.parent = record;
		}

		// The value from saveRecord is returned as is; the caller checks only for -1.
		ret = MeterRecordCache.newInstance(getActivity()).saveRecord(traceRecordItemsList);

			// save to excel
			ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);
			traceRecordItemsList.clear();
		return ret;
	}

	private void initLoaction() {
	}
	
}
