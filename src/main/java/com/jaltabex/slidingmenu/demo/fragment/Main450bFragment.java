/*
 * Drives a live meter screen fed by 18-byte packets from a Bluetooth callback.
 * onCharacteristicChanged parses each packet into the shared LCDSegment and drops packets that
 * arrive sooner than the sampling interval allows. For each accepted packet it updates the
 * reading, unit, flag labels, needle and button images on the UI thread, can speak the value, and
 * feeds the recording list, the analysis chart and the table. A Handler carries chart redraws
 * (what 1), needle moves (what 2) and button resets (what 3). The record button saves the trace
 * list to the database and an Excel file when recording is switched off.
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
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Serves as click listener for the stop, record and analysis buttons, which onClick tells apart by
 * view id.
 */
public class Main450bFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "Main450bFragment";

	/**
	 * Gates the verbose log written while the meter reports hold.
	 */
	private static final boolean D = true;

	View view;

	private static final String DEVICE_ID = "450b";
	/**
	 * Incremented once for each packet that reaches the UI-update runnable.
	 */
	private int rxCount = 0;

	private TextToSpeech mSpeech = null;
	TextView MeterNumber;
	TextView MeterFunction;
	TextView MeterRxCount;
	private TextView mTvMax, mTvMin, mTvH;
	private TextView mIvLowPower;
	private ImageView mIvBluetooth;
	private TextView tv_unit, tv_function;

	/**
	 * Both timestamps start at construction time, so packets and speech are held back until one
	 * full interval has passed after the fragment is created.
	 */
	long mCurrentMilliSeconds = System.currentTimeMillis();
	long mSoundMilliSeconds = System.currentTimeMillis();
	private String curLocale;
	private Dialog alertDialog = null;

	/**
	 * 0 means no dial category seen yet; isShowDialog sets 1 for the current switch reading "A", 3
	 * for NCV, and 2 for everything else.
	 */
	private int currentSwitch = 0;

	private MediaPlayer mp;

	private ImageButton ibStop;
	private ImageButton ibRecord;
	private ImageButton ibAnalysis;

	private ImageView needleView;

	private FrameLayout mFramelayout_chart, mFramelayout_main;

	private ImageView mFunc, mHold, mHZ;

	Boolean isFuncStop = false;
	Boolean isFuncRecord = false;
	Boolean isFuncAnalysis = false;

	/**
	 * False means disconnected; in that state updateState replaces lcddata with a fresh segment.
	 */
	private Boolean mBLEState = false;

	/**
	 * Filled by parseLCDData on the caller's thread and read later inside the posted runnable, so
	 * the runnable shows whatever the most recent parse left.
	 */
	private LCDSegment lcddata;
	
	private int recordNum;

	/**
	 * Raw packets captured while recording, skipping "0.L" readings; on stop, only its emptiness
	 * is checked.
	 */
	private List<byte[]> recordList = new ArrayList<byte[]>();

	private Timer timer;

	/**
	 * Scratch buffers that updateChart uses to copy the series; their size sets the 9999-point
	 * cap.
	 */
	double[] xv = new double[10000];
	double[] yv = new double[10000];
	private GraphicalView chart;
	private XYMultipleSeriesDataset mDataset;
	private XYSeries series;
	private String title = "";
	private double addX = -1;
	private double addY;
	/**
	 * Compared with each new function string so that a change of function resets the chart range
	 * and clears the chart and table data.
	 */
	private String last_stringLcdFunction = "";
	private XYMultipleSeriesRenderer renderer;
	// 以下都是曲线的样式和属性等等的设置
	private double xMin = 0, xMax = 10, yMin = -200, yMax = 200;

	/**
	 * While true, updateChart returns at once, so points that arrive during a touch never reach
	 * the chart.
	 */
	private boolean chartBeingTouched = false;

	/**
	 * Items for the table, filled from every displayed packet; cleared on a function change or
	 * when analysis mode is switched on.
	 */
	private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();

	/**
	 * Items gathered only while recording; saveToDB persists them and empties the list.
	 */
	private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>();

	/**
	 * Updated only by addRecordItem; both add methods compute timeDiff from it.
	 */
	private long lastReceivedTime = 0;

	private MeterTableView table;

	private boolean showTable = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs after onCreateView, so initView has already used the default showTable; onResume
	 * applies the saved setting again later.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context activity = getActivity();
		SettingConfig config = new SettingConfig(activity);
		showTable = config.isTableDisplayMode();
		
		int orientation = activity.getResources().getConfiguration().orientation;
	    //画面横向
    	if(orientation == Configuration.ORIENTATION_LANDSCAPE){
    		isFuncAnalysis = true;
    	}
	}

	/**
	 * initView must run before initSource, because updateState writes to the text views that
	 * initView looks up.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.main450b_activity, null);
		initView();
		initLoaction();
		initSource();
		initSound();
		return view;
	}

	/**
	 * Releases any earlier player first, so a recreated view does not leave the old one allocated.
	 */
	private void initSource() {
		if (mp != null) {
			mp.release();
		}
		mp = MediaPlayer.create(getActivity(), R.raw.ding);
		updateState();
	}

	/**
	 * Only when disconnected: installs a blank LCDSegment, shows its default strings and moves the
	 * needle to -90 through switch code 0. When connected, the last reading stays on screen.
	 */
	private void updateState() {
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
	 * Shows OFF with an empty number and unit and parks the needle, while leaving the flags of the
	 * current lcddata in place.
	 */
	private void initDisconnectState() {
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
		Typeface typeFace = FontManager.getFont(getActivity(),
				"font/DigifaceRegular.ttf");
		MeterNumber.setTypeface(typeFace);
		MeterRxCount = (TextView) view.findViewById(R.id.textRxCount1);

		ibStop = (ImageButton) view.findViewById(R.id.main_fragment_stop);
		ibStop.setOnClickListener(this);
		ibRecord = (ImageButton) view.findViewById(R.id.main_fragment_record);
		ibRecord.setOnClickListener(this);
		ibAnalysis = (ImageButton) view
				.findViewById(R.id.main_fragment_analysis);
		ibAnalysis.setOnClickListener(this);

		needleView = (ImageView) view.findViewById(R.id.iv_arrows);

		mFunc = (ImageView) view.findViewById(R.id.iv_mainactivity_func);
		mHold = (ImageView) view.findViewById(R.id.iv_mainactivity_hold);
		mHZ = (ImageView) view.findViewById(R.id.iv_mainactivity_sun);

		tv_unit = (TextView) view.findViewById(R.id.tv_unit);
		tv_function = (TextView) view.findViewById(R.id.tv_state_hint);

		mFramelayout_main = (FrameLayout) view
				.findViewById(R.id.framelayout_main);
		mFramelayout_chart = (FrameLayout) view
				.findViewById(R.id.framelayout_chart);
		LinearLayout ll_chart = (LinearLayout) view.findViewById(R.id.ll_chart);
		// One series paired with the single series renderer from buildRenderer, so the loops over
		// renderer counts cover index 0 only.
		series = new XYSeries(title);
		mDataset = new XYMultipleSeriesDataset();
		mDataset.addSeries(series);
		int color = Color.GREEN;
		PointStyle style = PointStyle.CIRCLE;
		renderer = buildRenderer(color, style, true);
		// 设置好下面的属性
		renderer.setBackgroundColor(Color.parseColor("#303030"));
		renderer.setApplyBackgroundColor(true);
		// Alpha 0 makes the margin area fully transparent.
		renderer.setMarginsColor(Color.argb(0, 0xF3, 0xF3, 0xF3));
		renderer.setChartTitleTextSize(30);// 这里是设置标题文字的大小
		renderer.setAxisTitleTextSize(25);// 这里是设置坐标轴文字大小
		renderer.setLegendTextSize(60);
		int[] margins = { 50, 50, 50, 30 };// 上左下右
		renderer.setMargins(margins);
		renderer.setXLabelsColor(Color.WHITE);
		renderer.setYLabelsColor(0, Color.WHITE);
		renderer.setLabelsTextSize(20);// 这里是设置坐标轴标签文字大小
		// Starting view is x 0 to 10 and y -200 to 200, until updateCharSettings or updateChart
		// changes it.
		setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE,
				Color.WHITE);
		renderer.setXAxisOffsetFromBottom(0.5f);

		chart = ChartFactory.getLineChartView(getActivity(), mDataset,
				renderer);
		
		// Returns false so the chart still receives the events for panning, zooming and clicks.
		chart.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					chartBeingTouched = true;
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					chartBeingTouched = false;
				}
				return false;
			}
		});

		// Clicking must be enabled for getCurrentSeriesAndPoint to find a point; the buffer is the
		// hit tolerance around each point.
		renderer.setClickEnabled(true);
		renderer.setSelectableBuffer(30);
		chart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SeriesSelection selection = chart.getCurrentSeriesAndPoint();
				if (selection == null) {
					// With no point hit, the touch position is converted to chart coordinates and
					// X is rounded to a whole index (4.6 becomes 5), then every series renderer
					// gets that value.
					double[] screenPoint = chart.toRealPoint(0);
					Log.d(TAG, "no selection found! real point: "
							+ screenPoint[0] + ", " + screenPoint[1]);
					int highlightValue = (int) Math.round(screenPoint[0]);
					int numSeries = renderer.getSeriesRendererCount();
					for (int i = 0; i < numSeries; i++) {
						XYSeriesRenderer seriesRendere = (XYSeriesRenderer) renderer
								.getSeriesRendererAt(i);
						seriesRendere.setCurrentTouchXValue(highlightValue);
					}
				} else {
					Log.d(TAG, "selection series index: "
							+ selection.getSeriesIndex());
					Log.d(TAG,
							"selection point index: "
									+ selection.getPointIndex());
					Log.e(TAG, "XXXX: " + selection.getXValue());
					int numSeries = renderer.getSeriesRendererCount();
					int selectedSeriesIndex = selection.getSeriesIndex();
					// Highlights only when the reported series index has a matching renderer.
					if (selectedSeriesIndex >= 0
							&& selectedSeriesIndex < numSeries) {
						XYSeriesRenderer seriesRendere = (XYSeriesRenderer) renderer
								.getSeriesRendererAt(selectedSeriesIndex);
						seriesRendere.setCurrentTouchXValue(selection
								.getXValue());
					}
				}
			}
		});
		ll_chart.addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		table = new MeterTableView(getActivity());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// The table gets 14 dp side margins, converted to pixels for this screen.
		params.leftMargin = (int) MeterTableView.convertDpToPixel(14, getActivity());
		params.rightMargin = params.leftMargin;
		ll_chart.addView(table, params);

		// Only one of chart and table is visible at a time; both share ll_chart.
		if (showTable) {
			chart.setVisibility(View.GONE);
		} else {
			table.setVisibility(View.GONE);
		}
	}

	public void onStateChanged(Boolean mBLEState) {
		this.mBLEState = mBLEState;
		updateState();
	}

	/**
	 * Lets a packet through at most once per 60000 / samplingRate ms; a rate of 120 gives 500 ms.
	 * The timestamp moves only when the method returns true. The division is integral, so a rate
	 * of zero throws ArithmeticException.
	 */
	public boolean isGetData() {
		boolean isActive = false;
		long receivedMilliSeconds = System.currentTimeMillis();
		long diff = (60 * 1000)
				/ CrashApplication.getApplication().getSettingConfig()
						.getSmaplingRate();
		if (receivedMilliSeconds - mCurrentMilliSeconds < diff) {
			isActive = false;
		} else {
			isActive = true;
			mCurrentMilliSeconds = receivedMilliSeconds;
		}
		return isActive;
	}

	/**
	 * Same gate with a fixed 4000 ms, so the value is spoken at most once every four seconds.
	 */
	public boolean isMakeSound() {
		boolean isActive = false;
		long receivedMilliSeconds = System.currentTimeMillis();
		if (receivedMilliSeconds - mSoundMilliSeconds < 4000) {
			isActive = false;
		} else {
			isActive = true;
			mSoundMilliSeconds = receivedMilliSeconds;
		}
		return isActive;
	}

	/**
	 * True only when the main panel is visible, the screen is portrait, and the dial category
	 * differs from currentSwitch. For example, code 22 with unit "A" gives 1, and an NCV function
	 * then overrides it to 3. In landscape it returns before updating currentSwitch, so the first
	 * portrait packet compares against the older category.
	 */
	private boolean isShowDialog(int switchInfo, String strLcdUnit) {
		if (mFramelayout_main != null
				&& mFramelayout_main.getVisibility() == View.VISIBLE) {

			FragmentActivity activity = this.getActivity();
			if (activity != null) {
				int orientation = getActivity().getResources().getConfiguration().orientation;
	            //画面横向
	        	if(orientation == Configuration.ORIENTATION_LANDSCAPE){
	        		return false;
	        	}
			}
			
			int switchType = 2;
			if (22 == switchInfo && strLcdUnit.equals("A")) {
				switchType = 1;
			}

			if ("NCV".equalsIgnoreCase(lcddata.stringLcdFunction)) {
				switchType = 3;
			}

			if (currentSwitch == 0) {
				currentSwitch = switchType;
				return true;
			}

			if (currentSwitch != switchType) {
				currentSwitch = switchType;
				return true;
			}
		}
		return false;
	}

	/**
	 * Dialogs 1 and 2 show an animated hint and then play the chime. Category 3 only closes an
	 * open dialog and returns before mp.start. Speech is stopped first so it does not overlap the
	 * chime.
	 */
	private void showDialog() {
		Context activity = getActivity();
		if (activity == null) {
			return;
		}
		int orientation = activity.getResources().getConfiguration().orientation;
        //画面横向
    	if(orientation == Configuration.ORIENTATION_LANDSCAPE){
    		return;
    	}
		stopSound();
		if (currentSwitch == 1) {
			GifImageButton view = new GifImageButton(getActivity());
			view.setImageResource(R.drawable.gif_450_a);
			// Dismisses the previous dialog before assigning a new one, so at most one hint dialog
			// is held.
			hideDialog();

			alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.main_activity_check).setView(view)
					.setPositiveButton(R.string.main_activity_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			alertDialog.show();

		} else if (currentSwitch == 2) {
			GifImageButton view = new GifImageButton(getActivity());
			view.setImageResource(R.drawable.gif_450_o);
			hideDialog();
			alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.main_activity_check).setView(view)
					.setPositiveButton(R.string.main_activity_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			alertDialog.show();
		} else if(currentSwitch == 3){
			hideDialog();
			return;
		}

		mp.start();
	}

	private void hideDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * Packets of any length other than 18 bytes, and every packet while stop is active, are
	 * ignored before parsing. Throttled packets and hold readings still refresh flags, needle and
	 * buttons from the calling thread, but skip the number, speech, recording, chart and table.
	 */
	public void onCharacteristicChanged(final byte[] data) {
		if (getActivity() == null) {
			return;
		}
		if (isFuncStop) {
			return;
		}
		if (data.length == 18) {
			lcddata.parseLCDData(data);
			if (!isGetData()) {
				updateLedFlag(lcddata);
				updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
				updateButton(lcddata.buttonInfo);
				return;
			}
			if (lcddata.hold == 1) {
				if(D)Log.v("debug", "holding");
				updateLedFlag(lcddata);
				updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
				updateButton(lcddata.buttonInfo);
				return;
			}
			if (getActivity() != null) {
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

						if (isMakeSound()) {
							String unit = lcddata.stringLcdUnit;
							unit = DataCenterUtil.getEnglishUnit(unit,getActivity());
							makeSound(lcddata.stringLcdNumber + unit);
						}

						// The trace item is added for every reading that passes
						// addTraceRecordItem's checks, including "0.L". recordList and recordNum
						// skip "0.L", so readings 1.2, 0.L, 1.3 give three trace items and a count
						// of 2.
						if (isFuncRecord) {
							addTraceRecordItem(lcddata.stringLcdNumber,
									lcddata.stringLcdUnit, data);
							if (!"0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
								recordList.add(data);
								recordNum += 1;
								updateUI();
							}

						}

						// A "0.L" reading in analysis mode returns from the runnable, which also
						// skips the function bookkeeping, the table item and the dialog check for
						// that packet.
						if (isFuncAnalysis) {
							if ("0.L"
									.equalsIgnoreCase(lcddata.stringLcdNumber)) {
								return;
							}
							if (!lcddata.stringLcdFunction
									.equals(last_stringLcdFunction)) {
								updateCharSettings(lcddata);
								recordItemsList.clear();
								table.clear();
								series.clear();
							}
							// Stored in the field and picked up when the handler processes what 1;
							// a later packet can overwrite it first.
							addY = lcddata.interLcdNumber;

							Message m = new Message();
							m.what = 1;
							handler.sendMessage(m);
						}
						last_stringLcdFunction = lcddata.stringLcdFunction;

						// Runs whether or not analysis mode is on, so the table keeps filling in
						// the background.
						addRecordItem(lcddata.stringLcdNumber,
								lcddata.stringLcdUnit, data);

						if (isShowDialog(lcddata.switchInfo, lcddata.stringLcdUnit)) {
							showDialog();
						}
					}
				});
			}
		}
	}

	/**
	 * Shuts down any earlier engine before creating a new one. The device language is captured
	 * once here and later decides whether speech happens at all.
	 */
	private void initSound() {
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
	 * Speaks only when sound is enabled in settings and the device language is "en"; QUEUE_FLUSH
	 * drops any utterance still pending.
	 */
	private void makeSound(String makeString) {
		boolean isPlaySounds = CrashApplication.getApplication()
				.getSettingConfig().getSoundSwitch();
		if (isPlaySounds && curLocale.equals("en")) {
			try {
				mSpeech.setLanguage(Locale.ENGLISH);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSpeech.speak(makeString, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	private void stopSound() {
		if (mSpeech != null && mSpeech.isSpeaking()) {
			mSpeech.stop();
		}
	}

	/**
	 * Once the engine reports success, shows a toast when the device language is not "en", because
	 * makeSound then stays silent.
	 */
	private class TTSListener implements TextToSpeech.OnInitListener {

		@Override
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {
				if (!curLocale.equals("en")) {
					Toast.makeText(getActivity(),
							"sound system is not support language ",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Message codes: 1 redraws the chart, 2 moves the needle, 3 restores the normal button images.
	 */
	@SuppressWarnings("deprecation")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				updateChart();
				super.handleMessage(msg);
				break;
			case 2:
				// Start and end angles are equal, so the needle jumps to degree and setFillAfter
				// keeps it there. The pivot is at half the width and 90% of the height. degree is
				// read when the message is handled, not when it is sent.
				RotateAnimation rotateAnimation = new RotateAnimation(degree,
						degree, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
						RotateAnimation.RELATIVE_TO_SELF, 0.9f);
				rotateAnimation.setDuration(1000);
				rotateAnimation.setFillAfter(true);
				needleView.startAnimation(rotateAnimation);
				break;
			case 3:
				updateButtonToStart();
				break;
			}
		};
	};

	/**
	 * Posts a needle refresh with the current degree when run.
	 */
	private class NeedleTask extends TimerTask {

		@Override
		public void run() {
			Message m = new Message();
			m.what = 2;
			handler.sendMessage(m);
		}
	}

	/**
	 * Rebuilds the series with the new point at x equal to the old count. From 10 points on, the x
	 * window is shifted so that 2 blank units stay to the right: with 15 points it spans 7 to 17
	 * and the new point sits at 15. The series is removed from the dataset while it is rebuilt and
	 * then added back.
	 */
	private void updateChart() {

		if (chartBeingTouched) {
			return;
		}

		addX = 0;
		addY = addY;

		mDataset.removeSeries(series);
		int length = series.getItemCount();
		if (length >= 10) {
			setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length
					+ REVERSE_POINTS_COUNT, yMin, yMax, Color.WHITE, Color.WHITE);
		}
		// Only the first 9999 points are copied back, so once the cap is reached each new point
		// replaces the one at x 9999 and the older points stay.
		if (length > 9999) {
			length = 9999;
		}
		for (int k = 0; k < length; k++) {
			xv[k] = series.getX(k);
			yv[k] = series.getY(k);
		}
		series.clear();
		for (int k = 0; k < length; k++) {
			series.add(xv[k], yv[k]);
		}
		addX = length;
		series.add(addX, addY);
		mDataset.addSeries(series);
		int size = renderer.getSeriesRendererCount();

		// Value labels, with their X values, are applied to the renderer on every redraw.
		for (int i = 0; i < size; i++) {
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer
					.getSeriesRendererAt(i);
			seriesRenderer.setDisplayChartValues(true);
			seriesRenderer.setChartValuesTextSize(30);
			seriesRenderer.setChartValuesTextColor(Color.WHITE);
			seriesRenderer.setChartValuesWithXValue(true);
		}

		chart.invalidate();

	}

	/**
	 * Returns a multi-series renderer holding one series renderer with line width 3.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color,
			PointStyle style, boolean fill) {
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
	 * Applies the given axis ranges. Axis, label and grid colors are set to white, axis titles are
	 * cleared and the legend is hidden, whatever the color and title arguments are.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String xTitle, String yTitle, double xMin, double xMax,
			double yMin, double yMax, int axesColor, int labelsColor) {
		// 有关对XYMultipleSeriesRenderer的比较全面的设置可以参考api文档中的
		// XYMultipleSeriesRenderer类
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
		renderer.setXLabels(1);
		renderer.setYLabels(1);
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setPointSize(1);
		renderer.setShowLegend(false);

		
		renderer.setZoomEnabled(true);
		renderer.setDisplayValues(true);
	}

	/**
	 * Shows the count while recording; when recording is off, recordNum is reset to 0 and the
	 * counter is hidden.
	 */
	public void updateUI() {
		if (isFuncRecord) {
			MeterRxCount.setVisibility(view.VISIBLE);
			MeterRxCount.setText(recordNum + "");
		} else {
			recordNum = 0;
			MeterRxCount.setVisibility(view.INVISIBLE);
		}
	}

	/**
	 * Each flag equal to 1 shows its label; any other value hides it with INVISIBLE, which keeps
	 * the layout space.
	 */
	public void updateLedFlag(LCDSegment lcddata) {
		if (lcddata.max == 1) {
			mTvMax.setVisibility(view.VISIBLE);
		} else {
			mTvMax.setVisibility(view.INVISIBLE);
		}
		if (lcddata.min == 1) {
			mTvMin.setVisibility(view.VISIBLE);
		} else {
			mTvMin.setVisibility(view.INVISIBLE);
		}
		if (lcddata.hold == 1) {
			mTvH.setVisibility(view.VISIBLE);
		} else {
			mTvH.setVisibility(view.INVISIBLE);
		}
		if (lcddata.low_battery == 1) {
			mIvLowPower.setVisibility(view.VISIBLE);
		} else {
			mIvLowPower.setVisibility(view.INVISIBLE);
		}
	}

	private float degree = -90;

	@SuppressWarnings("deprecation")
	public void updateSwitch(int switchInfo, String strLcdUnit) {

		switch (switchInfo) {
		case 0:
			degree = -90;
			break;
		case 8:
			degree = -10;
			break;
		case 24:
			degree = -30;
			break;
		case 15:
			degree = -50;
			break;
		case 16:
			degree = 30;
			break;
		case 21:
			degree = -70;
			break;
		case 17:
			degree = 10;
			break;
		case 22:
			if (strLcdUnit.equals("uA")) {
				degree = 50;
			}
			if (strLcdUnit.equals("mA")) {
				degree = 70;
			}
			if (strLcdUnit.equals("A")) {
				degree = 90;
			}
			break;
		default:
			return;
		}
		Message m = new Message();
		m.what = 2;
		handler.sendMessage(m);
	}

	/**
	 * Codes 7, 8, 13 and 14 set a pressed image. The reset message posted at the end is handled
	 * afterwards, so the pressed image shows only until the handler runs, and every call restores
	 * all three images.
	 */
	public void updateButton(int buttonInfo) {
		switch (buttonInfo) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			break;
		case 7:
			mFunc.setImageResource(R.drawable.main_activity_func_toogle);
			break;
		case 8:
			mHold.setImageResource(R.drawable.main_activity_hold450_toggle);
			break;
		case 9:
		case 10:
		case 11:
		case 12:
			break;
		case 13:
		case 14:
			mHZ.setImageResource(R.drawable.main_activity_suntoggle450);
			break;
		case 15:
			break;
		}
		Message m = new Message();
		m.what = 3;
		handler.sendMessage(m);
	}

	public void updateButtonToStart() {
		mFunc.setImageResource(R.drawable.main_activity_func);
		mHold.setImageResource(R.drawable.main_activity_hold450);
		mHZ.setImageResource(R.drawable.main_activity_sun450);
	}

	/**
	 * Returns the current time in the pattern yyyy-MM-dd-HH:mm:ss, which onClick uses as the file
	 * name stem.
	 */
	public String getCurrentTime() {

		long sysTime = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd-HH:mm:ss");
		return sdf.format(new Date(sysTime));
	}

	/**
	 * Picks a symmetric y range by function name and keeps the previous range for unlisted names.
	 * If the value exceeds it, the range widens to about twice the value: 750 on AC Voltage gives
	 * yMax (int)(1500.5) = 1500 and yMin -1500. The x range goes back to 0 to 10 and the series is
	 * emptied.
	 */
	private void updateCharSettings(LCDSegment lcddata) {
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
			yMin = -10;
			yMax = 10;
		} else if (lcddata.stringLcdFunction.equals("Duty Cycle")) {
			yMin = -99;
			yMax = 99;
		} else if (lcddata.stringLcdFunction.equals("Temperature")) {
			yMin = -200;
			yMax = 200;
		}

		if (Math.abs(lcddata.interLcdNumber) > yMax) {
			yMax = (int) (Math.abs(lcddata.interLcdNumber) * 2 + 0.5);
			yMin = -yMax;
		}

		setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax,
				Color.WHITE, Color.WHITE);
		series.clear();
	}

	/**
	 * Posts an empty runnable, so the rssi value has no effect on the screen.
	 */
	public void OnReadRemoteRssi(final int rssi) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

			}
		});
	}

	/**
	 * Closes the hint dialog so that it does not outlive the fragment's view.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		hideDialog();
	}

	/**
	 * Frees the speech engine and the media player; both were created in onCreateView.
	 */
	public void onDestroy() {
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

	/**
	 * Turning analysis on clears the table, its item list and the series, so the chart starts
	 * empty. Turning it off keeps the data but hides the chart panel.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_fragment_analysis:
			if (isFuncAnalysis) {
				isFuncAnalysis = false;
				ibAnalysis
						.setImageResource(R.drawable.main_activity_fenxi_normal);
				mFramelayout_main.setVisibility(View.VISIBLE);
				mFramelayout_chart.setVisibility(View.GONE);
			} else {
				recordItemsList.clear();
				table.clear();
				series.clear();
				isFuncAnalysis = true;
				ibAnalysis
						.setImageResource(R.drawable.main_activity_fenxi_toggle);
				mFramelayout_main.setVisibility(View.GONE);
				mFramelayout_chart.setVisibility(View.VISIBLE);
			}
			
			break;
		case R.id.main_fragment_record:
			if (isFuncRecord) {
				isFuncRecord = false;
				ibRecord.setImageResource(R.drawable.main_activity_record);
				updateUI();

				// If no non-"0.L" packet was recorded, the trace is discarded unsaved, even when
				// it holds "0.L" items.
				if (recordList.size() == 0) {
					traceRecordItemsList.clear();
					break;
				}

				String fileTime = getCurrentTime();
				String fileName = fileTime + ".xlsx";

				// If saving throws, the user is told, the lists are reset and no dialog is shown.
				long saved;
				try {
					saved = saveToDB(fileName, DEVICE_ID, lcddata.stringLcdFunction);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
					recordNum = 0;
					recordList.clear();
					traceRecordItemsList.clear();
					break;
				}

				// Lists and counter are reset after a successful save as well, so the next
				// recording starts from index 1.
				recordNum = 0;
				recordList.clear();
				traceRecordItemsList.clear();
				// saveToDB returns -1 for an empty trace; no confirmation dialog is shown then.
				if (saved == -1) {
					break;
				}

				// Cancel just closes the dialog; the negative button opens FileManageActivity.
				new AlertDialog.Builder(getActivity())
						.setTitle("")
						.setMessage(
								getString(R.string.main_activity_file_save)
										+ fileTime)
						.setPositiveButton(
								getString(R.string.main_activity_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setNegativeButton(
								getString(R.string.main_activity_see),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												getActivity(),
												FileManageActivity.class);
										startActivity(intent);
									}
								}).show();

			} else {
				isFuncRecord = true;

				ibRecord.setImageResource(R.drawable.main_activity_record_toggle);
				updateUI();
			}
			break;
		// While stop is on, onCharacteristicChanged drops packets before parsing, so the display
		// freezes on the last reading.
		case R.id.main_fragment_stop:
			if (isFuncStop) {
				isFuncStop = false;
				ibStop.setImageResource(R.drawable.main_activity_stop);
			} else {
				isFuncStop = true;

				ibStop.setImageResource(R.drawable.main_activity_stop_toggle);
			}
			break;
		}
	}

	/**
	 * Applies the saved table or chart choice on every resume, so a change made in settings shows
	 * on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SettingConfig config = new SettingConfig(getActivity());
		if (config.isTableDisplayMode()) {
			table.setVisibility(View.VISIBLE);
			chart.setVisibility(View.GONE);
		} else {
			table.setVisibility(View.GONE);
			chart.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps a Locale constant name to setLanguage and returns its result. An unrecognized name
	 * leaves the language unchanged and returns 0.
	 */
	private int SetLanguage(String param) {
		int result = 0;
		if (param.equals("CANADA"))
			result = mSpeech.setLanguage(Locale.CANADA);
		else if (param.equals("CANADA_FRENCH"))
			result = mSpeech.setLanguage(Locale.CANADA_FRENCH);
		else if (param.equals("CHINA"))
			result = mSpeech.setLanguage(Locale.CHINA);
		else if (param.equals("CHINESE"))
			result = mSpeech.setLanguage(Locale.CHINESE);
		else if (param.equals("ENGLISH"))
			result = mSpeech.setLanguage(Locale.ENGLISH);
		else if (param.equals("FRANCE"))
			result = mSpeech.setLanguage(Locale.FRANCE);
		else if (param.equals("FRENCH"))
			result = mSpeech.setLanguage(Locale.FRENCH);
		else if (param.equals("GERMAN"))
			result = mSpeech.setLanguage(Locale.GERMAN);
		else if (param.equals("GERMANY"))
			result = mSpeech.setLanguage(Locale.GERMANY);
		else if (param.equals("ITALIAN"))
			result = mSpeech.setLanguage(Locale.ITALIAN);
		else if (param.equals("ITALY"))
			result = mSpeech.setLanguage(Locale.ITALY);
		else if (param.equals("JAPAN"))
			result = mSpeech.setLanguage(Locale.JAPAN);
		else if (param.equals("JAPANESE"))
			result = mSpeech.setLanguage(Locale.JAPANESE);
		else if (param.equals("KOREA"))
			result = mSpeech.setLanguage(Locale.KOREA);
		else if (param.equals("KOREAN"))
			result = mSpeech.setLanguage(Locale.KOREAN);
		else if (param.equals("PRC"))
			result = mSpeech.setLanguage(Locale.PRC);
		else if (param.equals("ROOT"))
			result = mSpeech.setLanguage(Locale.ROOT);
		else if (param.equals("SIMPLIFIED_CHINESE"))
			result = mSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
		else if (param.equals("TAIWAN"))
			result = mSpeech.setLanguage(Locale.TAIWAN);
		else if (param.equals("TRADITIONAL_CHINESE"))
			result = mSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
		else if (param.equals("UK"))
			result = mSpeech.setLanguage(Locale.UK);
		else if (param.equals("US"))
			result = mSpeech.setLanguage(Locale.US);
		return result;
	}

	/**
	 * Blank x units kept to the right of the newest chart point.
	 */
	private static final float REVERSE_POINTS_COUNT = 2.0f;

	/**
	 * Rejects empty numbers, and empty units except for the reading "EF", which is stored with
	 * unit "N/A". Index is 1-based. timeDiff is 200 for the first item ever, otherwise the ms
	 * since the previous item: a packet 480 ms after the last gives 480.
	 */
	private void addRecordItem(String number, String unit, byte[] data) {

		if (TextUtils.isEmpty(number)) {
			return;
		}

		if (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) {
			return;
		}

		if (data == null) {
			return;
		}

		if (TextUtils.isEmpty(unit)) {
			unit = "N/A";
		}

		long receivedTime = System.currentTimeMillis();
		int cSize = recordItemsList.size();
		int newIndex = cSize == 0 ? 1 : (1 + cSize);
		long timeDiff = lastReceivedTime == 0 ? 200 : (receivedTime - lastReceivedTime);
		lastReceivedTime = receivedTime;
		MeterRecordItem item = new MeterRecordItem();
		item.receivedTime = receivedTime;
		item.index = newIndex;
		item.number = number;
		item.unit = unit;
		item.data = data;
		item.timeDiff = timeDiff;
		item.deviceId = DEVICE_ID;

		recordItemsList.add(item);

		table.addRecord(item);
	}

	/**
	 * Uses the same checks as addRecordItem, but does not update lastReceivedTime. Because it runs
	 * before addRecordItem for the same packet, its timeDiff is the gap since the previous
	 * packet's table item.
	 */
	private void addTraceRecordItem(String number, String unit, byte[] data) {
		if (TextUtils.isEmpty(number)) {
			return;
		}

		if (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) {
			return;
		}

		if (data == null) {
			return;
		}

		if (TextUtils.isEmpty(unit)) {
			unit = "N/A";
		}

		long receivedTime = System.currentTimeMillis();
		int newIndex = traceRecordItemsList.size() + 1;
		long timeDiff = lastReceivedTime == 0 ? 200 : (receivedTime - lastReceivedTime);
		MeterRecordItem item = new MeterRecordItem();
		item.receivedTime = receivedTime;
		item.index = newIndex;
		item.number = number;
		item.unit = unit;
		item.data = data;
		item.timeDiff = timeDiff;
		item.deviceId = DEVICE_ID;

		traceRecordItemsList.add(item);
	}

	private void initLoaction() {
	}

	/**
	 * Returns -1 without writing anything when the trace is empty. Otherwise it links each item to
	 * one MeterRecord, saves the items through MeterRecordCache, then writes the Excel file. An
	 * exception from either step reaches onClick, and the list is cleared only after both succeed.
	 */
	private long saveToDB(String fileName, String deviceId, String gear)
			throws Exception {

		if (traceRecordItemsList.isEmpty()) {
			return -1;
		}

		long saveTime = System.currentTimeMillis();
		final MeterRecord record = new MeterRecord();
		record.fileName = fileName;
		record.saveTime = saveTime;
		record.deviceId = deviceId;
		record.gear = gear;

		for (MeterRecordItem item : traceRecordItemsList) {
			item.parent = record;
		}

		MeterRecordCache cache = MeterRecordCache.newInstance(getActivity());

		// The cache's result is returned as is; onClick treats only -1 as meaning nothing was
		// saved.
		long result = cache.saveRecord(traceRecordItemsList);

		ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);
		traceRecordItemsList.clear();
		return result;
	}

}
