/*
 * Drives a live display for a meter identified as "c052". Its 18-byte frames arrive through
 * onCharacteristicChanged and are decoded into the shared LCDSegment lcddata, which feeds the
 * digits, function, unit, indicator flags, button images and a needle angle. Frames pass a
 * sampling-rate throttle and the hold flag before the full update runs on the UI thread, where the
 * reading may be spoken, recorded, plotted or tabled, and a GIF hint dialog with a sound may
 * appear. Needle turns, button resets and chart redraws are posted to handler as messages 2, 3 and
 * 1. The stop, record and analysis buttons toggle the flags read on every frame, and stopping a
 * recording saves the trace to the database and to an Excel file named by the current time.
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

public class MainC052Fragment extends Fragment implements View.OnClickListener{
	private static final String TAG = "MainFragment";

	private static final boolean D = true;
	private static final String DEVICE_ID = "c052";
	private int rxCount = 0;
	private TextToSpeech mSpeech = null;
	View view;
	/**
	 * Time of the last frame accepted by isGetData; it starts at construction time, so the first
	 * frame is accepted only once one sampling gap has passed.
	 */
	long mCurrentMilliSeconds = System.currentTimeMillis();
	/**
	 * Time of the last spoken reading; isMakeSound uses it to space speech at least 4 seconds
	 * apart, and it also starts at construction time.
	 */
	long mSoundMilliSeconds = System.currentTimeMillis();
	private ImageView mFunc;
	private ImageView mBluetooth;
	private ImageView mRange;
	private ImageView mRelc;
	private ImageView mSun;
	private ImageView mHzduty;
	private TextView tv_unit;
	private TextView tv_function;
	private FrameLayout mFramelayout_main;
	private FrameLayout mFramelayout_chart;
	private MediaPlayer mp;
	private Dialog alertDialog = null;
	/**
	 * Needle group chosen by isShowDialog: 0 until the first decision, then 1 to 4.
	 */
	private int currentSwitch = 0;
	private ImageView needleView;
	/**
	 * While true, onCharacteristicChanged drops every frame, which freezes the display.
	 */
	Boolean isFuncStop = false;
	/**
	 * While true, frames are appended to traceRecordItemsList and, except "0.L" readings, to
	 * recordList.
	 */
	Boolean isFuncRecord = false;
	/**
	 * While true, readings are plotted; onActivityCreated also sets it in landscape.
	 */
	Boolean isFuncAnalysis = false;
	/**
	 * Connection state from onStateChanged; updateState resets the display only when it is false.
	 */
	private Boolean mBLEState = false;
	private ImageButton ibStop;
	private ImageButton ibRecord;
	private ImageButton ibAnalysis;
	/**
	 * Raw frames recorded since recording started; only its size is used, to decide whether
	 * stopping saves anything.
	 */
	private List<byte[]> recordList = new ArrayList<byte[]>();
	private int recordNum;
	/**
	 * Decoded state of the latest frame, replaced by a fresh instance whenever updateState runs
	 * while disconnected; the UI runnable reads it when it runs.
	 */
	private LCDSegment lcddata;
	private ImageView mIvBluetooth;
	private TextView mIvLowPower;
	private TextView mTvMax;
	private TextView mTvMin;
	private TextView mTvH;

    private XYMultipleSeriesRenderer renderer;
    private XYMultipleSeriesDataset mDataset;
    private GraphicalView chart;
    private XYSeries series;

    /**
     * Scratch buffers that updateChart copies the series through; their size caps the plotted
     * history at 10000 points.
     */
    double[] xv = new double[10000];
    double[] yv = new double[10000];
    private String title = "";
    private double addX = -1;
    /**
     * Latest reading to plot, written before message 1 is posted and read when the handler runs
     * updateChart.
     */
    private double addY;
	/**
	 * Function name of the previously handled frame; starting empty makes the first analysed frame
	 * count as a function change.
	 */
	private String last_stringLcdFunction = "";
    /**
     * Axis window: updateCharSettings rewrites the y limits on each new function, and the x limits
     * stay 0 to 10 until updateChart starts scrolling.
     */
    private double xMin = 0;
    private double xMax = 10;
    private double yMin = -200;
    private double yMax =  200;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the chart; updateChart does
     * nothing meanwhile, so readings arriving during a touch are never plotted.
     */
    private boolean chartBeingTouched = false;
    /**
     * recordItemsList mirrors the table and is cleared on each function change or analysis start;
     * traceRecordItemsList collects the recording that saveToDB persists.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<>();
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<>();
	/**
	 * Extra x units shown to the right of the newest point once the chart scrolls.
	 */
	private static final float REVERSE_POINTS_COUNT = 2f;
	/**
	 * Time of the last item added by addRecordItem; 0 means none yet, which gives the first item a
	 * timeDiff of 200.
	 */
	private long lastReceivedTime = 0;
	/**
	 * Chooses table or chart inside the analysis panel; read from SettingConfig in
	 * onActivityCreated and again in onResume.
	 */
	private boolean showTable = true;
	private MeterTableView table;
	/**
	 * Device language code taken in initSound; readings are spoken only when it is "en".
	 */
	private String curLocale;
	TextView MeterNumber;
	TextView MeterRxCount;
	TextView MeterFunction;
	/**
	 * Needle angle in degrees set by updateSwitch, -90 being the off position; the handler reads
	 * it when message 2 is processed, not when the message was sent.
	 */
	private float degree = -90;
	private Timer timer;

    /**
     * Runs UI work on the looper of the thread that created the fragment: 1 redraws the chart, 2
     * turns the needle, 3 restores the button images.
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
            	// Start and end angles are equal, so the needle jumps to degree without sweeping;
            	// the pivot is the horizontal centre at 90% of the height, and setFillAfter keeps
            	// the angle after the one-second animation.
            	RotateAnimation rotateAni = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.9f);
    			rotateAni.setDuration(1000);
    			rotateAni.setFillAfter(true);
    			needleView.startAnimation(rotateAni);
            	break;
            case 3:
         	   	updateButtonToStart();
            	break;
            }
        }
    };	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context context = getActivity();
		SettingConfig setting = new SettingConfig(context);
		this.showTable = setting.isTableDisplayMode();
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)//竖屏变横屏
		{
			isFuncAnalysis = true;
		} 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.mainc052_activity, null);
	
		// initView must run first, because initSource ends in updateState, which writes to the
		// views initView looks up.
		initView();
		initLoaction();
		initSource();
		initSound();
		return view;
	}
	
	private void initSource() {
		// Releases any earlier player so that re-creating the view does not keep two; showDialog
		// plays this ding.
		if (mp != null) {
			mp.release();
		}
		mp = MediaPlayer.create(getActivity(), R.raw.ding);
		updateState();
	}
	
	private void updateState() {		
		// Only a disconnected meter is reset: a fresh LCDSegment supplies the default texts and
		// flags, and the needle goes to the off angle. When connected, the screen is left to
		// incoming frames.
		if(!mBLEState){
			lcddata = new LCDSegment();
			MeterNumber.setText(lcddata.stringLcdNumber);
			tv_function.setText(lcddata.stringLcdFunction);
			tv_unit.setText(lcddata.stringLcdUnit);
			updateSwitch(0,"");
			updateLedFlag(lcddata);
		}
	}
	
	/**
	 * Shows "OFF" with empty digits and unit and puts the needle at the off angle; unlike
	 * updateState it keeps the current lcddata, whose flags set the indicators.
	 */
	private void initDisconnectState(){
		MeterNumber.setText("");
		tv_function.setText("OFF");
		tv_unit.setText("");
		updateSwitch(0,"");
		updateLedFlag(lcddata);
	}
	private void initView() {
		mTvMax = (TextView)view.findViewById(R.id.tv_max);
		mTvMin = (TextView)view.findViewById(R.id.tv_min);
		mTvH = (TextView) view.findViewById(R.id.tv_h);
		mIvLowPower = (TextView) view.findViewById(R.id.tv_rel);
		mIvBluetooth = (ImageView) view.findViewById(R.id.iv_bluetooth);
		MeterNumber = (TextView) view.findViewById(R.id.textNumber1);
		Typeface type = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");
		MeterNumber.setTypeface(type);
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
		// line chart
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_chart);
        // The chart holds one series drawn by the single renderer from buildRenderer, so the
        // renderer loops here and in updateChart each touch exactly one series renderer.
        series = new XYSeries(title);
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);
        int color = Color.GREEN;
        PointStyle style = PointStyle.CIRCLE;
        renderer = buildRenderer(color, style, true);
        renderer.setBackgroundColor(Color.parseColor("#303030"));
		renderer.setApplyBackgroundColor(true);
		// Alpha 0 makes the margins around the plot transparent.
		renderer.setMarginsColor(Color.argb(0x00, 0xF3, 0xF3, 0xF3));
		renderer.setChartTitleTextSize(30);
		renderer.setAxisTitleTextSize(25);
		renderer.setLegendTextSize(60);
		renderer.setMargins(new int[]{50, 50, 50, 30});
		renderer.setXLabelsColor(Color.WHITE);
    	renderer.setYLabelsColor(0, Color.WHITE);
        renderer.setLabelsTextSize(20);
    	// Starts with x from 0 to 10 and y from -200 to 200; updateCharSettings replaces the y
    	// range when the function changes.
    	setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
    	renderer.setXAxisOffsetFromBottom(0.5f);
    	chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);
        chart.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves zoom, pan and click to the chart; this listener only
				// records whether a finger is down.
				switch (event.getAction()) {
			        case MotionEvent.ACTION_CANCEL:
			        case MotionEvent.ACTION_UP:
			            chartBeingTouched = false;
			            break;
			        case MotionEvent.ACTION_DOWN:
			            chartBeingTouched = true;
			            break;
		    }
				return false;
			}
		});
        // handle click on the chart
        renderer.setClickEnabled(true);
        // Points within 30 pixels of a tap count as selected.
        renderer.setSelectableBuffer(30);
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                // With no point hit, the tap is converted to data coordinates for the first scale
                // and its x is rounded, e.g. 4.6 gives 5, which is passed to every series
                // renderer.
                if (seriesSelection == null) {
                    // no chart element selected
                    double[] xy = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);
                    int touchedXValue = (int) Math.round(xy[0]);
                    int length = renderer.getSeriesRendererCount();
            		for (int i = 0; i < length; i++) {
                        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                        seriesRenderer.setCurrentTouchXValue(touchedXValue);
            		}
                } else {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
                    Log.e(TAG, "XXXX: " + seriesSelection.getXValue());
                    int length = renderer.getSeriesRendererCount();
                    int selectedSeriesIndex = seriesSelection.getSeriesIndex();
                    // Only a selected series index that has a renderer is used.
                    if (selectedSeriesIndex >= 0 && selectedSeriesIndex < length) {
                        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(selectedSeriesIndex);
                        seriesRenderer.setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                }
            }
        });
        layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // table
        table = new MeterTableView(getActivity());
        LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // 14 dp side margins for the table, converted to pixels for this display.
        tableParams.leftMargin = (int) MeterTableView.convertDpToPixel(14, getActivity());
        tableParams.rightMargin = tableParams.leftMargin;
        layout.addView(table, tableParams);
        // Only one of chart and table is shown; onResume re-applies the choice from settings.
        if (this.showTable) {
        	this.chart.setVisibility(View.GONE);
        } else {
        	this.table.setVisibility(View.GONE);
        }
	}

	public void onStateChanged(Boolean onoff){
		// Stores the connection state; a disconnect resets the display through updateState.
		mBLEState = onoff;
		updateState();
	}
	/**
	 * 降采样
	 */
	public boolean isGetData() {
		// Accepts a frame only when at least 60000 divided by the sampling rate milliseconds have
		// passed since the last accepted one, e.g. a rate of 120 gives 500 ms, and accepting
		// stores the new time. The rate must be nonzero, since long division by zero throws.
		long mLastShowMilliSeconds = System.currentTimeMillis();
		SettingConfig mSettingConfig = CrashApplication.getApplication().getSettingConfig();
		long showTimeGap = 60*1000L/mSettingConfig.getSmaplingRate();
		if (mLastShowMilliSeconds - mCurrentMilliSeconds >= showTimeGap) {
			mCurrentMilliSeconds = mLastShowMilliSeconds;
			return true;
		}

		return false;
	}
	public boolean isMakeSound() {
		// Allows speech at most once every 4000 ms and stores the time when it allows.
		long mLastShowMilliSeconds = System.currentTimeMillis();
		if (mLastShowMilliSeconds - mSoundMilliSeconds >= 4000) {
			mSoundMilliSeconds = mLastShowMilliSeconds;
			return true;
		}
		return false;
	}
	private boolean isShowDialog(int switchInt, String unit) {
		// Returns false without touching currentSwitch while the main panel is hidden or in
		// landscape, so a change seen then still triggers the dialog once the main panel is
		// visible in portrait.
		if (mFramelayout_main == null || mFramelayout_main.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (getActivity() != null && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return false;
		}
		// Groups the switch position from lcddata: 0x1A gives 1; 0x18, 0x19 or function "hEF" give
		// 2; any other position gives 3; function "NCV" gives 4 whatever the position.
		int switchId = 2;
		if (lcddata.switchInfo == 0x1A) {
			switchId = 1;
		} else if (lcddata.switchInfo != 0x18 && lcddata.switchInfo != 0x19 && !"hEF".equalsIgnoreCase(lcddata.stringLcdFunction)) {
			switchId = 3;
		}
		if ("NCV".equalsIgnoreCase(lcddata.stringLcdFunction)) {
			switchId = 4;
		}
		// True on the first decision and whenever the group differs from the last one; moving from
		// 0x18 to 0x19 stays in group 2 and shows nothing.
		if (currentSwitch==0) {
			currentSwitch = switchId;
			return true;
		}else if(currentSwitch!=switchId){
			currentSwitch = switchId;
			return true;
		}
		return false;
	}
	private void showDialog() {
		// Stops any speech and replaces any open hint with a GIF dialog for groups 1 to 3, then
		// plays the ding; group 4 only closes the open dialog and stays silent.
		Context context = getActivity();
		if (context == null) {
			return;
		}
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return;
		}
		stopSound();
		if (currentSwitch == 1) {
			GifImageButton view = new GifImageButton(getActivity());
			view.setImageResource(R.drawable.gif_c052_a);
			hideDialog();
			alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(view)
					.setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			alertDialog.show();
		} else if (currentSwitch == 2) {
			GifImageButton view = new GifImageButton(getActivity());
			view.setImageResource(R.drawable.gif_c052_ua);
			hideDialog();
			alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(view)
					.setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			alertDialog.show();
		} else if (currentSwitch == 3) {
			GifImageButton view = new GifImageButton(getActivity());
			view.setImageResource(R.drawable.gif_c052_o);
			hideDialog();
			alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(view)
					.setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			alertDialog.show();
		} else if (currentSwitch == 4) {
			hideDialog();
			return;
		}
		mp.start();
	}
	private void hideDialog() {
		// Clearing the field after dismissing lets showDialog and onDestroyView call this at any
		// time.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}
	public void onCharacteristicChanged(final byte[] data) {
		// Frames are ignored while detached from an activity, while stopped, and whenever their
		// length is not 18.
		if(getActivity()==null) return;
		if( isFuncStop ) return;	//func stop

		if(data.length==18){
			// Parses into the shared lcddata before the throttle, so flags, needle and buttons
			// follow every frame even when the digits are not refreshed.
			lcddata.parseLCDData(data);
			// Frames rejected by the sampling throttle, and frames taken while the meter holds,
			// update only the indicators, needle and buttons on the calling thread; they are not
			// spoken, recorded, plotted or tabled.
			if(!isGetData()){
					updateLedFlag(lcddata);
					updateSwitch(lcddata.switchInfo,lcddata.stringLcdUnit);
					updateButton(lcddata.buttonInfo);
					return;
			}
			if( lcddata.hold==1 ){
				Log.v("debug", "holding");
				updateLedFlag(lcddata);
				updateSwitch(lcddata.switchInfo,lcddata.stringLcdUnit);
				updateButton(lcddata.buttonInfo);
				return;
			}
			if(getActivity()!=null){
				// The full update runs on the UI thread and reads lcddata when it runs, not when
				// the frame was parsed.
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						rxCount++;
						MeterNumber.setText(lcddata.stringLcdNumber);
						tv_function.setText(lcddata.stringLcdFunction);
						tv_unit.setText(lcddata.stringLcdUnit);
						updateLedFlag(lcddata);
						updateSwitch(lcddata.switchInfo,lcddata.stringLcdUnit);
						updateButton(lcddata.buttonInfo);
						if (isMakeSound()) {
							// Speech text is the digits followed by the English unit name from
							// DataCenterUtil.
							String unit = DataCenterUtil.getEnglishUnit(lcddata.stringLcdUnit, getActivity());
							makeSound(lcddata.stringLcdNumber +unit);
						}
						if (isFuncRecord ) {
							// Every recorded frame goes into the trace, but "0.L" readings are
							// left out of recordList and the counter.
							addTraceRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);
							if (!"0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
								recordList.add(data);
								recordNum++;
								updateUI();
							}
						}
						if( isFuncAnalysis ){					
							// A "0.L" reading in analysis mode ends the runnable here, so it also
							// skips the function tracking, the table entry and the dialog check
							// below.
							if ("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
								return;
							}
							// A new function name rescales the y axis and empties the table and
							// chart, so one plot never mixes functions.
							if(!lcddata.stringLcdFunction.equals(last_stringLcdFunction)){
								updateCharSettings(lcddata);
								recordItemsList.clear();
								table.clear();
								series.clear();
							}
							// The plotted value is the numeric reading; message 1 makes the
							// handler call updateChart.
							addY = lcddata.interLcdNumber;
					        Message ms = new Message();
					        ms.what = 1;
					        handler.sendMessage(ms); 
						}
						// Updated for every frame that gets this far, including when analysis is
						// off.
						last_stringLcdFunction = lcddata.stringLcdFunction;
						addRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);
						
						if(isShowDialog(lcddata.switchInfo, lcddata.stringLcdUnit)){
							showDialog();
						}
					}
				});
			}
		}
	}
	private void initSound() {
		// Shuts down any earlier engine before creating a new one; TTSListener reports an
		// unsupported device language once the engine has started.
		if(mSpeech!=null){
			mSpeech.stop();
			mSpeech.shutdown();
			mSpeech = null;
		}
		mSpeech = new TextToSpeech(getActivity(),new TTSListener());
		curLocale = getResources().getConfiguration().locale.getLanguage();
		mSpeech.setLanguage(Locale.ENGLISH);
	}
	private void makeSound(String s) {
		SettingConfig mSettingConfig = CrashApplication.getApplication().getSettingConfig();
		// Speaks only when sound is on in settings and the device language is English; QUEUE_FLUSH
		// drops any reading still queued so speech does not fall behind.
		if (mSettingConfig.getSoundSwitch()) {
			if (curLocale.equals("en")){
				try{
					mSpeech.setLanguage(Locale.ENGLISH);
				}catch(Exception e){
					e.printStackTrace();
				}
				mSpeech.speak(s, TextToSpeech.QUEUE_FLUSH,null);
			}
		}
	}
	private class TTSListener implements TextToSpeech.OnInitListener {
		@Override
		public void onInit(int status) {
			// The language notice appears only after a successful start; a failed engine gives no
			// notice.
			if (status == TextToSpeech.SUCCESS) {
				if (!curLocale.equals("en")) {
					Toast.makeText(getActivity(), "sound system is not support language ", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void stopSound() {
		// Called before a hint dialog so the ding does not overlap speech.
		if (mSpeech!=null && mSpeech.isSpeaking()) {
			mSpeech.stop();
		}
	}
	
	private void updateChart() {
        // While the chart is touched, the update is skipped and that reading is never plotted.
        if (chartBeingTouched) {
            return;
        }
        
        addX = 0;
        addY = addY;

        // The series is detached from the dataset while it is rebuilt and added back at the end.
        mDataset.removeSeries(series);

        int length = series.getItemCount();

        // From 10 points on, the x window slides to the last 10 points plus 2 spare units, e.g. 15
        // points give x 7 to 17; yMin and yMax stay as updateCharSettings left them.
        if (length >= 10) {//从10个点之后开始移动

        	setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT,
					length + REVERSE_POINTS_COUNT, yMin, yMax, Color.WHITE, Color.WHITE);
        	
		}
        
        // Caps the copy at 9999 points to fit xv and yv; from then on only the first 9999 points
        // are kept and the new point lands at x 9999, replacing the last one each time.
        if (length > 9999) {
            length = 9999;
        }

        // Points are copied out, the series is cleared and refilled with the same values, and the
        // new reading is added at x equal to the old count, e.g. 3 points put the new one at x 3.
        for (int k = 0; k < length; k++) {
            xv[k] = series.getX(k);
            yv[k] = series.getY(k);
        }
        
        series.clear();

        for (int k = 0; k < length; k++) {
            series.add(xv[k], yv[k]);
        }

        addX=length;

        series.add(addX, addY);
        mDataset.addSeries(series);

        // 调整标记点的颜色和大小
        int ilength = renderer.getSeriesRendererCount();
		// Shows each point's value, with its x, as white text of size 30.
		for (int i = 0; i < ilength; i++){
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer
					.getSeriesRendererAt(i);
			seriesRenderer.setDisplayChartValues(true);
			seriesRenderer.setChartValuesTextSize(30);
			seriesRenderer.setChartValuesTextColor(Color.WHITE);
			seriesRenderer.setChartValuesWithXValue(true);
		}
        // 通知数据发生变化
        chart.invalidate();

    }
	
	protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
        // Builds a multi-series renderer holding one series renderer with the given color and
        // point style and a 3-pixel line; fill decides whether points are filled.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(color);
        r.setPointStyle(style);
        r.setFillPoints(fill);
		r.setLineWidth(3);

        renderer.addSeriesRenderer(r);

        return renderer;
    }
	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, double xMin,
			double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		// Applies the axis limits and a fixed white styling with 10 labels per axis, no legend and
		// zoom on; axis titles end up empty.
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
		renderer.setPointSize(1);
		renderer.setShowLegend(false);
		renderer.setZoomEnabled(true);
		renderer.setDisplayValues(true);
	}
	
	public void updateUI() {
		// Shows the number of recorded frames while recording; when recording is off, the counter
		// is reset to 0 and hidden.
		if (isFuncRecord ) {
			MeterRxCount.setVisibility(view.VISIBLE);
			MeterRxCount.setText(""+recordNum);
		}else{
			recordNum = 0;
			MeterRxCount.setVisibility(view.INVISIBLE);
		}
	}

	public void updateLedFlag(LCDSegment lcddata){
		// Each of the max, min, hold and low-battery indicators is visible only when its flag
		// equals 1.
		if( lcddata.max==1){
			mTvMax.setVisibility(view.VISIBLE);
		}else
			mTvMax.setVisibility(view.INVISIBLE);
		if( lcddata.min==1){
			mTvMin.setVisibility(view.VISIBLE);
		}else
			mTvMin.setVisibility(view.INVISIBLE);
		if( lcddata.hold==1){
			mTvH.setVisibility(view.VISIBLE);
		}else
			mTvH.setVisibility(view.INVISIBLE);
		if( lcddata.low_battery==1){
			mIvLowPower.setVisibility(view.VISIBLE);
		}else
			mIvLowPower.setVisibility(view.INVISIBLE);
	}
	
	public void updateSwitch(int switchId,String unit){	
		// Maps a switch code to a needle angle from -90 for 0x00 to 90 for 0x1A in 20-degree
		// steps, then posts message 2; an unknown code leaves the needle where it is and posts
		// nothing.
		switch(switchId){
			case 0x00: //Off
				degree = -90;
				break;
			case 0x03:
				degree =  -70;
				break;
			case 0x07:
				degree = 10;
				break;
			case 0x0F:
				degree = -30;
				break;
			case 0x01:
				degree =  -50;
				break;
			case 0x12:
				degree = 30;
				break;
			case 0x13:
				degree = -10;
				break;		
			case 0x18:
				degree = 50;
				break;	
			case 0x19:
				degree = 70;
				break;
			case 0x1A:
				degree = 90;
				break;
			default:
				return;
		}

		Message ms = new Message();
	    ms .what = 2;
	    handler.sendMessage(ms);
	}
	
	public void updateButton(int buttonId){
		// Switches the matching button image to its toggled state, and 0x0B or unknown codes
		// change nothing; message 3 is posted every time, and when handled it sets every button
		// image back to normal.
		switch(buttonId){
		case 0x02:
			mRange.setImageResource(R.drawable.main_activity_rangec052_toggle);
			break;
		case 0x04:
			mRelc.setImageResource(R.drawable.main_activity_relc052_toggle);
			break;
		case 0x08:
			mSun.setImageResource(R.drawable.main_activity_sunc052_toggle);
			break;
		case 0x10:
			mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052_toggle);
			break;
		case 0x07:
			mFunc.setImageResource(R.drawable.main_activity_funcc052_toggle);
			break;
		case 0x0B:
			break;
		default:
			break;
		}
	    Message ms = new Message();
	    ms.what = 3;
	    handler.sendMessage(ms);
	}

	public void updateButtonToStart(){
		// Sets all six button images, Bluetooth included, to their normal state.
		mFunc.setImageResource(R.drawable.main_activity_funcc052);
		mBluetooth.setImageResource(R.drawable.main_activity_bluetoothc052);
		mRange.setImageResource(R.drawable.main_activity_rangec052);
		mRelc.setImageResource(R.drawable.main_activity_relc052);
		mSun.setImageResource(R.drawable.main_activity_sunc052);
		mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052);
	}

	 public String getCurrentTime() {
	        // Time in the default locale and time zone formatted as yyyy-MM-dd-HH:mm:ss, used for
	        // the recording's file name and the save message.
	        long time = System.currentTimeMillis();
	        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
	        Date d = new Date(time);
	        return format.format(d);
	 }
	 
	 private void updateCharSettings(LCDSegment lcddata)
		{	    
			// Picks a symmetric y range from the exact function name, and unlisted names keep the
			// previous range.
			if(lcddata.stringLcdFunction.equals("AC Voltage"))
			{
				yMin = -600;    
				yMax = 600;
			}
			else if(lcddata.stringLcdFunction.equals("DC Voltage"))
			{
				yMin = -600;    
				yMax = 600;
			}
			else if(lcddata.stringLcdFunction.equals("DC Current"))
			{
				yMin = -600;    
				yMax = 600;
			}
			else if(lcddata.stringLcdFunction.equals("AC Current"))
			{
				yMin = -600;    
				yMax = 600;
			}
			else if(lcddata.stringLcdFunction.equals("Resistance"))
			{
				yMin = -60;    
				yMax = 60;
			} 
			else if(lcddata.stringLcdFunction.equals("Capacitance"))
			{
				yMin = -100;    
				yMax = 100;
			} 
			else if(lcddata.stringLcdFunction.equals("Frequency"))
			{
				yMin = -100;    
				yMax = 100;
			} 
			else if(lcddata.stringLcdFunction.equals("Duty Cycle"))
			{
				yMin = -100;    
				yMax = 100;
			} 
			else if(lcddata.stringLcdFunction.equals("Temperature"))
			{
				yMin = -200;    
				yMax = 200;
			} 

			// A reading outside the range widens it, e.g. 350 under Resistance gives 700.5,
			// truncated to 700, so y runs from -700 to 700.
			if(Math.abs(lcddata.interLcdNumber) > yMax)
			{
				yMax = (int)(Math.abs(lcddata.interLcdNumber)*2+0.5);
				yMin = -yMax;
			}
			    	// Resets the x window to 0 to 10 and empties the series, so plotting restarts
			    	// at x 0.
			    	setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
			series.clear();

		}

	public void OnReadRemoteRssi(int rssi) {
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismisses the hint dialog so it does not outlive the view.
		hideDialog();
	}

	@Override
	public void onDestroy() {
		// Releases the speech engine and the player; onCreateView creates both again for the next
		// view.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_fragment_analysis:
			// Leaving analysis shows the main panel again. Entering it empties the table and chart
			// so the plot starts fresh, and hides the main panel, which also stops hint dialogs
			// through isShowDialog.
			if( isFuncAnalysis ){
				isFuncAnalysis = false;
				ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_normal);
				mFramelayout_main.setVisibility(View.VISIBLE);
				mFramelayout_chart.setVisibility(View.GONE);
			}else{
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
			if( isFuncRecord ){
				// Stopping turns the button off and hides the counter before saving.
				isFuncRecord = false;
				ibRecord.setImageResource(R.drawable.main_activity_record);
				updateUI();
				// Nothing is saved when no non-overload frame was recorded; the trace list is then
				// emptied too.
				if (recordList.size() == 0) {
					traceRecordItemsList.clear();
					return;
				}
				String time = getCurrentTime();
				String fileName = time + ".xlsx";
				long saved;
				try {
					// The function name at the moment of stopping becomes the record's gear. On
					// failure, the user is told, the counters and lists are reset and no dialog
					// appears.
					saved = saveToDB(fileName, DEVICE_ID, lcddata.stringLcdFunction);
				} catch (Exception e1) {
					e1.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
					recordNum = 0;
					recordList.clear();
					traceRecordItemsList.clear();
					return;
				}
				recordNum = 0;
				recordList.clear();
				traceRecordItemsList.clear();
				// -1 comes from saveToDB when the trace is empty, e.g. when addTraceRecordItem
				// filtered out every recorded frame; no message is shown then.
				if (saved == -1) {
					return;
				}
				// The dialog's "see" button opens FileManageActivity; the other button only closes
				// it.
				new AlertDialog.Builder(getActivity()).setTitle("")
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
			}else{
				// Starting resets nothing, since recordNum was zeroed when the previous recording
				// ended.
				isFuncRecord = true;
				ibRecord.setImageResource(R.drawable.main_activity_record_toggle);
				updateUI();
			}
			break;
		case R.id.main_fragment_stop:
			// Stop only toggles the flag and the image; while the flag is set,
			// onCharacteristicChanged returns before parsing.
			if (isFuncStop) {
				isFuncStop = false; 
				ibStop.setImageResource(R.drawable.main_activity_stop);
			}else{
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
		// Re-reads the display mode so a change made in settings takes effect on return; this
		// overrides the choice made in initView.
		super.onResume();
		SettingConfig setting = new SettingConfig(getActivity());
		if (setting.isTableDisplayMode()) {
			this.table.setVisibility(View.VISIBLE);
			this.chart.setVisibility(View.GONE);
		} else {
			this.table.setVisibility(View.GONE);
			this.chart.setVisibility(View.VISIBLE);
		}
	}
	
	private int SetLanguage(String str)
	{
		// Maps a Locale constant name to that locale on the speech engine and returns
		// setLanguage's result; any other string returns 0 without changing the language.
		if(str.equals("CANADA"))
		{
			return mSpeech.setLanguage(Locale.CANADA);
		}
		else if(str.equals("CANADA_FRENCH"))
		{
			return mSpeech.setLanguage(Locale.CANADA_FRENCH);
		}
		else if(str.equals("CHINA"))
		{
			return mSpeech.setLanguage(Locale.CHINA);
		}
		else if(str.equals("CHINESE"))
		{
			return mSpeech.setLanguage(Locale.CHINESE);
		}
		else if(str.equals("ENGLISH"))
		{
			return mSpeech.setLanguage(Locale.ENGLISH);
		}
		else if(str.equals("FRANCE"))
		{
			return mSpeech.setLanguage(Locale.FRANCE);
		}
		else if(str.equals("FRENCH"))
		{
			return mSpeech.setLanguage(Locale.FRENCH);
		}
		else if(str.equals("GERMAN"))
		{
			return mSpeech.setLanguage(Locale.GERMAN);
		}
		else if(str.equals("GERMANY"))
		{
			return mSpeech.setLanguage(Locale.GERMANY);
		}
		else if(str.equals("ITALIAN"))
		{
			return mSpeech.setLanguage(Locale.ITALIAN);
		}
		else if(str.equals("ITALY"))
		{
			return mSpeech.setLanguage(Locale.ITALY);
		}
		else if(str.equals("JAPAN"))
		{
			return mSpeech.setLanguage(Locale.JAPAN);
		}
		else if(str.equals("JAPANESE"))
		{
			return mSpeech.setLanguage(Locale.JAPANESE);
		}
		else if(str.equals("KOREA"))
		{
			return mSpeech.setLanguage(Locale.KOREA);
		}
		else if(str.equals("KOREAN"))
		{
			return mSpeech.setLanguage(Locale.KOREAN);
		}
		else if(str.equals("PRC"))
		{
			return mSpeech.setLanguage(Locale.PRC);
		}
		else if(str.equals("ROOT"))
		{
			return mSpeech.setLanguage(Locale.ROOT);
		}
		else if(str.equals("SIMPLIFIED_CHINESE"))
		{
			return mSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
		}
		else if(str.equals("TAIWAN"))
		{
			return mSpeech.setLanguage(Locale.TAIWAN);
		}
		else if(str.equals("TRADITIONAL_CHINESE"))
		{
			return mSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
		}
		else if(str.equals("UK"))
		{
			return mSpeech.setLanguage(Locale.UK);
		}
		else if(str.equals("US"))
		{
			return mSpeech.setLanguage(Locale.US);
		}
		return  0;
		
	}
	private void addRecordItem(String num, String unit, byte[] data) {
		// Skips a reading when the digits are empty, when the unit is empty unless the digits are
		// "EF", or when data is null; an accepted empty unit is stored as "N/A".
		if (android.text.TextUtils.isEmpty(num) || (android.text.TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(num))
				|| data == null) {
			return;
		}
		if (android.text.TextUtils.isEmpty(unit)) {
			unit = "N/A";
		}
		long time = System.currentTimeMillis();
		// Both branches give size + 1, so indexes run 1, 2, 3 and so on from the last clear.
		int size = recordItemsList.size();
		if (size != 0) {
			size++;
		} else {
			size = 1;
		}
		// Gap in ms since the previous table item, or 200 for the very first one; it also updates
		// lastReceivedTime, which addTraceRecordItem reads.
		long timeDiff = lastReceivedTime == 0 ? 200 : time - lastReceivedTime;
		lastReceivedTime = time;
		MeterRecordItem recordItem = new MeterRecordItem();
		recordItem.receivedTime = time;
		recordItem.index = size;
		recordItem.number = num;
		recordItem.unit = unit;
		recordItem.data = data;
		recordItem.timeDiff = timeDiff;
		recordItem.deviceId = DEVICE_ID;
		recordItemsList.add(recordItem);
		table.addRecord(recordItem);
	}

	// 添加记录项
	private void addTraceRecordItem(String num, String unit, byte[] data) {
		// Same filter and fields as addRecordItem, but into the recording list and without the
		// table.
		if (android.text.TextUtils.isEmpty(num) || (android.text.TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(num))
				|| data == null) {
			return;
		}
		if (android.text.TextUtils.isEmpty(unit)) {
			unit = "N/A";
		}
		long time = System.currentTimeMillis();
		int size = traceRecordItemsList.size();
		if (size != 0) {
			size++;
		} else {
			size = 1;
		}
		// Reads but does not update lastReceivedTime; because onCharacteristicChanged calls this
		// before addRecordItem, the gap is measured to the previous table item.
		long timeDiff = lastReceivedTime == 0 ? 200 : time - lastReceivedTime;
		MeterRecordItem recordItem = new MeterRecordItem();
		recordItem.receivedTime = time;
		recordItem.index = size;
		recordItem.number = num;
		recordItem.unit = unit;
		recordItem.data = data;
		recordItem.timeDiff = timeDiff;
		recordItem.deviceId = DEVICE_ID;
		traceRecordItemsList.add(recordItem);
	}
	private long saveToDB(String fileName, String deviceId, String gear) throws Exception {
		// Returns -1 when nothing was traced. Otherwise it links every item to one new
		// MeterRecord, stores the items through MeterRecordCache, writes them to an Excel file of
		// the same name, empties the trace and returns the cache's id. An exception from either
		// store reaches onClick before the trace is cleared here.
		if (this.traceRecordItemsList.isEmpty()) {
			return -1L;
		}
		long saveTime = System.currentTimeMillis();
		MeterRecord record = new MeterRecord();
		record.fileName = fileName;
		record.saveTime = saveTime;
		record.deviceId = deviceId;
		record.gear = gear;
		for (MeterRecordItem item : traceRecordItemsList) {
			item.parent = record;
		}
		MeterRecordCache meterRecordCache = MeterRecordCache.newInstance(getActivity());
		long id = meterRecordCache.saveRecord(this.traceRecordItemsList);
		ExcelUtil.writeExcel(getActivity(), this.traceRecordItemsList, fileName);
		this.traceRecordItemsList.clear();
		return id;
	}
	private class NeedleTask extends TimerTask {
		@Override
		public void run() {
		   // Posts message 2 so the needle is redrawn at the current degree whenever a Timer runs
		   // this task.
		   Message ms = new Message();
		   ms.what = 2;
		   MainC052Fragment.this.handler.sendMessage(ms);
		}

    }
	private void initLoaction() {

	}
}
